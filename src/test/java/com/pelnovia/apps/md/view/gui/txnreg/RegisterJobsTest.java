package com.pelnovia.apps.md.view.gui.txnreg;

// The register jobs from the program's start: the book is opened by Main as the program opens its
// last file, its bank account is selected in the main window, and the jobs run through that
// window's BankAcctPanel, its TxnRegister and menu actions. The unregistered install's
// 100-transaction limit stays in force (the tests start at 99).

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
import org.junit.jupiter.api.io.TempDir;

class RegisterJobsTest {

  @TempDir Path tmp;
  PelnoviaGUI gui;
  MainFrame frame;
  AccountBook book;
  Account checking, groceries, savings, household;
  TxnRegister reg;

  @BeforeEach
  void startWithBook() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the register needs a display (run under xvfb-run)");
    Main main = new Main();
    main.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    main.getPreferences().setSetting("gen.has_accpt_license", true); // accepted at an earlier start
    main.getPreferences().setSetting("updater.check_version_at_startup", false);
    File folder = new File(tmp.toFile(), "Reg.pelnovia");
    AccountBookWrapper made = AccountBookWrapper.createWrapperForNewFolder(folder);
    made.loadLocalStorage(null);
    made.getBook().initializeNewEmptyAccounts("USD");
    for (String[] a : new String[][] {{"Checking", "BANK"}, {"Savings", "BANK"}, {"Groceries", "EXPENSE"}, {"Household", "EXPENSE"}}) {
      Account acct = Account.makeAccount(made.getBook(), Account.AccountType.valueOf(a[1]), made.getBook().getRootAccount());
      acct.setAccountName(a[0]);
      acct.syncItem();
    }
    made.getBook().getLocalStorage().put("newtxncount", 99); // tests begin behind the demo limit
    made.getBook().getLocalStorage().save();
    assertTrue(made.getBook().save());
    main.setInitialFile(folder);
    main.startApplication();
    gui = (PelnoviaGUI) main.getUI();
    book = main.getCurrentAccountBook();
    checking = book.getRootAccount().getAccountByName("Checking");
    savings = book.getRootAccount().getAccountByName("Savings");
    groceries = book.getRootAccount().getAccountByName("Groceries");
    household = book.getRootAccount().getAccountByName("Household");
    onEdt(() -> gui.selectAccount(checking));
    frame = gui.getFirstMainFrame();
    reg = ((BankAcctPanel) frame.getAccountPanel()).getRegister();
  }

  @AfterEach
  void closeWindows() throws Exception {
    onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  /** Enters a payment in the register's editor the way the user fills its fields, then records it. */
  private boolean enter(String checkNum, String payee, Account category, long payment, String tags, String memo)
      throws Exception {
    AtomicReference<Boolean> ok = new AtomicReference<>();
    onEdt(() -> {
      ParentTxn t = ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40);
      reg.beginEditing(t);
      RegTxnEditor ed = reg.getTxnEditor();
      ((TxnTextField) ed.getEditorField(0, 1)).setText(checkNum);
      ((TxnTextField) ed.getEditorField(0, 2)).setText(payee);
      ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(category);
      ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
      ((TxnTextField) ed.getEditorField(1, 2)).setText(memo);
      ((TxnTagsField) ed.getEditorField(1, 3)).setSelectedTags(tags);
      ok.set(reg.recordEdits());
    });
    return ok.get();
  }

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
  void paymentIsEnteredEditedAndDeletedInTheRegister() throws Exception {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "food, weekly", "weekly shop"));
    book.refreshAccountBalances();
    assertEquals(-4500, checking.getBalance());
    assertEquals(4500, groceries.getBalance());
    ParentTxn saved = (ParentTxn) reg.getTxnModel().getTxnAt(0);
    assertEquals("101", saved.getCheckNumber());
    assertEquals("Corner Grocer", saved.getDescription());
    assertEquals("weekly shop", saved.getMemo());
    assertEquals(List.of("food", "weekly"), saved.getSplit(0).getKeywords()); // the category line holds them

    assertTrue(changeAmount(saved, 5000));
    book.refreshAccountBalances();
    assertEquals(-5000, checking.getBalance());

    onEdt(() -> reg.setSelectedTransaction(saved));
    SwingUtilities.invokeLater(reg::deleteSelectedTxns);
    click("Yes"); // the register asks before it deletes
    onEdt(() -> {});
    book.refreshAccountBalances();
    assertEquals(0, checking.getBalance());
    assertEquals(0, reg.getTxnModel().getSize());
  }

  @Test
  void transferSidesStayEqual() throws Exception {
    assertTrue(enter("", "To savings", savings, 20000, "", ""));
    book.refreshAccountBalances();
    assertEquals(-20000, checking.getBalance());
    assertEquals(20000, savings.getBalance());
  }

  @Test
  void theHundredthNewTransactionIsTheLastAnUnregisteredInstallMayEnterButEditsGoOn() throws Exception {
    assertFalse(gui.getMain().isRegistered());
    assertTrue(enter("", "One", groceries, 100, "", ""));
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
    SwingUtilities.invokeLater(() -> {});
    Thread refused = new Thread(() -> { try { click("OK"); } catch (Exception e) { } });
    refused.start(); // the limit message
    assertFalse(enter("", "Two", groceries, 100, "", ""));
    refused.join();
    onEdt(reg::cancelEdits);
    assertTrue(changeAmount(reg.getTxnModel().getTxnAt(0), 300), "an existing transaction may still be edited");
    book.refreshAccountBalances();
    assertEquals(-300, checking.getBalance());
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
  }

  @Test
  void splitTransactionAcrossTwoCategories() throws Exception {
    onEdt(() -> {
      reg.beginEditing(ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40));
      ((TxnTextField) reg.getTxnEditor().getEditorField(0, 2)).setText("Market");
      ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 10000);
    });
    RegParentTxnEditor ed = (RegParentTxnEditor) reg.getTxnEditor();
    SwingUtilities.invokeLater(ed::editSplits); // the split button opens the splits window
    TxnRegister splits = (TxnRegister) find(c -> c instanceof TxnRegister && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof SplitsWindow, 10000);
    assertNotNull(splits);
    onEdt(() -> {
      ((TxnAcctField) splits.getTxnEditor().getEditorField(0, 1)).setSelectedAccount(groceries);
      ((TxnAmtField) splits.getTxnEditor().getEditorField(0, 2)).setAmount(checking.getCurrencyType(), 6000);
    });
    click("New Split"); // the new line takes the remainder, 40.00
    onEdt(() -> ((TxnAcctField) splits.getTxnEditor().getEditorField(0, 1)).setSelectedAccount(household));
    click("Done");
    onEdt(() -> assertTrue(reg.recordEdits()));
    book.refreshAccountBalances();
    assertEquals(-10000, checking.getBalance());
    assertEquals(6000, groceries.getBalance());
    assertEquals(4000, household.getBalance());
    assertEquals(2, ((ParentTxn) reg.getTxnModel().getTxnAt(0)).getSplitCount());
  }

  // ---- finding and pressing the program's windows' buttons

  static void onEdt(Runnable r) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeAndWait(r);
  }

  /** Clicks the showing, enabled button with this text once it appears. */
  static void click(String text) throws Exception {
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && text.equals(((AbstractButton) c).getText()), 10000);
    assertNotNull(b, "button " + text);
    SwingUtilities.invokeAndWait(b::doClick);
  }

  static Component find(Predicate<Component> check, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    do {
      AtomicReference<Component> found = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          Component c = search(w, check);
          if (c != null) { found.set(c); return; }
        }
      });
      if (found.get() != null) return found.get();
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  private static Component search(Component c, Predicate<Component> check) {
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
