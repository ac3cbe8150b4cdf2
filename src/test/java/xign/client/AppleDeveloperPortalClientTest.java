/*
 * Drives the client end to end against an AppleStandIn server started once on a free port, whose
 * three URIs replace the client's defaults through system properties. Each test signs in a fresh
 * client, so cookies and the selected team are never shared between tests. The server's devices,
 * app IDs and certificates per team persist for the whole run, so tests use random UDIDs, distinct
 * identifiers and separate teams for certificate work. A final test checks DateDeserializer alone.
 */
package xign.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AppleStandIn;
import utils.Pair;
import xign.client.entity.certificate.ADPCertificate;
import xign.client.entity.certificate.ADPCertificateRequest;
import xign.client.entity.certificate.CertificateProvider;
import xign.client.entity.developer.ADPDeveloper;
import xign.client.entity.developer.DeveloperProvider;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.device.DeviceProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.identifiers.AppIdProvider;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.profile.ProfileProvider;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;
import xign.client.execption.AppleServiceException;
import xign.client.execption.LoginException;
import xign.keystore.SecurityUtils;

/**
 * Each job through the client against the stand-in for Apple's services, started on a free port
 * before the client class loads its settings.
 */
class AppleDeveloperPortalClientTest {
    /**
     * These must match the appleId and password that AppleStandIn reads from account.json, or
     * sign-in is refused with -20101.
     */
    private static final String APPLE_ID = "developer@example.com";
    private static final String PASSWORD = "stand-in password";
    private static AppleStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        standIn = new AppleStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        // The client's URIs are static finals read at class initialization, so these properties
        // work only if no code in this JVM has loaded AppleDeveloperPortalClient earlier.
        System.setProperty("xign.login.uri", base + "/IDMSWebAuth/clientDAW.cgi");
        System.setProperty("xign.services.uri", base + "/services/QH65B2/");
        System.setProperty("xign.portal.uri", base + "/services-account/QH65B2/account/ios/");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Selects the first team whose free-program flag equals freeTeam; get throws if the account
     * has no such team, which teamsTellFreeFromPaid rules out by checking that there are two
     * teams.
     */
    private static AppleDeveloperPortalClient signedIn(boolean freeTeam) throws Exception {
        AppleDeveloperPortalClient client = new AppleDeveloperPortalClient();
        client.login(APPLE_ID, PASSWORD);
        client.setSelectedTeam(TeamProvider.initWithClient(client).listTeams().stream()
                .filter(team -> team.isFreeProvisioningProgram() == freeTeam).findFirst().get());
        return client;
    }

    @Test
    void signInKeepsTokenAndWrongPasswordThrowsServerCode() throws Exception {
        AppleDeveloperPortalClient client = new AppleDeveloperPortalClient();
        client.login(APPLE_ID, PASSWORD);
        assertNotNull(client.getCookie("myacinfo"));

        // A second client is used so that the first one's session cookie plays no part in the
        // refusal.
        LoginException refused = assertThrows(LoginException.class, () -> new AppleDeveloperPortalClient().login(APPLE_ID, "wrong"));
        assertTrue(refused.hasError(-20101));
        // The message carries the server's userString, which AppleStandIn sets on a wrong
        // password.
        assertTrue(refused.getMessage().contains("entered incorrectly"), refused.getMessage());
    }

    @Test
    void teamsTellFreeFromPaid() throws Exception {
        AppleDeveloperPortalClient client = new AppleDeveloperPortalClient();
        client.login(APPLE_ID, PASSWORD);
        List<ADPTeam> teams = TeamProvider.initWithClient(client).listTeams();
        // The account holds exactly one free and one paid team.
        assertEquals(2, teams.size());
        assertEquals(Set.of(true, false), teams.stream().map(ADPTeam::isFreeProvisioningProgram).collect(Collectors.toSet()));
    }

    @Test
    void viewsDeveloper() throws Exception {
        ADPDeveloper developer = DeveloperProvider.initWithClient(signedIn(true)).viewDeveloper();
        assertEquals(APPLE_ID, developer.email);
        assertEquals("Appleseed", developer.lastName);
    }

    @Test
    void registersAndListsDevice() throws Exception {
        DeviceProvider devices = DeviceProvider.initWithClient(signedIn(false));
        // A random UDID keeps the check valid although devices added by other tests stay on the
        // same team.
        String udid = UUID.randomUUID().toString();
        ADPDevice added = devices.addDevice(udid, "Test iPhone");
        assertEquals(udid, added.deviceNumber);
        assertTrue(devices.listDevices().stream().anyMatch(d -> d.deviceId.equals(added.deviceId) && udid.equals(d.deviceNumber)));
    }

