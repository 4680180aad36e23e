/*
 * Lets the user name a module file in the add-module wizard, either by typing a path or by picking
 * one from a file dialog, and turns that file into the next pane. The choose button's handler
 * fills the text field and remembers the chosen directory in user preferences. storeValues later
 * reads the field, checks the file, guesses a module ID with ModuleLoader and hands both to
 * AddModuleWizard.setModuleFile. When that succeeds it returns a ModuleInfoPane; every failure
 * returns null instead.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class FileSelector extends JPanel implements WizardPane, ActionListener {
  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;
  private Wizard wizard = null;

  private JTextField fileField;
  private JButton chooseFileButton;

  FileSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    addModuleWizard = wizard;

    fileField = new JTextField("", 25);
    chooseFileButton = new JButton(mdGUI.getStr("choose_file"));

    add(new JTextPanel(mdGUI.getStr("ext_selectfile_desc")),
        AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));

    add(new JLabel(" "),
        AwtUtil.getConstraints(0, 1, 1, 0, 2, 1, true, true));
    add(fileField,
        AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, false));
    add(chooseFileButton,
        AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, false));

    chooseFileButton.addActionListener(this);
  }

  public void activated(Wizard wiz) {
    wizard = wiz;
    // Next is enabled at once because the path is only checked when storeValues runs.
    wizard.setNextButtonEnabled(true);
  }

  public WizardPane storeValues() {
    // find out what file we're supposed to open
    File moduleFile = null;
    try {
      moduleFile = new File(fileField.getText().trim());
      if (!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file") + ": " + moduleFile);
        return null;
      }
    } catch (Exception e) {
      mdGUI.reportError(e);
      return null;
    }

    // first, try to guess the ID from the filename
    String moduleID = ModuleLoader.guessModuleIDFromFile(moduleFile);

    // now try to create a module from this file
    try {
      // A false result returns null with no message from this pane.
      if (!addModuleWizard.setModuleFile(moduleID, moduleFile, false)) {
        return null;
      }
      return new ModuleInfoPane(addModuleWizard, mdGUI);
    } catch (Throwable e) {
      mdGUI.reportError(e);
      return null;
    }
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == chooseFileButton) {
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      FileDialog fwin = new FileDialog((Frame)null, mdGUI.getStr("choose_ext_file"),
                                       FileDialog.LOAD);
      // The preference key is shared with ModuleSourceSelector, so both dialogs open in the last
      // directory either one used.
      String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
      if (lastDirectory != null) {
        fwin.setDirectory(lastDirectory);
      }

      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      // Cancelling leaves getFile null, and the field and the saved directory stay as they were.
      if (fileName == null || dirName == null) {
        return;
      }
      fileField.setText(new File(dirName, fileName).getAbsolutePath());
      prefs.setSetting("gen.last_ext_file_dir", dirName);
    }
  }

  public JComponent getPanel() {
    return this;
  }

  public boolean isLastPane() {
    return false;
  }

  public void goneAway() {}
}
