/*
 * Sends requests to Apple's sign-in and developer services and turns each reply into an
 * AppleServiceResponse, keeping one session per instance. login must run first, because it stores
 * the myacinfo token in the cookie map that send attaches to every later request. Providers call
 * sendRequest, which builds the URL and adds the team ID and CSRF headers when asked. send then
 * encodes the body and keeps reply cookies and tokens, readReply makes a plist or JSON reply a
 * Gson tree, and toRaw maps it onto AppleResponseRaw for putRawResponse.
 */
package xign.client;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import xign.client.entity.AppleDeveloperPortalProvider;
import xign.client.entity.AppleResponseRaw;
import xign.client.entity.AppleServiceResponse;
import xign.client.entity.team.ADPTeam;
import xign.client.execption.AppleDeveloperPortalClientException;
import xign.client.execption.AppleServiceException;
import xign.client.execption.LoginException;

/**
 * Holds the settings, the cookies, the CSRF tokens and the selected team, and sends every
 * provider's request.
 */
public class AppleDeveloperPortalClient {
    // <editor-fold desc="Settings">
    public static final URI BASE_URI_PORTAL = URI.create(System.getProperty("xign.portal.uri",
            "https://developer.apple.com/services-account/QH65B2/account/ios/"));
    /**
     * These URIs are read from their system properties once, when the class initializes; a
     * property set after that has no effect, which is why the tests set them before the first
     * client exists.
     */
    public static final URI BASE_URI_SERVICES = URI.create(System.getProperty("xign.services.uri",
            "https://developerservices2.apple.com/services/QH65B2/"));
    public static final URI LOGIN_URI = URI.create(System.getProperty("xign.login.uri",
            "https://idmsa.apple.com/IDMSWebAuth/clientDAW.cgi"));

    // Xcode's client key for the sign-in service.
    private static final String APP_ID_KEY = "ba2ec180e6ca6e6c6a542255453b24d6e6e5b2be0cc48bc1b0d8ad64cfe0228f";
    /**
     * Sent as Accept on sign-in, and matched in send as a prefix of the request's Content-Type to
     * choose an XML plist body over a form.
     */
    private static final String PLIST = "text/x-xml-plist";
    // </editor-fold>

    private final Client client = ClientBuilder.newClient().register(new GzipReaderInterceptor());
    // Plist dates are written in the first format DateDeserializer reads.
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .setDateFormat("MMM dd, yyyy h:mm:ss a")
            .create();
    /**
     * One entry per cookie name: each reply's cookies overwrite earlier ones, and all of them go
     * out with every request.
     */
    private final Map<String, String> cookies = new HashMap<>();
    /**
     * Filled only from the csrf and csrf_ts headers of replies; before any reply has carried them,
     * a request with needsCsrf sends null values.
     */
    private final Map<String, String> csrfTokens = new HashMap<>();
    /**
     * Null until setSelectedTeam is called, and a request with needsTeam reads its teamId, so a
     * team must be set first.
     */
    private ADPTeam selectedTeam;

    // <editor-fold desc="Session">
    /**
     * Keeps the myacinfo token of a successful sign-in as a cookie; a refusal throws with the
     * server's code, text and HTTP status.
     */
    public void login(String appleId, String password) throws LoginException {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle(HttpHeaders.ACCEPT, PLIST);
        headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED);
        MultivaluedHashMap<String, Object> form = new MultivaluedHashMap<>();
        form.putSingle("appleId", appleId);
        form.putSingle("password", password);
        form.putSingle("format", "plist");
        form.putSingle("appIdKey", APP_ID_KEY);
        form.putSingle("userLocale", "en_US");
        form.putSingle("protocolVersion", "QH65B2");

        JsonObject reply;
        try {
            Response response = send("POST", LOGIN_URI.toString(), headers, form);
            reply = readReply(response, LOGIN_URI.toString());
            // This AppleServiceResponse is discarded: it exists only so putRawResponse can refuse
            // the reply with the AppleServiceException caught below.
            new AppleServiceResponse().putRawResponse(toRaw(reply, response));
        } catch (AppleServiceException e) {
            LoginException loginException = new LoginException("Sign-in refused.", e);
            // Copying the server's errors and HTTP status lets callers test the refusal code on
            // the LoginException itself, such as -20101 for a wrong password.
            e.getServiceErrors().forEach(loginException::addServiceError);
            loginException.setHTTPCode(e.getHTTPStatusType());
            throw loginException;
        } catch (Exception e) {
            throw new LoginException("Sign-in failed.", e);
        }
        // Kept under the cookie name myacinfo, so every later request of this client carries the
        // session.
        cookies.put("myacinfo", reply.get("myacinfo").getAsString());
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    public ADPTeam getSelectedTeam() {
        return selectedTeam;
    }

    public void setSelectedTeam(ADPTeam team) {
        this.selectedTeam = team;
    }
    // </editor-fold>

    // <editor-fold desc="sendRequest()">
    public AppleServiceResponse sendRequest(String method, MultivaluedHashMap<String, Object> headers, Map<String, ?> entity, String action, AppleDeveloperPortalProvider<?> provider) throws AppleDeveloperPortalClientException {
        return sendRequest(method, headers, entity, action, false, false, provider);
    }

    public AppleServiceResponse sendRequest(String method, MultivaluedHashMap<String, Object> headers, Map<String, ?> entity, String action, boolean needsTeam, AppleDeveloperPortalProvider<?> provider) throws AppleDeveloperPortalClientException {
        return sendRequest(method, headers, entity, action, needsTeam, false, provider);
    }

