/*
 * Holds application-wide constants, a country-code-to-name lookup, file-extension matching and the
 * locations of the per-installation data directories. The directory getters read static fields
 * that stay null until initialiseDirectories runs with a PlatformHelper, so that call has to come
 * first. initialiseDirectories also creates any missing directories and empties the temporary one.
 * The country tables are filled once in the static initializer and are then read by
 * getCountryName.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.util.Platform;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Common {

  /**
   * Includes the leading dot, unlike the strings held by FileExtension, which are stored without
   * it.
   */
  public static final String ACCOUNT_BOOK_EXTENSION = ".pelnovia";


  public static final String ARCHIVE_FILE_EXTENSION = ".moneydancearchive";


  public static final String ROOT_ACCOUNT_FILE = "root.mdinternal";

  public static final String ROOT_ACCOUNT_EXTENSION = ".mdinternal";

  public static final String NEXT_CHECKNUM_PREFIX = "<";

  public static final String NEXT_CHECKNUM_SUFFIX = ">";

  public static final String PRINT_CHECKNUM_PREFIX = "{";

  public static final String PRINT_CHECKNUM_SUFFIX = "}";



  public static final String LICENSE_RSRC = "/com/pelnovia/apps/md/etc/license.txt";
  public static final String HELP_RSRC = "/com/pelnovia/modules/features/palmsync/help_en.html";
  public static final String EXTENSION_LIST_URL = "https://vendor.example/app/md/extensions.dct";
  public static final String EXTENSION_LIST_DEBUG_URL = "https://vendor.example/app/md.debug/extensions.dct";
  public static final String FMODULE_URI_PREFIX = "pelnovia:fmodule:";
  public static final String LOOKUP_FI_BASE_URL = "https://vendor.example/app/md/";
  public static final String LOOKUP_FI_ALTERNATE_BASE_URL = "https://vendor.example/app/md.debug/";
  public static final String LOOKUP_FI_FILENAME = "fi2004.dict";
  public static final String LOOKUP_FI_SIG_FILENAME = "fi2004.sig";
  /**
   * Each directory field below is null until initialiseDirectories sets it, and the getters return
   * the field as-is, so any earlier call gets null.
   */
  private static File rootDir = null;
  private static File documentsRootDir = null;
  private static File certDir = null;
  private static File pythonDir = null;
  private static File featureModuleDir = null;
  private static File archiveDir = null;
  private static File tempDir = null;
  /**
   * Only changed through setNewInstallation; nothing in this class derives it.
   */
  private static boolean newInstallation = false;
  private static File preferencesFile = null;

  /**
   * The same ten three-letter codes as the keys put into COUNTRY_NAME_TABLE below.
   */
  public static final List<String> OFX_COUNTRY_CODES = List.of("BEL", "CAN", "CHE", "DEU", "ESP", "FRA", "GBR", "ITA", "NLD", "USA");
  /**
   * Keys are upper-case two-letter codes, and both GB and UK map to GBR.
   */
  public static final Map<String, String> TWO_LETTER_COUNTRY_MAP = new HashMap<>();
  public static final Map<String, String> COUNTRY_NAME_TABLE = new HashMap<>();
  static {
    COUNTRY_NAME_TABLE.put("BEL", "Belgium");
    COUNTRY_NAME_TABLE.put("CAN", "Canada");
    COUNTRY_NAME_TABLE.put("CHE", "Switzerland");
    COUNTRY_NAME_TABLE.put("DEU", "Germany");
    COUNTRY_NAME_TABLE.put("ESP", "Spain");
    COUNTRY_NAME_TABLE.put("FRA", "France");
    COUNTRY_NAME_TABLE.put("GBR", "Great Britain");
    COUNTRY_NAME_TABLE.put("ITA", "Italy");
    COUNTRY_NAME_TABLE.put("NLD", "Netherlands");
    COUNTRY_NAME_TABLE.put("USA", "United States of America");
    TWO_LETTER_COUNTRY_MAP.put("CA", "CAN");
    TWO_LETTER_COUNTRY_MAP.put("US", "USA");
    TWO_LETTER_COUNTRY_MAP.put("BE", "BEL");
    TWO_LETTER_COUNTRY_MAP.put("CH", "CHE");
    TWO_LETTER_COUNTRY_MAP.put("DE", "DEU");
    TWO_LETTER_COUNTRY_MAP.put("ES", "ESP");
    TWO_LETTER_COUNTRY_MAP.put("FR", "FRA");
    TWO_LETTER_COUNTRY_MAP.put("GB", "GBR");
    TWO_LETTER_COUNTRY_MAP.put("UK", "GBR");
    TWO_LETTER_COUNTRY_MAP.put("IT", "ITA");
    TWO_LETTER_COUNTRY_MAP.put("NL", "NLD");
  }

  /**
   * Trims the input, turns a known two-letter code into its three-letter form, then looks up the
   * name; for example " UK " becomes "UK", then "GBR", then "Great Britain", and null input
   * returns null.
   */
  public static final String getCountryName(String countryStr) {
    if(countryStr==null) {
      return null;
    }
    countryStr = countryStr.trim();
    // The length check keeps longer strings out of the two-letter map, and keys are upper case, so
    // "us" is not mapped.
    if(countryStr.length()==2 && TWO_LETTER_COUNTRY_MAP.containsKey(countryStr)) {
      countryStr = TWO_LETTER_COUNTRY_MAP.get(countryStr);
    }
    Object val = COUNTRY_NAME_TABLE.get(countryStr);
    if(val==null) {
      // Unknown codes come back trimmed but otherwise unchanged, for example "XX" returns "XX".
      return countryStr;
    }
    return String.valueOf(val);
  }

  /**
   * Returns the same field as getRootDirectory.
   */
  public static File getDataRootDirectory(){
    return getRootDirectory();
  }


  public static File getRootDirectory(){
    return rootDir;
  }

  public static File getDocumentsDirectory() {
    return documentsRootDir;
  }

  public static File getCertificateDirectory() {
    return certDir;
  }

  public static File getFeatureModulesDirectory() {
    return featureModuleDir;
  }

  public static File getArchiveDirectory() {
    return archiveDir;
  }

  public static File getTemporaryDirectory() {
    return tempDir;
  }

  public static File getPythonDirectory() {
    return pythonDir;
  }

  public static boolean isNewInstallation() {
    return newInstallation;
  }

  public static void setNewInstallation(boolean isNew) {
    newInstallation = isNew;
  }

  public static File getPreferencesFile() {
    return preferencesFile;
  }

  /**
   * Every path except the documents directory is resolved under the platform root path, for
   * example root/tmp and root/fmodules; the preferences file is root/config.dict and is only named
   * here, not created.
   */
  public static void initialiseDirectories(PlatformHelper plat) {
    String path = plat.getRootPath();
    rootDir = new File(path);

    preferencesFile = new File(path, "config.dict");

    String documentsPath = plat.getDocumentsPath();
    documentsRootDir = new File(documentsPath);

    featureModuleDir = new File(path, "fmodules");
    tempDir = new File(path, "tmp");
    certDir = new File(path, "cert");
    pythonDir = new File(path, "python");
    archiveDir = new File(path, "archive");

    File rootDir = getRootDirectory();
    // This mkdirs call is not inside a try block, so an exception it throws reaches the caller,
    // unlike the directories that follow.
    if (!rootDir.exists()) {
      rootDir.mkdirs();
    }

    // Exceptions while creating each of the following directories are caught so the remaining
    // steps still run; mkdirs reports an ordinary failure by returning false.
    try {
      if (!documentsRootDir.exists()) {
        documentsRootDir.mkdirs();
      }
    } catch (Exception e) {
    }

    try {
      if (!featureModuleDir.exists()) {
        featureModuleDir.mkdirs();
      }
    } catch (Exception e) {
    }

    try {
      if (!archiveDir.exists()) {
        archiveDir.mkdirs();
      }
    } catch (Exception e) {
    }

    try {
      if (!tempDir.exists()) {
        tempDir.mkdirs();
      }
    } catch (Exception e) {
    }

    try {
      if (!pythonDir.exists()) {
        pythonDir.mkdirs();
      }
    } catch (Exception e) {
    }


    // clear out files left over in the temporary directory
    try {
      // File.list returns null when tmp is not a directory or cannot be read, hence the null
      // check.
      String[] fileList = tempDir.list();
      if(fileList != null) {
        for (int i = 0; i < fileList.length; i++) {
          // Each entry is deleted separately; File.delete returns false rather than throwing for
          // something it cannot remove, such as a non-empty subdirectory, so such entries stay and
          // no message prints.
          try {
            (new File(tempDir, fileList[i])).delete();
          } catch (Exception e) {
            System.err.println("Couldn't delete: "+fileList[i]);
          }
        }
      }
    } catch(Exception e) { }
  }

  /**
   * Recognised file types, each holding its extension in lower case without a leading dot.
   */
  public enum FileExtension {
    XML("xml"),
    MD_XML("moneydancexml"),
    MD_ACCOUNT_BOOK("pelnovia"),
    MD_ARCHIVE("moneydancearchive"),
    MD_ROOT_FILE("mdinternal"),
    MD_OLD_FILE("md"),
    QIF("qif");

    private String stringValue;

    private FileExtension(String stringValue) {
      this.stringValue = stringValue;
    }

    /**
     * Trims, lowercases and strips every leading dot before comparing, so ".QIF" and "..qif" both
     * match QIF; null never matches.
     */
    public boolean matchesString(String extensionString) {
      if (extensionString == null) {
        return false;
      }
      extensionString = extensionString.trim().toLowerCase();
      while (extensionString.startsWith(".")) {
        extensionString = extensionString.substring(1);
      }
      return extensionString.equalsIgnoreCase(stringValue);
    }

    /**
     * Takes the extension from StringUtils.getExtensionFromFilename and resolves it through
     * fromString.
     */
    public static FileExtension fromFilename(String filename) {
      return fromString(StringUtils.getExtensionFromFilename(filename));
    }

    /**
     * Normalises like matchesString, then returns the first matching constant in declaration
     * order, or null for null or an unknown extension.
     */
    public static FileExtension fromString(String extensionString) {
      if (extensionString == null) {
        return null;
      }
      extensionString = extensionString.trim().toLowerCase();
      while (extensionString.startsWith(".")) {
        extensionString = extensionString.substring(1);
      }

      var values = FileExtension.values();
      for (var candidate : values) {
        if (candidate.matchesString(extensionString)) {
          return candidate;
        }
      }

      return null;
    }
  }






    /**
     * Evaluated once, when the class is loaded.
     */
    public static final boolean isMac = Platform.isOSX();



    /**
     * The mode codes and the date-order codes reuse the same small values, so a value only has
     * meaning within its own group.
     */
    public static final byte QIF_MODE_TRANSFER = 0;
    public static final byte QIF_MODE_DOWNLOAD = 1;
    public static final byte QIF_FORMAT_AUTO = 0;
    public static final byte QIF_FORMAT_MMDDYY = 1;
    public static final byte QIF_FORMAT_DDMMYY = 2;
    public static final byte QIF_FORMAT_YYMMDD = 3;

    public static final int DEFAULT_SECURITY_DEC_PLACES = 4;

    public static final long AUTO_SAVE_INTERVAL_IN_SECONDS = 20;



    public static final String ACCOUNT_BOOK_CHECKPOINT_SUBDIR = "checkpt";

    public static final String ACCOUNT_BOOK_ATTACHMENTS_SUBDIR = "attach";

    public static final String ATTACHMENT_TAG_PREFIX = "attach.";

    public static final String OLD_FILE_EXTENSION = ".md";
}
