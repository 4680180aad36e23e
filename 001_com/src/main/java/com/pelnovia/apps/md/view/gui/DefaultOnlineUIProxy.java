/*
 * Connects the OnlineBankingUI callbacks to the Swing GUI. It covers status text, per-user client
 * IDs, sign-on, matching accounts and securities, pruning downloaded statements, item link status
 * and error dialogs. Calls that need an answer from the user run directly when already on the
 * event thread; otherwise they go through invokeAndWait, so the calling thread blocks until the
 * dialog closes. Auto-merging, opening the register and relink prompts are queued with invokeLater
 * instead. Errors pass through a shared list, guarded by its own monitor, that one ErrorReporter
 * drains one dialog at a time. Client UIDs and account-number tags are kept as parameters on the
 * root account and on individual accounts.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.InstitutionInfo;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.apps.md.view.gui.ofxinvst.ChooseSecurityWindow;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The default implementation of the OnlineBankingUI interface,
 * which displays a dialog box and passes the appropriate messages to
 * the EDT in order to execute them in the same manner as does the
 * GUI.
 */
public class DefaultOnlineUIProxy implements OnlineBankingUI {

  /**
   * Fallback size for the error dialog when there is no main frame, and also the floor for the
   * maximum window size computed in ErrorReporter.
   */
  public static final int DEFAULT_ERROR_WINDOW_HEIGHT = 400;
  public static final int DEFAULT_ERROR_WINDOW_WIDTH = 700;

  /**
   * Supplies strings, preferences, controllers and dialogs to every method here, including the
   * inner classes.
   */
  private PelnoviaGUI mdGUI;
  private AccountBook book;

  /**
   * When non-null, status text goes here instead of to the GUI, and the register is not opened
   * after a download.
   */
  private AccountPanel accountPanel;


  /**
   * Starts false; when true and there is no account panel, receivedStatement opens the account's
   * online transactions once new ones survive pruning.
   */
  boolean showRegisterAfterDownloading = false;
  /**
   * Errors waiting to be shown; showOFXError appends under this list's monitor and ErrorReporter
   * removes under the same monitor after each dialog closes.
   */
  private List<ErrorMessage> errorMessages = new ArrayList<ErrorMessage>();
  /**
   * A single reporter instance is reused for every error, so every call drains the same list.
   */
  private ErrorReporter errorReporter;
  
  public DefaultOnlineUIProxy(PelnoviaGUI mdGUI, AccountBook book, AccountPanel acctPanel) {
    this.mdGUI = mdGUI;
    this.book = book;
    this.accountPanel = acctPanel;
    this.errorReporter = new ErrorReporter();
  }

