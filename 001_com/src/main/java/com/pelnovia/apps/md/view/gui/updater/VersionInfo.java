/*
 * Wraps the key/value table downloaded by the updater and exposes typed reads with defaults for
 * each field. The constructor turns each map in the "changes" list into a VersionUpdateInfo, which
 * CurrentVersionStatus filters by build to produce the changelog.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data structure for holding information about a new version of Pelnovia.
 * Used by various internal components of the updater extension. 
 */
public class VersionInfo {

	private static final String FALLBACK_FALLBACK_URL = "https://vendor.example/update";
	
	private String     url;
	private StreamTable info;
	private ArrayList<VersionUpdateInfo> changes = new ArrayList<>();
	
	private String latestLicensedVersion=null;

	public VersionInfo(StreamTable info ) {

		this.info   = info;

		// A missing or non-list "changes" value, or elements that are not maps, are skipped, so
		// the change list may be empty. Each map is copied into a new StreamTable.
		Object changesObj = info.get("changes");
		if ( changesObj instanceof List<?> changeList ) {
			for ( Object changeObj : changeList ) {
				if ( changeObj instanceof Map<?,?> ) {
					StreamTable changeInfo = new StreamTable();
					changeInfo.putAll((Map<String, ?>) changeObj);
					changes.add(new VersionUpdateInfo(changeInfo));
				}
			}
		}
	}
	
	public String getLicenseID() {
		return info.getStr("current_license_id", "2019");
	}

	public List<String> getFreeUpgradeLicenses() {
		List<String> licenseIDs = new ArrayList<>();
		Object freeLicenseIDs = info.get("free_upgrade_licenses");

		// Whenever the key holds a list, even an empty one, only its String elements are returned.
		// The fixed default list is used only when the key is absent or is not a list.
		if ( freeLicenseIDs instanceof List<?> ) {
			for ( Object licenseIDObj : (List<?>)freeLicenseIDs ) {
				if (licenseIDObj instanceof String) {
					licenseIDs.add((String) licenseIDObj);
				}
			}
			return licenseIDs;
		}
		return List.of("2021", "2022");
	}
	
	public String getFallbackURL() {
		return info.getStr("fallback_url", FALLBACK_FALLBACK_URL);
	}
	
	public int getLatestBuild() {
		return info.getInt("current_build", 0);
	}
	
	public String getLatestVersion() {
		return info.getStr("current_version", "");
	}
	public String getDescriptionHTML() {
		return info.getStr("features", null);
	}
	
	public int getKeyVersion() {
		return info.getInt("current_jar_sig_version", 0);
	}

	public List<VersionUpdateInfo> getChangeList() {
		// Returns a fresh copy on each call, so callers can add, remove or sort entries without
		// altering this object.
		return new ArrayList<>(changes);
	}
	
    public boolean needsUpdateFromBuild(int build) {
        // When current_build is missing, the very large default makes any ordinary installed build
        // report that an update is needed.
        return build < info.getInt("current_build", 999999999);
    }

    public boolean needsExtensionUpdate(int thisExtensionBuild) {
        // If required_updater_build is absent, the default of 0 makes this false for any
        // non-negative build.
        return thisExtensionBuild < info.getInt("required_updater_build", 0);
    }

    public boolean extensionUpdateIsAvailable(int thisExtensionBuild) {
        return thisExtensionBuild < getLatestExtensionBuild();
    }
    
	public int getLatestExtensionBuild() {
		return info.getInt("current_updater_build", 0);
	}
	
	/**
	 * getBuild decides whether an entry is newer than the installed build and orders the
	 * changelog. An entry without a "build" key counts as build 0.
	 */
	public class VersionUpdateInfo {
		private StreamTable updateInfo;
		VersionUpdateInfo(StreamTable updateInfo) {
			if ( updateInfo==null )
				throw new NullPointerException();
			this.updateInfo = updateInfo;
		}
		
		public int getBuild() {
			return updateInfo.getInt("build", 0);
		}
		public String getLabel() {
			return updateInfo.getStr("label", "");
		}
		public int getDateInt() {
			return updateInfo.getInt("date", 0);
		}
		public String getChangesHTML() {
			return updateInfo.getStr("release_notes", "");
		}
	}
}
