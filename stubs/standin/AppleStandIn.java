/*
 * Stand-in for Apple's sign-in and developer services, for runs and tests on this machine only:
 * Apple's servers cannot be reached here. It is not part of the library. It serves the account in
 * account.json and keeps devices, app IDs and certificates per team in memory.
 */
package standin;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import xign.client.execption.AppleServiceException;

public class AppleStandIn {
    private static final String SERVICES = "/services/QH65B2/";
    private static final String FREE_PROGRAM = "Xcode Free Provisioning Program";
    private static final String DEVELOPMENT_TYPE = "5QPB9NHCEI";

    /** A refusal, replied as a non-zero resultCode with its text as userString. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** One team of the account and what it holds. */
    static class Team {
        final Map<String, Object> info;
        final boolean free;
        final List<Map<String, Object>> devices = new ArrayList<>();
        final List<Map<String, Object>> appIds = new ArrayList<>();
        final List<Map<String, Object>> certRequests = new ArrayList<>();

        Team(Map<String, Object> info) {
            this.info = info;
            this.free = ((List<Map<String, Object>>) info.get("memberships")).stream()
                    .anyMatch(membership -> FREE_PROGRAM.equals(membership.get("name")));
        }

        String id() {
            return (String) info.get("teamId");
        }

        List<Map<String, Object>> activeCertRequests() {
            return certRequests.stream().filter(request -> "Issued".equals(request.get("statusString"))).collect(Collectors.toList());
        }
    }

    private final HttpServer server;
    private final Map<String, Object> account;
    private final Map<String, Team> teams = new LinkedHashMap<>();
    /**
     * Session tokens last until stop and never expire, unlike Apple's sign-in sessions, which do
     * expire.
     */
    private final Set<String> sessions = new HashSet<>();
    private final KeyPair caKeys;
    private final X500Name caName = new X500Name("CN=Stand-in Developer Relations CA, O=Stand-in");
    private long lastId = 1000;

    public static void main(String[] args) throws Exception {
        AppleStandIn standIn = new AppleStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Apple services stand-in listening on 127.0.0.1 port " + standIn.getPort());
    }

