/*
 * Implements the certificate operations against the services base URI under the "ios" sub-path.
 * Each call starts from defaultXCHeaders and defaultXCEntity(client) and names its action after
 * the method itself. Unlike the portal variant, it has no token step and returns listed
 * certificates straight from the processed response without downloading content. Revocation
 * returns the revoke response's own list instead of re-listing.
 */
package xign.client.entity.certificate;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import utils.MachineProperties;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;
import xign.keystore.SecurityUtils;

class XCCertificateProvider extends AppleDeveloperPortalProviderImpl<ADPCertificate> implements CertificateProvider {
	
	XCCertificateProvider(AppleDeveloperPortalClient client) {
		super(client);
	}

	@Override
	public URI getBaseURI() {
		return AppleDeveloperPortalClient.BASE_URI_SERVICES;
	}

	@Override
	public String getSubPath() {
		return "ios";
	}

	@Override
	public String entityName() {
		return "Certificate";
	}

	@Override
	public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
		// nothing to fetch
	}

	// Get development certs
	@Override
	public List<ADPCertificate> listAllDevelopmentCerts() throws AppleDeveloperPortalClientException {
		// The double cast is unchecked, so element types are only checked when an element is used
		// as an ADPCertificate.
		final AppleServiceResponse response = client.sendRequest("POST", defaultXCHeaders(), defaultXCEntity(client), "listAllDevelopmentCerts", this);
		return (List<ADPCertificate>) (List) response.getProcessedEntityList();
	}

	@Override
	public ADPCertificateRequest submitDevelopmentCSR(PKCS10CertificationRequest csr) throws AppleDeveloperPortalClientException, IOException {
		final String csrString = SecurityUtils.CertificateRequestToString(csr);
		// Converts the CSR to text and delegates, so both overloads send the same request.
		return submitDevelopmentCSR(csrString);
	}

	@Override
	public ADPCertificateRequest submitDevelopmentCSR(String csrString) throws AppleDeveloperPortalClientException {
		// The base entity gets the CSR text plus the machine's id and name added. It must
		// therefore be a mutable map, or these puts fail.
		final Map<String, Object> entity = defaultXCEntity(client);
		entity.put("csrContent", csrString);
		entity.put("machineId",MachineProperties.getMachineUUID());
		entity.put("machineName", MachineProperties.getMachineName());
		final AppleServiceResponse response = client.sendRequest("POST", defaultXCHeaders(), entity, "submitDevelopmentCSR", this);
		return (ADPCertificateRequest) response.getProcessedEntity();
	}

	// Revoke development cert
	@Override
	public List<ADPCertificateRequest> revokeDevelopmentCert(ADPCertificate certificate) throws AppleDeveloperPortalClientException {
		final Map<String, Object> entity = defaultXCEntity(client);
		entity.put("serialNumber", certificate.serialNumber);
		entity.put("certificateId", certificate.certificateId);
		// Both serialNumber and certificateId identify the certificate to revoke. The returned
		// list is whatever the revoke response carries, not a new listing.
		final AppleServiceResponse response = client.sendRequest("POST", defaultXCHeaders(), entity, "revokeDevelopmentCert", this);
		return (List<ADPCertificateRequest>) (List) response.getProcessedEntityList();
	}

}
