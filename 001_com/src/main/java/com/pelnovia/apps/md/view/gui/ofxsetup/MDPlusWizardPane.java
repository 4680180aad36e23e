package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A Wizard pane that asks the user for info to create a MD+ service
 * and then go perform the actual setup tasks. */
public class MDPlusWizardPane extends JPanel implements WizardPane {

  private final OFXSignupWizard signupWizard;
  private final PelnoviaGUI mdGUI;

  private MDPlusSetupPanel setupPanel;

  private Wizard wizard = null;

  public MDPlusWizardPane(OFXSignupWizard signupWizard) {
    super(new GridBagLayout());
    this.signupWizard = signupWizard;
    this.mdGUI = signupWizard.mdGUI;

    setupPanel = new MDPlusSetupPanel(signupWizard.mdGUI, signupWizard.getBook());
    add(setupPanel, GridC.getc(0,0).wxy(1,1).fillboth());
    // The listener fires on every state change of the setup panel, so Next tracks activation live;
    // before activated() runs the wizard is null and the call does nothing.
    setupPanel.addStateListener(evt -> {
      setNextButtonEnabled(setupPanel.getCurrentState() == MDPlus.SignupStatus.ACTIVATED);
    });
  }

  @Override
  public boolean isLastPane() {
    return false;
  }

  @Override
  public void goneAway() {
    setupPanel.cancelOperations();
  }

  /**
   * Called to fetch the JPanel for the wizard. */
  @Override public JComponent getPanel() { return this; }

  /**
   * Called when the pane is activated. */
  @Override
  public void activated(Wizard theWizard) {
    this.wizard = theWizard;
    // Uses the controller's status rather than the panel's, so a service activated earlier enables
    // Next immediately on re-entry.
    setNextButtonEnabled(mdGUI.getPlusController().getSignupStatus() == MDPlus.SignupStatus.ACTIVATED);
    setupPanel.updateButtons();
  }

  private void setNextButtonEnabled(boolean nextButtonEnabled) {
    if(wizard != null) {
      wizard.setNextButtonEnabled(nextButtonEnabled);
    }

  }

  @Override
  public synchronized WizardPane storeValues() {
    WizardPane nextPane;
    // Returning null keeps the wizard on this pane until activation succeeds.
    if(setupPanel.getCurrentState() == MDPlus.SignupStatus.ACTIVATED) {
      nextPane = new MDPlusAccountsWizardPane(signupWizard);
    } else {
      // not activated yet, so stay on this pane
      nextPane = null;
    }
    return nextPane;
  }
}