    /** Starts on the loopback address at the given port; 0 takes a free one. */
    public AppleStandIn(int port) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(AppleStandIn.class.getResourceAsStream("account.json"), StandardCharsets.UTF_8)) {
            account = new Gson().fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
        }
        for (Map<String, Object> info : (List<Map<String, Object>>) account.get("teams")) {
            Team team = new Team(info);
            teams.put(team.id(), team);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A new CA key is made on each start, so the issued certificates chain to no known root,
        // unlike Apple's, which are issued under Apple's developer certificate authority.
        caKeys = generator.generateKeyPair();

        // Listens only on the loopback address over plain HTTP, whereas Apple's services are
        // reached over HTTPS at the client's default URIs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/IDMSWebAuth/clientDAW.cgi", this::signIn);
        server.createContext(SERVICES, this::services);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // <editor-fold desc="Handlers">
    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account.get("appleId").equals(form.get("appleId")) && account.get("password").equals(form.get("password"))) {
            String token = UUID.randomUUID().toString();
            sessions.add(token);
            reply.put("resultCode", 0);
            reply.put("myacinfo", token);
        } else {
            reply.put("resultCode", -20101);
            reply.put("userString", "Your Apple ID or password was entered incorrectly.");
        }
        reply(exchange, reply);
    }

    private void services(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("requestUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        reply.put("creationTimestamp", new Date());
        try {
            Map<String, Object> request = (Map<String, Object>) PropertyListParser.parse(exchange.getRequestBody().readAllBytes()).toJavaObject();
            if (!sessions.contains(request.get("myacinfo")))
                throw new Refusal(1100, "Your session has expired. Please log in.");
            reply.putAll(act(exchange.getRequestURI().getPath().substring(SERVICES.length()), request));
            reply.put("resultCode", 0);
        } catch (Exception e) {
            reply.put("resultCode", e instanceof Refusal ? ((Refusal) e).code : 1);
            reply.put("resultString", e.getMessage());
            reply.put("userString", e.getMessage());
        }
        reply(exchange, reply);
    }

    /** An XML plist, gzip-encoded when the request accepts gzip. */
    private static void reply(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        byte[] body = NSObject.fromJavaObject(reply).toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/x-xml-plist");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    // </editor-fold>

    // <editor-fold desc="Actions">
    private Map<String, Object> act(String action, Map<String, Object> request) throws Exception {
        switch (action) {
            case "listTeams.action":
                return map("teams", teams.values().stream().map(team -> team.info).collect(Collectors.toList()));
            case "viewDeveloper.action":
                return map("developer", account.get("developer"));
        }
        Team team = teams.get(request.get("teamId"));
        if (!action.startsWith("ios/") || team == null)
            throw new Refusal(AppleServiceException.ERROR_CODE_OPERATION_NOT_ALLOWED, "No team with ID " + request.get("teamId") + " is available for " + action + ".");

        switch (action.substring("ios/".length())) {
            case "listDevices.action":
                return map("devices", team.devices);
            case "addDevice.action":
                Map<String, Object> device = map("deviceId", nextId(), "name", request.get("name"),
                        "deviceNumber", request.get("deviceNumber"), "devicePlatform", "ios", "status", "c");
                team.devices.add(device);
                return map("device", device);
            case "listAppIds.action":
                return map("appIds", team.appIds);
            case "addAppId.action":
                return map("appId", addAppId(team, request));
            case "listAllDevelopmentCerts.action":
                return map("certificates", team.activeCertRequests().stream().map(r -> r.get("certificate")).collect(Collectors.toList()));
            case "submitDevelopmentCSR.action":
                return map("certRequest", submitDevelopmentCSR(team, request));
            case "revokeDevelopmentCert.action":
                Map<String, Object> revoked = team.activeCertRequests().stream()
                        .filter(r -> r.get("serialNum").equals(request.get("serialNumber")) && r.get("certificateId").equals(request.get("certificateId")))
                        .findFirst().orElseThrow(() -> new Refusal(35, "There is no current certificate with that serial number and ID."));
                revoked.put("statusString", "Revoked");
                revoked.put("canRevoke", false);
                ((Map<String, Object>) revoked.get("certificate")).put("status", "Revoked");
                return map("certRequests", team.certRequests);
            case "downloadTeamProvisioningProfile.action":
                return map("provisioningProfile", teamProvisioningProfile(team, request));
            default:
                throw new Refusal(1, "Unknown action " + action + ".");
        }
    }

    private Map<String, Object> addAppId(Team team, Map<String, Object> request) {
        String identifier = (String) request.get("identifier");
        if (team.appIds.stream().anyMatch(appId -> appId.get("identifier").equals(identifier)))
            throw new Refusal(AppleServiceException.ERROR_CODE_APPID_NOT_AVAILABLE_1, "An App ID with Identifier '" + identifier + "' is not available.");
        List<String> capabilities = Stream.of("push", "inAppPurchase", "gameCenter")
                .filter(capability -> "on".equals(request.get(capability))).collect(Collectors.toList());
        if (team.free && !capabilities.isEmpty())
            throw new Refusal(AppleServiceException.ERROR_CODE_FEATURE_NOT_ALLOWED_FOR_FREE, "Free provisioning teams cannot use " + capabilities + ".");

        Map<String, Object> appId = map("appIdId", nextId(), "identifier", identifier, "name", request.get("name"),
                "prefix", team.id(), "appIdPlatform", "ios", "isWildCard", "wildcard".equals(request.get("type")),
                "enabledFeatures", capabilities);
        team.appIds.add(appId);
        return appId;
    }

    /** Issues a certificate for the request's public key, signed by this stand-in's CA key. */
    private Map<String, Object> submitDevelopmentCSR(Team team, Map<String, Object> request) throws Exception {
        if (team.activeCertRequests().size() >= (team.free ? 1 : 2))
            throw new Refusal(AppleServiceException.ERROR_CODE_DEVELOPMENT_CERTIFICATE_ALREADY_EXIST, "You already have a current iOS Development certificate or a pending certificate request.");
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader((String) request.get("csrContent")))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        Date now = new Date();
        Date expires = new Date(now.getTime() + TimeUnit.DAYS.toMillis(365));
        String serial = new BigInteger(64, new SecureRandom()).toString(16).toUpperCase();
        byte[] content = new X509v3CertificateBuilder(caName, new BigInteger(serial, 16), now, expires, csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
        String certificateId = nextId();
        String name = "iOS Development: " + IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
        Map<String, Object> certificateType = map("certificateTypeDisplayId", DEVELOPMENT_TYPE, "name", "iOS Development");

        Map<String, Object> certificate = map("certificateId", certificateId, "serialNumber", serial, "name", name,
                "status", "Issued", "certificateType", certificateType, "expirationDate", expires, "certContent", content,
                "machineId", request.get("machineId"), "machineName", request.get("machineName"));
        Map<String, Object> certRequest = map("certRequestId", nextId(), "certificateId", certificateId, "serialNum", serial,
                "name", name, "statusString", "Issued", "dateRequested", now, "certificateTypeDisplayId", DEVELOPMENT_TYPE,
                "certificateType", certificateType, "csrPlatform", "ios", "canDownload", true, "canRevoke", true,
                "certificate", certificate);
        team.certRequests.add(certRequest);
        return certRequest;
    }

    /** The team profile for one app ID: the team's devices and current certificates. */
    private Map<String, Object> teamProvisioningProfile(Team team, Map<String, Object> request) {
        Map<String, Object> appId = team.appIds.stream().filter(a -> a.get("appIdId").equals(request.get("appIdId")))
                .findFirst().orElseThrow(() -> new Refusal(35, "There is no App ID with ID " + request.get("appIdId") + "."));
        List<Map<String, Object>> certificates = team.activeCertRequests().stream()
                .map(r -> (Map<String, Object>) r.get("certificate")).collect(Collectors.toList());
        String name = "iOS Team Provisioning Profile: " + appId.get("identifier");
        String uuid = UUID.randomUUID().toString().toUpperCase();
        Date expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(team.free ? 7 : 365));

        Map<String, Object> content = map("Name", name, "UUID", uuid, "AppIDName", appId.get("name"),
                "TeamIdentifier", List.of(team.id()),
                "Entitlements", map("application-identifier", team.id() + "." + appId.get("identifier")),
                "ProvisionedDevices", team.devices.stream().map(d -> d.get("deviceNumber")).collect(Collectors.toList()),
                "DeveloperCertificates", certificates.stream().map(c -> c.get("certContent")).collect(Collectors.toList()),
                "ExpirationDate", expires);
        return map("provisioningProfileId", nextId(), "name", name, "UUID", uuid, "appId", appId,
                "appIdId", appId.get("appIdId"), "status", "Active", "type", "iOS Development", "isTeamProfile", true,
                "deviceIds", team.devices.stream().map(d -> d.get("deviceId")).collect(Collectors.toList()),
                "certificateIds", certificates.stream().map(c -> c.get("certificateId")).collect(Collectors.toList()),
                "dateExpire", expires,
                "encodedProfile", NSObject.fromJavaObject(content).toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }
    // </editor-fold>

    private String nextId() {
        return String.format("%010d", ++lastId);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
