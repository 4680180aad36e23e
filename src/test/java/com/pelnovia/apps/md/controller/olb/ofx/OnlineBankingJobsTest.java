/*
 * Drives the whole desktop program against a StandInBank server. setUp creates a new data folder
 * holding checking, card and brokerage accounts, then starts the program on a daemon thread. It
 * accepts the first-run windows, waits for the book to open and starts the user thread. Tests
 * reach the program through its GUI objects and the OnlineManager, calling them on the event
 * thread as the windows do. They check both the register and the bank's own records. The helpers
 * poll windows every 100 ms on the event thread, and waitFor gives up after 150 tries, about 15
 * seconds. Tests that script a window themselves stop the user thread first and start a new one
 * afterwards.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.platforms.DefaultHelper;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OFXFIInfoWindow;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OLBAuthWin;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.view.gui.MDPlusSettingsWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.ofxbills.BillPaymentWindow;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.ofxmail.MailPanel;
import com.pelnovia.apps.md.view.gui.ofxmail.MailWindow;
import com.pelnovia.apps.md.view.gui.ofxsetup.MDPlusSetupPanel;
import com.pelnovia.apps.md.view.gui.ofxsetup.OLBConnectionTypePanel;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.DateUtil;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ofxbank.StandInBank;

/**
 * Online banking as the user runs it (needs a display; CI runs the tests under Xvfb): the program
 * starts with a book holding a checking account, and its online windows talk to the stand-in bank
 * on this machine. The user's part (the sign-on window, the wizard's Next button, error windows)
 * is played by the test.
 */
class OnlineBankingJobsTest {

  /**
   * Each test gets a new directory for the data folder and the preferences file, so no test sees
   * another's data.
   */
  @TempDir Path tmp;
  StandInBank bank;
  Main main;
  PelnoviaGUI gui;
  AccountBook book;
  Account checking;
  /**
   * The user thread types this PIN at every sign-on. Tests change it to cause a refused sign-on or
   * to follow a PIN change.
   */
  String pin = "1234";
  List<String> opened = new ArrayList<>();              // URLs handed to the platform helper
  List<String> shown = new ArrayList<>();               // error windows the user saw
  /**
   * volatile because the user thread reads it in its loop while test threads set it. false ends
   * that thread after its current pass.
   */
  volatile boolean running = true;
  File folder;

  /**
   * Every passphrase prompt is answered with null, both when the new folder is loaded and when it
   * is reopened.
   */
  static final SecretKeyCallback NO_PASSPHRASE = new SecretKeyCallback() {
    public void setVerifier(SecretKeyVerifier verifier) {}
    public String getPassphrase(String prompt) { return null; }
    public String getPassphrase(String prompt, String hint) { return null; }
  };

  @BeforeEach
  void setUp() throws Exception {
    // Skips the test rather than failing it when there is no display, since the program opens real
    // windows.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the online windows need a display (run under xvfb-run)");
    bank = new StandInBank(0);
    bank.start();
    // Set before the program starts, so its look-ups for financial institutions go to the bank
    // from the first request.
    System.setProperty("debug_fi_dir", bank.getDirectoryURL()); // FI directory and FI info look-ups
    folder = new File(tmp.toFile(), "Home.pelnovia");
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadDataModel(NO_PASSPHRASE);
    wrapper.getBook().initializeNewEmptyAccounts("USD");
    for (Account.AccountType type : new Account.AccountType[] {Account.AccountType.BANK, Account.AccountType.CREDIT_CARD,
                                                                Account.AccountType.INVESTMENT}) {
      Account acct = Account.makeAccount(wrapper.getBook(), type, wrapper.getBook().getRootAccount());
      // account() later finds these top-level accounts by exactly these names.
      acct.setAccountName(type == Account.AccountType.BANK ? "Checking" : type == Account.AccountType.INVESTMENT ? "Brokerage" : "Card");
      acct.setParameter("gen.asked_to_add_security", true); // the user once said no to adding a security
      acct.syncItem();
    }
    // The program opens the file from disk through the preference set below, not from this
    // wrapper, so the accounts must be saved first.
    assertTrue(wrapper.getBook().save());

    main = new Main();
    // The platform helper records each URL instead of opening it, so the website test can check
    // what was asked for.
    main.initializeApp(new DefaultHelper() {
      public boolean openURL(String url) { opened.add(url); return true; }
    }, new File(tmp.toFile(), "prefs.dict"));
    main.getPreferences().setSetting("current_accountbook", folder.getAbsolutePath()); // the file last open
    // startApplication gets its own daemon thread so that this thread stays free to answer the
    // first-run windows with click().
    Thread start = new Thread(main::startApplication, "start");
    start.setDaemon(true);
    start.start();
    click("I Accept");  // the licence agreement; the program stays unregistered
    click("Cancel");    // no update checks
    // Polls until the program reports an open book; after about 15 seconds it gives null.
    book = waitFor(() -> main.getCurrentAccountBook());
    gui = (PelnoviaGUI) main.getUI();
    checking = account("Checking");
    // The user thread starts only once the book is open, so it never answers the first-run
    // windows.
    answerTheUser();
  }

