/*
 * Data holder filled from a portal JSON response. Which entity fields are set depends on the
 * action; AppleServiceResponse reads resultCode, userString, requestUrl and source, and picks the
 * entity field by the last path segment of requestUrl.
 */
package xign.client.entity;

import com.experitest.utils.DontObfuscate;

import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.certificate.ADPCertificateRequest;
import xign.client.entity.developer.ADPDeveloper;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;

// Class reference used to get raw JSON from response
@DontObfuscate
public class AppleResponseRaw {
    // Standard response
    public String responseId;
    /**
     * A non-null, non-zero value makes putRawResponse throw even when the HTTP status is a
     * success.
     */
    public Number resultCode;
    public String resultString;
    public String userString;
    public Date creationTimestamp;
    public String userLocale;
    public String requestUrl;
    public String protocolVersion;
    public Number httpCode;

    // Paging
    public Number pageNumber;
    public Number pageSize;
    public Number totalRecords;
    public List<Object> suppressed;

    public List<ADPTeam> teams;
    public ADPDeveloper developer;
    /**
     * These are primitives, so a key that is absent leaves them false rather than null.
     */
    public boolean isAdmin;
    public boolean isMember;
    public boolean isAgent;

    public List<ADPCertificateRequest> certRequests;
    public List<ADPCertificate> certificates;

    public List<ADPAppId> appIds;
    public ADPAppId appId;

    /**
     * putRawResponse reads the HTTP status from this, and the byte stream for download actions, so
     * it must be set before that call.
     */
    public Response source;
    public ADPCertificateRequest certRequest;
    public List<ADPDevice> devices;
    public ADPDevice device;
    public String nextDeviceResetDate;
    public List<ADPProfile> provisioningProfiles;
    public ADPProfile provisioningProfile;
}
