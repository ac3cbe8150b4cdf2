/*
 * Fetches the current developer profile using the defaultXCHeaders and defaultXCEntity request
 * shape supplied by the AppleDeveloperPortalProviderImpl base. It targets the services base URI
 * with an empty sub-path and has no CSRF step, so viewDeveloper is a single POST whose processed
 * entity is returned as ADPDeveloper.
 */
package xign.client.entity.developer;

import java.net.URI;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class XCDeveloperProvider extends AppleDeveloperPortalProviderImpl<ADPDeveloper> implements DeveloperProvider {

    XCDeveloperProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_SERVICES;
    }

    @Override
    public void fetchCsrfTokens() {
        // Useless here, skip.
    }

    @Override
    public String getSubPath() {
        return "";
    }

    @Override
    public String entityName() {
        return "Developer";
    }

    @Override
    public ADPDeveloper viewDeveloper() throws AppleDeveloperPortalClientException {
        // Uses the five-argument sendRequest overload, while ADPDeveloperProvider passes an extra
        // boolean flag.
        AppleServiceResponse response =
            client.sendRequest("POST",
                defaultXCHeaders(),
                defaultXCEntity(this.client),
                "viewDeveloper",
                this);
        // The cast assumes the response was processed into an ADPDeveloper-typed entity for this
        // provider.
        return (ADPDeveloper) response.getProcessedEntity();
    }
}