    /**
     * Sends to the provider's base URI, sub path and action, and reads the reply into an
     * AppleServiceResponse; a service error is thrown as the AppleServiceException it gives.
     */
    public AppleServiceResponse sendRequest(String method, MultivaluedHashMap<String, Object> headers, Map<String, ?> entity, String action, boolean needsTeam, boolean needsCsrf, AppleDeveloperPortalProvider<?> provider) throws AppleDeveloperPortalClientException {
        // Example: a base URI ending in QH65B2/, sub path ios and action listDevices give
        // .../QH65B2/ios/listDevices.action; all trailing slashes are cut first so none doubles,
        // an empty sub path adds no segment, and an action already ending in .action is not
        // suffixed again.
        String url = provider.getBaseURI().toString().replaceAll("/+$", "")
                + (provider.getSubPath().isEmpty() ? "" : "/" + provider.getSubPath())
                + "/" + (action.endsWith(".action") ? action : action + ".action");
        if (needsTeam) {
            // The teamId goes into the caller's own entity map, which must be non-null and
            // mutable; a MultivaluedHashMap holds a list per key, so putSingle wraps the ID in a
            // one-element list where a plain put would store a bare string.
            if (entity instanceof MultivaluedHashMap)
                ((MultivaluedHashMap<String, Object>) entity).putSingle("teamId", selectedTeam.teamId);
            else
                ((Map<String, Object>) entity).put("teamId", selectedTeam.teamId);
        }
        if (needsCsrf) {
            // The tokens come from the latest reply that carried them and are written into the
            // caller's header map.
            headers.putSingle("csrf", csrfTokens.get("csrf"));
            headers.putSingle("csrf_ts", csrfTokens.get("csrf_ts"));
        }

        try {
            Response response = send(method, url, headers, entity);
            AppleServiceResponse serviceResponse = new AppleServiceResponse();
            serviceResponse.putRawResponse(toRaw(readReply(response, url), response));
            return serviceResponse;
        } catch (AppleServiceException e) {
            // Rethrown as is so that callers keep its service error codes; without this clause the
            // one below would wrap it in a plain client exception.
            throw e;
        } catch (Exception e) {
            // Any other failure while sending or reading, such as a connection or parse error, is
            // wrapped with the URL.
            throw new AppleDeveloperPortalClientException("Request to " + url + " failed.", e);
        }
    }

    /**
     * A GET carries the entity as query parameters, a plist POST as an XML plist dictionary, any
     * other POST as a form with one field per value. Cookies and CSRF tokens of the reply are kept.
     */
    private Response send(String method, String url, MultivaluedHashMap<String, Object> headers, Map<String, ?> entity) {
        // With no Content-Type from the caller, form encoding is used; the first value may be a
        // String or a MediaType, hence toString.
        String contentType = headers.containsKey(HttpHeaders.CONTENT_TYPE)
                ? headers.getFirst(HttpHeaders.CONTENT_TYPE).toString() : MediaType.APPLICATION_FORM_URLENCODED;
        WebTarget target = client.target(url);
        Form form = new Form();
        if (entity != null) {
            for (Map.Entry<String, ?> field : entity.entrySet()) {
                // A list value becomes repeated parameters, so deviceIds [A, B] gives
                // deviceIds=A&deviceIds=B; a GET puts them in the query string and leaves the form
                // empty.
                List<?> values = field.getValue() instanceof List ? (List<?>) field.getValue() : Collections.singletonList(field.getValue());
                for (Object value : values) {
                    if ("GET".equals(method))
                        target = target.queryParam(field.getKey(), value);
                    else
                        form.param(field.getKey(), String.valueOf(value));
                }
            }
        }

        Invocation.Builder builder = target.request().headers(headers);
        cookies.forEach(builder::cookie);
        Response response;
        // Checked in order: a GET sends no body, a null entity an empty one, a plist content type
        // the whole entity map as an XML plist (lists stay arrays and the form is unused), and
        // anything else the form.
        if ("GET".equals(method))
            response = builder.method(method);
        else if (entity == null)
            response = builder.method(method, Entity.entity("", contentType));
        else if (contentType.startsWith(PLIST))
            response = builder.method(method, Entity.entity(NSObject.fromJavaObject(entity).toXMLPropertyList(), contentType));
        else
            response = builder.method(method, Entity.entity(form, contentType));

        response.getCookies().values().forEach(cookie -> cookies.put(cookie.getName(), cookie.getValue()));
        // A token absent from this reply keeps its earlier value.
        for (String token : new String[]{"csrf", "csrf_ts"})
            if (response.getHeaderString(token) != null)
                csrfTokens.put(token, response.getHeaderString(token));
        return response;
    }

    /**
     * A plist or JSON reply as a JSON tree; any other reply (a download) is left unread, with only
     * the request's URL.
     */
    private JsonObject readReply(Response response, String url) throws Exception {
        // A reply without a media type is treated as a download; contains lets subtypes such as
        // x-xml-plist match.
        String subtype = response.getMediaType() == null ? "" : response.getMediaType().getSubtype();
        if (subtype.contains("plist"))
            return gson.toJsonTree(PropertyListParser.parse(response.readEntity(byte[].class)).toJavaObject()).getAsJsonObject();
        if (subtype.contains("json"))
            return JsonParser.parseString(response.readEntity(String.class)).getAsJsonObject();
        JsonObject download = new JsonObject();
        download.addProperty("requestUrl", url);
        return download;
    }

    private AppleResponseRaw toRaw(JsonObject reply, Response response) {
        AppleResponseRaw raw = gson.fromJson(reply, AppleResponseRaw.class);
        // The Response is kept so that its HTTP status, and an unread download body, stay
        // available after Gson has filled the fields named like the reply's keys.
        raw.source = response;
        return raw;
    }
    // </editor-fold>
}
