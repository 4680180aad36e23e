package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.ofxinvst.ChooseSecurityWindow;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Default/swing implementation of the OnlineBankingUI, which is used to interface
 * between the OnlineBankingManager-related modules and the Pelnovia UI system,
 * since the module classes are kept separate from the UI classes.
 */
public class DefaultOnlineUIProxy implements OnlineBankingUI {
  
  public static final int DEFAULT_ERROR_WINDOW_HEIGHT = 400;
  public static final int DEFAULT_ERROR_WINDOW_WIDTH = 700;
  
  /** 
   * private error code to indicate an invalid OFX signon error.  Errors with this
   * code get specialized handling in the UI.
   */
  public static final int OFX_INVALID_SIGNON_ERRCODE = 15500;

  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private AccountPanel accountPanel;
  boolean showRegisterAfterDownloading = false;
  private boolean wereErrors;
  private List<ErrorMessage> errorMessages = new ArrayList<>();
  private ErrorReporter errorReporter;
  
  public DefaultOnlineUIProxy (PelnoviaGUI mdGUI, AccountBook book, AccountPanel accountPanel) {
    this.mdGUI = mdGUI;
    this.book = book;
    this.accountPanel = accountPanel;
    errorReporter = new ErrorReporter(mdGUI);
  }
  
