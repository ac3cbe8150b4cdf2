/*
 * Builds the form-encoded POST and GET requests that list, read, create, regenerate, download and
 * delete provisioning profiles. It sends them through the shared client, passing itself so the
 * client can use this provider's base URI, sub-path and entity name. Each method repeats the same
 * three headers and an "accept" form field, then casts the processed response to the expected
 * type. Create and regenerate turn certificate and device objects into repeated ID form values.
 */
package xign.client.entity.profile;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.commons.lang.NotImplementedException;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.execption.AppleDeveloperPortalClientException;

class ADPProfileProvider extends AppleDeveloperPortalProviderImpl<ADPProfile> implements ProfileProvider {
    private ADPProfileProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_PORTAL;
    }

    @Override
    public String getSubPath() {
        return "profile";
    }

    @Override
    public String entityName() {
        return "ProvisioningProfile";
    }

    /**
     * Gets tokens by calling the list request twice and discarding both results.
     */
    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        listProvisioningProfiles(); listProvisioningProfiles();
    }

    public List<ADPProfile> listProvisioningProfiles() throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        // The form body is a multivalued map, so a key can carry several values, as certificateIds
        // does below.
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("sort", "name=asc");
        entity.putSingle("pageNumber", "1");
        // Only page 1 is requested, with at most 500 entries, so any profiles past the first 500
        // (sorted by name) are not returned.
        entity.putSingle("pageSize", "500");
        entity.putSingle("includeInactiveProfiles", "true");
        entity.putSingle("onlyCountLists", "true");

        AppleServiceResponse response = client.sendRequest("POST", headers, entity, "listProvisioningProfiles", true, this);
        // The raw List cast returns the list as List<ADPProfile> without checking its elements. An
        // element of another type throws ClassCastException only when a caller reads it.
        return (List<ADPProfile>) (List) response.getProcessedEntityList();
    }

    /**
     * Fetches one profile in full. Only provisioningProfileId is read from the argument, so a stub
     * holding just that ID is enough.
     */
    public ADPProfile getProvisioningProfile(ADPProfile profile) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("provisioningProfileId", profile.provisioningProfileId);
        entity.putSingle("includeInactiveProfiles", "true");
        entity.putSingle("onlyCountLists", "false");

        AppleServiceResponse response = client.sendRequest("POST", headers, entity, "getProvisioningProfile", true, this);
        return (ADPProfile) response.getProcessedEntity();
    }

    public ADPProfile createProvisioningProfile(String name, ADPAppId appId, String distributionType, List<ADPCertificate> certificates, List<ADPDevice> devices) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("provisioningProfileName", name);
        entity.putSingle("distributionType", distributionType);
        entity.putSingle("appIdId", appId.appIdId);
        // put with a list adds one form value per certificate ID under the same key. An empty list
        // sends the key with no values, and a null list throws NullPointerException before any
        // request is sent.
        entity.put("certificateIds", certificates.stream().map(ADPCertificate::getCertificateId).collect(Collectors.toList()));
        entity.put("deviceIds", devices.stream().map(ADPDevice::getDeviceId).collect(Collectors.toList()));

        AppleServiceResponse response = client.sendRequest("POST", headers, entity, "createProvisioningProfile", true, true, this);
        return (ADPProfile) response.getProcessedEntity();
    }

    /**
     * Any null argument is replaced by the matching field of the existing profile. For example,
     * passing only a new name with null for the rest resends the profile's current distribution
     * type, app ID, certificates and devices under that name.
     */
    public ADPProfile regenProvisioningProfile(ADPProfile profile, String name, ADPAppId appId, String distributionType, List<ADPCertificate> certificates, List<ADPDevice> devices) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("provisioningProfileId", profile.provisioningProfileId);
        entity.putSingle("provisioningProfileName", name != null ? name : profile.name);
        entity.putSingle("distributionType", distributionType != null ? distributionType : profile.distributionType);
        entity.putSingle("appIdId", appId != null ? appId.appIdId : profile.appIdId);
        // If both certificates and profile.certificates are null, stream() throws
        // NullPointerException; the same holds for devices on the next line.
        entity.put("certificateIds", (certificates != null ? certificates : profile.certificates).stream().map(ADPCertificate::getCertificateId).collect(Collectors.toList()));
        entity.put("deviceIds", (devices != null ? devices : profile.devices).stream().map(ADPDevice::getDeviceId).collect(Collectors.toList()));

        AppleServiceResponse response = client.sendRequest("POST", headers, entity, "regenProvisioningProfile", true, true, this);
        return (ADPProfile) response.getProcessedEntity();
    }

    public byte[] downloadProfileContent(ADPProfile profile) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("provisioningProfileId", profile.provisioningProfileId);

        // Unlike the other calls this one uses GET, and its processed entity is cast to the raw
        // profile bytes.
        AppleServiceResponse response = client.sendRequest("GET", headers, entity, "downloadProfileContent", true, this);
        return (byte[]) response.getProcessedEntity();
    }

    public void deleteProvisioningProfile(ADPProfile profile) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");

        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("provisioningProfileId", profile.provisioningProfileId);

        // The response is ignored, so a failed delete shows up only as the client's exception.
        client.sendRequest("POST", headers, entity, "deleteProvisioningProfile", true, true, this);
    }

    @Override
    public ADPProfile downloadTeamProvisioningProfile(ADPAppId appId) throws AppleDeveloperPortalClientException {
        throw new NotImplementedException("Use downloadProfileContent instead");
    }
}
