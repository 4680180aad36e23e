/*
 * Lets the user pick the local bank, credit card or investment account to link to the chosen
 * online service, and records that account on the signup wizard. activated preselects the wizard's
 * stored account, or else the first matching one. storeValues then chooses the next pane from the
 * service. That is an online-account list when the service offers signup accounts and they can be
 * fetched, or an account-details pane when it offers none, and the pane it builds is cached.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OFXChooseAcctPanel
  extends JPanel
  implements WizardPane
{
  private Wizard wizard = null;
  private OFXSignupWizard ofxWizard;
  private AccountSelector acctChoice;
  private PelnoviaGUI mdGUI;

  public OFXChooseAcctPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz)
  {
    super(new GridBagLayout());
    mdGUI = mdcGUI;
    ofxWizard = wiz;

    // Only these three account types are offered, and a null account never matches; each account
    // is listed by its full name.
    AcctFilter acctSearch = new AcctFilter() {
      @Override
      public boolean matches(Account acct) {
        if(acct == null) return false;
        switch(acct.getAccountType()) {
            case BANK: case CREDIT_CARD: case INVESTMENT: return true;
            default: return false;
        }
      }

      @Override
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    };

    acctChoice = new AccountSelector(mdGUI,
                                     mdGUI.getMain().getCurrentAccount(),
                                     acctSearch,
                                     ofxWizard.getAccount());
    acctChoice.setTypeable(false);
    JButton newAcctButton = new JButton(mdGUI.getStr("new_account"));
  
    add(new JLabel(mdGUI.getStr("account")+": "),
      GridC.getc(1,1).label().wx(1));
    add(acctChoice, GridC.getc(2,1).field());
    add(Box.createVerticalStrut(24), GridC.getc(2, 2));

    newAcctButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            addNewAcct();
          }
        });
      }
    });
  }

  public void goneAway() {
    acctChoice.goneAway();
  }

  public void setSelectedAccount(Account acct) {
    acctChoice.setSelectedAccount(acct);
  }

  private synchronized void addNewAcct() {
    mdGUI.showErrorMessage("Cannot create a new account just yet...");
  }

  public void activated(Wizard wizard) {
    this.wizard = wizard;
    Account defaultAccount = ofxWizard.getAccount();
    if(defaultAccount == null) {
      acctChoice.selectFirstAccount();
    }
    else {
      acctChoice.setSelectedAccount(defaultAccount);
    }
    // Next is enabled only when the selector ends up holding an account.
    wizard.setNextButtonEnabled(acctChoice.getSelectedAccount() != null);
  }

  public boolean isLastPane() { return false; }
  public JComponent getPanel() { return this; }

  /**
   * The pane built by the first successful storeValues call. Later calls return it directly
   * without asking the service again, even if a different account is chosen.
   */
  private WizardPane nextPane = null;

  /**
   * The selection is stored on the wizard before anything else, so the account is recorded even
   * when the cached pane is returned.
   */
  public WizardPane storeValues() {
    Account acct = acctChoice.getSelectedAccount();
    if (Main.DEBUG) System.err.println("selected account: "+acct);
    if(acct == null) return null;
    ofxWizard.setAccount(acct);

    if(nextPane != null) {
      return nextPane;
    }

    OnlineService service = ofxWizard.getCurrentService();


    if(service.getSignupAcctsAvail()) {
      // Next is turned off while the available accounts are fetched, and turned back on whichever
      // way the fetch ends.
      wizard.setNextButtonEnabled(false);
      if(mdGUI.getOnlineManager().updateAvailableAccounts(service)) {
        System.err.println("accounts are available!");
        wizard.setNextButtonEnabled(true);
        return nextPane = new OFXChooseOLAcctPanel(mdGUI, ofxWizard);
      }
      else {
        System.err.println("no accounts are available");
        wizard.setNextButtonEnabled(true);
        // A failed fetch is not cached, so the next storeValues call tries again.
        return null;
      }
    }
    else {
      return nextPane = new OFXAcctInfoPanel(mdGUI, ofxWizard);
    }
  }
}
