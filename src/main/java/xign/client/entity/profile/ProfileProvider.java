/*
 * Declares profile operations on top of the generic portal provider. The initWithClient factory
 * always returns an XCProfileProvider.
 */
package xign.client.entity.profile;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface ProfileProvider extends AppleDeveloperPortalProvider<ADPProfile> {
    static ProfileProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
        return new XCProfileProvider(client);
    }

    /**
     * Returns the team provisioning profile for the given app identifier.
     */
    ADPProfile downloadTeamProvisioningProfile(ADPAppId identifier) throws AppleDeveloperPortalClientException;
}
