/*
 * Handles the GUI's online work with a financial institution's OFX server: downloading
 * transactions, syncing and changing bill payees and payments, mail, PIN changes and account
 * lists. Most public operations check that the account's service exists and supports the needed
 * message set. They then hand a small Runnable to ProcessIndicator.invokeTask and, once that call
 * returns, read the shared wereErrors flag through checkAndResetStatus. Every task catches
 * Throwable and passes it to reportOFXException, which sets the flag and shows an error. Each
 * connection comes from getConnection, which first refreshes the service's signed FI profile.
 * Downloaded transactions are filtered and merged into the register with an OnlineTxnMerger
 * configured from user preferences.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.ErrorMessage;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.view.gui.ofxbills.BillPaymentWindow;
import com.pelnovia.apps.md.view.gui.ofxbills.SelectPayeePane;
import com.pelnovia.apps.md.view.gui.ofxbills.ShowPayeesWindow;
import com.pelnovia.apps.md.view.gui.ofxmail.MailWindow;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.UiUtil;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A manager for OFX Connect functionality. Provides APIs for accessing all the OFX Connect features
 */
public class OnlineManager {

  /**
   * The cache prefix used for caching credentials
   */
  public static final String AUTHENTICATION_CACHE_PREFIX = "";

  /**
   * The GUI this manager works through, assigned once by the constructor. It is the source of
   * localized strings, preferences, status output, the current book and the current account.
   */
  private PelnoviaGUI mdGUI;

  /**
   * Online mode constant for banking.
   */
  public static final int OLB_MODE_BANKING = 0;
  /**
   * Online mode constant for bill payment.
   */
  public static final int OLB_MODE_BILLPAY = 1;

  /**
   * Information related to whether errors occurred while downloading from OFX Connect.
   */
  private boolean wereErrors = false;

  private Vector errorMessages = new Vector();

  /**
   * No connection is opened here; each operation builds its own connection and UI proxy on demand.
   */
  public OnlineManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  /**
   * The proxy is bound to the GUI's current book, not the book of any particular account. Error
   * reporting calls this with a null panel.
   */
  public DefaultOnlineUIProxy getUIProxy(AccountPanel accountPanel) {
    return new DefaultOnlineUIProxy(this.mdGUI, this.mdGUI.getCurrentBook(), accountPanel);
  }

  /**
   * Returns the GUI's current account as it stands at the time of the call; nothing is cached
   * here.
   */
  Account getRoot() {
    return this.mdGUI.getCurrentAccount();
  }

  Main getMain() {
    return this.mdGUI.getMain();
  }

  PelnoviaGUI getMDGUI() {
    return this.mdGUI;
  }

  /**
   * Does nothing when no book is open. Otherwise it clears the credential cache in the book's
   * local storage and saves that storage, so the cleared state is also written out rather than
   * only held in memory.
   */
  public void clearAuthenticationCache() {
    AccountBookWrapper bookWrapper = this.mdGUI.getCurrentAccounts();
    if (bookWrapper == null) {
      return;
    }
    LocalStorage localStorage = bookWrapper.getBook().getLocalStorage();
    localStorage.clearAuthenticationCache("");
    localStorage.save();
    System.gc();
  }

  /**
   * Builds a new merger on each call, with a proxy on the account's own book and no panel. Any
   * preference that is unset falls back to its default: merging off, date window -1, marking
   * confirmed transactions as cleared off, and bank-provided dates off.
   */
  public OnlineTxnMerger getTxnMerger(Account account) {
    OnlineTxnMerger txnMerger = new OnlineTxnMerger(new DefaultOnlineUIProxy(this.mdGUI, account.getBook(), null), account);
    UserPreferences preferences = this.mdGUI.getPreferences();
    txnMerger.setShouldMergeTransactions(preferences.getBoolSetting("gen.preprocess_dwnlds", false));
    txnMerger.setOnlineDateThreshold(preferences.getIntSetting("net.downloaded_txn_date_window", -1));
    txnMerger.setMarkConfirmedTxnsAsCleared(preferences.getBoolSetting("net.clear_confirmed_txns", false));
    txnMerger.setPreferBankProvidedDates(preferences.getBoolSetting("olb.prefer_bank_dates", false));
    return txnMerger;
  }

  /**
   * Shortcut that reports through a proxy on the service's own book with no panel attached.
   */
  public OFXConnection getConnection(OnlineService service) throws Exception {
    return getConnection(service, new DefaultOnlineUIProxy(this.mdGUI, service.getBook(), null));
  }

