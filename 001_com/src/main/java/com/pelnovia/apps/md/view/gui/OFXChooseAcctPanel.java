/*
 * Wizard pane where the user picks a bank or credit-card account for OFX signup. activated enables
 * Next from the current selection and restores any account already held by the shared
 * OFXSignupWizard. storeValues writes the selected account into that wizard and returns an
 * OFXAcctInfoPanel, created once and reused. The New Account button only reports that a new
 * account cannot be created.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OFXChooseAcctPanel extends JPanel implements WizardPane {
  private Wizard        wizard;
  private OFXSignupWizard ofxWizard;

  private AccountChoice acctChoice;
  private PelnoviaGUI mdGUI;
  private WizardPane	nextPane;

  public void goneAway() {
    acctChoice.goneAway();
  }

  public void setSelectedAccount(Account acct) {
    acctChoice.setSelectedAccount(acct);
  }

  synchronized  final void addNewAcct() {
    mdGUI.showErrorMessage("Cannot create a new account just yet...");
  }

  /**
   * Next is enabled from the selection before the wizard's account is restored, so it reflects the
   * list's current choice rather than the restored one.
   */
  public void activated(Wizard w) {
    boolean selection;

    wizard = w;

    selection = false;
    if (acctChoice.getItemCount() > 0 && acctChoice.getSelectedItem() != null) {
      selection = true;
    }
    wizard.setNextButtonEnabled(selection);

    Account acct = ofxWizard.getAccount();
    if (acct != null)
      acctChoice.setSelectedAccount(acct);
  }

  public boolean isLastPane() { return false; }

  public JComponent getPanel() { return this; }

  /**
   * Returns null without touching the wizard when nothing is selected.
   */
  public WizardPane storeValues() {
    Account	acct = acctChoice.getSelectedAccount();
    if (acct == null)
      return null;

    ofxWizard.setAccount(acct);
    // The reused next pane holds the same OFXSignupWizard, so its activated reads the account set
    // just above.
    if (nextPane == null)
      nextPane = new OFXAcctInfoPanel(mdGUI, ofxWizard);
    return nextPane;
  }

  private final void initState() {
    nextPane = null;
  }

  public OFXChooseAcctPanel(PelnoviaGUI theGUI, OFXSignupWizard theOFXWizard) {
    super(new GridBagLayout());

    initState();

    mdGUI     = theGUI;
    ofxWizard = theOFXWizard;

    acctChoice =
      new AccountChoice(mdGUI.getMain().getCurrentAccount(), mdGUI);
    acctChoice.setShowBankAccounts(true);
    acctChoice.setShowCreditCardAccounts(true);
    // Shows only bank and credit-card accounts and preselects the default, which activated may
    // later replace with the wizard's account.
    acctChoice.selectDefaultAccount();

    JButton  addAcctButton
      = new JButton(mdGUI.getResources().getString("new_account"));

    add(new JLabel(mdGUI.getResources().getString("account") + ": ", 
                   SwingConstants.RIGHT),
        com.pelnovia.awt.AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, false));
    add(acctChoice,
        com.pelnovia.awt.AwtUtil.getConstraints(2, 1, 1, 0, 1, 1, false, false));

    add(new JLabel(" "), com.pelnovia.awt.AwtUtil.getConstraints(2, 2, 1, 0, 1, 1, false, false));
    add(addAcctButton, com.pelnovia.awt.AwtUtil.getConstraints(2, 3, 1, 0, 1, 1, false, false));
    // The handler defers addNewAcct with invokeLater, so the error message opens after the
    // button's event has finished.
    addAcctButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
	  public final void run() { addNewAcct(); }
	});
      }
    });
  }
}
