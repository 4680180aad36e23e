/*
 * Holds the state shared by the add-module wizard's panes: the chosen module ID, its file, the
 * loaded FeatureModule and whether verification applies. It opens a Wizard at a source-selection
 * pane, or straight at a ModuleInfoPane when a file is supplied and accepted. setModuleFile loads
 * the file through Main, and on a bad signature asks the user whether to load it unverified.
 * installModule then installs the same file using the verify flag that loading left behind.
 * cleanup deletes the file only when it was marked temporary.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;

import java.awt.Frame;
import java.io.File;

public class AddModuleWizard {

	PelnoviaGUI mdGUI;
	Wizard wizard;

	private String moduleID = null;
	private File tempModuleFile = null;
	private boolean deleteFileWhenDone = false;
	private boolean verifyModule = true;
	private FeatureModule module = null;

	public AddModuleWizard(Frame parentFrame, PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;

		wizard = new Wizard(parentFrame, mdGUI,
				mdGUI.getStr("add_module"),
				new ModuleSourceSelector(this, mdGUI),
				false);
		wizard.setSize(650,450);
	}


	public AddModuleWizard(Frame parentFrame, PelnoviaGUI mdGUI, ModuleMetaData metaData, File tempFile) throws Exception {
		this.mdGUI = mdGUI;
		// A declined bad-signature prompt returns false, so the temporary file is deleted and the
		// wizard falls back to choosing a source.
		boolean accepted = setModuleFile(metaData.getModuleID(), tempFile, true);
		if (!accepted)
			cleanup();
		wizard = new Wizard(parentFrame, mdGUI,
				mdGUI.getStr("add_module"),
				accepted ? new ModuleInfoPane(this, mdGUI) : new ModuleSourceSelector(this, mdGUI),
				false);
		wizard.setSize(650,450);
	}


	synchronized boolean setModuleFile(String moduleID, File moduleFile, boolean isTemporary) throws Exception {
		this.moduleID = moduleID;
		this.tempModuleFile = moduleFile;
		this.deleteFileWhenDone = isTemporary;
		// Cleared first, so getModule returns null when loading throws anything other than a
		// bad-signature error.
		this.module = null;

		try {
			verifyModule = true;
			this.module = mdGUI.getMain().getExternalFeatureModule(moduleID, moduleFile, true);
			return true;
		} catch (MDException e) {
			// check for signature error
			if (e.getCode()==MDException.BAD_SIGNATURE) {
				SignatureWarningWindow win = new SignatureWarningWindow(mdGUI, wizard);
				win.setVisible(true);
				if (win.shouldLoadAnyway()) {
					System.err.println("LOADING EXTENSION WITH INVALID SIGNATURE!");
					this.module = mdGUI.getMain().getExternalFeatureModule(moduleID, moduleFile, false);
					// Remembered so that installModule also skips verification for this file.
					verifyModule = false;
					System.err.println("DONE LOADING EXTENSION WITH INVALID SIGNATURE!");
					return true;
				} else
					return false;
			} else
				throw e;
		}
	}


	FeatureModule getModule() {
		return module;
	}


	File getModuleFile() {
		return tempModuleFile;
	}


	String getModuleID() {
		return moduleID;
	}


	void installModule() throws Exception {
		Main main = mdGUI.getMain();
		main.installModule(tempModuleFile, moduleID, verifyModule);
	}


	/**
	 * Without the temporary flag the caller's file is never deleted.
	 */
	synchronized void cleanup() throws Exception {
		if (deleteFileWhenDone && tempModuleFile!=null) {
			tempModuleFile.delete();
		}
	}


	public void doIt() {
		wizard.setVisible(true);
	}


}
