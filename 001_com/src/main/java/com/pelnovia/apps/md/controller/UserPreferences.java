/*
 * Holds the user's settings in one StreamTable that is read from the file once, when the instance
 * is built. Typed getters parse the stored text and fall back to a default, and setters store
 * text, lists or tables. A null value removes the key. The shared instance is replaced by each
 * getInstance(File) call, and getInstance() creates an in-memory one if none exists yet. The
 * chosen string resources and the date formatter are cached; setLocale, setShortDateFormat and
 * firePreferencesUpdated clear those caches. writeSettings must be called to keep changes, and it
 * writes a temporary file that is then renamed over the target.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.md.view.resources.Resources_de;
import com.pelnovia.apps.md.view.resources.Resources_es;
import com.pelnovia.apps.md.view.resources.Resources_no;
import com.pelnovia.apps.md.view.resources.Resources_pt_BR;
import com.pelnovia.apps.md.view.resources.Resources_pt_PT;
import com.pelnovia.apps.md.view.resources.Resources_tw;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's settings: a StreamTable kept in &lt;root&gt;/config.dict (Common.getPreferencesFile()),
 * read when the program starts and written by Main.savePreferences (writeSettings). Keys carry a
 * section prefix ("gen.", "gui.", "net.", "backup.", "print.", ...). Listeners hear
 * firePreferencesUpdated().
 */
public class UserPreferences {
  private static final String MODULES_KEY = "gen.modules";
  private static final String LOCALE_KEY = "gen.locale";
  private static final String DATE_FORMAT_KEY = "gen.date_format";
  /**
   * This key has no section prefix, unlike the others.
   */
  private static final String DECIMAL_CHAR_KEY = "decimal_character";
  private static final String SIDEBAR_BALANCE_KEY = "gui.sidebar_balance_type";
  private static final String BACKUP_TYPE_KEY = "backup.backup_type";
  private static final String BACKUP_DAYS_KEY = "backup.destroy_number";
  private static final String EXPORT_CHARSET_KEY = "gen.export_charset";
  private static final String CHECK_PROFILE_COUNT_KEY = "print.profile_count";
  /**
   * Both defaults apply when the key is missing, and their getters never return less than 1.
   */
  private static final int DEFAULT_CHECK_PROFILE_COUNT = 3;
  private static final int DEFAULT_BACKUP_DAYS = 10;

  private static final Locale[] AVAILABLE_LOCALES = {
      Locale.US, Locale.UK, Locale.GERMANY, new Locale("es", "ES"), new Locale("no", "NO"),
      new Locale("pt", "BR"), new Locale("pt", "PT"), Locale.TAIWAN};

  /**
   * Replaced by each getInstance(File) call; the new instance starts with no listeners.
   */
  private static UserPreferences instance = null;

  private final File file;
  private final StreamTable settings = new StreamTable();
  private final List<PreferencesListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Built on first use by getResources and cleared by setLocale, so a new language takes effect on
   * the next call.
   */
  private Resources resources = null;
  /**
   * Built on first use by getShortDateFormatter and cleared when the pattern changes or listeners
   * are told of an update.
   */
  private CustomDateFormat dateFormatter = null;

  private UserPreferences(File file) {
    this.file = file;
    // A missing path or one that is not a regular file leaves the table empty. A read error is
    // printed and construction still finishes.
    if (file != null && file.isFile()) {
      try (Reader rdr = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
        settings.readFrom(rdr);
      } catch (Exception e) {
        System.err.println("Error reading preferences from " + file + ": " + e);
      }
    }
  }

  /** The settings of the given file; it becomes the instance that getInstance() returns. */
  public static synchronized UserPreferences getInstance(File preferencesFile) {
    // Each call reads the file again into a new instance rather than reusing the old one.
    instance = new UserPreferences(preferencesFile);
    return instance;
  }

  /**
   * The settings that Main loaded at start-up (getInstance(Common.getPreferencesFile())); before
   * that, an empty set of settings that is kept in memory.
   */
  public static synchronized UserPreferences getInstance() {
    if (instance == null) {
      // This instance has a null file, so its settings live only in memory until writeSettings is
      // given a file.
      instance = new UserPreferences(null);
    }
    return instance;
  }

  public File getFile() {
    return file;
  }

  // ---------------------------------------------------------------- storing