  public void setStatus (String statusStr, float progress) {
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, progress);
    } else {
      mdGUI.setStatus(statusStr, progress);
    }
  }
  
  private String createNewClientUID() {
    String uid = UUID.randomUUID().toString();
    uid = StringUtils.replaceAll(uid, "-", "").trim();
    // A UUID without dashes is exactly 32 hex characters, so this cut only guards the 32-character
    // limit in case the format differs.
    if (uid.length() > 32) {
      uid = uid.substring(0, 32); // at most 32 characters are allowed
    }
    return uid;
  }
  
  /**
   * Retrieves the client UID to use for the given service and user, creating
   * and storing a new one on the root account when none can be reused.
   */
  public String getClientUID (OnlineService service, OFXAuthInfo auth) {
    
    // the uid is formatted like "C5A5889646A644F7A5FCC0A1C475447b":
    // up to 32 alphanumeric characters
    
    Account root = book.getRootAccount();
    if (root == null) {
      // no root account - just return a new UID
      return createNewClientUID();
    }
    String clientUID = null;
    String userID = auth==null ? null : auth.getUserId();
    // watch for a blank user id
    userID = StringUtils.isBlank(userID) ? null : userID;
    // The suffix embeds both the service ID and the user; a blank or missing user id becomes the
    // literal "null", so all anonymous logins to one service share a single per-user key.
    String userIDSuffix = "::"+service.getTIKServiceID()+"::"+userID;
    
    /*
     * The same client UID is reused across different accounts connecting to the same
     * service by the same user. However, if the same service is contacted with
     * different users, a different uid is used.
     */
    String defaultClientUID = root.getParameter("ofx.client_uid", null);
    // This key records which user owns the general "ofx.client_uid", per service, so another user
    // of the same service gets a fresh UID instead of sharing it.
    String defaultClientUIDUsernameKey = "ofx.client_uid_default_user::"+service.getTIKServiceID();
    // try to lookup the value more specific to the user name
    clientUID = root.getParameter("ofx.client_uid"+userIDSuffix, null);
    // A stored per-user UID always wins; nothing is written or synced on this path.
    if (!StringUtils.isBlank(clientUID)) {
      // it was there - return it 
      return clientUID;
    }
    // if not there - get the default client uid
    if (StringUtils.isBlank(defaultClientUID)) {
      // so, if it's not there, create it and save it
      clientUID = createNewClientUID();
      // First UID ever in this book: it becomes both this user's UID and the general one, so later
      // users of other services can claim it.
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID); // the user-specific client uid
      root.setParameter("ofx.client_uid", clientUID); // the general client uid
      if (userID!=null) {
        root.setParameter(defaultClientUIDUsernameKey, userID);
      }
      root.syncItem();
      return clientUID;
    }
    
    // if there is a general uid but no user assigned to it, this user can take it
    String clientUIDOfDefaultUser = root.getParameter(defaultClientUIDUsernameKey, null);
    // An unowned general UID is handed to this user; the owner key is only written when a real
    // user id exists, so an anonymous claim leaves it free for the next named user.
    if (StringUtils.isBlank(clientUIDOfDefaultUser)) {
      // now we know that we can allocate the default UID to this user
      clientUID = defaultClientUID;
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID); // the user-specific client uid
      if (userID!=null) {
        root.setParameter(defaultClientUIDUsernameKey, userID);
        // Sync happens only inside the user check, so with a null user the new per-user parameter
        // is set on the root but not synced here.
        root.syncItem();
      }
      return clientUID;
    }
    
    // we have a general uid that belongs to one user, but no uid stored for this user
    if (clientUIDOfDefaultUser.equals(userID)) {
      // the user name matches! so, we reallocate the user's general clientUID
      clientUID = defaultClientUID;
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID); // the user-specific client uid
      root.syncItem();
      return clientUID;
    }
    
    // so, the user names differ, and it's not in the params for this user
    clientUID = createNewClientUID();
    root.setParameter("ofx.client_uid"+userIDSuffix, clientUID); // the user-specific client uid
    root.syncItem();
    return clientUID;
  }
  
  
  /**
   * When we reprocess downloaded transactions, we have to record the changes
   * so that we can undo them.
   */
  public void recordUndoableChange (List<PelnoviaSyncableItem> originalItems, List<PelnoviaSyncableItem> changedItems) {
    book.getUndoManager().modifyItems(originalItems, changedItems);
  }
  
  /**
   * Looks up the localized string for the given resource key.
   */
  public String getResourceString (String resourceKey) {
    return mdGUI.getStr(resourceKey);
  }
  
  /**
   * retrieves an appropriately short date formatter
   */
  public DateFormat getShortDateFormat() {
    return new SimpleDateFormat(mdGUI.getPreferences().getShortDateFormat());
  }
  
  /**
   * Shows a one-shot authentication window on the event thread and
   * returns the entered authentication info.
   */
  public OFXAuthInfo authenticateUser (OnlineService svc, String realm, OnlineAccountProxy account) {
    OLBAuthenticator olbAuth = new OLBAuthenticator(svc, realm, account);
    // Already on the event thread: invokeAndWait would throw there, so the dialog is run directly.
    if (SwingUtilities.isEventDispatchThread()) {
      olbAuth.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(olbAuth);
      } catch (Exception e) {
        // On failure the authenticator's info stays null, so callers receive null just as for a
        // cancelled login.
        System.err.println("exception during authentication operation: "+e);
      }
    }
    
    return olbAuth.getAuthInfo();
  }
  
  private class OLBAuthenticator implements Runnable {
    private OnlineService svc;
    private String realm;
    private OFXAuthInfo authInfo = null;
    private OnlineAccountProxy account;
    
    OLBAuthenticator (OnlineService svc, String realm, OnlineAccountProxy account) {
      this.svc = svc;
      this.realm = realm;
      this.account = account;
    }
    
    public void run() {
      // setVisible is expected to block until the window closes, since the auth info is read right
      // after it.
      OLBAuthWin authWin = new OLBAuthWin(null, svc, realm, account, mdGUI);
      authWin.toFront();
      authWin.setVisible(true);
      authInfo = authWin.getAuthInfo();
    }
    
    public OFXAuthInfo getAuthInfo() {
      return authInfo;
    }
  }
  
  /**
   * Displays an account selector UI, pre-choosing a default account if one is
   * found in the current AccountBook which matches the specified accountNum.
   * When an account is selected, the account's ofx_import_acct_num parameter
   * will be set to the specified accountNum, allowing the account to subsequently
   * be located without the selection prompt if the user chooses to remember it
   */
  public OnlineAccountProxy selectBankAccount(OnlineService svc, String acctID) {
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        switch (acct.getAccountType()) {
        case BANK:
        case CREDIT_CARD:
        case INVESTMENT:
          return true;
        default:
          return false;
        }
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    choice.setTypeable(false);
    try {
      Account acct = selectAccount(svc, acctID, choice);
      return acct==null ? null : new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  /* This version requests a bank or credit card account */
  public OnlineAccountProxy selectCreditCardAccount(OnlineService svc, String acctID) {
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        switch (acct.getAccountType()) {
        case BANK:
        case CREDIT_CARD:
          return true;
        default:
          return false;
        }
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    choice.setTypeable(false);
    try {
      Account acct = selectAccount(svc, acctID, choice);
      return acct==null ? null : new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  /* This version specifically requests an investment account */
  public OnlineAccountProxy selectInvestmentAccount(final OnlineService svc, final String acctID) {
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getAccountType()==Account.AccountType.INVESTMENT;
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    choice.setTypeable(false);
    try {
      Account acct = selectAccount(svc, acctID, choice);
      return acct==null ? null : new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  private Account selectAccount (OnlineService svc, String acctID, AccountSelector choice) {
    // determine which account to pre-select, if any
    if (acctID==null) {
      // Null is treated as an empty account number so the trim and compare calls below never hit
      // null; an empty id then matches accounts whose stored number is blank.
      acctID = "";
    }
    Account defaultAccount = null;
    List<Account> matchingAccounts = new ArrayList<>();
    Iterator iter = AccountUtil.getAccountIterator(choice.getBook());
    while (iter.hasNext()) {
      Account acct = (Account) iter.next();
      if (!choice.containsAccount(acct)) {
        continue;
      }
      if (acct.getParameter("ofx_import_acct_num", "").trim().equalsIgnoreCase(acctID.trim())) {
        matchingAccounts.add(acct);
      }
      // A match on the account's own OFX number is kept only as a fallback; any remembered import
      // number found below overrides it, and the last such account in iteration order wins.
      if (acct.getOFXAccountNumber().trim().equalsIgnoreCase(acctID.trim())) {
        defaultAccount = acct;
      }
    }
    if (matchingAccounts.size()>0) {
      defaultAccount = matchingAccounts.get(0);
    }
    // The prompt is skipped only when exactly one account holds this import number and that
    // account asked to remember it; several matches always prompt.
    if (matchingAccounts.size()==1 && defaultAccount.getBooleanParameter("ofx_import_remember_acct_num", false)) {
      // since there's only one, and since we remember the choice, we can skip the prompt
      return defaultAccount;
    }
    
    if (defaultAccount!=null) {
      choice.setSelectedAccount(defaultAccount);
    }
    JCheckBox rememberChoiceBox = new JCheckBox(mdGUI.getStr("remember_this_choice"), false);
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel(mdGUI.getStr("select_acct_wnum")),
    GridC.getc(0, 0).colspan(2).center().wx(1f).insets(10, 10, 24, 10));
    if (svc != null) {
      p.add(new JLabel(mdGUI.getStr("fi")+": "),                 GridC.getc(0, 1).label().wx(1f));
      p.add(new JLabel(svc.getFIName()),                         GridC.getc(1, 1).field());
    }
    p.add(new JLabel(mdGUI.getStr("account_number")+": "),     GridC.getc(0, 2).label().wx(1f));
    p.add(new JLabel(acctID == null ? "" : acctID),                GridC.getc(1, 2).field());
    p.add(new JLabel(mdGUI.getStr("account")+": "),              GridC.getc(0, 3).label().wx(1f));
    p.add(choice,                                              GridC.getc(1, 3).field());
    p.add(rememberChoiceBox,                                   GridC.getc(1, 4).field());
    p.add(Box.createVerticalStrut(14),                         GridC.getc(1, 4).wy(1f));
    
    p.setBorder(new EmptyBorder(14, 14, 14, 14));
    
    int result = GenericDialog.showDialog(mdGUI.getStr("select_acct_title"), p, 3, null, mdGUI.getResources());
    // Result 2 from the three-button dialog is treated as cancel; no parameters are changed.
    if (result==2) {
      // cancelled
      choice.goneAway();
      return null;
    }
    Account selectedAccount = choice.getSelectedAccount();
    if (selectedAccount!=null) {
      // remember the imported account number on the chosen account
      selectedAccount.setParameter("ofx_import_acct_num", acctID.trim());
      if (rememberChoiceBox.isSelected()) {
        selectedAccount.setParameter("ofx_import_remember_acct_num", true);
      }
      if (selectedAccount.isDirty()) {
        selectedAccount.syncItem();
      }
      // remove the imported account number from all other matching accounts
      for (Account otherMatch : matchingAccounts) {
        if (!otherMatch.equals(selectedAccount)) {
          otherMatch.removeParameter("ofx_import_acct_num");
          otherMatch.syncItem();
        }
      }
    }
    choice.goneAway();
    return selectedAccount;
  }
  
  /**
   * When we get investment data, we get unique ids.  We need to associate these with CurrencyType objects.
   * This method should check for existing security ids on the CurrencyTypes, and if it finds one
   * that matches, should return that.  Otherwise, it should allow the user to associate a new, or existing,
   * CurrencyType with this Security.
   * @param securityID the unique id for this security
   * @param securityName the security's name, as given in the text of the file
   */
  public CurrencyType matchSecurity (OnlineService service, String securityID, String securityIDType, String securityName) {
    Vector<CurrencyType> candidates = new Vector<>();
    // first check an exact match
    for (CurrencyType type: book.getCurrencies()) {
      if (type.getCurrencyType()!=CurrencyType.Type.SECURITY) {
        continue;
      }
      // we check each for this security id
      String existingID = type.getIDForScheme(securityIDType);
      // An exact ID match under this scheme returns immediately with no prompt and no change to
      // the type.
      if (existingID!=null && existingID.equals(securityID)) {
        return type;
      }
      // Only securities without an ID under this scheme are offered, so one already tied to
      // another ID of the same scheme cannot be chosen twice.
      if (existingID==null) {
        // add it to the list of choices to present to the user
        candidates.addElement(type);
      }
    }

    // sort the candidates in alphabetical order for convenience - null items (i.e. "none" choice) go first
    Collections.sort(candidates, new Comparator<CurrencyType>() {
      public int compare(CurrencyType lhs, CurrencyType rhs) {
        if (lhs==rhs) {
          return 0;
        }
        // Null checks are defensive; candidates come only from the loop above, which never adds
        // null.
        if (lhs==null) {
          return -1;
        }
        if (rhs==null) {
          return 1;
        }
        String lhsText = lhs.toString();
        String rhsText = rhs.toString();
        return lhsText.compareTo(rhsText);
      }
    });
    
    // then let the user pick among the candidates
    CurrencyType curr = null;
    if (!candidates.isEmpty()) {
      // we ask the user about this security
      ChooseSecurityWindow csw = new ChooseSecurityWindow(mdGUI, null, securityName, candidates);
      csw.setVisible(true);

      // Cancel returns null and creates nothing, while choosing no security falls through to
      // creating a new one.
      if (csw.wasCanceled()) {
        return null;
      }
      curr = csw.getSelectedSecurity();
    }
    if (curr==null) {
      // we need to create a CurrencyType for this security
      String secID = securityID;
      if (StringUtils.isBlank(secID)) {
        secID = securityName; // no security number - use the name as the id
      }
      // For example an ID of "123" becomes "^123"; with a blank ID the name is used instead.
      secID = "^"+secID; // prepend with ^ so that we know this is a security
      curr = Legacy.makeCurrencyType(
          -1, // we want an auto-assigned ID
          secID, 
          securityName, 
          1.0,  //relativeRate
          4,    //decimalPlaces
          "",   //tickerSymbol
          mdGUI.getStr("sec_shares"), // userSecurityType
          "", // strikePrice
          Util.getStrippedDateInt(), // asof date
          CurrencyType.Type.SECURITY, 
          book.getCurrencies());
      
      curr.syncItem();
    }
    // record the security's ID under the given scheme
    curr.setIDForScheme(securityIDType, securityID);
    curr.syncItem();
    
    
    return curr;
  }
  
  /**
   * downloaded transactions are available on the MD account, and, by default
   * they're automatically merged into the current register.
   * 
   * we just leave all the transactions available from the account's getDownloadedTxns
   */
  public void receivedStatement (OnlineAccountProxy acctProxy) {
    Account acct = ((MDAccountProxy)acctProxy).getAccount();
    acct.downloadedTxnsUpdated();
    acct.downloadedTxnsUpdated();
    /*
     * the statement may overlap with transactions that have already been downloaded
     * in a previous statement, so drop the ones that were already seen.
     */
    OnlineTxnList olTxns = acct.getDownloadedTxns();
    for (int i=0; olTxns!=null && i<olTxns.getTxnCount(); i++) {
      OnlineTxn txn = olTxns.getTxn(i);
      int action = txn.getCorrectionAction();
      // Correction action 0 is a create; one already matched in the account is dropped so repeated
      // statements don't duplicate transactions.
      if (action==0 && OnlineTxnMerger.findMatchedTxn(txn, acct)!=null) {
        /*
         * if we have already downloaded a txn, and it's a create action, then we should remove
         * it from the statement. This prevents the duplication of old transactions.
         */
        olTxns.removeTxn(i);
        // Stepping back after removal keeps the index on the element that shifted into slot i.
        i--;
        continue;
      }
      // Action 2 is a replacement; without a match there is nothing to replace, so it is
      // discarded.
      if (action==2 && OnlineTxnMerger.findMatchedTxn(txn, acct)==null) {
        /*
         * a replacement for a transaction that can't be matched; remove it from
         * the online queue.
         */
        olTxns.removeTxn(i);
        i--;
      }
    }
    
    // after processing new transactions against old ones, we should update again
    acct.downloadedTxnsUpdated();
    // The count is taken after pruning, so the status reports only transactions still pending.
    int numTxns = olTxns==null ? 0 : olTxns.getTxnCount();
    String statusStr = mdGUI.getStr(numTxns==0? "downloaded_zero_txns_for_acct" : 
      (numTxns==1? "downloaded_one_txn_for_acct" : "downloaded_n_txns_for_acct"));
    statusStr = StringUtils.replaceAll(statusStr, "{n}", String.valueOf(numTxns));
    statusStr = StringUtils.replaceAll(statusStr, "{acct}", acct.getFullAccountName());
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, 0);
    } else {
      mdGUI.setStatus(statusStr, 0);
    }
    // send these transactions to the account register for possible auto-acceptance
    if (numTxns>0) {
      // The merge itself runs later on the event thread, so the register may open before merging
      // finishes.
      autoAddDownloadedTxns(acct);
      // Only when no account panel is attached, since a panel already shows its own status and
      // register.
      if (showRegisterAfterDownloading && accountPanel==null) {
        // show that account's register after downloading
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mdGUI.showAccount(acct).showOnlineTxns();
          }
        });
      }
    }
    
    if (olTxns!=null) {
      olTxns.syncItem();
    }
  }
  
  /**
   * Re-reads the downloaded list when run rather than when queued, so later changes before it runs
   * are included.
   */
  private void autoAddDownloadedTxns (final Account account) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        OnlineTxnList txnList = account.getDownloadedTxns();
        if (txnList!=null && txnList.getTxnCount()>0) {
          // collect the downloaded transactions
          ArrayList<OnlineTxn> txns = new ArrayList<>();
          for (int i=0; i<txnList.getTxnCount(); i++) {
            OnlineTxn txn = txnList.getTxn(i);
            if (txn==null) {
              continue;
            }
            txns.add(txn);
          }
          UserPreferences prefs = mdGUI.getPreferences();
          OnlineTxnMerger txnMerger = new OnlineTxnMerger(DefaultOnlineUIProxy.this, account);
          txnMerger.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
          // A value of -1 is passed when the preference is unset; its meaning is left to the
          // merger.
          txnMerger.setOnlineDateThreshold(prefs.getIntSetting("net.downloaded_txn_date_window", -1));
          txnMerger.setMarkConfirmedTxnsAsCleared(prefs.getBoolSetting("net.clear_confirmed_txns", false));
          txnMerger.setPreferBankProvidedDates(prefs.getBoolSetting("olb.prefer_bank_dates", false));
          // process these transactions, possibly merging them into the current account register
          List<OnlineTxn> processedTxns = txnMerger.mergeTransactionsIntoRegister(txns);
          // remove processed items from the downloaded list
          for (OnlineTxn txn : processedTxns) {
            // Only transactions the merger reports as processed are removed; the rest stay for the
            // user to review.
            txnList.removeTxn(txn);
          }
          txnList.syncItem();
        }
      }
    });
  }
  
  public void showOFXError (ErrorMessage msg) {
    // Messages are queued before reporting so one reporter run shows every pending error,
    // including ones queued by other threads.
    wereErrors = true;
    errorMessages.add(msg);
    if (SwingUtilities.isEventDispatchThread()) {
      errorReporter.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(errorReporter);
      } catch (Exception e) {
        System.err.println("exception during error reporting: "+e);
      }
    }
  }
  
  /*
   * this reports each queued error message in a pop-up box that
   * dismisses when the user closes it.  This runnable is instantiated
   * only once, and may be run multiple times (each call will report all the queued
   * errors)
   */
  private class ErrorReporter implements Runnable {

    private final PelnoviaGUI _mdGui;
    
    ErrorReporter (PelnoviaGUI mdGUI) {
      _mdGui = mdGUI;
    }
    
    public void run() {
      MainFrame mainFrame = mdGUI.getFirstMainFrame();
      Dimension mainSize = (mainFrame!=null) ? mainFrame.getSize() : new Dimension(DEFAULT_ERROR_WINDOW_WIDTH, DEFAULT_ERROR_WINDOW_HEIGHT);
      // Error windows may grow to 80% of the main frame but never below the 700x400 default, e.g.
      // a 1000x600 frame gives 800x480.
      Dimension maxWinSize = new Dimension(Math.max((int) (mainSize.width*0.8), DEFAULT_ERROR_WINDOW_WIDTH), 
          Math.max((int) (mainSize.height*0.8), DEFAULT_ERROR_WINDOW_HEIGHT));

      
      while (!errorMessages.isEmpty()) {
        // The head is removed only after its dialog closes, assuming showDialog blocks; a message
        // added meanwhile is shown in the same loop.
        ErrorMessage msg = errorMessages.get(0);
        JComponent errorComponent = buildErrorMessageComponent(msg);
        OKButtonWindow okWin = new OKButtonWindow(
            mdGUI, 
            null,
            mdGUI.getStr("online_error_title"), 
            null,
            0);
        okWin.setMaxWindowSize(maxWinSize);
        okWin.showDialog(errorComponent);
        errorMessages.remove(msg);
      }
    }
  }
  
  private JComponent buildErrorMessageComponent (ErrorMessage msg) {
    String newline = ResizingTextArea.NEWLINE;
    JComponent errorComponent;

    // Invalid sign-on errors get a plain wrapped explanation without the generic code and
    // server-message layout.
    if (msg.getErrorCode()==OFX_INVALID_SIGNON_ERRCODE) {
      StringBuilder sb = new StringBuilder(mdGUI.getStr("invalid_olb_signon_msg"));
      sb.append(newline).append(newline);
      MDAccountProxy acctProxy = (MDAccountProxy) msg.getAccount();
      if (acctProxy!=null) {
        Account acct = acctProxy.getAccount();
        if (acct!=null) {
          sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account));
          sb.append(acct.getFullAccountName()).append(newline);
        }
        sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account_number));
        sb.append(acctProxy.getOFXAccountNumber()).append(newline);
      }
      String errMsg = msg.getErrorMessage();
      if (!StringUtils.isBlank(errMsg)) {
        sb.append(mdGUI.getStr("additional_olb_info")).append(newline).append(errMsg.trim());
      }
      
      JTextArea txtPanel = new JTextArea(sb.toString());
      txtPanel.setEditable(false);
      txtPanel.setBorder(null);
      txtPanel.setOpaque(false);
      txtPanel.setLineWrap(true);
      txtPanel.setWrapStyleWord(true);
      Dimension minSize = txtPanel.getMinimumSize();
      // At least 500 pixels wide so the wrapped text doesn't collapse into a narrow column.
      minSize.width = Math.max(500, minSize.width);
      txtPanel.setMinimumSize(minSize);
      errorComponent = txtPanel;       
      return errorComponent;
    }
    
    // The text and HTML forms are built side by side; only the text one is shown because the HTML
    // flag below is fixed to false.
    StringBuilder msgBuf = new StringBuilder();
    // present the details of the error to the user
    msgBuf.append(mdGUI.getStr("online_error_start")).append(newline).append(newline);

    StringBuilder msgHTML = new StringBuilder();
    msgHTML.append("<html><body>");
    msgHTML.append(mdGUI.getStr("online_error_start"))
      .append("<br/><br/>");
    // the Financial Institution
    OnlineService svc = msg.getFI();
    if (svc!=null) {
      msgBuf.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append(newline);
      msgHTML.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append("<br/>");
    }
    // add the account - may be the Pelnovia account as well
    MDAccountProxy acctProxy = (MDAccountProxy) msg.getAccount();
    if (acctProxy!=null) {
      Account acct = acctProxy.getAccount();
      if (acct!=null) {
        msgBuf.append(UiUtil.getLabelText(mdGUI, "account"));
        msgBuf.append(acct.getFullAccountName()).append(newline);
        msgHTML.append(UiUtil.getLabelText(mdGUI, "account"));
        msgHTML.append(acct.getFullAccountName()).append("<br/>");
      }
      msgBuf.append(UiUtil.getLabelText(mdGUI, "account_number"));
      msgBuf.append(acctProxy.getOFXAccountNumber()).append(newline);
      msgHTML.append(UiUtil.getLabelText(mdGUI, "account_number"));
      msgHTML.append(acctProxy.getOFXAccountNumber()).append("<br/>");
    }
    // add the error code
    if (msg.getErrorCode()!=-1) {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_code"));
      msgBuf.append(msg.getErrorCode()).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_code"));
      msgHTML.append("<font color=\"#111111\">");
      msgHTML.append(msg.getErrorCode());
      msgHTML.append("</font><br/>");
    }

    // add the error message as received from host (may be blank)
    String svrMsg = msg.getErrorMessage();
    if (!StringUtils.isBlank(svrMsg)) {
      msgBuf.append(newline).append(svrMsg).append(newline);
      msgHTML.append("<br/><font color=\"#111111\">");
      msgHTML.append(svrMsg);
      msgHTML.append("</font><br/>");
    }
    // add our explanation of the message
    String msgKey = msg.getLocalMessageKey();
    // The explanation is added only when the key exists in the resources, so unknown keys don't
    // show a raw key name.
    if (!StringUtils.isBlank(msgKey) && mdGUI.getResources().containsKey(msgKey)) {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_expl"));
      msgBuf.append(mdGUI.getStr(msgKey)).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_expl"));
      msgHTML.append(mdGUI.getStr(msgKey)).append("<br/>");
    }

    // Trailing blank line gives padding at the bottom of the dialog.
    msgBuf.append(newline).append(" ");
    msgHTML.append("<br/>&nbsp;");
    
    boolean showHTMLErrors = false;
    if (showHTMLErrors) {
      JLabel lbl = new JLabel(msgHTML.toString());
      Dimension minSize = lbl.getMinimumSize();
      minSize.width = Math.min(DEFAULT_ERROR_WINDOW_WIDTH, minSize.width);
      lbl.setMinimumSize(minSize);
      Dimension prefSize = lbl.getPreferredSize();
      prefSize.width = DEFAULT_ERROR_WINDOW_WIDTH;
      lbl.setPreferredSize(prefSize);
      errorComponent = new JScrollPane(lbl,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    } else {
	    JTextArea txtPanel = new JTextArea(msgBuf.toString());
	    txtPanel.setEditable(false);
	    txtPanel.setBorder(null);
	    txtPanel.setOpaque(false);
	    txtPanel.setLineWrap(true);
	    txtPanel.setWrapStyleWord(true);
	    // Sizes are taken from the text area before wrapping it so the scroller starts at the
	    // text's natural size and scrolls only past the dialog maximum.
	    Dimension minSize = txtPanel.getMinimumSize();
	    Dimension prefSize = txtPanel.getPreferredSize();
	    JScrollPane scroller = new JScrollPane(txtPanel,
	        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    scroller.setBorder(null);
	    scroller.setMinimumSize(minSize);
	    scroller.setPreferredSize(prefSize);
	    errorComponent = scroller;
    }
    return errorComponent;
  }
}
