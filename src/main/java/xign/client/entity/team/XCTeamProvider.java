/*
 * Lists teams with a POST built from the shared default headers and entity, against the services
 * base URI with no sub-path. It needs no token step first. It is the implementation that
 * TeamProvider.initWithClient returns.
 */
package xign.client.entity.team;

import java.net.URI;
import java.util.List;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class XCTeamProvider extends AppleDeveloperPortalProviderImpl<ADPTeam> implements TeamProvider {
    @Override
    public List<ADPTeam> listTeams() throws AppleDeveloperPortalClientException {
        // The default entity is built from the client for each call, and the raw List cast hands
        // back teams without checking the elements.
        AppleServiceResponse response = client.sendRequest("POST", defaultXCHeaders(), defaultXCEntity(client), "listTeams", this);
        return (List<ADPTeam>) (List) response.getProcessedEntityList();
    }

    XCTeamProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_SERVICES;
    }

    @Override
    public void fetchCsrfTokens() { }

    @Override
    public String getSubPath() {
        return "";
    }

    @Override
    public String entityName() {
        return "Team";
    }
}
