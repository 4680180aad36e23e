package com.pelnovia.apps.md.controller;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import okio.Buffer;

/**
 * Determines the registration status from the license keys stored in the
 * preferences and, failing that, from a license info file bundled in the jar.
 * 
 * The bundled file is accompanied by a hash so tampering can be detected.
 * Stored keys are also checked against an online server for refunds
 * when the app is run.
 * 
 * If there's a problem with the hash the app just runs as unregistered.
 */
 
public class LicenseInfo {

  private static final String LICENSE_CHECK_URL = "https://licensing.example/checkupgrade";
 
  public static enum LicenseStatus{
    UPGRADEABLE,      // license is valid for an older version that can be upgraded
    REGISTERED,       // license unlocks the CURRENT version
    UNREGISTERED,     // no valid registration key
    REFUNDED
  }
  
  public static final String MDPLUS_LICENSE_PREFIX = "";
  
  private final StreamTable licenseInfo;
  private final Main        main;
  private LicenseKeyVersion keyVersion;
  private LicenseStatus     status;
  private String            currentKey;
  private static final String LICENSE_KEY = "gen.lic_key";
  
  public LicenseInfo(Main main) {
    this.main = main;
    licenseInfo = new StreamTable();
    loadStatus();
    // just in case, check the jars as well as preferences
    if(status != LicenseStatus.REGISTERED) {
      if(loadJarLicenseInfo("/com/pelnovia/apps/md/etc/") == LicenseStatus.REGISTERED) {
        setStatus(LicenseStatus.REGISTERED, null, null);
      } else {
        if(loadJarLicenseInfo("/com/legacyvendor/apps/pelnovia/etc/") == LicenseStatus.REGISTERED) {
          setStatus(LicenseStatus.REGISTERED, null, null);
        }
      }
    }
    backgroundCheck();
  }
  
  private void backgroundCheck() {
    // Do the key check in a background thread
    // because it requires access to the network anyway
    // and it does a save of the prefs back on the EDT
    (new Thread(() -> {
      boolean updatedPreferences = false;
      UserPreferences prefs = main.getPreferences();
      for (LicenseKeyVersion licenseVersion : LicenseKeyVersion.values()) {
        String key = prefs.getSetting(licenseVersion.preferenceKey, null);;
        if (!StringUtils.isBlank(key)) {
          LicenseStatus status = verifyWithServer(key, licenseVersion);
          if (status == LicenseStatus.REFUNDED) {
            System.err.println("key for "+licenseVersion.name()+" was refunded. setting aside.");
            prefs.setSetting(licenseVersion.preferenceKey + "-refunded", key);
            prefs.setSetting(licenseVersion.preferenceKey, (String) null);
            updatedPreferences = true;
          }
        }
      }
      
      if(updatedPreferences) {
        // in order to force a save we have to have this run on the EDT...
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              main.savePreferences();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }, "license check")).start();
  }

  /**
   * Loop over all of the known license preference keys and return the most recent one
   * saved in the preferences file.
   * 
   * Note that if the newer keys are blank, the newest key that is filled in is returned.
   */
  public String getLicenseKey() {
    UserPreferences prefs = main.getPreferences();
    LicenseKeyVersion foundVersion = null;
    String foundKey = null;
    for (LicenseKeyVersion licenseVersion : LicenseKeyVersion.values()) {
      if (foundVersion == null || foundVersion.versionID <= licenseVersion.versionID) {
        String key = prefs.getSetting(licenseVersion.preferenceKey, null);;
        if(!StringUtils.isBlank(key)) {
          foundVersion = licenseVersion;
          foundKey =  key;
        }
      }
    }
    return foundKey;
  }
  
  public LicenseKeyVersion getKeyVersion( ) {
    return keyVersion;
  }
  
  public LicenseStatus getStatus( ) {
    return status;
  }
  
  private LicenseStatus loadStatus( ) {
    String key = getLicenseKey();
    LicenseKeyVersion versionOfKey = null;
    try {
      if(key == null) {
        return setStatus(LicenseStatus.UNREGISTERED, key, null);
      }
      
      // a null response means "no"
      versionOfKey = LicenseKeyVersion.mostRecentVersionForKey(key, false);
      if (versionOfKey != null && versionOfKey.unlocksCurrentVersion(key)) {
        return setStatus(LicenseStatus.REGISTERED, key, versionOfKey);
      } else if (versionOfKey != null) {
        return setStatus(LicenseStatus.UPGRADEABLE, key, versionOfKey);
      }
      
    } catch(Throwable t) {
      System.err.println("exception loading license info: "+t);
    }
    return setStatus(LicenseStatus.UNREGISTERED, key, versionOfKey);
  }
  
  private LicenseStatus loadJarLicenseInfo(String infoPath) {
    try {
      String filePath = infoPath + "license.info";
      InputStream in = getClass().getResourceAsStream(filePath);
      AppDebug.DEBUG.log("checking license path " + filePath + " found stream: " + in);
      if (in == null) {
        return LicenseStatus.UNREGISTERED;
      }
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int r;
      while ((r = in.read(buf)) >= 0) {
        bout.write(buf, 0, r);
      }
      in.close();
      buf = bout.toByteArray();

      // un-serialize the info            
      licenseInfo.readFrom(new ByteArrayInputStream(buf));
      // then compute the hash so we know if we were tampered with
      MessageDigest md5 = MessageDigest.getInstance("");
      md5.reset();
      md5.update(LicenseKeyVersion.CURRENT.keyHash);
      md5.update(buf);
      byte[] hash = md5.digest();
      // open up the hash file and check if it's valid
      String hashPath = infoPath + "license.hash";
      in = getClass().getResourceAsStream(hashPath);
      AppDebug.DEBUG.log("checking hash path " + hashPath + " found stream: " + in);
      if (in == null) throw new Exception("license file not found ");
            
      if (Arrays.equals(IOUtils.readFully(in), hash)) {
        AppDebug.DEBUG.log("license hash matches");
        return LicenseStatus.REGISTERED;
      } else {
        AppDebug.DEBUG.log("license hash does NOT match");
      }
    } catch (Throwable e) {
      AppDebug.DEBUG.log("Exception loading license info", e);
    }
    return LicenseStatus.UNREGISTERED;
  }

  public boolean isRegistered() {
    return status == LicenseStatus.REGISTERED;
  }

  public boolean isUpgradeable() {
    return status == LicenseStatus.UPGRADEABLE;
  }
    
  public boolean setRegistrationKey(String key) {
    // set the new key
    key = key.trim();
    LicenseKeyVersion versionOfKey = LicenseKeyVersion.mostRecentVersionForKey(key, false);
    if (versionOfKey == null) {
      return false;
    }
    
    boolean registerCheck = versionOfKey.unlocksCurrentVersion(key);
    if (!registerCheck) {
      return false;
    }
    
    // check online if we should accept this key
    if(verifyWithServer(key, versionOfKey) == LicenseStatus.REFUNDED) {
      return false;
    }
    
    setStatus(LicenseStatus.REGISTERED, key, versionOfKey);
    
    try {
      main.savePreferences();
    } catch (Throwable t) {
    }
    return true;
  }
  
  private LicenseStatus setStatus(LicenseStatus status, String key, LicenseKeyVersion keyVersion) {
    this.keyVersion = keyVersion;
    this.currentKey = key;
    this.status = status;
    if(key != null && keyVersion != null) {
      this.main.getPreferences().setSetting( keyVersion.preferenceKey, key );
    }
    return status;
  }
  
  public LicenseStatus verifyWithServer(String key, LicenseKeyVersion versionOfKey) {
    Map<String, String> params = new HashMap<>();
    params.put("key", key);
    params.put("action", "check");
    params.put("", Main.mainObj.getVersion());
    params.put("", versionOfKey.name());
    HttpRequest request = HttpRequest
        .newBuilder()
        .POST(ofFormData(params))
        .uri(URI.create(System.getProperty("pelnovia.license_check_url", LICENSE_CHECK_URL)))
        .header("User-Agent", "Pelnovia 2024.4 (5253)")
        .header("Content-Type", "application/x-www-form-urlencoded")
        .build();

    HttpResponse<String> response = null;
    try {
      response = HttpClient.newHttpClient()
          .send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        return null;
      }
      SyncRecord responseInfo = new SyncRecord();
      responseInfo.readSet(new Buffer().writeUtf8(response.body()));
      if (responseInfo.getBoolean("refunded", false)) {
        return LicenseStatus.REFUNDED;
      }
      else if (responseInfo.getBoolean("registered", false)) {
        return LicenseStatus.REGISTERED;
      }
      else if(responseInfo.getBoolean("upgradeable", false)) {
        return LicenseStatus.UPGRADEABLE;
      }
    }
    catch (IOException | InterruptedException e) {
      e.printStackTrace(System.err);
    }
    return null;
  }
  
