/*
 * Declares the team-listing operation. The initWithClient factory always returns an XCTeamProvider
 * rather than ADPTeamProvider.
 */
package xign.client.entity.team;

import java.util.List;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface TeamProvider extends AppleDeveloperPortalProvider<ADPTeam> {
    static TeamProvider initWithClient(AppleDeveloperPortalClient client) throws AppleDeveloperPortalClientException {
        return new XCTeamProvider(client);
    }

    List<ADPTeam> listTeams() throws AppleDeveloperPortalClientException;
}
