package com.pelnovia.apps.md.view.gui.updater;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.PublicKey;
import java.security.Signature;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Main controller for the update process. This runs on a separate thread to fetch update info.
 * Normally it will be idle, and so it should run on a lowest priority thread.
 */
public class Updater {

	static final String VERSION_PREF_PREVIEW = "preview";
	static final String VERSION_PREF_STABLE  = "stable";
	
	/**
	 * The same window is reused for the life of this Updater, and later checks only bring it to
	 * the front.
	 */
	private UpdateNotificationWindow updateWindow = null; 
	final PelnoviaGUI mdGUI;
	public final int currentBuild;
	
	// A system property can replace the update server's folder (e.g. a local stand-in); read at each check.
	private static String updaterURL() { return System.getProperty("pelnovia.updater_url", "https://vendor.example/app/md/updater/"); }
	

	public Updater(PelnoviaGUI mdGUI) {
		
		this.mdGUI = mdGUI;
		currentBuild = mdGUI.getMain().getBuild();
		
	}
	
	public enum UpdateOption {
		UNKNOWN,
		DONT_CHECK,
		STABLE,
		PREVIEWS;

		@Override
		public String toString() {
			MDStrings strings = MDStrings.getSingleton();
			return switch (this) {
				case DONT_CHECK -> strings.update_dont_check;
				case STABLE -> strings.stable_releases;
				case PREVIEWS -> strings.preview_releases;
				default -> "";
			};
		}

		public static UpdateOption optionFromPreferences(UserPreferences prefs) {
			String settingVal = prefs.getSetting("updater.check_version_at_startup");
			// A blank value means the user has never chosen. This is different from an explicit
			// false.
			if (StringUtils.isBlank(settingVal) )
				return UNKNOWN;
			boolean checkForUpdates = prefs.getBoolSetting("updater.check_version_at_startup", true);
			if ( ! checkForUpdates )
				return DONT_CHECK;
			String updateTrack = prefs.getSetting("updater.version_to_track", Updater.VERSION_PREF_STABLE);
			return updateTrack.equals(Updater.VERSION_PREF_PREVIEW) ? PREVIEWS : STABLE;
		}

