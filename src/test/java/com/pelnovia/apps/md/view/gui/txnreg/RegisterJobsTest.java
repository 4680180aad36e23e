/*
 * Drives the desktop program end to end through its real Swing windows. startWithBook writes a new
 * book with four accounts and a preset count of new transactions, starts the application on it in
 * a background thread, accepts the licence dialog and selects Checking, so reg is that account's
 * register. Tests fill editor fields on the event thread through enter, changeAmount or
 * investEntry, open menus and dialogs with invokeLater, and press buttons with click or pressing,
 * all of which poll the open windows through find. Assertions then read the model: balances after
 * refreshAccountBalances, transaction fields, reminder dates and the count kept in the book's
 * local storage. Amounts are in the currency's smallest unit, so 4500 on Checking is 45.00
 * dollars.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

// The register jobs from the program's start: the book is opened by Main as the program opens its
// last file, its bank account is selected in the main window, and the jobs run through that
// window's BankAcctPanel, its TxnRegister and menu actions. The unregistered install's
// 100-transaction limit stays in force (the tests start at 90).

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test and lifecycle method, which bounds the polling loops in find and pressing
 * if a window never appears.
 */
@Timeout(60)
class RegisterJobsTest {

  @TempDir Path tmp;
  /**
   * Replaced in each startWithBook with the windows that already exist. Both find and closeWindows
   * skip these windows, so only windows opened during this test are searched or disposed.
   */
  static java.util.Set<Window> others = java.util.Set.of();
  PelnoviaGUI gui;
  MainFrame frame;
  AccountBook book;
  /**
   * These are looked up by name in the book the program opened from the folder, not taken from the
   * setup code's wrapper.
   */
  Account checking, groceries, savings, household;
  TxnRegister reg;

  @BeforeEach
  void startWithBook() throws Exception {
    // On a machine without a display the tests are skipped rather than failed.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the register needs a display (run under xvfb-run)");
    others = java.util.Set.of(Window.getWindows()); // other tests' windows are neither searched nor closed
    Main main = new Main();
    // Preferences go to a file in the temporary directory, so the settings below apply only to
    // this run.
    main.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    main.getPreferences().setSetting("updater.check_version_at_startup", false);
    main.getPreferences().setSetting("net.default_browser", "true"); // the purchase page opens in no browser
    File folder = new File(tmp.toFile(), "Reg.pelnovia");
    // The book is built, given its accounts and saved before Main is told to open it. Otherwise
    // the program would open a folder without these accounts or the preset count.
    AccountBookWrapper made = AccountBookWrapper.createWrapperForNewFolder(folder);
    // Local storage is loaded before anything is put into it; the newtxncount value below lives
    // there.
    made.loadLocalStorage(null);
    made.getBook().initializeNewEmptyAccounts("USD");
    // Each pair is an account name and an account type name parsed with valueOf. syncItem stores
    // each new account in the book.
    for (String[] a : new String[][] {{"Checking", "BANK"}, {"Savings", "BANK"}, {"Groceries", "EXPENSE"}, {"Household", "EXPENSE"}}) {
      Account acct = Account.makeAccount(made.getBook(), Account.AccountType.valueOf(a[1]), made.getBook().getRootAccount());
      acct.setAccountName(a[0]);
      acct.syncItem();
    }
    made.getBook().getLocalStorage().put("newtxncount", 90); // tests begin behind the demo limit
    // The local storage is saved on its own, apart from the book's save on the next line.
    made.getBook().getLocalStorage().save();
    assertTrue(made.getBook().save());
    main.setInitialFile(folder);
    // Start-up runs on its own thread so that this thread can press the licence dialog's button
    // while start-up waits on it. The join then waits at most 30 seconds.
    Thread start = new Thread(main::startApplication, "test-start");
    start.start();
    click("I Accept"); // the licence agreement the program shows at its start
    start.join(30000);
    gui = (PelnoviaGUI) main.getUI();
    book = main.getCurrentAccountBook();
    checking = book.getRootAccount().getAccountByName("Checking");
    savings = book.getRootAccount().getAccountByName("Savings");
    groceries = book.getRootAccount().getAccountByName("Groceries");
    household = book.getRootAccount().getAccountByName("Household");
    // The cast to BankAcctPanel depends on Checking being a bank account, because selecting it
    // puts that panel in the frame.
    onEdt(() -> gui.selectAccount(checking));
    frame = gui.getFirstMainFrame();
    reg = ((BankAcctPanel) frame.getAccountPanel()).getRegister();
  }

  @AfterEach
  void closeWindows() throws Exception {
    // Runs on the event thread and disposes every window this test opened, including dialogs left
    // open by a failed assertion, so they cannot answer another test's find.
    onEdt(() -> { for (Window w : Window.getWindows()) if (!others.contains(w)) w.dispose(); });
  }

