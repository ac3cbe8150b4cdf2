/*
 * Manages app IDs through form-encoded POSTs on the portal base URI under the "identifiers"
 * sub-path. Every request carries the same three JSON-accepting headers and a MultivaluedHashMap
 * body. fetchCsrfTokens runs listAppIds twice and discards the results. addAppId and deleteAppId
 * call it before their own request, while listAppIds and getAppIdDetail do not. The two write
 * calls pass an extra true flag to sendRequest. getAppIdDetail and deleteAppId are outside the
 * AppIdProvider interface, so callers need this class type to reach them.
 */
package xign.client.entity.identifiers;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class ADPAppIdProvider extends AppleDeveloperPortalProviderImpl<ADPAppId> implements AppIdProvider {

    ADPAppIdProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_PORTAL;
    }

    @Override
    public String getSubPath() {
        return "identifiers";
    }

    @Override
    public String entityName() {
        return "AppId";
    }

    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        // Both list calls finish before any write request is built. A failure in either one
        // propagates as AppleDeveloperPortalClientException before anything is written.
        listAppIds();
        listAppIds();
    }

    @Override
    public List<ADPAppId> listAppIds() throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        // Asks for page 1 of at most 500 app IDs, sorted by name ascending; later pages are never
        // requested.
        entity.putSingle("sort", "name=asc");
        entity.putSingle("pageNumber", "1");
        entity.putSingle("pageSize", "500");
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "listAppIds",
                true,
                this);
        return (List<ADPAppId>) (List) response.getProcessedEntityList();
    }

    public ADPAppId getAppIdDetail(ADPAppId appId) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        // Only appIdId is taken from the given record, so its other fields are ignored; a null
        // appId throws NullPointerException here.
        entity.putSingle("appIdId", appId.appIdId);
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "getAppIdDetail",
                true,
                this);
        return (ADPAppId) response.getProcessedEntity();
    }

    @Override
    public ADPAppId addAppId(boolean wildCard, String bundleID, String name) throws AppleDeveloperPortalClientException {
        // The name must be one or more ASCII letters, digits or whitespace characters. "My App 2"
        // passes, while "My-App" or "" throws before any request; a null name throws
        // NullPointerException.
        if (!name.matches("[a-zA-Z0-9\\s]+")) {
            throw new AppleDeveloperPortalClientException("Invalid appId name. Should match '[a-zA-Z0-9\\s]+'.");
        }
        fetchCsrfTokens();
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("type", wildCard ? "wildcard" : "explicit");
        entity.putSingle("identifier", bundleID);
        // Explicit IDs switch on push, inAppPurchase and gameCenter; a wildcard request sends none
        // of these three keys.
        if (!wildCard) {
            entity.putSingle("push", "on");
            entity.putSingle("inAppPurchase", "on");
            entity.putSingle("gameCenter", "on");
        }
        entity.putSingle("name", name);
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "addAppId",
                true,
                true,
                this);
        return (ADPAppId) response.getProcessedEntity();
    }

    public void deleteAppId(ADPAppId appId) throws AppleDeveloperPortalClientException {
        fetchCsrfTokens();
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        // Deletion is keyed solely on appIdId, and the returned response is discarded.
        entity.putSingle("appIdId", appId.appIdId);
        client.sendRequest("POST",
            headers,
            entity,
            "deleteAppId",
            true,
            true,
            this);
    }
}
