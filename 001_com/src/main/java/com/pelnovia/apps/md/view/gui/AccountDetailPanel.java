/*
 * An abstract Swing panel that shows one account's detail view inside an account panel, with
 * subclasses supplying the account, the transaction register and the search, reconcile and print
 * behavior. The constructor takes the GUI, book, preferences and colors from the owning frame and
 * registers as a preferences listener, which cleanUp removes. While the panel is active,
 * wasActivated points the main menu's shared actions at this panel's handlers and refreshes their
 * enabled state through updateOnlineStatus, and wasDeactivated clears those callbacks. Downloading
 * transactions goes to a feature module, to a single online service, or to a popup of services, a
 * website link and the setup item.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineServiceLink;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class AccountDetailPanel extends DisposablePanel
                                                  implements PreferencesListener
{
  // main layout
  private static final String REGISTER_CARD = "layout_card_reg";
  private static final String BROWSER_CARD = "layout_card_web";
  
  /**
   * Shared by every instance and set once, when the class loads, from Util.getStrippedDateInt();
   * it is public and mutable, so any code can change it.
   */
  public static int lastTxnDate = Util.getStrippedDateInt();
  
  protected PelnoviaGUI mdGUI;
  protected AccountBook book;
  protected UserPreferences prefs;
  protected AccountPanel mainPanel;
  protected AccountDetailPanel thisPanel;
  protected MDAction downloadAction;
  /**
   * When a subclass sets this, downloadTransactions anchors its popup below it; while null, the
   * popup anchors on the event source instead.
   */
  protected JButton downloadButton = null;
  protected MDColors colors;
  
  public AccountDetailPanel(AccountPanel mainPanel_in) {
    thisPanel = this;
    mainPanel = mainPanel_in;
    mdGUI = mainPanel.mainFrame.getGUI();
    book = mdGUI.getCurrentBook();
    prefs = mdGUI.getMain().getPreferences();
    colors = mdGUI.getColors();

    // The keyed action runs downloadTransactions; updateOnlineStatus enables it only for bank,
    // credit card and investment accounts.
    downloadAction = MDAction.makeKeyedAction(mdGUI, "download", "download", this::downloadTransactions );
    // Registration makes preferencesUpdated refresh this panel on preference changes; cleanUp must
    // be called to remove it again.
    prefs.addListener(this);
    setOpaque(false);
  }

  /**
   * Installs a card layout and adds the given panel under the register card name.
   */
  protected void setDetailPanel( JPanel detailPanel_in ) {
    setLayout( new java.awt.CardLayout() );
    add( detailPanel_in,REGISTER_CARD);
  }

  /**
   * Makes the UI visible or invisible.
   */
  @Override
  public void setVisible(boolean v) {
    super.setVisible(v);
  }

  public void cleanUp() {
    prefs.removeListener( this );
  }

  @Override
  public void preferencesUpdated() {
    // Any preference change, such as the decimal character used when amounts are formatted,
    // triggers a full UI refresh.
    updateUI();
  }

  public AccountPanel getMainPanel() { return mainPanel; }
  public boolean hideOnlineTxns() { return true; }

  @Override
  public String getURI() { 
    Account acct = getAccount();
    // A root account, or no account at all, maps to the home URI rather than an account URI.
    if(acct == null || acct.getAccountType()==Account.AccountType.ROOT) {
      return URLUtil.getPelnoviaURL( "gohome" ); 
    } else {
      return URLUtil.getAccountURL( acct );
    }
  }

  public abstract void setAccount(Account acct);
  // returns the selected account
  public abstract Account getAccount();
  public abstract boolean showOnlineTxns();
  public abstract TxnRegister getRegister();
  /**
   * Builds the status text for the register in priority order: a selection amount, then a search
   * total, then the account balance, each multiplied by -1 when the account's balance is shown
   * negated. For example, a selection value of 1500 in a negated account is formatted as -1500 in
   * the account currency. Returns null when there is no account or register, or for a root account
   * with nothing selected.
   */
  public String getBalanceString() {
    Account acct = getAccount();
    if(acct == null) return null;
    
    int mult = acct.balanceIsNegated()?-1:1;

    TxnRegister rsp = getRegister();
    if(rsp==null) return null;

    Long selValue=rsp.getSelectionValue();
    CurrencyType curr = acct.getCurrencyType();

    boolean isRoot = acct.getAccountType()==Account.AccountType.ROOT;
    boolean isInvestment = acct.getAccountType()==Account.AccountType.INVESTMENT;

    if(selValue!=null) {
      // For root and investment accounts only the selection label is returned, without an amount.
      if(isRoot || isInvestment) {
        return mdGUI.strings().selection+":";
      }
      return mdGUI.strings().selection + ": " +
                        curr.formatFancy(mult*selValue.longValue(), prefs.getDecimalChar());
    }
    if(isRoot) {
      return null;
    }
    // A non-empty search text in the main panel switches the amount from the account balance to
    // the register's transaction value, labelled as a total.
    if(!mainPanel.getSearchText().isEmpty()) {
      return mdGUI.strings().total+ ": "+
            curr.formatFancy(mult*rsp.getTxnValue(), prefs.getDecimalChar());
    }
    return mdGUI.getStr( "balance" ) + ": " +
      curr.formatFancy(mult*acct.getBalance(), prefs.getDecimalChar());
  }

  public abstract void updateSearch(String text);
  public abstract void createNewTransaction();
  public abstract boolean setCurrentTransaction(AbstractTxn txn);
  /**
   * Combines the account search, an optional root search and each typed word into one search in
   * which every criterion must match; text must not be null. Example: "rent 250" yields the
   * account search, the root search if given, an any-text criterion for "rent" and an any-field
   * criterion for "250". Blank text with no root search returns singleAcctSearch itself rather
   * than a wrapper.
   */
  protected TxnSearch searchFromString(String text,
             TxnSearch singleAcctSearch, TxnSearch rootAcctSearch)
  {
    text = text.trim();
    if (text.length() <= 0 && rootAcctSearch==null) {
      // no search criteria
      return singleAcctSearch;
    } else {
      // assemble a search based on the search criteria
      AggregateTxnSearch newSearch = new AggregateTxnSearch();
      newSearch.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
      newSearch.addCriteria(singleAcctSearch);
      if(rootAcctSearch!=null) {
        newSearch.addCriteria(rootAcctSearch);
      }
      if (text.length() > 0) {
        // search for whatever the user typed (breaking apart
        // it into individual words)
        StringTokenizer st = new StringTokenizer(text);
        while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          if (tok == null) {
            break;
          }
          tok = tok.trim();
          if (tok.length() <= 0) {
            continue;
          }
          // Numeric tokens are matched against any field, using the preferred decimal character
          // and short date format to parse them; other words are matched only against text.
          if (StringUtils.isNumeric(tok)) {
            newSearch.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.ANY, tok, prefs.getDecimalChar(), mdGUI.getPreferences().getShortDateFormatter()));
          } else {
            newSearch.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.ANY_TEXT, tok, mdGUI.getPreferences().getShortDateFormatter()));
          }
        }
      }
      return newSearch;
    }
  }
  
  public abstract void reconcileAccount();
  public abstract void printRegister();
  public void sendOnlineBillPayment() { }

  public void printChecks( ) {
    mdGUI.showPrintChecksWindow(mainPanel.mainFrame, getAccount());
  }

  @Override
  protected void wasActivated() {
    super.wasActivated();
    // Each shared menu action now calls into this panel; the list in wasDeactivated must stay in
    // step with this one, or a hidden panel's handlers would stay wired.
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this::downloadTransactions  );
    mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(e-> createNewTransaction() );
    mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(e-> reconcileAccount() );
    mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(e-> printChecks() );
    mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(e-> printRegister() );
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(e-> mdGUI.showAccountWebsite(this) );
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(e-> mdGUI.setupOnlineBanking(this) );
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(e-> mdGUI.setupOnlineBillpay(this) );
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(e-> mdGUI.showOnlineBills(this) );
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(e-> sendOnlineBillPayment() );
    // Refreshes menu enabled states and labels for the account now shown.
    updateOnlineStatus();
  }

  @Override
  protected void wasDeactivated() {
    // Clearing every callback set in wasActivated leaves the shared menu actions with no target
    // until another panel activates.
    super.wasDeactivated();
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(null);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(null);
  }

  /**
   * Derives the enabled state of the account menu items and the download menu label from the
   * account type and its banking and bill-pay services. Bank, credit card and investment accounts
   * get download, website and online setup; only bank accounts get bill-pay setup; showing and
   * sending bills depend on the bill-pay service's supportsMsgSet check.
   */
  protected void updateOnlineStatus() {
    Account acct = getAccount();
    OnlineService bpSvc = null;
    
    // now gray out stuff appropriately
    boolean enableSetup=false,
            enableBillSetup = false,
            enableMail = false,
            enableBills = false,
            enableForgetAuth = false,
            isDownloadableAccountType = false;

    String downloadAcctStr = mdGUI.getStr("online_update");
    OnlineService olSvc = null;
    if(acct != null) {
      Account.AccountType acctType = acct.getAccountType();
      if(acctType!=Account.AccountType.ROOT) {
        // A non-root account gets a label that names it by replacing {acct}; a root account, or no
        // account, keeps the generic label.
        downloadAcctStr = mdGUI.getStr("download_txns_for_acct");
        downloadAcctStr = StringUtils.replaceAll(downloadAcctStr, "{acct}", acct.getAccountName());
      }

      olSvc = acct.getBankingFI();
      bpSvc = acct.getBillPayFI();
      
      enableSetup = acctType == Account.AccountType.BANK ||
               acctType == Account.AccountType.CREDIT_CARD ||
              acctType == Account.AccountType.INVESTMENT;
      isDownloadableAccountType = acctType == Account.AccountType.BANK ||
                    acctType == Account.AccountType.CREDIT_CARD ||
                    acctType == Account.AccountType.INVESTMENT;
      enableBillSetup = acctType == Account.AccountType.BANK;
      // Forgetting passwords is offered when either a banking or a bill-pay service is linked.
      enableForgetAuth = olSvc != null || bpSvc != null;
    }
    if (olSvc != null) {
      enableMail = false;
    }
    if (bpSvc != null) {
      enableBills = bpSvc.supportsMsgSet(9);
    }

    boolean enableDownload = mdGUI.getOnlineManager().canDownloadAccount(acct);
    if (!enableDownload && acct != null) {
      // maybe the MoneyBot will work?
      String moneybotID = acct.getParameter("moneybot_id", null);
      if(moneybotID!=null) {
        FeatureModule module = mdGUI.getMain().getModuleForID(moneybotID);
        if(module!=null) {
          enableDownload = true;
        }
      }
      String accountURL = acct.getParameter("account_url", "").trim();
      boolean isValidURL = !StringUtils.isBlank(accountURL);
      // make sure we have a non-blank account_url
      // before proceeding
      if (accountURL.equalsIgnoreCase("http://") || accountURL.equalsIgnoreCase("https://")) {
        isValidURL = false;
      }
      // also check for a valid host on the url
      if(isValidURL) {
        try {
          URL url = new URL(accountURL);
          if (!StringUtils.isEmpty(url.getHost())) {
            enableDownload = true;
          }
        } catch (MalformedURLException ignored) {
        }
      }
    }

    // Download availability follows the account type alone: bank, credit card or investment.
    downloadAction.setEnabled( isDownloadableAccountType );
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setEnabled(isDownloadableAccountType);
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setEnabled(enableSetup);
    
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setEnabled(enableBillSetup);

    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setLabelString(downloadAcctStr);

    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setEnabled(enableBills);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setEnabled(enableForgetAuth);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setEnabled(enableBills);
  }

  @Override
  public String getName() {
    // Returns an empty string when there is no book or account; a root account shows its own name,
    // and any other account its full account name.
    AccountBook book = this.book;
    if( book == null ) {
      return "";
    }

    Account account = getAccount();
    if( account == null ) {
      return "";
    }
    
    if(account.getAccountType()==Account.AccountType.ROOT) {
      return account.getAccountName();
    }
    return account.getFullAccountName();
  }

  /**
   * Chooses how to download for the current account: a configured feature module takes over
   * outright; otherwise a single usable online service runs directly unless a popup was requested;
   * otherwise a popup lists each service, an optional website item and the setup item. With no
   * services, no valid account URL and no popup requested, it opens online setup instead. It beeps
   * and returns when no account is shown.
   */
  protected void downloadTransactions( ActionEvent ev ) {
    Account acct = getAccount();
    if(acct==null) {
      mdGUI.beep();
      return;
    }
    // Holding Alt, or the accelerator modifier while the source is a button, forces the popup even
    // with one service; a null event counts as no modifiers.
    int modifiers = ev==null?0:ev.getModifiers();
    boolean bringUpPopup = false;
    if(ev != null) {
      if((modifiers & ActionEvent.ALT_MASK) != 0) {
        bringUpPopup = true;
      } else if(ev.getSource() instanceof JButton && (modifiers & PelnoviaGUI.ACCELERATOR_MASK) != 0) {
        bringUpPopup = true;
      }
    }
    // handle the case with the MoneyBot module id being present
    String moneybotID = acct.getParameter("moneybot_id", null);
    // The module receives a serialized record labelled moneybot that carries the account UUID, and
    // no other download path runs.
    if(moneybotID!=null) {
      FeatureModule module = mdGUI.getMain().getModuleForID(moneybotID);
      if(module!=null) {
        SyncRecord params = new SyncRecord();
        params.setLabel("moneybot");
        String acctID = acct.getUUID();
        params.put("acctid", acctID);
        module.invoke(params.writeToString());
        return;
      }
    }
    
    // gather up all the online services for the account
    List<MDAction> downloadActions = new ArrayList<>();

    for(OnlineServiceLink link : acct.getBankingServices()) {
      OnlineService service = link.getService();
      // Missing services and services that can't download this account are skipped, and
      // actionForService may drop one too, so the list can be shorter than the linked services.
      if(service==null || !service.canDownloadTransactionsForAccount(acct)) continue;
      MDAction action = actionForService(service, acct, link); // this can return null if the plaid account is no longer available
      if(action != null) {
        downloadActions.add(action);
      }
    }

    MDAction defaultAction = downloadActions.size()>0? downloadActions.get(0) : null;

    // proceed with the download immediately if we only have one service source
    if(downloadActions.size()==1 && !bringUpPopup) {
      defaultAction.actionPerformed(ev);
      return;
    }

    // check for a URL to offer to open
    URL url = URLUtil.checkURLIsValid(acct.getParameter("account_url", ""));
    if(url != null) {
      String externalURLString = url.toExternalForm();
      String urlName = url.getHost();

      String externalDownloadTitle = StringUtils.replaceAll(mdGUI.strings().open_x_in_external_browser, "{x}", urlName);
      MDAction urlAction = MDAction.make(externalDownloadTitle).callback(e-> mdGUI.showInternetURL(url
              .toExternalForm()));
      downloadActions.add(urlAction);
    }
    // if we didn't find anything to download, just start the account setup menu
    // unless the menu was explicitly requested
    if(downloadActions.size()<=0 && !bringUpPopup) {
      mainPanel.mainFrame.mainMenu.setupOnlineAction.actionPerformed(ev);
      return;
    }

    // bring up a menu with all the services, plus one more item to go to account setup
    JPopupMenu popupMenu = new JPopupMenu();
    for(MDAction dlAction : downloadActions) {
      popupMenu.add(dlAction);
    }

    // The separator appears only when service or website items come before the setup item.
    if(downloadActions.size()>0) {
      popupMenu.addSeparator();
    }
    // The setup item is always last, and its callback delegates to the main menu's setup action.
    popupMenu.add(MDAction.make(mdGUI.strings().olb_setup).callback(mainPanel.mainFrame.mainMenu.setupOnlineAction));

    // Anchors below downloadButton when set, else below the event source if it is a component,
    // else at this panel's top-left corner.
    Object anchorObj = downloadButton!=null?downloadButton:ev.getSource();
    if(anchorObj instanceof Component) {
      Component anchor = (Component)anchorObj;
      popupMenu.show(anchor, 0, anchor.getHeight());
    } else {
      popupMenu.show(this, 0,0);
    }
  }

  /**
   * Builds a menu action titled with the service name, followed by the matched account's display
   * name when the link's account ID equals one of the service's available account numbers, e.g.
   * "ServiceName: AccountName". Its callback runs the download on the background thread with the
   * matched account info, or null. Returns null for the md:plaid service when no available account
   * matches, so the caller leaves that service out.
   */
  protected MDAction actionForService(OnlineService service, Account acct, OnlineServiceLink link) {
    String serviceName = service.getFIName();
    String accountName = "";
    OnlineAccountInfo olAccount = null;
    for(OnlineAccountInfo accountInfo : service.getAvailableAccounts()) {
      if(link.accountID.equals(accountInfo.getAccountNumber())) {
        accountName = accountInfo.getDisplayName();
        olAccount = accountInfo;
        break;
      }
    }
    if(olAccount == null && service.getTIKServiceID().equals("md:plaid")) {
      // if we don't have the plaid account any more, then don't offer it
      return null;
    }
    String sourceName = serviceName+(StringUtils.isEmpty(accountName)?"" :": "+accountName);
    String downloadName = StringUtils.replaceAll(mdGUI.strings().download_from_x, "{x}", sourceName);
    // Copied into an effectively final local so that the lambda can capture it.
    OnlineAccountInfo finalOlAccount = olAccount;
    return MDAction.make(downloadName).
            callback(e-> mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(()->{
              mdGUI.getOnlineManager().downloadTransactions(
                      mainPanel,
                      acct,
                      service,
                      finalOlAccount);
            }));

  }

}
