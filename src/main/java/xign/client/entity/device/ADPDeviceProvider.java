/*
 * Lists and registers devices through form-encoded POSTs on the portal base URI under the "device"
 * sub-path. Each request is built from hand-assembled JSON-accepting headers and a
 * MultivaluedHashMap body. fetchCsrfTokens runs listDevices twice and discards the results, so it
 * works only through the side effects those requests leave in the shared client. addDevice sends
 * the UDID as deviceNumber and passes an extra true flag to sendRequest that listDevices does not.
 * Results come from the client's response processing and are cast to ADPDevice types.
 */
package xign.client.entity.device;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class ADPDeviceProvider extends AppleDeveloperPortalProviderImpl<ADPDevice> implements DeviceProvider {

    public ADPDeviceProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_PORTAL;
    }

    @Override
    public String getSubPath() {
        return "device";
    }

    @Override
    public String entityName() {
        return "Device";
    }

    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        listDevices();
        listDevices();
    }

    @Override
    public List<ADPDevice> listDevices() throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        // Removed devices are requested too, so the returned list can hold entries the portal
        // marks as removed.
        entity.putSingle("includeRemovedDevices", "true");
        entity.putSingle("sort", "name=asc");
        // Only page 1, with up to 500 entries, is requested and no further pages are fetched, so
        // an account with 620 devices yields at most the first 500 by ascending name.
        entity.putSingle("pageNumber", "1");
        entity.putSingle("pageSize", "500");
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "listDevices",
                true,
                this);
        // The cast through the raw List does no element check at runtime; a wrong element type
        // only surfaces when an element is used as ADPDevice.
        return (List<ADPDevice>) (List) response.getProcessedEntityList();
    }

    @Override
    public ADPDevice addDevice(String udid, String name) throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "application/json");
        headers.putSingle("Content-Type", "application/x-www-form-urlencoded");
        headers.putSingle("Accept-Encoding", "gzip, deflate");
        MultivaluedHashMap<String, Object> entity = new MultivaluedHashMap<>();
        entity.putSingle("accept", "application/json");
        entity.putSingle("deviceNumber", udid);
        entity.putSingle("name", name);
        AppleServiceResponse response =
            client.sendRequest("POST",
                headers,
                entity,
                "addDevice",
                true,
                true,
                this);
        return (ADPDevice) response.getProcessedEntity();
    }
}
