/*
 * Drives BudgetTableModel, BudgetStrategy and BudgetItem on small data: three food payments of
 * 120.00 and 80.00 in March 2024 and 50.00 in April. The first test enters a March amount through
 * the model, reads budget and actual for the current and next period, switches the view to year
 * and week to see the same amount rescaled, then applies the rollover and previous-actual
 * strategies to April and May. The other two tests need no saved book: one checks a single item's
 * amount per week, the other where a BudgetPeriod lands when its type changes.
 */
package com.pelnovia.apps.md.view.gui.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetStrategy;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The budget table's controller on a small book: amounts per period, actual against budget, periods split by type, rollover. */
class BudgetJobsTest {

  @TempDir Path tmp;

  @Test
  void budgetAgainstActualPerPeriodAndRollover() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Budget.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = account(book, "Checking", Account.AccountType.BANK);
    Account food = account(book, "Food", Account.AccountType.EXPENSE);
    spend(book, checking, food, 20240305, 12000);
    spend(book, checking, food, 20240320, 8000);
    spend(book, checking, food, 20240402, 5000);

    Budget budget = new Budget(book);
    budget.setName("Household");
    budget.setPeriodType(PeriodType.MONTH);
    budget.syncItem();
    book.getBudgets().addBudget(budget);

    // The table has the food account as its one row; viewing 15 March makes March the current
    // period.
    BudgetTableModel model = new BudgetTableModel(List.of(food), budget.getItemList(),
        DateUtil.convertIntDateToLong(20240315), book.getCurrencies().getBaseType());
    assertEquals(20240301, model.getCurrentBudgetPeriod().getStartDate());
    assertEquals(20240331, model.getCurrentBudgetPeriod().getEndDate());
    // Puts 300.00 into March's cell; reloadStatuses then refreshes what the model reports for each
    // cell.
    model.setValueAt(new BudgetStatus(food, 0, 30000), 0, BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
    model.reloadStatuses();

    BudgetStatus march = (BudgetStatus) model.getValueAt(0, BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
    assertEquals(30000, march.getBudgetedAmount());
    // 120.00 on 5 March plus 80.00 on 20 March.
    assertEquals(20000, march.getActualAmount());
    BudgetStatus april = (BudgetStatus) model.getValueAt(0, BudgetTableModel.BUDGET_STATUS_NEXT_IDX);
    assertEquals(0, april.getBudgetedAmount());
    // April has no budget yet but holds the 50.00 payment of 2 April.
    assertEquals(5000, april.getActualAmount());

    // the March amount seen per year and per week: 300.00 over March's 30 days is 10.00 a day
    model.setPeriodType(PeriodType.YEAR);
    assertEquals(20240101, model.getCurrentBudgetPeriod().getStartDate());
    assertEquals(20241231, model.getCurrentBudgetPeriod().getEndDate());
    BudgetStatus year = (BudgetStatus) model.getValueAt(0, BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
    // The year still holds only March's 300.00, while its actual is all three payments, 250.00.
    assertEquals(30000, year.getBudgetedAmount());
    assertEquals(25000, year.getActualAmount());
    // The week starting on the first day of the week that holds 5 March.
    model.setCurrentBudgetPeriod(new BudgetPeriod(PeriodType.WEEK.getFirstDayInPeriod(20240305), PeriodType.WEEK));
    BudgetStatus week = (BudgetStatus) model.getValueAt(0, BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
    assertEquals(7000, week.getBudgetedAmount());
    // Seven days at 10.00 gives 70.00 budgeted; the 120.00 of 5 March is the only payment in that
    // week.
    assertEquals(12000, week.getActualAmount());

    // rollover: April gets March's budget plus what March left unspent
    BudgetPeriod aprilPeriod = new BudgetPeriod(20240401, PeriodType.MONTH);
    BudgetStrategy.COPY_ROLLOVER.apply(budget, aprilPeriod);
    // 300.00 copied plus the 100.00 March left unspent gives 400.00.
    assertEquals(40000, budget.getItemList().getBudgetedAmount(food, aprilPeriod));
    // an overspent period rolls over nothing below zero
    spend(book, checking, food, 20240410, 90000);
    BudgetPeriod mayPeriod = new BudgetPeriod(20240501, PeriodType.MONTH);
    BudgetStrategy.COPY_ROLLOVER.apply(budget, mayPeriod);
    assertEquals(0, budget.getItemList().getBudgetedAmount(food, mayPeriod));
    // "use previous actual": April's budget becomes what March actually spent
    BudgetStrategy.USE_ACTUAL_AMOUNT.apply(budget, aprilPeriod);
    // March's actual spending, 120.00 plus 80.00.
    assertEquals(20000, budget.getItemList().getBudgetedAmount(food, aprilPeriod));
  }

  @Test
  void anOpenEndedMonthlyItemSeenPerWeek() {
    BudgetItem item = new BudgetItem(AccountBook.fakeAccountBook());
    item.setAmount(31000);
    item.setInterval(BudgetItem.INTERVAL_MONTHLY);
    item.setIntervalStartDate(20240101);
    // 310.00 over January's 31 days is 10.00 a day
    assertEquals(7000, item.getAmountRelativeToPeriod(new BudgetPeriod(20240108, PeriodType.WEEK)));
  }

  @Test
  void aSwitchedPeriodTypeStaysInTheViewedPeriod() {
    BudgetPeriod period = new BudgetPeriod(20240301, PeriodType.MONTH);
    period.setPeriodType(PeriodType.WEEK);
    // Only year and month are checked: the week's start stays in March 2024, whatever its day.
    assertEquals(202403, period.getStartDate() / 100);
    BudgetPeriod biweek = new BudgetPeriod(20240311, PeriodType.BIWEEK);
    biweek.setPeriodType(PeriodType.MONTH);
    // A biweek from 11 March becomes the month holding that date, starting on 1 March.
    assertEquals(20240301, biweek.getStartDate());
  }

  private static Account account(AccountBook book, String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }

  /**
   * Same one-split payment shape as in the other tests; the split's amount is what the category
   * spends.
   */
  private static void spend(AccountBook book, Account from, Account category, int date, long amount) {
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, "", from, "Market", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, amount, amount, 1.0, category, "Market", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
  }
}
