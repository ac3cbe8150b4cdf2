/*
 * Fetches the current developer profile with one POST on the services base URI, sending
 * plist-accepting headers and a body built from fixed values plus the client's myacinfo cookie.
 * The shared client processes the response, and its entity is cast to ADPDeveloper.
 * fetchCsrfTokens does nothing, the sub-path is empty and the entity name is "Developer", so
 * viewDeveloper needs no earlier call. DeveloperProvider.initWithClient builds
 * XCDeveloperProvider, so this class has to be constructed directly.
 */
package xign.client.entity.developer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class ADPDeveloperProvider extends AppleDeveloperPortalProviderImpl<ADPDeveloper> implements DeveloperProvider {

    public ADPDeveloperProvider(AppleDeveloperPortalClient client) {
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
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "text/x-xml-plist");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        headers.putSingle("Content-Length", "0");
        Map<String, Object> entity = new HashMap<>();
        entity.put("clientId", "CLIENT_ID_PLACEHOLDER");
        // Reads the myacinfo cookie from the shared client at call time, so the request carries
        // whatever value the client holds for it then.
        entity.put("myacinfo", client.getCookie("myacinfo"));
        entity.put("protocolVersion", "QH65B2");
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "viewDeveloper",
                false,
                this);
        // The cast throws ClassCastException if the processed entity is not an ADPDeveloper.
        return (ADPDeveloper) response.getProcessedEntity();
    }
}
