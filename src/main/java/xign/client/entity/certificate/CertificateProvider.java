/*
 * Declares listing, CSR submission and revocation of development certificates. A CSR can be passed
 * either as a Bouncy Castle request object or as text.
 */
package xign.client.entity.certificate;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface CertificateProvider extends AppleDeveloperPortalProvider<ADPCertificate> {
	
	List<ADPCertificate> listAllDevelopmentCerts() throws AppleDeveloperPortalClientException;
	
	ADPCertificateRequest submitDevelopmentCSR(PKCS10CertificationRequest csr) throws AppleDeveloperPortalClientException, IOException;
	ADPCertificateRequest submitDevelopmentCSR(String csrString) throws AppleDeveloperPortalClientException;
	
	List<ADPCertificateRequest> revokeDevelopmentCert(ADPCertificate certificate) throws AppleDeveloperPortalClientException;
	
	/**
	 * Always builds the XC variant, which uses BASE_URI_SERVICES. ADPCertificateProvider is never
	 * returned from this factory.
	 */
	public static CertificateProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
		return new XCCertificateProvider(client);
	}
	
}
