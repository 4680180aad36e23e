/*
 * Final pane of the signup wizard: it shows a completion message, then copies the values collected
 * by OFXSignupWizard onto the chosen account when the user finishes. Banking settings are written
 * only when the mode is both or banking and the service supports the download message set. Bill
 * payment settings are written only when the mode is both or billpay and the service supports
 * message set 9. The account is then synced and the wizard closed.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OFXSignupMessagePanel extends JPanel implements WizardPane {
  private Wizard wizard;
  private OFXSignupWizard ofxWizard;
  private PelnoviaGUI mdGUI;
  private JTextPanel textPanel;
  
  public OFXSignupMessagePanel(PelnoviaGUI mdcGUI, 
                               OFXSignupWizard wiz) {
    super(new GridBagLayout());

    this.mdGUI = mdcGUI;
    ofxWizard = wiz;
    textPanel = new JTextPanel("");
    add(textPanel, AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, false, false));
  }

  public void activated(Wizard wiz) {
    this.wizard = wiz;
    String message = mdGUI.getStr("ofx_signup_done");
    textPanel.setText(message);
    // Nothing is entered on this pane, so Next is enabled as soon as it appears.
    wizard.setNextButtonEnabled(true);
  }
  
  public void goneAway() {};
  
  public boolean isLastPane() {
    return true;
  }
  
  public JComponent getPanel() {
    return this;
  }
  
  public WizardPane storeValues() {
    OnlineService service = ofxWizard.getCurrentService();
    Account account = ofxWizard.getAccount();
    String mode = ofxWizard.getOFXMode();
    // Example: a default of 4 on an investment account becomes 6 before the support check below.
    int downloadMsgSet = ofxWizard.getOFXDownloadMsgSet();
    // investment accounts use the investment message set instead of banking
    if (downloadMsgSet == 4 &&
        account.getAccountType() == Account.AccountType.INVESTMENT) {
      downloadMsgSet = 6;
    }
    System.err.println("account: "+account + "; serviceType: "+downloadMsgSet+"; service: "+service+"; mode="+mode);
    
    if((mode.equals("both")||mode.equals("banking")) &&
        service.supportsMsgSet(downloadMsgSet)) {
      // The account number doubles as the account's online ID under this service's ID.
      account.setOnlineIDForServiceID(service.getTIKServiceID(), ofxWizard.getAccountNum());
      account.setBankingFI(service);
      account.setOFXBankID(ofxWizard.getRoutingNum());
      account.setOFXAccountNumber(ofxWizard.getAccountNum());
      account.setOFXAccountType(ofxWizard.getAccountType());
      account.setOFXAccountMsgType(downloadMsgSet);
      // Bank accounts also get a bank account number; investment accounts get a broker ID instead.
      if (account.getAccountType() == Account.AccountType.BANK) {
        account.setBankAccountNumber(ofxWizard.getAccountNum());
      } else if (account.getAccountType() == Account.AccountType.INVESTMENT) {
        account.setOFXBrokerID(ofxWizard.getBrokerID());
      }
    }
    if(service.supportsMsgSet(9) && 
        (mode.equals("both")||mode.equals("billpay"))) {
      account.setBillPayFI(service);
      // The bill payment getters fall back to the banking routing number, account number and type
      // when no separate value was set.
      account.setOFXBillPayBankID(ofxWizard.getBillpayRoutingNum());
      account.setOFXBillPayAccountNumber(ofxWizard.getBillpayAccountNum());
      account.setOFXBillPayAccountType(ofxWizard.getBillpayAccountType());
    }
    // The account is synced before the wizard is dismissed, and this pane returns itself.
    account.syncItem();
    wizard.goAway();
    return this;
  }
}
