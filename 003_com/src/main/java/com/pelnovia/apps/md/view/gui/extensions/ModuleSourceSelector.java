/*
 * The first pane of the add-extension wizard, offering a choice between downloading an extension
 * and installing it from a local file. When the wizard asks for the next pane, storeValues returns
 * a DownloadSelector for the download choice. For a file, it runs a file dialog, checks that the
 * chosen file is readable, registers the file with the wizard, and returns a ModuleInfoPane.
 * Cancelling or any failure gives null.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This is used when first creating the extension add wizard.  Asks the user whether they want to download or
 * install locally.
 */
class ModuleSourceSelector
    extends JPanel
    implements WizardPane
{
	private AddModuleWizard addModuleWizard;
	private PelnoviaGUI mdGUI;
	/**
	 * Both buttons share one ButtonGroup, with download selected at the start, so the two choices
	 * exclude each other.
	 */
	private JRadioButton downloadRadio, fileRadio;

	ModuleSourceSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		addModuleWizard = wizard;
		ButtonGroup bg = new ButtonGroup();
		bg.add(downloadRadio = new JRadioButton(mdGUI.getStr("ext_download"), true));
		bg.add(fileRadio = new JRadioButton(mdGUI.getStr("ext_from_file")));

		// y advances by one row for each component, so the description and the two options stack
		// in the order they are added.
		int y=0;
		add(new JTextPanel(mdGUI.getStr("add_ext_desc")),
			AwtUtil.getConstraints(0, y++, 1, 1, 2,
									1, true, false));
		add(Box.createVerticalStrut(18), AwtUtil.getConstraints(0, y++, 1, 1,
			2, 1, false, false));
		add(downloadRadio, AwtUtil.getConstraints(0, y++, 0, 0,
									1,
									1, true, false));
		add(new JTextPanel(mdGUI.getStr("ext_download_desc")),
			AwtUtil.getConstraints(0, y++, 1, 1, 2,
									1, true, true));
		add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 1, 1,
									2, 1, true, true));
		add(fileRadio, AwtUtil.getConstraints(0, y++, 0, 0,
									1, 1, true, false));
		add(new JTextPanel(mdGUI.getStr("ext_file_desc")),
			AwtUtil.getConstraints(0, y++, 1, 1, 2,
									1, true, true));
	}

	/**
	 * Next is enabled straight away, because one option is already selected.
	 */
	public void activated(Wizard wiz) {
		wiz.setNextButtonEnabled(true);
	}

	public WizardPane storeValues() {
		if( downloadRadio.isSelected() ) {
			return new DownloadSelector(addModuleWizard, mdGUI);
		} else if( fileRadio.isSelected() ) {
			return selectFile();
		}
		return null;
	}

	private WizardPane selectFile() {
		// selected file for install
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		System.err.println("parent: " + addModuleWizard.wizard);
		FileDialog fwin = new MDFileDialog(addModuleWizard.wizard, mdGUI.getStr("choose_ext_file"), FileDialog.LOAD);
		// The last directory used is stored under gen.last_ext_file_dir. It is updated only after
		// the user has actually picked a file.
		String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
		if( lastDirectory != null ) {
			fwin.setDirectory(lastDirectory);
		}
		fwin.setVisible(true);
		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// The dialog returns null for both when the user cancels.
		if (fileName == null || dirName == null) {
			return null;
		}
		prefs.setSetting("gen.last_ext_file_dir", dirName);
		File moduleFile = new File(dirName, fileName);

		// make sure the file is readable!
		try {
			// Any exception from the existence or permission check is reported, and no pane
			// follows.
			if( !moduleFile.exists() || !moduleFile.canRead() ) {
				mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file")+": "+moduleFile.getPath());
				return null;
			}
		} catch (Exception e) {
			mdGUI.reportError(e);
			return null;
		}

		// The ID is guessed from the file itself and passed to the wizard along with the file. A
		// false result from setModuleFile means no next pane.
		String moduleID = ModuleLoader.guessModuleIDFromFile(moduleFile);

		try {
			if( !addModuleWizard.setModuleFile(moduleID, moduleFile, false) ) {
				return null;
			}

			return new ModuleInfoPane(addModuleWizard, mdGUI);
		} catch (Throwable t) {
			mdGUI.showErrorMessage(mdGUI.getStr("error_module_name"));
			return null;
		}
	}

	public void goneAway() {}

	public boolean isLastPane() {
		return false;
	}

	public JComponent getPanel() {
		return this;
	}
}