		public void saveToPreferences(UserPreferences prefs) {
			switch (this) {
				case UNKNOWN:
					// Clearing the setting makes the next startup ask the user again.
					prefs.setSetting("updater.check_version_at_startup", (String) null);
					break;
				case DONT_CHECK:
					prefs.setSetting("updater.check_version_at_startup", false);
					break;
				case STABLE:
					prefs.setSetting("updater.check_version_at_startup", true);
					prefs.setSetting("updater.version_to_track", Updater.VERSION_PREF_STABLE);
					break;
				case PREVIEWS:
					prefs.setSetting("updater.check_version_at_startup", true);
					prefs.setSetting("updater.version_to_track", Updater.VERSION_PREF_PREVIEW);
					break;
			}
		}

	}

	
	/**
	 * If this preference has not yet been set, we ask the user if they want
	 * to check for updates.
	 */
	public void performStartupCheck() {

		UserPreferences prefs = mdGUI.getPreferences();
		UpdateOption updateOption = UpdateOption.optionFromPreferences(prefs);

		// if we don't yet know how to update, prompt the user for their update preference
		if ( updateOption == UpdateOption.UNKNOWN ) {
			MDStrings strings = MDStrings.getSingleton();
			Object answer = JOptionPane.showInputDialog(
					null,
					strings.check_for_updates_q +"\n",
					strings.check_for_updates,
					JOptionPane.WARNING_MESSAGE,
					mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"),
					new UpdateOption[]{
							UpdateOption.DONT_CHECK,
							UpdateOption.STABLE,
							UpdateOption.PREVIEWS
					},
					UpdateOption.STABLE
			);
			// Cancelling the prompt saves nothing, so the user is asked again on the next startup.
			if ( answer == null ) return;
			if ( ! (answer instanceof UpdateOption) ) return;
			updateOption = (UpdateOption) answer;

			updateOption.saveToPreferences(prefs);
			// Save the preferences here immediately to do the check in the future
			try {
				// Preferences are saved at once so the choice survives even if the app exits
				// before its normal save. A failed save is only logged.
				mdGUI.getMain().savePreferences();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// now if we know how to update, let's look at saved preferences
		switch ( updateOption ) {
			case UNKNOWN:
				return;
			case DONT_CHECK:
				return;
			case PREVIEWS:
			case STABLE:
				// Startup checks count as background checks. They are delayed, and they stay quiet
				// when there is no update.
				checkInfoAsynchronously(updateOption, true);
		}
	}


	/** This downloads the version info on another thread */
	void checkInfoAsynchronously(UpdateOption updateOption, boolean isBackgroundCheck) {
		Thread t = new Thread( new VersionInfoDownloader(updateOption, isBackgroundCheck));
		
		// the updater thread should execute only when the app is idle
		t.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, the thread never keeps the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}


	/**
	 * This method is invoked when the user presses an explicit "check for updates" button.
	 */
	public void checkForUpdatesNow() {

		// figure out from the startup preferences how we should update
		UserPreferences prefs = mdGUI.getPreferences();
		UpdateOption updateOption = UpdateOption.optionFromPreferences(prefs);
		// An explicit check still runs when startup checks are off or unset, and it uses the
		// stable track unless previews are chosen.
		checkInfoAsynchronously(updateOption == UpdateOption.PREVIEWS ? UpdateOption.PREVIEWS : UpdateOption.STABLE, false );
	}

	
	/** This method is called on the GUI thread with the result of the version download. */
	private synchronized void showUpdater( CurrentVersionStatus versionStatus ) {
		if ( updateWindow == null ) {
			updateWindow = new UpdateNotificationWindow(this, versionStatus);
			updateWindow.setVisible(true);
		} else {
			updateWindow.setVisible(true);
			updateWindow.toFront();
			updateWindow.requestFocus();
		}
	}

	
	private class VersionInfoDownloader implements Runnable {
		
		private final boolean isBackgroundCheck;
		private final UpdateOption updateOption;
		
		VersionInfoDownloader(UpdateOption updateOption, boolean isBackgroundCheck) {
			this.isBackgroundCheck = isBackgroundCheck;
			this.updateOption = updateOption;
		}
	
		@Override
		public void run() {
			if ( isBackgroundCheck ) {
				// Only background checks wait, so a manual check answers right away.
				try{
					// delay the thread a bit just for a little cpu help
					Thread.sleep(5000);
				} catch (Throwable t) {
					System.err.println("version info retriever delay was interrupted with error: "+t);
				}
			}
	
			boolean getPreviews = updateOption == UpdateOption.PREVIEWS;
			String infoURL = updaterURL() + ((getPreviews) ? "preview.dct" : "stable.dct");
            String sigURL = updaterURL() + ((getPreviews) ? "preview.sig" : "stable.sig");

			StreamTable info = new StreamTable();
            VersionInfo versionInfo=null;

            // Create a new HTTP client (consider reusing this if you make multiple requests)
            HttpClient client = HttpClient.newHttpClient();

            try {

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(infoURL))
                        .header("User-Agent", "Pelnovia 2024.4 (5253)")
                        .build();

                // Send the request and get the response
                HttpResponse<byte[]> response = client.send(request,
                        HttpResponse.BodyHandlers.ofByteArray());

                // Any status other than 200 ends the check with only a log entry, and the user
                // sees nothing, even on a manual check.
                if ( response.statusCode() != 200 ) {
                    AppDebug.ALL.log("Unable to check for updates: " + response.statusCode());
                    return;
                }

                byte[] encodedInfo = response.body();

                // transform this to a stream table
                info.readFrom(new ByteArrayInputStream(encodedInfo));

                // Next, we retrieve the signature file
                InputStream sigIn = new URL(sigURL).openStream();
                StreamTable sigInfo = new StreamTable();
                sigInfo.readFrom(sigIn);
                // The key_version names a bundled public key resource. A missing value falls back
                // to key "0".
                String keyID = sigInfo.getStr("key_version", "0");
                String keyResource = "/com/pelnovia/apps/md/etc/pubkeys/" + keyID + ".dict";
                PublicKey pubKey = KeyUtil.getPublicKey(keyResource);

                byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
                // now check the signature
                Signature sig = KeyUtil.getSignatureForKey(pubKey);
                sig.initVerify(pubKey);
                // The signature covers the exact downloaded bytes, so verification must use the
                // raw body and not the parsed table.
                sig.update(encodedInfo);
                // An info file with a bad signature is discarded, because the exception is caught
                // below and the check ends silently.
                if ( !sig.verify(signatureBytes) ) {
                    throw new SecurityException("Signature verification failed for updated info");
                }
                AppDebug.ALL.log("Update info received with successful signature verification");

                // at this point, we create the version info
                versionInfo = new VersionInfo(info);
                
            } catch (Throwable t) {
                System.err.println("Error checking for updates: "+t);
                t.printStackTrace(System.err);
                return;
            }

            // The GUI is touched only on the Swing event thread.
            SwingUtilities.invokeLater( new UpdaterDisplay( new CurrentVersionStatus( Updater.this,  mdGUI.getMain().getBuild(), versionInfo), isBackgroundCheck ) );
		}


		private class UpdaterDisplay implements Runnable {
			
			private CurrentVersionStatus info;
			private boolean isBackgroundCheck;
			
			UpdaterDisplay(CurrentVersionStatus info, boolean isBackgroundCheck) {
				this.info = info;
				this.isBackgroundCheck = isBackgroundCheck;
			}
			
			@Override
			public void run() {
				if ( info.needsAppUpdate() ) {
					// if the build we're suppressing is older, maybe display it
					UserPreferences prefs = mdGUI.getPreferences();
					// A suppressed build is only hinted at on the status bar during background
					// checks. An explicit check always opens the window.
					if ( info.getAvailableVersion().getLatestBuild() <= prefs.getIntSetting("updater.suppress_until_after", 0) && isBackgroundCheck ) {
						// we have an update, but the user isn't prompting for this (or previous) update
						// let's put it on the status bar
						String updateMsg = info.replaceVersionStrings(mdGUI.strings().update_available_msg);
						mdGUI.setStatus(updateMsg, 0.0);
					} else {
						showUpdater(info);
					}
				} else {
					AppDebug.ALL.log("Version info retrieved; we are up to date!");
					// if no update, we show the dialog if the user explicitly checked now
					if ( ! isBackgroundCheck ) {
						// A background check with no update stays silent.
						showUpdater(info);
					}
				}
			}
			
		}
	}

}
