package com.pelnovia.apps.md.view.gui.txnreg;

// Drives the register as
// BankAcctPanel does: a TxnRegister over one account's transactions, its parent-transaction editor,
// recordEdits; the unregistered install's 100-transaction limit stays in force (the test starts at 99).

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDUndoManager;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterJobsTest {

  @TempDir Path tmp;
  PelnoviaGUI gui;
  AccountBook book;
  Account checking, groceries, savings;
  TxnRegister reg;

  @BeforeEach
  void setUp() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the register needs a display (run under xvfb-run)");
    Main main = new Main();
    main.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    gui = new PelnoviaGUI(main);
    book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Reg.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    book.setUndoManager(new MDUndoManager(gui)); // as the main window does when a file opens
    checking = account("Checking", Account.AccountType.BANK);
    savings = account("Savings", Account.AccountType.BANK);
    groceries = account("Groceries", Account.AccountType.EXPENSE);
    TxnRegisterType regType = new TxnRegisterType(gui);
    regType.setColumnIDsForAcct(checking);
    reg = new TxnRegister(gui, book, regType);
    reg.setTxnSearch(new TxnSearch() {
      public boolean matches(Txn txn) { return txn.getAccount() == checking; }
      public boolean matchesAll() { return false; }
    }, TxnRegister.allTxnFilter);
    book.getLocalStorage().put("newtxncount", 99); // tests begin behind the demo limit
  }

  private Account account(String name, Account.AccountType type) {
    Account a = Account.makeAccount(book, type, book.getRootAccount());
    a.setAccountName(name);
    a.syncItem();
    return a;
  }

  /** Enters a payment in the register's editor the way the user fills its fields, then records it. */
  private boolean enter(String checkNum, String payee, Account category, long payment, String memo) {
    ParentTxn t = ParentTxn.makeParentTxn(book, 20240105, 20240105, System.currentTimeMillis(), "", checking, "", "", -1, (byte) 40);
    reg.beginEditing(t);
    RegTxnEditor ed = reg.getTxnEditor();
    ((TxnTextField) ed.getEditorField(0, 1)).setText(checkNum);
    ((TxnTextField) ed.getEditorField(0, 2)).setText(payee);
    ((TxnAcctField) ed.getEditorField(0, 3)).setSelectedAccount(category);
    ((TxnAmtField) ed.getEditorField(0, 5)).setAmount(checking.getCurrencyType(), payment);
    ((TxnTextField) ed.getEditorField(1, 2)).setText(memo);
    return reg.recordEdits();
  }

  @Test
  void paymentIsEnteredAndEditedInTheRegister() {
    assertTrue(enter("101", "Corner Grocer", groceries, 4500, "weekly"));
    book.refreshAccountBalances();
    assertEquals(-4500, checking.getBalance());
    assertEquals(4500, groceries.getBalance());
    ParentTxn saved = (ParentTxn) reg.getTxnModel().getTxnAt(0);
    assertEquals("101", saved.getCheckNumber());
    assertEquals("weekly", saved.getMemo());

    reg.beginEditing(saved);
    ((TxnAmtField) reg.getTxnEditor().getEditorField(0, 5)).setAmount(checking.getCurrencyType(), 5000);
    assertTrue(reg.recordEdits());
    book.refreshAccountBalances();
    assertEquals(-5000, checking.getBalance());
  }

  @Test
  void transferSidesStayEqual() {
    assertTrue(enter("", "To savings", savings, 20000, ""));
    book.refreshAccountBalances();
    assertEquals(-20000, checking.getBalance());
    assertEquals(20000, savings.getBalance());
  }

  @Test
  void theHundredthNewTransactionIsTheLastAnUnregisteredInstallMayEnter() {
    assertFalse(gui.getMain().isRegistered());
    assertTrue(enter("", "One", groceries, 100, ""));
    assertEquals(100, book.getLocalStorage().getInt("newtxncount", 0));
    assertFalse(enter("", "Two", groceries, 100, ""));
  }
}
