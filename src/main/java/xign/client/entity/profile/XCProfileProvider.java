/*
 * Gets a team provisioning profile for an app identifier with a single POST built from the shared
 * default headers and entity. The identifier is the only value this provider adds to that entity.
 * It is the implementation that ProfileProvider.initWithClient hands out.
 */
package xign.client.entity.profile;

import java.net.URI;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.execption.AppleDeveloperPortalClientException;

class XCProfileProvider extends AppleDeveloperPortalProviderImpl<ADPProfile> implements ProfileProvider {
    XCProfileProvider(AppleDeveloperPortalClient client) {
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
        return "ProvisioningProfile";
    }

    /**
     * Does nothing, so requests from this provider go out without a token-fetch step first.
     */
    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
    }

    @Override
    public ADPProfile downloadTeamProvisioningProfile(ADPAppId identifier) throws AppleDeveloperPortalClientException {
        Map<String, Object> entity = defaultXCEntity(client);
        // A null identifier throws NullPointerException here, before the request is sent.
        entity.put("appIdId", identifier.appIdId);

        AppleServiceResponse response = client.sendRequest("POST", defaultXCHeaders(), entity, "downloadTeamProvisioningProfile", this);
        return (ADPProfile) response.getProcessedEntity();
    }
}
