/*
 * Decides whether the application is registered and keeps the answer in isRegistered. The
 * constructor first loads a shared set of disabled keys from a resource. It then tries the key
 * stored in preferences, and after that a bundled license.info/license.hash pair under each of two
 * resource folders, skipping each later step once one succeeds. Keys have the form id-check: MD5
 * runs over one of the byte arrays on Main followed by the hex-decoded id, and the first eight hex
 * characters of the digest must equal the check part. verify2019Key is the entry point and falls
 * back to older schemes by key prefix.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

public class LicenseInfo {
  
  /**
   * Starts false; set only by the constructor's loaders and by setRegistrationKey.
   */
  private boolean isRegistered;
  
  /**
   * Filled from the bundled license.info before that file's hash is checked, so it is populated
   * even when the check later fails.
   */
  private StreamTable licenseInfo;
  private Main main;
  /**
   * Static and shared by every instance; entries are stored trimmed, but hasBeenRefunded
   * lowercases before looking up, so only lowercase lines in the resource can ever match.
   */
  private static final HashMap<String,Boolean> refundedKeys = new HashMap<String,Boolean>(); 
  
  public LicenseInfo(Main mainContainer) {
    // Runs first so the disabled list is ready before loadUserLicenseInfo checks the stored key.
    loadDisabledKeys();
    main = mainContainer;
    isRegistered = false;
    licenseInfo = new StreamTable();
    
    // load the user's own license info
    if(!isRegistered)
      loadUserLicenseInfo();
    
    // load a license that came with this jar
    if(!isRegistered)
      loadJarLicenseInfo("/com/pelnovia/apps/md/etc/");
    
    // load a license that came with this jar
    if(!isRegistered)
      loadJarLicenseInfo("/com/seanreilly/apps/pelnovia/etc/");
    
  }
  
  public String getLicenseKey() {
    UserPreferences prefs = main.getPreferences();
    // The nested defaults make the newest preference name win: gen.lic_key2019 if set, else
    // gen.lic_key2017, and so on down to gen.lic_key, then null. Java evaluates every inner
    // getSetting call even when an outer one has a value.
    return prefs.getSetting("gen.lic_key2019",
                prefs.getSetting("gen.lic_key2017",
                prefs.getSetting("gen.lic_key2015",
                prefs.getSetting("gen.lic_key2014",
                prefs.getSetting("gen.lic_key2011",
                prefs.getSetting("gen.lic_key2010",
                prefs.getSetting("gen.lic_key2004",
                prefs.getSetting("gen.lic_key",null
        )))))))); 
  }
  
  /**
   * read the user's license key from the preferences and verify it
   */
  private final void loadUserLicenseInfo() {
    // Any Throwable is swallowed, so a bad stored key leaves isRegistered false instead of failing
    // construction.
    try {
      String licenseKey = getLicenseKey();
      if(licenseKey==null) {
        isRegistered = false;
        return;
      }
      isRegistered = verify2019Key(licenseKey);
      // A key that passes the hash check but appears in the disabled list is treated as
      // unregistered.
      if(isRegistered && hasBeenRefunded(licenseKey))
        isRegistered = false;
    }
    catch(Throwable t) {
      if(Main.DEBUG)
        System.err.println("exception loading user license info: "+t);
    }
  }
  
  /**
   * read the license.info file that is included in the jar
   */
  private final void loadJarLicenseInfo(String infoPath) {
    try {
      InputStream in = getClass().getResourceAsStream(infoPath+"license.info");
      if(in==null) {
        return;
      }                         
      // The whole resource is buffered because the same bytes are both parsed into licenseInfo and
      // hashed below.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int r;
      while((r=in.read(buf))>=0) {
        bout.write(buf, 0, r);
      }
      in.close();
      buf = bout.toByteArray();
      licenseInfo.readFrom(new ByteArrayInputStream(buf));

      // verify the file
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k1);
      md5.update(buf);
      byte[] hash = md5.digest();
      md5.reset();
      md5.update(Main.k2);
      md5.update(buf);
      md5.digest();
      md5.reset();
      md5.update(Main.k3);
      md5.update(buf);
      md5.digest();
      md5.reset();
      md5.update(Main.k4);
      md5.update(buf);
      md5.digest();
      md5.reset();
      md5.update(Main.k5);
      md5.update(buf);
      md5.digest();
      md5.reset();
      md5.update(Main.k6);
      md5.update(buf);
      md5.digest();
      md5.reset();
      md5.update(Main.k7);
      md5.update(buf);
      byte[] hash7 = md5.digest();
      md5.reset();
      md5.update(Main.k8);
      md5.update(buf);
      byte[] hash8 = md5.digest();
      
      // An MD5 digest is 16 bytes, so realHash has 16 slots.
      byte[] realHash = new byte[hash.length];
      // load the real hash from the key
      in = getClass().getResourceAsStream(infoPath+"license.hash");
      if(in==null) {
        throw new Exception("license file not found ");
      }
      int b,idx=0;
      // Copies at most 16 bytes from license.hash and ignores anything after them.
      while(((b=in.read())>=0) && (idx<realHash.length)) {
        realHash[idx++] = (byte)b;
      }
      // The bundled license is accepted if the stored bytes match either the k8 or the k7 digest.
      if((Arrays.equals(realHash, hash8)) || (Arrays.equals(realHash, hash7))) {
        isRegistered = true;
      }
    }
    catch(Throwable e) {
      // A missing license.hash throws above and ends up here, leaving isRegistered unchanged.
      if(Main.DEBUG)
        System.err.println("exception loading license info: "+e);
    }
  }
  
  public boolean isRegistered() {
    return isRegistered;
  }
  
  public boolean setRegistrationKey(String key) {
    // key must be non-null, because trim is called on it directly.
    key = key.trim();
    // special handling for certain ranges of old keys
    boolean isOldKey = verifyPre2008Key(key);
    if (isOldKey) {
      String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key, '-', 0), '.');
      double keyVal = StringUtils.parseRate(strippedKey, '.');
      if (keyVal > 202128 && keyVal < 202700) {
        isRegistered = false;
        return false;
      }
    }
    if(verify2019Key(key)) {
      isRegistered = true;
      // Saving under the newest name lets getLicenseKey find this key first on the next start. A
      // failed save is ignored, so registration then holds only for the current session.
      main.getPreferences().setSetting("gen.lic_key2019", key);
      try {
        main.savePreferences();
      } catch(Throwable t) {}
      return true;
    }
    else {
      // A rejected key leaves isRegistered as it was, so a registered state is never revoked here.
      return false;
    }
  }
  
  /**
   * has this specific key been refunded/end of lifed
   * the keys are loaded from 'disabledkeys' in the resources folder
   */
  private boolean hasBeenRefunded(String key) {
      if (key == null)
          return false;
      key = key.toLowerCase().trim();
      return (refundedKeys.containsKey(key));
  }


  /**
   * The id is the text before the first '-' and the check is the text after it. A bad hex id or a
   * missing field makes an exception, which is printed and treated as a failed check.
   */
  private boolean verifyPre2008Key(String key) {
    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k1);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      return hashStr.equals(verifyPart);
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
      return false;
    }
  }

  /**
   * Same scheme as verifyPre2008Key, using Main.k2.
   */
  private boolean verify2008Key(String key) {
    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k2);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      return hashStr.equals(verifyPart);
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
      return false;
    }
  }

  /**
   * Uses Main.k5. If that fails, keys starting with AAPL fall back to the 2011, 2010, 2008 and
   * pre-2008 checks, in that order.
   */
  private boolean verify2014Key(String key) {
    if (key == null || key.length()<=0)
      return false;

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k5);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key, '-', 0), '.');
    StringUtils.parseRate(strippedKey, '.');
    if (key.startsWith("AAPL")) {
        return verify2011Key(key) || verify2010Key(key) || verify2008Key(key) || verifyPre2008Key(key);
    }
    return false;
  }

  /**
   * Uses Main.k7, with no fallback.
   */
  private boolean verify2017Key(String key) {
    if (key == null || key.length()<=0)
      return false;

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k7);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    return false;
  }

  /**
   * Tries Main.k8 first, then the k7 scheme for any key, then prefix-specific fallbacks. For
   * example, an A3002 key that fails k8 and k7 next tries k6 and then k5. Because it lacks the
   * AAPL prefix, verify2014Key adds no older schemes for it.
   */
  private boolean verify2019Key(String key) {
    if (key == null || key.length()<=0)
      return false;

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k8);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    String strippedKey = StringUtils.stripNonNumbers(StringUtils.fieldIndex(key, '-', 0), '.');
    StringUtils.parseRate(strippedKey, '.');
    if (verify2017Key(key)) {
        return true;
    }
    if (key.startsWith("AAPL")) {
        return verify2014Key(key)
                || verify2011Key(key) || verify2010Key(key)
                || verify2008Key(key) || verifyPre2008Key(key);
    }
    if (key.startsWith("A3002") || key.startsWith("A3003")) {
        return verify2015Key(key) || verify2014Key(key);
    }
    if (key.startsWith("A5019")) {
        return verify2017Key(key);
    }
    return false;
  }

  /**
   * Uses Main.k6, with no fallback.
   */
  private boolean verify2015Key(String key) {
    if (key == null || key.length()<=0)
      return false;

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k6);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    return false;
  }

  /**
   * Uses Main.k4, with no fallback.
   */
  private boolean verify2011Key(String key) {
    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k4);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    return false;
  }

  /**
   * Uses Main.k3, with no fallback.
   */
  private boolean verify2010Key(String key) {
    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k3);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if(registered) {
        return true;
      }
    }
    catch(Exception e) {
      System.err.println("License Hash error: "+e);
    }
    return false;
  }  
  
  /**
   * Static, so the disabled-key resource is read at most once per class load. It is set true even
   * when the resource is missing or reading fails, so there is no retry.
   */
  private static boolean loadedRefundKeys = false;
  private static Object loadDisabledKeysLock = new Object();
  private void loadDisabledKeys() {
    // The lock lets instances built concurrently share one load without racing on the HashMap.
    synchronized (loadDisabledKeysLock) {
      if(loadedRefundKeys)
        return;
      InputStream keysIn = getClass().getResourceAsStream("/com/pelnovia/apps/md/etc/disabledkeys");
      if(keysIn!=null) {
        BufferedReader keysReader = new BufferedReader(new InputStreamReader(keysIn));
        try {
          String line;
          // Each non-blank line, trimmed, is one disabled key.
          while((line = keysReader.readLine())!=null) {
            line = line.trim();
            if(line.length()<=0)
              continue;
            refundedKeys.put(line, Boolean.TRUE);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      loadedRefundKeys = true;
    }
  }
  
  /**
   * Prints every verifier's result for each argument. Constructing Main and LicenseInfo runs the
   * full loading sequence first.
   */
  public static void main(String argv[]) {
    LicenseInfo licenseInfo = new LicenseInfo(new Main());
    for(String key: argv) {
      System.err.println("Verifying key: "+key);
      System.err.println("  2019: "+licenseInfo.verify2019Key(key));
      System.err.println("  2017: "+licenseInfo.verify2017Key(key));
      System.err.println("  2015: "+licenseInfo.verify2015Key(key));
      System.err.println("  2014: "+licenseInfo.verify2014Key(key));
      System.err.println("  2011: "+licenseInfo.verify2011Key(key));
      System.err.println("  2010: "+licenseInfo.verify2010Key(key));
      System.err.println("  2008: "+licenseInfo.verify2008Key(key));
      System.err.println("  pre-2008: "+licenseInfo.verifyPre2008Key(key));
    }
  }
  
}
