/*
 * Shows the name, build, vendor, vendor URL and description of the module that AddModuleWizard has
 * loaded, and installs it when the user confirms. The constructor lays out caption and value rows
 * once with empty values. activated refreshes them from the wizard each time the pane appears, so
 * the display follows whatever module the wizard currently holds. storeValues calls installModule
 * and, as the last pane, returns itself on success or null after showing the error.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class ModuleInfoPane extends JPanel implements WizardPane {
  private AddModuleWizard addModuleWizard;
  private Wizard wizard;
  private PelnoviaGUI mdGUI;

  private FeatureModule module = null;
  private String moduleID = null;

  private JLabel nameLabel;
  private JLabel vendorLabel;
  private JLabel vendorURLLabel;

  private JTextArea descArea;
  private JLabel buildLabel;

  ModuleInfoPane(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    this.addModuleWizard = wizard;

    // The description uses a read-only, unfocusable, borderless, transparent text area with word
    // wrap so it reads like a label yet can show several lines.
    descArea = new JTextArea("", 5, 40);
    descArea.setEditable(false);
    descArea.setRequestFocusEnabled(false);
    descArea.setBorder(null);
    descArea.setOpaque(false);
    descArea.setLineWrap(true);
    descArea.setWrapStyleWord(true);

    // y is the current grid row; the caption column uses it as is and the value column
    // post-increments it, so each caption and value share a row and the next pair moves down.
    int y=0;

    add(new JLabel(mdGUI.getStr("ext_info"), JLabel.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));

    add(new JLabel(UiUtil.getLabelText(mdGUI, "name"), JLabel.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(nameLabel = new JLabel("",JLabel.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    add(new JLabel(" ", JLabel.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));

    add(new JLabel(UiUtil.getLabelText(mdGUI, "build"), JLabel.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(buildLabel = new JLabel("",JLabel.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    add(new JLabel(" ", JLabel.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));

    add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor"), JLabel.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(vendorLabel = new JLabel("",JLabel.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    add(new JLabel(" ", JLabel.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));

    add(new JLabel(UiUtil.getLabelText(mdGUI, "vendor_url"), JLabel.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(vendorURLLabel = new JLabel("",JLabel.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    add(new JLabel(" ", JLabel.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));

    add(new JLabel(UiUtil.getLabelText(mdGUI, "desc"), JLabel.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(descArea,
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 2, true, true));

    // The last spacer row does not increment y since no row follows it.
    add(new JLabel(" ", JLabel.CENTER),
        AwtUtil.getConstraints(0, y, 1, 1, 2, 1, true, true));

    // the description area isn't a label, so give it the labels' font
    descArea.setFont(buildLabel.getFont());
  }

  public void activated(Wizard wiz) {
    wizard = wiz;

    moduleID = addModuleWizard.getModuleID();
    module = addModuleWizard.getModule();

    // With no module every field is blanked rather than keeping values from an earlier activation.
    nameLabel.setText(module == null ? "" : module.getDisplayName());
    vendorLabel.setText(module == null ? "" : module.getVendor());
    vendorURLLabel.setText(module == null ? "" : module.getVendorURL());
    // The build is converted with String.valueOf so it can be set as label text.
    buildLabel.setText(module == null ? "" : String.valueOf(module.getBuild()));
    descArea.setText(module == null ? "" : module.getDescription());

    // Next is enabled only when a module is present, so the user can only go on to the install
    // step with a loaded module.
    wizard.setNextButtonEnabled(module != null);
  }

  public WizardPane storeValues() {
    try {
      addModuleWizard.installModule();
    } catch (Exception e) {
      // Any exception from installModule is shown as the localized error word followed by the
      // exception's string form, and null is returned.
      mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
      return null;
    }
    return this;
  }

  public JComponent getPanel()    { return this; }

  public boolean isLastPane() { return true; }
  public void goneAway() {}
}
