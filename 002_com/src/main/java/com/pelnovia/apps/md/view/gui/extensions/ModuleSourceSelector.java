/*
 * First pane of the add-module wizard, where the user picks between downloading a module and
 * loading one from a local file. storeValues routes on the radio choice. For downloads it returns
 * a DownloadSelector. For files it opens a modal file dialog right away and returns a
 * ModuleInfoPane if the chosen file is readable and AddModuleWizard.setModuleFile accepts it. The
 * chosen directory is kept in user preferences under the same key FileSelector uses.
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
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ModuleSourceSelector extends JPanel implements WizardPane {
  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;

  private JRadioButton downloadRadio;
  private JRadioButton fileRadio;

  ModuleSourceSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    this.addModuleWizard = wizard;

    // The group makes the two radios exclusive, and download starts selected, so one of them stays
    // selected unless the selection is changed in code.
    ButtonGroup bg = new ButtonGroup();
    bg.add(downloadRadio = new JRadioButton(mdGUI.getStr("ext_download"), true));
    bg.add(fileRadio = new JRadioButton(mdGUI.getStr("ext_from_file")));

    int y=0;

    add(new JTextPanel(mdGUI.getStr("add_ext_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, false));

    add(Box.createVerticalStrut(18),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, false, false));

    add(downloadRadio,
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, false));
    add(new JTextPanel(mdGUI.getStr("ext_download_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));

    add(new JLabel(" "),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));

    add(fileRadio,
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, false));
    add(new JTextPanel(mdGUI.getStr("ext_file_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
  }

  public void activated(Wizard wiz) {
    // we don't need any information from the user
    wiz.setNextButtonEnabled(true);
  }

  public WizardPane storeValues() {
    if (downloadRadio.isSelected()) {
      return new DownloadSelector(addModuleWizard, mdGUI);
    } else if (fileRadio.isSelected()) {
      return selectFile();
    }
    // Reached only when neither radio is selected, in which case no pane is returned.
    return null;
  }

  private WizardPane selectFile() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();

    System.err.println("parent: "+addModuleWizard.wizard);
    // The dialog is owned by the wizard's window; FileDialog is modal, so setVisible below blocks
    // until the user picks or cancels.
    FileDialog fwin = new FileDialog(addModuleWizard.wizard,
                                     mdGUI.getStr("choose_ext_file"),
                                     FileDialog.LOAD);
    String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
    if (lastDirectory != null) {
      fwin.setDirectory(lastDirectory);
    }

    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName == null || dirName == null) {
      return null;
    }
    // The directory is saved before the file is checked, so even an unreadable choice becomes the
    // starting directory next time.
    prefs.setSetting("gen.last_ext_file_dir", dirName);

    File moduleFile = new File(dirName, fileName);

    // find out what file we're supposed to open
    try {
      if (!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file") + ": " +
                               moduleFile.getPath());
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
      if (!addModuleWizard.setModuleFile(moduleID, moduleFile, false)) {
        return null;
      }
      return new ModuleInfoPane(addModuleWizard, mdGUI);
    } catch (Throwable e) {
      mdGUI.showErrorMessage(mdGUI.getStr("error_module_name"));
      return null;
    }
  }

  public JComponent getPanel()    { return this; }
  public boolean    isLastPane()  { return false; }
  public void       goneAway()    {}
}
