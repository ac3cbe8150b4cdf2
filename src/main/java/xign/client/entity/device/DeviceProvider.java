/*
 * Declares listing and registering devices, with a factory that always returns XCDeviceProvider
 * for the given client.
 */
package xign.client.entity.device;

import java.util.List;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface DeviceProvider extends AppleDeveloperPortalProvider<ADPDevice> {

    static DeviceProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
        return new XCDeviceProvider(client);
    }

    List<ADPDevice> listDevices() throws AppleDeveloperPortalClientException;

    /**
     * Both implementations pass udid and name through unchanged, with no validation before the
     * request.
     */
    ADPDevice addDevice(String udid, String name) throws AppleDeveloperPortalClientException;
}
