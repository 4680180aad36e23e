package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.util.StringUtils;

/**
 * <p>Base panel for displaying information in different parts of the account tree.</p>
 *
 * <p>This panel exists to provide a base class for other panels that
 * display information in different parts of the account tree. 
 * <code>AccountDetailPanel</code>
 * is an abstract class; subclass it to display a particular type of
 * account information.</p>
 */
public abstract class AccountDetailPanel extends DisposablePanel
                                         implements PreferencesListener
{         
  /** The most recent transaction date, initially today */
  public static int lastTxnDate = Util.getStrippedDateInt();

  /** The main application */
  protected PelnoviaGUI mdGUI;
  /** The current AccountBook we are attached to */
  protected AccountBook book;
  /** The user preferences */
  protected UserPreferences prefs;
  /** The main AccountPanel subwindow */
  protected AccountPanel mainPanel;
  /** A reference to this panel */
  protected AccountDetailPanel thisPanel = this;


  // ---------------------------------------------------------------------------

  /**
   * Class constructor
   */
  public AccountDetailPanel(AccountPanel mainPanel) {
    // Subclass state is not yet set here, so nothing in this constructor may call the abstract
    // methods.
    super();
    this.mainPanel = mainPanel;
    // get important handles
    mdGUI = mainPanel.mainFrame.getGUI();
    // The book is captured once at construction; a panel keeps pointing at the book that was
    // current when it was built.
    book = mdGUI.getCurrentBook();
    prefs = mdGUI.getMain().getPreferences();
    // and listen for preference changes
    prefs.addListener(this);
    setOpaque(false);
  }
  
  public void preferencesUpdated() {}
  
  public AccountPanel getMainPanel() {
    return mainPanel;
  }
  
  
  // ---------------------------------------------------------------------------

  /**
   * Sets the visibility of the panel
   */
  public void setVisible(boolean vis) {
    super.setVisible(vis);
  }


  // ---------------------------------------------------------------------------

  /**
   * Release any resources held by this panel
   */
  public void cleanUp() {
    // Must pair with the addListener call in the constructor, or the preferences keep notifying a
    // dead panel.
    prefs.removeListener(this);
  }


  // ---------------------------------------------------------------------------

  /**
   * Return whether online transactions are hidden; true by default.
   */
  public boolean hideOnlineTxns() {
    return true;
  }


  // ---------------------------------------------------------------------------

  /**
   * Return the URI of this panel (gets the URL, except for the home panel)
   */
  public String getURI() {
    // A null account and the root account both map to the home URL, so the home panel never gets
    // an account URL.
    Account acct = getAccount();
    String toReturn;
    if ( (acct == null) || (acct.getAccountType() == Account.AccountType.ROOT) )
      toReturn = URLUtil.getPelnoviaURL("gohome");
    else
      toReturn = URLUtil.getAccountURL(acct);
    return toReturn;
  }


  // ---------------------------------------------------------------------------

  /**
   * Sets the account for this panel
   */
  public abstract void setAccount(Account acct);

  /**
   * Gets the account for this panel
   */
  public abstract Account getAccount();

  /** Method for showing online transactions in the register */
  public abstract boolean showOnlineTxns();

  /* Gets the "Balance" text with the formatted balance of the current account,
   * or null if there is no account or it is the root account
   */
  public String getBalanceString() {
    String toReturn = null;
    Account acct = getAccount();
    if ((acct != null) && (acct.getAccountType() != Account.AccountType.ROOT)) {
      // Accounts whose balance is stored negated are flipped for display, e.g. a stored -2500
      // shows as 2500.
      int mult = (acct.balanceIsNegated() ? -1 : 1);
      CurrencyType curr = acct.getCurrencyType();
      // Formatting uses the account's own currency, not a base currency, with the user's decimal
      // character.
      toReturn = mdGUI.getStr("balance") + ": " + curr.formatFancy(mult*acct.getBalance(), prefs.getDecimalChar());
    }
    return toReturn;
  }


  // ---------------------------------------------------------------------------

  /**
   * Updates the panel with the search string
   */
  public abstract void updateSearch(String searchStr);


  // ---------------------------------------------------------------------------

  /**
   * Creates a new transaction
   */
  public abstract void createNewTransaction();


  // ---------------------------------------------------------------------------

  /**
   * Set the current transaction selected in the GUI
   *
   * @param  txn The current transaction
   * @return true if this panel sets the current transaction, false otherwise
   */
  public abstract boolean setCurrentTransaction(AbstractTxn txn);


  // ---------------------------------------------------------------------------

  /**
   * Called when a transaction panel shows itself
   */
  public void showTransactionDetails(TxnInfoPanel infoPanel) {}

  
  // ---------------------------------------------------------------------------

  /**
   * Update the online status
   */
  protected void updateOnlineStatus() {
    Account acct = getAccount();

    // Everything starts disabled so that a null account leaves every online menu action off.
    OnlineService olSvc = null;
    OnlineService bpSvc = null;
    Account.AccountType acctType = null;
    boolean enableSetup = false;
    boolean enableBillSetup = false;
    boolean enableMail = false;
    boolean enableBills = false;
    boolean enableForgetAuth = false;
    String downloadAcctStr = mdGUI.getStr("online_update");
    if (acct != null) {
      acctType = acct.getAccountType();
      if (acctType != Account.AccountType.ROOT) {
        downloadAcctStr = mdGUI.getStr("download_txns_for_acct");
        // The "{acct}" placeholder in the localized text is replaced with the account's short
        // name.
        downloadAcctStr = StringUtils.replaceAll(downloadAcctStr, "{acct}",
                                                 acct.getAccountName());
      }
      olSvc = acct.getBankingFI();
      bpSvc = acct.getBillPayFI();
      // Only bank, credit card and investment accounts can be set up for online banking; bill
      // payment setup is bank-only.
      enableSetup = (acctType == Account.AccountType.BANK ||
                     acctType == Account.AccountType.CREDIT_CARD ||
                     acctType == Account.AccountType.INVESTMENT);
      enableBillSetup = (acctType == Account.AccountType.BANK);
      // Forgetting passwords makes sense whenever either a banking or a bill pay service is
      // attached.
      enableForgetAuth = (olSvc != null || bpSvc != null);
    }

    // Now compute the display status
    if (olSvc != null) {
      // Mail stays disabled even when a banking service exists, so enableMail is false on every
      // path.
      enableMail = false;
    }
    if (bpSvc != null) {
      // Bill viewing and sending both depend on the bill pay service supporting message set 9.
      enableBills = bpSvc.supportsMsgSet(9);
    }
    
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setEnabled(enableBillSetup);
    // The download action checks the account directly rather than the type flags, so it follows
    // canDownloadTxns().
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setEnabled(acct != null && acct.canDownloadTxns());
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setLabelString(downloadAcctStr);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setEnabled(enableBills);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setEnabled(enableForgetAuth);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setEnabled(enableBills);
  }  


  // ---------------------------------------------------------------------------

  /**
   * Returns the display name of the current account
   */
  public String getName() {
    // Returns an empty string rather than null when there is no book or account.
    if (book == null)
      return "";
    Account account = getAccount();
    if (account == null) {
      return "";
    } else {
      // The root account shows its own name; other accounts show their full path name.
      return (account.getAccountType() == Account.AccountType.ROOT ?
              account.getAccountName() : account.getFullAccountName());
    }
  }
  

  // ---------------------------------------------------------------------------

  /**
   * Create an appropriate detail panel for an account
   *
   * @param acct The account that needs to be displayed
   * @param panel The main account panel
   * @return The appropriate detail panel for the account type specified
   */
  public static final AccountDetailPanel constructPanel(Account acct,
                                                        AccountPanel panel)
  {
    // acct must not be null. Every type without its own case, such as bank, credit card, asset,
    // liability, income or expense, gets a BankAcctPanel.
    switch (acct.getAccountType()) {
      case ROOT:
        return new RootAccountDetailPanel(panel);
      case INVESTMENT:
      case SECURITY:
        return new InvestAccountDetailPanel(panel);
      case LOAN:
        return new LoanAccountDetailPanel(panel);
      default:
        return new BankAcctPanel(panel);
    }
  }

}
