/*
 * Reads one key/value table from a classpath resource when constructed, then answers configuration
 * queries from it. Each getter looks up one key and returns a fixed default when the key is
 * absent. If the resource is missing or cannot be read, the problem is printed to standard error
 * and construction still completes. A few purchase URL getters ignore the table and always return
 * constants.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/*
 * AppSource
 * Provides easy access to metadata about this version of Pelnovia, such as 
 * the URL from which it was obtained.
 */
public class AppSource {
	/**
	 * Starts empty, so every getter falls back to its default if nothing is loaded.
	 */
	private StreamTable sourceInfo = new StreamTable();
	
	AppSource() {
		// A system property can point to a different resource. With a leading slash,
		// getResourceAsStream resolves the path from the classpath root.
		String appSourcePath = System.getProperty("pelnovia_source_info", "/com/pelnovia/apps/md/etc/source.info");
		try {
			InputStream sourceIn = getClass().getResourceAsStream(appSourcePath);
			// getResourceAsStream returns null rather than throwing when no resource exists at
			// that path.
			if(sourceIn == null) {
				System.err.println("No app source info available");
			} else {
				sourceInfo.readFrom(sourceIn);
			}
		} catch(Throwable t) {
			System.err.println("Unable to read source information: ");
			t.printStackTrace();
		}
	}
	
	/**
	 * A missing key becomes an empty list, so callers never get null. Arrays.asList gives a
	 * fixed-size list, so add or remove on it throws UnsupportedOperationException.
	 */
	public List<String> getExcludedExtensions() {
		String[] excluded = sourceInfo.getStrList("exclude_extensions");
		if (excluded == null) {
			excluded = new String[0];
		}
		return Arrays.asList(excluded);
	}
	
	public List<String> getBundledExtensionIDs() {
		// Same null-to-empty handling as above, although the local variable here holds the bundled
		// IDs.
		String[] excluded = sourceInfo.getStrList("bundled_extensions");
		if(excluded==null) { excluded = new String[0]; }
		return Arrays.asList(excluded);
	}
	
	public String getDefaultThemeID() {
		return sourceInfo.getStr("default_theme", "default");
	}
	
	public String getUserGuideURL() {
		return sourceInfo.getStr("userguide_url", "https://vendor.example/help");
	}
	
	public String getSupportURL() {
		return sourceInfo.getStr("support_url", "https://vendor.example/help");
	}
	
	public String getPurchaseURL() {
		return sourceInfo.getStr("purchase_url", "https://vendor.example/purchase");
	}
	
	/**
	 * Not read from the table, unlike getPurchaseURL, so the source info cannot change it.
	 */
	public String getDirectPurchaseURL() {
		return "https://vendor.example/purchase";
	}
	
	public String getUpgradePurchaseURL() {
		return "https://vendor.example/purchase-upgrade";
	}
	
	public String getRatingURL() {
		// Returns null when the table has no review_url entry, so callers must check before using
		// it.
		return sourceInfo.getStr("review_url", null);
	}
	
	public String getVendorURL() {
                return sourceInfo.getStr("vendor_url", "https://vendor.example/");
        }
	
	public String getSourceName() {
                return sourceInfo.getStr("source_name", "Example Vendor");
	}
       
       	public String getSourceID() {
                return sourceInfo.getStr("source_id", "");
	}

	/**
	 * General lookup for keys that have no dedicated getter, using the caller's default.
	 */
	public String getSourceKey(String key, String defaultVal) {
	    return sourceInfo.getStr(key, defaultVal);
	}

	public String getAppName() {
                return sourceInfo.getStr("app_name", "Pelnovia");
	}
	
	public String getAppVersion() {
                return sourceInfo.getStr("app_version", "2024.4");
	}

	public String getOverrideResource() {
            // Returns null unless the table names a resource.
            return sourceInfo.getStr("override_resource", null);
	}

	public String getSplashScreenResource() {
	    return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
	}

	public boolean getDirectOFXEnabled() {
            // Feature flags like this one default to true when their key is absent.
            return sourceInfo.getBoolean("ofx_enabled", true);
	}

	public boolean getExtensionsEnabled() {
            return sourceInfo.getBoolean("extensions_enabled", true);
	}

	public boolean getUpdatesEnabled() {
            return sourceInfo.getBoolean("updates_enabled", true);
	}

	public String getOverrideDictionary() {
            // Returns null unless the table names a dictionary.
            return sourceInfo.getStr("override_dictionary", null);
	}

	public String getLicenseResource() {
                return sourceInfo.getStr("license_resource", "/com/pelnovia/apps/md/etc/license.txt");
	}

	public boolean getLicenseWindowEnabled() {
                // Unlike most flags, this defaults to false, so the license window shows only if
                // the table enables it.
                return sourceInfo.getBoolean("license_window_enabled", false);
	}

	public boolean getRegistrationEnabled() {
                // Also defaults to false when the key is absent.
                return sourceInfo.getBoolean("registration_enabled", false);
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

	public boolean getActivateLicenseActionAvailable() {
             // Defaults to true like the other feature flags.
             return sourceInfo.getBoolean("can_activate_license", true);
	}

}
