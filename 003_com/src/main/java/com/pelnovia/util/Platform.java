/*
 * Reads the running Java version and operating system once, when the class loads, and answers
 * questions about them through static methods. The static block fills the version number and the
 * OS flags that isMac, isOSX and isUnix return, while isWindows and isOSXVersionAtLeast read the
 * name and version strings captured in the fields.
 */
package com.pelnovia.util;

import com.zaltaria.util.StringUtils;

public class Platform {
  private static final String OS = System.getProperty("os.name").toLowerCase();
  private static final String VERSION = System.getProperty("os.version").toLowerCase();
  private static int javaVersion = 0;  // major, minor and micro versions packed as three 3-digit fields
  private static boolean isLinux = false;
  private static boolean isWindows = false;
  private static boolean isMac = false;
  static {
    try {
      // Keep only the digits of each part of the version
      String thisVersion = System.getProperty("java.version", "1.1.1");
      String majorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 0), '$');
      String minorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 1), '$');
      String microVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 2), '$');
      // substring(0, 3) cuts every part to exactly three characters, so the three parts join into
      // one nine-digit number.
      String versionStr = StringUtils.fillRight(majorVer, 3, '0').substring(0, 3)
              + StringUtils.fillRight(minorVer, 3, '0').substring(0, 3)
              + StringUtils.fillRight(microVer, 3, '0').substring(0, 3);
      javaVersion = Integer.parseInt(versionStr);
      
      // Lets set our own operating system variables
      String osName = System.getProperty("os.name", "").toLowerCase();
      isWindows = (osName.contains("xp") || osName.contains("win"));
      isMac = osName.contains("mac");
      isLinux = osName.contains("linux");
    } catch (Exception e) {
      System.err.println("Unable to parse java version string: "+e);
    }
  }

  
  public static boolean isWindows() {
    // Tests the stored OS name, not the flag set in the static block.
    return OS.contains("XP") || OS.toUpperCase().contains("WINDOWS");
  }
  public static boolean isMac() {
    return isMac;
  }

  
  public static boolean isOSX(){
    return isMac;
  }
  /**
   * Only true for names containing "linux".
   */
  public static boolean isUnix(){
    return isLinux;
  }
  public static boolean isOSXVersionAtLeast(String version){
    // Compares the strings character by character. For example, "10.15" against "10.14" is true
    // because '5' follows '4'.
    return VERSION.compareToIgnoreCase(version)>=0;
  }
}
