/*
 * Builds an account book in a temporary folder with file storage and a newly generated local
 * cipher key, adds a few accounts, and checks which accounts CategorySuggestion returns for typed
 * text under a custom account filter.
 */
package com.pelnovia.apps.md.controller.suggestion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The category chooser's suggestions for typed text. */
class CategorySuggestionTest {

  @TempDir Path tmp;

  @Test
  void typedTextFindsTheFilteredAccountsByFullName() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "S.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account food = add(book, book.getRootAccount(), "Food", Account.AccountType.EXPENSE);
    add(book, food, "Groceries", Account.AccountType.EXPENSE);
    add(book, book.getRootAccount(), "Seafood Market", Account.AccountType.BANK);
    add(book, book.getRootAccount(), "Foodstamps", Account.AccountType.INCOME);

    // Only expense and income accounts pass the filter, and each is shown by its full
    // colon-separated name, such as Food:Groceries.
    AcctFilter categories = new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getAccountType() == Account.AccountType.EXPENSE || acct.getAccountType() == Account.AccountType.INCOME;
      }
      public String format(Account acct) { return acct.getFullAccountName(); }
    };
    // FOOD is typed in upper case but still finds Food, Food:Groceries through its full name, and
    // Foodstamps; Seafood Market also contains the text, but it is a bank account, so the filter
    // drops it.
    List<String> found = new CategorySuggestion(book, categories).findMatches("FOOD").stream()
        .map(Account::getFullAccountName).collect(Collectors.toList());
    // the bank account is filtered out; expenses come before incomes
    assertEquals(List.of("Food", "Food:Groceries", "Foodstamps"), found);
  }

  /**
   * Makes an account of the given type under the parent, names it and commits it with syncItem
   * before returning it.
   */
  private static Account add(AccountBook book, Account parent, String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, parent);
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }
}
