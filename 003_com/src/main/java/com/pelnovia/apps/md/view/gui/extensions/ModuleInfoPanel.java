/*
 * A Swing panel that shows one extension's name, version and vendor line, and description, with
 * buttons to install or upgrade it and to uninstall it. setModuleInfo fills the labels from the
 * offered metadata, or from the installed module, and picks the install button's label. Clicking
 * install calls install(), which shows the progress bar and hands this object to the background
 * thread. run() then downloads the module into a temporary file, restores the button, and posts
 * installFromFile to the AWT thread. setConfirmationInfo turns the panel into a plain summary with
 * a header and no buttons.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class ModuleInfoPanel
    extends JPanel
    implements ActionListener, Runnable
{
    /**
     * Callback type for being told that the status of the extension described by a ModuleMetaData
     * has changed.
     */
    public interface Listener {
      void extensionStatusChanged(ModuleMetaData theData);
    }

	private PelnoviaGUI mdGUI;
	private ExtensionsWindow extensionsManager;

	private JLabel headerLabel, titleLabel, infoLabel;
	private JTextArea descriptionArea;

	private JButton installButton, uninstallButton;
	private JProgressBar progressBar;

	// holds information about the selected extension
	private ModuleMetaData extInfo;
	// holds info about the existing installation of a module
	private FeatureModule existingMod;

	private File extensionFile = null;

	/**
	 * Set to true by setModuleInfo when the offered build is newer or the caller flags an update.
	 * isUpgrade() exposes it, and it decides the install button's label.
	 */
	private boolean isUpgrade = false;
	private boolean isInstalled = false;

	/**
	 * Remembers the label chosen by setModuleInfo, so that run() can put it back after install()
	 * has replaced it with the downloading text.
	 */
	private String installButtonLabel = "...";

	private JPanel buttonPanel = new JPanel(new GridBagLayout());
	private JPanel infoPanel = new JPanel(new GridBagLayout());

	ModuleInfoPanel(ExtensionsWindow extensionsWindow) {
		super(new GridBagLayout());
		mdGUI = (PelnoviaGUI)extensionsWindow.getPelnoviaGUI();
		extensionsManager = extensionsWindow;

		// The buttons sit in column 1 and the info panel in column 0. Only the info panel has
		// wx(1), so it takes all extra width.
		add(buttonPanel, GridC.getc(1, 0) . fillx() . insets(4,10,4,10) . north());

        // spacer, so that button isn't too small
        buttonPanel.add(Box.createHorizontalStrut(120), GridC.getc(0,0).fillx());

        // Shares cell (0,0) with the 120-wide strut above, so this column never gets narrower than
        // the strut.
        buttonPanel.add(installButton = new JButton(" "), GridC.getc(0,0).fillx());
        buttonPanel.add(uninstallButton = new JButton(mdGUI.getStr("ext_uninstall")),
                            GridC.getc(0,1).topInset(8).fillx());
        // The bar sits in row 2, under the uninstall button, and stays hidden until install()
        // runs.
        buttonPanel.add(progressBar = new JProgressBar(), GridC.getc(0,2).fillx());

		add(infoPanel, GridC.getc(0,0) . wx(1) . fillx() . north() . fillx());
		infoPanel.add(headerLabel = new JLabel(" "), GridC.getc(0,0) . fillx() . wx(0) . insets(4,10,4,10));
		infoPanel.add(titleLabel = new JLabel(" "), GridC.getc(0,1) . fillx() . wx(0) . insets(4,10,4,10));
		infoPanel.add(infoLabel = new JLabel(" "), GridC.getc(0,2) . fillx() . insets(0,10,4,10));
		infoPanel.add(descriptionArea = new JTextArea(3, 45), GridC.getc(0,3) . fillx() . wx(0) . insets(4,10,10,0));

		// A one-pixel bottom line separates panels stacked in a list. setConfirmationInfo swaps it
		// for an empty border.
		setBorder(BorderFactory.createMatteBorder(0,0,1,0,mdGUI.getColors().mainPanelBorderColor));
		installButton.putClientProperty("JButton.buttonType", "textured");
		installButton.addActionListener(this);
		uninstallButton.putClientProperty("JButton.buttonType", "textured");
		uninstallButton.addActionListener(this);
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);

		// The header is used only by the confirmation layout, which makes it visible.
		headerLabel.setVisible(false);

		descriptionArea.setEditable(false);
		descriptionArea.setBorder(null);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setOpaque(false);

		// All sizes derive from the label's default font. For example, a 13pt base gives a 15.6pt
		// bold title, a 10.4pt italic info line and an 11.7pt description.
		Font baseFont = titleLabel.getFont().deriveFont(Font.PLAIN);
		float baseSize = baseFont.getSize2D();

		// size the fonts for the various UI elements
		titleLabel.setFont(baseFont.deriveFont(Font.BOLD).deriveFont(baseSize*1.2f));
		infoLabel.setFont(baseFont.deriveFont(Font.ITALIC).deriveFont(baseSize*0.8f));
		infoLabel.setForeground(mdGUI.getColors().defaultTextForeground);
		descriptionArea.setFont(baseFont.deriveFont(baseSize*0.9f));
		descriptionArea.setForeground(mdGUI.getColors().defaultTextForeground);

        // Fixes the bar's preferred width at 90 and keeps its natural height.
        progressBar.setPreferredSize(new Dimension(90, progressBar.getPreferredSize().height));
	}

	/**
	 * Read back from the title label. It gives "Unknown" when setModuleInfo got neither metadata
	 * nor module, and " " before the first call.
	 */
	String getModuleName() {
		return titleLabel.getText();
	}

	boolean isUpgrade() {
		return isUpgrade;
	}

	/**
	 * The isUpdate flag forces upgrade mode whatever the builds are. For example, installed build
	 * 100 against offered build 120 enables the "upgrade" button, and the info line reads "v120
	 * (<installed text>: v100) - Vendor".
	 */
	void setModuleInfo(ModuleMetaData extInfo, FeatureModule existingMod, boolean isUpdate) {
		this.extInfo = extInfo;
		this.existingMod = existingMod;
		isInstalled = (existingMod != null);

		// check to see whether this is an upgrade
		if( (extInfo != null && existingMod != null &&
				(existingMod.getBuild() < extInfo.getBuild())) || isUpdate) {
			isUpgrade = true;
		}
		// Upgrade takes precedence over installed, so an installed module with a newer build stays
		// clickable.
		if( isUpgrade ) {
			installButton.setText(installButtonLabel = mdGUI.getStr("ext_upgrade"));
			installButton.setEnabled(true);
		} else if( isInstalled ) {
			installButton.setText(installButtonLabel = mdGUI.getStr("ext_installed"));
			installButton.setEnabled(false);
		} else {
			installButton.setText(installButtonLabel = mdGUI.getStr("ext_install"));
			installButton.setEnabled(true);
		}

		if( isInstalled ) {
			uninstallButton.setVisible(true);
		} else {
			uninstallButton.setVisible(false);
		}

		// If both arguments are null, only the title changes, and the info and description keep
		// their previous text.
		String titleString = "Unknown";

		if(extInfo != null) {
			titleString = extInfo.getModuleName();

			StringBuilder sb = new StringBuilder();
			long extBuild = extInfo.getBuild();
			sb.append("v").append(extBuild);
			// The installed build is shown only when it differs from the offered build, whether it
			// is older or newer.
			if( existingMod != null &&
					existingMod.getBuild() != extInfo.getBuild() ) {
				sb.append(" (")
							.append(mdGUI.getStr("ext_installed"))
							.append(": v")
							.append(existingMod.getBuild())
							.append(")");
			}
			String vendor = extInfo.getVendor();
			if( vendor != null && vendor.trim().length() > 0 ) {
				if( sb.length() > 0 ) {
					sb.append(" - ");
				}
				sb.append(vendor);
			}
			infoLabel.setText(sb.toString());
			setDescriptionText(extInfo.getDescription());

		} else if(existingMod != null) {
			titleString = existingMod.getName();

			StringBuilder sb = new StringBuilder();
			sb.append("v").append(existingMod.getBuild());
			String vendor = existingMod.getVendor();
			if( vendor != null && vendor.trim().length() > 0 ) {
				if( sb.length() > 0 ) {
					sb.append(" - ");
				}
				sb.append(vendor);
			}
			infoLabel.setText(sb.toString());
			setDescriptionText(existingMod.getDescription());
		}

		titleLabel.setText(titleString);
		// Re-runs layout, since the new label texts can change the preferred sizes.
		this.validate();
	}

	/**
	 * Spaces become &nbsp; and angle brackets become entities. For example, "a <b>" becomes
	 * "a&nbsp;&lt;b&gt;". The index skips past the inserted text so it is not scanned again. Blank
	 * input gives a single "&nbsp;".
	 */
	private String htmlify(String str) {
		if( str.trim().length() <= 0 ) {
			return "&nbsp;";
		}
		StringBuilder sb = new StringBuilder(str);
		for(int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if( ch == ' ') {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "nbsp;");
				i += "nbsp;".length();
			} else if( ch == '<' ) {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "lt;");
				i += "lt;".length();
			} else if( ch == '>' ) {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "gt;");
				i += "gt;".length();
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the title and info line the same way as the installed-module branch of setModuleInfo,
	 * with no build comparison. It also hides both buttons and their panel and shows
	 * confirmationText as a header.
	 */
	public void setConfirmationInfo(FeatureModule newModule, String confirmationText) {
		setBorder(BorderFactory.createEmptyBorder());
		headerLabel.setText(confirmationText);
		headerLabel.setVisible(true);
		installButton.setVisible(false);
		uninstallButton.setVisible(false);
		buttonPanel.setVisible(false);
		titleLabel.setText(newModule.getName());
		StringBuilder sb = new StringBuilder();
		sb.append("v").append(newModule.getBuild());
		String vendor = newModule.getVendor();
		if( vendor != null && vendor.trim().length() > 0 ) {
			if( sb.length() > 0 ) {
				sb.append(" - ");
			}
			sb.append(vendor);
		}
		infoLabel.setText(sb.toString());
		setDescriptionText(newModule.getDescription());
	}

	private void setDescriptionText(String description) {
		descriptionArea.setText(description);
	}

	/**
	 * Called from the button click. Disabling the button stops a second download from starting
	 * while one runs. The finally block in run() re-enables it.
	 */
	public void install() {
		installButton.setText(mdGUI.getStr("ext_downloading"));
		installButton.setEnabled(false);
		progressBar.setVisible(true);
		progressBar.setIndeterminate(true);

		// begin downloading the file this is done in a background thread
		mdGUI.getMain().getBackgroundThread().runOnBackgroundThread( this );
	}

	public void actionPerformed(ActionEvent evt) {
		if( evt.getSource() == installButton ) {
			install();
		} else if( evt.getSource() == uninstallButton ) {
			// we should uninstall the extension
			try {
				// Any failure is reported, and the window is still told below that the extension
				// was uninstalled.
				mdGUI.getMain().uninstallModule(existingMod);
			} catch (Exception e) {
				mdGUI.reportError(e);
			}
			extensionsManager.extensionWasUninstalled(extInfo, existingMod);
		}
	}

	/**
	 * Runs on the background thread started by install(). A failure is reported, and the install
	 * step is skipped.
	 */
	public void run() {
		File tempFile = null;
		try {
			URL url = new URL(extInfo.getModuleDownloadURL());

			// Takes the last path segment and cuts it at the first dot. For example,
			// "/ext/foo.v2.mxt" gives "foo", which becomes the temp file's prefix.
			String fileName = url.getFile();
			int slashIdx = fileName.lastIndexOf('/');
			if(slashIdx >= 0) {
				fileName = fileName.substring(slashIdx + 1);
			}
			int dotIdx = fileName.indexOf('.');

			String baseFileName = fileName;
			if(dotIdx >= 0) {
				baseFileName = fileName.substring(0, dotIdx);
			}

			// get the HTTP connection - this returns immediately
			// due to how HTTPUrlConnections work
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// check for a valid response status
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new MDException("download_ext_error");
			}

			// grab the bytes via the input stream, and output them to the temporary file
			InputStream netIn = conn.getInputStream();
			// Content length is -1 when the server does not send it.
			int contentLength = conn.getContentLength();
			tempFile = File.createTempFile(baseFileName, ".tmp", Common.getTemporaryDirectory());
			// Marks the temporary file for deletion when the JVM exits, so it does not outlive the
			// session.
			tempFile.deleteOnExit();

			FileOutputStream tempOut = new FileOutputStream(tempFile);

			// n counts the bytes written. With a declared length of 2500 and full reads, the loop
			// writes 1024, 1024 and then 452 bytes, and stops once n reaches 2500.
			int n = 0;
			int r = 0;
			byte[] buf = new byte[1024];
			// an unknown content length (-1) means read until the end of the stream
			while ((contentLength < 0 || n < contentLength) && ((r = netIn.read(buf, 0, buf.length)) >= 0)) {
				tempOut.write(buf, 0, r);
				n += r;
			}
			try {
				// Flushes the file to disk before it is installed. A sync failure is ignored.
				tempOut.getFD().sync();
			} catch (Exception e) {
			}
			tempOut.close();
			try {
				netIn.close();
			} catch (Exception e) {
			}
		} catch (final Throwable error) {
			// The error is reported on the event thread. The return skips the install, but the
			// finally block still runs first.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mdGUI.reportError(error);
				}
			});
            return;
		} finally {
			// Runs on both success and failure, putting back the label saved in
			// installButtonLabel.
			progressBar.setVisible(false);
			installButton.setEnabled(true);
			installButton.setText(installButtonLabel);
		}

		// we must do this in the AWT thread, so get on it.
		final File extTempFile = tempFile;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				extensionsManager.installFromFile(extTempFile, extInfo.getModuleID());
			}
		});
	}
}