  private static HttpRequest.BodyPublisher ofFormData(Map<String, String> data) {
    var builder = new StringBuilder();
    for (Map.Entry<String, String> entry : data.entrySet()) {
        if (builder.length() > 0) {
            builder.append("&");
        }
        builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
        builder.append("=");
        builder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
    }
    return HttpRequest.BodyPublishers.ofString(builder.toString());
  }


  
  // prints which versions each key given on the command line verifies for
  public static void main( String[] argv ) {    
      new LicenseInfo(new Main());

      for (String key : argv) {
        System.err.println("Verifying key: "+key);
        for(boolean updateable: new boolean[] {false, true}) {
          System.err.println(updateable ? " Key is upgradeable to version:" : " Key was purchased for version:");
          System.err.println("  2023: "+LicenseKeyVersion.v2023.verifyKey(key, updateable));
          System.err.println("  2022: "+LicenseKeyVersion.v2022.verifyKey(key, updateable));
          System.err.println("  2021: "+LicenseKeyVersion.v2021.verifyKey(key, updateable));
          System.err.println("  2019: "+LicenseKeyVersion.v2019.verifyKey(key, updateable));
          System.err.println("  2017: "+LicenseKeyVersion.v2017.verifyKey(key, updateable));
          System.err.println("  2015: "+LicenseKeyVersion.v2015.verifyKey(key, updateable));
          System.err.println("  2014: "+LicenseKeyVersion.v2014.verifyKey(key, updateable));
          System.err.println("  2011: "+LicenseKeyVersion.v2011.verifyKey(key, updateable));
          System.err.println("  2010: "+LicenseKeyVersion.v2010.verifyKey(key, updateable));
          System.err.println("  2008: "+LicenseKeyVersion.v2008.verifyKey(key, updateable));
          System.err.println(""+LicenseKeyVersion.v2004.verifyKey(key, updateable));
        }
      }
  }
}
