package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.OnlineConnectionMode;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OFXChooseOLAcctPanel extends JPanel implements com.pelnovia.apps.md.view.gui.WizardPane, ActionListener {

  private Wizard wizard;
  private OFXSignupWizard ofxWizard;

  private PelnoviaGUI mdGUI;

  private JComboBox accountChoice;
  private JComboBox bpAccountChoice;
  private Account localAccount = null;

  private JCheckBox billpayCB;
  private JCheckBox bankingCB;

  public OFXChooseOLAcctPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz)
  {
    super(new GridBagLayout());
    this.mdGUI = mdcGUI; this.ofxWizard = wiz;

    accountChoice = new JComboBox();
    bpAccountChoice = new JComboBox();

    billpayCB = new JCheckBox(mdGUI.getStr("ofx_billpayment"), true);
    bankingCB = new JCheckBox(mdGUI.getStr("ofx_olbanking"), true);

    int y = 0;
    add(new JLabel(mdGUI.getStr("choose_ol_account")), GridC.getc(0, y++).wxy(1.0f, 1.0f).colspan(2).fillboth().insets(0, 10, 10, 10));

    add(bankingCB, GridC.getc(0, y++).label().wx(1).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account")+":"), GridC.getc(0, y).label().insets(1,15,2,2));
    add(accountChoice, GridC.getc(1, y++).field());
    add(Box.createVerticalStrut(15), GridC.getc(1, y++));

    add(billpayCB, GridC.getc(0, y++).label().wx(1).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account")+":"), GridC.getc(0, y).label().insets(1,15,2,2));
    add(bpAccountChoice, GridC.getc(1, y++).field());
    add(Box.createVerticalStrut(10), GridC.getc(1, y++).wxy(1,1));

    accountChoice.addActionListener(this);

    bankingCB.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        accountChoice.setEnabled(bankingCB.isSelected());
      }
    });
    billpayCB.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        bpAccountChoice.setEnabled(billpayCB.isSelected());
      }
    });
  }

  // whether the online account can be linked to the given local account
  private boolean compatibleAcctTypes(OnlineAccountInfo olAcct, Account acct) {
    if(olAcct == null || acct == null) {
      return false;
    }
    return AccountUtil.isCompatibleWith(olAcct,acct);
  }

  /** Called when the pane is activated. */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    localAccount = ofxWizard.getAccount();
    OnlineService service = ofxWizard.getCurrentService();
    List olAccts = service.getAvailableAccounts();

    DefaultComboBoxModel model = null;
    ArrayList<OnlineAccountInfo> accounts = new ArrayList<OnlineAccountInfo>();
    DefaultComboBoxModel bpModel = new DefaultComboBoxModel();

    Account.AccountType acctType = localAccount.getAccountType();
    OnlineConnectionMode signupMode = ofxWizard.getSignupMode();
    // Bill payment is forced for this one service ID, whose accounts may not report bill pay
    // support themselves.
    boolean forceBillPaymentEnabled = service.getTIKServiceID().equals("md:1119");

    if (olAccts != null)
    {
      for (Iterator i = olAccts.iterator(); i.hasNext(); ) {
        OnlineAccountInfo olAcct = (OnlineAccountInfo)i.next();
        boolean isActiveOrAvailable = olAcct.isActive() || olAcct.isAvailable();
        // Only active or available accounts that can link to the chosen local account are offered,
        // for both banking and bill payment.
        if(isActiveOrAvailable && compatibleAcctTypes(olAcct, localAccount)) {
          if(olAcct.isBillpayAccount()) {
            bpModel.addElement(olAcct);
          }
          // Outside BANKING mode the banking list is filled only for the forced bill pay entries
          // below; the banking combo stays empty, so its checkbox ends up unselected and disabled.
          if(signupMode == OnlineConnectionMode.BANKING || forceBillPaymentEnabled) {
            // For a local investment account, investment or bank online accounts qualify;
            // otherwise only bank or credit card accounts do.
            if(localAccount.getAccountType() == Account.AccountType.INVESTMENT) {
              /**
               * this is an investment account; so let's just verify
               * that the OL account is either a banking type or an
               * investment account and not a CC account or something
               * else that isn't compatible.
               *
               * The status of the broker id is not checked here.
               * If the user chose an investment account, a Brokerage id
               * is assumed to be available from the FI or from the
               * Pelnovia data store (using FI ID).
               */
              if(olAcct.isInvestmentAccount() || olAcct.isBankAccount()) {
                accounts.add(olAcct);
              }
            } else if((olAcct.isBankAccount() || olAcct.isCCAccount())) {
              /**
               * If you are here, the signup mode requires a banking connection
               * and the home account is of a banking type and the ol account is
               * either a bank account or a credit card account so that is OK
               */
              accounts.add(olAcct);
            }

          }
        }
      }
    }
    model = new DefaultComboBoxModel(signupMode == OnlineConnectionMode.BANKING ? accounts.toArray(new OnlineAccountInfo[accounts.size()]) : new OnlineAccountInfo[0]);
    if(forceBillPaymentEnabled) {
      System.err.println("Fifth Third Bank: assuming all bank accounts can use bill payment");
      // Synthesized bill pay entries are added only when the service reported none, so real bill
      // pay accounts are never mixed with derived ones.
      if (bpModel.getSize() <= 0) {
        // assume that all possible banking accounts can be bill pay accounts
        for(OnlineAccountInfo olAcct : accounts) {
          bpModel.addElement(olAcct.createBillPaymentAccount());
        }
      }
    }

    // Each checkbox is selected and enabled only when its list has entries, so storeValues never
    // reads a selection from an empty combo box.
    bankingCB.setSelected(model.getSize() > 0);
    bankingCB.setEnabled(model.getSize() > 0);
    accountChoice.setModel(model);
    billpayCB.setSelected(bpModel.getSize() > 0);
    billpayCB.setEnabled(bpModel.getSize() > 0);
    bpAccountChoice.setModel(bpModel);

    // ensure everything is appropriately enabled / disabled for this
    // set of accounts independent of signup type
    accountSelected();

    // force a redraw when we become active in case the account names
    // have changed
    validate();
  }

  /**
   * Implementation of ActionListener; called when a new account
   * has been selected.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == accountChoice || src == bpAccountChoice) {
      accountSelected();
    }
  }

  private void accountSelected() {
    // enable / disable the 'next' button depending on whether an account has
    // been selected or not
    OnlineAccountInfo acctInfo = (OnlineAccountInfo)accountChoice.getSelectedItem();
    OnlineAccountInfo bpAcctInfo = (OnlineAccountInfo)bpAccountChoice.getSelectedItem();
    // Next is enabled when either list has a selection, because banking alone, bill pay alone, or
    // both are valid outcomes.
    if(acctInfo == null && bpAcctInfo == null) {
      // Requires activated() to have run first, since the wizard field is null until then.
      wizard.setNextButtonEnabled(false);
    } else {
      wizard.setNextButtonEnabled(true);
    }
  }

  /** Called when the pane is deactivated. */
  public void goneAway() { }

  /** Called to see if this is the last pane.*/
  public boolean isLastPane() { return false; }

  /** Called to fetch the JPanel for the wizard. */
  public JComponent getPanel() { return this; }

  private WizardPane nextPane = null;

  /**
   * Called before advancing to the next wizard pane.  You should store
   * any information the user has selected in this method, and check
   * for any possible error conditions.  You can throw up dialogs to
   * alert the user to errors.
   * <P>
   * You determine which step in the sequence is next by returning the
   * appropriate WizardPane.  Usually this is determined in the
   * storeValues() function of the wizard panel, as shown in the method
   * below.
   * <P>
   * If you don't want to advance to the next step in the wizard, for
   * example, if there was a problem with the selected values, then
   * you should return null.
   */
  public synchronized WizardPane storeValues() {
    // A selected checkbox implies a non-empty list, because activated() only selects boxes whose
    // model has entries.
    boolean banking = bankingCB.isSelected();
    if (banking) {
      Account localAccount = ofxWizard.getAccount();
      OnlineAccountInfo acctInfo = (OnlineAccountInfo)accountChoice.getSelectedItem();

      // store the selected account type.
      String acctType = acctInfo.getAccountType();
      ofxWizard.setAccountType(acctType);

      // store the download message set and the account number
      ofxWizard.setOFXDownloadMsgSet(acctInfo.getAccountMessageType());

      ofxWizard.setAccountNum(acctInfo.getAccountNumber());

      // store the routing number, if there is one
      if (acctInfo.isBankAccount())
        ofxWizard.setRoutingNum(acctInfo.getRoutingNumber());

      // store the broker id for an investment account, if there is one.
      if(localAccount.getAccountType() == Account.AccountType.INVESTMENT
          || acctInfo.isInvestmentAccount())
      {
        /**
         * The broker id may or may not be available for this account.
         * Some FI's just don't support it.
         */
        String brokerID = acctInfo.getInvestmentBrokerID();
        // A blank or whitespace-only broker ID counts as missing and falls back to the
        // service-wide broker ID.
        if (brokerID != null && brokerID.trim().length() > 0) {
          ofxWizard.setBrokerID(brokerID);
        } else {
          // hopefully the default broker ID is valid
          ofxWizard.setBrokerID(ofxWizard.getCurrentService().getInvstBrokerID());
        }
      }
    }

    boolean billpay = billpayCB.isSelected();
    if (billpay) {
      OnlineAccountInfo acctInfo = (OnlineAccountInfo)bpAccountChoice.getSelectedItem();
      // store the selected account type.
      String acctType = acctInfo.getAccountType();
      ofxWizard.setBillpayAccountType(acctType);

      // store the account number
      ofxWizard.setBillpayAccountNum(acctInfo.getAccountNumber());

      // store the routing number, if there is one
      if (acctInfo.isBankAccount())
        ofxWizard.setBillpayRoutingNum(acctInfo.getRoutingNumber());
    }

    // set the banking mode
    if (banking && billpay) {
      ofxWizard.setOFXMode("both");
    } else if (banking) {
      ofxWizard.setOFXMode("banking");
    } else if (billpay) {
      ofxWizard.setOFXMode("billpay");
    }

    // return the next wizard pane
    return new OFXSignupMessagePanel(mdGUI, ofxWizard);
  }
}
