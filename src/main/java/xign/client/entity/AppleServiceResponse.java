/*
 * Turns a raw portal response into a list of entities. putRawResponse first throws
 * AppleServiceException for a non-2xx HTTP status or a non-zero result code. It then uses the last
 * path segment of requestUrl to choose which field of the raw object to collect. Callers read the
 * results through the getters once putRawResponse has returned.
 */
package xign.client.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

import xign.client.execption.AppleServiceException;

// Similar in function to Response in jax-rs. Stores the processed response entities.
public class AppleServiceResponse
{
    /**
     * Only putRawResponse appends here, so calling it twice on one instance collects entities from
     * both responses.
     */
    private final List<Object> entities = new LinkedList<>();

    // Note: there can't be multiple errors in Apple's response (can they?), so "setServiceError" can be run multiple
    // times and the last one will simply be used.
    private NameValuePair serviceError; // Place any errors encounterd here.

    private int resultCode = 0;

    private static final Logger log = Logger.getLogger(AppleServiceResponse.class);

    // <editor-fold desc="Getters">
    public Object getProcessedEntity() {
        // Throws IndexOutOfBoundsException when nothing was collected, for example when requestUrl
        // is null or names an unmatched action.
        return entities.get(0);
    }

    public List<Object> getProcessedEntityList() {
        // Returns a new shallow copy, so callers cannot change the stored list.
        return new ArrayList<>(entities);
    }
    // </editor-fold>

    // <editor-fold desc="Import">
    public void setServiceError(NameValuePair serviceError) {
        this.serviceError = serviceError;
    }
    // </editor-fold>

    Response HTTPResponse;

    AppleResponseRaw raw;

    public void putRawResponse(AppleResponseRaw raw) throws AppleServiceException, IOException {
        HTTPResponse = raw.source;
        this.raw = raw;

        // Broken if raw is null

        boolean hasServiceError = raw.resultCode != null && raw.resultCode.intValue() != 0;
        // A resultCode of null or 0 counts as success. A status outside 200–299 throws even with
        // resultCode 0, and resultCode 35 with HTTP 200 still throws, carrying "35" and userString
        // as the service error.
        if (HTTPResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL || hasServiceError) {
            AppleServiceException ase = new AppleServiceException("Bad response from server.", null);
            if (hasServiceError)
                ase.addServiceError(new BasicNameValuePair("" + raw.resultCode.intValue(), raw.userString));
            ase.setHTTPCode(HTTPResponse.getStatusInfo());
            throw ase;
        }

        // A null requestUrl collects nothing and raises no error.
        if (raw.requestUrl != null) {
            String action = "";
            try {
                URL url = new URL(raw.requestUrl);
                String[] pathParts = url.getPath().split("/");
                // A path of /a/b/listDevices.action splits into "", "a", "b" and
                // "listDevices.action", and the last part is taken.
                action = pathParts[pathParts.length - 1];

            } catch (MalformedURLException e) {
                // A malformed URL leaves action as an empty string, which matches no case, so
                // nothing is collected.
                log.error("Something is wrong...", e);
            }

            // Unmatched actions collect nothing. Cases using addAll throw NullPointerException if
            // their raw list is null, while single-entity cases store the field even when it is
            // null.
            switch (action) {
                case "viewDeveloper.action":
                    entities.add(raw.developer);
                    break;

                case "revokeDevelopmentCert.action":
                    entities.addAll(raw.certRequests);
                    break;

                case "submitDevelopmentCSR.action":
                    entities.add(raw.certRequest);
                    break;

                case "listTeams.action":
                    entities.addAll(raw.teams);
                    break;

                case "listCertRequests.action":
                    entities.addAll(raw.certRequests);
                    break;

                case "listAllDevelopmentCerts.action":
                    entities.addAll(raw.certificates);
                    break;

                case "downloadCertificateContent.action":
                    // Download cases read the whole entity stream into a byte array and store
                    // that, so the entity must be an InputStream at this point.
                    entities.add(IOUtils.toByteArray((InputStream) HTTPResponse.getEntity()));
                    break;

                case "submitCertificateRequest.action":
                    entities.add(raw.certRequest);
                    break;

                case "revokeCertificate.action":
                    entities.add(raw.certRequest);
                    break;

                case "listDevices.action":
                    entities.addAll(raw.devices);
                    break;

                case "addDevice.action":
                    entities.add(raw.device);
                    break;

                case "listAppIds.action":
                    entities.addAll(raw.appIds);
                    break;

                case "addAppId.action":
                    entities.add(raw.appId);
                    break;

                case "listProvisioningProfiles.action":
                    entities.addAll(raw.provisioningProfiles);
                    break;

                case "getProvisioningProfile.action":
                    entities.add(raw.provisioningProfile);
                    break;

                case "downloadProfileContent":
                    entities.add(IOUtils.toByteArray((InputStream) HTTPResponse.getEntity()));
                    break;

                case "downloadTeamProvisioningProfile.action":
                    entities.add(raw.provisioningProfile);
                    break;

                case "regenProvisioningProfile.action":
                    entities.add(raw.provisioningProfile);
                    break;

                case "createProvisioningProfile.action":
                    entities.add(raw.provisioningProfile);
                    break;

                case "getAppIdDetail.action":
                    entities.add(raw.appId);
                    break;
            }
        }
    }

    /**
     * Null until putRawResponse has run.
     */
    public Response getHTTPResponse() {
        return HTTPResponse;
    }
}
