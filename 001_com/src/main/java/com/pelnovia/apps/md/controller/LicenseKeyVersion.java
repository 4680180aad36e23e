/*
 * Lists the license key generations, newest first, each with a version ID, the preference name its
 * key is saved under, and a per-version hash seed. A key has the form id-check. verifyKey hashes
 * the seed together with the hex-decoded id and compares the first 8 hex digits of the result with
 * the check part. With upgrades enabled, a version that fails retries once with the version before
 * it, following the chain in getPriorUpgradeableVersion. mostRecentVersionForKey depends on
 * values() keeping declaration order, so its first match is the newest version.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum LicenseKeyVersion {

  v2025(2025, "gen.lic_key2025", new byte[]{}),
  v2024(2024, "gen.lic_key2024", new byte[]{}),
  v2023(2023, "gen.lic_key2023", new byte[]{}),
  v2022(2022, "gen.lic_key2022", new byte[]{}),
  v2021(2021, "gen.lic_key2021", new byte[]{}),
  v2019(2019, "gen.lic_key2019", new byte[]{}),
  v2017(2017, "gen.lic_key2017", new byte[]{}),
  v2015(2015, "gen.lic_key2015", new byte[]{}),
  v2014(2014, "gen.lic_key2014", new byte[]{}),
  v2011(2011, "gen.lic_key2011", new byte[]{}),
  v2010(2010, "gen.lic_key2010", new byte[]{}),
  v2008(2008, "gen.lic_key2008", new byte[]{}),
  v2004(2004, "gen.lic_key2004", new byte[]{});

  /**
   * unlocksCurrentVersion compares against CURRENT and NEXT. CURRENT's keyHash is also the seed
   * LicenseInfo mixes into its hash of the bundled license file.
   */
  public static final LicenseKeyVersion CURRENT = v2024;
  public static final LicenseKeyVersion NEXT = v2025; // NOTE, if there is no next version planned, set this to CURRENT

  /**
   * The field is package-private so LicenseInfo can read it directly. getKeyHash hands other
   * callers a copy, so they cannot change the shared array.
   */
  final byte[] keyHash;
  final String preferenceKey;
  final int versionID;

  LicenseKeyVersion(int versionID, String preferenceKey, byte[] keyHash) {
    this.versionID = versionID;
    this.preferenceKey = preferenceKey;
    this.keyHash = keyHash;
  }
  
  public final byte[] getKeyHash() {
    return Arrays.copyOf(keyHash, keyHash.length);
  }
  
  public final int getVersionID() {
    return versionID;
  }
  
  /**
   * The chain skips years that have no version; for example, v2021 steps back to v2019. v2004
   * falls to the default and returns null, which ends the upgrade fallback in verifyKey.
   */
  public LicenseKeyVersion getPriorUpgradeableVersion() {
    // each version accepts keys from the version before it
    switch (this) {
      case v2025: return v2024;
      case v2024: return v2023;
      case v2023: return v2022;
      case v2022: return v2021;
      case v2021: return v2019;
      case v2019: return v2017;
      case v2017: return v2015;
      case v2015: return v2014;
      case v2014: return v2011;
      case v2011: return v2010;
      case v2010: return v2008;
      case v2008: return v2004;
      default: return null;
    }
  }

  /**
   * Example with CURRENT = v2024: keys for v2024, v2023 and v2025 return true without the key
   * being read. A v2019 key passes only through a prefix match.
   */
  public boolean unlocksCurrentVersion(String key) {
    // always true for the current, previous and next versions
    if(CURRENT == this || CURRENT.getPriorUpgradeableVersion() == this || NEXT == this) return true;
    
    // or for keys with a perpetual prefix
    String lowerKey = key.toLowerCase(Locale.ROOT);
    // The key is lower-cased before this check, so each prefix must be written in lower case.
    List<String> perpetualPrefixes = List.of("aapl","");
    for (String prefix : perpetualPrefixes) {
      if (lowerKey.startsWith(prefix))
    	  return true;
    }
    
    return false;
  }
  
  public boolean verifyKey(String key, boolean checkUpgrade) {
    // Only the id is upper-cased before hex decoding. verifyPart is compared exactly as given, so
    // its letter case must match what encodeHex produces.
    String id = StringUtils.fieldIndex(key, LICENSE_DELIMITER, 0).toUpperCase(Locale.ROOT);
    String verifyPart = StringUtils.fieldIndex(key, LICENSE_DELIMITER, 1);
    boolean hashMatches = false;
    
    try {
      // hash this version's key hash together with the id part of the key
      MessageDigest md5 = MessageDigest.getInstance("");
      md5.update(keyHash);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();        
      // the verification part should match the first 8 hex digits of the hash
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      hashMatches = hashStr.equals(verifyPart);
    } catch (Exception ex) {
      System.err.println("License Hash error: "+ex);
    }
    
    // some v2023 ids are only valid within the issued number ranges
    if (hashMatches && this == v2023 && (id.startsWith("") || id.startsWith("") || id.startsWith(""))) {
      String idNumberString = id.replace("", "").replace("", "").replace("", "");
      long idNumber = 0;
      try {
        // If parsing fails, idNumber stays 0. That is below every lower bound, so the key is
        // rejected.
        idNumber = Long.parseLong(idNumberString);
      }
      catch (NumberFormatException nfe) {
        System.err.println("Unable to check key range. Not able to parse: "+idNumberString);
      }
      boolean isInPaddleRange =
            8117_2439_1205l <= idNumber && idNumber <= 8317_2339_1205l
        ||  2152_8341_92837l <= idNumber && idNumber <= 2172_8331_92837l
        ||  4382_5127_3891l <= idNumber && idNumber <= 4384_5117_3891l
          ;
      // A key whose hash matched is still rejected here when it falls outside the ranges. If
      // checkUpgrade is set, it may then pass through the v2022 fallback below.
      hashMatches = isInPaddleRange;
    }
    
    if (hashMatches) {
      return true;
    }
    
    // The recursive call passes false, so the fallback reaches back only one version. Example:
    // v2024.verifyKey(k, true) tries v2023 but never v2022.
    if (checkUpgrade) {
      LicenseKeyVersion previousVersion = getPriorUpgradeableVersion();
      if (previousVersion != null) {
        return previousVersion.verifyKey(key, false);
      }
    }
    
    return false;
  }
  
  /**
   * Example with includeFreeUpgrades true: a v2023 key fails v2025, whose fallback only reaches
   * v2024. It then matches at v2024 through that version's fallback, so v2024 is returned rather
   * than v2023.
   */
  public static LicenseKeyVersion mostRecentVersionForKey(String key, boolean includeFreeUpgrades) {
    for (LicenseKeyVersion keyVersion : LicenseKeyVersion.values()) {
      if (keyVersion.verifyKey(key, includeFreeUpgrades)) {
        return keyVersion;
      }
    }
    return null;
  }
  
  private static final char LICENSE_DELIMITER = '-';
}
