/*
 * Wizard page where the user picks which accounts offered by the current online service to link to
 * the wizard's local account, for online banking, bill payment or both. activated must run first:
 * it stores the wizard, reads the service's available accounts, filters them into a banking list
 * and a bill pay list, and loads the two combo boxes and their check boxes. Selection changes then
 * turn the wizard's Next button on or off. storeValues copies the checked choices into the signup
 * wizard and moves on to the signup message page.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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

public class OFXChooseOLAcctPanel extends JPanel implements WizardPane, ActionListener {

  private Wizard wizard;
    
  private OFXSignupWizard ofxWizard;
  private PelnoviaGUI mdGUI;
  
  /**
   * Banking account choice; its model is replaced on each activation.
   */
  private JComboBox accountChoice;
  /**
   * Bill pay account choice; only accountChoice registers this panel as its action listener.
   */
  private JComboBox bpAccountChoice;
  
  private Account localAccount = null;

  /**
   * Each check box, through its change listener, enables or disables the combo box below it.
   */
  private JCheckBox billpayCB;
  private JCheckBox bankingCB;

  public OFXChooseOLAcctPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz) {
    super(new GridBagLayout());
    mdGUI = mdcGUI;
    
    ofxWizard = wiz;
    
    accountChoice = new JComboBox();
    bpAccountChoice = new JComboBox();
    
    billpayCB = new JCheckBox(mdGUI.getStr("ofx_billpayment"), true);
    bankingCB = new JCheckBox(mdGUI.getStr("ofx_olbanking"), true);
    
    int y = 0;
    add(new JLabel(mdGUI.getStr("choose_ol_account")),
      GridC.getc(0, y++).wxy(1,1).colspan(2).fillboth().insets(0, 10, 10, 10));
    add(bankingCB, GridC.getc(0, y++).label().wx(1).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account")+":"), GridC.getc(0, y).label().insets(1, 15, 2, 2));
    add(accountChoice, GridC.getc(1, y++).field());
    
    add(Box.createVerticalStrut(15), GridC.getc(1, y++));

    add(billpayCB, GridC.getc(0, y++).label().wx(1).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account")+":"), GridC.getc(0, y).label().insets(1, 15, 2, 2));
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
  
  /**
   * Returns false when either side is null, so the filter in activated skips such entries instead
   * of passing null to AccountUtil.
   */
  private boolean compatibleAcctTypes(OnlineAccountInfo olAcct, Account acct) {
    if(olAcct == null || acct == null) {
      return false;
    }
    
    return AccountUtil.isCompatibleWith(olAcct, acct);
  }
  
  /**
   * The wizard field is set before any model is loaded, so accountSelected, run at the end, always
   * has a wizard to update.
   */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    localAccount = ofxWizard.getAccount();
    
    // Load the accounts available at the current service
    OnlineService service = ofxWizard.getCurrentService();
    List<OnlineAccountInfo> olAccts = service.getAvailableAccounts();
    
    DefaultComboBoxModel model = null;
    List<OnlineAccountInfo> accounts = new ArrayList<OnlineAccountInfo>();
    DefaultComboBoxModel bpModel = new DefaultComboBoxModel();
    
    localAccount.getAccountType();
    int signupMode = ofxWizard.getSignupMode();

    // When true, the banking list is built in every signup mode, so it can be copied into the bill
    // pay list below.
    boolean forceBillPaymentEnabled = service.getTIKServiceID().equals("md:1119");
    
    if(olAccts != null) {
      for(OnlineAccountInfo olAcct : olAccts) {
      	// Skips an entry only when it is both inactive and unavailable; an entry that is either
      	// one is kept.
      	if (!olAcct.isActive() && !olAcct.isAvailable()) {
      		continue;
      	}      	
        // only accounts compatible with the local account
        if(compatibleAcctTypes(olAcct, localAccount)) {
          if(olAcct.isBillpayAccount()) {
            bpModel.addElement(olAcct);
          }
          
          // Only signup mode 0 offers the banking list; in other modes it is filled only for the
          // forced bill pay entries below, and only bill pay accounts are offered.
          if(signupMode == 0 || forceBillPaymentEnabled) {
            // For an investment local account, investment and bank entries qualify; any other
            // local account takes bank and credit card entries.
            if(localAccount.getAccountType() == Account.AccountType.INVESTMENT) {
              if(olAcct.isInvestmentAccount() || olAcct.isBankAccount()) {
                // bank accounts are offered as choices for investment accounts as well
                accounts.add(olAcct);
              }
            }
            else {
              if(olAcct.isBankAccount() || olAcct.isCCAccount()) {
                accounts.add(olAcct);
              }
            }
          }
        }
      }
    }

    // Outside mode 0 the banking model is empty even when accounts were collected for the forced
    // bill pay copy.
    model = new DefaultComboBoxModel(signupMode == 0 ? accounts.toArray(new OnlineAccountInfo[accounts.size()]) : new OnlineAccountInfo[0]);
    
    if (forceBillPaymentEnabled) {
      System.err.println("Fifth Third Bank: assuming all bank accounts can use bill payment");
      // Bill pay entries are made from the banking list only when the service itself reported
      // none. For example, two compatible bank accounts and no bill pay ones give two bill pay
      // entries.
      if(bpModel.getSize() <= 0) { // if we have no bill pay accounts set, assume all banks accounts
        for (OnlineAccountInfo olAcct: accounts) {
          bpModel.addElement(olAcct.createBillPaymentAccount());
        }
      }
    }
    
    // An empty list leaves its check box cleared and disabled, so storeValues skips that part of
    // the setup.
    bankingCB.setSelected(model.getSize() > 0);
    bankingCB.setEnabled(model.getSize() > 0);
    accountChoice.setModel(model);
    
    billpayCB.setSelected(bpModel.getSize() > 0);
    billpayCB.setEnabled(bpModel.getSize() > 0);
    bpAccountChoice.setModel(bpModel);
    accountSelected();
    validate();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == accountChoice || src == bpAccountChoice) {
      accountSelected();
    }
  }
  
  /**
   * Next is enabled when at least one combo box has a selection, whichever check boxes are ticked.
   */
  private void accountSelected() {
    OnlineAccountInfo acctInfo = (OnlineAccountInfo)accountChoice.getSelectedItem();
    OnlineAccountInfo bpAcctInfo = (OnlineAccountInfo)bpAccountChoice.getSelectedItem();
    if(acctInfo == null && bpAcctInfo == null) {
      wizard.setNextButtonEnabled(false);
    } else {
      wizard.setNextButtonEnabled(true);
    }
  }

  public void goneAway() {
    // do nothing
  }

  public boolean isLastPane() {
    return false;
  }

  public JComponent getPanel() {
    return this;
  }

  private WizardPane nextPane = null;
  /**
   * Each call builds a new message page, so going back and forward again writes the wizard's
   * values afresh.
   */
  public synchronized WizardPane storeValues() {

    // Account Info - common
    boolean banking = bankingCB.isSelected();
    if(banking) {
      Account localAccount = ofxWizard.getAccount();
      OnlineAccountInfo acctInfo = (OnlineAccountInfo)accountChoice.getSelectedItem();
      String acctType = acctInfo.getAccountType();
      ofxWizard.setAccountType(acctType);
      ofxWizard.setOFXDownloadMsgSet(acctInfo.getAccountMessageType());
      ofxWizard.setAccountNum(acctInfo.getAccountNumber());
      if(acctInfo.isBankAccount()) {
        ofxWizard.setRoutingNum(acctInfo.getRoutingNumber());
      }
      
      // The broker ID from the chosen account wins when it is not blank; otherwise the service's
      // broker ID is used.
      if (localAccount.getAccountType() == Account.AccountType.INVESTMENT || acctInfo.isInvestmentAccount()) {
        String brokerID = acctInfo.getInvestmentBrokerID();
        if ((brokerID != null) && (brokerID.trim().length() > 0)) {
          ofxWizard.setBrokerID(brokerID);        
        } else {
          ofxWizard.setBrokerID(ofxWizard.getCurrentService().getInvstBrokerID());
        }
      }
    }

    boolean billpay = billpayCB.isSelected();
    if(billpay) {
      OnlineAccountInfo acctInfo = (OnlineAccountInfo)bpAccountChoice.getSelectedItem();
      String acctType = acctInfo.getAccountType();
      ofxWizard.setBillpayAccountType(acctType);
      ofxWizard.setBillpayAccountNum(acctInfo.getAccountNumber());
      if(acctInfo.isBankAccount()) {
        ofxWizard.setBillpayRoutingNum(acctInfo.getRoutingNumber());
      }
    }
    
    // If neither box is checked, the OFX mode is not set here and keeps whatever value the wizard
    // already had.
    if(banking && billpay) {
      ofxWizard.setOFXMode("both");
    } else if(banking) {
      ofxWizard.setOFXMode("banking");
    } else if(billpay) {
      ofxWizard.setOFXMode("billpay");
    }

    return new OFXSignupMessagePanel(mdGUI, ofxWizard);
  }
  
}
