/*
 * Builds a book with one 150.00 food payment on the first day of the current month and a monthly
 * budget of 300.00 for food in that month, then runs BudgetBarModel over them and expects one bar
 * at half. The model takes a resource provider, supplied here by a dynamic proxy over a plain
 * Resources object. Settings name the budget by key and pick this month; then setData,
 * setBudgetBarSettings, rebuildData and recalculate run in that order before the bars are read.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The home page's budget bars: this month's spending in a category against its budget. */
class BudgetBarsJobsTest {

  @TempDir Path tmp;

  @Test
  void barShowsSpendingAsShareOfTheMonthsBudget() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Bars.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = account(book, "Checking", Account.AccountType.BANK);
    Account food = account(book, "Food", Account.AccountType.EXPENSE);
    // Dated from today's month start so "this_month" always takes in the payment, whatever the run
    // date.
    int monthStart = PeriodType.MONTH.getFirstDayInPeriod(DateUtil.getStrippedDateInt());
    ParentTxn txn = ParentTxn.makeParentTxn(book, monthStart, monthStart, 0, "", checking, "Market", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 15000, 15000, 1.0, food, "Market", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();

    Budget budget = new Budget(book);
    budget.setName("Household");
    budget.setPeriodType(PeriodType.MONTH);
    budget.syncItem();
    book.getBudgets().addBudget(budget);
    // The budgeted amount is set for the same month the payment falls in.
    budget.getItemList().setBudgetedAmount(food, 30000, new BudgetPeriod(monthStart, PeriodType.MONTH));

    BudgetBarSettings settings = new BudgetBarSettings(null, false);
    settings.setBudgetKey(budget.getKey());
    settings.setDateRangeOption("this_month");
    Resources resources = new Resources();
    // The proxy answers getStr, getResources and strings from the Resources object; every other
    // method of the interface returns null.
    BudgetBarModel bars = new BudgetBarModel((MDResourceProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MDResourceProvider.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getStr" -> resources.getStr((String) args[0]);
          case "getResources" -> resources;
          case "strings" -> resources.strings();
          default -> null;
        }));
    bars.setData(book);
    bars.setBudgetBarSettings(settings);
    // Bars are built for Food's UUID alone, hence the single bar checked below.
    bars.rebuildData(List.of(food.getUUID()));
    bars.recalculate();

    assertEquals(1, bars.getBarList().size());
    assertEquals(food, bars.getBarList().get(0).getCategoryAccount());
    // 150.00 spent of 300.00 budgeted is 0.5.
    assertEquals(0.5, bars.getBarList().get(0).getPercentage(), 0.0001);
  }

  private static Account account(AccountBook book, String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }
}
