/*
 * Builds a fresh book in a temporary folder with one bank, one security and one expense account
 * under the root, then checks the two list kinds of AccountListType against them. For each kind it
 * checks two things: the array of types offered for new accounts, and the filter of accounts
 * shown, whose matches method is tried on each made account and on the root. Storage is reloaded
 * and attached before the empty accounts are initialized, the same setup order each book-building
 * test in these files uses.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account types the account and category lists offer to create, and the accounts they show. */
class AccountListTypeTest {

  /**
   * JUnit supplies a new temporary directory for each test, so the book folder never meets one
   * from an earlier run.
   */
  @TempDir Path tmp;

  @Test
  void accountListsOfferAccountsAndCategoryListsOfferCategories() throws Exception {
    // The book folder is only named here; mkdirs on the next line creates it before storage is
    // built on it.
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Lists.pelnovia"));
    book.getRootFolder().mkdirs();
    // A new main key is generated on each run, so no key is shared between runs.
    AccountBookFileStorage files = new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD)));
    AccountBookStorage storage = new AccountBookStorage(book, files);
    storage.reload();
    book.setLocalStorage(storage);
    // Gives the book its root account, with USD as the currency code; each account below is made
    // directly under that root.
    book.initializeNewEmptyAccounts("USD");
    Account root = book.getRootAccount();
    Account bank = Account.makeAccount(book, Account.AccountType.BANK, root);
    Account security = Account.makeAccount(book, Account.AccountType.SECURITY, root);
    Account food = Account.makeAccount(book, Account.AccountType.EXPENSE, root);

    // Turned into a List so contains can be used on the returned array.
    List<Account.AccountType> forAccounts = Arrays.asList(AccountListType.accounts.getNewAccountTypesArray());
    assertTrue(forAccounts.contains(Account.AccountType.BANK));
    assertFalse(forAccounts.contains(Account.AccountType.EXPENSE));
    // securities are listed with the accounts but made through their investment account
    assertFalse(forAccounts.contains(Account.AccountType.SECURITY));
    // SECURITY is not offered for creation but still passes the accounts list's shown filter, so
    // the two sets of one list kind differ.
    assertTrue(AccountListType.accounts.getAccountTypesToShow().matches(security));
    assertTrue(AccountListType.accounts.getAccountTypesToShow().matches(bank));
    assertFalse(AccountListType.accounts.getAccountTypesToShow().matches(food));
    // The root account itself is kept out of the accounts list.
    assertFalse(AccountListType.accounts.getAccountTypesToShow().matches(root));

    // Compared with equals, so the categories list must offer exactly these two types and in this
    // order.
    assertEquals(Arrays.asList(Account.AccountType.INCOME, Account.AccountType.EXPENSE),
        Arrays.asList(AccountListType.categories.getNewAccountTypesArray()));
    assertTrue(AccountListType.categories.getAccountTypesToShow().matches(food));
    assertFalse(AccountListType.categories.getAccountTypesToShow().matches(bank));
  }
}
