/*
 * Calls the portal's certificate endpoints by posting form-encoded requests through the shared
 * client and reading entities from the processed response. Listing fetches one page of up to 500
 * certificate requests. It copies each request's fields into that request's nested certificate and
 * downloads the content of the entries marked downloadable. Submitting and revoking send the same
 * fixed type value plus either the CSR or the certificate identifiers, and revoking re-lists the
 * requests afterwards. fetchCsrfTokens works only by running that listing.
 */
package xign.client.entity.certificate;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.PKCS10CertificationRequest;

import utils.MachineProperties;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;
import xign.keystore.SecurityUtils;

class ADPCertificateProvider extends AppleDeveloperPortalProviderImpl<ADPCertificate> implements CertificateProvider {

	private static final Logger log = Logger.getLogger(ADPCertificateProvider.class);
	
	public ADPCertificateProvider(AppleDeveloperPortalClient client) {
		super(client);
	}
	
	@Override
	public URI getBaseURI() {
		return AppleDeveloperPortalClient.BASE_URI_PORTAL;
	}

	@Override
	public String getSubPath() {
		return "certificate";
	}

	@Override
	public String entityName() {
		return "Certificate";
	}

	@Override
	public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
		// Runs the full listing twice, downloads included, and discards both results, so only the
		// requests' effects on the client matter here.
		listAllDevelopmentCerts();
		listAllDevelopmentCerts();
	}
	
	/**
	 * Asks for page 1 with a page size of 500, sorted by request status code ascending. At most
	 * 500 requests come back, and anything past that page is never fetched.
	 */
	private List<ADPCertificateRequest> listCertRequests() throws AppleDeveloperPortalClientException {
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.putSingle("Accept", "*/*");
		headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
		headers.putSingle("Accept-Encoding", "gzip, deflate, br");
		MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
		entity.putSingle("accept", "application/json");
		entity.putSingle("types", "5QPB9NHCEI");
		entity.putSingle("sort", "certRequestStatusCode=asc");
		entity.putSingle("pageNumber", "1");
		entity.putSingle("pageSize", "500");
		final AppleServiceResponse response = client.sendRequest("POST", headers, entity, "listCertRequests", true, this);
		// The double cast is unchecked: element types are not verified here, so a wrong entity
		// type only fails when an element is used as an ADPCertificateRequest.
		return (List<ADPCertificateRequest>) (List) response.getProcessedEntityList();
	}

	// Get development certs
	@Override
	public List<ADPCertificate> listAllDevelopmentCerts() throws AppleDeveloperPortalClientException {
		// Mutates each request in place. A missing certificate is created, then the request's
		// fields overwrite the certificate's; csrPlatform, serialNum and statusString map to
		// differently named fields.
		final List<ADPCertificateRequest> certificateRequests = listCertRequests();
		certificateRequests.forEach(c -> {
			if (c.certificate == null) {
				c.certificate = new ADPCertificate();
			}
			c.certificate.certificateId = c.certificateId;
			c.certificate.certificateType = c.certificateType;
			c.certificate.certificatePlatform = c.csrPlatform;
			c.certificate.serialNumber = c.serialNum;
			c.certificate.expirationDate = c.expirationDate;
			c.certificate.expirationDateString = c.expirationDateString;
			c.certificate.name = c.name;
			c.certificate.status = c.statusString;
			c.certificate.statusCode = c.statusCode;
			// Each downloadable entry costs one extra call. For example, 3 listed requests with 2
			// downloadable make 1 listing call plus 2 download calls. A failed download is logged
			// and leaves certContent as it was, so one bad entry does not abort the listing.
			if (c.canDownload) {
				try {
					c.certificate.certContent = downloadCertificateContent(c);
				} catch (Exception ex) {
					log.error("Failed to download certificate content for " + c, ex);
				}
			}
		});
		// Returns one certificate per request, in listing order, so an empty listing yields an
		// empty list.
		return certificateRequests.stream().map(csr -> csr.certificate).collect(Collectors.toList());
	}

	@Override
	public ADPCertificateRequest submitDevelopmentCSR(PKCS10CertificationRequest csr) throws AppleDeveloperPortalClientException, IOException {
		// Converts the CSR to text and delegates, so both overloads send the same request.
		final String csrString = SecurityUtils.CertificateRequestToString(csr);
		return submitDevelopmentCSR(csrString);
	}

	@Override
	public ADPCertificateRequest submitDevelopmentCSR(String csrString) throws AppleDeveloperPortalClientException {
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.putSingle("Accept", "*/*");
		headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
		headers.putSingle("Accept-Encoding", "gzip, deflate, br");
		MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
		entity.putSingle("accept", "application/json");
		entity.putSingle("type", "5QPB9NHCEI");
		entity.putSingle("csrContent", csrString);
		// Sends the submitting machine's id and name along with the CSR.
		entity.putSingle("machineId",MachineProperties.getMachineUUID());
		entity.putSingle("machineName", MachineProperties.getMachineName());
		// Unlike the listing, the submission also needs the CSRF tokens.
		final AppleServiceResponse response = client.sendRequest("POST", headers, entity, "submitCertificateRequest", true, true, this);
		return (ADPCertificateRequest) response.getProcessedEntity();
	}

	// Revoke development cert
	@Override
	public List<ADPCertificateRequest> revokeDevelopmentCert(ADPCertificate certificate) throws AppleDeveloperPortalClientException {
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.putSingle("Accept", "*/*");
		headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
		headers.putSingle("Accept-Encoding", "gzip, deflate, br");
		MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
		entity.putSingle("accept", "application/json");
		entity.putSingle("type", "5QPB9NHCEI");
		entity.putSingle("certificateId", certificate.certificateId);
		entity.putSingle("serialNumber", certificate.serialNumber);
		client.sendRequest("POST", headers, entity, "revokeCertificate", true, true, this);
		// The revoke response itself is ignored. The caller gets a new listing of raw requests,
		// with no downloads and no fields copied into certificates.
		return listCertRequests(); // reload the requests after revoking
	}

	private byte[] downloadCertificateContent(ADPCertificateRequest certificateRequest) throws AppleDeveloperPortalClientException {
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.putSingle("Accept", "*/*");
		headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
		headers.putSingle("Accept-Encoding", "gzip, deflate, br");
		// Unlike the other calls, this one puts the parameters in a plain map and uses GET. The
		// type comes from the request's certificateTypeDisplayId instead of the fixed value.
		Map<String, Object> entity = new HashMap<>();
		entity.put("accept", "application/json");
		entity.put("type", certificateRequest.certificateTypeDisplayId);
		entity.put("certificateId", certificateRequest.certificateId);
		final AppleServiceResponse response = client.sendRequest("GET", headers, entity, "downloadCertificateContent", true, true, this);
		// If the processed entity is not a byte array, this cast throws ClassCastException, which
		// listAllDevelopmentCerts catches and logs like any other download failure.
		return (byte[]) response.getProcessedEntity();
	}

}
