/*
 * Shows the detail view for the selected account as a CardLayout with two cards: a register card
 * that subclasses supply through setDetailPanel, and a built-in browser card created on demand.
 * The constructor pulls the GUI, book, preferences and colors from the parent panel's frame and
 * registers for preference changes; cleanUp undoes that registration. updateOnlineStatus and
 * downloadTransactions apply the same order of choices for downloading: a moneybot feature module,
 * then the account's online banking service, then an "account_url" parameter opened in the browser
 * card. constructPanel picks the concrete subclass from the account type.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.fileimport.FileImportSpec;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.controller.olb.HttpCollector;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.bot.BrowserContext;
import com.pelnovia.apps.md.view.gui.bot.MoneyBotPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/**
 * <p>Base class for the account detail panel that appears when an account is selected</p>
 */
public abstract class AccountDetailPanel extends DisposablePanel implements PreferencesListener {

  private static final String REGISTER_CARD   = "layout_card_reg";
  private static final String BROWSER_CARD    = "layout_card_web";

  /**
   * Set once when the class loads and shared by every instance as a public static; nothing here
   * updates it.
   */
  public static int lastTxnDate = Util.getStrippedDateInt();

  protected PelnoviaGUI mdGUI;
  protected AccountBook   book;
  protected UserPreferences prefs;
  protected AccountPanel  mainPanel;
  protected AccountDetailPanel thisPanel = this;
  protected MDAction downloadAction;
  protected MDColors colors;

  private MoneyBotPanel webPanel;
  private CardLayout    cardLayout;

  public AccountDetailPanel(AccountPanel parent) {
    mainPanel = parent;
    mdGUI     = mainPanel.mainFrame.getGUI();
    book      = mdGUI.getCurrentBook();
    prefs     = mdGUI.getMain().getPreferences();
    colors    = mdGUI.getColors();
    // Bound to downloadTransactions; updateOnlineStatus decides whether it is enabled.
    downloadAction = MDAction.makeKeyedAction(mdGUI, "download", "download", this::downloadTransactions);
    // Keeps this panel referenced by the preferences until cleanUp removes it.
    prefs.addListener(this);
    setOpaque(false);
  }

  protected void setDetailPanel(JPanel detailPanel) {
    // The CardLayout only exists after this call, so activateBrowserPanel and
    // deactivateBrowserPanel must not run before it.
    setLayout(cardLayout = new CardLayout());
    add(detailPanel, REGISTER_CARD);
  }

  public void preferencesUpdated() { updateUI(); }
  public AccountPanel getMainPanel() { return mainPanel; }

  public void setVisible(boolean vis) {
    super.setVisible(vis);
  }

  public void cleanUp() {
    prefs.removeListener(this);
  }

  public boolean hideOnlineTxns() { return true; }

  public String getURI() {
    Account acct = getAccount();
    // No account, or the root account, maps to the home URL instead of an account URL.
    return (acct != null && acct.getAccountType() != Account.AccountType.ROOT) ? URLUtil.getAccountURL(acct) : URLUtil.getPelnoviaURL("gohome");
  }

  public abstract void setAccount(Account acct);

  public abstract Account getAccount();

  public abstract boolean showOnlineTxns();

  public String getBalanceString() {
    Account acct = getAccount();
    if (acct == null || acct.getAccountType() == Account.AccountType.ROOT) {return null;}
    // Accounts whose balance is shown negated get the sign flipped before formatting, e.g. a
    // stored balance of 1500 is formatted as -1500.
    int mult = acct.balanceIsNegated() ? -1 : 1;
    CurrencyType curr = acct.getCurrencyType();
    return mdGUI.getStr("balance") + ": "
        + curr.formatFancy(mult * acct.getBalance(), prefs.getDecimalChar());
  }

  public abstract void updateSearch(String text);

  public abstract void createNewTransaction();

  public abstract boolean setCurrentTransaction(AbstractTxn txn);

  public void showTransactionDetails(TxnInfoPanel infopanel) {}