  /** Enters a payment in the register's editor the way the user fills its fields, then records it. */
  private boolean enter(String checkNum, String payee, Account category, long payment, String tags, String memo)
      throws Exception {
    // The editor is driven inside onEdt, so recordEdits' answer is passed back through this
    // holder. invokeAndWait has returned by the time it is read.
    AtomicReference<Boolean> ok = new AtomicReference<>();
    onEdt(() -> {
      // A new, unrecorded transaction on Checking is handed to the editor; recordEdits decides
      // whether it is kept.
      ParentTxn t = ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40);
      reg.beginEditing(t);
      // Fields are addressed by editor row and column. In row 0, column 1 is the check number, 2
      // the payee, 3 the category and 5 the payment. In row 1, column 2 is the memo and 3 the
      // tags.
      RegTxnEditor ed = reg.getTxnEditor();
      ((TxnTextField) ed.getEditorField(0, 1)).setText(checkNum);
      ((TxnTextField) ed.getEditorField(0, 2)).setText(payee);
      ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(category);
      ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
      ((TxnTextField) ed.getEditorField(1, 2)).setText(memo);
      ((TxnTagsField) ed.getEditorField(1, 3)).setSelectedTags(tags);
      // False means the register refused to record, as happens past the unregistered transaction
      // limit.
      ok.set(reg.recordEdits());
    });
    return ok.get();
  }

  /**
   * Reopens an existing transaction and changes only its payment, so editing can be checked apart
   * from entering new transactions.
   */
  private boolean changeAmount(AbstractTxn txn, long payment) throws Exception {
    AtomicReference<Boolean> ok = new AtomicReference<>();
    onEdt(() -> {
      reg.beginEditing(txn);
      ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
      ok.set(reg.recordEdits());
    });
    return ok.get();
  }

  @Test
  void paymentToACategoryInAnotherCurrencyIsConvertedAtItsRate() throws Exception {
    CurrencyType yen = book.getCurrencies().getCurrencyByIDString("JPY"); // no decimal places
    // The rate is yen per dollar. A payment of 10000 (100.00 dollars) times 150 gives 15,000 yen,
    // and yen has no fractional unit, so the Trip balance is 15000.
    yen.setUserRate(150.0);
    yen.syncItem();
    Account trip = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    trip.setAccountName("Trip");
    trip.setCurrencyType(yen);
    trip.syncItem();
    assertTrue(enter("", "Ryokan", trip, 10000, "", ""));
    // Balances are read only after this refresh, as every test here does after recording.
    book.refreshAccountBalances();
    assertEquals(-10000, checking.getBalance());
    assertEquals(15000, trip.getBalance()); // 100.00 dollars are 15,000 yen
  }

  @Test
  void paymentIsEnteredEditedAndDeletedInTheRegister() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "food, weekly", "weekly shop"));
    book.refreshAccountBalances();
    assertEquals(-4500, checking.getBalance());
    assertEquals(4500, groceries.getBalance());
    // Index 0 is the only transaction in Checking's register at this point.
    ParentTxn saved = (ParentTxn) reg.getTxnModel().getTxnAt(0);
    assertEquals("101", saved.getCheckNumber());
    assertEquals("Corner Grocer", saved.getDescription());
    assertEquals("weekly shop", saved.getMemo());
    assertEquals(List.of("food", "weekly"), saved.getSplit(0).getKeywords()); // the category line holds them

    // Raising the payment from 45.00 to 50.00 moves Checking from -4500 to -5000 without adding a
    // transaction.
    assertTrue(changeAmount(saved, 5000));
    book.refreshAccountBalances();
    assertEquals(-5000, checking.getBalance());

    onEdt(() -> reg.setSelectedTransaction(saved));
    pressing("Yes", () -> { reg.deleteSelectedTxns(); return null; }); // the register asks before it deletes
    book.refreshAccountBalances();
    // Once the only transaction is deleted, both the balance and the register's row count fall to
    // zero.
    assertEquals(0, checking.getBalance());
    assertEquals(0, reg.getTxnModel().getSize());
  }

  @Test
  void theCheckNumberListOffersTheNextNumberAndThePrintMarker() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "", ""));
    // A blank transaction is opened but not recorded; only the check number list is used.
    onEdt(() -> reg.beginEditing(ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40)));
    TxnTextField checkNum = (TxnTextField) reg.getTxnEditor().getEditorField(0, 1);
    // After check 101 is recorded, the next-number entry fills in 102.
    assertEquals("102", pick(checkNum, "<Next Check#>"));
    assertEquals("{Print}", pick(checkNum, "{Print}"));
  }

  /** Opens the field's list (down arrow), highlights the entry and presses Enter; the field's text. */
  private String pick(TxnTextField field, String entry) throws Exception {
    // The dropdown list is looked for among the showing windows rather than through the field, and
    // the wait stops at the first list that offers the entry.
    onEdt(() -> field.showPopup(true, false));
    @SuppressWarnings("unchecked")
    javax.swing.JList<Object> list = (javax.swing.JList<Object>) find(c -> c instanceof javax.swing.JList && c.isShowing()
        && indexOf(((javax.swing.JList<?>) c).getModel(), entry) >= 0, 10000);
    assertNotNull(list, entry + " is offered");
    AtomicReference<String> text = new AtomicReference<>();
    onEdt(() -> {
      list.setSelectedIndex(indexOf(list.getModel(), entry));
      // dispatchEvent delivers the Enter key at once on the event thread, so the field's text can
      // be read right after it in the same run.
      field.getTextField().dispatchEvent(new java.awt.event.KeyEvent(field.getTextField(), java.awt.event.KeyEvent.KEY_PRESSED,
          0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
      text.set(field.getText());
    });
    return text.get();
  }

  private static int indexOf(javax.swing.ListModel<?> model, Object item) {
    // Entries are compared by their String.valueOf text, so non-string list items still match. The
    // result is -1 when no entry matches.
    for (int i = 0; i < model.getSize(); i++) if (String.valueOf(model.getElementAt(i)).equals(item)) return i;
    return -1;
  }

  @Test
  void transferSidesStayEqual() throws Exception {
    // Savings is a bank account, so choosing it as the category makes a transfer, and the 200.00
    // leaves one side and reaches the other unchanged.
    assertTrue(enter("", "To savings", savings, 20000, "", ""));
    book.refreshAccountBalances();
    assertEquals(-20000, checking.getBalance());
    assertEquals(20000, savings.getBalance());
  }

  @Test
  void theHundredthNewTransactionIsTheLastAnUnregisteredInstallMayEnterButEditsGoOn() throws Exception {
    assertFalse(gui.getMain().isRegistered());
    // The count is set to 99, one below the limit, so the next entry is allowed and the one after
    // is refused.
    book.getLocalStorage().put("newtxncount", 99);
    assertTrue(enter("", "One", groceries, 100, "", ""));
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
    // The second entry shows the limit message; pressing answers it with OK, and recordEdits
    // returns false.
    assertFalse(pressing("OK", () -> enter("", "Two", groceries, 100, "", ""))); // after the limit message
    // The refused transaction is still in the editor, so it is cancelled before the existing one
    // is reopened.
    onEdt(reg::cancelEdits);
    assertTrue(changeAmount(reg.getTxnModel().getTxnAt(0), 300), "an existing transaction may still be edited");
    book.refreshAccountBalances();
    assertEquals(-300, checking.getBalance());
    // The edit does not raise the count, which stays at 100.
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
  }

  @Test
  void splitTransactionAcrossTwoCategories() throws Exception {
    onEdt(() -> {
      // Payee and total are set but nothing is recorded yet; the splits window works on this open
      // transaction.
      reg.beginEditing(ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40));
      ((TxnTextField) reg.getTxnEditor().getEditorField(0, 2)).setText("Market");
      ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 10000);
    });
    RegParentTxnEditor ed = (RegParentTxnEditor) reg.getTxnEditor();
    // Posted with invokeLater so this thread stays free to find and operate the splits window.
    SwingUtilities.invokeLater(ed::editSplits); // the split button opens the splits window
    TxnRegister splits = (TxnRegister) find(c -> c instanceof TxnRegister && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof SplitsWindow, 10000);
    assertNotNull(splits);
    // In the splits register, column 1 is the category and column 2 the amount. The first line
    // takes 60.00 of the 100.00 total.
    onEdt(() -> {
      ((TxnAcctField) splits.getTxnEditor().getEditorField(0, 1)).setSelectedAccount(groceries);
      ((TxnAmtField) splits.getTxnEditor().getEditorField(0, 2)).setAmount(checking.getCurrencyType(), 6000);
    });
    click("New Split"); // the new line takes the remainder, 40.00
    onEdt(() -> ((TxnAcctField) splits.getTxnEditor().getEditorField(0, 1)).setSelectedAccount(household));
    click("Done");
    // The parent is recorded only after Done, so the two split lines go in with it: 60.00 to
    // Groceries and 40.00 to Household.
    onEdt(() -> assertTrue(reg.recordEdits()));
    book.refreshAccountBalances();
    assertEquals(-10000, checking.getBalance());
    assertEquals(6000, groceries.getBalance());
    assertEquals(4000, household.getBalance());
    assertEquals(2, ((ParentTxn) reg.getTxnModel().getTxnAt(0)).getSplitCount());
  }

  @Test
  void deletingTheExtraSplitsGivesTheWholeAmountToTheFirstCategory() throws Exception {
    // Built directly in the model with two splits of 6000 and 4000, which add up to the 10000 that
    // leaves Checking.
    ParentTxn t = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "", checking, "Market", "", -1, (byte) 40);
    t.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(t, 6000, 6000, 1.0, groceries, "Market", -1, (byte) 40));
    t.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(t, 4000, 4000, 1.0, household, "Market", -1, (byte) 40));
    // The transaction is stored before the register opens it, so the edit below changes a recorded
    // transaction.
    t.syncItem();
    onEdt(() -> {
      reg.beginEditing(t);
      javax.swing.Action[] actions = ((RegParentTxnEditor) reg.getTxnEditor()).getExtraActions();
      // The editor's second extra action deletes every split but the first, which then takes the
      // whole 100.00, leaving Household at zero.
      actions[1].actionPerformed(new java.awt.event.ActionEvent(actions[1], 0, "del_splits")); // Ctrl-K
      assertTrue(reg.recordEdits());
    });
    book.refreshAccountBalances();
    assertEquals(1, t.getSplitCount());
    assertEquals(-10000, checking.getBalance());
    assertEquals(10000, groceries.getBalance());
    assertEquals(0, household.getBalance());
  }

  @Test
  void theRegistersContextMenuMarksATransactionCleared() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "", ""));
    AbstractTxn shop = reg.getTxnModel().getTxnAt(0);
    onEdt(() -> {
      reg.setSelectedTransaction(shop);
      // The context menu opens for the selected transaction; its item is then found by its text
      // among the showing components.
      reg.showContextMenu();
    });
    AbstractButton item = (AbstractButton) find(c -> c instanceof javax.swing.JMenuItem && c.isShowing()
        && "Mark as Cleared".equals(((AbstractButton) c).getText()), 10000);
    onEdt(item::doClick);
    assertEquals(AbstractTxn.ClearedStatus.CLEARED, shop.getClearedStatus());
    book.refreshAccountBalances();
    // The cleared balance counts only cleared transactions, so it now holds the 45.00 payment.
    assertEquals(-4500, checking.getClearedBalance());
  }

  @Test
  void deletingAClearedTransactionAsksAgainAndNoKeepsIt() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "", ""));
    AbstractTxn shop = reg.getTxnModel().getTxnAt(0);
    // Marked cleared directly in the model, so deleting it brings up the second question below.
    shop.setClearedStatus(AbstractTxn.ClearedStatus.CLEARED);
    shop.syncItem();
    onEdt(() -> reg.setSelectedTransaction(shop));
    // Posted with invokeLater because the two confirmations are answered from this thread while
    // the delete waits on them.
    SwingUtilities.invokeLater(reg::deleteSelectedTxns);
    click("Yes"); // delete 1 transaction?
    click("No");  // it is cleared: record the change anyway?
    assertEquals(1, reg.getTxnModel().getSize());
    book.refreshAccountBalances();
    // Saying No to the second question keeps both the transaction and its cleared status.
    assertEquals(-4500, checking.getClearedBalance());
  }

  @Test
  void reconcileClearsTheMarkedTransactionsWhenTheDifferenceIsZero() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "", ""));
    assertTrue(enter("102", "Landlord", household, 80000, "", ""));
    // The order of the register's rows is not assumed; each transaction is picked by its
    // description.
    AbstractTxn shop = reg.getTxnModel().getTxnAt(0).getDescription().equals("Corner Grocer")
        ? reg.getTxnModel().getTxnAt(0) : reg.getTxnModel().getTxnAt(1);
    AbstractTxn rent = reg.getTxnModel().getTxnAt(0) == shop ? reg.getTxnModel().getTxnAt(1) : reg.getTxnModel().getTxnAt(0);
    // Posted with invokeLater so that this thread can fill in and answer the dialog that the
    // reconcile action opens.
    SwingUtilities.invokeLater(() -> frame.mainMenu.reconcileAction.actionPerformed(
        new java.awt.event.ActionEvent(frame, 0, "reconcile"))); // Account > Reconcile
    com.pelnovia.awt.JCurrencyField end = (com.pelnovia.awt.JCurrencyField) find(
        c -> c instanceof com.pelnovia.awt.JCurrencyField && c.isShowing(), 10000);
    onEdt(() -> end.setValue(-4500)); // the statement's ending balance
    click("OK");
    Component debits = find(c -> c instanceof TxnRegister && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof com.pelnovia.apps.md.view.gui.ReconcilerWindow, 10000);
    // With the 45.00 payment ticked against the -45.00 ending balance, the reconciling balance
    // equals the statement.
    onEdt(() -> ((TxnRegister) debits).mouseClickedOnTxn(shop)); // ticks the statement's payment
    checking.getBook().refreshAccountBalances();
    assertEquals(-4500, checking.getReconcilingBalance(), "the difference to the statement is zero");
    click("Done");
    assertEquals(AbstractTxn.ClearedStatus.CLEARED, shop.getClearedStatus());
    // The unticked 800.00 rent keeps its status after Done.
    assertEquals(AbstractTxn.ClearedStatus.UNRECONCILED, rent.getClearedStatus());
    assertEquals(-4500, checking.getClearedBalance());
  }

  @Test
  void searchFindsByAmountAndTagAndABatchChangeRecategorisesTheResults() throws Exception {
    // Three payments: 45.00 and 120.00 tagged food, and 42.00 tagged diy.
    assertTrue(enter("", "Corner Grocer", groceries, 4500, "food", ""));
    assertTrue(enter("", "Corner Grocer", groceries, 12000, "food", ""));
    assertTrue(enter("", "Hardware shop", groceries, 4200, "diy", ""));
    SwingUtilities.invokeLater(() -> frame.mainMenu.editAdvancedFindAction.actionPerformed(
        new java.awt.event.ActionEvent(frame.mainMenu.editAdvancedFindAction, 0, "advanced_search"))); // Edit > Advanced Search
    com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel config = (com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel)
        find(c -> c instanceof com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel && c.isShowing(), 10000);
    onEdt(() -> {
      // 45.00 passes both the amount range and the food tag, 120.00 falls outside the range, and
      // 42.00 lacks the tag, so only one payment is found.
      config.setAmounts(40, 50);
      config.setTags(List.of("food"), com.pelnovia.apps.md.view.gui.TagLogic.OR);
    });
    click("Search");
    com.pelnovia.apps.md.view.gui.TxnSearchWindow win = (com.pelnovia.apps.md.view.gui.TxnSearchWindow)
        SwingUtilities.getWindowAncestor(config);
    TxnRegister results = win.getRegister();
    assertEquals(2, results.getTxnModel().getSize()); // the payment and its category line
    // The results list the payment and its category line, in no assumed order; the ParentTxn is
    // the one with the payment's -4500.
    AbstractTxn found = results.getTxnModel().getTxnAt(0) instanceof ParentTxn
        ? results.getTxnModel().getTxnAt(0) : results.getTxnModel().getTxnAt(1);
    assertEquals(-4500, found.getValue());
    assertEquals("Corner Grocer", found.getDescription());

    onEdt(() -> results.setSelectedTransaction(found));
    // Recategorising the found 45.00 leaves Groceries with 120.00 plus 42.00, which is 16200, and
    // gives Household 4500.
    SwingUtilities.invokeLater(() -> new com.pelnovia.apps.md.view.gui.batch.BatchChangeAction(gui, book, results, "category")
        .actionPerformed(new java.awt.event.ActionEvent(results, 0, "category"))); // batch change > category
    AccountSelector choice = (AccountSelector) find(c -> c instanceof AccountSelector && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof javax.swing.JDialog, 10000);
    onEdt(() -> choice.setSelectedAccount(household));
    click("OK");
    book.refreshAccountBalances();
    assertEquals(4500, household.getBalance());
    assertEquals(16200, groceries.getBalance());
  }

  @Test
  void registerIsPrintedThroughFilePrint() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "", ""));
    assertTrue(enter("102", "Hardware shop", household, 4200, "", ""));
    File ps = new File(tmp.toFile(), "register.ps");
    // While the property is set, the print job writes PostScript to this file. It is cleared in
    // finally so the setting cannot leak into later tests.
    System.setProperty("pelnovia.print_file", ps.getPath()); // no printer here: the PostScript stream service
    try {
      onEdt(() -> frame.mainMenu.printTxnsAction.actionPerformed(
          new java.awt.event.ActionEvent(frame.mainMenu.printTxnsAction, 0, "print_transactions"))); // File > Print
    } finally {
      System.clearProperty("pelnovia.print_file");
    }
    // The file is read as ISO-8859-1 so any bytes decode, and it must begin with the PostScript
    // header.
    assertTrue(new String(java.nio.file.Files.readAllBytes(ps.toPath()), "ISO-8859-1").startsWith("%!PS"));

    // the same Printable that the print job drives, into an image of one landscape letter page
    com.pelnovia.apps.md.view.gui.print.MDPrinter printer = com.pelnovia.apps.md.view.gui.print.MDPrinter.createPrinter(gui);
    // A second print goes to its own file; after it, the printer object is driven directly as a
    // Printable.
    System.setProperty("pelnovia.print_file", new File(tmp.toFile(), "again.ps").getPath());
    try {
      assertTrue(printer.print(new TxnRegisterPrinter(gui, reg, "Checking"), frame));
    } finally {
      System.clearProperty("pelnovia.print_file");
    }
    // 792 by 612 points is a letter page turned to landscape, matching the PageFormat orientation
    // below.
    java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(792, 612, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = page.createGraphics();
    g.setColor(java.awt.Color.white);
    g.fillRect(0, 0, 792, 612);
    java.awt.print.PageFormat pf = new java.awt.print.PageFormat();
    pf.setOrientation(java.awt.print.PageFormat.LANDSCAPE);
    // The two transactions fit on one page: page 0 exists and page 1 does not.
    assertEquals(java.awt.print.Printable.PAGE_EXISTS, ((java.awt.print.Printable) printer).print(g, pf, 0));
    assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, ((java.awt.print.Printable) printer).print(g, pf, 1));
    int inkedRows = 0;
    for (int y = 0; y < 612; y++) {
      for (int x = 0; x < 792; x++) {
        // Masking with 0xffffff drops the alpha bits. A row counts as inked at its first non-white
        // pixel, and the inner loop then stops.
        if ((page.getRGB(x, y) & 0xffffff) != 0xffffff) { inkedRows++; break; }
      }
    }
    assertTrue(inkedRows > 80, "title, column names and both transactions (two rows each) drawn: " + inkedRows);
  }

  @Test
  void checksMarkedToPrintArePrintedAndNumberedUpToTheFirstMisprint() throws Exception {
    pressing("OK", () -> { // with none marked to print the program says so and opens no window
      frame.mainMenu.printChecksAction.actionPerformed(new java.awt.event.ActionEvent(frame.mainMenu.printChecksAction, 0, "print_checks"));
      return null;
    });
    // A timeout of 0 still searches once, because find's loop runs its body before it checks the
    // time.
    assertEquals(null, find(c -> c instanceof com.pelnovia.apps.md.view.gui.PrintChecksWindow && c.isShowing(), 0));
    for (String payee : new String[] {"Landlord", "Plumber", "Gardener"}) {
      // Each payment is entered with the print marker as its check number, which marks it to be
      // printed.
      assertTrue(enter("{Print}", payee, household, 10000, "", "")); // the check number's "print" choice
    }
    SwingUtilities.invokeLater(() -> frame.mainMenu.printChecksAction.actionPerformed(
        new java.awt.event.ActionEvent(frame.mainMenu.printChecksAction, 0, "print_checks"))); // File > Print Checks
    Predicate<Component> inChecksWindow = c -> c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof com.pelnovia.apps.md.view.gui.PrintChecksWindow;
    // The first text field in the print window is the starting check number.
    javax.swing.JTextField firstNum = (javax.swing.JTextField) find(c -> c instanceof javax.swing.JTextField && inChecksWindow.test(c), 10000);
    onEdt(() -> firstNum.setText("1001"));
    AbstractButton print = (AbstractButton) find(c -> c instanceof AbstractButton && inChecksWindow.test(c)
        && "Print".equals(((AbstractButton) c).getText()), 1000);
    File ps = new File(tmp.toFile(), "checks.ps");
    System.setProperty("pelnovia.print_file", ps.getPath());
    try {
      // Posted with invokeLater because the click leads to the question about the last good check,
      // which this thread must answer.
      SwingUtilities.invokeLater(print::doClick);
      // the program asks for the first check that did not come out right: the third one
      javax.swing.JTextField misprint = (javax.swing.JTextField) find(c -> c instanceof javax.swing.JTextField && c.isShowing()
          && SwingUtilities.getWindowAncestor(c) instanceof com.pelnovia.apps.md.view.gui.LastPrintedCheckWindow, 10000);
      // Naming 1003 as the first check that came out wrong leaves the first two numbered 1001 and
      // 1002 and keeps the third marked to print.
      onEdt(() -> misprint.setText("1003"));
      click("OK");
    } finally {
      System.clearProperty("pelnovia.print_file");
    }
    assertTrue(ps.length() > 0, "the checks went to the PostScript stream service");
    List<String> numbers = new java.util.ArrayList<>();
    for (int i = 0; i < reg.getTxnModel().getSize(); i++) {
      AbstractTxn t = reg.getTxnModel().getTxnAt(i);
      numbers.add(t.getDescription() + " " + t.getCheckNumber());
    }
    // Sorting removes any dependence on the register's row order.
    numbers.sort(null);
    assertEquals(List.of("Gardener {Print}", "Landlord 1001", "Plumber 1002"), numbers);
  }

  @Test
  void eachCheckStyleDrawsItsChecksOnThePage() throws Exception {
    // The check is built in memory with one 800.00 split and is not stored; it goes to the printer
    // through a one-item TxnSet.
    ParentTxn check = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "{Print}", checking, "Landlord", "", -1, (byte) 40);
    check.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(check, 80000, 80000, 1.0, household, "Landlord", -1, (byte) 40));
    com.zaltaria.pelnovia.model.TxnSet one = new com.zaltaria.pelnovia.model.TxnSet();
    one.addTxn(check);
    for (String style : new String[] {"standard", "voucher_checks", "checks_with_stubs"}) {
      // The check type is written to check setting 0 before the renderer is fetched, so each round
      // renders the style named here.
      gui.getPreferences().setCheckSetting(0, "print.check_type", style);
      com.pelnovia.apps.md.view.gui.checks.CheckRenderer renderer =
          com.pelnovia.apps.md.view.gui.checks.CheckRenderer.getRenderer(gui, checking.getCurrencyType(), 0);
      com.pelnovia.apps.md.view.gui.checks.CheckPrinter checks = new com.pelnovia.apps.md.view.gui.checks.CheckPrinter(gui, renderer, 1);
      com.pelnovia.apps.md.view.gui.print.MDPrinter printer = com.pelnovia.apps.md.view.gui.print.MDPrinter.createPrinter(gui);
      System.setProperty("pelnovia.print_file", new File(tmp.toFile(), style + ".ps").getPath());
      try {
        assertTrue(checks.printChecks(one, false), style);
        // The printer keeps the Printable it was given, and it is rendered into an image below.
        assertTrue(printer.print(checks, frame), style); // the job's Printable, kept for the image below
      } finally {
        System.clearProperty("pelnovia.print_file");
      }
      // 612 by 792 points is a portrait letter page, the default PageFormat's size.
      java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(612, 792, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = page.createGraphics();
      g.setColor(java.awt.Color.white);
      g.fillRect(0, 0, 612, 792);
      java.awt.print.PageFormat letter = new java.awt.print.PageFormat();
      assertEquals(java.awt.print.Printable.PAGE_EXISTS, ((java.awt.print.Printable) printer).print(g, letter, 0));
      assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, ((java.awt.print.Printable) printer).print(g, letter, 1), style + ": one check, one page");
      int ink = 0;
      // Counts every non-white pixel; a drawn check must ink more than 500 of them.
      for (int y = 0; y < 792; y++) for (int x = 0; x < 612; x++) if ((page.getRGB(x, y) & 0xffffff) != 0xffffff) ink++;
      assertTrue(ink > 500, style + " draws the check: " + ink);
    }
  }

  @Test
  void reminderIsCreatedThenItsDueOccurrencesAreRecordedAndSkipped() throws Exception {
    int today = com.zaltaria.util.DateUtil.getStrippedDateInt();
    // The reminder starts two weeks back and repeats every 7 days. That makes three occurrences
    // due: two weeks ago, one week ago and today.
    int twoWeeksAgo = com.zaltaria.util.DateUtil.incrementDate(today, 0, 0, -14);
    onEdt(() -> gui.showReminders(frame)); // Tools > Reminders
    // its "new transaction reminder" item
    SwingUtilities.invokeLater(() -> com.pelnovia.apps.md.view.gui.EditRemindersWindow.addTxnReminder(gui, frame));
    Predicate<Component> inInfo = c -> c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof com.pelnovia.apps.md.view.gui.TxnReminderInfoWindow;
    javax.swing.JTextField desc = (javax.swing.JTextField) find(c -> c instanceof javax.swing.JTextField && inInfo.test(c), 10000);
    com.pelnovia.awt.JDateField first = (com.pelnovia.awt.JDateField) find(c -> c instanceof com.pelnovia.awt.JDateField && inInfo.test(c), 1000);
    javax.swing.JCheckBox repeat = (javax.swing.JCheckBox) find(c -> c instanceof javax.swing.JCheckBox && inInfo.test(c)
        && "Repeat every".equals(((javax.swing.JCheckBox) c).getText()), 1000);
    javax.swing.JCheckBox autoCommit = (javax.swing.JCheckBox) find(c -> c instanceof javax.swing.JCheckBox && inInfo.test(c)
        && ((javax.swing.JCheckBox) c).getText().startsWith("Auto-commit"), 1000);
    RegTxnEditor ed = (RegTxnEditor) find(c -> c instanceof RegTxnEditor && inInfo.test(c), 1000);
    onEdt(() -> {
      desc.setText("Rent");
      first.setDateInt(twoWeeksAgo);
      repeat.setSelected(true);
      ((javax.swing.JTextField) search(repeat.getParent(), c -> c instanceof javax.swing.JTextField)).setText("7");
      // With auto-commit off, due occurrences wait in the upcoming list instead of being recorded
      // on their own.
      autoCommit.setSelected(false);
      ((TxnTextField) ed.getEditorField(0, 1)).setText("Landlord"); // no date column while scheduling
      ((TxnAcctField) ed.getEditorField(0, 2)).setSelectedAccount(household);
      ((TxnAmtField) ed.getEditorField(0, 4)).setAmount(checking.getCurrencyType(), 80000);
    });
    click("OK");
    assertEquals(1, book.getReminders().getAllReminders().size());
    com.zaltaria.pelnovia.model.Reminder rent = book.getReminders().getAllReminders().get(0);
    assertEquals("Rent", rent.getDescription());

    // the upcoming list shows three due occurrences; the first is recorded, the second skipped
    for (String button : new String[] {"Record Transaction", "Skip Transaction"}) {
      // Each round reopens the upcoming list, picks the Rent row and handles its earliest due
      // occurrence.
      SwingUtilities.invokeLater(() -> gui.showUpcomingReminders(frame));
      Component row = find(c -> c instanceof com.pelnovia.awt.JLinkLabel && c.isShowing()
          && ((com.pelnovia.awt.JLinkLabel) c).getText().contains("Rent"), 10000);
      onEdt(() -> {
        // A press and a release are dispatched directly to the link label, which is how the row is
        // chosen.
        row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
        row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
      });
      // The upcoming window is kept before the button is pressed so it can be disposed afterwards.
      Window upcoming = SwingUtilities.getWindowAncestor(row);
      click(button);
      onEdt(upcoming::dispose);
    }
    book.refreshAccountBalances();
    assertEquals(-80000, checking.getBalance(), "one occurrence recorded");
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      // The recorded occurrence carries its own date, two weeks ago, not today.
      if (t.getAccount() == checking) assertEquals(twoWeeksAgo, t.getDateInt(), "dated on its occurrence");
    }
    assertEquals(com.zaltaria.util.DateUtil.incrementDate(today, 0, 0, -7), rent.getDateAcknowledgedInt(), "the next one skipped");
    // Recording the first occurrence and skipping the second leaves today's as the one overdue
    // item.
    assertEquals(1, book.getReminders().getOverdueItems(java.util.Calendar.getInstance()).size(), "today's is still due");
  }

  @Test
  void investmentBuyAndSellAreEnteredInTheInvestmentRegister() throws Exception {
    TxnRegister invest = openBrokerage();
    assertTrue(investEntry(invest, null, com.zaltaria.pelnovia.model.InvestTxnType.BUY, 100000, 25000));
    assertTrue(investEntry(invest, null, com.zaltaria.pelnovia.model.InvestTxnType.SELL, 40000, 12000));
    book.refreshAccountBalances();
    // 100000 shares with four decimal places is 10 shares and 40000 is 4, leaving 6 shares, or
    // 60000.
    assertEquals(60000, acme.getBalance(), "10 shares bought, 4 sold");
    // The buy costs 250.00 and the sell returns 120.00, so the brokerage cash is -250.00 + 120.00
    // = -130.00.
    assertEquals(-13000, brokerage.getBalance(), "250.00 paid, 120.00 received");
    // The preset count of 90 plus these two entries gives 92.
    assertEquals(92, book.getLocalStorage().getInt("newtxncount", 0), "both count toward the demo limit");
  }

  @Test
  void aReopenedBuyShowsItsPriceAndNeedsNoSaving() throws Exception {
    TxnRegister invest = openBrokerage();
    assertTrue(investEntry(invest, null, com.zaltaria.pelnovia.model.InvestTxnType.BUY, 100000, 25000));
    AbstractTxn buy = invest.getTxnModel().getTxnAt(0);
    onEdt(() -> {
      invest.beginEditing(buy);
      RegInvestTxnEditor ed = (RegInvestTxnEditor) invest.getTxnEditor();
      // Row 1, column 6 holds the price per share, 250.00 divided by 10 shares, which is 25.0.
      assertEquals(25.0, ((TxnRateField) ed.getEditorField(1, 6)).getUserRate(), 1e-9, "10 shares for 250.00");
      // A transaction just reopened reports no unsaved changes, so cancelling it asks nothing.
      assertFalse(ed.dataNeedsSaving(buy));
      invest.cancelEdits();
    });
  }

  @Test
  void theInvestmentEditorRefusesTheHundredAndFirstButEditsGoOn() throws Exception {
    TxnRegister invest = openBrokerage();
    book.getLocalStorage().put("newtxncount", 99);
    assertTrue(investEntry(invest, null, com.zaltaria.pelnovia.model.InvestTxnType.BUY, 100000, 25000));
    // At 100 the second buy is refused. pressing dismisses the limit message, and investEntry
    // returns false.
    assertFalse(pressing("OK", () -> investEntry(invest, null, com.zaltaria.pelnovia.model.InvestTxnType.BUY, 10000, 2500)));
    onEdt(invest::cancelEdits);
    // Passing the existing buy reopens it for editing. Its price changes to 260.00, and the count
    // stays at 100.
    assertTrue(investEntry(invest, invest.getTxnModel().getTxnAt(0), com.zaltaria.pelnovia.model.InvestTxnType.BUY, 100000, 26000));
    book.refreshAccountBalances();
    assertEquals(-26000, brokerage.getBalance());
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
  }

  /**
   * Set only by openBrokerage, so only the tests that call it may use them.
   */
  Account brokerage, acme;
  com.zaltaria.pelnovia.model.CurrencyType shares;

  /** An investment account holding one security, picked in the sidebar; its register. */
  private TxnRegister openBrokerage() throws Exception {
    brokerage = Account.makeAccount(book, Account.AccountType.INVESTMENT, book.getRootAccount());
    brokerage.setAccountName("Brokerage");
    brokerage.syncItem();
    // The 4 gives the shares four decimal places, so 100000 stands for 10 shares in the tests
    // above.
    shares = com.zaltaria.pelnovia.model.Legacy.makeCurrencyType(-1, "^ACME", "Acme",
        1.0, 4, "", "shares", "ACME", 20240101, com.zaltaria.pelnovia.model.CurrencyType.Type.SECURITY, book.getCurrencies());
    shares.syncItem();
    // The security account sits under the brokerage and is held in the share currency.
    acme = com.zaltaria.pelnovia.model.Legacy.makeAccount(book, "Acme", -1, Account.AccountType.SECURITY, shares, null, null, brokerage);
    acme.syncItem();
    // Selecting the brokerage replaces the frame's panel with the investment panel, whose register
    // is returned.
    onEdt(() -> frame.getMainPanel().selectAccount(brokerage));
    return ((com.pelnovia.apps.md.view.gui.InvestAccountDetailPanel) frame.getAccountPanel()).getRegister();
  }

  /** Fills the investment editor (a new transaction when txn is null) and records it. */
  private boolean investEntry(TxnRegister invest, AbstractTxn txn, com.zaltaria.pelnovia.model.InvestTxnType type,
      long numShares, long amount) throws Exception {
    // As in enter, the editor is driven on the event thread and recordEdits' answer comes back
    // through this holder.
    AtomicReference<Boolean> ok = new AtomicReference<>();
    onEdt(() -> {
      // A null txn makes a new unrecorded transaction on the brokerage account.
      invest.beginEditing(txn != null ? txn
          : ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", brokerage, "", "", -1, (byte) 40));
      // In row 0, column 1 is the transaction type, 4 the security, 6 the shares in the share
      // currency and 7 the amount in the account's currency.
      RegInvestTxnEditor ed = (RegInvestTxnEditor) invest.getTxnEditor();
      ((TxnPopupField) ed.getEditorField(0, 1)).setSelectedIndex(ed.getTxnTypeIndex(type));
      ((TxnAcctField) ed.getEditorField(0, 4)).setSelectedAccount(acme);
      ((TxnAmtField) ed.getEditorField(0, 6)).setAmount(shares, numShares);
      ((TxnAmtField) ed.getEditorField(0, 7)).setAmount(brokerage.getCurrencyType(), amount);
      ok.set(invest.recordEdits());
    });
    return ok.get();
  }

  @Test
  void tagsArePickedFromTheTagsListAndBatchChangesSetDateMemoAndTags() throws Exception {
    assertTrue(enter("", "Corner Grocer", groceries, 4500, "food", "weekly"));
    assertTrue(enter("", "Hardware shop", household, 4200, "diy", ""));
    // a third payment takes its tag from the tags field's list of the book's tags
    onEdt(() -> {
      reg.beginEditing(ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40));
      ((TxnTextField) reg.getTxnEditor().getEditorField(0, 2)).setText("Bakery");
      ((TxnAcctField) reg.getTxnEditor().getEditorField(0, 3)).setSelectedAccount(groceries);
      ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 800);
      ((TxnTagsField) reg.getTxnEditor().getEditorField(1, 3)).selectorButtonPressed();
    });
    @SuppressWarnings("unchecked")
    javax.swing.JList<String> tagList = (javax.swing.JList<String>) find(c -> c instanceof javax.swing.JList && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) != frame, 10000);
    onEdt(() -> {
      // The list holds the tags already in use, diy and food, sorted here so their order does not
      // matter.
      assertEquals(List.of("diy", "food"), sorted(tagList));
      int food = indexOf(tagList.getModel(), "food");
      tagList.setSelectedIndex(food);
      java.awt.Rectangle at = tagList.getCellBounds(food, food);
      // A click inside the food cell's bounds picks the tag, after which the payment is recorded
      // on the same event-thread run.
      tagList.dispatchEvent(new java.awt.event.MouseEvent(tagList, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, at.x + 2, at.y + 2, 1, false));
      assertTrue(reg.recordEdits());
    });
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      if (t instanceof ParentTxn && t.getDescription().equals("Bakery")) assertEquals(List.of("food"), ((ParentTxn) t).getSplit(0).getKeywords());
    }

    // All three payments are selected, so each batch change below applies to all of them.
    onEdt(reg::selectAllTransactions);
    // The tags batch change replaces each first split's tags with shop, as the final check shows.
    batchChange("table_column_tags", c -> c instanceof TxnTagsField, c -> ((TxnTagsField) c).setSelectedTags("shop"));
    // The memo dialog's field is matched as the first showing JTextField in a dialog.
    batchChange("memo", c -> c instanceof javax.swing.JTextField, c -> ((javax.swing.JTextField) c).setText("moved"));
    batchChange("table_column_date", c -> c instanceof com.pelnovia.awt.JDateField, c -> ((com.pelnovia.awt.JDateField) c).setDateInt(20240301));
    List<String> seen = new java.util.ArrayList<>();
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      if (t instanceof ParentTxn) {
        ParentTxn p = (ParentTxn) t;
        seen.add(p.getDescription() + " " + p.getDateInt() + " " + p.getMemo() + " " + p.getSplit(0).getKeywords());
      }
    }
    seen.sort(null);
    assertEquals(List.of("Bakery 20240301 moved [shop]", "Corner Grocer 20240301 moved [shop]",
        "Hardware shop 20240301 moved [shop]"), seen);
  }

  @Test
  void aBatchAmountFormulaThatFailsForALaterTransactionChangesNone() throws Exception {
    ParentTxn deposit = ParentTxn.makeParentTxn(book, 20240104, 20240104, 0, "", checking, "Refund", "", -1, (byte) 40);
    deposit.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(deposit, -4500, -4500, 1.0, groceries, "Refund", -1, (byte) 40));
    deposit.syncItem();
    // Both transactions are built directly. The deposit's -4500 split makes it worth +45.00 to
    // Checking, and the payment is worth -12.00.
    ParentTxn payment = ParentTxn.makeParentTxn(book, 20240106, 20240106, 0, "", checking, "Hardware shop", "", -1, (byte) 40);
    payment.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(payment, 1200, 1200, 1.0, household, "Hardware shop", -1, (byte) 40));
    payment.syncItem();
    onEdt(reg::selectAllTransactions);
    // "2x{value}" reads as 245.00 for the deposit but cannot be worked out for the payment's -12.00
    SwingUtilities.invokeLater(() -> new com.pelnovia.apps.md.view.gui.batch.BatchChangeAmount(gui, book, reg)
        .actionPerformed(new java.awt.event.ActionEvent(reg, 0, "table_column_amount")));
    Component formula = find(c -> c instanceof javax.swing.JTextField && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof javax.swing.JDialog, 10000);
    onEdt(() -> ((javax.swing.JTextField) formula).setText("2x{value}"));
    click("OK");
    List<String> seen = new java.util.ArrayList<>();
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      if (t instanceof ParentTxn) seen.add(t.getDescription() + " " + t.getValue());
    }
    seen.sort(null);
    // The formula fails on the payment, so neither transaction changes. The deposit still shows
    // 4500 and the payment -1200.
    assertEquals(List.of("Hardware shop -1200", "Refund 4500"), seen);
  }

  @Test
  void aBatchAmountFormulaOverAccountsInTwoCurrenciesWorksInEachOnesOwn() throws Exception {
    // The wallet and trip accounts are in yen, so the second payment's 1500 is 1,500 yen.
    CurrencyType yen = book.getCurrencies().getCurrencyByIDString("JPY"); // no decimal places
    Account wallet = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    wallet.setAccountName("Wallet");
    wallet.setCurrencyType(yen);
    wallet.syncItem();
    Account trip = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    trip.setAccountName("Trip");
    trip.setCurrencyType(yen);
    trip.syncItem();
    ParentTxn payment = ParentTxn.makeParentTxn(book, 20240110, 20240110, 0, "", checking, "Hardware shop", "", -1, (byte) 40);
    payment.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(payment, 1200, 1200, 1.0, household, "Hardware shop", -1, (byte) 40));
    payment.syncItem();
    ParentTxn ryokan = ParentTxn.makeParentTxn(book, 20240110, 20240110, 0, "", wallet, "Ryokan", "", -1, (byte) 40);
    ryokan.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(ryokan, 1500, 1500, 1.0, trip, "Ryokan", -1, (byte) 40));
    ryokan.syncItem();
    // Edit > Advanced Search for that day; both payments are selected in the results and negated
    SwingUtilities.invokeLater(() -> frame.mainMenu.editAdvancedFindAction.actionPerformed(
        new java.awt.event.ActionEvent(frame.mainMenu.editAdvancedFindAction, 0, "advanced_search")));
    com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel config = (com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel)
        find(c -> c instanceof com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel && c.isShowing(), 10000);
    // A single-day range picks up both payments, whatever their accounts.
    onEdt(() -> config.setCustomDates(20240110, 20240110));
    click("Search");
    TxnRegister results = ((com.pelnovia.apps.md.view.gui.TxnSearchWindow) SwingUtilities.getWindowAncestor(config)).getRegister();
    // Both results are selected at once; true means the selection took.
    onEdt(() -> assertTrue(results.setSelectedTransactions(new AbstractTxn[] {payment, ryokan})));
    SwingUtilities.invokeLater(() -> new com.pelnovia.apps.md.view.gui.batch.BatchChangeAmount(gui, book, results)
        .actionPerformed(new java.awt.event.ActionEvent(results, 0, "table_column_amount")));
    Component formula = find(c -> c instanceof javax.swing.JTextField && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof javax.swing.JDialog, 10000);
    onEdt(() -> ((javax.swing.JTextField) formula).setText("{value} * -1"));
    click("OK");
    // Each value is negated in its own currency: -1200 becomes 1200 dollars-and-cents and -1500
    // becomes 1500 yen, with no conversion between them.
    assertEquals(1200, payment.getValue()); // 12.00 dollars
    assertEquals(1500, ryokan.getValue()); // 1,500 yen
  }

  private static List<String> sorted(javax.swing.JList<String> list) {
    // Copies the model's entries into a list and sorts it, so checks do not depend on the
    // displayed order.
    List<String> items = new java.util.ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
    items.sort(null);
    return items;
  }


  /** Register > batch change: the dialog's field gets the new value, then OK. */
  private void batchChange(String field, Predicate<Component> isField, java.util.function.Consumer<Component> fill) throws Exception {
    // Opens the batch dialog for the named column on reg's selection. The dialog's field is
    // matched by type inside a JDialog, filled on the event thread and confirmed with OK.
    SwingUtilities.invokeLater(() -> new com.pelnovia.apps.md.view.gui.batch.BatchChangeAction(gui, book, reg, field)
        .actionPerformed(new java.awt.event.ActionEvent(reg, 0, field)));
    Component c = find(x -> isField.test(x) && x.isShowing() && SwingUtilities.getWindowAncestor(x) instanceof javax.swing.JDialog, 10000);
    onEdt(() -> fill.accept(c));
    click("OK");
  }

  @Test
  void loanPaymentReminderIsRecordedFromTheUpcomingList() throws Exception {
    Account loan = Account.makeAccount(book, Account.AccountType.LOAN, book.getRootAccount());
    loan.setAccountName("Car loan");
    // The loan starts at -10,000.00, a debt.
    loan.setStartBalance(-1000000);
    loan.syncItem();
    int today = com.zaltaria.util.DateUtil.getStrippedDateInt();
    // The payment template has a single 300.00 split labelled Principal going to the loan; the
    // reminder is due today.
    ParentTxn payment = ParentTxn.makeParentTxn(book, 0, 0, 0, "", checking, "Car loan", "", -1, (byte) 40);
    payment.addSplit(com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(payment, 30000, 30000, 1.0, loan, "Principal", -1, (byte) 40));
    com.zaltaria.pelnovia.model.Reminder r = com.zaltaria.pelnovia.model.Legacy.makeTransactionReminder(book, -1L, "Car payment",
        today, 0, -1, null, 0, null, 0, false, payment);
    r.setLoan(true);
    r.syncItem();
    SwingUtilities.invokeLater(() -> gui.showUpcomingReminders(frame));
    Component row = find(c -> c instanceof com.pelnovia.awt.JLinkLabel && c.isShowing()
        && ((com.pelnovia.awt.JLinkLabel) c).getText().contains("Car payment"), 10000);
    Window upcoming = SwingUtilities.getWindowAncestor(row);
    onEdt(() -> {
      row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
      row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    });
    click("Record Transaction"); // in the loan payment window
    onEdt(upcoming::dispose);
    book.refreshAccountBalances();
    assertTrue(checking.getBalance() < 0, "paid from checking");
    // Whatever left Checking reduces the debt. For example, if -30000 left Checking, the loan goes
    // from -1000000 to -970000.
    assertEquals(-1000000 - checking.getBalance(), loan.getBalance(), "what left checking went to the loan");
    // Recording the payment marks today's occurrence as acknowledged.
    assertEquals(today, r.getDateAcknowledgedInt());
  }

  @Test
  void generalReminderIsCreatedAndAcknowledgedFromTheUpcomingList() throws Exception {
    SwingUtilities.invokeLater(() -> com.pelnovia.apps.md.view.gui.EditRemindersWindow.addBasicReminder(gui, frame, book.getReminders()));
    javax.swing.JTextField desc = (javax.swing.JTextField) find(c -> c instanceof javax.swing.JTextField && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof com.pelnovia.apps.md.view.gui.BasicReminderInfoWindow, 10000);
    onEdt(() -> desc.setText("Call the bank"));
    click("OK");
    // Exactly one reminder exists after OK, and it has the description typed in.
    assertEquals(List.of("Call the bank"), book.getReminders().getAllReminders().stream().map(r -> r.getDescription()).toList());
    SwingUtilities.invokeLater(() -> gui.showUpcomingReminders(frame));
    Component row = find(c -> c instanceof com.pelnovia.awt.JLinkLabel && c.isShowing()
        && ((com.pelnovia.awt.JLinkLabel) c).getText().contains("Call the bank"), 10000);
    Window upcoming = SwingUtilities.getWindowAncestor(row);
    onEdt(() -> {
      row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
      row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    });
    click("Acknowledge");
    onEdt(upcoming::dispose);
    // Acknowledging the only reminder leaves nothing overdue.
    assertTrue(book.getReminders().getOverdueItems(java.util.Calendar.getInstance()).isEmpty());
  }

  @Test
  void anAddressNameOfferedForOneTransactionIsNotPutOnTheNext() throws Exception {
    com.zaltaria.pelnovia.model.AddressBookEntry acme = new com.zaltaria.pelnovia.model.AddressBookEntry(book);
    acme.setName("Acme Hardware");
    book.getAddresses().addEntry(acme);
    ParentTxn grocer = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "", checking, "Corner Grocer", "", -1, (byte) 40);
    ParentTxn market = ParentTxn.makeParentTxn(book, 20240106, 20240106, 0, "", checking, "Market", "", -1, (byte) 40);
    AtomicReference<String> payee = new AtomicReference<>();
    onEdt(() -> {
      // The editor is built directly, outside the register, with its container account and a first
      // transaction whose payee is Corner Grocer.
      com.pelnovia.apps.md.view.gui.TxnEditor ed = new com.pelnovia.apps.md.view.gui.TxnEditor(gui, book);
      ed.setContainerAccount(checking);
      ed.setCurrentTransaction(grocer);
      javax.swing.JTextField payeeField = (javax.swing.JTextField) search(ed,
          c -> c instanceof javax.swing.JTextField f && "Corner Grocer".equals(f.getText()));
      ed.findAutoCompletions(payeeField, "Acm"); // typing offers the address-book name
      ed.setCurrentTransaction(market);          // the user moves on to another transaction
      ed.focusLost(new java.awt.event.FocusEvent(payeeField, java.awt.event.FocusEvent.FOCUS_LOST));
      payee.set(payeeField.getText());
    });
    // The name offered while typing for the first transaction is not written into the second one
    // when focus leaves the field.
    assertEquals("Market", payee.get());
  }

  // ---- finding and pressing the program's windows' buttons

  static void onEdt(Runnable r) throws Exception {
    // Runs the step directly when already on the event thread, because invokeAndWait may not be
    // called from that thread.
    if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeAndWait(r);
  }

  /** Runs the step on the event thread, pressing the named button of each dialog it opens. */
  static <T> T pressing(String button, java.util.concurrent.Callable<T> step) throws Exception {
    // The step runs on the event thread through invokeLater so that this thread stays free to
    // watch for dialogs while the step waits on them.
    java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(step);
    SwingUtilities.invokeLater(task);
    while (!task.isDone()) {
      // Each pass looks for the button for up to 100 ms; the loop ends when the step finishes,
      // even if no dialog appeared.
      Component b = find(c -> c instanceof AbstractButton && c.isShowing() && button.equals(((AbstractButton) c).getText()), 100);
      if (b != null) {
        SwingUtilities.invokeLater(((AbstractButton) b)::doClick);
        // The pause gives the dialog time to close, so the same dialog is not pressed twice on the
        // next pass.
        Thread.sleep(300);
      }
    }
    // Returns the step's result. An exception from the step comes back here wrapped in an
    // ExecutionException.
    return task.get();
  }

  /** Clicks the showing, enabled button with this text once it appears. */
  static void click(String text) throws Exception {
    // Waits up to 10 seconds. Requiring an enabled button skips greyed-out copies of the same
    // label.
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && text.equals(((AbstractButton) c).getText()), 10000);
    assertNotNull(b, "button " + text);
    // invokeAndWait is used so the click has run before this method returns.
    SwingUtilities.invokeAndWait(b::doClick);
    // The empty call returns only after the events queued before it have run.
    SwingUtilities.invokeAndWait(() -> {}); // what the dialog's caller does next
  }

  static Component find(Predicate<Component> check, long timeoutMillis) throws Exception {
    // The do-while searches at least once, so a timeout of 0 makes one pass.
    long end = System.currentTimeMillis() + timeoutMillis;
    do {
      AtomicReference<Component> found = new AtomicReference<>();
      // The search runs on the event thread so the window tree does not change during it. Windows
      // in others are skipped, and the first match in window order wins.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (others.contains(w)) continue;
          Component c = search(w, check);
          if (c != null) { found.set(c); return; }
        }
      });
      if (found.get() != null) return found.get();
      // Polls every 100 ms until the deadline, then returns null.
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  private static Component search(Component c, Predicate<Component> check) {
    // Depth-first, checking the component before its children, so a matching container is returned
    // ahead of anything inside it.
    if (check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = search(child, check);
        if (r != null) return r;
      }
    }
    return null;
  }
}
