/*
 * Declares the developer-profile lookup, with a factory that always returns XCDeveloperProvider
 * bound to the given client.
 */
package xign.client.entity.developer;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface DeveloperProvider extends AppleDeveloperPortalProvider<ADPDeveloper> {

    /**
     * No client state is consulted here, so every client gets the same implementation.
     */
    static DeveloperProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
        return new XCDeveloperProvider(client);
    }

    /**
     * Returns the current developer profile.
     * @return ADPDeveloper
     * @throws AppleDeveloperPortalClientException
     */
    ADPDeveloper viewDeveloper() throws AppleDeveloperPortalClientException;
}
