/*
 * Creates an encrypted data folder and fills a new book with accounts of every creatable type, a
 * split purchase, a transfer, a reminder, a budget and EUR rates. It checks the balances and
 * saves. A second book over the same folder and key loads the data and compacts it into the trunk
 * file. A third book loads from that file and has to match the first in accounts, balances,
 * cleared balances, types, reminder, budget and rates.
 */
package com.zaltaria.pelnovia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import java.io.File;
import java.nio.file.Path;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A data folder is created, filled, saved and opened again with the same balances, reminders, budgets and rates. */
class BookCycleTest {

  /**
   * JUnit gives each run a fresh folder, so the book folder always starts empty.
   */
  @TempDir Path tmp;

  /** The book over its encrypted safe folder, as AccountBookWrapper joins them. */
  static AccountBook bookOver(File folder, SecretKey key) throws Exception {
    // Reopening requires the same folder and the same key. The storage is reloaded before the book
    // is given it.
    AccountBook book = AccountBook.accountBookForFolder(folder);
    book.getRootFolder().mkdirs();
    AccountBookFileStorage files = new AccountBookFileStorage(book, "", false, new LocalStorageCipher(key));
    AccountBookStorage storage = new AccountBookStorage(book, files);
    storage.reload();
    book.setLocalStorage(storage);
    return book;
  }

  /**
   * The start balance is in the currency's smallest unit, so 100000 is 1000.00.
   */
  static Account account(AccountBook book, String name, Account.AccountType type, long startBalance) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.setStartBalance(startBalance);
    acct.syncItem();
    return acct;
  }

  static ParentTxn txn(AccountBook book, int date, Account from, String desc, byte status) {
    return ParentTxn.makeParentTxn(book, date, date, 0, "", from, desc, "", -1, status);
  }

  /**
   * The split copies the parent's description and status and is added to the parent, but the
   * parent is not synced here; the caller calls syncItem once all splits are added.
   */
  static SplitTxn split(ParentTxn parent, long amount, Account to) {
    SplitTxn s = SplitTxn.makeSplitTxn(parent, amount, amount, 1.0, to, parent.getDescription(), -1, parent.getStatus());
    parent.addSplit(s);
    return s;
  }

  @Test
  void savedBookReopensWithTheSameBalances() throws Exception {
    File folder = new File(tmp.toFile(), "Home.pelnovia");
    SecretKey key = LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD);
    AccountBook book = bookOver(folder, key);
    book.initializeNewEmptyAccounts("USD");

    Account checking = account(book, "Checking", Account.AccountType.BANK, 100000);
    Account savings = account(book, "Savings", Account.AccountType.BANK, 0);
    Account food = account(book, "Food", Account.AccountType.EXPENSE, 0);
    Account home = account(book, "Household", Account.AccountType.EXPENSE, 0);

    // One account of each type except ROOT and SECURITY, keyed by UUID, so the reopened book can
    // be checked type by type.
    java.util.Map<String, Account.AccountType> kinds = new java.util.HashMap<>();
    for (Account.AccountType type : Account.AccountType.values()) {
      if (type == Account.AccountType.ROOT || type == Account.AccountType.SECURITY) continue;
      kinds.put(account(book, "Kind " + type, type, 0).getUUID(), type);
    }

    // The purchase is cleared, with 3000 to Food and 2000 to Household. The transfer is
    // unreconciled, with 10000 to Savings.
    ParentTxn shopping = txn(book, 20240105, checking, "Market", AbstractTxn.STATUS_CLEARED);
    split(shopping, 3000, food);
    split(shopping, 2000, home);
    shopping.syncItem();
    ParentTxn transfer = txn(book, 20240110, checking, "To savings", AbstractTxn.STATUS_UNRECONCILED);
    split(transfer, 10000, savings);
    transfer.syncItem();

    Reminder rent = new Reminder(book);
    rent.setDescription("Rent");
    rent.setReminderType(Reminder.Type.TRANSACTION);
    rent.setInitialDateInt(20240101);
    rent.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[] {1});
    // duplicateAsNew gives the reminder its own copy of the purchase instead of sharing the saved
    // transaction.
    rent.setTransaction(shopping.duplicateAsNew());
    book.getReminders().addReminder(rent);

    Budget budget = new Budget(book);
    budget.setName("Household 2024");
    budget.setPeriodType(PeriodType.MONTH);
    book.getBudgets().addBudget(budget);

    CurrencyType eur = book.getCurrencies().getCurrencyByIDString("EUR");
    eur.setUserRate(0.8);
    // Adds a snapshot rate of 0.85 on a given day, synced on its own, while the user rate is 0.8.
    eur.setSnapshotInt(20240102, 0.85).syncItem();
    eur.syncItem();

    book.refreshAccountBalances();
    // The value is -(3000 + 2000) = -5000. Checking has 100000 - 5000 - 10000 = 85000, but its
    // cleared balance counts only the cleared purchase: 95000.
    assertEquals(-5000, shopping.getValue());
    assertEquals(100000 - 5000 - 10000, checking.getBalance());
    assertEquals(100000 - 5000, checking.getClearedBalance());
    assertEquals(3000, food.getBalance());
    assertEquals(10000, savings.getBalance());
    assertEquals(true, book.save());

    // the change journal is compacted into the trunk file, and the book opened from that
    AccountBook compacted = bookOver(folder, key);
    // The second book loads the saved changes, and saveTrunkFile writes them out as the trunk
    // file.
    compacted.doInitialLoad(true);
    compacted.saveTrunkFile();

    AccountBook reopened = bookOver(folder, key);
    reopened.doInitialLoad(true);
    // The third book is verified after loading and its balances are recomputed, so the comparisons
    // use fresh totals.
    reopened.performPostLoadVerification();
    reopened.refreshAccountBalances();
    assertEquals(book.getRootAccount().getUUID(), reopened.getRootAccount().getUUID(), "the new book's one root is kept");
    for (Account acct : new Account[] {checking, savings, food, home}) {
      Account again = (Account) reopened.getItemForID(acct.getUUID());
      assertNotNull(again, acct.getAccountName());
      assertEquals(acct.getAccountName(), again.getAccountName());
      assertEquals(acct.getBalance(), again.getBalance(), acct.getAccountName());
      assertEquals(acct.getClearedBalance(), again.getClearedBalance(), acct.getAccountName());
    }
    // Every extra account has to come back with the type it was created with.
    kinds.forEach((id, type) -> assertEquals(type, ((Account) reopened.getItemForID(id)).getAccountType()));
    assertEquals(1, reopened.getReminders().getAllReminders().size());
    assertEquals("Rent", reopened.getReminders().getAllReminders().get(0).getDescription());
    assertEquals("Household 2024", reopened.getBudgets().getAllBudgets().get(0).getName());
    CurrencyType eurAgain = reopened.getCurrencies().getCurrencyByIDString("EUR");
    assertEquals(0.8, eurAgain.getRelativeRate(), 1e-9);
    // Without a date the user rate of 0.8 is returned; a day after the snapshot gives the
    // snapshot's 0.85.
    assertEquals(0.85, eurAgain.getRelativeRate(20240103), 1e-9);
  }
}
