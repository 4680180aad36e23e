package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.apps.md.controller.LicenseInfo;
import com.pelnovia.apps.md.controller.LicenseKeyVersion;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Contains information about the status of the current version,
 * in terms of the update path.
 */
public class CurrentVersionStatus {
	
	/**
	 * The updater supplies the GUI used for preferences, license info and the running version and
	 * build.
	 */
	private final Updater updater;
	private final int     extensionBuild;
	private boolean getPreviews;
	private final VersionInfo newVersionInfo;
	
	private boolean   freeUpgradeToLatest = false;
	private final boolean   discountUpgradeToLatest;
	private boolean   upgradeStatusKnown  = false;
	
	CurrentVersionStatus(final Updater updater, int extensionBuild, final VersionInfo newVersionInfo) {
		this.updater        = updater;
		this.extensionBuild = extensionBuild;
		this.newVersionInfo = newVersionInfo;

		final UserPreferences prefs = updater.mdGUI.getPreferences();
		// Any stored track other than the preview value, including a missing one, counts as
		// stable.
		getPreviews = prefs.getSetting("updater.version_to_track", Updater.VERSION_PREF_STABLE).equals(Updater.VERSION_PREF_PREVIEW);

		// calculate free and discounted upgrades based on the license here
		LicenseInfo licenseInfo = updater.mdGUI.getMain().getLicenseInfo();
		LicenseKeyVersion keyVersion = licenseInfo.getKeyVersion();
		LicenseInfo.LicenseStatus keyStatus = licenseInfo.getStatus();
		// With no license status, neither a free nor a discounted upgrade is offered, but the
		// status still counts as known.
		if ( keyStatus == null ) {
			discountUpgradeToLatest = false;
			freeUpgradeToLatest     = false;
			upgradeStatusKnown      = true;
		} else {
			switch (keyStatus) {
				case REFUNDED:
					// this has been refunded so none of these are true
					discountUpgradeToLatest = false;
					freeUpgradeToLatest     = false;
					upgradeStatusKnown      = true;
					break;
				case REGISTERED: {
					// For registered keys, if it's in the free upgrade list, we're good
					discountUpgradeToLatest = true;
					// The key's version ID is compared as a string against the server's
					// free-upgrade list, so "2021" matches only the exact text.
					freeUpgradeToLatest = newVersionInfo.getFreeUpgradeLicenses().contains(String.valueOf(keyVersion.getVersionID()));
					upgradeStatusKnown = true;
				}
				break;
				case UPGRADEABLE:
					// For upgradeable keys, they are discounted but not free
					discountUpgradeToLatest = true;
					freeUpgradeToLatest     = false;
					upgradeStatusKnown      = true;
					break;
				default:
					// any other status
					discountUpgradeToLatest = false;
					freeUpgradeToLatest     = false;
					upgradeStatusKnown      = true;
					break;
			}
		}
	}
	
	/** Use the known version strings to replace standard substitution strings */
	public String replaceVersionStrings(String originalString) {
		// Both tokens are replaced everywhere they occur. A text without either token comes back
		// unchanged.
		return originalString
				.replace("{new_version}", getAvailableVersion().getLatestVersion())
				.replace("{old_version}", updater.mdGUI.getMain().getVersion());
	}
	
	public boolean isUpgradeStatusKnown() {
		return upgradeStatusKnown;
	}
	
	public boolean isFreeUpgradeToLatest() {
		return freeUpgradeToLatest;
	}
	
	public boolean isDiscountUpgradeToLatest() {
		return discountUpgradeToLatest;
	}
	
	public VersionInfo getAvailableVersion() {
		return newVersionInfo;
	}
	
	public boolean needsAppUpdate() {
		// The running build comes from the application at call time, not from the extensionBuild
		// field.
		return newVersionInfo.needsUpdateFromBuild(updater.mdGUI.getMain().getBuild());
	}
	
	/**
	 * Returns an HTML list of features that have changed in this as-yet uninstalled update
	 */
	public String getChangelogListHTML() {
		ArrayList<VersionInfo.VersionUpdateInfo> changes = new ArrayList<>();
		int thisBuild = updater.mdGUI.getMain().getBuild();
		for ( VersionInfo.VersionUpdateInfo change : newVersionInfo.getChangeList() ) {
			// Only entries newer than the running build are kept. An entry with no build reads as
			// 0 and is always skipped.
			if ( change.getBuild() <= thisBuild )
				continue;
			changes.add(change);
		}
		// Entries are sorted oldest first, whatever order the server sent them in.
		changes.sort(Comparator.comparingInt(VersionInfo.VersionUpdateInfo::getBuild));
		StringBuilder sb = new StringBuilder();
		for ( VersionInfo.VersionUpdateInfo change : changes ) {
			sb.append(change.getChangesHTML()).append("\n");
		}
		return sb.toString();
	}
}
