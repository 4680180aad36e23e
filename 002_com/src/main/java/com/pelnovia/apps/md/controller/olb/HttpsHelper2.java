package com.pelnovia.apps.md.controller.olb;

import com.zaltaria.util.IOUtils;
import com.pelnovia.apps.md.controller.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides SSL sockets for outgoing https connections, handling
 * certificate validation in the process.
 * A shared instance is available via HttpsHelper2.getHelper()
 *
 */
public class HttpsHelper2 extends HttpsHelper {

  // path to the cert resource within the jar
  private static final String CERT_RSRC = "com/pelnovia/apps/md/controller/cert/cacerts";
    
  /** whether we've successfully initialized SSL functions */
  private boolean initialized = false;

  private boolean debugCertificates = false;
  
  /** SSL socket factory */
  private SSLSocketFactory factory = null;
  
  private static SecureRandom secureRandom = null;
  
  // list of acceptable cipher suites for this connection
  private static Hashtable cipherSuites = new Hashtable();
  static {
    // AES suites
    cipherSuites.put("TLS_RSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "");
    // also accept 3DES
    cipherSuites.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", "");
    cipherSuites.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "");
    cipherSuites.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "");
    cipherSuites.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_RSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "");
    cipherSuites.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_RSA_WITH_AES_128_CBC_SHA", "");
    cipherSuites.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA", "");
    cipherSuites.put("TLS_RSA_WITH_AES_256_CBC_SHA", "");
    cipherSuites.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "");
    cipherSuites.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "");
    cipherSuites.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "");
    cipherSuites.put("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "");
    cipherSuites.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "");
    cipherSuites.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "");
  }
  
  private static HttpsHelper2 helper = null;
  private static Object helperLock = new Object();

  public HttpsHelper2() {
  }

  public final Socket getSSLSocket(String host, int port) throws Exception {
    // make sure we're initialized
    initSSL();

    // get ready to connect
    if (port == -1) {
      // -1 means no explicit port, as URL.getPort() reports it; 443 is the https default.
      port = 443;
    }

    if (Main.DEBUG || debugCertificates) {
      System.err.println("Connecting to " + host);
    }

    // get the socket
    SSLSocket sslSocket = 
      (SSLSocket)factory.createSocket(getProxyConnection(host, port), host, port, true);

    // verify that the server certificate was issued for the host we connect to
    SSLParameters sslParams = sslSocket.getSSLParameters();
    // The trust manager checks only the chain. Setting the identification algorithm makes the
    // handshake also match the certificate's host name against host. It has to be set before the
    // socket is first used, which starts the handshake.
    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
    sslSocket.setSSLParameters(sslParams);

    // Setting the system property terrible_ssl_hack_onlyv1_<host> to "yes" limits only that host
    // to TLSv1.
    if (System.getProperty("terrible_ssl_hack_onlyv1_" + host, "no").equals("yes")) {
      System.err.println("Stooping to TLSv1-only in connection to: "+host);
      sslSocket.setEnabledProtocols(new String[]{"TLSv1"});
    } else {
      // make sure we are using TLS v1 or later
      sslSocket.setEnabledProtocols(new String[]{"TLSv1",
                                                 "TLSv1.1",
                                                 "TLSv1.2",
                                                });
    }
    
    if (Main.DEBUG || debugCertificates) {
      System.err.println("acceptable protocols:");
      String[] protocols = sslSocket.getEnabledProtocols();
      for (String protocol : protocols) {
        System.err.println("  " + protocol);
      }
    }

    // keep only the supported suites that are in our list of acceptable ones
    String[] supportedSuites = factory.getSupportedCipherSuites();
    // Suites follow the factory's order, not the table's; only the table keys matter. If none
    // overlap, the enabled list is empty and no suite can be negotiated.
    Vector suites = new Vector();
    for (int i=0; i<supportedSuites.length; i++) {
      if (cipherSuites.containsKey(supportedSuites[i])) {
        suites.addElement(supportedSuites[i]);
      }
    }
    
    // Convert to String[]
    String[] enabledSuites = new String[suites.size()];
    suites.copyInto(enabledSuites);

    // Enable only the acceptable cipher suites
    sslSocket.setEnabledCipherSuites(enabledSuites);

    if (Main.DEBUG || debugCertificates) {
      System.err.println("Supported cipher suites: ");
      for (Iterator sit = suites.iterator(); sit.hasNext(); ) {
        System.err.println("  " + String.valueOf(sit.next()));
      }
    }

    return sslSocket;
  }

  public final void initHelper() {
    // initialize SSL
    try {
      initSSL();
    }
    catch (Exception e) {
      System.err.println("Error initializing SSL/TLS: "+e);
      e.printStackTrace(System.err);
    }
  }
  
  private final void initSSL() throws Exception {
    if (initialized) {
      return;
    }

    System.err.println("Initializing Pelnovia SSL");

    initContext("TLS");

    initialized = true;
  }

  private final void initContext(String protocol) throws Exception {
    SSLContext sslContext = null;
    String actualProtocol = protocol;
    try {
      sslContext = SSLContext.getInstance(actualProtocol);
    }
    catch (Throwable e) {
      System.err.println("Error getting context: "+protocol+": "+e);
      return;
    }

    if (Main.DEBUG || debugCertificates) {
      System.err.println("initializing context: "+sslContext+" for protocol: "+actualProtocol);
    }

    // create and seed the shared secure random source
    if (secureRandom == null) {
      // The lock is on the class, so all instances share one SecureRandom. Drawing bytes makes it
      // seed itself before the first handshake rather than during one.
      synchronized (this.getClass()) {
        if (secureRandom == null) {
          secureRandom = new SecureRandom();
          byte[] b = new byte[4];
          secureRandom.nextBytes(b);
        }
      }
    }

    // initialize it
    TrustManager[] managers = new TrustManager[]{getTrustManager(sslContext)};

    // With null key managers, no client certificate is ever presented.
    sslContext.init(null, managers, secureRandom);
    
    factory = sslContext.getSocketFactory();

    try {
      // This replaces the JVM-wide default for every HttpsURLConnection, not just this helper's
      // sockets. The last helper to initialize wins.
      HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }
    catch (Throwable e) {
      System.err.println("Error setting https connection handler (protocol="+actualProtocol+"): "+e);
    }
  }

  public SSLSocketFactory getSocketFactory() {
    return factory;
  }

  public static HttpsHelper2 getHelper() throws Exception {
    synchronized (helperLock) {
      // The helper is published only after initSSL returns. If initSSL throws, helper stays null
      // and the next call tries again.
      if (helper == null) {
        HttpsHelper2 newHelper = new HttpsHelper2();
        // initialize it
        newHelper.initSSL();
        helper = newHelper;
        return helper;
      }
      else {
        return helper;
      }
    }
  }
  
  /**
   * Opens an HttpURLConnection for an OFX request on the specified URL.
   */
  public static HttpURLConnection getOFXConnection(URL url) throws Exception {

    HttpURLConnection https = (HttpURLConnection)url.openConnection();

    return https;
  }

  /**
   * Opens an HttpURLConnection for an OFX request on the specified URL. With useOFXCertificates,
   * an https connection checks the server against the OFX certificates this helper trusts.
   */
  public static HttpURLConnection getOFXConnection(URL url, boolean useOFXCertificates) throws Exception {
    return getOFXConnection(url, useOFXCertificates, null);
  }

  /** As getOFXConnection(URL, boolean), going through the given proxy if it is not null. */
  public static HttpURLConnection getOFXConnection(URL url, boolean useOFXCertificates, Proxy proxy) throws Exception {
    HttpURLConnection conn = (HttpURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
    // Only https connections get this factory; plain http connections are returned unchanged.
    if (useOFXCertificates && conn instanceof HttpsURLConnection) {
      ((HttpsURLConnection)conn).setSSLSocketFactory(getHelper().getSocketFactory());
    }
    return conn;
  }

  /** The shared helper; with debugCertificates, certificate checks are reported on System.err. */
  public static HttpsHelper2 getHelper(boolean debugCertificates) throws Exception {
    HttpsHelper2 h = getHelper();
    // This changes the flag on the shared instance for all callers. The trust manager has already
    // been built by then, so its load messages are not affected.
    h.debugCertificates = debugCertificates;
    return h;
  }

  /** An SSL socket to host:port layered over an already connected socket (e.g. a proxy tunnel). */
  public final Socket getSSLSocket(String host, int port, Socket tunnel) throws Exception {
    initSSL();
    // Unlike the two-argument overload, this leaves protocols and cipher suites at the factory
    // defaults. autoClose true means closing the SSL socket also closes the tunnel.
    SSLSocket sslSocket = (SSLSocket)factory.createSocket(tunnel, host, port, true);
    SSLParameters sslParams = sslSocket.getSSLParameters();
    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
    sslSocket.setSSLParameters(sslParams);
    return sslSocket;
  }

  private TrustManager trustManager = null;

  /**
   * Built once per helper and reused for every later context.
   */
  private final synchronized TrustManager getTrustManager(SSLContext sslContext) {
    if (trustManager != null) {
      return trustManager;
    }

    X509TrustManager systemTrustManager = null;
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      // The bundled keystore is loaded without a password, so its integrity is not checked. If the
      // resource or the SunJSSE provider is missing, the catch leaves systemTrustManager null, and
      // only the bundled roots below decide.
      ks.load(this.getClass().getClassLoader().getResourceAsStream("certs/cacerts"), null);

      TrustManagerFactory tmf = 
        TrustManagerFactory.getInstance("SunX509", "SunJSSE");
      tmf.init(ks);

      TrustManager[] tms = tmf.getTrustManagers();

      // iterate over the returned trust managers
      for (int i = 0; i < tms.length; i++) {
        if (tms[i] instanceof X509TrustManager) {
          systemTrustManager = (X509TrustManager)tms[i];
          break;
        }
      }
    } catch (Exception e) {   // problem generating keystore
      // if we're in debug mode, report the problem
      if (Main.DEBUG || debugCertificates) {
        System.err.println("Error customising default trust manager: "+e);
        e.printStackTrace(System.err);
      }
    }

    trustManager = new CustomX509TrustManager(systemTrustManager);
    System.err.println("Created new custom trust manager");
    return trustManager;
  }

  private final class CustomX509TrustManager implements X509TrustManager {

    /** set of accepted issuers for passing into TrustManagerFactory */
    private X509Certificate[] rootCACerts = new X509Certificate[0];

    /** system trust manager, if we can find one */
    private X509TrustManager systemMgr = null;

    public CustomX509TrustManager(X509TrustManager systemTrustManager) {
      // keep reference to system trust manager - we will default to its
      // logic if we're unsure about something
      systemMgr = systemTrustManager;

      // A certificate that is missing or fails to parse is skipped, so rootCACerts holds only
      // those that loaded. Load order sets the array position; lookups scan from last to first.
      loadCert("certs/entrust_l1c.der");
      loadCert("certs/thawte_root_serverbasic.der");
      loadCert("certs/comodo_ha_ca.der");
      loadCert("certs/verisign_class3-1.der");
      loadCert("certs/verisign_class3_pca.der");
      loadCert("certs/verisign_ofx_class3-2.der");
      loadCert("certs/verisign_ofx_class3-3.der");
      loadCert("certs/verisign_class3-4.der");
      loadCert("certs/equifax_secure.der");
      loadCert("certs/gte_cybertrust.der");

      loadCert("certs/godaddy_class2ca.der");
      loadCert("certs/godaddy_intermediate.der");

      loadCert("certs/godaddy_intermediate.cer");

      loadCert("certs/verisign_class3_ppca_g5.der");
      loadCert("certs/verisign_class3_ca_g3.der");
      loadCert("certs/verisign_class3_extval.der");
      loadCert("certs/verisign_pca_3G5.der");
      loadCert("certs/verisign_pca_3G3.der");
      loadCert("certs/verisign_078F.der");
      loadCert("certs/entrust_2019.der");
      loadCert("certs/geotrust_global_ca.der");
      loadCert("certs/thawte_primary_root.der");
      loadCert("certs/netsol_ca.der");

      loadCert("certs/digicert_ha_ev_root_ca.cer");
      loadCert("certs/baltimore_cybertrust_root.cer");
      loadCert("certs/entrust_root_ca.cer");
      loadCert("certs/verisign_universal_root.cer");
      loadCert("certs/godaddy_root_g2.cer");

      loadCert("certs/verisign_class3_ppca_g5.cer");
      loadCert("certs/symantec_class3_ca_g4.cer");

      loadCert("certs/securetrust_ca.cer");
      loadCert("certs/comodo_rsa_ev.cer");
      loadCert("certs/thawte_root_CA_G3.cer");
      loadCert("certs/digicert_global_root_ca.cer");
      loadCert("certs/addtrust_external_ca.cer");
      loadCert("certs/verisign_class3_pubprime_ca_g5.cer");
      loadCert("certs/symantec_class3_ev_ca_g3.der");
      loadCert("certs/symantec_class3_sha256.der");
      loadCert("certs/entrust_root_g2.cer");
    }

    private final void loadCert(String certRsrc) {
      try {
        if (debugCertificates) {
          System.err.println("Loading cert: "+certRsrc);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The array grows by one per successful load; after n loads its length is n.
        X509Certificate[] newCerts = new X509Certificate[rootCACerts.length + 1];
        System.arraycopy(rootCACerts, 0, newCerts, 0, rootCACerts.length);
        java.security.cert.Certificate newCert = 
          factory.generateCertificate(this.getClass().getClassLoader().getResourceAsStream(certRsrc));
        newCerts[newCerts.length - 1] = (X509Certificate)newCert;
        rootCACerts = newCerts;
      }
      catch (Exception e) {
        if (Main.DEBUG || debugCertificates) {
          System.err.println("Error loading certificate: "+e);
          e.printStackTrace(System.err);
        }
      }
    }
    
    /**
     * Returns list of acceptable issuers - the ones we have in our list.
     */
    public X509Certificate[] getAcceptedIssuers() {
      if (Main.DEBUG || debugCertificates) {
        System.err.println("TRUSTMGR: returning accepted issuers");
      }
      return rootCACerts;
    }

    /**
     * Get whether this certificate (from the chain) can be matched
     * to one in our list
     */
    private final boolean isCertTrusted(X509Certificate cert) {

      if (debugCertificates) {
        System.err.println("Checking certificate: "+cert.getSubjectDN());
      }

      try {
        // An expired or not-yet-valid certificate gives false rather than an exception, so
        // isServerTrusted can go on to the next certificate in the chain.
        cert.checkValidity();
      }
      catch (Exception e) {
        if (Main.DEBUG || debugCertificates) {
          System.err.println("Certificate validity check failed: "+e);
          e.printStackTrace(System.err);
        }
        return false;
      }

      // first, see if this cert is an exact match for one we already trust
      for (int j = rootCACerts.length - 1; j >= 0; j--) {
        if (cert.equals(rootCACerts[j])) {
          if (debugCertificates) {
            System.err.println(" cert is a trusted root");
          }
          return true;
        }
      }

      Principal signerID = cert.getIssuerDN();
      // A matching issuer DN is not enough; the signature must verify too. A failed signature
      // keeps the scan going, since several bundled roots can share a subject DN.
      for (int j = rootCACerts.length - 1; signerID != null && j >= 0; j--) {
        if (signerID.equals(rootCACerts[j].getSubjectDN())) {
          try {
            cert.verify(rootCACerts[j].getPublicKey());
            if (debugCertificates) {
              System.err.println(" cert is signed by a trusted root: " +
                                 rootCACerts[j].getIssuerDN());
            }
            return true;
          }
          catch (Exception e) {
            if (Main.DEBUG || debugCertificates) {
              System.err.println("  exception verifying certificate: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      }
      
      // if we get here, we have no reason to trust this cert
      if (debugCertificates) {
        System.err.println("  couldn't find any reason to trust this specific cert");
      }
      return false;
    }

    public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
      if (!isServerTrusted(certChain)) {
        // This runs only when the bundled roots give no reason to trust. The system manager then
        // decides and throws if it rejects. With no system manager the connection is refused,
        // whatever the cause, with the same message.
        if ((this.systemMgr != null) && (this.systemMgr != this)) {
          systemMgr.checkServerTrusted(certChain, authType);
        }
        else {
          throw new CertificateException("Untrusted SSL connection: no certificates provided by server");
        }
      }
    }

    public void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
      if (!isClientTrusted(certChain)) {
        if (this.systemMgr != null) {
          systemMgr.checkClientTrusted(certChain, authType);
        }
        else {
          throw new CertificateException("Untrusted SSL connection: no certificates provided by server");
        }
      }
    }

    /**
     * Returns whether or not this client chain is trusted.
     * Called by checkClientTrusted
     */
    public boolean isClientTrusted(X509Certificate[] certChain) {
      // currently we're using the same logic for client certs and server certs
      return isServerTrusted(certChain);
    }

    /**
     * Get whether we can trust this server based on this certificate chain
     * certChain is in order, from peer certificate first to self-signed root
     * last
     */
    public boolean isServerTrusted(X509Certificate[] certChain) {

      if (Main.DEBUG || debugCertificates) {
        System.err.println("TRUSTMGR: checking cert chain: "+certChain[0].getSubjectDN());
      }

      if (certChain == null || certChain.length < 1 || certChain[0] == null) {
        return false;
      }

      // if no trusted cert matches that we have, we return false at the end
      // of the method
      for (int i = 0; i < certChain.length; ++i) {

        X509Certificate c = certChain[i];

        // be sure we have a cert for this certificate chain
        if (c == null) {
          // if we get here, we couldn't find any reason to trust the cert
          return false;
        }

        // Any trusted certificate ends the walk. Every link below it has already been verified in
        // earlier iterations. For example, with [leaf, intermediate, root] where a bundled root
        // signed the intermediate: the leaf fails, is verified against the intermediate, and then
        // the intermediate matches.
        if (isCertTrusted(c)) {
          // short-circuit rest of chain
          return true;
        }

        // not trusted; continue
        if (i == certChain.length-1) {

          // reached the end of the batch and no trusted parent

          if (Main.DEBUG || debugCertificates) {
            // save a copy of this certificate to our local store
            // so we can check it out if necessary
            saveCert(c, i);
            // This is reached only in debug mode. The method still returns false, leaving the
            // decision to the system manager.
            System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            System.err.println("!! Warning: encountered untrusted cert (saving) !!");
            System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          }

          // leave it up to the system trust manager to decide
          return false;
        }

        X509Certificate nextCert = certChain[i + 1];
        if (nextCert == null) {
          return false;
        }

        // only a CA certificate may sign the one before it in the chain
        if (nextCert.getBasicConstraints() < 0) {
          return false;
        }

        // check that this cert is current and was signed by the next one in the chain
        try {
          // Each link is checked for date and signature before moving up the chain, so a trusted
          // certificate higher up vouches for every certificate below it.
          c.checkValidity();
          c.verify(nextCert.getPublicKey());
        }
        catch (Exception e) {
          if (Main.DEBUG || debugCertificates) {
            System.err.println("  exception verifying certificate: "+e);
            e.printStackTrace(System.err);
          }
          // a broken chain can't be trusted
          return false;
        }

        if (Main.DEBUG || debugCertificates) {
          // save a copy of this certificate to our local store so we can
          // check it out if necessary
          saveCert(c, i);
        }
        
      } // for loop digging through chain looking for some sort of match

      // should never get here; we're always supposed to short-circuit the
      // loop when we find a good cert
      if (Main.DEBUG || debugCertificates) {
        System.err.println("   Should have never gotten this far in verifyCert");
      }
      return false;
    }

    private void saveCert(X509Certificate c, int certNum) {
      // save a copy of this certificate to our local store so we can
      // check it out if necessary
      try {
        // Files go to the working directory. A later certificate at the same chain index
        // overwrites an earlier file.
        String filename = "unknown_cert_"+certNum+".der";
        System.err.println("Saving certificate: "+certNum);
        System.err.println("    subject: "+c.getSubjectDN());
        System.err.println("     issuer: "+c.getIssuerDN());
        System.err.println("  not after: "+c.getNotAfter());
        System.err.println(" not before: "+c.getNotBefore());
        System.err.println("   filename: "+filename);
        File f = new File(filename);
        System.err.println("Saving file to " + f.getCanonicalPath());
        FileOutputStream out = new FileOutputStream(f);
        out.write(c.getEncoded());
        out.close();
      }
      catch (Exception e) {
        System.err.println("Error writing unknown cert to file: "+e);
      }
    }
  }

  public static void main(String[] argv) throws Exception {
    HttpsHelper2 httpsHelper = new HttpsHelper2();
    httpsHelper.initHelper();
    // This is set after initHelper, so the "Loading cert" lines printed during init are not shown.
    httpsHelper.debugCertificates = true;

    CustomURLStreamHandlerFactory.LOG.setEnabled(true, false);
    CustomURLStreamHandlerFactory urlHandler =
        new CustomURLStreamHandlerFactory(httpsHelper);
    // setURLStreamHandlerFactory may be called only once per JVM; a second call throws an Error.
    URL.setURLStreamHandlerFactory(urlHandler);

    for (int i = 0; i < argv.length; ++i) {
      URL url = new URL(argv[i]);
      URLConnection c = url.openConnection();
      IOUtils.copyStream(c.getInputStream(), System.err);
    }
  }

}
