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

/**
 * A wizard panel for choosing a module file.
 */
class FileSelector extends JPanel implements WizardPane, ActionListener {

  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;
  private Wizard wizard = null;

  private JTextField fileField;
  private JButton chooseFileButton;

  /**
   * Constructs this pane.
   */
  FileSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = wizard;

    fileField = new JTextField("", 25);
    chooseFileButton = new JButton(mdGUI.getStr("choose_file"));

    // Do the layout
    add(new JTextPanel(mdGUI.getStr("ext_selectfile_desc")),        AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));
    add(new JLabel(" "),                                            AwtUtil.getConstraints(0, 1, 1, 0, 2, 1, true, true));
    add(fileField,                                                  AwtUtil.getConstraints(0, 2, 1, 0, 1, 1, true, false));
    add(chooseFileButton,                                           AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, false));

    // Add listeners so we can respond properly
    chooseFileButton.addActionListener(this);
  }

  /**
   * @return this panel
   */
  public JComponent getPanel() {
    return this;
  }

  /**
   * See if this is the last page or not
   */
  public boolean isLastPane() {
    return false;
  }

  /**
   * Called when this pane becomes active. Common clients
   * will keep a reference to the Wizard so they can manipulate
   * the Next/Cancel/Previous buttons
   */
  public void activated(Wizard wiz) {
    wizard = wiz;
    // Next is always enabled here, and the file is only validated when the user leaves the pane in
    // storeValues.
    wizard.setNextButtonEnabled(true);
  }

  /**
   * This pane is being deactivated by user interaction going to the next or
   * previous pane. Do all validation. If the values are invalid then
   * return null, otherwise return the next WizardPane.
   */
  public WizardPane storeValues() {
    // Fetch the specified file
    File moduleFile = null;
    try {
      // The field is trimmed before use, so surrounding spaces in a typed path are ignored. An
      // empty field resolves to a path that fails the exists check.
      moduleFile = new File(fileField.getText().trim());
      if (!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file")+": "+moduleFile);
        return null;
      }
    } catch (Exception e) {
      mdGUI.reportError(e);
      return null;
    }

    // Try to get the module ID from the module, and name it
    String moduleID = ModuleLoader.guessModuleIDFromFile(moduleFile);
    try {
      // A false result from the wizard keeps the user on this pane, and so does any Throwable,
      // which is reported first.
      if (!addModuleWizard.setModuleFile(moduleID, moduleFile, false))
        return null;
    } catch (Throwable e) {
      mdGUI.reportError(e);
      return null;
    }

    // A new info pane is built on each successful pass, so going back and forward again reloads
    // the chosen file.
    return new ModuleInfoPane(addModuleWizard, mdGUI);
  }

  public void goneAway() {
  }

  /** The user clicked on the button to pick a file. */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == chooseFileButton) {
      // Get the directory to start in
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      // Unlike the extensions window, this dialog has no parent frame. It shares the same
      // last-directory preference key, so both file choosers open in the same folder.
      FileDialog fwin = new MDFileDialog((Frame)null, mdGUI.getStr("choose_ext_file"), FileDialog.LOAD);
      String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
      if (lastDirectory != null) {
        fwin.setDirectory(lastDirectory);
      }
      fwin.setVisible(true);

      // If the user didn't choose a valid file, then return
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if ((fileName == null) || (dirName == null)) {
        return;
      }

      // Put the selected file into the text field
      fileField.setText(new File(dirName, fileName).getAbsolutePath());

      // Cache the directory chosen for next time
      prefs.setSetting("gen.last_ext_file_dir", dirName);
    }
  }

}
