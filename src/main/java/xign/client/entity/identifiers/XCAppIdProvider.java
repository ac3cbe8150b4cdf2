/*
 * Lists and creates app IDs on the services base URI under the "ios" sub-path, building each
 * request from the base class's defaultXCHeaders and defaultXCEntity with no CSRF step. addAppId
 * validates the name, then extends the default body with type, identifier, optional feature
 * switches, name and the selected team's teamId as prefix. It returns the processed entity cast to
 * ADPAppId.
 */
package xign.client.entity.identifiers;

import java.net.URI;
import java.util.List;
import java.util.Map;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.AppleDeveloperPortalProviderImpl;
import xign.client.entity.AppleServiceResponse;
import xign.client.execption.AppleDeveloperPortalClientException;

class XCAppIdProvider extends AppleDeveloperPortalProviderImpl<ADPAppId> implements AppIdProvider {

    XCAppIdProvider(AppleDeveloperPortalClient client) {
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
        return "AppId";
    }

    @Override
    public void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        // Useless here, skip.
    }

    @Override
    public List<ADPAppId> listAppIds() throws AppleDeveloperPortalClientException {
        AppleServiceResponse response =
            client.sendRequest("POST",
                defaultXCHeaders(),
                defaultXCEntity(this.client),
                "listAppIds",
                this);
        return (List<ADPAppId>) (List) response.getProcessedEntityList();
    }

    @Override
    public ADPAppId addAppId(boolean wildCard, String bundleID, String name) throws AppleDeveloperPortalClientException {
        // Applies the same rule as ADPAppIdProvider: "Team 1" passes, while "Team_1" fails before
        // any request.
        if (!name.matches("[a-zA-Z0-9\\s]+")) {
            throw new AppleDeveloperPortalClientException("Invalid appId name. Should match '[a-zA-Z0-9\\s]+'.");
        }
        Map<String, Object> entity = defaultXCEntity(this.client);
        entity.put("type", wildCard ? "wildcard" : "explicit");
        entity.put("identifier", bundleID);
        // Feature switches are added only for explicit IDs on a team outside the free provisioning
        // program. A wildcard request, or any request from a free-program team, gets none of push,
        // inAppPurchase or gameCenter.
        if (!wildCard && !client.getSelectedTeam().isFreeProvisioningProgram()) {
            entity.put("push", "on");
            entity.put("inAppPurchase", "on");
            entity.put("gameCenter", "on");
        }
        entity.put("name", name);
        // The prefix follows the client's selected team at call time, so switching teams between
        // calls changes the teamId sent with the next new ID.
        entity.put("prefix", client.getSelectedTeam().teamId);
        AppleServiceResponse response =
            client.sendRequest("POST",
                defaultXCHeaders(),
                entity,
                "addAppId",
                this);
        return (ADPAppId) response.getProcessedEntity();
    }
}
