/*
 * Runs the desktop app's online banking over OFX. It refreshes each institution's signed profile
 * data, opens connections, and runs account-list, statement, bill payment, payee, mail and PIN
 * requests, most of them as Runnable tasks behind a progress indicator. Every failure goes through
 * reportOFXException and showOFXError, which set the shared wereErrors flag and queue an
 * ErrorMessage that ErrorReporter shows on the Swing event thread. After a request, its public
 * method calls checkAndResetStatus, which turns that flag into the method's result and clears it,
 * so an error left unchecked would make the next request look failed. The inner MDUIProxy is the
 * callback a connection uses for progress, logins, account and security choices, client IDs and
 * received statements.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.ErrorMessage;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXUIProxy;
import com.pelnovia.apps.md.view.gui.ofxbills.BillPaymentWindow;
import com.pelnovia.apps.md.view.gui.ofxbills.SelectPayeePane;
import com.pelnovia.apps.md.view.gui.ofxbills.ShowPayeesWindow;
import com.pelnovia.apps.md.view.gui.ofxinvst.ChooseSecurityWindow;
import com.pelnovia.apps.md.view.gui.ofxmail.MailWindow;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Keeps no connection between calls. Each request opens a new OFXConnection through getConnection,
 * which first refreshes the FI's profile data.
 */
public class OnlineManager {
  /**
   * Prefix handed to LocalStorage.clearAuthenticationCache when cached logins are cleared.
   */
  public static final String AUTHENTICATION_CACHE_PREFIX = "";

  /**
   * Supplies the current account book, localized strings, status line and dialog parent for every
   * method here.
   */
  private PelnoviaGUI mdGUI;
  /**
   * Base location of the signed FI info files. updateServiceInfo appends the FI file name plus
   * .sig or .dct, and uses the debug location instead when Main.DEBUG is set.
   */
  private static final String FI_INFO_BASE_URL = "http://fiinfo.example/synch/app/fi2004dir/";
  private static final String DEBUG_FI_INFO_BASE_URL = "http://fiinfo.example/synch/app/debug/fi2004dir/";


  /**
   * Represents the error message we get from a 15500 sign on command rejected message
   */
  public static final int OFX_INVALID_SIGNON_ERRCODE = 15500;

  /**
   * For showOLBAccountList: => normal banking accounts.
   */
  public static final int  OLB_MODE_BANKING = 0;

  /**
   * For showOLBAccountList: => bill payment accounts.
   */
  public static final int  OLB_MODE_BILLPAY = 1;

  /**
   * Error dialog height used when no main frame exists; it is also the lower bound of the dialog's
   * maximum height in ErrorReporter.run.
   */
  public static final int DEFAULT_ERROR_WINDOW_HEIGHT = 400;

  /**
   * Error dialog width used when no main frame exists; it is also the lower bound of the dialog's
   * maximum width.
   */
  public static final int DEFAULT_ERROR_WINDOW_WIDTH = 700;

  /**
   * Set by showOFXError whenever any error is reported, and read and cleared only by
   * checkAndResetStatus. It is the success or failure result of most public request methods.
   */
  private boolean       wereErrors = false;
  /**
   * Queue of ErrorMessage objects waiting to be displayed. Both showOFXError methods append to it,
   * and ErrorReporter removes each message after its dialog returns.
   */
  private Vector        errorMessages = new Vector();
  /**
   * A single reusable Runnable that drains errorMessages; both showOFXError methods run it
   * directly or through invokeAndWait.
   */
  private ErrorReporter errorReporter;
  /**
   * Has no AccountPanel, so status from connections made with getConnection(fi) goes to the main
   * GUI's status line.
   */
  private MDUIProxy     defaultUIProxy;