  /** Writes the settings to the given file (its folder is made if needed). */
  public synchronized void writeSettings(File toFile) throws Exception {
    // The absolute form ensures that a bare file name still has a parent folder to create.
    File dir = toFile.getAbsoluteFile().getParentFile();
    if (dir != null) {
      dir.mkdirs();
    }
    // The settings go to "<name>.tmp" first, so the target is replaced only after a complete
    // write.
    File tmp = new File(toFile.getPath() + ".tmp");
    try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      settings.writeTo(out);
    }
    // If the rename fails, for instance because the target exists, the target is deleted and the
    // rename is tried once more; a second failure throws.
    if (!tmp.renameTo(toFile)) {
      toFile.delete();
      if (!tmp.renameTo(toFile)) {
        throw new java.io.IOException("Unable to write preferences to " + toFile);
      }
    }
  }

  public void addListener(PreferencesListener listener) {
    // Duplicates are ignored. The copy-on-write list lets listeners add or remove themselves while
    // being notified.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(PreferencesListener listener) {
    listeners.remove(listener);
  }

  /** Tells every listener that settings have changed. */
  public void firePreferencesUpdated() {
    synchronized (this) {
      // Only the cache reset holds the lock; listeners are called afterwards, outside it.
      dateFormatter = null;
    }
    for (PreferencesListener listener : listeners) {
      // A failing listener is reported and skipped so the remaining listeners are still told.
      try {
        listener.preferencesUpdated();
      } catch (Throwable t) {
        System.err.println("Error notifying preferences listener " + listener + ": " + t);
      }
    }
  }

  // ---------------------------------------------------------------- plain settings

  public synchronized String getSetting(String key) {
    return getSetting(key, null);
  }

  public synchronized String getSetting(String key, String defaultVal) {
    return settings.getStr(key, defaultVal);
  }

  /** Stores the value; null removes the setting. */
  public synchronized void setSetting(String key, String value) {
    if (value == null) {
      settings.remove(key);
    } else {
      settings.put(key, value);
    }
  }

  public void setSetting(String key, boolean value) {
    // These overloads store the value as text, e.g. true as "true" and 2.5 as "2.5".
    setSetting(key, String.valueOf(value));
  }

  public void setSetting(String key, int value) {
    setSetting(key, String.valueOf(value));
  }

  public void setSetting(String key, long value) {
    setSetting(key, String.valueOf(value));
  }

  public void setSetting(String key, double value) {
    setSetting(key, String.valueOf(value));
  }

  /** Stores a list or table value (e.g. a StreamVector of file paths); null removes it. */
  public synchronized void setSetting(String key, Object value) {
    if (value == null) {
      settings.remove(key);
    } else if (value instanceof String || value instanceof StreamVector || value instanceof StreamTable) {
      settings.put(key, value);
    } else if (value instanceof java.util.Collection) {
      StreamVector vect = new StreamVector();
      vect.addAll((java.util.Collection<?>) value);
      settings.put(key, vect);
    } else {
      settings.put(key, String.valueOf(value));
    }
  }

  public synchronized boolean getBoolSetting(String key, boolean defaultVal) {
    return settings.getBoolean(key, defaultVal);
  }

  public synchronized int getIntSetting(String key, int defaultVal) {
    return settings.getInt(key, defaultVal);
  }

  public synchronized long getLongSetting(String key, long defaultVal) {
    return settings.getLong(key, defaultVal);
  }

  public synchronized double getDoubleSetting(String key, double defaultVal) {
    String val = settings.getStr(key, null);
    if (val == null) {
      return defaultVal;
    }
    try {
      // Surrounding spaces are allowed (" 1.5 " gives 1.5); text that is not a number gives the
      // default.
      return Double.parseDouble(val.trim());
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /** A list setting, or the default when it is missing or not a list. */
  public synchronized StreamVector getVectorSetting(String key, StreamVector defaultVal) {
    Object val = settings.get(key);
    // A key that holds text or a table instead of a list also gives the default.
    return val instanceof StreamVector ? (StreamVector) val : defaultVal;
  }

  /** A stored "width,height", or null. */
  public synchronized Dimension getSizeSetting(String key) {
    int[] vals = parseIntPair(settings.getStr(key, null));
    return vals == null ? null : new Dimension(vals[0], vals[1]);
  }

  /** A stored "width,height", or the given default size. */
  public Dimension getSizeSetting(String key, int defaultWidth, int defaultHeight) {
    Dimension size = getSizeSetting(key);
    return size == null ? new Dimension(defaultWidth, defaultHeight) : size;
  }

  public void setSizeSetting(String key, Dimension size) {
    setSetting(key, size == null ? null : size.width + "," + size.height);
  }

  /** A stored "x,y", or the given default point. */
  public synchronized Point getXYSetting(String key, int defaultX, int defaultY) {
    int[] vals = parseIntPair(settings.getStr(key, null));
    return vals == null ? new Point(defaultX, defaultY) : new Point(vals[0], vals[1]);
  }

  public void setXYSetting(String key, Point location) {
    setSetting(key, location == null ? null : location.x + "," + location.y);
  }

  private static int[] parseIntPair(String str) {
    if (str == null) {
      return null;
    }
    // The text is split at the first comma: "800, 600" gives 800 and 600. Text without a comma
    // gives null, and so does "800,600,1", because "600,1" is not an integer.
    int comma = str.indexOf(',');
    if (comma < 0) {
      return null;
    }
    try {
      return new int[]{Integer.parseInt(str.substring(0, comma).trim()),
          Integer.parseInt(str.substring(comma + 1).trim())};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  // ---------------------------------------------------------------- check printing profiles

  private static String checkKey(int checkType, String key) {
    // For example, checkKey(2, "font") gives "check2.font".
    return "check" + checkType + "." + key;
  }

  /** How many check printing profiles there are. */
  public int getCheckProfileCount() {
    // A stored value of 0 or less reads as 1.
    return Math.max(1, getIntSetting(CHECK_PROFILE_COUNT_KEY, DEFAULT_CHECK_PROFILE_COUNT));
  }

  public String getCheckSetting(int checkType, String key, String defaultVal) {
    return getSetting(checkKey(checkType, key), defaultVal);
  }

  public int getCheckIntSetting(int checkType, String key, int defaultVal) {
    return getIntSetting(checkKey(checkType, key), defaultVal);
  }

  public boolean getCheckBoolSetting(int checkType, String key, boolean defaultVal) {
    return getBoolSetting(checkKey(checkType, key), defaultVal);
  }

  public void setCheckSetting(int checkType, String key, String value) {
    setSetting(checkKey(checkType, key), value);
  }

  public void setCheckSetting(int checkType, String key, int value) {
    setSetting(checkKey(checkType, key), value);
  }

  public void setCheckSetting(int checkType, String key, boolean value) {
    setSetting(checkKey(checkType, key), value);
  }

  // ---------------------------------------------------------------- extension modules

  private StreamTable getModulesTable() {
    Object modules = settings.get(MODULES_KEY);
    // A missing entry, or one that is not a table, is replaced by a new empty table stored under
    // the key. Even the read methods can therefore add this entry.
    if (modules instanceof StreamTable) {
      return (StreamTable) modules;
    }
    StreamTable table = new StreamTable();
    settings.put(MODULES_KEY, table);
    return table;
  }

  /** The IDs of the installed extension modules. */
  public synchronized String[] getModuleIDs() {
    StreamTable modules = getModulesTable();
    // The array is sized from the table and filled in its key order.
    String[] ids = new String[modules.size()];
    int i = 0;
    for (Object key : modules.keySet()) {
      ids[i++] = String.valueOf(key);
    }
    return ids;
  }

  /** What is stored for an installed module ("verify": check its signature); empty if none. */
  public synchronized StreamTable getModuleInfo(String moduleID) {
    Object info = getModulesTable().get(moduleID);
    // The empty table returned for an unknown module is not stored.
    return info instanceof StreamTable ? (StreamTable) info : new StreamTable();
  }

  public synchronized void addModule(String moduleID, boolean verifySignature) {
    StreamTable info = new StreamTable();
    // The flag is stored as the text "true" or "false". Adding an ID again replaces its earlier
    // entry.
    info.put("verify", String.valueOf(verifySignature));
    getModulesTable().put(moduleID, info);
  }

  public synchronized void removeModule(String moduleID) {
    getModulesTable().remove(moduleID);
  }

  // ---------------------------------------------------------------- language and formats

  public Locale[] getAvailableLocales() {
    // A copy is returned so callers cannot change the shared array.
    return AVAILABLE_LOCALES.clone();
  }

  /** The chosen locale ("gen.locale", e.g. "de_DE"), else the system's. */
  public synchronized Locale getLocale() {
    String localeStr = settings.getStr(LOCALE_KEY, null);
    if (localeStr == null || localeStr.trim().isEmpty()) {
      return Locale.getDefault();
    }
    // "de_DE" gives language and country. With the limit of 3, "a_b_c_d" keeps "c_d" as the
    // variant.
    String[] parts = localeStr.trim().split("_", 3);
    if (parts.length == 1) {
      return new Locale(parts[0]);
    } else if (parts.length == 2) {
      return new Locale(parts[0], parts[1]);
    }
    return new Locale(parts[0], parts[1], parts[2]);
  }

  public synchronized void setLocale(Locale locale) {
    // Locale.toString gives the same underscore form that getLocale parses.
    setSetting(LOCALE_KEY, locale == null ? null : locale.toString());
    resources = null;
  }

  /** The strings for the chosen locale's language. */
  public synchronized Resources getResources() {
    if (resources == null) {
      Locale locale = getLocale();
      String lang = locale.getLanguage();
      // Only the language picks the bundle. The one exception is that Portuguese uses the
      // Brazilian strings only for country BR, and Chinese gets its own strings only for TW; any
      // other language gets the base strings.
      if (lang.equals("de")) {
        resources = new Resources_de();
      } else if (lang.equals("es")) {
        resources = new Resources_es();
      } else if (lang.equals("no") || lang.equals("nb")) {
        resources = new Resources_no();
      } else if (lang.equals("pt")) {
        resources = "BR".equals(locale.getCountry()) ? new Resources_pt_BR() : new Resources_pt_PT();
      } else if (lang.equals("zh") && "TW".equals(locale.getCountry())) {
        resources = new Resources_tw();
      } else {
        resources = new Resources();
      }
      // Called only when a bundle is newly built, not on each call.
      resources.applyToStrings();
    }
    return resources;
  }

  /** The decimal separator: the "decimal_character" setting, else the locale's. */
  public synchronized char getDecimalChar() {
    String val = settings.getStr(DECIMAL_CHAR_KEY, null);
    if (val != null && val.length() > 0) {
      // Only the first character is used, so ",x" gives ','.
      return val.charAt(0);
    }
    // Without the setting, the locale's separator is used, e.g. ',' for Germany.
    return new DecimalFormatSymbols(getLocale()).getDecimalSeparator();
  }

  /** The grouping separator that goes with the decimal separator. */
  public char getThousandsSeparator() {
    // ',' gives '.', and any other decimal character gives ','.
    return getDecimalChar() == ',' ? '.' : ',';
  }

  /** The short date pattern, e.g. "MM/dd/yyyy". */
  public synchronized String getShortDateFormat() {
    return settings.getStr(DATE_FORMAT_KEY, "MM/dd/yyyy");
  }

  public synchronized void setShortDateFormat(String pattern) {
    setSetting(DATE_FORMAT_KEY, pattern);
    dateFormatter = null;
  }

  public synchronized CustomDateFormat getShortDateFormatter() {
    if (dateFormatter == null) {
      // The formatter is built from the pattern current at the time of the call and kept until the
      // cache is cleared.
      dateFormatter = new CustomDateFormat(getShortDateFormat());
    }
    return dateFormatter;
  }

  /** The character set for exported files (default UTF-8). */
  public String getExportCharset() {
    return getSetting(EXPORT_CHARSET_KEY, "UTF-8");
  }

  public BalanceType getSideBarBalanceType() {
    String val = getSetting(SIDEBAR_BALANCE_KEY, null);
    if (val != null) {
      // A stored value that matches no type's config key falls back to DEFAULT, as a missing one
      // does.
      for (BalanceType type : BalanceType.values()) {
        if (type.getConfigKey().equals(val)) {
          return type;
        }
      }
    }
    return BalanceType.DEFAULT;
  }

  public void setSideBarBalanceType(BalanceType type) {
    setSetting(SIDEBAR_BALANCE_KEY, type == null ? null : type.getConfigKey());
  }

  // ---------------------------------------------------------------- backups

  public BackupOption getBackupOption() {
    // When nothing is stored, null is passed on and BackupOption decides the result.
    return BackupOption.forPreferenceValue(getSetting(BACKUP_TYPE_KEY, null));
  }

  public void setBackupOption(BackupOption option) {
    setSetting(BACKUP_TYPE_KEY, option == null ? null : option.getPreferenceValue());
  }

  /** How many days of backups are kept. */
  public int getNumUniqueBackupDaysToKeep() {
    return Math.max(1, getIntSetting(BACKUP_DAYS_KEY, DEFAULT_BACKUP_DAYS));
  }

  public void setNumUniqueBackupDaysToKeep(int days) {
    // The value is stored as given; anything below 1 reads back as 1.
    setSetting(BACKUP_DAYS_KEY, days);
  }
}