  /**
   * updateServiceInfo runs first, so the connection is built from the refreshed profile when a
   * profile check was due. The debug flags are copied from Main.DEBUG on every call. If the
   * ofx.debug.console system property is set to any value, a temporary log is created next to the
   * application log file and deleted on exit, a console window shows it, and the connection writes
   * to it. An IOException while creating that file reaches the caller.
   */
  public OFXConnection getConnection(OnlineService service, OnlineBankingUI bankingUI) throws Exception {
    updateServiceInfo(service);
    OFXConnection.DEBUG = Main.DEBUG;
    CustomURLStreamHandlerFactory.DEBUG = Main.DEBUG;
    OFXConnection connection = new OFXConnection(service, bankingUI);
    if (System.getProperty("ofx.debug.console", null) != null) {
      File debugFile = File.createTempFile("ofx_debug", ".log", this.mdGUI.getMain().getLogFile().getParentFile());
      debugFile.deleteOnExit();
      Writer debugWriter = new FileWriter(debugFile);
      ConsoleWindow consoleWindow = new ConsoleWindow(this.mdGUI, debugFile);
      consoleWindow.setVisible(true);
      connection.setDebugWriter(debugWriter);
    }
    return connection;
  }

  /**
   * Unlike most operations here, this one runs on the caller's thread with no progress indicator.
   * It returns false without any network call when message set 3 is unsupported or signup accounts
   * are unavailable. It also returns false when updateAccountList reports no update; in that case
   * the error flag is not read or reset. After an exception the error is reported, and
   * checkAndResetStatus returns false and clears the flag.
   */
  public boolean updateAvailableAccounts(OnlineService service) {
    if (!service.supportsMsgSet(3)) {
      return false;
    }
    if (!service.getSignupAcctsAvail()) {
      return false;
    }
    try {
      if (!getConnection(service).updateAccountList()) {
        return false;
      }
    } catch (Exception e) {
      reportOFXException(e, service, getUIProxy(null), (OnlineAccountProxy) null);
    }
    return checkAndResetStatus();
  }

  /**
   * Synchronized on this manager, the same lock reportOFXException takes when it sets the flag
   * from task code. Reading the flag also resets it, so one error fails exactly one status check.
   * For example, a failed payee sync returns false here, and the next check returns true unless a
   * new error has been reported in between.
   */
  private synchronized boolean checkAndResetStatus() {
    if (this.wereErrors) {
      this.wereErrors = false;
      return false;
    }
    return true;
  }

