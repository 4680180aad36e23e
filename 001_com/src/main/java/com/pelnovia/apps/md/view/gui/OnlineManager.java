/*
 * Drives online banking from the GUI: it checks whether accounts and institutions support an
 * operation, opens OFX or Plaid connections, and runs transaction downloads, bill-pay, payee, mail
 * and PIN requests. Most request methods check the account's service, put the single connection
 * call in a private Runnable, run it through a ProcessIndicator, then call checkAndResetStatus,
 * which reports whether the shared wereErrors flag was raised and clears it for the next request.
 * Downloaded transactions are pruned, merged into the register by an OnlineTxnMerger set up from
 * user preferences, and synced. Before each connection, updateServiceInfo may fetch signed
 * institution data and merge it into the service once the signature verifies.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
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
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.olb.OLBConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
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

import javax.swing.SwingUtilities;

public class OnlineManager {

  /**
   * Passed as the prefix argument to LocalStorage.clearAuthenticationCache to choose which cached
   * entries are removed.
   */
  public static final String AUTHENTICATION_CACHE_PREFIX = "";

  /**
   * Read only once, when LOG is created below, so assigning a new value later does not change
   * which logger LOG uses.
   */
  public static String DEBUG_LOGGER_ID = "OFX";
  public static final AppLogger LOG = AppDebug.logger(DEBUG_LOGGER_ID);
  public static final AppLogger ALL = AppDebug.ALL;

  private final PelnoviaGUI mdGUI;
  boolean wereErrors = false; // set by the online UI proxies when they report an error

  /**
   * The GUI supplies the current book, account, preferences, strings and Main that every operation
   * below reads on each call, so results follow whatever book is open at that moment.
   */
  public OnlineManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  /**
   * An account qualifies either by its own flag or, failing that, when its banking service says it
   * can download for it; a null account or a missing service gives false.
   */
  public boolean canDownloadAccount(Account acct) {
    if(acct == null) {
      return false;
    }else if(acct.canDownloadTxns()) {
      return true;
    }else{
      OnlineService svc = acct.getBankingFI();
      return svc != null && svc.canDownloadTransactionsForAccount(acct);
    }
  }

  /**
   * Builds a fresh proxy bound to the book open right now, so error dialogs raised through it
   * report against that book.
   */
  public DefaultOnlineUIProxy getUIProxy(AccountPanel panel) {
    return new DefaultOnlineUIProxy(mdGUI, mdGUI.getCurrentBook(), panel);
  }

  Account getRoot() {
    return mdGUI.getCurrentAccount();
  }

  Main getMain() {
    return mdGUI.getMain();
  }

  PelnoviaGUI getMDGUI() {
    return mdGUI;
  }

  /** Clears the local cache of FI passwords */
  public void clearAuthenticationCache() {
  	AccountBookWrapper wrapper = mdGUI.getCurrentAccounts();
  	if(wrapper == null) {
  	  return;
  	}
    LocalStorage storage = wrapper.getBook().getLocalStorage();
    if(storage == null) {
      return;
    }
    storage.clearAuthenticationCache(AUTHENTICATION_CACHE_PREFIX);
    storage.save();
    System.gc();
    AppDebug.ALL.log("Authentication cache (online passwords) cleared!");
  }

  /**
   * Each merger gets its own UI proxy with no account panel, and the four preference defaults (no
   * preprocessing, window -1, no auto-clear, no preference for bank dates) apply when a setting is
   * absent.
   */
  public OnlineTxnMerger getTxnMerger(Account account) {
    OnlineTxnMerger merger = new OnlineTxnMerger(new DefaultOnlineUIProxy(mdGUI, account.getBook(), null), account);
    UserPreferences prefs = mdGUI.getPreferences();
    
    merger.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
    merger.setOnlineDateThreshold(prefs.getIntSetting("net.downloaded_txn_date_window", -1));
    merger.setMarkConfirmedTxnsAsCleared(prefs.getBoolSetting("net.clear_confirmed_txns", false));
    merger.setPreferBankProvidedDates(prefs.getBoolSetting("olb.prefer_bank_dates", false));
    return merger;
  }

  /**
   * Create connection to the specified FI, with a default UI proxy
   * @throws Exception if unable to create the connection to specified FI
   */
  public OLBConnection getConnection(OnlineService svc) throws Exception {
    // The default proxy has no account panel, so status and errors from this connection are not
    // tied to a register view.
    return getConnection(svc, new DefaultOnlineUIProxy(mdGUI, svc.getBook(), null));
  }

  /**
   * Create connection to the specified FI
   * @throws Exception if unable to create the connection to specified FI
   */
  public OLBConnection getConnection(OnlineService svc, OnlineBankingUI uiProxy) throws Exception {
    // The institution profile is refreshed before the connection is built, so the connection sees
    // any newly merged service data.
    updateServiceInfo(svc);
    // Ties the OFX logger's enabled state to the general debug logger each time a connection is
    // requested.
    LOG.setEnabled(AppDebug.DEBUG.isEnabled(), false);
    // Plaid services get a book-wide connection; every other protocol falls through to an OFX
    // connection for the service.
    if (svc.getProtocol()== OnlineService.Protocol.PLAID) {
      return new PlaidConnection(svc.getBook(), uiProxy);
    }
    OFXConnection ofxConn = new OFXConnection(svc, uiProxy);
    // When the ofx.debug.console system property is set, the OFX traffic is written to a temp file
    // beside the application log and shown live in a console window; the file is deleted on exit.
    if(System.getProperty("ofx.debug.console", null) != null) {
      File tmpFile = File.createTempFile("ofx_debug", ".log", mdGUI.getMain().getLogFile().getParentFile());
      tmpFile.deleteOnExit();
      Writer out = new FileWriter(tmpFile);
      ConsoleWindow console = new ConsoleWindow(mdGUI, tmpFile);
      console.setVisible(true);
      ofxConn.setDebugWriter(out);
    }
    return ofxConn;
  }

  /**
   * Requires message set 3 and the service's sign-up accounts flag; either missing returns false
   * before any network call.
   */
  public boolean updateAvailableAccounts(OnlineService svc) {
    if(!svc.supportsMsgSet(3)){
      return false;
    } else if (!svc.getSignupAcctsAvail()) {
      return false;
    }
    try {
      // A false result from the connection means no update was needed, which is reported as false
      // without consulting the error flag.
      boolean needsUpdate = getConnection(svc).updateAccountList();
      if (needsUpdate==false) {
        return false;
      }
    } catch (Exception e) {
      // The exception is reported but not rethrown, so the outcome falls to checkAndResetStatus
      // below.
      reportOFXException(e, svc, getUIProxy(null), null);
    }
    return checkAndResetStatus();
  }

  /**
   * Returns true only when no error was flagged since the last check, and resets the flag so each
   * request starts clean; synchronized so the test and reset happen together.
   */
  private synchronized boolean checkAndResetStatus() {
    if (wereErrors) {
      wereErrors = false;
      return false;
    }
    return true;
  }

  /**
   * Needs a bill-pay service supporting message set 9; the payees window opens only after both the
   * payee and payment syncs succeed.
   */
  public void showPayeesOnline(Account account) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_not_configured);
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return;
    }
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    // The || short-circuits, so payments are synced only when the payee sync returned true.
    if (!syncPayees(svc, acctProxy) || !syncPayments(svc, acctProxy) ) return;
    ShowPayeesWindow payeesWindow = new ShowPayeesWindow(mdGUI, null, svc, account, this);
    payeesWindow.setVisible(true);
  }

  /**
   * Unlike the bill-pay views, no message-set check happens here; the mail window opens only if
   * the mail sync reported no error.
   */
  public void showOnlineMail(OnlineService svc, Account account) {
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_not_configured);
      return;
    }
    MDAccountProxy acctProxy = new MDAccountProxy(account);
    if (syncMail(svc, acctProxy)) {
      MailWindow msgWindow = new MailWindow(mdGUI, null, svc, acctProxy, this);
      msgWindow.setVisible(true);
    }
  }

  /**
   * Same gate as showPayeesOnline: a bill-pay service, message set 9, then a successful payee and
   * payment sync before the window appears.
   */
  public void showBillsOnline(Account account) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_not_configured);
      return;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (!syncPayees(svc, acctProxy) || !syncPayments(svc, acctProxy) ) return;

    BillPaymentWindow bpWin = new BillPaymentWindow(mdGUI, null, svc, account, this);
    bpWin.setVisible(true);
  }

  /**
   * After the same checks and syncs, opens a wizard starting at payee selection, with the Next
   * button enabled from the start.
   */
  public void payBillsOnline(Account account, Frame parent) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_not_configured);
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return;
    }
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (!syncPayees(svc, acctProxy) || !syncPayments(svc, acctProxy) ) return;

    Wizard theWizard = new Wizard(parent, mdGUI, mdGUI.strings().online_bills_title, new SelectPayeePane(mdGUI, acctProxy, this, svc, parent), true);
    theWizard.setNextButtonEnabled(true);
    theWizard.setVisible(true);
  }

  /**
   * Setting both sync tokens to null before syncing makes the next sync start without a token;
   * payments are synced only when the payee sync succeeds.
   */
  public void refreshBills(OnlineService svc, Account account) {
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    svc.setPayeeListSyncToken(acctProxy, null);
    svc.setPaymentListSyncToken(acctProxy, null);

    if (syncPayees(svc, acctProxy)) {
      syncPayments(svc, acctProxy);
    }
  }

  /**
   * Clears the mail sync token before syncing so the sync starts without one.
   */
  public void refreshMail(OnlineService svc, Account account) {
    MDAccountProxy acct = new MDAccountProxy(account);
    svc.setMailListSyncToken(acct, null);
    syncMail(svc, acct);
  }

  /**
   * Each stage ends with checkAndResetStatus, so a failed payee sync stops here and the payment
   * stage never runs.
   */
  public boolean syncPayments(OnlineService svc, MDAccountProxy account) {
    // make sure we're in sync on payees before syncing payments
    if (!syncPayees(svc, account)) {
      return false;
    }
    SyncPaymentsRunnable runner = new SyncPaymentsRunnable();
    runner.account = account;
    runner.svc = svc;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().please_wait);
    return checkAndResetStatus();
  }

  /**
   * The ProcessIndicator runs the sync under a please-wait message; the return value comes only
   * from the error flag afterwards.
   */
  private boolean syncPayees(OnlineService svc, MDAccountProxy account) {
    SyncPayeesRunnable runner = new SyncPayeesRunnable();
    runner.account = account;
    runner.svc = svc;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().please_wait);
    return checkAndResetStatus();
  }

  private boolean syncMail(OnlineService svc, MDAccountProxy account) {
    SyncMailRunnable runner = new SyncMailRunnable();
    runner.svc = svc;
    runner.account = account;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().please_wait);
    return checkAndResetStatus();
  }

  /**
   * Requires message set 10; the result is true when no error was flagged while the message was
   * sent.
   */
  public boolean submitNewMail(OnlineService svc, Account account, OnlineMail msg) {
    if (!svc.supportsMsgSet(10)) {
      mdGUI.showInfoMessage(mdGUI.strings().olemail_msg_set_not_supported);
      return false;
    }
    
    MailSubmitter runner = new MailSubmitter();
    runner.svc = svc;
    runner.msg = msg;
    runner.account = new MDAccountProxy(account);
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().please_wait);
    return checkAndResetStatus();
  }

  /**
   * Removes the specified payment on-line.
   *
   * @param account The account of the payment to remove
   * @param payment The payment to remove
   * @see #submitNewPayment
   */
  public void removePayment(Account account, OnlinePayment payment) {
    // Unlike the other bill-pay calls, this one calls the connection directly rather than through
    // a ProcessIndicator.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return;
    }
    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    try {
      getConnection(svc).removePayment(accountProxy, payment);
    } catch (Exception e) {
      // Errors are reported to the user; the flag check below only clears the error state, since
      // this method returns nothing.
      reportOFXException(e, svc, getUIProxy(null), accountProxy);
    }
    checkAndResetStatus();

  }

  /**
   * Modifies the specified payment on-line.
   *
   * @param account The account of the payment to edit
   * @param payment The payment to edit
   *
   * @return The payment as the server returned it if the edit succeeded, otherwise null.
   *
   * @see #removePayment
   */
  public OnlinePayment editPayment(Account account, OnlinePayment payment) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return null;
    }
    if (!svc.supportsMsgSet(9)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return null;
    }
    // The runner fills updatedPayment; it is read right after invokeTask returns, and only when no
    // error was flagged, otherwise null is returned.
    PaymentEditor runner = new PaymentEditor();
    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payment = payment;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().online_submitting_pmt);
    if (checkAndResetStatus()) {
      return runner.updatedPayment;
    }
    return null;
  }

  public OnlinePayment submitNewPayment(Account account, OnlinePayment payment, OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return null;
    }
    if (!svc.supportsMsgSet(9)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return null;
    }

    // The runner takes the plain Account and builds its own proxy inside run, so the proxy is
    // created when the task runs.
    PaymentSubmitter runner = new PaymentSubmitter();
    runner.svc = svc;
    runner.account = account;
    runner.payment = payment;
    runner.payee = payee;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().online_submitting_pmt);
    // Null comes back when an error was flagged, even if the runner stored a payment.
    if (checkAndResetStatus()) {
      return runner.updatedPayment;
    }
    return null;
  }

  public boolean removePayee(Account account, OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return false;
    }
    if (!svc.supportsMsgSet(9)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return false;
    }

    // Result is true when the removal raised no error, as recorded by the shared flag.
    PayeeRemover runner = new PayeeRemover();
    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().online_removing_payee);
    return checkAndResetStatus();
  }

  public boolean updatePayee(Account account, OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return false;
    }
    if (!svc.supportsMsgSet(9)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return false;
    }

    // Sends the modified payee through the connection under an updating-payee progress message;
    // true means no error was flagged.
    PayeeUpdater runner = new PayeeUpdater();
    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().online_updating_payee);
    return checkAndResetStatus();
  }

  /**
   * Requires message set 2 on the service; the PIN change runs through ChangePINTask under a
   * progress message.
   */
  public boolean changePIN(OnlineService svc, OFXAuthInfo auth, String newPIN) {
    if (!svc.supportsMsgSet(2)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return false;
    }
    ChangePINTask runner = new ChangePINTask(svc, auth, newPIN);
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().ofx_changing_pin);
    return checkAndResetStatus();
  }

  public boolean submitNewPayee(Account account, OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.strings().online_acct_bp_not_configured);
      return false;
    }
    if (!svc.supportsMsgSet(9)){
      mdGUI.showInfoMessage(mdGUI.strings().olbp_msg_set_not_supported);
      return false;
    }

    // Creates the payee on the server for the account's bill-pay service; true means no error was
    // flagged.
    PayeeSubmitter runner = new PayeeSubmitter();
    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payee = payee;
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.strings().online_submitting_payee);
    return checkAndResetStatus();
  }

  public boolean downloadAllTxnsOnBackgroundThread() {
  	return downloadAllTxnsOnBackgroundThread(false);
  }

  /**
   * Returns false without queuing anything when no account is current or Main already counts
   * downloads in progress; otherwise queues downloadAllTxns with no account panel and errors
   * logged rather than shown, and returns true.
   */
  public boolean downloadAllTxnsOnBackgroundThread(final boolean stopOnError) {
  	final Account root = mdGUI.getCurrentAccount();
  	if(root == null) {
  		return false;
  	}
    int downloadsInProgress = mdGUI.getMain().getOnlineBankDownloadsInProgress();
    if(downloadsInProgress > 0) {
      ALL.log(String.format("Did not add downloadAllTxns() to runOnBackgroundThread as already %s downloads in progress...", downloadsInProgress));
      return false;
    }
    ALL.log("Adding downloadAllTxns() to runOnBackgroundThread...");
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(() -> {
        ALL.log("Background thread.... DownloadAllTxns starting....");
        downloadAllTxns(null, root, stopOnError, false);
        ALL.log("downloadAllTxns() (background thread) finished....");
      });
    return true;
  }

  public void downloadAllTxns(final AccountPanel accountPanel, Account root) {
  	downloadAllTxns(accountPanel, root, false, true);
  }

  /**
   * Collects every account in the root's book that can download and is active, then downloads each
   * in turn, sharing one status proxy that does not open the register afterwards.
   */
  public void downloadAllTxns(final AccountPanel accountPanel, Account root, final boolean stopOnError, final boolean showError) {
    DefaultOnlineUIProxy backgroundUIProxy = new DefaultOnlineUIProxy(mdGUI, root.getBook(), accountPanel);
    // All accounts share this proxy, so the register is kept closed after each download in the
    // batch.
    backgroundUIProxy.showRegisterAfterDownloading = false;
  	ArrayList<Account> olAccounts = new ArrayList<Account>();
  	Iterator<Account> accounts = new AccountIterator(root.getBook());
  	while (accounts.hasNext()) {
    	Account acct = accounts.next();
    	if (acct.canDownloadTxns() && !acct.getAccountIsInactive()) {
    		olAccounts.add(acct);
    	}
    }
    // With no eligible accounts a nothing-to-download status is shown and the in-progress flag is
    // never set.
    if(olAccounts.isEmpty()) {
      backgroundUIProxy.setStatus(mdGUI.strings().nothing_to_download_msg, -1);
      return;
    }

    ALL.log("Online downloads (all) started...");
    // Marks a download as running for the whole batch; the finally block below clears it even if a
    // download throws.
    getMain().setOnlineDownloadInProgress(true);
    try {
      boolean firstDownload = true;
      for(Account acct : olAccounts) {
        OnlineService svc = null;
      	// we sleep for 1 second after each download
      	if(!firstDownload) {
      		// Waits one second between consecutive downloads; the first account starts at once.
      		// With three accounts that is two waits in the loop plus the one after it.
      		try {
      		  Thread.sleep(1000);
      		} catch(Throwable t) { /* can safely ignore */ }
      	}
        firstDownload = false;
        // Status text is the downloading template with {acctname} replaced, e.g. "Checking" for an
        // account of that name.
        backgroundUIProxy.setStatus(StringUtils.replaceAll(mdGUI.strings().downloading_acct_x, "{acctname}", acct.getAccountName()), -1);
        svc = acct.getBankingFI();
        MDAccountProxy account = new MDAccountProxy(acct);
        // A failure on one account is reported or logged and the loop moves to the next account
        // unless stopOnError is set.
        try {
          getConnection(svc, backgroundUIProxy).getTransactions(account);
        }catch(Throwable ex) {
        	if(showError) {
        		reportOFXException(ex, svc, getUIProxy(accountPanel), account);
        	}else{
            LOG.log(String.format("Error during online download (account: '%s', service: '%s') - Error: " + ex, account, svc), ex);
          }
        	if(stopOnError) {
        		break;
        	}
        }
      }
  		// A final one-second pause before the error flag is cleared and the done status shown.
  		try {
  		  Thread.sleep(1000);
  		} catch(Throwable t) { /* can safely ignore */ }
      // The result is discarded; this only resets the flag so errors from the batch do not leak
      // into the next request.
      checkAndResetStatus();
      backgroundUIProxy.setStatus(mdGUI.strings().downloading_all_done, 0L);
    }finally{
      getMain().setOnlineDownloadInProgress(false);
      ALL.log("Online downloads (all) finished");
    }
  }

  /**
   * Credit card and liability accounts map to 5, investment accounts to 6, every other type to 4.
   */
  public static final int defaultMessageSetForAccount(Account acct) {
    int i;
    switch(acct.getAccountType()) {
      case CREDIT_CARD:
      case LIABILITY:
        i = 5;
        break;

      case INVESTMENT:
        i = 6;
        break;

      default:
        i = 4;
        break;
    }
    return i;
  }

  /**
   * Unlike the download-all variant, this does not check for downloads in progress; a missing
   * banking service is only logged and returns false.
   */
  public boolean downloadTransactionsOnBackgroundThread(final Account acct) {
    final OnlineService svc = acct.getBankingFI();
    if(svc == null) {
      LOG.log(mdGUI.strings().online_acct_not_configured + String.format(" (account: '%s')", acct));
      return false;
    }
    LOG.log("Adding downloadTransactions() to runOnBackgroundThread...");
    // The queued download has no account panel and logs errors instead of showing them.
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(() -> {
        LOG.log("Background thread.... downloadTransactions() starting....");
        downloadTransactions(null, acct, svc, null, false);
        LOG.log("downloadTransactions() (background thread) finished....");
      });
    return true;
  }

  public void downloadTransactions(Account acct) {
  	downloadTransactions(null, acct);
  }

  /**
   * A null account is ignored; a missing banking service is shown to the user against the given
   * panel.
   */
  public void downloadTransactions(AccountPanel acctPanel, Account account) {
    if (account==null) return;
    OnlineService svc = account.getBankingFI();
    if (svc == null) {
      mdGUI.showInfoMessage(acctPanel, mdGUI.strings().online_acct_not_configured);
      return;
    }
    downloadTransactions(acctPanel, account, svc);
  }

  public boolean downloadTransactions(AccountPanel accountPanel, Account account, OnlineService svc) {
    return downloadTransactions(accountPanel, account, svc, null);
  }

  public boolean downloadTransactions(AccountPanel accountPanel, Account account, OnlineService svc, OnlineAccountInfo accountInfo) {
    return downloadTransactions(accountPanel, account, svc, accountInfo, true);
  }

  /**
   * The account's own OFX message type must be supported by the service; otherwise the problem is
   * shown or logged depending on showError and false is returned.
   */
  public boolean downloadTransactions(AccountPanel accountPanel, Account account, OnlineService svc, OnlineAccountInfo accountInfo, boolean showError) {
    int msgSet = account.getOFXAccountMsgType();
    if(!svc.supportsMsgSet(msgSet)) {
    	if(showError) {
        mdGUI.showInfoMessage(accountPanel, mdGUI.strings().olb_msg_set_not_supported);
      }else{
        ALL.log(mdGUI.strings().olb_msg_set_not_supported + String.format(" (account: '%s', service: '%s')", account, svc));
      }
      return false;
    } else  {
      // The proxy carries the optional account info, which may be null when called without it.
      MDAccountProxy accountProxy = new MDAccountProxy(account, accountInfo);
      try {
    	if(accountPanel != null) {
          accountPanel.setStatus(mdGUI.strings().online_downloading_txns, -1);
    	}
        ALL.log(String.format("Online downloads (account: '%s', service: '%s') started...", account, svc));
        // The in-progress flag is set just before the connection call and cleared in finally, so
        // it is reset whether the download succeeds or throws.
        getMain().setOnlineDownloadInProgress(true);
        getConnection(svc, new DefaultOnlineUIProxy(mdGUI, account.getBook(), accountPanel)).getTransactions(accountProxy);
      } catch(Throwable ex) {
      	if(showError) {
          reportOFXException(ex, svc, getUIProxy(accountPanel), accountProxy);
        }else{
          ALL.log(String.format("Error during online download (account: '%s', service: '%s') - Error: " + ex, accountProxy, svc), ex);
        }
      }finally{
        getMain().setOnlineDownloadInProgress(false);
        ALL.log(String.format("Online downloads (account: '%s', service: '%s') finished...", account, svc));
      }
    }
    // Errors are caught above, so the result comes only from the shared flag.
    return checkAndResetStatus();
  }

  public void processDownloadedTxns(Account account) {
  	processDownloadedTxns(null, account, false);
  }

  /**
   * Prunes downloaded transactions against the register, reports the remaining count, hands the
   * rest to the merger, and syncs the list.
   */
  public void processDownloadedTxns(final AccountPanel accountPanel, final Account account, final boolean showTxnRegister) {
    account.downloadedTxnsUpdated();
    OnlineTxnList olTxns = account.getDownloadedTxns();
    // Removing at index i shifts later entries down, so i is stepped back to check the entry that
    // moved into slot i; with entries A, B, C and A removed, B is read next at index 0.
    for(int i=0; olTxns != null && i<olTxns.getTxnCount(); i++) {
      OnlineTxn txn = olTxns.getTxn(i);
      int action = txn.getCorrectionAction();
      // A correction action of 0 is dropped when a matching register transaction already exists.
      if(action==0 && OnlineTxnMerger.findMatchedTxn(txn, account)!=null) {
        olTxns.removeTxn(i);
        i--;
      }else if(action==2 && OnlineTxnMerger.findMatchedTxn(txn, account)==null) {
        // A correction action of 2 is dropped when no matching register transaction exists.
        olTxns.removeTxn(i);
        i--;
      }
    }
    account.downloadedTxnsUpdated();
    int numTxns = (olTxns == null) ? 0 : olTxns.getTxnCount();
    // Chooses the zero, one or many form of the message; for 3 transactions in "Savings" the many
    // form gets {n}=3 and {acct}=Savings.
    String statusStr = (numTxns==0) ? mdGUI.strings().downloaded_zero_txns_for_acct
        : (numTxns==1) ? mdGUI.strings().downloaded_one_txn_for_acct
        : mdGUI.strings().downloaded_n_txns_for_acct;
    statusStr = StringUtils.replaceAll(statusStr, "{n}", String.valueOf(numTxns));
    statusStr = StringUtils.replaceAll(statusStr, "{acct}", account.getFullAccountName());
    if(accountPanel != null) {
      accountPanel.setStatus(statusStr, 0);
    }else{
      mdGUI.setStatus(statusStr, 0);
    }
    if(numTxns>0) {
    	// The merge is queued on the Swing thread, so it runs after this method returns.
    	autoAddDownloadedTxns(account);
      // only show the downloaded txns register when requested and no account panel was given
      if(showTxnRegister && accountPanel==null) {
		    // Runs only when requested with no panel, and is queued on the Swing thread because it
		    // opens a register window.
		    SwingUtilities.invokeLater(() -> mdGUI.showAccount(account).showOnlineTxns());
      }
    }
    // finally sync the txns list
    if (olTxns!=null) olTxns.syncItem();
  }

  /**
   * Visits every non-root account that has no list id parameter but still carries old-format data,
   * migrates it to a list, and merges it into the register.
   */
  public void mergeOldDownloadedTxns(AccountBook book) {
    for (Account acct : AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) {
      if (acct.getAccountType()==Account.AccountType.ROOT) continue;
      if (acct.getParameter("ol_txns_list_id", null)!=null) continue;
      if (acct.getParameter("dl_txn_info", null)!=null) {
        OnlineTxnList txnList = acct.migrateFromOldDownloadedTxns();
        ArrayList<OnlineTxn> txns = new ArrayList<OnlineTxn>();
        for (int i=0; i<txnList.getTxnCount(); i++) {
          OnlineTxn txn = txnList.getTxn(i);
          if (txn==null) continue;
          txns.add(txn);
        }
        // Only transactions the merger reports as processed are removed from the list; the rest
        // stay for later review.
        List<OnlineTxn> processedTxns = getTxnMerger(acct).mergeTransactionsIntoRegister(txns);
        for (OnlineTxn txn : processedTxns) {
          txnList.removeTxn(txn);
        }
        txnList.syncItem();
      }
    }
  }

  /**
   * Empties every non-empty downloaded-transaction list in the book and syncs it, logging each
   * purge with its count and UUID.
   */
  public void completelyDestroyOldDownloadedTxns(AccountBook book) {
    for (SyncableItem txnListObj : book.getItemsWithType("oltxns")) {
      if (txnListObj instanceof OnlineTxnList) {
        OnlineTxnList txnList = (OnlineTxnList)txnListObj;
        if (txnList.getTxnCount()>0) {
          System.err.println("purging "+txnList.getTxnCount()+" downloaded transactions from list "+txnList.getUUID());
          txnList.removeAllTxns();
          txnList.syncItem();
        }
      }
    }
  }

  /**
   * The list is read inside the queued task, so its contents are those present when the Swing
   * thread runs it; null entries are skipped before merging.
   */
  private void autoAddDownloadedTxns(Account acct) {
    SwingUtilities.invokeLater(()-> {
      OnlineTxnList txnList = acct.getDownloadedTxns();
      if (txnList!=null && txnList.getTxnCount()>0) {
        ArrayList<OnlineTxn> txns = new ArrayList<OnlineTxn>();
        for (int i=0; i<txnList.getTxnCount(); i++) {
          OnlineTxn txn = txnList.getTxn(i);
          if (txn==null) continue;
          txns.add(txn);
        }
        // Processed transactions are removed from the list and the list synced, leaving only those
        // the merger did not take.
        List<OnlineTxn> processedTxns = getTxnMerger(acct).mergeTransactionsIntoRegister(txns);
        for (OnlineTxn txn : processedTxns) {
          txnList.removeTxn(txn);
        }
        txnList.syncItem();
      }
    });
  }

  /**
   * Builds detail text from the label and the throwable, adding the stack trace only in debug
   * mode, and shows it through the given UI.
   */
  private void reportOFXException(Throwable t, OnlineService fi, OnlineBankingUI ui, OnlineAccountProxy account) {
    String newline = ResizingTextArea.NEWLINE;
    String errDetails = "";
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      sw.write(UiUtil.getLabelText(mdGUI, "error_desc") + t + newline);
      if (Main.DEBUG)
        t.printStackTrace(pw);
      pw.flush();
      errDetails = sw.toString();
    } catch (Throwable t2) { /* ignore */ }
    // The stack trace always goes to standard error, whatever the debug setting.
    t.printStackTrace(System.err);
    // SocketException is a subclass of IOException, so it must be tested first to get the
    // network-error text rather than the communications one.
    if (t instanceof SocketException) {
      ui.showOFXError(new ErrorMessage(-1, mdGUI.strings().network_error + newline + errDetails, null, fi, account));
    } else if (t instanceof IOException) {
      ui.showOFXError(new ErrorMessage(-1, mdGUI.strings().comm_error + newline + errDetails, null, fi, account));
    } else {
      ui.showOFXError(new ErrorMessage(-1, mdGUI.strings().misc_error + newline + errDetails, null, fi, account));
    }
  }

  /**
   * Runs only when the service says a profile check is needed; Plaid services are skipped, and
   * every failure is printed and swallowed.
   */
  public void updateServiceInfo(OnlineService service) {
    if (!service.needsFIProfileCheck()) return;
    String tikID = service.getTIKServiceID();
    if ("md:plaid".equals(tikID)) {
      // don't update PLAID FI info
      return;
    }
    String baseURL = null;
    String infoFile = null;
    String sigFile = null;
    // The debug_fi_dir system property, when not blank, replaces the default base location for
    // both lookup styles.
    String debugURL = System.getProperty("debug_fi_dir", null);
    if (StringUtils.isBlank(tikID)) {
      // we have no Service ID, so look up the info by FI org and ID
      baseURL = StringUtils.isBlank(debugURL) ? "https://fi-info.example/app/md/" : debugURL;
      baseURL += "fi2004dir/";
      // Without a service ID, the files are named from the FI org and FI id joined by a hyphen and
      // made file-name safe, e.g. org "Bank" and id "123" give Bank-123.sig and Bank-123.dct.
      String idFileStr = StringUtils.convertToFileName(service.getFIOrg()+"-"+service.getFIId());
      sigFile = idFileStr+".sig";
      infoFile = idFileStr+".dct";
    } else {
      baseURL = StringUtils.isBlank(debugURL) ? "https://fi-info.example/app/md/" : debugURL;
      baseURL += "fis/";
      // trim white space
      tikID = tikID.trim();
      // With a service ID, the trimmed ID names both files, e.g. ID "abc" gives abc.sig and
      // abc.dct.
      sigFile = tikID+".sig";
      infoFile = tikID+".dct";
    }
    try {
      // get the signature info for the FI info file
      StreamTable sigInfo = new StreamTable();
      URLConnection sigConn;
      InputStream sigInfoIn = null;

      // The signature file is fetched first; any HTTP status other than 200 throws and ends the
      // refresh through the catch below.
      sigConn = new URL(baseURL+sigFile).openConnection();
      if (sigConn==null) {
        System.err.println("Couldn't open connection for FI info for "+tikID);
        return;
      } else {
        if (sigConn instanceof HttpURLConnection) {
          int rc = ((HttpURLConnection)sigConn).getResponseCode();
          if (rc!=200) {
            throw new Exception("Got non-OK response when querying FI info: "+rc);
          }
        }
        sigInfoIn = sigConn.getInputStream();
      }

      if (sigInfoIn==null)
        return;
      sigInfo.readFrom(sigInfoIn);
      sigInfoIn.close(); // make sure to close anyway

      // extract the signature info
      String digestAlg = sigInfo.getStr("digest_alg", sigInfo.getStr("hash_alg", "sha1")).toUpperCase();
      // map the old algorithm name to its Java name
      if (digestAlg.equals("SHA1")) digestAlg = "SHA-1";
      // Selects which bundled public key file verifies the signature; 0 when the signature file
      // gives no version.
      int keyVersion = sigInfo.getInt("key_version", 0);

        // validate
      PublicKey pubKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+keyVersion+".dict");
      // The algorithm name is the digest with hyphens removed plus "with" plus the key's
      // algorithm, so SHA-1 with an RSA key gives SHA1withRSA.
      Signature sig = Signature.getInstance(digestAlg.toUpperCase().replace("-", "")+"with"+pubKey.getAlgorithm().toUpperCase());
      sig.initVerify(pubKey);

      // now get the file we need to check the digest against
      URL url = new URL(baseURL+infoFile);
      // The info file is read fully into memory so the same bytes are both verified and parsed.
      byte[] buf = IOUtils.readFully(url.openStream());
      sig.update(buf);

      // A signature shorter than 16 bytes is rejected before verify runs, and either failure
      // throws so nothing is merged.
      byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
      if (signatureBytes.length<16
          || !sig.verify(signatureBytes)) {
        throw new Exception("Security error: invalid signature on FI information");
      }

      // IT'S VALID... Go ahead and process!!!
      StreamTable response = new StreamTable();
      // The verified bytes, not a second download, are parsed and merged into the service.
      response.readFrom(new ByteArrayInputStream(buf));
      service.mergeDataTables(com.zaltaria.tiksync.SyncRecord.createFrom(response));

      // clear the message set URL when a bootstrap URL is given
      if (response.containsKey("bootstrap_url"))
        service.setMsgSetURL(1, null);

      // Marks the profile for update only after a successful merge.
      service.setProfileUpdateNeeded();
      return;
    } catch (Exception e) {
      System.err.println("warning: unable to refresh FI info; error: " + e);
      e.printStackTrace();
    }
  }



  // == end of public methods ==

  private class UpdateAvailAcctsRunnable implements Runnable {
    OnlineService svc;
    boolean updated = false;

    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- retrieving account list");
        updated = getConnection(svc).updateAccountList();
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), null);
      }
    }
  }

  /**
   * Wraps one mail sync for the account; errors go to a fresh UI proxy with no account panel.
   */
  private class SyncMailRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payees!");
        getConnection(svc).syncMail(account);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps one payee list sync; any throwable is reported rather than propagated to the
   * ProcessIndicator.
   */
  private class SyncPayeesRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payees!");
        getConnection(svc).syncPayeeList(account);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps one payment list sync for the account, reporting any throwable.
   */
  private class SyncPaymentsRunnable implements Runnable {
    MDAccountProxy account;
    OnlineService svc;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payments!");
        getConnection(svc).syncPaymentList(account);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps the removal of one payee, reporting any throwable.
   */
  private class PayeeRemover implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        getConnection(svc).removePayee(account, payee);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps the modification of one payee, reporting any throwable.
   */
  private class PayeeUpdater implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        getConnection(svc).modifyPayee(account, payee);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps the sending of one mail message, reporting any throwable.
   */
  private class MailSubmitter implements Runnable {
    OnlineService svc;
    OnlineMail msg;
    MDAccountProxy account;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- submitting mail msg!");
        getConnection(svc).createNewMail(account, msg);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Wraps the creation of one payee, reporting any throwable.
   */
  private class PayeeSubmitter implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    OnlinePayee payee;
    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payee!");
        getConnection(svc).createPayee(account, payee);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Creates a payment, optionally syncing payees or payments first on the same connection;
   * updatedPayment stays null if anything throws.
   */
  private class PaymentSubmitter implements Runnable {
    OnlineService svc;
    Account account;
    OnlinePayment updatedPayment;
    OnlinePayment payment;
    OnlinePayee payee;
    @Override
    public void run() {
      MDAccountProxy accountProxy = new MDAccountProxy(account, true);
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        OLBConnection conn = getConnection(svc);

        // optional setting for testing different payee/payment syncing scenarios
        String pmtMethod = System.getProperty("ofx.debug.paymentmethod", "|presyncpayees|");
        if (Main.DEBUG) System.err.println("payment sync config: "+pmtMethod);

        if (pmtMethod.contains("|presyncpayees|")) {
          conn.syncPayeeList(accountProxy);
          Thread.sleep(1000);
        }

        if (pmtMethod.contains("|presyncpayments|")) {
          conn.syncPaymentList(accountProxy);
          Thread.sleep(1000);
        }

        // The payment returned by the server is kept for submitNewPayment to return.
        updatedPayment = conn.createPayment(accountProxy, payment, payee);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), accountProxy);
      }
    }
  }

  /**
   * Editor for existing payments
   *
   * @see PaymentSubmitter
   *
   */
  private class PaymentEditor implements Runnable {
    /**
     * Takes the proxy built by editPayment and stores the server's edited payment, or leaves null
     * on error.
     */
    OnlineService svc;
    OnlineAccountProxy account;
    OnlinePayment payment;
    OnlinePayment updatedPayment = null;

    @Override
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        updatedPayment = getConnection(svc).editPayment(account, payment);
      } catch (Throwable ex) {
        reportOFXException(ex, svc, getUIProxy(null), account);
      }
    }
  }

  /**
   * Holds the service, auth and new PIN passed in by changePIN and sends them on one connection
   * when run, reporting any throwable.
   */
  private class ChangePINTask implements Runnable {
    private OnlineService service;
    private OFXAuthInfo auth;
    private String newPin;

    ChangePINTask(OnlineService service, OFXAuthInfo auth, String newPin) {
      this.service = service;
      this.auth = auth;
      this.newPin = newPin;
    }

    @Override
    public void run() {
      try {
        getConnection(service).changePIN(auth, newPin);
      } catch (Throwable t) {
        reportOFXException(t, service, getUIProxy(null), null);
      }
    }
  }
}
