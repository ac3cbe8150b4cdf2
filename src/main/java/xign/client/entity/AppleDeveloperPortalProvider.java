/*
 * Describes a portal entity endpoint as default methods that turn an Action into one HTTP call.
 * sendRequest asks the hooks for the HTTP method, merged headers, merged query parameters, the
 * action path, and the team and CSRF flags, then hands them with this provider to the client.
 * Implementors supply the base URI, sub-path, entity name and client; any hook can be overridden
 * per entity. Listable adds list calls that return the client's processed entities cast to T.
 */
package xign.client.entity;

import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.commons.lang.NotImplementedException;

import xign.client.AppleDeveloperPortalClient;
import xign.client.execption.AppleDeveloperPortalClientException;

public interface AppleDeveloperPortalProvider<T extends ADPEntity>
{
    // <editor-fold desc="Required methods">
    // Entity
    URI getBaseURI();
    String getSubPath(); // Path needed to get from getBaseURI() to where an entity's list/detail/etc actions can be used.
    String entityName(); // Entity name used in URLs. E.g., devices, certificates, etc.

    // Client that holds config and cookies
    AppleDeveloperPortalClient getClient();

    /**
     * Providers that are not Listable skip this entirely; Listable ones make two unfiltered list
     * requests and discard both results.
     */
    default void fetchCsrfTokens() throws AppleDeveloperPortalClientException {
        // Make sure both CSRF's are created if we implement the interface.
        if (this instanceof Listable) {
            ((Listable) this).list();
            ((Listable) this).list();
        }
    }
    // </editor-fold>

    // Reusable interfaces (optionally implemented)
    interface Listable<T extends ADPEntity> extends AppleDeveloperPortalProvider<T> {
        default List<T> list() throws AppleDeveloperPortalClientException {
            return list(new MultivaluedHashMap<>());
        }
        /**
         * The passed map is filled in place with the List defaults, so a caller's map comes back
         * holding them. The casts are unchecked, so a wrongly typed entity only fails when the
         * caller reads an element as T.
         */
        default List<T> list(MultivaluedHashMap<String, Object> queryParams) throws AppleDeveloperPortalClientException {
            AppleServiceResponse response = sendRequest(Action.List, queryParams, null);
            return (List<T>) (List) response.getProcessedEntityList();
        }
    }

    // <editor-fold desc="Action => sendRequest() => getHttpRequestHeaders/defaultHeaders/getHttpQueryParams()">
    enum Action {List, Create, Edit, Detail, Download, Delete}

    /**
     * Download is the only action sent as GET; List, Create, Edit, Detail and Delete all use POST.
     */
    default String getHttpMethod(Action action) {
        switch (action) {
            case Download:
                return "GET";
            default:
                return "POST";
        }
    }

    /**
     * Download asks for raw bytes; every other action asks for JSON.
     */
    default String getHttpAcceptHeader(Action action) {
        switch (action) {
            case Download:
                return MediaType.APPLICATION_OCTET_STREAM;
            default:
                return MediaType.APPLICATION_JSON;
        }
    }

    default String getHttpContentTypeHeader(Action action) {
        return MediaType.APPLICATION_FORM_URLENCODED;
    }

    default String getHttpAcceptEncodingHeader(Action action) {
        return "gzip, deflate";
    }

    /**
     * Each key is set with putSingle from the per-action hooks, so an implementor overriding a
     * hook changes the defaults here too.
     */
    default MultivaluedHashMap<String, Object> defaultHeaders(Action action) {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();

        // Accept: application/json
        headers.putSingle(HttpHeaders.ACCEPT, getHttpAcceptHeader(action));

        // Content-Type: application/x-www-form-urlencoded
        headers.putSingle(HttpHeaders.CONTENT_TYPE, getHttpContentTypeHeader(action));

        // Accept-Encoding: gzip, deflate
        headers.putSingle(HttpHeaders.ACCEPT_ENCODING, getHttpAcceptEncodingHeader(action));

        return headers;
    }

    /**
     * Fixed plist header set that, unlike defaultHeaders, does not vary by action and also sends a
     * client version header.
     */
    default MultivaluedHashMap<String, Object> defaultXCHeaders() {
        MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();

        headers.putSingle(HttpHeaders.ACCEPT, "text/x-xml-plist");
        headers.putSingle(HttpHeaders.ACCEPT_ENCODING, "gzip, deflate");
        headers.putSingle(HttpHeaders.CONTENT_TYPE, "text/x-xml-plist");
        headers.putSingle("X-Xcode-Version", "7.0 (7A120f)");

        return headers;
    }

