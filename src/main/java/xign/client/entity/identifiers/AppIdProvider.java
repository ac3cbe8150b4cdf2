/*
 * Declares listing and creating app IDs, with a factory that always returns XCAppIdProvider for
 * the given client.
 */
package xign.client.entity.identifiers;

import java.util.List;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface AppIdProvider extends AppleDeveloperPortalProvider<ADPAppId> {

    static AppIdProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
        return new XCAppIdProvider(client);
    }

    List<ADPAppId> listAppIds() throws AppleDeveloperPortalClientException;

    /**
     * In both implementations, wildCard selects "wildcard" or "explicit" as the request type.
     */
    ADPAppId addAppId(boolean wildCard, String bundleID, String name) throws AppleDeveloperPortalClientException;

}
