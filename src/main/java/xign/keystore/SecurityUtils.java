/*
 * Keeps a registry of PKCS#12 keystores keyed by canonical file path, builds RSA certificate
 * signing requests, and saves a certificate with its private key. The first store loaded becomes
 * the default: its path and password are remembered, a null path returns it, and storeP12 writes
 * into it and back to its file, so some store must be loaded before storeP12 runs.
 * newCertificateRequest returns the private key alongside the request so that it can later be
 * stored with the matching certificate.
 */
package xign.keystore;

import com.sun.jndi.ldap.LdapName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.io.pem.PemObject;

import utils.Pair;

public class SecurityUtils {

  /**
   * Insertion order matters here, because the first entry is the default store returned for a null
   * path.
   */
  private static LinkedHashMap<String, KeyStore> localKeystoresMap = new LinkedHashMap<>(1);
  /**
   * Set on the first load to that store's file, which storeP12 writes back to.
   */
  private static String keystorePath = new File(
      new File(System.getProperty("user.home"), "Experitest"),
      ".keystore"
  ).getAbsolutePath();
  /**
   * The first loaded store's password, shared by storeP12 for both the entry password and the file
   * password.
   */
  private static String keystorePassword;



  static {
    // Registered once when the class loads, so the Bouncy Castle algorithms are available to the
    // security lookups in this class.
    Security.addProvider(new BouncyCastleProvider());
  }

  public synchronized static KeyStore loadKeyStore(String path, String password)  throws IllegalStateException, KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    KeyStore keystore;

    // Canonicalizing lets different spellings of the same file share one map key, so a second load
    // of that file is caught below.
    path = new File(path).getCanonicalPath();
    if (localKeystoresMap.get(path) == null) {
      keystore = KeyStore.getInstance("pkcs12");
      if (new File(path).isFile()) {
        try (FileInputStream fis = new FileInputStream(path)) {
          keystore.load(fis, password.toCharArray());
        }
      } else {
        // A missing file yields an empty store that is written out at once, so the file exists for
        // later loads.
        keystore.load(null, null);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(path)){
          keystore.store(fos, password.toCharArray());
        }
      }
      // Only the very first store loaded sets the path and password that storeP12 uses.
      if (localKeystoresMap.isEmpty()) {
        keystorePath = path;
        keystorePassword = password;
      }
      localKeystoresMap.put(path, keystore);
    } else {
      // Loading a path that is already in the map is rejected; getOrLoadKeyStore returns the
      // loaded store instead.
      throw new IllegalStateException("Keystore already loaded");
    }

    return keystore;
  }

  public static KeyStore getOrLoadKeyStore(String path, String password) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    String absPath;

    if (path == null) {
      // Returns the first-loaded store; with none loaded, next() throws NoSuchElementException.
      return localKeystoresMap.entrySet().iterator().next().getValue();
    }

    if (localKeystoresMap.containsKey(absPath = new File(path).getCanonicalPath())) {
      return localKeystoresMap.get(absPath);
    }

    return loadKeyStore(path, password);
  }



  //*****************
  //* Cert Requests *
  //*****************

  public static Pair<PrivateKey, PKCS10CertificationRequest> newCertificateRequest(String organization, String organizationUnit, String name, String country) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(2048, new SecureRandom());

    KeyPair keypair = keyGen.generateKeyPair();
    PublicKey publicKey = keypair.getPublic();
    PrivateKey privateKey = keypair.getPrivate();

    String sigAlg = "SHA512WithRSA";
    // Each value is escaped so that a comma in an input stays inside its own attribute.
    X500Principal principal = new X500Principal(
        "CN=" + LdapName.escapeAttributeValue(name) +
        ", OU=" + LdapName.escapeAttributeValue(organizationUnit) +
        ", O=" + LdapName.escapeAttributeValue(organization) +
        ", C=" + LdapName.escapeAttributeValue(country)
    );

    // The request carries the public key and is signed with the private key, with no extra
    // attributes.
    return new Pair<>(
        privateKey,
        new PKCS10CertificationRequest(sigAlg, principal, publicKey, null, privateKey)
    );
  }

  public static String CertificateRequestToString(PKCS10CertificationRequest csr) throws IOException {
    PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
    StringWriter stringWriter = new StringWriter();
    PEMWriter pemWriter = new PEMWriter(stringWriter);

    pemWriter.writeObject(pemObject);
    // Closing the writer flushes its buffer into the StringWriter; without this step the returned
    // text could be incomplete.
    pemWriter.close();
    stringWriter.close();

    return stringWriter.toString();
  }

  public static void storeP12(PrivateKey key, Certificate cert) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    //** Add certificate and private key to the store

    KeyStore keyStore = SecurityUtils.getOrLoadKeyStore(null, null);
    // setKeyEntry replaces any entry already under this alias, so only the latest key and
    // certificate are kept.
    keyStore.setKeyEntry("DevelopmentCertForSample", key, SecurityUtils.keystorePassword.toCharArray(), new Certificate[] { cert });

    // Writes back to the file the first store was loaded from, under its password.
    try (FileOutputStream fos = new FileOutputStream(SecurityUtils.keystorePath)) {
      keyStore.store(fos, SecurityUtils.keystorePassword.toCharArray());
    }
  }
}
