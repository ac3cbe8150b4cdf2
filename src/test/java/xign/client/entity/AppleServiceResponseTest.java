/*
 * Feeds hand-built AppleResponseRaw objects, with a JAX-RS Response only for the status, straight
 * into AppleServiceResponse.putRawResponse, with no network. It checks when a refusal is thrown,
 * how AppleServiceException builds its message and matches codes, and which entity list the action
 * in the request URL selects.
 */
package xign.client.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

import xign.client.entity.certificate.ADPCertificateRequest;
import xign.client.entity.device.ADPDevice;
import xign.client.execption.AppleServiceException;

class AppleServiceResponseTest {

    /**
     * Fields not set here stay null, as they would for keys missing from a reply.
     */
    private static AppleResponseRaw raw(Response source, Number resultCode, String requestUrl) {
        AppleResponseRaw raw = new AppleResponseRaw();
        raw.source = source;
        raw.resultCode = resultCode;
        raw.requestUrl = requestUrl;
        return raw;
    }

    @Test
    void serviceErrorOrBadStatusThrowsWithCodeAndStatus() {
        // A non-zero resultCode throws even when the HTTP status is 200.
        AppleResponseRaw refused = raw(Response.ok().build(), AppleServiceException.ERROR_CODE_APPID_NOT_AVAILABLE_1, "https://host/services/QH65B2/ios/addAppId.action");
        refused.userString = "An App ID with Identifier 'com.example' is not available.";
        AppleServiceException serviceError = assertThrows(AppleServiceException.class, () -> new AppleServiceResponse().putRawResponse(refused));
        assertTrue(serviceError.hasError(AppleServiceException.ERROR_CODE_APPID_NOT_AVAILABLE_1));
        // The two app ID codes are distinct, so matching one does not match the other.
        assertFalse(serviceError.hasError(AppleServiceException.ERROR_CODE_APPID_NOT_AVAILABLE));
        // The message is the text, a line with status code and reason, then the server's text with
        // its code in parentheses.
        assertEquals("Bad response from server.\n200: OK\nServer says: " + refused.userString + " (9401).", serviceError.getMessage());

        AppleServiceException badStatus = assertThrows(AppleServiceException.class,
                () -> new AppleServiceResponse().putRawResponse(raw(Response.status(503).build(), 0, null)));
        assertTrue(badStatus.getServiceErrors().isEmpty());
        assertEquals(503, badStatus.getHTTPStatusType().getStatusCode());
    }

    @Test
    void messageWithoutStatusSkipsNullErrorsAndCodesMatchAsNumbers() {
        AppleServiceException exception = new AppleServiceException("Refused.", null);
        exception.addServiceError(new BasicNameValuePair("35.0", "Invalid name"));
        exception.addServiceError(null);
        // With a null status the middle line is empty, which gives the double newline, and the
        // null error adds nothing.
        assertEquals("Refused.\n\nServer says: Invalid name (35.0).", exception.getMessage());
        // The code was given as the text 35.0, so codes are compared as numbers.
        assertTrue(exception.hasError(AppleServiceException.ERROR_CODE_INVALID_APPID_NAME));
    }

    @Test
    void actionOfRequestUrlPicksEntities() throws Exception {
        // The query string after the action is ignored, and a list action takes the devices list
        // over the single device.
        AppleResponseRaw devices = raw(Response.ok().build(), 0, "https://host/services/QH65B2/ios/listDevices.action?clientId=X");
        devices.devices = List.of(new ADPDevice(), new ADPDevice());
        devices.device = new ADPDevice();
        AppleServiceResponse listed = new AppleServiceResponse();
        listed.putRawResponse(devices);
        assertEquals(devices.devices, listed.getProcessedEntityList());

        AppleResponseRaw revoked = raw(Response.ok().build(), 0, "https://host/services/QH65B2/ios/revokeDevelopmentCert.action");
        revoked.certRequests = List.of(new ADPCertificateRequest(), new ADPCertificateRequest());
        AppleServiceResponse revokeResponse = new AppleServiceResponse();
        revokeResponse.putRawResponse(revoked);
        assertEquals(revoked.certRequests, revokeResponse.getProcessedEntityList());

        AppleServiceResponse unknown = new AppleServiceResponse();
        unknown.putRawResponse(raw(Response.ok().build(), null, "https://host/services/QH65B2/ios/unknown.action"));
        // A null resultCode is accepted, and an unknown action gives an empty list rather than
        // null.
        assertTrue(unknown.getProcessedEntityList().isEmpty());
    }
}