  /**
   * Returns contextSearch unchanged when the trimmed text is empty and there is no filter.
   * Otherwise it builds an intersection of the context search, the filter if any, and one
   * criterion per whitespace-separated token, so every token must match. For example "coffee shop"
   * becomes context AND ANY_TEXT "coffee" AND ANY_TEXT "shop".
   */
  protected TxnSearch searchFromString(String text, TxnSearch contextSearch, TxnSearch filterSearch) {
    text = text.trim();
    if (text.length() <= 0 && filterSearch == null) {
      return contextSearch;
    }
    AggregateTxnSearch newSearch = new AggregateTxnSearch();
    newSearch.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
    newSearch.addCriteria(contextSearch);
    if (filterSearch != null) {
      newSearch.addCriteria(filterSearch);
    }
    if (text.length() <= 0) {
      return newSearch;
    }
    StringTokenizer tokenizer = new StringTokenizer(text);
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextToken();
      if (str == null) {
        return newSearch;
      }
      str = str.trim();
      if (str.length() <= 0) {
        continue;
      }
      // Tokens accepted by StringUtils.isNumeric search every field and use the decimal character,
      // so amounts can match; other tokens search only text fields.
      if (StringUtils.isNumeric(str)) {
        newSearch.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.ANY, str, prefs.getDecimalChar(),
            mdGUI.getPreferences().getShortDateFormatter()));
      } else {
        newSearch.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.ANY_TEXT, str, mdGUI.getPreferences()
            .getShortDateFormatter()));
      }
    }
    return newSearch;
  }

  /**
   * Works out from the current account which online actions make sense and pushes the result onto
   * this panel's download action and the main menu's online actions.
   */
  protected void updateOnlineStatus() {
    Account acct = getAccount();
    OnlineService olSvc = null,
                  bpSvc = null;
    boolean enableSetup = false,
         enableBillSetup = false,
               enableMail = false,
               enableBills = false,
               enableForgetAuth = false;
    String downloadAcctStr = mdGUI.getStr("online_update");
    if (acct != null) {
      Account.AccountType acctType = acct.getAccountType();
      if (acctType != Account.AccountType.ROOT) {
        downloadAcctStr = mdGUI.getStr("download_txns_for_acct");
        downloadAcctStr = StringUtils.replaceAll(downloadAcctStr, "{acct}", acct.getAccountName());
      }
      olSvc = acct.getBankingFI();
      bpSvc = acct.getBillPayFI();
      // Online setup is offered for bank, credit card and investment accounts; bill-pay setup only
      // for bank accounts.
      enableSetup =
          acctType == Account.AccountType.BANK ||
          acctType == Account.AccountType.CREDIT_CARD ||
          acctType == Account.AccountType.INVESTMENT;
      enableBillSetup = acctType == Account.AccountType.BANK;
      // Stored passwords can be forgotten whenever the account has either a banking or a bill-pay
      // service.
      enableForgetAuth = olSvc != null || bpSvc != null;
    }
    if (olSvc != null) {
      enableMail = false;
    }
    if (bpSvc != null) {
      enableBills = bpSvc.supportsMsgSet(9);
    }
    // If the online service cannot download, download is still enabled when the account's
    // moneybot_id names a loaded module or its account_url parses as a URL.
    boolean enableDownload = acct != null && acct.canDownloadTxns();
    if (!enableDownload && acct != null) {
      // download isn't possible via onlineservice. Maybe we have
      // a featuremodule to download via moneybot?
      String moneybotID = acct.getParameter("moneybot_id", null);
      if (moneybotID != null) {
        // yes
        FeatureModule module = mdGUI.getMain().getModuleForID(moneybotID);
        if (module != null) {
          enableDownload = true;
        }
      }

      // nope. What about downloading via an Account URL script?
      String accountURL = acct.getParameter("account_url", "").trim();
      boolean isValidURL = !StringUtils.isBlank(accountURL);
      if (accountURL.equalsIgnoreCase("http://") ||
          accountURL.equalsIgnoreCase("https://")) {
        isValidURL = false;
      }

      if (isValidURL) {
        try {
          new URL(accountURL);
          enableDownload = true;          
        } catch (MalformedURLException ex) {
          // just leave enableDownload false
        }
      }
    }
    downloadAction.setEnabled(enableDownload);
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setEnabled(enableBillSetup);
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setEnabled(enableDownload);
    // The menu label names the account, or uses the generic text when there is no account or it is
    // the root.
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setLabelString(downloadAcctStr);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setEnabled(enableBills);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setEnabled(enableForgetAuth);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setEnabled(enableBills);
    // Points the shared menu download action at this panel, so the menu acts on the account shown
    // here.
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this::downloadTransactions);
  }

  /**
   * Returns an empty string when there is no book or account. The root account uses its plain name
   * and every other account its full name.
   */
  public String getName() {
    AccountBook book = this.book;
    if (book == null) {
      return "";
    }
    Account account = getAccount();
    if (account == null) {
      return "";
    }
    return (account.getAccountType() == Account.AccountType.ROOT) ? account.getAccountName() : account.getFullAccountName();
  }

  /**
   * Uses the same order as updateOnlineStatus. A moneybot module receives a SyncRecord labelled
   * "moneybot" carrying the account UUID. If moneybot_id is set but no module is found, it falls
   * through to the online service, which runs on the background thread. Failing both, a valid
   * account_url opens in a browser. A null account just beeps.
   */
  protected void downloadTransactions(ActionEvent event) {
    Account acct = getAccount();
    AccountPanel mainP = mainPanel;
    if (acct == null) {
      mdGUI.beep(); return;
    }
    String moneybotID = acct.getParameter("moneybot_id", null);
    if (moneybotID != null) {
      FeatureModule module = mdGUI.getMain().getModuleForID(moneybotID);
      if (module != null) {
        SyncRecord params = new SyncRecord();
        params.setLabel("moneybot");
        params.put("acctid", acct.getUUID());
        module.invoke(params.writeToString());
        return;
      }
    }
    if (acct.canDownloadTxns()) {
      mdGUI.getMain()
          .getBackgroundThread()
          .runOnBackgroundThread(() -> mdGUI.getOnlineManager().downloadTransactions(mainP, acct));
    } else {
      String accountURL = acct.getParameter("account_url", "").trim();
      boolean isValidURL = !StringUtils.isBlank(accountURL);
      if (accountURL.equalsIgnoreCase("http://") ||
          accountURL.equalsIgnoreCase("https://")) {
        isValidURL = false;
      }
      if (isValidURL) {
        // Ctrl or Alt on the triggering event asks for the external browser; a null event, or a
        // failed openURL, uses the built-in browser card instead.
        if (event != null && (event.getModifiers() & (ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK)) != 0) {
          // must be a special request we should open in an external browser
          if (!(mdGUI.getMain()
              .getPlatformHelper()
              .openURL(accountURL))) {
            // couldn't open it in an external browser. So we'll have to reset over
            // to our built-in panel
            activateBrowserPanel(accountURL);
          }
        } else {
          // we can do this in the built_in view
          activateBrowserPanel(accountURL);
        }
      }
    }
 }

 // open our built-in browser panel
 protected void activateBrowserPanel(String initialURL) {
   // open the browser
   MoneyBotPanel botPanel = getBrowserPanel();
   if (botPanel != null) {
     // Adds the browser as the second card, switches to it and then starts loading the URL.
     add(botPanel, BROWSER_CARD);
     cardLayout.show(this, BROWSER_CARD);
     botPanel.loadURL(initialURL);
   }
 }

 /**
  * Returns to the register card, tells the browser it is gone and drops the reference, so the next
  * getBrowserPanel call builds a fresh MoneyBotPanel.
  */
 protected void deactivateBrowserPanel() {
   if (webPanel != null) {
     remove(webPanel);
   }
   cardLayout.show(this, REGISTER_CARD);
   if (webPanel != null) {
     webPanel.goneAway();
   }
   webPanel = null;
 }

 /**
  * Creates the MoneyBotPanel lazily but installs a new BrowserContext on every call. The context
  * routes downloaded files into a file import, status text to the parent panel, and closing back
  * to deactivateBrowserPanel.
  */
 protected MoneyBotPanel getBrowserPanel() {
   if (webPanel == null) {
     webPanel = new MoneyBotPanel(mdGUI);
   }
   webPanel.setBrowserContext(new BrowserContext() {
     @Override
     public PelnoviaGUI getGUI() {
       return mdGUI;
     }

     @Override
     public boolean handleDownloadedFile(HttpCollector collection) {
       // A download counts as handled only when a book exists and some importer accepts the file.
       // A missing importer is logged, and any exception is reported, with false returned in both
       // cases.
       try {
         AccountBook book = getBook();
         if (book == null) {
           return false;
         }
         FileImportSpec importSpec = new FileImportSpec(collection.getFilename(),
             mdGUI.getOnlineManager()
                 .getUIProxy(mainPanel));
         // Imports go into whatever account this panel shows at the moment the file arrives.
         importSpec.setTargetAccount(AccountDetailPanel.this.getAccount());
         FileImporter importer = FileImporter.getBestImporter(mdGUI, importSpec);
         if (importer != null) {
           mdGUI.doImport(importer, collection.getPageStream());
           return true;
         }
         System.err.println("Whoa, no importer found for import spec: " + importSpec);
         return false;
       } catch (Exception e) {
         mdGUI.reportError(e);
         return false;
       }
     }

     @Override
     public AccountBook getBook() {
       return book;
     }

     @Override
     public void setStatus(String status, double progress) {
       mainPanel.setStatus(status, progress);
     }

     @Override
     public void closeBrowser() {
       deactivateBrowserPanel();
     }
   });
   return webPanel;
 }

 /**
  * Root accounts get the root panel, security and investment accounts the investment panel, loan
  * accounts the loan panel, and every other type the bank panel. acct must not be null.
  */
 public static final AccountDetailPanel constructPanel(Account acct, AccountPanel panel) {
   switch (acct.getAccountType()) {
     case ROOT:
       return new RootAccountDetailPanel(panel);
     case SECURITY:
     case INVESTMENT:
       return new InvestAccountDetailPanel(panel);
     case LOAN:
       return new LoanAccountDetailPanel(panel);
     default:
       return new BankAcctPanel(panel);
   }
 }

}