  /**
   * Progress is passed through unchanged to whichever target is active.
   */
  public void setStatus(String statusStr, double progress) {
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, progress);
    } else {
      mdGUI.setStatus(statusStr, progress);
    }
  }

  /**
   * Dashes are stripped before the length cap, so the 32-character limit counts only the remaining
   * characters; for example "ab-cd" becomes "abcd".
   */
  private String createNewClientUID() {
    String uid = com.zaltaria.util.StringUtils.INSTANCE.createUniqueID();
    uid = StringUtils.replaceAll(uid, "-", "").trim();         // remove dashes, if any
    if(uid.length() > 32)
      uid = uid.substring(0, 32);
    return uid;
  }
  
  /**
   * Key "ofx.client_uid::<serviceID>::<userID>" holds this user's UID, "ofx.client_uid" holds a
   * book-wide default, and "ofx.client_uid_default_user::<serviceID>" records which user owns that
   * default for this service.
   */
  public String getClientUID(OnlineService service, OFXAuthInfo auth) {
    Account root = book.getRootAccount();
    // With no root account nothing can be stored, so each call gets a fresh, unremembered UID.
    if (root == null)
      return createNewClientUID();
    
    String clientUID = null;
    String userID = (auth == null ? null : auth.getUserId());
    // Blank IDs are folded to null so they all share one suffix ending in "::null".
    if (StringUtils.isBlank(userID))
      userID = null;
    // For example, service ID "x1" with user "jo" gives "::x1::jo", and with no user it gives
    // "::x1::null".
    String userIDSuffix = "::"+service.getTIKServiceID()+"::"+(userID);
    String defaultClientUID = root.getParameter("ofx.client_uid", null);
    String defaultClientUIDUsernameKey = "ofx.client_uid_default_user::"+service.getTIKServiceID();
    // A UID already stored for this exact service and user wins over every rule below.
    clientUID = root.getParameter("ofx.client_uid"+userIDSuffix, null);  
    if (!StringUtils.isBlank(clientUID))
      return clientUID;
    
    // The first UID ever made becomes both this user's UID and the default, and a known user
    // claims the default slot for this service.
    if (StringUtils.isBlank(defaultClientUID)) {
      // no default exists
      clientUID = createNewClientUID();
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID);
      root.setParameter("ofx.client_uid", clientUID);
      if (userID != null)
        root.setParameter(defaultClientUIDUsernameKey, userID);
      root.syncItem();
      return clientUID;
    }
    // Despite its name, this variable holds the user ID that owns the default, not a UID.
    String clientUIDOfDefaultUser = root.getParameter(defaultClientUIDUsernameKey, null);
    if (StringUtils.isBlank(clientUIDOfDefaultUser)) {
      // if no username key exists, then we simply have to assume that
      // the default clientUID belongs to this user.
      clientUID = defaultClientUID;
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID);
      // The owner key is only claimed when a user ID is known, so a null user never takes the
      // slot.
      if (userID != null) {
        root.setParameter(defaultClientUIDUsernameKey, userID);
        root.syncItem();
      }
      return clientUID;
    } else {
      // When the recorded owner matches, the default is reused; otherwise another user holds it,
      // so this user gets a newly created UID.
      if (clientUIDOfDefaultUser.equals(userID)) {
        // the default key actually belongs to our user, so use it
        clientUID = defaultClientUID;
        root.setParameter("ofx.client_uid"+userIDSuffix, clientUID);
        root.syncItem();
        return clientUID;
      }
      // other people at the site have claimed the "default" slot -- so create a
      // custom key and use that.
      clientUID = createNewClientUID();
      root.setParameter("ofx.client_uid"+userIDSuffix, clientUID);
      root.syncItem();
      return clientUID;
    }
  }


  public void recordUndoableChange(UndoableChange change) {
    book.getUndoManager().recordChange(change);
  }

  public String getResourceString(String resourceKey) {
    return mdGUI.getStr(resourceKey);
  }

  /**
   * A new SimpleDateFormat is built on each call from the current preference pattern, so a changed
   * preference takes effect and callers never share an instance.
   */
  public DateFormat getShortDateFormat() {
    return new SimpleDateFormat(mdGUI.getPreferences().getShortDateFormat());
  }

  /**
   * If invokeAndWait throws, the error is only logged and whatever authInfo holds is returned,
   * null if the window never ran.
   */
  public OFXAuthInfo authenticateUser(OnlineService svc, String realm, OnlineAccountProxy account) {
    OLBAuthenticator olbAuth = new OLBAuthenticator(svc, realm, account);
    if (SwingUtilities.isEventDispatchThread()) {
      olbAuth.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(olbAuth);
      } catch (Exception e) {
        System.err.println("exception during authentication operation: " + e);
      }
    }
    return olbAuth.getAuthInfo();
  }

  @Override
  public OnlineAccountProxy selectBankAccount(OnlineService svc, String fiAcctID) {
    // Only bank, credit card and investment accounts are offered.
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        switch (acct.getAccountType()) {
          case BANK:  case CREDIT_CARD:  case INVESTMENT:
            return true;
          default:
            return false;
        }
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    // Typing into the selector is disabled.
    choice.setTypeable(false);
    try {
      Account acct = selectAccount(svc, fiAcctID, choice);
      if (acct == null)
        return null;
      return new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  public OnlineAccountProxy selectCreditCardAccount(OnlineService svc, String fiAcctID) {
    // Only bank and credit card accounts are offered.
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        switch (acct.getAccountType()) {
          case BANK:  case CREDIT_CARD:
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
      Account acct = selectAccount(svc, fiAcctID, choice);
      if (acct == null)
        return null;
      return new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  public OnlineAccountProxy selectInvestmentAccount(OnlineService svc, final String fiAcctID) {
    // Only investment accounts are offered.
    AccountSelector choice = new AccountSelector(mdGUI, book, new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getAccountType() == Account.AccountType.INVESTMENT;
      }
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    choice.setTypeable(false);
    try {
      Account acct = selectAccount(svc, fiAcctID, choice);
      if (acct == null)
        return null;
      return new MDAccountProxy(acct);
    } finally {
      choice.goneAway();
    }
  }

  private Account selectAccount(OnlineService svc, String srvrAcctNumber, AccountSelector choice) {
    // A null server number becomes empty so the trims and comparisons below cannot throw.
    if (srvrAcctNumber == null)
      srvrAcctNumber = "";
    OnlineAccountMapping mapping = new OnlineAccountMapping(book, svc);
    MDStrings strings = MDStrings.getSingleton();
    // A remembered mapping for this number returns at once, with no dialog shown.
    Account defaultAccount = mapping.getAccountForOnlineID(srvrAcctNumber, null);
    if (defaultAccount != null) {
      return defaultAccount;
    }

    List<Account> matchingAccounts = new ArrayList<Account>();
    if (defaultAccount != null && choice.containsAccount(defaultAccount)) {
      // go with it.
    } else {
      // first check for an account
      // that is already tagged with this account number.
      
      // Do this pre-check for all of the accounts, because otherwise
      // if we assign a default account based on the account.number field
      // it will mask any account that might be found later with a properly
      // tagged ofx_import_acct_num in it.
      Iterator iter = AccountUtil.getAccountIterator(choice.getBook());
      // Every account the selector accepts is checked: those whose ofx_import_acct_num tag matches
      // the number (trimmed, case-insensitive) are collected, and the last one whose OFX account
      // number matches becomes the fallback.
      while(iter.hasNext()) {
        Account acct = (Account) iter.next();
        if (!choice.containsAccount(acct)) continue;
        if (acct.getParameter("ofx_import_acct_num", "").trim().equalsIgnoreCase(srvrAcctNumber.trim())) {
          matchingAccounts.add(acct);
        }
        // failing that, look at the account number field of the account.
        if (acct.getOFXAccountNumber().trim().equalsIgnoreCase(srvrAcctNumber.trim())) {
          defaultAccount = acct;
        }
      }
      // A tag match outranks an OFX-number match, and the first tagged account in iteration order
      // wins.
      if (matchingAccounts.size() > 0) {
        // this overrides anything set above!
        defaultAccount = matchingAccounts.get(0);
      }
    }
    if (defaultAccount != null) {
      // Preselects the best guess; the user can still pick another account.
      choice.setSelectedAccount(defaultAccount);
    }
    // Unchecked by default, so a mapping is only stored when the user asks for one.
    JCheckBox rememberChoiceBox = new JCheckBox(strings.remember_this_choice, false);
    JPanel p = new JPanel(new GridBagLayout());
    // y counts grid rows; each row increments it after its strut, so labels and fields stay
    // aligned.
    int y = 0;
    p.add(new JLabel(strings.select_acct_wnum),
        GridC.getc(0, y++).colspan(2).center().wx(1).insets(10, 10, 24, 10));
    if (svc != null) {
      p.add(new JLabel(strings.fi + ": "), GridC.getc(0, y).label().wx(1));
      p.add(new JLabel(svc.getFIName()), GridC.getc(1, y).field());
      p.add(Box.createVerticalStrut(36), GridC.getc(1, y++));
    }
    p.add(new JLabel(strings.account_number + ": "), GridC.getc(0, y).label().wx(1));
    p.add(new JLabel(srvrAcctNumber), GridC.getc(1, y).field());
    p.add(Box.createVerticalStrut(36), GridC.getc(1, y++));
    p.add(new JLabel(strings.account + ": "), GridC.getc(0, y).label().wx(1));
    p.add(choice, GridC.getc(1, y).field());
    p.add(Box.createVerticalStrut(36), GridC.getc(1, y++));
    // The remember box appears only for numbers longer than three characters after trimming: " 12
    // " shows none, "1234" shows it.
    if(srvrAcctNumber.trim().length()>3) {
      p.add(rememberChoiceBox, GridC.getc(1, y).field());
      p.add(Box.createVerticalStrut(36), GridC.getc(1, y++));
    }
    p.add(Box.createVerticalStrut(14), GridC.getc(1, y++).wy(1));
    p.setBorder(new EmptyBorder(14, 14, 14, 14));
    // The dialog is modal, so the choice is read after it closes.
    int result = GenericDialog.showDialog(strings.select_acct_title, p, GenericDialog.QUESTION_OK_CANCEL,
        null, mdGUI.getResources());
    // ANSWER_CANCEL is treated as cancel, and no account is chosen.
    if (result == GenericDialog.ANSWER_CANCEL) {
      choice.goneAway();
      return null;
    }
    // This may be null if the user confirmed with nothing selected; then nothing is tagged and
    // null is returned.
    Account selectedAccount = choice.getSelectedAccount();
    if (selectedAccount != null) {
      // The tag is always stored, so the next scan finds this account even without remembering;
      // remembering also records the mapping, so the dialog is skipped next time.
      selectedAccount.setParameter("ofx_import_acct_num", srvrAcctNumber.trim());
      if (rememberChoiceBox.isSelected()) {
        selectedAccount.setParameter("ofx_import_remember_acct_num", true);
        mapping.setMapping(srvrAcctNumber, selectedAccount);
      }
      // The account is synced only when the parameter writes changed it.
      if (selectedAccount.isDirty())
        selectedAccount.syncItem();
      // now, we need to clear any of the matching accounts that aren't quite as good
      for(Account otherMatch : matchingAccounts) {
        // Removing the tag from the others leaves the chosen account as the only tagged match for
        // this number.
        if(!otherMatch.equals(selectedAccount)) {
          otherMatch.removeParameter("ofx_import_acct_num");
          otherMatch.syncItem();
        }
      }
    }
    choice.goneAway();
    return selectedAccount;
  }

  @Override
  public CurrencyType matchSecurity(final OnlineService service, final String securityID, final String securityIDScheme, final String securityName) {
    // first, see if we can identify an existing security
    List<CurrencyType> candidates = new ArrayList<CurrencyType>();
    // Only securities are examined. An exact ID under this scheme returns at once, securities with
    // no ID for the scheme become candidates, and those with a different ID are left out.
    for (CurrencyType type : book.getCurrencies()) {
      if (type.getCurrencyType() != CurrencyType.Type.SECURITY)
        continue;
      String existingID = type.getIDForScheme(securityIDScheme);
      if (existingID != null && existingID.equals(securityID)) {
        return type;
      } else if (existingID == null) {
        // add the security as a candidate for asking the user to match
        candidates.add(type);
      }
    }
    
    // ask the user
    candidates.sort(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR);
    CurrencyType currency = null;
    // The user is asked only if candidates exist; results come back through one-element arrays
    // because the lambda cannot assign the method's locals.
    if (!candidates.isEmpty()) {
      final CurrencyType[] currencyHolder = {null};
      final boolean[] canceledHolder = {false};
      Runnable r = () -> {
        ChooseSecurityWindow csw = new ChooseSecurityWindow(mdGUI, null, securityName, securityIDScheme, securityID, candidates);
        csw.setVisible(true);
        if (csw.wasCanceled()) {
          canceledHolder[0] = true;
        } else {
          currencyHolder[0] = csw.getSelectedSecurity();
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        try {
          SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException e) {
          // If invokeAndWait fails, the holders keep their defaults, so a new security is created
          // below.
          e.printStackTrace();
        }
      }
      // Cancel returns null and creates nothing, while confirming with no selection falls through
      // to creation.
      if (canceledHolder[0])
        return null;
      currency = currencyHolder[0];
    }
    
    // create the security
    if (currency == null) {
      // The symbol is the ID, or the name when the ID is blank, prefixed with "^": "123" becomes
      // "^123", and a blank ID with name "Fund A" becomes "^Fund A".
      String secID = securityID;
      if (StringUtils.isBlank(secID))
        secID = securityName;
      secID = "^"+secID;
      // The new security is synced before its scheme ID is set, so it already exists in the book.
      currency = Legacy.makeCurrencyType(-1, secID, securityName, 1.0, 5, "", mdGUI.strings().sec_shares, "", Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, book.getCurrencies());
      currency.syncItem();
    }
    // Both paths tag the security with this scheme's ID, so the next lookup returns it from the
    // first loop.
    currency.setIDForScheme(securityIDScheme, securityID);
    currency.syncItem();
    return currency;
  }

  /**
   * Each placeholder is replaced everywhere it occurs. For example, "Got {n} for {acct}" with 5,
   * -1 and "Checking" gives "Got 5 for Checking"; the -1 would show only if the template used
   * {of}.
   */
  private String getStatusString(String statusStr, int count, int outOfCount, String accountName) {
    statusStr = StringUtils.replaceAll(statusStr, "{n}", String.valueOf(count));
    statusStr = StringUtils.replaceAll(statusStr, "{of}", String.valueOf(outOfCount));
    statusStr = StringUtils.replaceAll(statusStr, "{acct}", accountName);
    return statusStr;
  }
  
  public void receivedStatement(OnlineAccountProxy acctProxy) {
    
    final Account acct = acctProxy.getAccount();
    String accountName = acct.getFullAccountName();
    
    // downloadedTxnsUpdated is called both before the list is read and again after pruning.
    acct.downloadedTxnsUpdated();
    
    OnlineTxnList olTxns = acct.getDownloadedTxns();
    int originalTxnCount = (olTxns == null ? 0 : olTxns.getTxnCount());
    
    MDStrings s = mdGUI.strings();
    String statusStr = (originalTxnCount == 0 ? s.downloaded_zero_txns_for_acct : 
      originalTxnCount == 1 ? s.downloaded_one_txn_for_acct :
      s.downloaded_n_txns_for_acct);
    statusStr = getStatusString(statusStr, originalTxnCount, -1, accountName);
    // Progress starts tiny, for example 0.001/200 = 0.000005, or zero when there are no
    // transactions.
    setStatus(statusStr, (originalTxnCount == 0 ? 0.0D : 0.001D/(double)originalTxnCount));

    long startTime = System.currentTimeMillis();
    int i = 0;
    // i advances only when a transaction is kept; a removal shifts the next one into slot i, so
    // continue re-examines the same index. For example, with [A,B,C] where A is a duplicate, B
    // moves to slot 0 and is checked next.
    while (true) {
      if (olTxns == null)
        break;
      if (i >= olTxns.getTxnCount())
        break;
      // Progress updates every 20 kept positions, as i over the original count: i=40 of 200 gives
      // 0.2.
      if (i != 0 && i % 20 == 0)
        setStatus(getStatusString(s.processing_downloaded_txns, i, originalTxnCount, accountName), (float)(i) / (float)(originalTxnCount));

      OnlineTxn txn = olTxns.getTxn(i);
      
      // For actions 0 and 1, a transaction already matched in the account is dropped; for action
      // 2, it is dropped when the transaction it refers to by FI ID is absent.
      int action = txn.getCorrectionAction();
      if(action == 0 || action == 1) {
        // test for a duplicates match
        if(OnlineTxnMerger.findMatchedTxn(txn, acct) != null) {
          olTxns.removeTxn(i);
          continue;
        }
      }
      if(action == 2) {
        String correctedID = txn.getCorrectedFITxnID();
        // drop the deletion if the transaction it refers to isn't in the account
        com.zaltaria.pelnovia.model.AbstractTxn matchedTxn = OnlineTxnMerger.findTxnByFIID(correctedID, txn.getProtocolType(), acct);
        if(null == matchedTxn) {
          olTxns.removeTxn(i);
          continue;
        }
      }
      i++;
    }
    
    // The logged "duplicates" count is original minus remaining, so it also includes dropped
    // corrections.
    int remainingTxnCount = (olTxns == null ? 0 : olTxns.getTxnCount());
    System.err.println("it took " +
        ((double)(System.currentTimeMillis()-startTime)/1000.0) +
        " seconds to eliminate " + (originalTxnCount - remainingTxnCount) + " duplicates from " +
        originalTxnCount + " downloaded transactions");
    
    acct.downloadedTxnsUpdated();

    // The {of} placeholder is now filled with the original count, unlike the first status, which
    // passed -1.
    statusStr = (remainingTxnCount == 0 ? s.received_zero_new_txns_for_acct : 
      remainingTxnCount == 1 ? s.received_one_new_txn_for_acct :
      s.received_n_new_txns_for_acct);
      statusStr = getStatusString(statusStr, remainingTxnCount, originalTxnCount, accountName);
    setStatus(statusStr, 0.0D);

    // Merging and opening the register happen only when something survived pruning.
    if (remainingTxnCount > 0) {
      autoAddDownloadedTxns(acct);
      
      if (showRegisterAfterDownloading && accountPanel == null) {
        // Opening the register is deferred to the event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            DefaultOnlineUIProxy.this.mdGUI.showAccount(acct).showOnlineTxns();
          }
        });
      }
    }

    // invokeLater always defers, so this sync of the pruned list runs before the queued merge.
    if (olTxns != null) {
      olTxns.syncItem();
    }
  }
  
  private void autoAddDownloadedTxns(final Account account) {
    // The merge runs later on the event thread, reading the account's current downloaded list.
    SwingUtilities.invokeLater(() -> {
      long startTime = System.currentTimeMillis();
      OnlineTxnList txnList = account.getDownloadedTxns();
      if (txnList != null && txnList.getTxnCount() > 0) {
        ArrayList<OnlineTxn> txns = new ArrayList<>();
        // Non-null transactions are copied out first because the list itself is modified after
        // merging.
        for(int j=0; j<txnList.getTxnCount(); j++) {
          OnlineTxn txn = txnList.getTxn(j);
          if(txn != null)
            txns.add(txn);
        }
        UserPreferences prefs = mdGUI.getPreferences();
        OnlineTxnMerger txnMerger = new OnlineTxnMerger(this, account);
        // Each preference falls back to the default given here (false, or -1 for the date window)
        // when it is unset.
        txnMerger.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
        txnMerger.setOnlineDateThreshold(prefs.getIntSetting("net.downloaded_txn_date_window", -1));
        txnMerger.setMarkConfirmedTxnsAsCleared(prefs.getBoolSetting("net.clear_confirmed_txns", false));
        txnMerger.setPreferBankProvidedDates(prefs.getBoolSetting("olb.prefer_bank_dates", false));
        List<OnlineTxn> processedTxns = txnMerger.mergeTransactionsIntoRegister(txns);
        // Only transactions the merger reports as processed are removed; the rest stay in the
        // downloaded list.
        for(OnlineTxn txn : processedTxns) {
          txnList.removeTxn(txn);
        }
        txnList.syncItem();
      }
      System.err.println("it took " +
          ((double)(System.currentTimeMillis()-startTime)/1000.0) +
          " seconds to categorise and possibly auto-merge  " + txnList.getTxnCount() +
          " non-duplicate transactions");
    });
  }
  
  @Override
  public void setPlaidItemStatus(InstitutionInfo institutionInfo, OnlineAccountProxy onlineAccount, final String itemID, boolean needsLinking) {
    // Maps the boolean onto the controller's status values.
    MDPlusController.ItemLinkStatus linkStatus = needsLinking ? MDPlusController.ItemLinkStatus.needsLinking : MDPlusController.ItemLinkStatus.ok;
    
    // update the registry of statuses, and see if a link status change is reported
    boolean shouldRelink = mdGUI.getPlusController().setItemLinkStatus(itemID, linkStatus);
    // A relink prompt is queued only when the controller reports that one is needed, not on every
    // status call.
    if(shouldRelink) {
      SwingUtilities.invokeLater(new RelinkHandler(institutionInfo, itemID, onlineAccount, true));
    }
  }
  
  /**
   * An action whose label and description carry the relink prompt; run asks for confirmation, then
   * fetches an update link token and opens the relink URL.
   */
  private class RelinkHandler extends MDAction implements Runnable {

    String itemID;
    OnlineAccountProxy accountProxy;
    final MDStrings strings;
    boolean showPrompt;

    public RelinkHandler(InstitutionInfo institutionInfo, String itemID, OnlineAccountProxy accountProxy, boolean showPrompt) {
      super();
      // Assigns the mdGUI field inherited from MDAction, since this class declares none of its
      // own.
      this.mdGUI = DefaultOnlineUIProxy.this.mdGUI;
      strings = mdGUI.strings();
      this.itemID = itemID;
      this.accountProxy = accountProxy;
      this.showPrompt = showPrompt;
      setLabelString(MDStrings.getSingleton().mdplus_item_relink_needed);
      String promptText = strings.mdplus_item_needs_relink_prompt;
      // The name falls back from the institution name to the account's full name to " item:<id>";
      // itemID "abc" gives " item:abc".
      String connectionName = (institutionInfo != null ? institutionInfo.getName() : null);
      if(StringUtils.isEmpty(connectionName)) {
        Account account = (accountProxy != null ? accountProxy.getAccount() : null);
        connectionName = (account != null ? account.getFullAccountName() : "");
      }
      if(StringUtils.isEmpty(connectionName)) {
        connectionName = " item:"+itemID;
      }
      // String.replace substitutes every occurrence of {name}.
      promptText = promptText.replace("{name}", connectionName);
      setShortDescription(promptText);
    }

    public void run() {
      // When showPrompt is false the confirmation is skipped; any answer other than Yes aborts.
      if(showPrompt) {
        if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, getValue(SHORT_DESCRIPTION), getName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
          return;
        }
      }

      try {
        PlaidConnection connection = mdGUI.getPlusController().getPlaidConnection();
        String linkToken = connection.getUpdateLinkToken(itemID);
        // With no token, an error is shown and no URL is opened.
        if(linkToken == null) {
          mdGUI.showErrorMessage(strings.mdplus_error_refreshing, null);
          return;
        }
        MDPlus.MDPlusLicense plusLicense = connection.getMDPlusLicense();
        // The assert acts only when assertions are enabled; otherwise a null license fails on the
        // next line and lands in the catch below.
        assert(plusLicense!=null);
        String relinkURL = plusLicense.getPlaidRelinkURL(linkToken);
        if (relinkURL != null) {
          mdGUI.showInternetURL(relinkURL);
        }
      } catch (Exception e) {
        // Any failure while relinking is reported with the relink error string and the exception.
        mdGUI.showErrorMessage(mdGUI.strings().mdplus_relink_error, e);
      }
    }
  }
  
  public void showOFXError(ErrorMessage msg) {
    // The flag and the queued message are written together under the list's monitor.
    synchronized(errorMessages) {
      mdGUI.getOnlineManager().wereErrors = true; // read by the manager's checkAndResetStatus
      errorMessages.add(msg);
    }
    // The reporter loops until the list is empty, so one call may also show messages queued by
    // other threads.
    if (SwingUtilities.isEventDispatchThread()) {
      errorReporter.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(errorReporter);
      } catch (Exception e) {
        System.err.println("exception during error reporting: " + e);
      }
    }
  }
  
  /**
   * Codes 15500 and 880013 get a wrapped text area with an opening message, the account name and
   * number, and any server text; all other codes get the generic scrolling text.
   */
  private JComponent buildErrorMessageComponent(ErrorMessage msg) {
    String newline = ResizingTextArea.NEWLINE;

    int errorCode = msg.getErrorCode();
    if(errorCode == 15500) {
      StringBuilder sb = new StringBuilder(mdGUI.strings().invalid_olb_signon_msg);
      sb.append(newline).append(newline);
      // The cast requires the account to be an MDAccountProxy or null; any other proxy type throws
      // ClassCastException.
      MDAccountProxy acctProxy = (MDAccountProxy) msg.getAccount();
      if(acctProxy != null) {
        Account acct = acctProxy.getAccount();
        if(acct != null) {
          sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account));
          sb.append(acct.getFullAccountName()).append(newline);
        }
        sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account_number));
        // The account number is appended even when the proxy holds no Account.
        sb.append(acctProxy.getOFXAccountNumber()).append(newline);
      }
      String errMsg = msg.getErrorMessage();
      if(!StringUtils.isBlank(errMsg)) {
        sb.append(mdGUI.strings().additional_olb_info).append(newline)
          .append(errMsg.trim());
      }
      JTextArea txtPanel = new JTextArea(sb.toString());
      txtPanel.setEditable(false);
      txtPanel.setOpaque(false);
      txtPanel.setLineWrap(true);
      txtPanel.setWrapStyleWord(true);
      txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      Dimension minSize = txtPanel.getMinimumSize();
      // The minimum width is at least 500 pixels, so the wrapped text cannot collapse into a
      // narrow column.
      minSize.width = Math.max(500, minSize.width);
      txtPanel.setMinimumSize(minSize);
      return txtPanel;
    } else if(errorCode == 880013) {
      StringBuilder sb = new StringBuilder(mdGUI.strings().mdplus_doing_initial_download_msg);
      sb.append(newline).append(newline);
      MDAccountProxy acctProxy = (MDAccountProxy) msg.getAccount();
      if(acctProxy != null) {
        Account acct = acctProxy.getAccount();
        if(acct != null) {
          sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account));
          sb.append(acct.getFullAccountName()).append(newline);
        }
        sb.append(mdGUI.getResources().labelify(mdGUI.getStrings().account_number));
        sb.append(acctProxy.getOFXAccountNumber()).append(newline);
      }
      String errMsg = msg.getErrorMessage();
      if(!StringUtils.isBlank(errMsg)) {
        sb.append(mdGUI.strings().additional_olb_info).append(newline)
          .append(errMsg.trim());
      }
      JTextArea txtPanel = new JTextArea(sb.toString());
      txtPanel.setEditable(false);
      txtPanel.setOpaque(false);
      txtPanel.setLineWrap(true);
      txtPanel.setWrapStyleWord(true);
      txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      Dimension minSize = txtPanel.getMinimumSize();
      minSize.width = Math.max(500, minSize.width);
      txtPanel.setMinimumSize(minSize);
      return txtPanel;
    } else {
      // this is the generic error dialog
      StringBuilder msgBuf = new StringBuilder();
      // msgBuf and msgHTML collect the same lines in plain and HTML form.
      msgBuf.append(mdGUI.strings().online_error_start).append(newline).append(newline);
      StringBuilder msgHTML = new StringBuilder();
      msgHTML.append("<html><body>");
      msgHTML.append(mdGUI.strings().online_error_start).append("<br/><br/>");
      OnlineService svc = msg.getFI();
      if(svc != null) {
        msgBuf.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append(newline);
        msgHTML.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append("<br/>");
      }
      MDAccountProxy acctProxy = (MDAccountProxy) msg.getAccount();
      if (acctProxy != null) {
        Account acct = acctProxy.getAccount();
        if (acct != null) {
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
      // A code of -1 means no code, so the line is left out.
      if (errorCode != -1) {
        msgBuf.append(newline).append(mdGUI.strings().online_error_code);
        msgBuf.append(errorCode).append(newline);
        msgHTML.append(mdGUI.strings().online_error_code);
        msgHTML.append("<font color=\"#111111\">");
        msgHTML.append(errorCode);
        msgHTML.append("</font><br/>");
      }
      String svrMsg = msg.getErrorMessage();
      if (!StringUtils.isBlank(svrMsg)) {
        msgBuf.append(newline).append(svrMsg).append(newline);
        msgHTML.append("<br/><font color=\"#111111\">");
        msgHTML.append(svrMsg);
        msgHTML.append("</font><br/>");
      }
      String msgKey = msg.getLocalMessageKey();
      // The local explanation is added only when the key exists in the resources, so an unknown
      // key shows nothing.
      if (!StringUtils.isBlank(msgKey) && mdGUI.getResources().containsKey(msgKey)) {
        msgBuf.append(newline).append(mdGUI.strings().online_error_expl);
        msgBuf.append(mdGUI.getStr(msgKey)).append(newline);
        msgHTML.append(mdGUI.strings().online_error_expl);
        msgHTML.append(mdGUI.getStr(msgKey)).append("<br/>");
      }
      msgBuf.append(newline).append(" ");
      msgHTML.append("<br/>&nbsp;");
      
      boolean showHTMLErrors = false;
      
      if(showHTMLErrors) {
        // HTML version of the message; currently switched off
        JLabel lbl = new JLabel(msgHTML.toString());
        Dimension minSize = lbl.getMinimumSize();
        minSize.width = Math.min(DEFAULT_ERROR_WINDOW_WIDTH, minSize.width);
        lbl.setMinimumSize(minSize);
        Dimension prefSize = lbl.getPreferredSize();
        prefSize.width = DEFAULT_ERROR_WINDOW_WIDTH;
        lbl.setPreferredSize(prefSize);
        return new JScrollPane(lbl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      }
      
      // Only the plain-text buffer reaches the dialog in this path.
      JTextArea txtPanel = new JTextArea(msgBuf.toString());
      txtPanel.setEditable(false);
      txtPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      txtPanel.setOpaque(false);
      txtPanel.setLineWrap(true);
      txtPanel.setWrapStyleWord(true);
      // Sizes are measured on the text area itself and then copied to the scroller, so the
      // scroller sizes like the text; only the vertical scrollbar can appear.
      Dimension minSize = txtPanel.getMinimumSize();
      Dimension prefSize = txtPanel.getPreferredSize();
      JScrollPane scroller = new JScrollPane(txtPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroller.setBorder(null);
      scroller.setMinimumSize(minSize);
      scroller.setPreferredSize(prefSize);
      return scroller;
    }
  }
  
  /**
   * Wraps the sign-on window so it can be handed to invokeAndWait; authInfo stays null unless run
   * executes.
   */
  private class OLBAuthenticator implements Runnable {
    private OnlineService svc;
    private String realm;
    private OFXAuthInfo authInfo = null;
    private OnlineAccountProxy account;
    
    OLBAuthenticator(OnlineService svc, String realm, OnlineAccountProxy account) {
      this.svc = svc;
      this.realm = realm;
      this.account = account;
    }
    public void run() {
      // authInfo is read right after setVisible returns, so this relies on the window blocking
      // until it is dismissed.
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
   * Shows queued errors one dialog at a time on the event thread.
   */
  private class ErrorReporter implements Runnable {
    public void run() {
      
      MainFrame mainFrame = mdGUI.getFirstMainFrame();
      Dimension mainSize = (mainFrame != null ? mainFrame.getSize() : new Dimension(DEFAULT_ERROR_WINDOW_WIDTH, DEFAULT_ERROR_WINDOW_HEIGHT));
      // The maximum dialog size is 80% of the main frame but never below the defaults: 1000x600
      // gives 800x480, and 600x400 gives 700x400.
      Dimension maxWinSize = new Dimension(Math.max((int)(mainSize.width * 0.8), DEFAULT_ERROR_WINDOW_WIDTH), Math.max((int)(mainSize.height * 0.8), DEFAULT_ERROR_WINDOW_HEIGHT));

      boolean shouldShowMDPlusAccounts = false;
      // The head is read and then removed only after its dialog closes, so messages added
      // meanwhile are shown by the same loop.
      while(!errorMessages.isEmpty()) {
        ErrorMessage msg = errorMessages.get(0);

        // handle it.
        if(msg.getErrorCode() == 880011) {
          shouldShowMDPlusAccounts = true;
        }

        JComponent errorComponent = buildErrorMessageComponent(msg);
        OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, mdGUI.strings().online_error_title, null, OKButtonPanel.QUESTION_OK);
        // The Escape key dismisses each error dialog.
        okWin.setEscapeKeyCancels(true);
        okWin.setMaxWindowSize(maxWinSize);
        okWin.showDialog(errorComponent);
        
        synchronized(errorMessages) {
          errorMessages.remove(msg);
        }
      }
      if(shouldShowMDPlusAccounts) {
        mdGUI.showPelnoviaPlus(null, true);
      }
    }
  }

  
}
