/*
 * Holds the state of an online banking signup wizard and builds the wizard's first pane. The
 * constructor picks a pane for choosing among existing services when the book already has any,
 * otherwise the institution list, and doIt shows the window. Panes share the chosen service,
 * account, routing and account numbers, customer and broker IDs and the download message set
 * through the package-level getters and setters here. initialPaneForService refreshes a chosen
 * service under a task indicator and then returns either a PIN-change pane or an account-choice
 * pane.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.TaskIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

public class OFXSignupWizard {
  PelnoviaGUI mdGUI;
  private AccountBook book;
  /**
   * 0 selects the olb_signup_wizard title, and any other value selects the olbp_signup_wizard
   * title.
   */
  private int signupMode;
  /**
   * Starts as "both" and is changed only through setOFXMode.
   */
  private String mode;
  private OnlineService service = null;
  private Account account = null;
  private String routingNum = null;
  private String accountNum = null;
  private String accountType = null;
  private String bpRoutingNum = null;
  private String bpAccountNum = null;
  private String bpAccountType = null;
  private String customerId = null;
  private String brokerID = null;
  /**
   * -1 means unset, in which case getOFXDownloadMsgSet falls back to the current account's
   * default.
   */
  private int ofxDownloadMsgSet = -1;
  private Wizard wizard;

  public OFXSignupWizard(
    Frame parentFrame,
    PelnoviaGUI mdGUI,
    AccountBook book, 
    Account defaultAccount,
    int mode)
  {
    signupMode = mode;
    this.mode = "both";
    account = defaultAccount;
    // Seeded from the default account; setOFXDownloadMsgSet can override it later.
    ofxDownloadMsgSet = OnlineManager.defaultMessageSetForAccount(defaultAccount);
    this.mdGUI = mdGUI;
    this.book = book;
    String title = mode==0 ? mdGUI.getStr("olb_signup_wizard") : mdGUI.getStr("olbp_signup_wizard");
    WizardPane firstPane = null;
    if (book.getOnlineInfo().getAllServices().size() > 0) {
      // we already have services set up, so pick which one to activate
      firstPane = new OFXChooseFIPanel(this);
    } else {
      // no services are set up. this is the first time they got here.
      firstPane = new OFXNewFIPanel(this);
    }
    wizard = new Wizard(parentFrame, mdGUI, title, firstPane, true);
  }

  int getSignupMode() { return signupMode; }
  OnlineService getCurrentService() { return service; }
  void setOFXMode(String mode) { this.mode = mode; }
  String getOFXMode() { return mode; }
  void setCurrentService(OnlineService newService) { service = newService; }
  AccountBook getBook() { return book; }
  Account getAccount() { return account; }
  void setAccount(Account newAccount) { account = newAccount; }
  String getBrokerID() { return brokerID; }
  void setBrokerID(String brokerID) { this.brokerID = brokerID; }
  String getRoutingNum() { return routingNum; }
  void setRoutingNum(String newRoutingNum) { routingNum = newRoutingNum; }
  String getAccountNum() { return accountNum; }
  void setAccountNum(String newAccountNum) { accountNum = newAccountNum; }
  String getAccountType() { return accountType; }
  void setAccountType(String newAcctType) { accountType = newAcctType; }
  
  /**
   * Each bill payment value falls back to its plain counterpart until it is set; for example, with
   * routingNum set and bpRoutingNum null, getBillpayRoutingNum returns routingNum.
   */
  String getBillpayRoutingNum() { return bpRoutingNum==null ? routingNum : bpRoutingNum; }
  void setBillpayRoutingNum(String newRoutingNum) { bpRoutingNum = newRoutingNum; }
  String getBillpayAccountNum() { return bpAccountNum==null ? accountNum : bpAccountNum; }
  void setBillpayAccountNum(String newAccountNum) { bpAccountNum = newAccountNum; }
  String getBillpayAccountType() { return bpAccountType==null ? accountType : bpAccountType; }
  void setBillpayAccountType(String newAcctType) { bpAccountType = newAcctType; }
  
  String getCustomerId() { return customerId; }
  void setCustomerId(String newCustId) { customerId = newCustId; }

  public void doIt() {
    wizard.setVisible(true);
  }
  
  public void setOFXDownloadMsgSet(int msgset) {
    ofxDownloadMsgSet = msgset;
  }
  
  public int getOFXDownloadMsgSet() {
    // The fallback uses the account current at call time, which setAccount may have changed.
    return ofxDownloadMsgSet >= 0 ? ofxDownloadMsgSet : OnlineManager.defaultMessageSetForAccount(getAccount());
  }

  public void showWizardPane(WizardPane nextPane) {
    wizard.showPane(nextPane);
  }
  
  /**
   * Returns null for a null service; otherwise makes it current, refreshes it, then collects the
   * realms whose PIN must be changed first. Any such realm leads to OFXChangePINPanel, and none
   * leads to OFXChooseAcctPanel.
   */
  public WizardPane initialPaneForService(OnlineService service) {
    if (service==null) return null;
    setCurrentService(service);
    processNewService(service, null);
    List<String> realms = service.getRealms();
    ArrayList<String> realmsToChange = new ArrayList<String>();
    for (String realm : realms) {
      if (service.getMustChngPINFirst(realm)) {
        realmsToChange.add(realm);
      }
    }
    if (realmsToChange.size()>0) {
      Account acct = getAccount();
      MDAccountProxy acctProxy = acct==null ? null : new MDAccountProxy(acct);
      return new OFXChangePINPanel(mdGUI, this, service, acctProxy, realmsToChange);
    } else {
      return new OFXChooseAcctPanel(mdGUI, this);
    }
  }

  private void processNewService(final OnlineService newService, final Runnable completion) {
    // Runs the refresh through a TaskIndicator over the wizard window with the ofx_getting_fi_prof
    // message.
    TaskIndicator taskIndicator = new TaskIndicator(this.mdGUI, this.wizard.getWindow());
    taskIndicator.invokeTask(new Runnable() {
      public void run() {
        try {
          OnlineManager olMgr = mdGUI.getOnlineManager();
          olMgr.updateServiceInfo(newService);
          // The connection refresh is done only when the service reports that it needs a profile
          // check.
          if (newService.needsFIProfileCheck()) {
            olMgr.getConnection(newService).refreshServiceInfo();
          }
        } catch (Exception ex) {
          System.err.println("Error refreshing profile information: ");
          ex.printStackTrace(System.err);
        }
        // Reached even when the refresh threw, because errors are only logged.
        newService.syncItem();
      }
    }, mdGUI.getStr("ofx_getting_fi_prof"));
  }
  
  
}