    @Test
    void createsAppIdsUnderTeamRules() throws Exception {
        AppleDeveloperPortalClient paid = signedIn(false);
        AppIdProvider appIds = AppIdProvider.initWithClient(paid);
        ADPAppId added = appIds.addAppId(false, "com.example.paid", "Paid App");
        // AppleStandIn sets an app ID's prefix to the owning team's ID.
        assertTrue(appIds.listAppIds().stream().anyMatch(a -> a.appIdId.equals(added.appIdId)
                && "com.example.paid".equals(a.identifier) && paid.getSelectedTeam().teamId.equals(a.prefix)));

        AppleDeveloperPortalClientException badName = assertThrows(AppleDeveloperPortalClientException.class,
                () -> appIds.addAppId(false, "com.example.bad", "Bad.Name"));
        // Exact class: the dotted name must be rejected without the AppleServiceException a
        // service refusal would give.
        assertEquals(AppleDeveloperPortalClientException.class, badName.getClass());
        AppleServiceException taken = assertThrows(AppleServiceException.class, () -> appIds.addAppId(true, "com.example.paid", "Again"));
        // The identifier repeats one already on this team, and AppleStandIn refuses duplicates
        // whatever the first argument is.
        assertTrue(taken.hasError(AppleServiceException.ERROR_CODE_APPID_NOT_AVAILABLE_1));

        ADPAppId free = AppIdProvider.initWithClient(signedIn(true)).addAppId(false, "com.example.free", "Free App");
        // On a free team AppleStandIn would refuse any requested capability, so an accepted app ID
        // has none.
        assertTrue(free.enabledFeatures.isEmpty());
    }

    @Test
    void submitsListsAndRevokesDevelopmentCertificates() throws Exception {
        CertificateProvider certificates = CertificateProvider.initWithClient(signedIn(false));
        // Two requests fit because AppleStandIn allows two current development certificates on a
        // paid team but only one on a free team.
        Pair<PrivateKey, PKCS10CertificationRequest> first = SecurityUtils.newCertificateRequest("Example", "Mobile", "First", "US");
        Pair<PrivateKey, PKCS10CertificationRequest> second = SecurityUtils.newCertificateRequest("Example", "Mobile", "Second", "US");
        ADPCertificateRequest submitted = certificates.submitDevelopmentCSR(first.getSecond());
        // The second request goes in as PEM text to cover the String overload.
        ADPCertificateRequest submittedAsText = certificates.submitDevelopmentCSR(SecurityUtils.CertificateRequestToString(second.getSecond()));

        ADPCertificate certificate = certificates.listAllDevelopmentCerts().stream()
                .filter(c -> c.certificateId.equals(submitted.certificateId)).findFirst().get();
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.certContent));
        // The issued certificate must carry the CSR's public key.
        assertEquals(first.getSecond().getPublicKey(), x509.getPublicKey());
        assertEquals(submitted.serialNum, certificate.serialNumber);

        // The revoke reply lists every certificate request of the team, including revoked ones, so
        // the second is still in it.
        List<ADPCertificateRequest> afterRevoke = certificates.revokeDevelopmentCert(certificate);
        assertTrue(afterRevoke.stream().anyMatch(r -> r.certificateId.equals(submittedAsText.certificateId)));
        // This holds only because no other test issues certificates on the paid team during the
        // run.
        assertEquals(Set.of(submittedAsText.certificateId),
                certificates.listAllDevelopmentCerts().stream().map(c -> c.certificateId).collect(Collectors.toSet()));
    }

    @Test
    void downloadsTeamProfileWithDevicesAndCertificates() throws Exception {
        // The free team's single certificate slot is used only by this test; a second submission
        // there would be refused.
        AppleDeveloperPortalClient client = signedIn(true);
        ADPDevice device = DeviceProvider.initWithClient(client).addDevice(UUID.randomUUID().toString(), "Profile iPhone");
        ADPAppId appId = AppIdProvider.initWithClient(client).addAppId(false, "com.example.profile", "Profile App");
        ADPCertificateRequest certificate = CertificateProvider.initWithClient(client).submitDevelopmentCSR(
                SecurityUtils.newCertificateRequest("Example", "Mobile", "Profile", "US").getSecond());

        ADPProfile profile = ProfileProvider.initWithClient(client).downloadTeamProvisioningProfile(appId);
        assertEquals(appId.appIdId, profile.appIdId);
        assertTrue(profile.name.contains("com.example.profile"));
        assertTrue(profile.deviceIds.contains(device.deviceId));
        assertTrue(profile.certificateIds.contains(certificate.certificateId));
        // encodedProfile is the profile as plist bytes, listing each device by its UDID.
        assertTrue(new String(profile.encodedProfile, StandardCharsets.UTF_8).contains(device.deviceNumber));
    }

    @Test
    void datesParseInBothFormatsAndUnparseableIsNull() throws Exception {
        DateDeserializer dates = new DateDeserializer();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2016-01-05 15:04:05"),
                dates.deserialize(new JsonPrimitive("Jan 05, 2016 3:04:05 PM"), Date.class, null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2016-01-05"),
                dates.deserialize(new JsonPrimitive("2016-01-05"), Date.class, null));
        assertNull(dates.deserialize(new JsonPrimitive("yesterday"), Date.class, null));
    }
}