    /**
     * Headers the caller already set win and the defaults only fill gaps. For example, a caller
     * Accept of text/plain is kept, while Content-Type and Accept-Encoding come from
     * defaultHeaders. A null argument becomes a new map; otherwise the caller's map itself is
     * changed and returned.
     */
    default MultivaluedHashMap<String, Object> getHttpRequestHeaders(Action action, MultivaluedHashMap<String, Object> headers) {
        if (headers == null)
            headers = new MultivaluedHashMap<>();

        // Add default headers wherever the headers used in a single request exclude those headers.
        // The single request doesn't get clobbered.
        for (Map.Entry<String, List<Object>> entry : defaultHeaders(action).entrySet())
            if (!headers.containsKey(entry.getKey()))
                headers.put(entry.getKey(), entry.getValue());

        return headers;
    }

    /**
     * Same merge as the headers: a List call with pageSize 50 keeps 50 and gains accept, sort and
     * pageNumber 1 from the defaults.
     */
    default MultivaluedHashMap<String, Object> getHttpQueryParams(Action action, MultivaluedHashMap<String, Object> queryParams) {
        if (queryParams == null)
            queryParams = new MultivaluedHashMap<>();

        for (Map.Entry<String, List<Object>> entry : defaultQueryParams(action).entrySet())
            if (!queryParams.containsKey(entry.getKey()))
                queryParams.put(entry.getKey(), entry.getValue());

        return queryParams;
    }

    /**
     * Body map for plist-style requests: the fixed client and protocol fields are always present,
     * while the myacinfo cookie and team id are added only when the client currently has them.
     */
    default Map<String, Object> defaultXCEntity(AppleDeveloperPortalClient client) {
        Map<String, Object> entity = new HashMap<>();
        entity.put("clientId", "XABBG36SBA"); // X-Xcode-Client-ID
        if (client.getCookie("myacinfo") != null)
            entity.put("myacinfo", client.getCookie("myacinfo"));
        if (client.getSelectedTeam() != null)
            entity.put("teamId", client.getSelectedTeam().teamId);
        entity.put("DTDK_Platform", "ios");
        entity.put("protocolVersion", "QH65B2");

        return entity;
    }

    /**
     * Every action gets accept=application/json.
     */
    default MultivaluedHashMap<String, Object> defaultQueryParams(Action action) {
        MultivaluedHashMap<String, Object> queryParams = new MultivaluedHashMap<>();

        queryParams.putSingle("accept", MediaType.APPLICATION_JSON);

        switch (action) {
            // Unless a caller overrides these, a list returns only the first 500 records sorted by
            // name.
            case List:
                queryParams.putSingle("sort", "name=asc");
                queryParams.putSingle("pageNumber", "1");
                queryParams.putSingle("pageSize", "500");
                break;
            default:
                break;
        }

        return queryParams;
    }
    // </editor-fold>

    // <editor-fold desc="getActionString() => sendRequest()">
    default String getActionVerb(Action action) {
        // Only Download and List have a verb here; any other action throws NotImplementedException
        // unless an implementor overrides this method.
        switch (action) {
            case Download:
                return "download";
            case List:
                return "list";
            default:
                throw new NotImplementedException("Action: " + action + " is not implemented for class" + getClass().getSimpleName());
        }
    }

    default String getActionNoun(Action action) {
        return entityName(); // Just return unchanging entity name for all actions :)
    }

    /**
     * List becomes plural, so List yields "s.action" and every other action yields ".action".
     */
    default String getActionPostfix(Action action) {
        String postfix = "";
        switch (action) {
            case List:
                postfix += "s"; // Refer to entity as plural (E.g, CertificateRequests vs CertificateRequest)
                break;
            default:
                break;
        }
        postfix += ".action";

        return postfix;
    }

    /**
     * Create, Delete, Download and Edit need a CSRF token; List and Detail do not. A new EnumSet
     * is built on each call.
     */
    default boolean needsCsrf(Action action) {
        return EnumSet.of(Action.Create, Action.Delete, Action.Download, Action.Edit).contains(action);
    }

    default boolean needsTeam(Action action) {
        return true; // Every action uses a team right now, so don't worry about it
    }

    /**
     * With entityName "Device", List gives "listDevices.action" and Download gives
     * "downloadDevice.action".
     */
    default String getActionString(Action action) {
        return getActionVerb(action) + getActionNoun(action) + getActionPostfix(action);
    }

    /**
     * Arguments are evaluated left to right, so the header and query maps are already merged when
     * getActionString throws for an action without a verb.
     */
    default AppleServiceResponse sendRequest(Action action, MultivaluedHashMap<String, Object> queryParams, MultivaluedHashMap<String, Object> headers) throws AppleDeveloperPortalClientException {
        return getClient().sendRequest(
                getHttpMethod(action),
                getHttpRequestHeaders(action, headers),
                getHttpQueryParams(action, queryParams),
                getActionString(action),
                needsTeam(action),
                needsCsrf(action),
                this
        );
    }
    // </editor-fold>
}
