/*
 * Hosts an accounts panel built from the signup wizard's GUI as the wizard's final pane.
 * Activation records the wizard and enables its Next button. Storing values dismisses the wizard,
 * and the dialog going away cancels the panel's pending operations.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MDPlusAccountsWizardPane
  extends JPanel
  implements WizardPane
{
  private final PelnoviaGUI mdGUI;
  private final OFXSignupWizard signupWizard;
  private MDPlusAccountsPanel setupPanel;
  private Wizard wizard = null;
  
  public MDPlusAccountsWizardPane(OFXSignupWizard signupWizard) {
    super(new GridBagLayout());
    this.signupWizard = signupWizard;
    this.mdGUI = signupWizard.mdGUI;
    
    // The panel takes all spare space in the single GridBag cell, so it fills the whole pane.
    this.setupPanel = new MDPlusAccountsPanel(mdGUI);
    this.add(setupPanel,GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
  }
  
  public boolean isLastPane() {
      return true;
  }

  public void goneAway() {
    // this is called when the dialog is closing.
    // we'll immediately cancel any pending operations
    this.setupPanel.cancelOperations();
  }

  public JComponent getPanel() {
    return this;
  }

  /**
   * Keeps the wizard so that setNextButtonEnabled has a target; until this runs, that helper does
   * nothing.
   */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    setNextButtonEnabled(true);
  }

  /**
   * Returns this pane itself, and isLastPane reports true, so no further pane follows.
   */
  public synchronized WizardPane storeValues() {
    // we need to tell the Wizard to complete, so we hide the dialog
    wizard.goAway();
    return this;
  }

  private void setNextButtonEnabled(boolean val) {
    if (wizard != null) {
        wizard.setNextButtonEnabled(val);
    }
  }  
}
