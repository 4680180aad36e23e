/*
 * Loads key/value settings for the application's source once, from a classpath resource, into a
 * StreamTable. The getters then read single keys from it, most of them passing a fallback value
 * for when the key is absent. If the resource is missing or fails to load, the error is printed
 * and construction still completes. This leaves the getters to work from their fallbacks.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Holds information about the source of the application, read from a
 * bundled resource, with defaults for any missing values.
 */

public class AppSource {
  /**
   * Created empty at declaration, so the getters have a table to query even when loading fails.
   */
  private StreamTable sourceInfo = new StreamTable();

  /**
   * The constructor is package-private and reads the resource once; nothing here reloads it later.
   */
  AppSource()
  {
    // The leading slash makes getResourceAsStream resolve this path from the classpath root rather
    // than relative to this class's package.
    final String APP_SOURCE_PATH = "/com/pelnovia/apps/md/etc/source.info";
    try {

      InputStream sourceIn = getClass().getResourceAsStream(APP_SOURCE_PATH);
      // A null stream means the resource is not on the classpath; the table is left empty.
      if (sourceIn == null) {
        System.err.println("No app source info available");
      }
      else {
        sourceInfo.readFrom(sourceIn);
      }
    } catch (Throwable t) {
      // Throwable is caught here, so a read or parse failure is only printed and is never passed
      // to the code constructing AppSource.
      System.err.println("Unable to read source information: ");
      t.printStackTrace();
    }
  }

  /**
   * Get a list of extensions which should be excluded
   * @return a list of extensions to exclude
   */
  public List<String> getExcludedExtensions() {
    // A missing key becomes an empty array, so callers get an empty list rather than null.
    // Arrays.asList returns a fixed-size list, so calling add or remove on the result throws
    // UnsupportedOperationException.
    String[] excluded = sourceInfo.getStrList("exclude_extensions");
    if (excluded == null) excluded = new String[0];
    return Arrays.asList(excluded);
  }

  /**
   * Get the list of bundled extension IDs
   * @return a list of the bundled extension IDs
   */
  public List<String> getBundledExtensionIDs() {
    // This uses the same null-to-empty handling as getExcludedExtensions, but reads the
    // bundled_extensions key.
    String[] excluded = sourceInfo.getStrList("bundled_extensions");
    if (excluded == null) excluded = new String[0];
    return Arrays.asList(excluded);
  }

  public String getUserGuideURL() {
    return sourceInfo.getStr("userguide_url", "http://vendor.example/help");
  }

  public String getSupportURL() {
    return sourceInfo.getStr("support_url", "http://vendor.example/help");
  }

  public String getPurchaseURL() {
    return sourceInfo.getStr("purchase_url", "http://vendor.example/purchase2015");
  }

  public String getDirectPurchaseURL() {
    // Unlike getPurchaseURL, this ignores the source table and always returns the same constant.
    return "http://vendor.example/purchase2015";
  }

  public String getRatingURL() {
    // The fallback is null, so callers must handle a missing rating link.
    return sourceInfo.getStr("review_url", null);
  }

  public String getVendorURL() {
    return sourceInfo.getStr("vendor_url", "http://vendor.example/");
  }

  public String getSourceName() {
    return sourceInfo.getStr("source_name", "Example Software Co");
  }

  public String getSourceID() {
    // The non-null fallback matters because getRegistrationEnabled calls equalsIgnoreCase on this
    // result.
    return sourceInfo.getStr("source_id", "");
  }

  /**
   * Generic accessor for keys that have no dedicated getter; the caller chooses the fallback.
   */
  public String getSourceKey(String key, String defaultVal) {
    return sourceInfo.getStr(key, defaultVal);
  }

  public String getAppName() {
    return sourceInfo.getStr("app_name", "Pelnovia");
  }

  public String getAppVersion() {
    return sourceInfo.getStr("app_version", "2017");
  }

  public String getOverrideResource() {
    // Returns null when no override is configured.
    return sourceInfo.getStr("override_resource", null);

  }

  public String getSplashScreenResource() {
    // The fallback is a classpath resource path for the splash image.
    return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
  }

  public boolean getDirectOFXEnabled() {
    return sourceInfo.getBoolean("ofx_enabled", true);
  }

  public boolean getExtensionsEnabled() {
    return sourceInfo.getBoolean("extensions_enabled", true);
  }

  public boolean getUpdatesEnabled() {
    return sourceInfo.getBoolean("updates_enabled", true);
  }

  public int getGUIBackground() {
    return sourceInfo.getInt("gui_bg", 0xdbdbdb);
  }

  public int getGUIForeground() {
    return sourceInfo.getInt("gui_fg", 0xffffff);
  }

  public int getTopPanelColorFrom() {
    return sourceInfo.getInt("gui_top_panel_color_from", 0xffffff);
  }

  public int getTopPanelColorMiddle() {
    return sourceInfo.getInt("gui_top_panel_color_middle", 0xffffff);
  }

  public int getTopPanelColorTo() {
    return sourceInfo.getInt("gui_top_panel_color_to", 0xffffff);
  }

  public int getBottomPanelColorFrom() {
    return sourceInfo.getInt("gui_bottom_panel_color_from", 0xffffff);
  }

  public int getBottomPanelColorTo() {
    return sourceInfo.getInt("gui_bottom_panel_color_to", 0xffffff);
  }

  public boolean getGradientPanelsEnabled() {
    // Gradient panels default to off, unlike most of the boolean switches here, which default to
    // on.
    return sourceInfo.getBoolean("gui_gradient_panels_enabled", false);
  }

  public String getOverrideDictionary() {
    // Returns null when no override dictionary is configured.
    return sourceInfo.getStr("override_dictionary", null);
  }

  public String getLicenseResource() {
    return sourceInfo.getStr("license_resource", "/com/pelnovia/apps/md/etc/license.txt");
  }

  public boolean getLicenseWindowEnabled() {
    // The license window is off unless the source info turns it on.
    return sourceInfo.getBoolean("license_window_enabled", false);
  }

  public boolean getRegistrationEnabled() {
    // A specific source ID, compared case-insensitively, turns registration off whatever the
    // registration_enabled key says. Any other ID falls through to that key, which defaults to
    // true.
    if(getSourceID().equalsIgnoreCase("lindows")){

      return false;
    } else
    return sourceInfo.getBoolean("registration_enabled", true);
  }

  public String getStartPageGraphicResource() {
    // Returns null when no start-page image is configured.
    return sourceInfo.getStr("first_screen_img", null);
  }

  public int getStartPageColor() {
    return sourceInfo.getInt("first_screen_color", 0xffffff);
  }

  public String getIconResource() {
    return sourceInfo.getStr("app_icon", "/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png");
  }

  public boolean getMultiCurrencyEnabled() {
    return sourceInfo.getBoolean("multi_currency", true);
  }

  public boolean getCheckPrintingEnabled() {
    return sourceInfo.getBoolean("check_printing", true);
  }

  public boolean getCanChangeLocale() {
    return sourceInfo.getBoolean("can_change_locale", true);
  }

  public boolean getNetworkPreferencesEnabled() {
    return sourceInfo.getBoolean("net_prefs_enabled", true);
  }
}