  /**
   * Payees are synced before payments. The window opens only if both syncs finish without a
   * reported error; otherwise the user has already seen the error message.
   */
  public void showPayeesOnline(Account account) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    if ((syncPayees(service, accountProxy)) && (syncPayments(service, accountProxy))) {
      ShowPayeesWindow payeesWindow = new ShowPayeesWindow(this.mdGUI, null, service, account, this);
      payeesWindow.setVisible(true);
    }
  }

  /**
   * No message-set check is made here. The account proxy is built without the extra flag used for
   * bill payment, and the mail window opens only after a sync with no reported error.
   */
  public void showOnlineMail(OnlineService service, Account account) {
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account);
    if (syncMail(service, accountProxy)) {
      new MailWindow(this.mdGUI, null, service, accountProxy, this).setVisible(true);
    }
  }

  /**
   * Same checks and sync order as showPayeesOnline, but it opens the bill payment window.
   */
  public void showBillsOnline(Account account) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    if ((syncPayees(service, accountProxy)) && (syncPayments(service, accountProxy))) {
      BillPaymentWindow billPaymentWindow = new BillPaymentWindow(this.mdGUI, null, service, account, this);
      billPaymentWindow.setVisible(true);
    }
  }

  /**
   * After a sync with no reported error, opens a wizard that starts at payee selection, owned by
   * the given frame, with its Next button already enabled.
   */
  public void payBillsOnline(Account account, Frame parentFrame) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    if ((syncPayees(service, accountProxy)) && (syncPayments(service, accountProxy))) {
      Wizard wizard = new Wizard(parentFrame, this.mdGUI, this.mdGUI.getStr("online_bills_title"), new SelectPayeePane(this.mdGUI, accountProxy, this, service, parentFrame), true);
      wizard.setNextButtonEnabled(true);
      wizard.setVisible(true);
    }
  }

  /**
   * Sets both stored sync tokens to null so the next syncs run without a token. Payments are
   * synced only if the payee sync had no error. The results are not returned because any failure
   * has already been shown.
   */
  public void refreshBills(OnlineService service, Account account) {
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    service.setPayeeListSyncToken(accountProxy, null);
    service.setPaymentListSyncToken(accountProxy, null);
    if (syncPayees(service, accountProxy)) {
      syncPayments(service, accountProxy);
    }
  }

  /**
   * Sets the mail sync token to null before syncing, the same pattern refreshBills uses for payees
   * and payments.
   */
  public void refreshMail(OnlineService service, Account account) {
    MDAccountProxy accountProxy = new MDAccountProxy(account);
    service.setMailListSyncToken(accountProxy, null);
    syncMail(service, accountProxy);
  }

  /**
   * Calls syncPayees itself, so callers that already synced payees cause a second payee sync. If
   * the payee step fails, payments are not attempted and false is returned; that step's check has
   * already reset the flag.
   */
  public boolean syncPayments(OnlineService service, MDAccountProxy accountProxy) {
    if (!syncPayees(service, accountProxy)) {
      return false;
    }
    SyncPaymentsRunnable syncPaymentsTask = new SyncPaymentsRunnable();
    syncPaymentsTask.account = accountProxy;
    syncPaymentsTask.svc = service;
    new ProcessIndicator(this.mdGUI).invokeTask(syncPaymentsTask, this.mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }

  /**
   * Runs the payee sync under a wait indicator and converts any reported error into a false
   * result.
   */
  private boolean syncPayees(OnlineService service, MDAccountProxy accountProxy) {
    SyncPayeesRunnable syncPayeesTask = new SyncPayeesRunnable();
    syncPayeesTask.account = accountProxy;
    syncPayeesTask.svc = service;
    new ProcessIndicator(this.mdGUI).invokeTask(syncPayeesTask, this.mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }

  /**
   * Same pattern as syncPayees, but for the mail list.
   */
  private boolean syncMail(OnlineService service, MDAccountProxy accountProxy) {
    SyncMailRunnable syncMailTask = new SyncMailRunnable();
    syncMailTask.svc = service;
    syncMailTask.account = accountProxy;
    new ProcessIndicator(this.mdGUI).invokeTask(syncMailTask, this.mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }

  /**
   * Requires message set 10. An unsupported service shows a message and returns false before any
   * task is built.
   */
  public boolean submitNewMail(OnlineService service, Account account, OnlineMail mail) {
    if (!service.supportsMsgSet(10)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olemail_msg_set_not_supported"));
      return false;
    }
    MailSubmitter mailSubmitter = new MailSubmitter();
    mailSubmitter.svc = service;
    mailSubmitter.msg = mail;
    mailSubmitter.account = new MDAccountProxy(account);
    new ProcessIndicator(this.mdGUI).invokeTask(mailSubmitter, this.mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }

  /**
   * Runs on the caller's thread with no progress indicator. The status check is made only to clear
   * the flag, so an error here does not make the next operation's check fail.
   */
  public void removePayment(Account account, OnlinePayment payment) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    try {
      getConnection(service).removePayment(accountProxy, payment);
    } catch (Exception e) {
      reportOFXException(e, service, getUIProxy(null), accountProxy);
    }
    checkAndResetStatus();
  }

  /**
   * Returns null in three cases: no bill-pay service, unsupported message set, or an error during
   * the edit. Otherwise it returns the payment produced by the connection.
   */
  public OnlinePayment editPayment(Account account, OnlinePayment payment) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return null;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return null;
    }
    PaymentEditor paymentEditor = new PaymentEditor();
    paymentEditor.svc = service;
    paymentEditor.account = new MDAccountProxy(account, true);
    paymentEditor.payment = payment;
    new ProcessIndicator(this.mdGUI).invokeTask(paymentEditor, this.mdGUI.getStr("online_submitting_pmt"));
    if (checkAndResetStatus()) {
      return paymentEditor.updatedPayment;
    }
    return null;
  }

  /**
   * The task receives the raw Account and builds its own proxy in run. Returns null on the same
   * three kinds of failure as editPayment.
   */
  public OnlinePayment submitNewPayment(Account account, OnlinePayment payment, OnlinePayee payee) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return null;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return null;
    }
    PaymentSubmitter paymentSubmitter = new PaymentSubmitter();
    paymentSubmitter.svc = service;
    paymentSubmitter.account = account;
    paymentSubmitter.payment = payment;
    paymentSubmitter.payee = payee;
    new ProcessIndicator(this.mdGUI).invokeTask(paymentSubmitter, this.mdGUI.getStr("online_submitting_pmt"));
    if (checkAndResetStatus()) {
      return paymentSubmitter.updatedPayment;
    }
    return null;
  }

  /**
   * Returns true only when the removal task finished with no reported error.
   */
  public boolean removePayee(Account account, OnlinePayee payee) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }
    PayeeRemover payeeRemover = new PayeeRemover();
    payeeRemover.svc = service;
    payeeRemover.payee = payee;
    payeeRemover.account = new MDAccountProxy(account, true);
    new ProcessIndicator(this.mdGUI).invokeTask(payeeRemover, this.mdGUI.getStr("online_removing_payee"));
    return checkAndResetStatus();
  }

  /**
   * Same checks as removePayee. The result reflects only whether an error was reported.
   */
  public boolean updatePayee(Account account, OnlinePayee payee) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }
    PayeeUpdater payeeUpdater = new PayeeUpdater();
    payeeUpdater.svc = service;
    payeeUpdater.payee = payee;
    payeeUpdater.account = new MDAccountProxy(account, true);
    new ProcessIndicator(this.mdGUI).invokeTask(payeeUpdater, this.mdGUI.getStr("online_updating_payee"));
    return checkAndResetStatus();
  }

  /**
   * Checks message set 2 and not the bill-pay set. The new PIN is passed to the task unchanged.
   */
  public boolean changePIN(OnlineService service, OFXAuthInfo authInfo, String newPIN) {
    if (!service.supportsMsgSet(2)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }
    ChangePINTask changePINTask = new ChangePINTask(service, authInfo, newPIN);
    new ProcessIndicator(this.mdGUI).invokeTask(changePINTask, this.mdGUI.getStr("ofx_changing_pin"));
    return checkAndResetStatus();
  }

  /**
   * Same guard sequence as the other payee operations, then creates the payee under a wait
   * indicator.
   */
  public boolean submitNewPayee(Account account, OnlinePayee payee) {
    OnlineService service = account.getBillPayFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!service.supportsMsgSet(9)) {
      this.mdGUI.showInfoMessage(this.mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }
    PayeeSubmitter payeeSubmitter = new PayeeSubmitter();
    payeeSubmitter.svc = service;
    payeeSubmitter.account = new MDAccountProxy(account, true);
    payeeSubmitter.payee = payee;
    new ProcessIndicator(this.mdGUI).invokeTask(payeeSubmitter, this.mdGUI.getStr("online_submitting_payee"));
    return checkAndResetStatus();
  }

  /**
   * Passes no panel, so any message goes to the main GUI.
   */
  public void downloadTransactions(Account account) {
    downloadTransactions(null, account);
  }

  /**
   * A null account is ignored without any message. Downloads use the banking service, not the
   * bill-pay service, and the not-configured message is anchored to the panel when one is given.
   */
  public void downloadTransactions(AccountPanel accountPanel, Account account) {
    if ((account == null)) {
      return;
    }
    OnlineService service = account.getBankingFI();
    if (service == null) {
      this.mdGUI.showInfoMessage(accountPanel, this.mdGUI.getStr("online_acct_not_configured"));
    } else {
      downloadTransactions(accountPanel, account, service);
    }
  }

  /**
   * All downloads share one proxy that does not open the register afterwards. Only accounts that
   * can download and are active are collected. If none qualify, a status message is shown and
   * nothing is sent. An error on one account is reported and the loop moves on to the next. For
   * example, three accounts give two pauses between downloads plus the final one, about three
   * seconds of sleep in all. The flag is cleared at the end, so the shown errors do not affect
   * later checks.
   */
  public void downloadAllTxns(AccountPanel accountPanel, Account rootAccount) {
    DefaultOnlineUIProxy backgroundUIProxy = new DefaultOnlineUIProxy(this.mdGUI, rootAccount.getBook(), accountPanel);
    backgroundUIProxy.showRegisterAfterDownloading = false;
    ArrayList onlineAccounts = new ArrayList();
    Iterator accountIterator = new AccountIterator(rootAccount.getBook());
    Account currentAccount;
    while (accountIterator.hasNext()) {
      currentAccount = (Account) accountIterator.next();
      if ((currentAccount.canDownloadTxns()) && (!currentAccount.getAccountIsInactive())) {
        onlineAccounts.add(currentAccount);
      }
    }
    if (onlineAccounts.size() <= 0) {
      backgroundUIProxy.setStatus(this.mdGUI.getStr("nothing_to_download_msg"), -1.0F);
      return;
    }
    accountIterator = onlineAccounts.iterator();
    boolean firstDownload = true;
    while (accountIterator.hasNext()) {
      currentAccount = (Account) accountIterator.next();
      // pause between consecutive downloads
      if (!firstDownload) {
        try {
          Thread.sleep(1000L);
        } catch (Throwable ignored) {
        }
      }
      firstDownload = false;
      // The localized message's {acctname} placeholder is replaced with the name of the account
      // being downloaded.
      backgroundUIProxy.setStatus(StringUtils.replaceAll(this.mdGUI.getStr("downloading_acct_x"), "{acctname}", currentAccount.getAccountName()), -1.0F);
      OnlineService service = currentAccount.getBankingFI();
      MDAccountProxy accountProxy = new MDAccountProxy(currentAccount);
      try {
        getConnection(service, backgroundUIProxy).getTransactions(accountProxy);
      } catch (Throwable t) {
        reportOFXException(t, service, getUIProxy(accountPanel), accountProxy);
      }
    }
    try {
      Thread.sleep(1000L);
    } catch (Throwable ignored) {
    }
    checkAndResetStatus();
    backgroundUIProxy.setStatus(this.mdGUI.getStr("downloading_all_done"), 0.0F);
  }

  /**
   * Maps the account type to a message-set number. BANK and ASSET give 4, CREDIT_CARD and
   * LIABILITY give 5, and INVESTMENT gives 6. Any other type, ROOT included, falls through to 4;
   * for example, a LIABILITY account yields 5.
   */
  public static final int defaultMessageSetForAccount(Account account) {
    switch (account.getAccountType()) {
      case BANK:
      case ASSET:
        return 4;

      case CREDIT_CARD:
      case LIABILITY:
        return 5;

      case INVESTMENT:
        return 6;
    }
    return 4;
  }

  /**
   * Checks support for the account's own stored OFX message type, not the value from
   * defaultMessageSetForAccount. Runs on the caller's thread and catches any Throwable, so even a
   * runtime error becomes a reported failure and a false return.
   */
  public boolean downloadTransactions(AccountPanel accountPanel, Account account, OnlineService service) {
    int msgSet = account.getOFXAccountMsgType();
    if (!service.supportsMsgSet(msgSet)) {
      this.mdGUI.showInfoMessage(accountPanel, this.mdGUI.getStr("olb_msg_set_not_supported"));
      return false;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account);
    try {
      if (accountPanel != null) {
        accountPanel.setStatus(this.mdGUI.getStr("online_downloading_txns"), -1.0D);
      }
      getConnection(service, new DefaultOnlineUIProxy(this.mdGUI, account.getBook(), accountPanel)).getTransactions(accountProxy);
    } catch (Throwable t) {
      reportOFXException(t, service, getUIProxy(accountPanel), accountProxy);
    }
    return checkAndResetStatus();
  }

  /**
   * No panel and no register display: the status goes to the main GUI.
   */
  public void processDownloadedTxns(Account account) {
    processDownloadedTxns(null, account, false);
  }

  /**
   * downloadedTxnsUpdated is called both before and after filtering, so the account sees the list
   * as it was on arrival and again once matches are dropped. A null list is treated as zero
   * transactions, and the loop's null check stops it at once.
   */
  public void processDownloadedTxns(AccountPanel accountPanel, Account account, boolean showTxnRegister) {
    account.downloadedTxnsUpdated();
    OnlineTxnList txnList = account.getDownloadedTxns();
    // drop downloaded entries whose correction action no longer applies to the register
    for (int i = 0; (txnList != null) && (i < txnList.getTxnCount()); i++) {
      OnlineTxn txn = txnList.getTxn(i);
      int correctionAction = txn.getCorrectionAction();
      if ((correctionAction == 0) && (OnlineTxnMerger.findMatchedTxn(txn, account) != null)) {
        // Stepping i back makes the loop look again at the entry that moved into slot i. For
        // example, removing entry 0 of [a,b,c] sets i to -1, the increment returns it to 0, and b
        // is checked next.
        txnList.removeTxn(i);
        i--;
      } else if ((correctionAction == 2) && (OnlineTxnMerger.findMatchedTxn(txn, account) == null)) {
        txnList.removeTxn(i);
        i--;
      }
    }
    account.downloadedTxnsUpdated();
    // The count chooses among three message keys, for zero, one or several transactions. For
    // example, 3 picks the several-transactions key, and {n} becomes "3".
    int numTxns = txnList == null ? 0 : txnList.getTxnCount();
    String statusStr;
    if (numTxns == 0) {
      statusStr = this.mdGUI.getStr("downloaded_zero_txns_for_acct");
    } else if (numTxns == 1) {
      statusStr = this.mdGUI.getStr("downloaded_one_txn_for_acct");
    } else {
      statusStr = this.mdGUI.getStr("downloaded_n_txns_for_acct");
    }
    statusStr = StringUtils.replaceAll(statusStr, "{n}", String.valueOf(numTxns));
    statusStr = StringUtils.replaceAll(statusStr, "{acct}", account.getFullAccountName());
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, 0.0D);
    } else {
      this.mdGUI.setStatus(statusStr, 0.0D);
    }
    if (numTxns > 0) {
      // Both the merge and the register display are posted with invokeLater. The merge is queued
      // first, so it runs before the register opens. The register opens only when requested and
      // when no panel is given.
      autoAddDownloadedTxns(account);
      if ((showTxnRegister) && (accountPanel == null)) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            OnlineManager.this.mdGUI.showAccount(account).showOnlineTxns();
          }
        });
      }
    }

    // This sync reflects the filtered list. The deferred merge syncs the list again after removing
    // the merged entries.
    if (txnList != null) {
      txnList.syncItem();
    }
  }

  /**
   * Runs on the caller's thread. It covers every non-root account that still has the older
   * dl_txn_info parameter but no ol_txns_list_id, so accounts that already carry the new list id
   * are skipped. Each transaction the merger returns is removed from the migrated list. Entries it
   * does not return stay there as downloaded transactions.
   */
  public void mergeOldDownloadedTxns(AccountBook book) {
    List accounts = AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER);
    Iterator accountIterator = accounts.iterator();
    while (accountIterator.hasNext()) {
      Account account = (Account) accountIterator.next();
      if ((account.getAccountType() == Account.AccountType.ROOT)) {
        continue;
      }
      if ((account.getParameter("ol_txns_list_id", null) == null) && (account.getParameter("dl_txn_info", null) != null)) {
        OnlineTxnList txnList = account.migrateFromOldDownloadedTxns();
        ArrayList txns = new ArrayList();
        for (int i = 0; i < txnList.getTxnCount(); i++) {
          OnlineTxn txn = txnList.getTxn(i);
          if (txn != null) {
            txns.add(txn);
          }
        }
        List processedTxns = getTxnMerger(account).mergeTransactionsIntoRegister(txns);
        Iterator processedIterator = processedTxns.iterator();
        while (processedIterator.hasNext()) {
          OnlineTxn processedTxn = (OnlineTxn) processedIterator.next();
          txnList.removeTxn(processedTxn);
        }

        txnList.syncItem();
      }
    }
  }

  /**
   * The list is read when the deferred task runs, not when it is queued, so the task sees whatever
   * is in the list at that moment. Null entries are skipped. For example, with 5 entries of which
   * the merger returns 3, 2 stay in the list.
   */
  private void autoAddDownloadedTxns(Account account) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        OnlineTxnList txnList = account.getDownloadedTxns();
        if ((txnList != null) && (txnList.getTxnCount() > 0)) {
          ArrayList txns = new ArrayList();
          for (int i = 0; i < txnList.getTxnCount(); i++) {
            OnlineTxn txn = txnList.getTxn(i);
            if (txn != null) {
              txns.add(txn);
            }
          }

          List processedTxns = OnlineManager.this.getTxnMerger(account).mergeTransactionsIntoRegister(txns);
          Iterator processedIterator = processedTxns.iterator();
          while (processedIterator.hasNext()) {
            OnlineTxn processedTxn = (OnlineTxn) processedIterator.next();
            txnList.removeTxn(processedTxn);
          }

          txnList.syncItem();
        }
      }
    });
  }

  /**
   * The flag is set first, under the lock used by checkAndResetStatus, so the operation counts as
   * failed even if building the message fails. The stack trace is always printed to stderr but is
   * added to the shown details only in debug mode. The error code is -1, and accountProxy may be
   * null.
   */
  private void reportOFXException(Throwable throwable, OnlineService service, OnlineBankingUI bankingUI, OnlineAccountProxy accountProxy) {
    synchronized (this) {
      this.wereErrors = true;
    }
    String newline = ResizingTextArea.NEWLINE;
    String errDetails = "";
    try {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      stringWriter.write(UiUtil.getLabelText(this.mdGUI, "error_desc") + throwable + newline);
      if (Main.DEBUG){
        throwable.printStackTrace(printWriter);
      }
      printWriter.flush();
      errDetails = stringWriter.toString();
    } catch (Throwable ignored) {
    }
    throwable.printStackTrace(System.err);
    // SocketException is a subclass of IOException, so it must be tested first. In the other
    // order, network failures would get the general communication message.
    if ((throwable instanceof SocketException)){
      bankingUI.showOFXError(new ErrorMessage(-1, this.mdGUI.getStr("network_error") + newline + errDetails, null, service, accountProxy));
    } else if ((throwable instanceof IOException)){
      bankingUI.showOFXError(new ErrorMessage(-1, this.mdGUI.getStr("comm_error") + newline + errDetails, null, service, accountProxy));
    } else{
      bankingUI.showOFXError(new ErrorMessage(-1, this.mdGUI.getStr("misc_error") + newline + errDetails, null, service, accountProxy));
    }
  }

  /**
   * Does nothing unless the service reports that a profile check is needed. A blank TIK id selects
   * the fi2004dir/ folder and a file name built from the FI org and id. Otherwise the fis/ folder
   * and the trimmed TIK id are used; for example, "abc " gives abc.sig and abc.dct. The
   * debug_fi_dir property, when set, replaces the base location. Every exception is printed and
   * swallowed, and the service is changed only after the signature check passes.
   */
  public void updateServiceInfo(OnlineService service) {
    if (!service.needsFIProfileCheck()) {
      return;
    }
    String tikID = service.getTIKServiceID();
    String baseURL = null;
    String infoFile = null;
    String sigFile = null;
    String debugURL = System.getProperty("debug_fi_dir", null);
    if (StringUtils.isBlank(tikID)) {
      baseURL = StringUtils.isBlank(debugURL) ? "https://fi-directory.example/app/md/" : debugURL;
      baseURL = baseURL + "fi2004dir/";
      String idFileStr = service.getFIOrg() + "-" + service.getFIId();
      idFileStr = StringUtils.convertToFileName(idFileStr);
      sigFile = idFileStr + ".sig";
      infoFile = idFileStr + ".dct";
    } else {
      baseURL = StringUtils.isBlank(debugURL) ? "https://fi-directory.example/app/md/" : debugURL;
      baseURL = baseURL + "fis/";
      tikID = tikID.trim();
      sigFile = tikID + ".sig";
      infoFile = tikID + ".dct";
    }
    try {
      StreamTable sigInfo = new StreamTable();
      URLConnection sigConnection = new URL(baseURL + sigFile).openConnection();
      if (sigConnection == null) {
        System.err.println("Couldn't open connection for FI info for " + tikID);
      } else {
        if ((sigConnection instanceof HttpURLConnection)) {
          int responseCode = ((HttpURLConnection) sigConnection).getResponseCode();
          // A non-200 reply throws before any data is read; the catch below prints it and returns
          // with the service unchanged.
          if (responseCode != 200){
            throw new Exception("Got non-OK response when querying FI info: " + responseCode);
          }
        }
        InputStream sigInfoIn = sigConnection.getInputStream();
        if (sigInfoIn == null){
          // A null stream ends the refresh quietly, with no warning and no change to the service.
          return;
        }
        sigInfo.readFrom(sigInfoIn);
        sigInfoIn.close();
        // "digest_alg" takes precedence, then "hash_alg", then "sha1". "SHA1" is rewritten to
        // "SHA-1"; hyphens are dropped when the signature name is built from it. For example, "sha256" with an RSA
        // key yields "SHA256withRSA". A missing "key_version" selects key 0.
        String digestAlg = sigInfo.getStr("digest_alg", sigInfo.getStr("hash_alg", "sha1")).toUpperCase();
        if (digestAlg.equals("SHA1")) {
          digestAlg = "SHA-1";
        }
        // verify the downloaded FI info against the signature before merging it
        int keyVersion = sigInfo.getInt("key_version", 0);
        PublicKey publicKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/" + keyVersion + ".dict");
        Signature signature = Signature.getInstance(digestAlg.toUpperCase().replace("-", "") + "with" + publicKey.getAlgorithm().toUpperCase());
        signature.initVerify(publicKey);
        URL infoURL = new URL(baseURL + infoFile);
        // The whole info file is read into memory because the same bytes are first verified and
        // then parsed.
        byte[] infoBytes = IOUtils.readFully(infoURL.openStream());
        signature.update(infoBytes);
        byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
        // Signatures shorter than 16 bytes are rejected without calling verify. A missing
        // signature entry decodes to too few bytes and fails here.
        if ((signatureBytes.length < 16) || (!signature.verify(signatureBytes))) {
          throw new Exception("Security error: invalid signature on FI information");
        }
        StreamTable response = new StreamTable();
        response.readFrom(new ByteArrayInputStream(infoBytes));
        // The info is parsed and merged only after a successful verification, and a profile update
        // is then flagged on the service. Unless an exception is thrown, a response containing
        // bootstrap_url also clears the stored URL for message set 1.
        service.mergeDataTables(response);
        if (response.containsKey("bootstrap_url")) {
          service.setMsgSetURL(1, null);
        }
        service.setProfileUpdateNeeded();
      }
    } catch (Exception e) {
      System.err.println("warning: unable to refresh FI info; error: " + e);
      e.printStackTrace();
    }
  }

  /**
   * editPayment sets the fields before the task runs. updatedPayment stays null when the edit
   * throws, and it is read only when no error was reported.
   */
  private class PaymentEditor implements Runnable {
    OnlineService svc;
    OnlineAccountProxy account;
    OnlinePayment payment;
    OnlinePayment updatedPayment = null;

    private PaymentEditor() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- creating payment!");
        }
        // Each task opens its own connection, so every run also passes through updateServiceInfo.
        this.updatedPayment = OnlineManager.this.getConnection(this.svc).editPayment(this.account, this.payment);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Takes the raw Account and builds the bill-pay proxy inside run, so the proxy is also available
   * to the error report.
   */
  private class PaymentSubmitter implements Runnable {
    OnlineService svc;
    Account account;
    OnlinePayment updatedPayment;
    OnlinePayment payment;
    OnlinePayee payee;

    private PaymentSubmitter() {
    }

    public void run() {
      MDAccountProxy accountProxy = new MDAccountProxy(this.account, true);
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- creating payment!");
        }
        OFXConnection connection = OnlineManager.this.getConnection(this.svc);
        // The ofx.debug.paymentmethod property is matched by substring on pipe-delimited names.
        // The default only pre-syncs payees. For example, "|presyncpayees|presyncpayments|" runs
        // both syncs with a one-second pause after each, and a value with neither name creates the
        // payment directly.
        String paymentMethod = System.getProperty("ofx.debug.paymentmethod", "|presyncpayees|");
        if (Main.DEBUG){
          System.err.println("payment sync config: " + paymentMethod);
        }
        if (paymentMethod.indexOf("|presyncpayees|") >= 0) {
          connection.syncPayeeList(accountProxy);
          Thread.sleep(1000L);
        }
        if (paymentMethod.indexOf("|presyncpayments|") >= 0) {
          connection.syncPaymentList(accountProxy);
          Thread.sleep(1000L);
        }
        this.updatedPayment = connection.createPayment(accountProxy, this.payment, this.payee);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), accountProxy);
      }
    }

  }

  /**
   * Carries the proxy, service and new payee from submitNewPayee into the task thread. Errors are
   * reported against that same proxy.
   */
  private class PayeeSubmitter implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    OnlinePayee payee;

    private PayeeSubmitter() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- creating payee!");
        }
        OnlineManager.this.getConnection(this.svc).createPayee(this.account, this.payee);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Carries the service, message and proxy from submitNewMail. Failure shows up only through the
   * shared error flag.
   */
  private class MailSubmitter implements Runnable {
    OnlineService svc;
    OnlineMail msg;
    MDAccountProxy account;

    private MailSubmitter() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- submitting mail msg!");
        }
        OnlineManager.this.getConnection(this.svc).createNewMail(this.account, this.msg);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Fields are set by updatePayee before the task runs. The connection modifies the payee in
   * place, with no result kept.
   */
  private class PayeeUpdater implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;

    private PayeeUpdater() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- creating payment!");
        }
        OnlineManager.this.getConnection(this.svc).modifyPayee(this.account, this.payee);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Fields are set by removePayee. Success is known only through checkAndResetStatus after the
   * task.
   */
  private class PayeeRemover implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;

    private PayeeRemover() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- creating payment!");
        }
        OnlineManager.this.getConnection(this.svc).removePayee(this.account, this.payee);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Used by syncPayments after a payee sync with no reported error. It syncs only the payment
   * list.
   */
  private class SyncPaymentsRunnable implements Runnable {
    MDAccountProxy account;
    OnlineService svc;

    private SyncPaymentsRunnable() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- syncing payments!");
        }
        OnlineManager.this.getConnection(this.svc).syncPaymentList(this.account);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }

  }

  /**
   * Used by syncPayees, and through it by syncPayments and refreshBills.
   */
  private class SyncPayeesRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;

    private SyncPayeesRunnable() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- syncing payees!");
        }
        OnlineManager.this.getConnection(this.svc).syncPayeeList(this.account);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }
  }

  /**
   * No account is involved, so errors are reported with a null account proxy.
   */
  private class ChangePINTask implements Runnable {
    private String newPin;
    private OFXAuthInfo auth;
    private OnlineService service;

    ChangePINTask(OnlineService serv, OFXAuthInfo oa, String pin) {
      this.service = serv;
      this.auth = oa;
      this.newPin = pin;
    }

    public void run() {
      try {
        OnlineManager.this.getConnection(this.service).changePIN(this.auth, this.newPin);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.service, OnlineManager.this.getUIProxy(null), null);
      }
    }
  }

  /**
   * updated keeps the connection's result and stays false when the request throws.
   */
  private class UpdateAvailAcctsRunnable implements Runnable {
    OnlineService svc;
    boolean updated = false;

    private UpdateAvailAcctsRunnable() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- retrieving account list");
        }
        this.updated = OnlineManager.this.getConnection(this.svc).updateAccountList();
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), null);
      }
    }

  }

  /**
   * Used by syncMail for both showOnlineMail and refreshMail. Errors are reported against the mail
   * proxy.
   */
  private class SyncMailRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;

    private SyncMailRunnable() {
    }

    public void run() {
      try {
        if (Main.DEBUG){
          System.err.println("--------------------- syncing payees!");
        }
        OnlineManager.this.getConnection(this.svc).syncMail(this.account);
      } catch (Throwable t) {
        OnlineManager.this.reportOFXException(t, this.svc, OnlineManager.this.getUIProxy(null), this.account);
      }
    }
  }

}
