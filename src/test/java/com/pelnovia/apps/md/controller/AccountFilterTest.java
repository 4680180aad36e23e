/*
 * Loads a new file's starter accounts into a book and checks that an AccountFilter's choice
 * survives being written as collapsed IDs and read back. Whole types become negated codes, and
 * excluding one account of a whole type splits it into single IDs. Choosing every account of a
 * type collapses it into the type again. newFilter gives each case a filter over bank and expense
 * accounts, with a full list and an empty choice.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.resources.InitialAccountsLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The account choice of reports and graphs, kept as IDs with whole types collapsed, on a new file's starter accounts. */
class AccountFilterTest {

  @Test
  void choiceRoundTripsThroughCollapsedIds() throws Exception {
    AccountBook book = AccountBook.fakeAccountBook();
    CurrencyTable currencies = CurrencyUtil.createDefaultTable(book, "USD");
    assertNotNull(currencies.getCurrencyByIDString("EUR"));
    StreamTable template = new StreamTable();
    try (InputStream in = getClass().getResourceAsStream("/com/pelnovia/apps/md/view/resources/default_home.accts")) {
      template.readFrom(in);
    }
    InitialAccountsLoader.readAccountsFromTable(book, MDStrings.getSingleton(), currencies, null,
        (StreamVector) ((StreamTable) template.get("root")).get("sub_accounts"), currencies.getBaseType());
    Account checking = book.getRootAccount().getAccountByName("Checking");
    Account savings = book.getRootAccount().getAccountByName("Savings");
    Account groceries = book.getRootAccount().getAccountByName("Groceries");

    AccountFilter filter = newFilter(book);
    filter.includeAllOfType(Account.AccountType.BANK);
    filter.include(groceries);
    // Type IDs are listed before single accounts, so the bank type leads as -1000.
    assertEquals(List.of("-1000", groceries.getUUID()), new ArrayList<>(filter.getAllIncludedCollapsed()));
    filter.exclude(savings);
    // Excluding Savings drops the bank type and stores the other bank accounts one by one;
    // Checking is the only one left, followed by the single expense choice.
    assertEquals(List.of(checking.getUUID(), groceries.getUUID()), new ArrayList<>(filter.getAllIncludedCollapsed()));

    // without a list, the type's other accounts are still stored one by one
    AccountFilter unlisted = new AccountFilter("all_accounts");
    unlisted.addAllowedType(Account.AccountType.BANK);
    // With no full list set, exclude builds one from the account's book to find the type's other
    // accounts.
    unlisted.exclude(savings);
    assertEquals(List.of(checking.getUUID()), new ArrayList<>(unlisted.getAllIncludedCollapsed()));

    AccountFilter restored = newFilter(book);
    restored.addIncludedAccounts(book, filter.getAllIncludedCollapsed().toArray(new String[0]));
    assertEquals(List.of(checking, groceries), restored.buildIncludedAccountList(book));
    assertFalse(restored.isAllAccounts());

    restored.include(savings);
    restored.includeAllOfType(Account.AccountType.EXPENSE);
    // Savings plus Checking is every bank account, so the bank type collapses back to -1000. The
    // expense type follows because EnumSet iterates in enum order.
    assertEquals(List.of("-1000", "-6000"), new ArrayList<>(restored.getAllIncludedCollapsed()));
    assertTrue(restored.isAllAccounts());
    // Both offered types are chosen whole, so a false result here can only come from Salary's type
    // not being offered.
    assertFalse(restored.filter(book.getRootAccount().getAccountByName("Salary")));
  }

  private static AccountFilter newFilter(AccountBook book) {
    AccountFilter filter = new AccountFilter("all_accounts");
    filter.addAllowedType(Account.AccountType.BANK);
    filter.addAllowedType(Account.AccountType.EXPENSE);
    filter.setFullList(new FullAccountList(book, filter, true));
    // addAllowedType also chose each type, so reset is needed to start from an empty choice.
    assertTrue(filter.isAllAccounts()); // a new filter chooses everything it offers
    filter.reset();
    return filter;
  }
}