  /**
   * Constructs the object.
   */
  public OnlineManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.defaultUIProxy = new MDUIProxy();
    this.errorReporter = new ErrorReporter(mdGUI);
  }


  /**
   * Lets callers build their own connections with the same callbacks that getConnection(fi) uses.
   */
  public OFXUIProxy getDefaultUIProxy() {
    return defaultUIProxy;
  }


  /**
   * Root account for MDUIProxy's client UIDs, account selection and security matching.
   * getClientUID handles a null root by returning a new UID that is not stored.
   */
  Account getRoot() {
    return mdGUI.getCurrentAccount();
  }


  Main getMain() {
    return mdGUI.getMain();
  }


  PelnoviaGUI getMDGUI() {
    return mdGUI;
  }


  public void clearAuthenticationCache() {
    // Does nothing when no account book is open. Otherwise it clears the cached logins under the
    // prefix and saves local storage, so the clearing persists.
    AccountBookWrapper wrapper = mdGUI.getCurrentAccounts();
    if (wrapper == null) {
      return;
    }
    LocalStorage storage = wrapper.getBook().getLocalStorage();
    storage.clearAuthenticationCache(AUTHENTICATION_CACHE_PREFIX);
    storage.save();
    System.gc();
  }


  // ##################### CALLBACKS TO FIGURE OUT THE ACCOUNT INFO #######################

  // prompts user for login info for the FI

  private class OLBAuthenticator implements Runnable {
    private OnlineService       svc;
    private String              realm;
    private OnlineAccountProxy  account;
    private OFXAuthInfo         authInfo = null;

    OLBAuthenticator(OnlineService svc, String realm, OnlineAccountProxy acct) {
      this.svc = svc;
      this.realm = realm;
      this.account = acct;
    }

    public void run() {
      OLBAuthWin win2 = new OLBAuthWin(null, svc, realm, account, mdGUI);
      win2.toFront();
      win2.setVisible(true);
      // The window's auth info is copied as soon as setVisible returns.
      authInfo = win2.getAuthInfo();
    }

    public OFXAuthInfo getAuthInfo() {
      return authInfo;
    }
  };

  // checks to see if user has provided a setting for what MD account to import this
  // olb account to


  private Account selectAccount(OnlineService svc, String acctID, AccountSelector choice) {
    // A null account number is treated as empty, so the trim and compare calls below cannot fail
    // on it.
    if (acctID == null) {
      acctID = "";
    }

    // search for an account that's already been linked to this OFX id.  If found, select it here.
    Account              defaultAccount = null;
    // Only accounts the selector offers are considered. A stored ofx_import_acct_num match wins at
    // once and ends the loop. An OFX account number match is kept, but the loop goes on, so a
    // later stored match replaces it, and among several OFX-number matches the last one wins. Both
    // comparisons ignore case and surrounding spaces; for example, acctID " 1234 " matches a
    // stored "1234".
    for (Iterator iter = AccountUtil.getAccountIterator(choice.getRootAccount()); iter.hasNext(); ) {
      Account acct = (Account)iter.next();

      if (!choice.containsAccount(acct)) {
        continue;
      }

      if (acct.getParameter("ofx_import_acct_num", "")
              .trim().equalsIgnoreCase(acctID.trim()))
      {
        defaultAccount = acct;
        break;
      }
      else if (acct.getOFXAccountNumber().trim().equalsIgnoreCase(acctID.trim()))
      {
        defaultAccount = acct;
      }
    }

    if (defaultAccount != null) {
      choice.setSelectedAccount(defaultAccount);
    }

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel(mdGUI.getStr("select_acct_wnum"), javax.swing.SwingConstants.LEFT), AwtUtil.getConstraints(0, 0, 1, 1, 2, 1, true, true, 10, 10, 10, 10));

    if (svc != null) {
      p.add(new JLabel(mdGUI.getStr("fi") + ": ", SwingConstants.LEFT), AwtUtil.getConstraints(0, 1, 0, 1, 1, 1, true, true, 10, 10, 10, 4));
      p.add(new JLabel(svc.getFIName(), SwingConstants.LEFT), AwtUtil.getConstraints(1, 1, 1, 1, 1, 1, true, true, 10, 0, 10, 10));
    }

    p.add(new JLabel(mdGUI.getStr("account_number") + ": "), GridC.getc(0, 2).label());
    p.add(new JLabel(acctID==null?"":acctID),
                        GridC.getc(1, 2).field());

    p.add(new JLabel(mdGUI.getStr("account") + ": "), GridC.getc(0, 3).label());
    p.add(choice, GridC.getc(1, 3).field());

    // Three buttons are requested. Only result 2 abandons the choice; any other result takes the
    // selector's current account.
    int result = GenericDialog.showDialog(mdGUI.getStr("select_acct_title"), p, 3, null, mdGUI.getResources());
    if (result == 2) {
      choice.goneAway();
      return null;
    }

    Account selectedAccount = choice.getSelectedAccount();
    if (selectedAccount != null) {
      // The trimmed number is stored on whichever account the user picked, so that choice is the
      // one preselected the next time this number is seen.
      selectedAccount.setParameter("ofx_import_acct_num", acctID.trim());
    }

    // The selector is released here, and the select*Account callers release it again in their
    // finally blocks.
    choice.goneAway();

    return selectedAccount;
  }



  // ########################### ERROR REPORTING ##########################################

  public void showOFXError(
          ErrorMessage msg)
  {
    // Sets the flag before queueing the message, so checkAndResetStatus sees the failure even if
    // displaying it fails. From a worker thread, invokeAndWait blocks the worker until
    // ErrorReporter.run returns.
    wereErrors = true;
    errorMessages.addElement(msg);

    if (SwingUtilities.isEventDispatchThread()) {
      errorReporter.run();
    }
    else {
      try {
        SwingUtilities.invokeAndWait(errorReporter);
      }
      catch (Exception e) {
        // A failed hand-off to the event thread is only logged. The flag stays set, so the request
        // still reports failure.
        System.err.println("exception during error reporting: " + e);
      }
    }
  }


  // ########################### CONNECTION HANDLING ######################################


  // creates a connection to the given FI using the default UI proxy

  public OFXConnection getConnection(
          OnlineService fi)

          throws Exception
  {
    return getConnection(fi, defaultUIProxy);
  }




  // creates a connection to the given FI, refreshing the FI info first

  public OFXConnection getConnection(
          OnlineService fi,
          OFXUIProxy    uiProxy)

          throws Exception
  {
    // Refreshes the FI's profile data before the connection is built. The debug flags are copied
    // from Main.DEBUG into the static fields on every call, so they follow the current setting.
    updateServiceInfo(fi);

    OFXConnection.DEBUG = Main.DEBUG;
    CustomURLStreamHandlerFactory.DEBUG = Main.DEBUG;
    OFXConnection ofxConn = new OFXConnection(fi, uiProxy);
    // When the ofx.debug.console system property has any value, the connection's debug output goes
    // to a new temp log beside the main log file. That log is shown live in a ConsoleWindow and
    // deleted when the JVM exits.
    if (System.getProperty("ofx.debug.console", null) != null) {
      File tmpFile = File.createTempFile("ofx_debug", ".log", mdGUI.getMain().getLogFile().getParentFile());
      tmpFile.deleteOnExit();
      Writer out = new FileWriter(tmpFile);
      ConsoleWindow console = new ConsoleWindow(mdGUI, tmpFile);
      console.setVisible(true);
      ofxConn.setDebugWriter(out);
    }
    return ofxConn;
  }


  // updates the accounts list

  public boolean updateAvailableAccounts(
          OnlineService fi)
  {
    // Returns false without contacting the FI unless it supports message set 3 and reports that
    // the sign-up account list is available.
    if (!fi.supportsMsgSet(3)) return false;
    if (!fi.getSignupAcctsAvail()) {
      return false;
    }

    // actually retrieve the account list
    try {
      OFXConnection conn = getConnection(fi);
      // A false result from updateAccountList returns at once, without calling
      // checkAndResetStatus.
      if (!conn.updateAccountList()) return false;
    }
    catch (Exception e) {
      // Reporting sets wereErrors, so the check below returns false and clears the flag.
      reportOFXException(e, fi, null);
    }
    return checkAndResetStatus();
  }



  /**
   * Checks status of all the processing operations we've been performing and resets
   * to get ready for the next bunch.
   */
  private synchronized boolean checkAndResetStatus() {
    // Returns true only when no error has been reported since the previous call. Either way the
    // flag is false afterwards, so a second call straight after always returns true.
    if (wereErrors) {
      wereErrors = false;
      return false;
    }
    else {
      return true;
    }
  }


  /**
   * Set up dialog windows for the user to do his bill payment stuff without going to
   * his online banking web site.
   */
  public void showPayeesOnline(Account account) {
    // Without a bill pay FI, or when the FI lacks message set 9, the method only shows an info
    // message.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    // The window opens only if both syncs succeed. syncPayments syncs payees again before the
    // payments, so payees are fetched twice here.
    if (syncPayees(svc, acctProxy)) {
      if (syncPayments(svc, acctProxy)) {
        ShowPayeesWindow d = new ShowPayeesWindow(mdGUI, null, svc, account, this);
        d.setVisible(true);
      }
    }
  }


  public void showOnlineMail(OnlineService svc, Account account) {
    // Takes the service from the caller and, unlike the bill pay entry points, checks no message
    // set before syncing.
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account);
    // The mail window opens only when the mail sync reported no error.
    if (syncMail(svc, acctProxy)) {
      new MailWindow(mdGUI, null, svc, acctProxy, this).setVisible(true);
    }
  }


  /**
   * Set up dialog windows for the user to do his bill payment stuff without going to
   * his online banking web site.
   */
  public void showBillsOnline(Account account) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    // Same sync order as showPayeesOnline; the bill payment window opens only when both syncs
    // succeed.
    if (syncPayees(svc, acctProxy)) {
      if (syncPayments(svc, acctProxy)) {
        BillPaymentWindow bpWin = new BillPaymentWindow(mdGUI, null, svc, account, this);
        bpWin.setVisible(true);
      }
    }
  }


  /**
   * Set up dialog windows for the user to do his bill payment stuff without going to
   * his online banking web site.
   */
  public void payBillsOnline(Account account, Frame parent) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (syncPayees(svc, acctProxy)) {
      if (syncPayments(svc, acctProxy)) {
        // The wizard starts on the payee selection pane with its Next button enabled.
        Wizard theWizard = new Wizard(parent, mdGUI,
                mdGUI.getStr("online_bills_title"),
                new SelectPayeePane(mdGUI, acctProxy, this, svc, parent),
                true);
        theWizard.setNextButtonEnabled(true);
        theWizard.setVisible(true);
      }
    }
  }


  /**
   * Refreshes the list of payees and payments from the server.
   */
  public void refreshBills(OnlineService svc, Account account) {
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);

    // Both sync tokens are set to null before syncing, so the following syncs run without a saved
    // token.
    svc.setPayeeListSyncToken(acctProxy, null);
    svc.setPaymentListSyncToken(acctProxy, null);

    // Payments are synced only if the payee sync succeeded, and their result is discarded.
    if (syncPayees(svc, acctProxy)) {
      syncPayments(svc, acctProxy);
    }
  }


  /**
   * Refreshes the messages list from the server.
   */
  public void refreshMail(OnlineService svc, Account account) {
    MDAccountProxy acct = new MDAccountProxy(account);
    // Sets the mail token to null first, so the sync below runs without a saved token.
    svc.setMailListSyncToken(acct, null);
    syncMail(svc, acct);
  }


  /**
   * Worker tasks in this class have their fields filled by the caller before invokeTask runs them.
   * They pass every Throwable, not only Exceptions, to reportOFXException, so any failure lands in
   * wereErrors.
   */
  private class SyncPaymentsRunnable implements Runnable {
    MDAccountProxy account;
    OnlineService svc;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payments!");
        OFXConnection conn = getConnection(svc);
        conn.syncPaymentList(account);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };


  /**
   * Worker that syncs the payee list; used by syncPayees.
   */
  private class SyncPayeesRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payees!");
        OFXConnection conn = getConnection(svc);
        conn.syncPayeeList(account);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };



  /**
   * Worker that syncs the mail list; used by syncMail and refreshMail.
   */
  private class SyncMailRunnable implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- syncing payees!");
        OFXConnection conn = getConnection(svc);
        conn.syncMail(account);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };


  /**
   * Refresh all the payments and payees and wait for it to finish.
   */
  public boolean syncPayments(OnlineService svc, MDAccountProxy account) {

    // first sync the payee list (these go together!)
    if (!syncPayees(svc, account)) {
      return false;
    }

    // This point is reached only after the payee sync reported no error, so the check below
    // reflects only the payment sync.
    SyncPaymentsRunnable runner = new SyncPaymentsRunnable();
    runner.account = account;
    runner.svc = svc;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }


  /**
   * Returns false if any error was reported while the payee task ran.
   */
  private boolean syncPayees(OnlineService svc, MDAccountProxy account) {
    SyncPayeesRunnable runner = new SyncPayeesRunnable();
    runner.account = account;
    runner.svc = svc;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }



  /**
   * Returns false if any error was reported while the mail task ran.
   */
  private boolean syncMail(OnlineService svc, MDAccountProxy account) {
    SyncMailRunnable runner = new SyncMailRunnable();
    runner.svc = svc;
    runner.account = account;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }


  /**
   * Worker that sends a modified payee for updatePayee.
   */
  private class PayeeUpdater implements Runnable {
    OnlineService       svc;
    OnlinePayee         payee;
    MDAccountProxy      account;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        OFXConnection conn = getConnection(svc);
        conn.modifyPayee(account, payee);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };


  /**
   * Worker that removes a payee for removePayee.
   */
  private class PayeeRemover implements Runnable {
    OnlineService       svc;
    OnlinePayee         payee;
    MDAccountProxy      account;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        OFXConnection conn = getConnection(svc);
        conn.removePayee(account, payee);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };



  /**
   * Worker that sends a new mail message for submitNewMail.
   */
  private class MailSubmitter implements Runnable {
    OnlineService       svc;
    OnlineMail          msg;
    MDAccountProxy      account;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- submitting mail msg!");
        OFXConnection conn = getConnection(svc);
        conn.createNewMail(account, msg);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };


  /**
   * Worker that creates a payee for submitNewPayee.
   */
  private class PayeeSubmitter implements Runnable {
    OnlineService       svc;
    MDAccountProxy      account;
    OnlinePayee         payee;
    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payee!");
        OFXConnection conn = getConnection(svc);
        conn.createPayee(account, payee);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };



  public boolean submitNewMail(OnlineService svc, Account account, OnlineMail msg) {
    // Requires message set 10; without it, shows an info message and returns false. Otherwise
    // returns true only when the submit task reported no error.
    if (!svc.supportsMsgSet(10)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olemail_msg_set_not_supported"));
      return false;
    }

    MailSubmitter runner = new MailSubmitter();
    runner.svc = svc;
    runner.msg = msg;
    runner.account = new MDAccountProxy(account);

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }


  private class PaymentEditor implements Runnable {
    OnlineService svc;
    OnlineAccountProxy account;
    OnlinePayment payment;
    /**
     * Stays null if editPayment throws, so callers read it only after checkAndResetStatus has
     * passed.
     */
    OnlinePayment updatedPayment = null;

    public void run() {
      try {
        if (Main.DEBUG) System.err.println("--------------------- creating payment!");
        OFXConnection conn = getConnection(svc);
        updatedPayment = conn.editPayment(account, payment);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  };


  public void removePayment(Account account, OnlinePayment payment) {
    // Without a bill pay FI, or when the FI lacks message set 9, the method only shows an info
    // message.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    // Unlike the other payment calls, this request runs directly on the calling thread with no
    // progress indicator.
    try {
      OFXConnection conn = getConnection(svc);
      conn.removePayment(accountProxy, payment);
    }
    catch (Exception e) {
      reportOFXException(e, svc, accountProxy);
    }
    // The status result is discarded, so this call only clears the flag. Errors have already been
    // shown through showOFXError.
    checkAndResetStatus();
  }


  /**
   * Submit an existing payment.
   */
  public OnlinePayment editPayment(Account account, OnlinePayment payment) {
    // Returns the server's updated payment. Returns null when the account has no bill pay FI, when
    // the FI lacks message set 9, or when any error was reported.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return null;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return null;
    }

    PaymentEditor runner = new PaymentEditor();
    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payment = payment;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("online_submitting_pmt"));
    if (checkAndResetStatus()) {
      return runner.updatedPayment;
    }
    return null;
  }


  /**
   * Submit a new payment.
   */
  public OnlinePayment submitNewPayment(Account account, OnlinePayment payment, OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return null;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return null;
    }

    PaymentSubmitter runner = new PaymentSubmitter();

    runner.svc = svc;
    // Unlike the other bill pay tasks, this runner gets the Account itself rather than an
    // MDAccountProxy.
    runner.account = account;
    runner.payment = payment;
    runner.payee = payee;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("online_submitting_pmt"));
    // The runner's updatedPayment is returned only when no error was reported during the task.
    if (checkAndResetStatus()) {
      return runner.updatedPayment;
    }
    return null;
  }


  /**
   * Remove a payee.
   */
  public boolean removePayee(Account account, OnlinePayee payee) {
    // Returns false when the account has no bill pay FI, when the FI lacks message set 9, or when
    // the removal reported an error.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeRemover runner = new PayeeRemover();

    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("online_removing_payee"));
    return checkAndResetStatus();
  }



  /**
   * Update an existing payee.
   */
  public boolean updatePayee(Account account, OnlinePayee payee) {
    // Returns false when the account has no bill pay FI, when the FI lacks message set 9, or when
    // the update reported an error.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeUpdater runner = new PayeeUpdater();

    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("online_updating_payee"));
    return checkAndResetStatus();
  }


  /**
   * Worker for changePIN that sends the new PIN using the caller's existing auth info. Errors are
   * reported with no account attached.
   */
  private class ChangePINTask implements Runnable {
    private String     newPin;
    private OFXAuthInfo auth;
    private OnlineService service;
    ChangePINTask(OnlineService svc, OFXAuthInfo authInfo, String newPin) {
      this.service = svc;
      this.auth = authInfo;
      this.newPin = newPin;
    }
    public void run() {
      try {
        OFXConnection conn = getConnection(service);
        conn.changePIN(auth, newPin);
      }
      catch (Throwable t) {
        reportOFXException(t, service, null);
      }
    }
  };


  public boolean changePIN(OnlineService svc, OFXAuthInfo auth, String newPIN) {
    // Requires message set 2; without it, shows the same unsupported-message key that the bill pay
    // calls use.
    if (!svc.supportsMsgSet(2)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }
    ChangePINTask runner = new ChangePINTask(svc, auth, newPIN);
    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("ofx_changing_pin"));
    return checkAndResetStatus();
  }


  /**
   * Submit a new payee.
   */
  public boolean submitNewPayee(Account account, OnlinePayee payee) {
    // Returns false when the account has no bill pay FI, when the FI lacks message set 9, or when
    // creating the payee reported an error.
    OnlineService svc = account.getBillPayFI();
    if (svc == null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeSubmitter runner = new PayeeSubmitter();

    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payee = payee;

    new ProcessIndicator(mdGUI).invokeTask(runner, mdGUI.getStr("online_submitting_payee"));
    return checkAndResetStatus();
  }




  /**
   * Callback object an OFXConnection uses to reach the GUI. With an AccountPanel, status goes to
   * that panel, otherwise to the main GUI. showRegisterAfterDownloading decides whether
   * receivedStatement may open the register, which happens only when no panel is set.
   */
  private class MDUIProxy implements OFXUIProxy {
    private AccountPanel accountPanel = null;
    boolean showRegisterAfterDownloading = false;

    public MDUIProxy() {
      this(null);
    }

    public MDUIProxy(AccountPanel accountPanel) {
      this.accountPanel = accountPanel;
    }

    public void setStatus(String statusStr, float progress) {
      if (accountPanel != null) {
        accountPanel.setStatus(statusStr, progress);
      }
      else {
        mdGUI.setStatus(statusStr, progress);
      }
    }

    /**
     * A random UUID without its hyphens is 32 hex characters: the 8-4-4-4-12 digit groups add up
     * to 32 once the four hyphens are removed. The 32-character cap therefore normally leaves it
     * unchanged.
     */
    private String createNewClientUID() {
      String uid = UUID.randomUUID().toString();
      uid = StringUtils.replaceAll(uid, "-", "").trim();
      if (uid.length() > 32) {
        uid = uid.substring(0, 32);
      }
      return uid;
    }

    /**
     * Returns the client UID to send for this service and login; the UIDs are kept as parameters
     * on the root account. Order of checks: a UID already stored for this service and user; else a
     * new UID when no default exists; else the default when no owner is recorded for it; else a
     * new UID stored only for this user. Without a root account, each call returns a new UID that
     * is not stored.
     */
    public String getClientUID(OnlineService service, OFXAuthInfo auth) {
      Account root = getRoot();
      if (root == null) {
        return createNewClientUID();
      }

      String clientUID = null;
      String userID = auth == null ? null : auth.getUserId();
      // Blank user IDs become null, so they all share one key suffix. For example, service ID 42
      // with no user gives "::42::null".
      if (StringUtils.isBlank(userID)) {
        userID = null;
      }
      String userIDSuffix = "::" + service.getTIKServiceID() + "::" + userID;

      // ofx.client_uid holds a single default UID for all services, while the default-owner key is
      // separate for each service.
      String defaultClientUID = root.getParameter("ofx.client_uid", null);
      String defaultClientUIDUsernameKey = "ofx.client_uid_default_user::" + service.getTIKServiceID();

      // a. if there's already a uid for this username, then use it...
      clientUID = root.getParameter("ofx.client_uid" + userIDSuffix, null);
      if (!StringUtils.isBlank(clientUID)) {
        return clientUID;
      }

      // b. if there's no default yet, then make one and set it as the default
      if (StringUtils.isBlank(defaultClientUID)) {
        // The first UID created becomes both this user's UID and the global default. Its owner is
        // recorded only when a user ID is known.
        clientUID = createNewClientUID();
        root.setParameter("ofx.client_uid" + userIDSuffix, clientUID);
        root.setParameter("ofx.client_uid", clientUID);
        if (userID != null) {
          root.setParameter(defaultClientUIDUsernameKey, userID);
        }
        root.syncItem();
        return clientUID;
      }

      // c. we don't have a uid for this username.  but we can use the default, if the default
      // came from when there was no username.
      String clientUIDOfDefaultUser = root.getParameter(defaultClientUIDUsernameKey, null);

      // first - if the default CUID came from a version that didn't store username, then assume it
      // was ours.
      if (StringUtils.isBlank(clientUIDOfDefaultUser)) {
        clientUID = defaultClientUID;
        root.setParameter("ofx.client_uid" + userIDSuffix, clientUID);
        // only sync if the default user ID is non-null.
        if (userID != null) {
          root.setParameter(defaultClientUIDUsernameKey, userID);
          root.syncItem();
        }
        return clientUID;
      }

      // second - if the default CUID matches our requested user name, then use the default
      if (clientUIDOfDefaultUser.equals(userIDSuffix)) {
        clientUID = defaultClientUID;
        root.setParameter("ofx.client_uid" + userIDSuffix, clientUID);
        root.syncItem();
        return clientUID;
      }

      // d. if we get here, then we have a default that doesn't match our username.  so make another one.
      clientUID = createNewClientUID();
      root.setParameter("ofx.client_uid" + userIDSuffix, clientUID);
      root.syncItem();
      return clientUID;
    }


    public OFXAuthInfo authenticateUser(
            OnlineService svc,
            String        realm,
            OnlineAccountProxy account)
    {
      // Runs the login window on the event thread: directly if already there, otherwise through
      // invokeAndWait, which blocks the connection's thread until the window is done. Returns null
      // if the hand-off fails.
      OLBAuthenticator olbAuth = new OLBAuthenticator(svc, realm, account);
      if (SwingUtilities.isEventDispatchThread()) {
        olbAuth.run();
      }
      else {
        try {
          SwingUtilities.invokeAndWait(olbAuth);
        }
        catch (Exception e) {
          System.err.println("exception during authentication operation: " + e);
        }
      }
      return olbAuth.getAuthInfo();
    }

    public OnlineAccountProxy selectBankAccount(OnlineService svc, String acctID) {
      // Offers bank, credit card and investment accounts, which can only be picked from the list,
      // not typed.
      AccountSelector choice = new AccountSelector(mdGUI, getRoot(), new AcctFilter() {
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
        // Returns null if no account was chosen. The selector is released in finally on every
        // path.
        Account acct = selectAccount(svc, acctID, choice);
        if (acct == null) {
          return null;
        }
        else {
          return new MDAccountProxy(acct);
        }
      }
      finally {
        choice.goneAway();
      }
    }

    public OnlineAccountProxy selectCreditCardAccount(OnlineService svc, String acctID) {
      // Offers only bank and credit card accounts; otherwise works like selectBankAccount.
      AccountSelector choice = new AccountSelector(mdGUI, getRoot(), new AcctFilter() {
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
        if (acct == null) {
          return null;
        }
        else {
          return new MDAccountProxy(acct);
        }
      }
      finally {
        choice.goneAway();
      }
    }

    public OnlineAccountProxy selectInvestmentAccount(OnlineService svc, String acctID) {
      // Offers only investment accounts; otherwise works like selectBankAccount.
      AccountSelector choice = new AccountSelector(mdGUI, getRoot(), new AcctFilter() {
          public boolean matches(Account acct) {
            return (acct.getAccountType() == Account.AccountType.INVESTMENT);
          }
          public String format(Account acct) {
            return acct.getFullAccountName();
          }
        });
      choice.setTypeable(false);
      try {
        Account acct = selectAccount(svc, acctID, choice);
        if (acct == null) {
          return null;
        }
        else {
          return new MDAccountProxy(acct);
        }
      }
      finally {
        choice.goneAway();
      }
    }


    /**
     * Finds or creates the local security for a downloaded security ID. A security that already
     * holds this exact ID under the given scheme is returned at once. Securities with no ID for
     * the scheme become candidates for the user to choose from. Securities holding a different ID
     * for the scheme are left out.
     */
    public CurrencyType matchSecurity(OnlineService service, String securityID, String securityIDType, String securityName) {
      // 1. see if the security is one that we already know about, based on one of its id's.
      AccountBook book = getRoot().getBook();
      Vector<CurrencyType> candidates = new Vector<>();
      for (CurrencyType type : getRoot().getBook().getCurrencies()) {
        if (type.getCurrencyType() != CurrencyType.Type.SECURITY) {
          continue;
        }
        String existingID = type.getIDForScheme(securityIDType);
        if (existingID != null && existingID.equals(securityID)) {
          // this security already has an existing id for this scheme, which is the same as the one specified
          return type;
        }
        else if (existingID == null) {
          candidates.addElement(type);
        }
      }

      // Candidates are sorted by their toString text. Null entries sort first, and identical
      // references compare equal.
      Collections.sort(candidates, new Comparator<CurrencyType>() {
        public int compare(CurrencyType lhs, CurrencyType rhs) {
          if (lhs==rhs) return 0;
          if (lhs==null) return -1;
          if (rhs==null) return 1;
          String lhsText = lhs.toString();
          String rhsText = rhs.toString();
          return lhsText.compareTo(rhsText);
        }
      });

      CurrencyType curr = null;
      if (!candidates.isEmpty()) {
        // 2. ask the user if he wants to use any of the securities that don't have this id scheme,
        // or create a new one
        ChooseSecurityWindow csw = new ChooseSecurityWindow(mdGUI, null, securityName, candidates);
        csw.setVisible(true);
        // Cancelling the chooser returns null, with no security created and no ID stored.
        if (csw.wasCanceled()) {
          return null;
        }
        // A null selection falls through to creating a new security.
        curr = csw.getSelectedSecurity();
      }

      if (curr == null) {
        // 3. come up with a ticker/symbol as best we can be doing here - what a heinous hack :)
        String secID = securityID;
        // The new security's ticker is the security ID, or the name when the ID is blank, prefixed
        // with a caret. For example, ID 123456789 gives ^123456789.
        if (StringUtils.isBlank(secID)) {
          secID = securityName;
        }
        secID = "^" + secID;

        // 4. the user has elected to create a new one...
        curr = Legacy.makeCurrencyType(-1, secID, securityName,
                1, 4, "", mdGUI.getStr("sec_shares"), "", Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, book.getCurrencies());
        curr.syncItem();
      }

      // 5. associate the id with the selected/created currency type
      curr.setIDForScheme(securityIDType, securityID);
      // The scheme ID stored just above lets a later download of the same security match in step 1
      // instead of prompting.
      return curr;
    }


    public void receivedStatement(OnlineAccountProxy acctProxy) {
      // Casts to MDAccountProxy, so the proxy must be one created in this class. Received
      // transactions are then filtered and merged using this proxy's panel and register flag.
      Account acct = ((MDAccountProxy)acctProxy).getAccount();
      acct.downloadedTxnsUpdated();
      processDownloadedTxns(accountPanel, acct, showRegisterAfterDownloading);
    }


    public void showOFXError(ErrorMessage msg) {
      // Same steps as the outer showOFXError, and it shares the same flag, queue and reporter.
      wereErrors = true;
      errorMessages.addElement(msg);

      if (SwingUtilities.isEventDispatchThread()) {
        errorReporter.run();
      }
      else {
        try {
          SwingUtilities.invokeAndWait(errorReporter);
        }
        catch (Exception e) {
          System.err.println("exception during error reporting: " + e);
        }
      }
    }
  };


  // ################### IMPLEMENTATION OF METHODS USED FOR DOWNLOADED TXNS ##############



  /**
   * Downloads any waiting transactions.
   */
  public void downloadTransactions(Account acct) {
    // Downloads with no account panel, so status goes to the main GUI.
    downloadTransactions(null, acct);
  }


  /**
   * Downloads any waiting transactions.
   */
  public void downloadTransactions(AccountPanel acctPanel, Account account) {
    // A null account is ignored. An account without a banking FI gets an info message shown
    // relative to the panel.
    if (account == null) {
      return;
    }
    OnlineService svc = account.getBankingFI();
    if (svc == null) {
      mdGUI.showInfoMessage(acctPanel, mdGUI.getStr("online_acct_not_configured"));
      return;
    }

    downloadTransactions(acctPanel, account, svc);
  }


  public void downloadAllTxns(AccountPanel accountPanel, Account root) {
    // Downloads every active account that can download transactions, one after another, through a
    // single proxy bound to the panel. Progress therefore shows there, and no register is opened.
    final MDUIProxy backgroundUIProxy = new MDUIProxy(accountPanel);
    backgroundUIProxy.showRegisterAfterDownloading = false;

    ArrayList olAccounts = new ArrayList();

    for (Iterator it = new AccountIterator(root.getBook()); it.hasNext(); ) {
      Account acct = ((Account)it.next());
      if (acct.canDownloadTxns() && !acct.getAccountIsInactive()) {
        olAccounts.add(acct);
      }
    }

    // With nothing to download, only a status message is shown and no connection is made.
    if (olAccounts.size() <= 0) {
      backgroundUIProxy.setStatus(mdGUI.getStr("nothing_to_download_msg"), -1.0F);
      return;
    }

    boolean firstDownload = true;
    for (Object acctObj : olAccounts) {
      Account acct = (Account)acctObj;

      // A one-second pause separates consecutive account requests, and another follows the last
      // one.
      if (!firstDownload) {
        try {
          Thread.sleep(1000);
        }
        catch (Throwable t) {
          // ignore
        }
      }
      firstDownload = false;

      backgroundUIProxy.setStatus(StringUtils.replaceAll(mdGUI.getStr("downloading_acct_x"),
              "{acctname}", acct.getAccountName()), -1.0F);

      OnlineService svc = acct.getBankingFI();
      MDAccountProxy account = new MDAccountProxy(acct);
      try {
        OFXConnection conn = getConnection(svc, backgroundUIProxy);
        conn.getTransactions(account);
      }
      catch (Throwable ex) {
        // Each account's error is reported on its own, and the loop goes on with the next account.
        reportOFXException(ex, svc, account);
      }
    }
    try {
      Thread.sleep(1000);
    }
    catch (Throwable t) {
      // ignore
    }
    // The result is discarded; this only clears the flag so the next request starts clean.
    checkAndResetStatus();
    backgroundUIProxy.setStatus(mdGUI.getStr("downloading_all_done"), 0.0F);
  }


  public static final int defaultMessageSetForAccount(Account acct) {
    // Maps account types to message set numbers: bank and asset to 4, credit card and liability to
    // 5, investment to 6, and any other type to 4.
    switch (acct.getAccountType()) {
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
   * Downloads any waiting transactions.
   */
  public boolean downloadTransactions(AccountPanel accountPanel, Account account, OnlineService svc) {
    // Uses the account's stored message type rather than defaultMessageSetForAccount, and returns
    // false when the FI does not support it.
    int msgSet = account.getOFXAccountMsgType();
    if (!svc.supportsMsgSet(msgSet)) {
      mdGUI.showInfoMessage(accountPanel, mdGUI.getStr("olb_msg_set_not_supported"));
      return false;
    }
    MDAccountProxy      accountProxy = new MDAccountProxy(account);
    try {
      if (accountPanel != null) {
        accountPanel.setStatus(mdGUI.getStr("online_downloading_txns"), -1);
      }

      // A new proxy bound to the panel. Statements received here reach processDownloadedTxns with
      // that panel and with showRegisterAfterDownloading false.
      OFXConnection conn = getConnection(svc, new MDUIProxy(accountPanel));
      conn.getTransactions(accountProxy);
    }
    catch (Throwable ex) {
      reportOFXException(ex, svc, accountProxy);
    }
    return checkAndResetStatus();
  }


  /**
   * Whenever downloaded transactions have to be processed!
   */
  public void processDownloadedTxns(Account account) {
    processDownloadedTxns(null, account, false);
  }

  /**
   * Whenever downloaded transactions have to be processed!
   */
  public void processDownloadedTxns(final AccountPanel accountPanel, final Account account, boolean showTxnRegister) {
    // Prunes the downloaded list, reports the count and then merges. An entry with correction
    // action 0 is dropped when an existing transaction already matches it. An entry with action 2
    // is dropped when no existing transaction matches it. Entries with any other action are kept.
    account.downloadedTxnsUpdated();
    OnlineTxnList olTxns = account.getDownloadedTxns();
    for (int i = 0; i < olTxns.getTxnCount(); i++) {
      OnlineTxn txn = olTxns.getTxn(i);
      int action = txn.getCorrectionAction();
      if (action == 0) {
        // this transaction already matches an existing one, so drop it
        if (findMatchedTxn(txn, account) != null) {
          // The post-decrement keeps i on the slot the next entry shifts into. For example,
          // removing index 3 of 5 sets i to 2; the loop raises it to 3, which now holds the former
          // index 4.
          olTxns.removeTxn(i--);
        }
      }
      else if (action == 2) {
        // there's no existing transaction for this correction to apply to, so drop it
        if (findMatchedTxn(txn, account) == null) {
          olTxns.removeTxn(i--);
        }
      }
    }
    account.downloadedTxnsUpdated();

    // The message key is chosen by count: zero, one, or more. For example, 7 selects
    // downloaded_n_txns_for_acct with {n} replaced by 7.
    int numTxns = olTxns.getTxnCount();
    String statusStr = mdGUI.getStr(
            (numTxns==0?"downloaded_zero_txns_for_acct":
                    (numTxns==1?"downloaded_one_txn_for_acct":"downloaded_n_txns_for_acct")));
    statusStr = StringUtils.replaceAll(statusStr, "{n}", String.valueOf(numTxns));
    statusStr = StringUtils.replaceAll(statusStr, "{acct}", account.getFullAccountName());
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, 0.0);
    }
    else {
      mdGUI.setStatus(statusStr, 0.0);
    }

    if (numTxns > 0) {
      // The merge is queued on the event thread. The register is opened, also later on the event
      // thread, only when requested and when no panel was passed.
      autoAddDownloadedTxns(account);
      if (showTxnRegister && accountPanel == null) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mdGUI.showAccount(account).showOnlineTxns();
          }
        });
      }
    }
    // The pruned list is synced before the queued merge and register display run, because
    // invokeLater always defers them.
    olTxns.syncItem();
  }


  /**
   * Merges any downloaded transactions still waiting in each account into the register.
   */
  public void mergeOldDownloadedTxns(Account rootAccount) {
    // Walks every account under the root and runs the merger on each one that still holds
    // downloaded transactions. Unlike autoAddDownloadedTxns, it merges on the calling thread.
    for (Iterator it = AccountUtil.getAccountIterator(rootAccount); it.hasNext(); ) {
      Account acct = (Account)it.next();
      OnlineTxnList txnList = acct.getDownloadedTxns();
      if (txnList == null || txnList.getTxnCount() <= 0) {
        continue;
      }
      new OnlineTxnMerger(this, acct).mergeTransactionsIntoRegister();
    }
  }


  /** Automatically merge unseen oltxns into existing transactions that are
   * logical matches.
   */
  private void autoAddDownloadedTxns(final Account acct) {
    final OnlineManager thisMgr = this;
    // Queued with invokeLater, so the merge runs on the event thread after the current processing
    // has finished.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new OnlineTxnMerger(thisMgr, acct).mergeTransactionsIntoRegister();
      }});
  }



  // ################## THINGS TO FORMAT THE ERROR MESSAGE DISPLAYED TO THE USER! #########



  /**
   * Constructs a component representing this error message.
   */
  private JComponent buildErrorMessageComponent(ErrorMessage msg) {
    String newline = ResizingTextArea.NEWLINE;
    // A sign-on rejection gets a short text with the account details and any server text, at least
    // 500 pixels wide. For example, a natural minimum width of 320 becomes 500, while 640 is kept.
    if (msg.getErrorCode() == OFX_INVALID_SIGNON_ERRCODE) {
      StringBuilder sb = new StringBuilder(mdGUI.getStr("invalid_olb_signon_msg"));
      sb.append(newline).append(newline);

      // The cast requires that the message's account proxy, when present, be an MDAccountProxy.
      MDAccountProxy acctProxy = (MDAccountProxy)msg.getAccount();
      if (acctProxy != null) {
        Account acct = acctProxy.getAccount();
        if (acct != null) {
          sb.append(UiUtil.getLabelText(mdGUI, "account"));
          sb.append(acct.getFullAccountName()).append(newline);

        }
        sb.append(UiUtil.getLabelText(mdGUI, "account_number"));
        sb.append(acctProxy.getOFXAccountNumber()).append(newline);
      }

      String errMsg = msg.getErrorMessage();
      if (!StringUtils.isBlank(errMsg)) {
        sb.append(mdGUI.getStr("additional_olb_info")).append(newline).append(errMsg.trim());
      }
      JTextPanel txtPanel = new JTextPanel(sb.toString());
      Dimension minSize = txtPanel.getMinimumSize();
      minSize.width = Math.max(500, minSize.width);
      txtPanel.setMinimumSize(minSize);
      return txtPanel;
    }

    // Other errors list the bank, account, error code, server text and a localized explanation.
    // Plain text and HTML versions are built side by side, and the plain text one is what gets
    // displayed below.
    StringBuilder msgBuf = new StringBuilder();
    msgBuf.append(mdGUI.getStr("online_error_start")).append(newline).append(newline);

    StringBuilder msgHTML = new StringBuilder();
    msgHTML.append("<html><body>");
    msgHTML.append(mdGUI.getStr("online_error_start")).append("<br/><br/>");

    OnlineService svc = msg.getFI();
    if (svc != null) {
      msgBuf.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append(newline);
      msgHTML.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).append("<br/>");
    }

    MDAccountProxy acctProxy = (MDAccountProxy)msg.getAccount();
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

    // -1 means no code, and it is the value reportOFXException always uses, so reported exceptions
    // show only their text.
    if (msg.getErrorCode() != -1) {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_code"));
      msgBuf.append(msg.getErrorCode()).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_code"));
      msgHTML.append("<font color=\"#111111\">");
      msgHTML.append(msg.getErrorCode());
      msgHTML.append("</font><br/>");
    }
    String svrMsg = msg.getErrorMessage();
    if (!StringUtils.isBlank(svrMsg)) {
      msgBuf.append(newline).append(svrMsg).append(newline);
      msgHTML.append("<br/><font color=\"#111111\">");
      msgHTML.append(svrMsg);
      msgHTML.append("</font><br/>");
    }

    // The explanation is added only when the key is non-blank and present in the resources, so an
    // unknown key is skipped.
    String msgKey = msg.getLocalMessageKey();
    if (!StringUtils.isBlank(msgKey) && mdGUI.getResources().containsKey(msgKey)) {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_expl"));
      msgBuf.append(mdGUI.getStr(msgKey)).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_expl"));
      msgHTML.append(mdGUI.getStr(msgKey)).append("<br/>");
    }
    msgBuf.append(newline).append(" ");
    msgHTML.append("<br/>&nbsp;");

    // create a scrolling text widget to display this...
    boolean showHTMLErrors = false;
    if (showHTMLErrors) {
      JLabel lbl = new JLabel(msgHTML.toString());
      Dimension minSize = lbl.getMinimumSize();
      minSize.width = Math.min(DEFAULT_ERROR_WINDOW_WIDTH, minSize.width); // don't make the minimum wider than the default window width
      lbl.setMinimumSize(minSize);

      Dimension prefSize = lbl.getPreferredSize();
      // unforunately, in the HTML version the actual text extends past the width of the end...
      // so we make it a bit wider.
      prefSize.width = DEFAULT_ERROR_WINDOW_WIDTH;
      lbl.setPreferredSize(prefSize);

      return new JScrollPane(lbl,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }
    else {
      JTextPanel txtPanel = new JTextPanel(msgBuf.toString());
      Dimension minSize = txtPanel.getMinimumSize();
      Dimension prefSize = txtPanel.getPreferredSize();

      // Scroll bars appear only when needed. The scroll pane takes the text panel's own minimum
      // and preferred sizes.
      JScrollPane scroller = new JScrollPane(txtPanel,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // make the border disappear.
      scroller.setBorder(null);

      scroller.setMinimumSize(minSize);
      scroller.setPreferredSize(prefSize);
      return scroller;
    }
  }


  /** Looks for an existing transaction that is an idmatch to this oltxn. */
  public AbstractTxn findTxnByFIID(String fiTxnId, int protocolType, Account account) {
    // Returns the first transaction in the account whose FI transaction ID for the protocol equals
    // the given one. A blank ID returns null.
    if (StringUtils.isBlank(fiTxnId)) {
      return null;
    }
    TransactionSet tset = account.getBook().getTransactionSet();
    for (AbstractTxn txn : tset.getTransactionsForAccount(account)) {
      String fitid = txn.getFiTxnId(protocolType);
      if ((fitid != null) && fitid.equals(fiTxnId)) {
        return txn;
      }
    }
    return null;
  }


  /**
   * Gets the id-level of this transaction.  0=>no match, 1=>perfect match, 0.7=>partial match
   */
  private float getIDLevel(
          int     protocol,
          long    amount,
          String  fiID,
          String  txnID,
          int     date,
          AbstractTxn  txn)
  {
    // The amount must match exactly, except in investment accounts. Dates may differ by up to 30
    // days either way. If both FI IDs are known and differ, the score is 0. Equal transaction IDs
    // then score 1.0 when the FI IDs matched, or 0.7 when either FI ID was missing. For example,
    // same amount, dates 10 days apart, equal IDs and no FI ID on one side gives 0.7.
    if (txn.getAccount().getAccountType() != Account.AccountType.INVESTMENT) {
      // treat no amount as a match for investment transactions.  we will ascertain the txn amount later.
      if (amount != txn.getValue()) return 0;
    }

    // 1. check to make sure that if we have dates, they are within 30 days of each other.
    int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), date);
    // For example, 1 March against 2 April is 32 days apart and scores 0.
    if (Math.abs(daysBetween) > 30) return 0;

    String testFIID = txn.getFIID();
    String testTxnID = txn.getFiTxnId(protocol);

    // 2. check that the financial institutions match up
    if (testTxnID == null) {
      // this is an optimization!  it saves us the time of comparing with everything,
      // since most non-olb transactions won't have an FIID.
      return 0;
    }

    boolean fiMatches = false;
    if (testFIID != null && fiID != null) {
      // check that this transaction is for the same FI.
      if (!testFIID.equals(fiID)) {
        return 0;
      }
      else {
        fiMatches = true;
      }
    }

    // 3. finally, they're for the same financial institution.  check for the FITID match
    if (testTxnID != null && txnID != null && txnID.equals(testTxnID)) {
      return (fiMatches?1.0f:0.7f);
    }
    return 0;
  }



  /**
   * Scores every transaction in the account with getIDLevel, and a score of 1.0 returns at once.
   * Otherwise the highest partial score wins, and the earliest of equal scores is kept because
   * only a strictly higher score replaces it. Returns null for a null download, a blank
   * transaction ID, or when nothing scores above 0.
   */
  public AbstractTxn findMatchedTxn(OnlineTxn otxn, Account account) {
    if (otxn == null) {
      return null;
    }

    String  fiTxnID= otxn.getFITxnId();
    int     protocolType = otxn.getProtocolType();
    String  fiID = otxn.getFIID();
    long    otxnValue = otxn.getAmount();
    int     otxnDate = otxn.getDate();

    if (StringUtils.isBlank(fiTxnID)) {
      return null;
    }

    TransactionSet tset = account.getBook().getTransactionSet();
    AbstractTxn bestMatch = null;
    float best = 0;
    for (AbstractTxn txn : tset.getTransactionsForAccount(account)) {
      float score = getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn);
      if (score <= 0) {
        // does not match at all...
        continue;
      }
      else if (score >= 1) {
        // perfect match!
        return txn;
      }
      else if (score > best) {
        bestMatch = txn;
        best = score;
      }
    }
    return bestMatch;
  }


  /**
   * Shows a generic OFX error report message to the user.
   */
  private void reportOFXException(Throwable t, OnlineService fi, OnlineAccountProxy account) {
    // Turns any throwable into an ErrorMessage with code -1 and the given FI and account. The
    // description line is always included, and the stack trace is added in debug mode.
    String newline = ResizingTextArea.NEWLINE;
    String errDetails;
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      sw.write(UiUtil.getLabelText(mdGUI, "error_desc") + t + newline);
      if (Main.DEBUG) {
        t.printStackTrace(pw);
      }
      pw.flush();
      errDetails = sw.toString();
    }
    catch (Throwable e) {
      // If building the details fails, the heading is shown without details.
      errDetails = "";
    }

    // The stack trace always goes to standard error, whatever the debug setting.
    t.printStackTrace(System.err);

    // SocketException is checked before IOException because it is itself an IOException. Socket
    // errors, other I/O errors and everything else each get their own localized heading.
    if (t instanceof SocketException) {
      showOFXError(new ErrorMessage(-1, mdGUI.getStr("network_error") + newline + errDetails, null, fi, account));
    }
    else if (t instanceof IOException) {
      showOFXError(new ErrorMessage(-1, mdGUI.getStr("comm_error") + newline + errDetails, null, fi, account));
    }
    else {
      showOFXError(new ErrorMessage(-1, mdGUI.getStr("misc_error") + newline + errDetails, null, fi, account));
    }
  }



  /**
   * Drains errorMessages on the event thread, one dialog at a time. Each message is removed only
   * after its dialog returns, and the loop re-checks the queue, so messages added in the meantime
   * are shown in the same run.
   */
  private class ErrorReporter implements Runnable {
    private final PelnoviaGUI _mdGui;

    ErrorReporter(PelnoviaGUI mdGUI) {
      _mdGui = mdGUI;
    }

    public void run() {
      MainFrame mainFrame = mdGUI.getFirstMainFrame();
      // The maximum dialog size is 80% of the main frame, but never less than 700 by 400. For
      // example, a 1200 by 800 frame gives 960 by 640, and a 600 by 400 frame gives 700 by 400.
      Dimension mainSize = (mainFrame != null ? mainFrame.getSize() : new Dimension(DEFAULT_ERROR_WINDOW_WIDTH, DEFAULT_ERROR_WINDOW_HEIGHT));
      Dimension maxWinSize = new Dimension(
              Math.max((int)(mainSize.width * 0.8), DEFAULT_ERROR_WINDOW_WIDTH),
              Math.max((int)(mainSize.height * 0.8), DEFAULT_ERROR_WINDOW_HEIGHT));
      while (!errorMessages.isEmpty()) {
        ErrorMessage msg = (ErrorMessage)errorMessages.elementAt(0);
        JComponent errorComponent = buildErrorMessageComponent(msg);

        OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, mdGUI.getStr("online_error_title"), null, 0);
        okWin.setMaxWindowSize(maxWinSize);
        okWin.showDialog(errorComponent);
        errorMessages.removeElement(msg);
      }
    }
  }



  /**
   * This updates info such as the message set URI's for the given FI.  It looks up
   * the information for the given FI in the hosted "FI Info" table, and
   * copies the appropriate values into the passed in FI.
   */
  public void updateServiceInfo(OnlineService service) {
    // Called by every getConnection, and skipped unless the service asks for a profile check. It
    // downloads a signature table and a profile table for the FI, checks the profile's digest
    // against the one in the signature table, and verifies the signature with a bundled public
    // key. Only then is the profile merged into the service; any failure before the merge leaves
    // the service as it was.
    String baseURL = (Main.DEBUG ? DEBUG_FI_INFO_BASE_URL : FI_INFO_BASE_URL);
    if (!service.needsFIProfileCheck()) {
      return;
    }
    
    try {
      // 0. create the file name
      String idFileStr = StringUtils.convertToFileName(service.getFIOrg() + "-" + service.getFIId());
      String sigURLStr = baseURL + idFileStr + ".sig";
      String urlStr = baseURL + idFileStr + ".dct";
      StreamTable sigInfo = new StreamTable();

      // 1. get the signature
      URLConnection sigConn = (new URL(sigURLStr)).openConnection();
      if (sigConn == null) {
        return;
      }

      // Non-HTTP connections skip the status check.
      if (sigConn instanceof HttpURLConnection) {
        int rc = ((HttpURLConnection)sigConn).getResponseCode();
        if (rc != 200) {
          throw new Exception("Got non-OK response when querying FI info: " + rc);
        }
      }

      InputStream sigInfoIn = sigConn.getInputStream();
      if (sigInfoIn == null) {
        return;
      }

      sigInfo.readFrom(sigInfoIn);
      sigInfoIn.close();

      // 2. create a digester to compute the digest
      MessageDigest digest = null;
      // The signature table names the digest algorithm: sha1 by default, or md5. Any other name is
      // rejected.
      String digestType = sigInfo.getStr("digest_alg", "sha1");
      if (digestType.equals("sha1")) {
        digest = MessageDigest.getInstance("SHA-1");
      }
      else if (digestType.equals("md5")) {
        digest = MessageDigest.getInstance("MD5");
      }
      else {
        throw new Exception("Security error: Unknown digest type: " + digestType);
      }

      // 3. download the profile info and compute the digest.
      java.net.URL url = new java.net.URL(urlStr);
      URLConnection conn = url.openConnection();

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      InputStream fiInfoIn = conn.getInputStream();
      byte[] buf = new byte[1024];
      int r;
      // Reads the whole profile into memory, so the same bytes are both digested and parsed.
      while ((r = fiInfoIn.read(buf)) >= 0) {
        bout.write(buf, 0, r);
      }

      byte[] fiInfo = bout.toByteArray();
      digest.update(fiInfo);

      // 4. check that the digest is the digest we expect
      byte[] digestBytes = digest.digest();
      byte[] sigDigest = StringUtils.decodeHex(sigInfo.getStr("digest_bytes", ""));
      // Compares the computed digest with the one recorded in the signature table.
      if (!MessageDigest.isEqual(digestBytes, sigDigest)) {
        throw new Exception("Security error: content check failed");
      }

      // 5. deserialize the response into a stream table object
      StreamTable response = new StreamTable();
      response.readFrom(new ByteArrayInputStream(fiInfo));

      // 6. check the signature
      int keyVersion = sigInfo.getInt("key_version", 0);
      // key_version picks which bundled public key file is loaded.
      PublicKey pubKey = KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/" + keyVersion + ".dict");
      byte[] signatureBytes = StringUtils.decodeHex(sigInfo.getStr("signature", ""));
      // The signature algorithm comes from the key, and the signature is checked over the digest
      // bytes rather than the raw profile.
      Signature sig = Signature.getInstance(pubKey.getAlgorithm());
      sig.initVerify(pubKey);
      sig.update(digestBytes);
      if (!sig.verify(signatureBytes)) {
        throw new Exception("Security error: invalid signature");
      }

      // 7. merge results.
      service.mergeDataTables(response);

      if (response.containsKey("bootstrap_url")) {
        // clear the profile message set URL when a bootstrap URL is supplied
        service.setMsgSetURL(1, null);
      }

      // 8. flag the service's profile for an update.
      service.setProfileUpdateNeeded();
    }
    catch (Exception e) {
      // Errors are only printed, so the connection goes ahead with whatever profile data the
      // service already had.
      System.err.println("warning: unable to refresh FI info from fiinfo.example.  error: " + e);
    }
  }


}
