/*
 * Holds the state shared by the OFX signup panes and builds the wizard window around the first
 * pane. The constructor picks the first pane by connection mode: a connection-type pane for
 * BANKING, the institution list otherwise. Panes then read and write routing, account and bill
 * payment values through package-level accessors. initialPaneForService stores the chosen service,
 * starts a profile refresh behind a task indicator, and returns either a PIN change pane or an
 * account chooser.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.OnlineConnectionMode;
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
  private OnlineConnectionMode signupMode;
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

  public OFXSignupWizard(Frame parentFrame, PelnoviaGUI mdGUI, AccountBook book, Account defaultAccount, OnlineConnectionMode mode) {
    signupMode = mode;
    this.mode = "both";
    this.account = defaultAccount;
    this.ofxDownloadMsgSet = OnlineManager.defaultMessageSetForAccount(defaultAccount);
    // mdGUI must be set before the first pane is built, because OFXNewFIPanel reads it in its
    // constructor.
    this.mdGUI = mdGUI;
    this.book = book;
    String title = mode == OnlineConnectionMode.BANKING ? mdGUI.getStr("olb_signup_wizard")
        : mdGUI.getStr("olbp_signup_wizard");
    WizardPane firstPane = null;
    boolean isInvestmentAcct = defaultAccount != null && defaultAccount.getAccountType() == Account.AccountType.INVESTMENT;
    if(mode == OnlineConnectionMode.BANKING) {
      firstPane = new OLBConnectionTypePanel(this);
    } else {
      firstPane = new OFXNewFIPanel(this);
    }
    wizard = new Wizard(parentFrame, mdGUI, title, firstPane, true);
  }
  
  OnlineConnectionMode getSignupMode() { return signupMode; }

  OnlineService getCurrentService() { return service; }
  
  void setOFXMode(String mode) {
    this.mode = mode;
  }
  
  String getOFXMode() { return mode; }

  void setCurrentService(OnlineService newService) {
    service = newService;
  }

  AccountBook getBook() { return book; }
  
  Account getAccount()  { return account; }

  void setAccount(Account newAccount) {
    account = newAccount;
  }
  
  String getBrokerID() { return brokerID; }
  
  void setBrokerID(String brokerID) {
    this.brokerID = brokerID;
  }
  
  String getRoutingNum() { return routingNum; }
  
  void setRoutingNum(String newRoutingNum) {
    routingNum = newRoutingNum;
  }
  
  String getAccountNum() { return accountNum; }
  
  void setAccountNum(String newAccountNum) {
    accountNum = newAccountNum;
  }
  
  String getAccountType() { return accountType; }
  
  void setAccountType(String newAcctType) {
    accountType = newAcctType;
  }

  /**
   * Each bill payment getter returns the matching banking value while its own field is still null.
   */
  String getBillpayRoutingNum() { return bpRoutingNum==null ? routingNum : bpRoutingNum; }
  
  void setBillpayRoutingNum(String newRoutingNum) {
    bpRoutingNum = newRoutingNum;
  }
  
  String getBillpayAccountNum() { return bpAccountNum==null ? accountNum : bpAccountNum; }
  
  void setBillpayAccountNum(String newAccountNum) {
    bpAccountNum = newAccountNum;
  }
  
  String getBillpayAccountType() { return bpAccountType==null ? accountType : bpAccountType; }
  
  void setBillpayAccountType(String newAcctType) {
    bpAccountType = newAcctType;
  }
  
  String getCustomerId() { return customerId; }
  
  void setCustomerId(String newCustId) {
    customerId = newCustId;
  }

  public void doIt() {
    wizard.setVisible(true);
  }
  
  public void setOFXDownloadMsgSet(int msgset) {
    this.ofxDownloadMsgSet = msgset;
  }
  
  public int getOFXDownloadMsgSet() {
    // An explicit non-negative value wins; otherwise the default is computed from whichever
    // account is current at call time.
    if(ofxDownloadMsgSet >= 0) {
      return ofxDownloadMsgSet;
    }
    return OnlineManager.defaultMessageSetForAccount(getAccount());
  }
  
  public void showWizardPane(WizardPane nextPane) {
    wizard.showPane(nextPane);
  }

  /**
   * Returns null for a null service. If any realm requires a PIN change first, the PIN pane gets
   * every such realm; otherwise the account chooser follows. Example: with realms A and B and only
   * B flagged, the change pane receives B alone.
   */
  public WizardPane initialPaneForService(OnlineService service) {
    if(service == null) {
      return null;
    }
    setCurrentService(service);
    processNewService(service, null);
    List<String> realms = service.getRealms();
    ArrayList<String> realmsToChange = new ArrayList<String>();
    for(String realm : realms) {
      if(service.getMustChngPINFirst(realm)) {
        realmsToChange.add(realm);
      }
    }
    if(realmsToChange.size() > 0) {
      Account acct = getAccount();
      // With no account chosen yet, the PIN pane receives a null proxy.
      MDAccountProxy acctProxy = acct==null ? null : new MDAccountProxy(acct);
      return new OFXChangePINPanel(mdGUI, this, service, acctProxy, realmsToChange);
    } else {
      return new OFXChooseAcctPanel(mdGUI, this);
    }
  }
  
  private void processNewService(OnlineService newService, Runnable completion) {
    // Runs the update behind a task indicator over the wizard window; refresh failures are printed
    // and swallowed, and the service is synced either way.
    TaskIndicator indicator = new TaskIndicator(mdGUI, wizard.getWindow());
    indicator.invokeTask(new Runnable() {
      public void run() {
        // update the service info and refresh the FI profile if needed
        try {
          OnlineManager olMgr = mdGUI.getOnlineManager();
          olMgr.updateServiceInfo(newService);
          
          if(newService.needsFIProfileCheck()) {
            // The institution profile is fetched over a connection only when the service reports
            // it needs a profile check.
            olMgr.getConnection(newService).refreshServiceInfo();
          }
        } catch(Exception ex) {
          System.err.println("Error refreshing profile information: ");
          ex.printStackTrace(System.err);
        }
        newService.syncItem();
      }
    }, mdGUI.getStr("ofx_getting_fi_prof"));
  }
}
