/*
 * Lists the teams available to the client's session with an empty-bodied POST to the services base
 * URI and an empty sub-path, and returns the processed entities as teams. It needs no token fetch
 * first.
 */
package xign.client.entity.team;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class ADPTeamProvider extends AppleDeveloperPortalProviderImpl<ADPTeam> implements TeamProvider {
    @Override
    public List<ADPTeam> listTeams() throws AppleDeveloperPortalClientException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Accept", "*/*");
        // With no form entity the request body is empty, so the content length is declared as
        // zero.
        headers.putSingle("Content-Length", "0");

        // Listing teams needs no selected team, so needsTeam is false.
        AppleServiceResponse response = client.sendRequest("POST", headers, null, "listTeams", false, this);
        // The raw List cast skips element checks, so a wrong element type fails only when read.
        return (List<ADPTeam>) (List) response.getProcessedEntityList();
    }

    ADPTeamProvider(AppleDeveloperPortalClient client) {
        super(client);
    }

    @Override
    public URI getBaseURI() {
        return AppleDeveloperPortalClient.BASE_URI_SERVICES;
    }

    /**
     * No token step is needed before listing teams.
     */
    @Override
    public void fetchCsrfTokens() {
    }

    @Override
    public String getSubPath() {
        // An empty sub-path means requests go straight under the services base URI.
        return "";
    }

    @Override
    public String entityName() {
        return "Team";
    }
}
