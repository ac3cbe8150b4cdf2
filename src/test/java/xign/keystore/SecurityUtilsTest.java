/*
 * Tests SecurityUtils in two parts: caching a PKCS12 key store and writing a key with its
 * certificate back to it, and encoding a certificate request as PEM text. The first relies on one
 * key store held per run, so getOrLoadKeyStore must come before storeP12.
 */
package xign.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import utils.Pair;

class SecurityUtilsTest {

    @Test
    void keystoreIsCreatedOnceAndStoreP12WritesKeyWithCertificate() throws Exception {
        // storeP12 writes back to the store loaded first, under the password it was loaded with (user.home is under target/).
        File home = new File(System.getProperty("user.home"));
        String path = new File(home, "keys/signing.p12").getPath();
        // Creates the file when it does not exist yet.
        KeyStore created = SecurityUtils.getOrLoadKeyStore(path, "caller password");
        assertTrue(new File(path).isFile());
        // The same instance comes back for a path spelled differently, so the cache works on the
        // resolved file.
        assertSame(created, SecurityUtils.getOrLoadKeyStore(new File(home, "keys/../keys/signing.p12").getPath(), "caller password"));
        // Once a store is held, loading one through loadKeyStore throws.
        assertThrows(IllegalStateException.class, () -> SecurityUtils.loadKeyStore(path, "caller password"));

        // The older jce request type is named in full because the pkcs type of the same name is
        // imported.
        Pair<PrivateKey, org.bouncycastle.jce.PKCS10CertificationRequest> keyAndRequest =
                SecurityUtils.newCertificateRequest("Example", "Mobile", "Jane Appleseed", "US");
        X500Principal subject = new X500Principal("CN=Jane Appleseed");
        // A self-signed certificate valid for one day, made from the request's key, gives storeP12
        // a certificate that matches the private key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), subject,
                keyAndRequest.getSecond().getPublicKey()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyAndRequest.getFirst())));
        SecurityUtils.storeP12(keyAndRequest.getFirst(), certificate);

        // The file is read back independently of SecurityUtils to prove what was written.
        KeyStore written = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(path)) {
            written.load(in, "caller password".toCharArray());
        }
        assertEquals(certificate, written.getCertificate("DevelopmentCertForSample"));
        // The key is protected with the store password under the alias DevelopmentCertForSample.
        assertEquals(keyAndRequest.getFirst(), written.getKey("DevelopmentCertForSample", "caller password".toCharArray()));
    }

    @Test
    void certificateRequestPemParsesBackWithEscapedSubject() throws Exception {
        String pem = SecurityUtils.CertificateRequestToString(
                SecurityUtils.newCertificateRequest("Example, Inc.", "Mobile", "Appleseed, Jane", "US").getSecond());
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));

        PKCS10CertificationRequest parsed;
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            parsed = (PKCS10CertificationRequest) parser.readObject();
        }
        // X500Principal compares encoded names, so this also fixes the order CN, OU, O, C.
        assertEquals(new X500Principal("CN=Appleseed\\, Jane, OU=Mobile, O=Example\\, Inc., C=US"),
                new X500Principal(parsed.getSubject().getEncoded()));
        // The signature checks out against the request's own public key, which shows it was signed
        // with the matching private key.
        assertTrue(parsed.isSignatureValid(new JcaContentVerifierProviderBuilder().build(parsed.getSubjectPublicKeyInfo())));
    }
}