  Account account(String name) {
    // Searches only the root's direct sub-accounts; get() throws if no account has the name.
    return book.getRootAccount().getSubAccounts().stream().filter(a -> a.getAccountName().equals(name)).findFirst().get();
  }

  @AfterEach
  void tearDown() throws Exception {
    running = false;
    // An assumption that failed in setUp leaves bank null, so nothing was started and nothing
    // needs stopping.
    if (bank == null) return;
    bank.stop();
    System.clearProperty("debug_fi_dir");
    // this program's windows go without closing it (closing its last main window would end the JVM)
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  /**
   * The user: signs on as "demo" with the PIN, notes and closes each error window, and presses
   * Next (Done on the last pane) in a wizard as soon as it is enabled.
   */
  void answerTheUser() {
    // Each pass inspects every showing window on the event thread, then sleeps 100 ms. Any
    // exception, such as an interrupted sleep, ends the thread.
    Thread t = new Thread(() -> {
      while (running) {
        try {
          SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
              if (!w.isShowing()) continue;
              if (w instanceof OLBAuthWin) {
                find(w, JTextField.class).setText("demo");
                find(w, JPasswordField.class).setText(pin);
                ((OLBAuthWin) w).buttonPressed(OKButtonPanel.ANSWER_OK);
              } else if (w instanceof OKButtonWindow) {
                JTextArea text = find(w, JTextArea.class);
                // A window with no text area is recorded by its toString, so it still counts in
                // shown.
                shown.add(text == null ? w.toString() : text.getText());
                // Hidden windows are skipped by the showing check, so the next pass does not
                // record the same window again.
                w.setVisible(false);
              }
            }
          });
          Thread.sleep(100);
        } catch (Exception e) {
          return;
        }
      }
    }, "user");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Depth-first search for the first component of the given type below the container, or null if
   * there is none. The container itself is not tested.
   */
  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) return type.cast(child);
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null) return found;
    }
    return null;
  }

  /** The showing component of this type in any window, once it appears. */
  static <T> T showing(Class<T> type) throws Exception {
    return waitFor(() -> {
      AtomicReference<T> found = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (!w.isShowing()) continue;
          // A window that is itself of the type replaces any earlier match. Otherwise the first
          // match found inside a window, in window order, is kept.
          if (type.isInstance(w)) found.set(type.cast(w));
          else if (found.get() == null) found.set(find(w, type));
        }
      });
      return found.get();
    });
  }

  /**
   * Calls c up to 150 times, 100 ms apart. null and Boolean.FALSE both mean "not yet", so a
   * boolean condition can be awaited: it gives TRUE, or null on time-out, which assertNotNull then
   * reports.
   */
  static <T> T waitFor(Callable<T> c) throws Exception {
    for (int i = 0; i < 150; i++) {
      T v = c.call();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      Thread.sleep(100);
    }
    return null;
  }

  /** Clicks the showing, enabled button with this text once it appears. */
  static void click(String text) throws Exception {
    AbstractButton b = waitFor(() -> {
      AtomicReference<AbstractButton> found = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (w.isShowing()) search(w, text, found);
        }
      });
      return found.get();
    });
    assertNotNull(b, "button " + text);
    // invokeLater rather than invokeAndWait, because a click may open a modal dialog that would
    // hold this thread until the dialog closed.
    SwingUtilities.invokeLater(b::doClick);
  }

  private static void search(Container c, String text, AtomicReference<AbstractButton> found) {
    for (Component child : c.getComponents()) {
      // Every match overwrites the last one, so among showing, enabled buttons with the same text
      // the last in tree order is the one kept.
      if (child instanceof AbstractButton && child.isShowing() && child.isEnabled()
          && text.equals(((AbstractButton) child).getText())) found.set((AbstractButton) child);
      if (child instanceof Container) search((Container) child, text, found);
    }
  }

  /** Waits for what the online windows handed to the event thread (the merge into the register). */
  static void settle() throws Exception {
    // Each empty task waits for all tasks queued before it. Three rounds also drain tasks that
    // were posted by the work of an earlier round.
    for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
  }

  /** Runs a window's action on the event thread, as the program's windows call the online manager. */
  static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        // An exception from c is caught on the event thread and rethrown below, so the test fails
        // with it rather than the event thread's handler getting it.
        error.set(e);
      }
    });
    if (error.get() != null) throw error.get();
    return result.get();
  }

  int registerCount(Account acct) {
    return book.getTransactionSet().getTransactionsForAccount(acct).getSize();
  }

  AccountDetailPanel panel(Account acct) throws Exception {
    AtomicReference<AccountDetailPanel> p = new AtomicReference<>();
    // The account is shown on the event thread, and the panel that shows it is passed back through
    // the reference.
    SwingUtilities.invokeAndWait(() -> p.set(gui.showAccount(acct)));
    return p.get();
  }

  /**
   * Online › Set up Online Banking for the checking account: direct connection, the bank from the
   * FI list, sign-on for its account list, the bank's checking account, Done.
   */
  void setUpOnlineBanking() throws Exception {
    setUpOnlineBanking(checking, "1001");
  }

  /** ...for this account, linked to the bank's account with this number. */
  void setUpOnlineBanking(Account acct, String number) throws Exception {
    AccountDetailPanel panel = panel(acct);
    // invokeLater keeps this thread free while the set-up windows are open, so it can find and
    // drive them.
    SwingUtilities.invokeLater(() -> gui.setupOnlineBanking(panel));
    OLBConnectionTypePanel type = showing(OLBConnectionTypePanel.class);
    SwingUtilities.invokeAndWait(type::startOFXSetup);      // the "direct connection" button
    finishWizard(number);
  }

  /** The bank from the FI list, then Next (the bank's account with this number chosen) until Done. */
  void finishWizard(String number) throws Exception {
    // Waits for a list that has entries, not just any list: an empty list means the bank's
    // directory has not answered yet.
    JList<?> fis = waitFor(() -> {
      JList<?> l = showing(JList.class);
      return l != null && l.getModel().getSize() > 0 ? l : null;
    });
    assertNotNull(fis, "the FI list shows the bank; errors: " + shown);
    Wizard wizard = showing(Wizard.class);
    // At most 10 pages. Each pass selects the bank account with the given number if the account
    // combo box is showing, then presses Next, or Done on the last page.
    for (int i = 0; i < 10 && wizard.isShowing(); i++) {
      AbstractButton next = waitFor(() -> {
        AtomicReference<AbstractButton> b = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
          JComboBox<?> olAccounts = find(wizard, JComboBox.class); // the bank's accounts to link
          for (int k = 0; olAccounts != null && olAccounts.isShowing() && k < olAccounts.getItemCount(); k++) {
            if (number.equals(((OnlineAccountInfo) olAccounts.getItemAt(k)).getAccountNumber())) olAccounts.setSelectedIndex(k);
          }
          search(wizard, gui.strings().next, b);
          // Done is searched after Next, so when both are showing and enabled, Done is the button
          // clicked.
          search(wizard, gui.strings().done, b);
        });
        return b.get();
      });
      if (next != null) SwingUtilities.invokeAndWait(next::doClick);
      // The pause lets the wizard move to its next page before the next search.
      Thread.sleep(300);
    }
    assertFalse(wizard.isShowing(), "the wizard finished; errors: " + shown);
  }

  @Test
  void onlineBankingIsSetUpThroughTheWizard() throws Exception {
    setUpOnlineBanking();
    assertEquals(List.of(), shown);
    OnlineService svc = checking.getBankingFI();
    assertNotNull(svc);
    // The one wizard run filled in the service, the bank's account number and bank ID, and made
    // the same service the bill-pay service.
    assertEquals(StandInBank.FI_ORG, svc.getFIOrg());
    assertEquals("1001", checking.getOFXAccountNumber());
    assertEquals(StandInBank.ROUTING, checking.getOFXBankID());
    assertEquals(svc, checking.getBillPayFI());
    AccountDetailPanel panel = panel(checking);
    SwingUtilities.invokeLater(() -> gui.setupOnlineBanking(panel)); // set up: now the bank's details
    // If the details window never shows, showing() returns null and the method reference on it
    // throws, failing the test.
    SwingUtilities.invokeAndWait(showing(OFXFIInfoWindow.class)::dispose);
  }

  @Test
  void billPayAloneAtABankThatPaysFromEveryAccountOffersItsAccounts() throws Exception {
    Account brokerage = account("Brokerage");
    setUpOnlineBanking(brokerage, "7001");
    assertEquals(null, brokerage.getBillPayFI()); // the bank lists no bill-pay account for a brokerage
    OnlineService svc = brokerage.getBankingFI();
    svc.setParameter("tik_fi_id", "md:1119"); // the service whose accounts all pay bills unlisted
    AccountDetailPanel panel = panel(brokerage);
    SwingUtilities.invokeLater(() -> gui.setupOnlineBillpay(panel)); // Online › Set Up Bill Payment
    finishWizard("7001");
    // The bill-pay wizard linked the brokerage to the same service that serves its banking.
    assertEquals(svc, brokerage.getBillPayFI());
  }

  /** Online › Download with Alt held (the menu even for one source): its download items. */
  List<String> downloadMenu(Account acct) throws Exception {
    // The action is taken from the frame that holds the account's panel, so the menu is built for
    // that account.
    MainFrame frame = (MainFrame) SwingUtilities.getWindowAncestor(panel(acct)); // the window showing the account
    MDAction download = frame.mainMenu.downloadTxnsAction;
    SwingUtilities.invokeAndWait(() -> download.actionPerformed(
        new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "", ActionEvent.ALT_MASK)));
    JPopupMenu menu = showing(JPopupMenu.class);
    List<String> items = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : menu.getComponents()) if (c instanceof JMenuItem) items.add(((JMenuItem) c).getText());
      menu.setVisible(false);
    });
    return items.subList(0, items.size() - 1); // the last item is Set Up Online Banking
  }

  @Test
  void downloadMergesIntoTheRegisterAndMatchesDuplicatesNextTime() throws Exception {
    setUpOnlineBanking();
    assertEquals(List.of("Download from Stand-in Bank: Everyday Checking"), downloadMenu(checking)); // each linked account once
    OnlineManager mgr = gui.getOnlineManager();
    mgr.downloadTransactions(checking);
    settle();
    assertEquals(List.of(), shown);
    assertEquals(0, checking.getDownloadedTxns().getTxnCount());
    // The downloaded lines went straight into the register, none waiting in the downloaded list,
    // and the bank's account 1001 gives four of them.
    assertEquals(4, registerCount(checking));
    for (AbstractTxn t : book.getTransactionSet().getTransactionsForAccount(checking)) {
      assertTrue(t.isNew(), "held for review in the register until confirmed");
    }

    // the next statement overlaps the last one by 30 days: the old lines come again
    checking.getBankingFI().setParameter("txn_download_overlap", 30);
    bank.addTransaction("1001", new Date(), -1500, "Coffee Shop");
    Account card = account("Card");
    Account brokerage = account("Brokerage");
    setUpOnlineBanking(card, "4111000011112222");
    // Linking the card adds no entry to the checking account's menu; each menu lists only its own
    // account's link.
    assertEquals(List.of("Download from Stand-in Bank: Everyday Checking"), downloadMenu(checking));
    assertEquals(List.of("Download from Stand-in Bank: Card"), downloadMenu(card));
    setUpOnlineBanking(brokerage, "7001");
    main.showURL("pelnovia:netsync"); // Download All, as the netsync URI runs it
    settle();
    assertEquals(2, registerCount(card));
    // The brokerage's one line is its cash dividend, which also posts to checking through its
    // default transfer account.
    assertEquals(1, registerCount(brokerage));
    assertEquals(6, registerCount(checking)); // the new line, and the brokerage's cash dividend from the default transfer account
  }

  @Test
  void aRevertOptionIsDescribedAsARevertToTheDownloadedName() throws Exception {
    setUpOnlineBanking();
    gui.getOnlineManager().downloadTransactions(checking);
    settle();
    // The first transaction in the register came from the download, so it keeps its original
    // online transaction for the revert.
    AbstractTxn txn = book.getTransactionSet().getTransactionsForAccount(checking).iterator().next();
    OnlineTxn olTxn = txn.getOriginalOnlineTxn(); // as the register's online panel offers its revert
    String option = gui.getOnlineManager().getTxnMerger(checking).getRevertAction(olTxn, txn)
        .describeMatchOption(gui.getOnlineManager().getUIProxy(null));
    assertEquals("Revert to original description '" + olTxn.getName() + "'", option);
  }

  @Test
  void billIsPaidPayeeAddedMailSentAndPinChanged() throws Exception {
    setUpOnlineBanking();
    OnlineManager mgr = gui.getOnlineManager();
    OnlineService svc = checking.getBillPayFI();
    MDAccountProxy proxy = new MDAccountProxy(checking, true);
    // syncPayments signs on and loads the payees and payments, and it must succeed before they are
    // read from the service.
    assertTrue(onEdt(() -> mgr.syncPayments(svc, proxy))); // payees and payments as the bill-pay window loads them

    OnlinePayee payee = svc.getPayees(proxy).newPayee();
    payee.setPayeeName("Gas Works");
    payee.setAddr1("2 Pipe Rd");
    payee.setCity("Springfield");
    payee.setState("IL");
    payee.setPostalCode("62701");
    payee.setPhone("5550199");
    payee.setAccountNums(new String[] {"G-12"});
    assertTrue(onEdt(() -> mgr.submitNewPayee(checking, payee)));
    assertTrue(bank.getPayeeNames().contains("Gas Works"), bank.getPayeeNames().toString());
    // The update works on the payee as the service now lists it, not on the object that was sent.
    OnlinePayee added = svc.getPayees(proxy).getPayeesByName("Gas Works").get(0); // as the payee list shows it
    added.setPayeeName("Gas Works Ltd");
    // shown is the failure message, so the text of any error window appears if the update is
    // refused.
    assertTrue(onEdt(() -> mgr.updatePayee(checking, added)), shown.toString());
    assertTrue(bank.getPayeeNames().contains("Gas Works Ltd"), bank.getPayeeNames().toString());

    OnlinePayee listed = svc.getPayees(proxy).getPayeesByName("City Water").get(0);
    OnlinePayment pmt = svc.getPayments(proxy).newPayment(listed);
    pmt.setAmount("42.50");
    // Due three days ahead: 3 × 24 × 3600 × 1000 = 259,200,000 ms after now.
    pmt.setDateDue(System.currentTimeMillis() + 3 * 24L * 3600 * 1000);
    pmt.setCustomerAcct("W-778");
    // A non-null result means the payment was sent; the bank and the service's list should then
    // each hold one.
    assertNotNull(onEdt(() -> mgr.submitNewPayment(checking, pmt, listed)));
    assertEquals(1, bank.getPaymentCount());
    assertEquals(1, svc.getPayments(proxy).getPaymentCount()); // shows in the payment list

    OnlineMail mail = svc.getMail().newMail();
    mail.setDateCreated(System.currentTimeMillis());
    mail.setFrom("demo");
    mail.setTo("Stand-in Bank");
    mail.setSubject("Card lost");
    mail.setMessage("Please block my card.");
    assertTrue(onEdt(() -> mgr.submitNewMail(svc, checking, mail)));
    assertTrue(bank.getMailSubjects().contains("Card lost"), bank.getMailSubjects().toString());

    assertTrue(onEdt(() -> mgr.changePIN(svc, new OFXAuthInfo("demo", "1234"), "5678")));
    assertEquals("5678", bank.getPIN("demo"));
    // The cached sign-on is not reused after the change, so the user thread must type the new PIN
    // from now on.
    pin = "5678"; // the old PIN is forgotten: the next sign-on asks for the new one

    AccountDetailPanel panel = panel(checking);
    SwingUtilities.invokeLater(() -> gui.showOnlineBills(panel)); // Online › Bill Payments
    BillPaymentWindow bills = showing(BillPaymentWindow.class);
    assertNotNull(bills, shown.toString());
    SwingUtilities.invokeAndWait(bills::dispose);
    SwingUtilities.invokeLater(() -> gui.showOnlineMail(svc, checking)); // Online › Mail: the bank's and ours
    SwingUtilities.invokeAndWait(showing(MailWindow.class)::dispose);
    assertEquals(2, svc.getMail().getMailCount());
    assertEquals(List.of(), shown);
  }

  @Test
  void aNewMailWithATooLongSenderComesBackToBeMended() throws Exception {
    setUpOnlineBanking();
    OnlineService svc = checking.getBillPayFI();
    SwingUtilities.invokeLater(() -> gui.showOnlineMail(svc, checking)); // as a script in the developer console opens it
    assertNotNull(showing(MailWindow.class), shown.toString());
    // The user thread is stopped so that it neither closes the error window nor presses OK itself;
    // the sleep lets a pass already under way finish.
    running = false; // the test plays the composition window
    Thread.sleep(300);
    click(gui.getStr("new_msg"));
    MailPanel compose = showing(MailPanel.class);
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) compose.getComponent(1)).setText("d".repeat(33)); // From: over its 32 characters
      ((JTextField) compose.getComponent(3)).setText("Stand-in Bank");
      ((JTextField) compose.getComponent(5)).setText("Card lost");
      ((OKButtonWindow) SwingUtilities.getWindowAncestor(compose)).buttonPressed(OKButtonPanel.ANSWER_OK);
    });
    click("OK"); // the error about the sender's length
    MailPanel again = showing(MailPanel.class);
    assertNotNull(again, "the message comes back to be mended");
    SwingUtilities.invokeAndWait(() -> {
      // The subject typed the first time comes back unchanged.
      assertEquals("Card lost", ((JTextField) again.getComponent(5)).getText());
      ((JTextField) again.getComponent(1)).setText("demo");
      ((OKButtonWindow) SwingUtilities.getWindowAncestor(again)).buttonPressed(OKButtonPanel.ANSWER_OK);
    });
    running = true;
    // With the sender mended, a new user thread answers the sign-on, and the bank must get the
    // mail within waitFor's time.
    answerTheUser();
    assertNotNull(waitFor(() -> bank.getMailSubjects().contains("Card lost")), bank.getMailSubjects().toString());
  }

  @Test
  void aReminderPaidOnlineWithNoPayeeChosenComesBackWithItsPaymentFields() throws Exception {
    setUpOnlineBanking();
    int due = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, 14); // after the bank's days to pay
    // A transaction of 50000 to Landlord, whose split goes to the checking account's default
    // category; the reminder below carries it.
    ParentTxn rent = ParentTxn.makeParentTxn(book, due, due, 0, "", checking, "Landlord", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    rent.addSplit(SplitTxn.makeSplitTxn(rent, 50000, 50000, 1.0, AccountUtil.getDefaultCategoryForAcct(checking), "Landlord", -1,
        AbstractTxn.STATUS_UNRECONCILED));
    Reminder reminder = new Reminder(book);
    reminder.setDescription("Rent");
    reminder.setReminderType(Reminder.Type.TRANSACTION);
    reminder.setInitialDateInt(due);
    reminder.setTransaction(rent);
    book.getReminders().addReminder(reminder);
    assertTrue(onEdt(() -> gui.getOnlineManager().syncPayments(checking.getBillPayFI(), new MDAccountProxy(checking, true)))); // signed on
    running = false; // the test plays the payment window
    Thread.sleep(300);
    // Opened with invokeLater so this thread can go on to press the window's buttons.
    SwingUtilities.invokeLater(() -> new TxnReminderNotificationWindow(gui, null, book, reminder, due, true).setVisible(true));
    click(gui.getStr("send_online_pmt"));
    JComboBox<?> payees = find(showing(OKButtonWindow.class), JComboBox.class); // no bank payee is named Landlord
    SwingUtilities.invokeAndWait(() -> ((OKButtonWindow) SwingUtilities.getWindowAncestor(payees)).buttonPressed(OKButtonPanel.ANSWER_OK));
    // OK with no bank payee chosen must show the same window again, so the same combo box becomes
    // visible again.
    assertNotNull(waitFor(payees::isShowing), "the payment comes back for a payee to be chosen");
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < payees.getItemCount(); i++) {
        if ("City Water".equals(((OnlinePayee) payees.getItemAt(i)).getPayeeName())) payees.setSelectedIndex(i);
      }
      ((OKButtonWindow) SwingUtilities.getWindowAncestor(payees)).buttonPressed(OKButtonPanel.ANSWER_OK);
    });
    running = true;
    answerTheUser();
    // Given a boolean, waitFor returns null if the bank never records the payment within about 15
    // seconds.
    assertNotNull(waitFor(() -> bank.getPaymentCount() == 1), shown.toString());
  }

  @Test
  void anOnlinePaymentSentWithNoPayeeChosenComesBackWithItsFields() throws Exception {
    setUpOnlineBanking();
    AccountDetailPanel panel = panel(checking);
    assertTrue(onEdt(() -> gui.getOnlineManager().syncPayments(checking.getBillPayFI(), new MDAccountProxy(checking, true)))); // signed on
    running = false; // the test plays the payment window
    Thread.sleep(300);
    SwingUtilities.invokeLater(panel::sendOnlineBillPayment); // Online › Send Online Payment
    JComboBox<?> payees = find(showing(OKButtonWindow.class), JComboBox.class);
    SwingUtilities.invokeAndWait(() -> {
      // Index -1 clears the selection, so the payment is sent with no payee.
      payees.setSelectedIndex(-1);
      ((OKButtonWindow) SwingUtilities.getWindowAncestor(payees)).buttonPressed(OKButtonPanel.ANSWER_OK);
    });
    assertNotNull(waitFor(payees::isShowing), "the payment comes back for a payee to be chosen");
    // Cancelling closes the window without sending a payment.
    SwingUtilities.invokeAndWait(() -> ((OKButtonWindow) SwingUtilities.getWindowAncestor(payees)).buttonPressed(OKButtonPanel.ANSWER_CANCEL));
    running = true;
  }

  @Test
  void aPaymentOpenedForEditingShowsItsStoredPayeeAccountNumber() throws Exception {
    setUpOnlineBanking();
    OnlineManager mgr = gui.getOnlineManager();
    OnlineService svc = checking.getBillPayFI();
    MDAccountProxy proxy = new MDAccountProxy(checking, true);
    assertTrue(onEdt(() -> mgr.syncPayments(svc, proxy)));
    OnlinePayee listed = svc.getPayees(proxy).getPayeesByName("City Water").get(0); // its account number is W-778
    OnlinePayment pmt = svc.getPayments(proxy).newPayment(listed);
    pmt.setCustomerAcct("W-900");
    PaymentPane pane = onEdt(() -> new PaymentPane(gui, proxy, mgr, svc, listed, pmt, null));
    Object shownNum = null;
    // The editable combo box must hold the number stored in the payment, W-900, not the payee's
    // listed W-778.
    for (Component c : pane.getPanel().getComponents()) { // the editable box: the account number with the payee
      if (c instanceof JComboBox && ((JComboBox<?>) c).isEditable()) shownNum = ((JComboBox<?>) c).getSelectedItem();
    }
    assertEquals("W-900", shownNum);
  }

  @Test
  void aRefusedCancelDoesNotFailTheNextPaymentSync() throws Exception {
    setUpOnlineBanking();
    OnlineManager mgr = gui.getOnlineManager();
    OnlineService svc = checking.getBillPayFI();
    MDAccountProxy proxy = new MDAccountProxy(checking, true);
    assertTrue(onEdt(() -> mgr.syncPayments(svc, proxy)));
    OnlinePayment gone = svc.getPayments(proxy).newPayment(svc.getPayees(proxy).getPayeesByName("City Water").get(0));
    gone.setPaymentID("T999"); // a payment the bank no longer knows
    onEdt(() -> { mgr.removePayment(checking, gone); return null; });
    // The bank refuses to cancel a payment it does not know, and the refusal reaches the user as
    // exactly one error window.
    assertEquals(1, shown.size(), shown.toString());
    assertTrue(onEdt(() -> mgr.syncPayments(svc, proxy)), "the next sync is not failed by the refused cancel");
  }

  @Test
  void aFailedDownloadOfAllAccountsDoesNotFailTheNextPaymentSync() throws Exception {
    setUpOnlineBanking();
    OnlineManager mgr = gui.getOnlineManager();
    OnlineService svc = checking.getBillPayFI();
    // With the cache cleared the wrong PIN is typed, so the download of every account fails with
    // one error window.
    svc.clearAuthenticationCache(); // the PIN is asked again
    pin = "0000";
    mgr.downloadAllTxns(null, book.getRootAccount());
    settle();
    assertEquals(1, shown.size(), shown.toString());
    // The cache is cleared again so that the sync below signs on afresh with the right PIN.
    svc.clearAuthenticationCache();
    pin = "1234";
    MDAccountProxy proxy = new MDAccountProxy(checking, true);
    assertTrue(onEdt(() -> mgr.syncPayments(svc, proxy)), "the next sync is not failed by the earlier download");
  }

  @Test
  void wrongPinIsRefusedAndTheUserToldWhy() throws Exception {
    setUpOnlineBanking();
    checking.getBankingFI().clearAuthenticationCache(); // the PIN is asked again
    pin = "0000";
    // This form of the call returns whether the download worked; a refused sign-on gives false and
    // adds nothing to the register.
    assertFalse(gui.getOnlineManager().downloadTransactions(null, checking, checking.getBankingFI()));
    assertEquals(0, registerCount(checking));
    assertEquals(1, shown.size(), shown.toString());
    assertTrue(shown.get(0).contains("Signon invalid"), shown.get(0));
    // The refused attempt leaves the bank's PIN as it was.
    assertEquals("1234", bank.getPIN("demo"));
  }

  @Test
  void aBankBehindItsTunnelProxyIsAskedForThroughTheProxy() throws Exception {
    setUpOnlineBanking();
    OnlineService svc = checking.getBankingFI();
    // A listening socket on a free loopback port plays the proxy. It reads one request line, then
    // answers 502, so no tunnel is ever opened.
    try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      AtomicReference<String> asked = new AtomicReference<>();
      Thread t = new Thread(() -> {
        try (Socket s = proxy.accept()) {
          asked.set(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine());
          s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
          // the download fails either way; the test looks at what the proxy was asked
        }
      }, "proxy");
      t.setDaemon(true);
      t.start();
      svc.setParameter("proxy_tunnel_host", "127.0.0.1");
      svc.setParameter("proxy_tunnel_port", proxy.getLocalPort());
      // The keys are copied first, so setting a value never changes the collection being walked.
      for (String key : new ArrayList<>(svc.getParameterKeys())) {
        // A .invalid host name never resolves, so only the proxy could carry the request.
        if (key.startsWith("ofxurl_")) svc.setParameter(key, "https://ofx.bank.invalid/ofx"); // reachable only through the proxy
      }
      assertFalse(gui.getOnlineManager().downloadTransactions(null, checking, svc));
      // Waits up to 5 seconds for the proxy thread, so that asked is set before it is read.
      t.join(5000);
      // The first line the proxy receives: a CONNECT to the https URL's host on port 443.
      assertEquals("CONNECT ofx.bank.invalid:443 HTTP/1.1", asked.get());
    }
  }

  @Test
  void ofx2BanksAreAskedAndAnsweredInXml() throws Exception {
    setUpOnlineBanking();
    checking.getBankingFI().setParameter("ofx_version", "211"); // the bank speaks OFX 2.1.1
    gui.getOnlineManager().downloadTransactions(checking);
    settle();
    assertEquals(List.of(), shown);
    // The same four lines arrive as with the default OFX version.
    assertEquals(4, registerCount(checking));
  }

  @Test
  void plusSettingsOpenAndThePlusServiceAnswersNotSubscribed() throws Exception {
    SwingUtilities.invokeAndWait(() -> gui.showPelnoviaPlus(null, false)); // Online › Plus set-up
    assertNotNull(showing(MDPlusSettingsWindow.class));
    MDPlusSetupPanel setup = showing(MDPlusSetupPanel.class);
    // NONE means the service reports no subscription for this file.
    assertEquals(MDPlus.SignupStatus.NONE, setup.getCurrentState());
  }

  @Test
  void bankWebsiteAsksForItsAddressOnceAndOpensItThroughThePlatform() throws Exception {
    AccountDetailPanel panel = panel(checking);
    SwingUtilities.invokeLater(() -> gui.showAccountWebsite(panel)); // Online › Visit Website
    JOptionPane ask = showing(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> find(ask, JTextField.class).setText(bank.getURL()));
    click("OK");
    // Returns the list as soon as the helper has been handed a URL.
    assertEquals(List.of(bank.getURL()), waitFor(() -> opened.isEmpty() ? null : opened));
    // The address is known now, so no dialog opens and invokeAndWait returns at once.
    SwingUtilities.invokeAndWait(() -> gui.showAccountWebsite(panel)); // known now: opened without asking
    assertEquals(List.of(bank.getURL(), bank.getURL()), opened);
    // the address stays with the account: the file opened again has it
    assertTrue(main.saveCurrentAccount());
    // A new wrapper reads the saved folder from disk, not the book that is open.
    AccountBookWrapper again = AccountBookWrapper.wrapperForFolder(folder);
    assertTrue(again.loadDataModel(NO_PASSPHRASE));
    // The account is found in the reloaded book by its UUID, and the address is kept there as its
    // account_url parameter.
    assertEquals(bank.getURL(), ((Account) again.getBook().getItemForID(checking.getUUID())).getParameter("account_url", null));
  }
}
