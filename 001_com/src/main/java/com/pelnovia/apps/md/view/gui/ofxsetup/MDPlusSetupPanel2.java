/*
 * Middle pane of the plus signup wizard. It shows a message, a preparing note with an
 * indeterminate progress bar, and a button that passes signupURL to the platform helper to open.
 * On activation it records the wizard and disables Next. storeValues returns null and goneAway
 * does nothing.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/*
 * This pane is shown in the middle of the MDPlus Signup process.
 * Its button opens the signup page in the browser.
 */
public class MDPlusSetupPanel2 extends JPanel implements WizardPane {
  private final PelnoviaGUI mdGUI;
  private final OFXSignupWizard signupWizard;
  private Wizard wizard = null;

  private final JTextPanel messageField;
  private final JTextPanel progressField;
  private final MDAction signupAction;
  private final JProgressBar progressBar;
  
  /**
   * Read only by asyncFormProcessing in the shown code.
   */
  private boolean haveConfirmedEmail = false;
  private boolean haveCompletedOrder = false;
  
  /**
   * Handed as it stands to openURL when the button is pressed.
   */
  private String signupURL = null;
  
  public MDPlusSetupPanel2(OFXSignupWizard signupWizard) {
    super(new GridBagLayout());
    this.signupWizard = signupWizard;
    this.mdGUI = signupWizard.mdGUI;

    messageField = new JTextPanel(mdGUI.strings().mdplus_signup_message2);
    progressField = new JTextPanel(mdGUI.strings().mdplus_signup_preparing);
    progressBar = new JProgressBar(0,100);
    progressBar.setIndeterminate(true);
    signupAction = MDAction.make(mdGUI.strings().mdplus_signup_connect).callback((e) -> signupButtonPressed());

    add(messageField, GridC.getc(0,0).wx(1.0f).fillboth().bottomInset(16));
    add(progressField, GridC.getc(0,1).wx(1.0f).center().topInset(12).bottomInset(12));
    // Uses the same row as progressField, so the label and the bar share one GridBag cell; the bar
    // has no bottom inset.
    add(progressBar, GridC.getc(0,1).wx(1.0f).center().topInset(12));
    add(new JButton(this.signupAction), GridC.getc(0,2).wx(1.0f).center().topInset(12));
  }
  
  @Override
  public boolean isLastPane() {
    return false;
  }

  @Override
  public void goneAway() {
    
  }

  @Override
  public JComponent getPanel() {
    return this;
  }

  private void signupButtonPressed() {
    mdGUI.getMain().getPlatformHelper().openURL(signupURL);
  }
  
  private void asyncFormProcessing() {
    // wait until the email is confirmed
    for(;;) {
      if(haveConfirmedEmail)
        break;
    }
  }

  @Override
  public void activated(Wizard wizard) {
    // Stored so that setNextButtonEnabled can reach the wizard later.
    this.wizard = wizard;
    // Next stays disabled while this pane is active, so the Next button cannot move on from here.
    setNextButtonEnabled(false);
  }

  @Override
  public synchronized WizardPane storeValues() {
    return null;
  }

  /**
   * Does nothing if called before activated, since wizard is still null then.
   */
  private void setNextButtonEnabled(boolean val) {
    if (wizard != null) {
        wizard.setNextButtonEnabled(val);
    }
  }

}
