/*
 * Lists and registers devices on the services base URI under the "ios" sub-path. Every request
 * uses the base class's defaultXCHeaders and defaultXCEntity, and no CSRF step is needed.
 * addDevice starts from the default body, adds the UDID and name, then posts. Both methods return
 * the client's processed result cast to ADPDevice types.
 */
package xign.client.entity.device;

import java.net.URI;
import java.util.List;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class XCDeviceProvider extends AppleDeveloperPortalProviderImpl<ADPDevice> implements DeviceProvider {

    XCDeviceProvider(AppleDeveloperPortalClient client) {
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
        return "Device";
    }

    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        // Useless here, skip.
    }

    @Override
    public List<ADPDevice> listDevices() throws AppleDeveloperPortalClientException {
        AppleServiceResponse response =
            client.sendRequest("POST",
                defaultXCHeaders(),
                defaultXCEntity(this.client),
                "listDevices",
                this);
        // Only the default body is sent, with none of the sort, paging or removed-device
        // parameters that ADPDeviceProvider adds.
        return (List<ADPDevice>) (List) response.getProcessedEntityList();
    }

    @Override
    public ADPDevice addDevice(String udid, String name) throws AppleDeveloperPortalClientException {
        // The map returned by defaultXCEntity is modified here, so it must be a mutable Map; an
        // immutable one would make put throw UnsupportedOperationException.
        Map<String, Object> entity = defaultXCEntity(this.client);
        entity.put("deviceNumber", udid);
        entity.put("name", name);
        AppleServiceResponse response =
            client.sendRequest("POST",
                defaultXCHeaders(),
                entity,
                "addDevice",
                this);
        return (ADPDevice) response.getProcessedEntity();
    }
}
