/*
 * Checks search criteria, the next check number, reminder due dates and FIFO lot choice against a
 * book built anew before each test. newBook fills a checking account with four one-split payments
 * to two expense categories. found runs a search over every parent transaction and turns each
 * match into its description plus absolute value, sorted, so results compare as plain lists. The
 * date-range and check-number tests add their own payments on top of the four, and the reminder
 * tests build reminders on the same book. The lot test also starts Main and a PelnoviaGUI, which
 * LotChooser takes.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.controller.Main;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the register jobs rest on: the search window's criteria (J18), combined as the window
 * combines them, the next check number the editors and check printing offer, and the dates on which
 * a reminder comes due (J19).
 */
class RegisterRulesTest {

  /**
   * New for each test, so each newBook writes into an empty folder.
   */
  @TempDir Path tmp;
  /**
   * Set up again by newBook before each test; no test reassigns these fields.
   */
  AccountBook book;
  Account checking, groceries, rent;

  @BeforeEach
  void newBook() throws Exception {
    book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Search.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookFileStorage files = new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD)));
    AccountBookStorage storage = new AccountBookStorage(book, files);
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    checking = account("Checking", Account.AccountType.BANK);
    groceries = account("Groceries", Account.AccountType.EXPENSE);
    rent = account("Rent", Account.AccountType.EXPENSE);
    // Amounts are in hundredths, so 4500 is 45.00, the figure the amount searches below compare
    // against.
    txn(20240103, "Corner Grocer", 4500, groceries);
    txn(20240110, "Corner Grocer", 12000, groceries);
    txn(20240201, "Landlord", 80000, rent);
    txn(20240205, "Hardware shop", 4200, groceries);
  }

  /**
   * Makes the account directly under the root, then names and syncs it; every helper here syncs an
   * item once its fields are set.
   */
  private Account account(String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }

  /**
   * Shorthand for a payment with no check number.
   */
  private void txn(int date, String payee, long amount, Account category) {
    txn(date, "", payee, amount, category);
  }

  /**
   * Each payment is drawn from checking, with one split carrying the full amount to the category;
   * the split reuses the payee as its description, which tagged depends on to find it.
   */
  private ParentTxn txn(int date, String checkNum, String payee, long amount, Account category) {
    // Date and tax date start equal; the date-range test later moves only the tax date.
    ParentTxn t = ParentTxn.makeParentTxn(book, date, date, 0, checkNum, checking, payee, "", -1, AbstractTxn.STATUS_UNRECONCILED);
    t.addSplit(SplitTxn.makeSplitTxn(t, amount, amount, 1.0, category, payee, -1, AbstractTxn.STATUS_UNRECONCILED));
    t.syncItem();
    return t;
  }

  /**
   * Only parent transactions are collected, so each payment shows once even though its split is in
   * the same set.
   */
  private List<String> found(TxnSearch search) {
    List<String> result = new ArrayList<>();
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      if (t instanceof ParentTxn && search.matches(t)) {
        result.add(t.getDescription() + " " + Math.abs(t.getValue()));
      }
    }
    // A null comparator sorts by natural String order, which is why "Corner Grocer 12000" comes
    // before "Corner Grocer 4500".
    result.sort(null);
    return result;
  }

  @Test
  void searchFindsTransactionsByPayeeAndAmount() {
    AggregateTxnSearch both = new AggregateTxnSearch();
    both.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
    // The lowercase "grocer" matches "Corner Grocer", as the expected results below show.
    both.addCriteria(new TxnDescriptionSearch("grocer", TxnDescriptionSearch.SearchTarget.description, false));
    both.addCriteria(new TxnAmountSearch(40, 50));
    // Intersection: only the 45.00 grocer payment passes both criteria; the 120.00 one fails the
    // 40 to 50 range.
    assertEquals(List.of("Corner Grocer 4500"), found(both));

    AggregateTxnSearch either = new AggregateTxnSearch();
    either.setGrouping(AggregateTxnSearch.GroupingType.UNION);
    either.addCriteria(new TxnDescriptionSearch("grocer", TxnDescriptionSearch.SearchTarget.description, false));
    either.addCriteria(new TxnAmountSearch(40, 50));
    // Union: both grocer payments plus the 42.00 hardware payment, which only the amount range
    // catches.
    assertEquals(List.of("Corner Grocer 12000", "Corner Grocer 4500", "Hardware shop 4200"), found(either));
  }

  @Test
  void amountRangeIsInclusiveAndIgnoresTheSign() {
    // Bounds of -800 to -800 still find the 800.00 payment, so the sign of the bounds does not
    // decide the match.
    assertEquals(List.of("Landlord 80000"), found(new TxnAmountSearch(-800, -800)));
    // Bounds given high first, 45 then 42, still take in 45.00 and 42.00 and leave out 120.00 and
    // 800.00.
    assertEquals(List.of("Corner Grocer 4500", "Hardware shop 4200"), found(new TxnAmountSearch(45, 42)));
  }

  @Test
  void tagsMatchAnyAllOrExactlyOnTheCategoryLines() {
    tagged("Landlord", "home");
    tagged("Hardware shop", "home", "diy");
    // OR: any one tag is enough, so Landlord with home alone matches as well as Hardware shop with
    // both.
    assertEquals(List.of("Hardware shop 4200", "Landlord 80000"),
        found(new TxnTagsSearch(new ArrayList<>(List.of("home", "diy")), TagLogic.OR)));
    // AND: both tags must be present, whatever order they are listed in; only Hardware shop has
    // both.
    assertEquals(List.of("Hardware shop 4200"), found(new TxnTagsSearch(new ArrayList<>(List.of("diy", "home")), TagLogic.AND)));
    // EXACT: the tags must be just home; Hardware shop's extra diy keeps it out.
    assertEquals(List.of("Landlord 80000"), found(new TxnTagsSearch(new ArrayList<>(List.of("home")), TagLogic.EXACT)));
  }

  /**
   * Tags go on the split, found by a description equal to the payee, which txn copied onto the
   * split.
   */
  private void tagged(String payee, String... tags) {
    for (AbstractTxn t : book.getTransactionSet().iterableTxns()) {
      if (t instanceof SplitTxn && t.getDescription().equals(payee)) {
        t.setKeywords(List.of(tags));
        t.syncItem();
      }
    }
  }

  @Test
  void dateRangeIsInclusiveInEitherOrderAndMayUseTheTaxDate() {
    // Range given backward, 1 Feb then 10 Jan, and inclusive at both ends: 10 Jan and 1 Feb are
    // found, 3 Jan and 5 Feb are not.
    assertEquals(List.of("Corner Grocer 12000", "Landlord 80000"), found(new TxnDateSearch(20240201, 20240110)));
    ParentTxn late = txn(20240301, "", "Late bill", 500, rent);
    // The tax date lands inside the range below while the 1 March date lies outside it.
    late.setTaxDateInt(20240228);
    late.syncItem();
    // With the third argument true the tax date is used: 5 Feb sits on the inclusive start and
    // Late bill gets in through its 28 Feb tax date.
    assertEquals(List.of("Hardware shop 4200", "Late bill 500"), found(new TxnDateSearch(20240205, 20240228, true)));
  }

  @Test
  void monthlyReminderOnADayPastTheMonthsEndComesDueOnItsLastDay() {
    Reminder r = reminder(20240131);
    r.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[] {31});
    // Day 31 falls back to the month's last day: 29 Feb in the 2024 leap year, 30 April.
    assertEquals(List.of(20240131, 20240229, 20240331, 20240430, 20240531), r.getNextOccurrences(20240531));
    r.setRepeatMonthly(Reminder.MONTHLY_EVERY_OTHER, new int[] {Reminder.LAST_DAY_OF_MONTH});
    // Every other month from January on the last day: January, March, May; June, though within the
    // 30 June limit, is an off month.
    assertEquals(List.of(20240131, 20240331, 20240531), r.getNextOccurrences(20240630));
  }

  @Test
  void weeklyReminderOnTheLastFridayAndOnlyAfterItsAcknowledgedDate() {
    Reminder r = reminder(20240105); // the start date itself always counts
    r.setRepeatWeekly(Reminder.WEEKLY_EVERY_LAST, new int[] {java.util.Calendar.FRIDAY});
    assertEquals(List.of(20240105, 20240126, 20240223, 20240329), r.getNextOccurrences(20240331));
    r.setAcknowledgedInt(20240223); // recorded or skipped up to February's
    // Only dates after the acknowledged 23 February remain.
    assertEquals(List.of(20240329), r.getNextOccurrences(20240331));
  }

  @Test
  void aLongUnacknowledgedReminderListsAtMostTenPastDueDates() {
    Reminder r = reminder(20240101);
    // Daily from 1 January up to 1 March, counting 1 March itself, gives 31 + 29 + 1 = 61 due
    // dates, which the list caps at ten.
    r.setRepeatDaily(1);
    java.util.Calendar today = java.util.Calendar.getInstance();
    // A fixed date keeps the count independent of the day the test runs.
    DateUtil.setCalendarDate(today, 20240301);
    assertEquals(10, r.getPastDueDates(today).size());
    r.setAcknowledgedInt(20240227);
    assertEquals(3, r.getPastDueDates(today).size()); // Feb 28, Feb 29, Mar 1
  }

  private Reminder reminder(int start) {
    Reminder r = new Reminder(book);
    r.setInitialDateInt(start);
    return r;
  }

  @Test
  void nextCheckNumberFollowsTheRecentSeries() {
    int today = DateUtil.getStrippedDateInt();
    // With no checks written in the account the suggestion is 1.
    assertEquals(1, checking.getNextCheckNumber());
    // an old check far from the series, then a recent series with a gap
    txn(DateUtil.incrementDate(today, -2, 0, 0), "5000", "Old", 100, rent);
    txn(DateUtil.incrementDate(today, 0, 0, -20), "101", "A", 100, rent);
    txn(DateUtil.incrementDate(today, 0, 0, -10), "102", "B", 100, rent);
    txn(DateUtil.incrementDate(today, 0, 0, -5), "105", "C", 100, rent);
    // The newest entry has a non-numeric check number; 106 still follows 105, passing over the gap
    // at 103 and 104.
    txn(DateUtil.incrementDate(today, 0, 0, -1), "{Print}", "D", 100, rent);
    assertEquals(106, checking.getNextCheckNumber());
  }

  @Test
  void fifoLotsPassOverALotThatOtherSalesOverAllocated() throws Exception {
    // Preferences go to a file in the temporary folder; the GUI is made only because LotChooser
    // takes one.
    Main main = new Main();
    main.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    PelnoviaGUI gui = new PelnoviaGUI(main);
    Account broker = account("Broker", Account.AccountType.INVESTMENT);
    CurrencyType acmeCurr = new CurrencyType(book.getCurrencies());
    acmeCurr.setCurrencyType(CurrencyType.Type.SECURITY);
    acmeCurr.setIDString("ACME");
    // Four decimal places make 100000 shares read as 10.0000.
    acmeCurr.setDecimalPlaces(4);
    book.getCurrencies().addCurrencyType(acmeCurr);
    Account acme = Account.makeAccount(book, Account.AccountType.SECURITY, broker);
    acme.setCurrencyType(acmeCurr);
    acme.syncItem();
    SplitTxn lot1 = trade(broker, acme, InvestTxnType.BUY, 20200102, 100000, 10000);  // 10 shares
    SplitTxn lot2 = trade(broker, acme, InvestTxnType.BUY, 20200601, 100000, 20000);  // 10 shares
    SplitTxn early = trade(broker, acme, InvestTxnType.SELL, 20210110, 150000, 30000); // 15 shares
    early.setParameter("cost_basis", lot1.getUUID() + ":150000;"); // over-allocates the first lot by 5
    early.getParentTxn().syncItem();
    SplitTxn late = trade(broker, acme, InvestTxnType.SELL, 20210210, 80000, 16000);  // 8 shares
    // Both sales go in the set so the chooser sees what the early sale already took from the first
    // lot.
    TxnSet sells = new TxnSet();
    sells.addTxn(early);
    sells.addTxn(late);
    LotChooser chooser = new LotChooser(acme, late, gui);
    chooser.setSellTxn(late, sells);
    // The expected tag below uses the same uuid:shares; form as the tag set on the early sale.
    chooser.calculateFifo();
    // the exhausted first lot gives nothing, so all 8 shares come from the second
    assertEquals(lot2.getUUID() + ":80000;", chooser.getCostBasisTag());
  }

  /**
   * Records one investment trade through InvestFields and returns its security split, the part
   * that carries the lot's UUID and the cost basis parameter.
   */
  private SplitTxn trade(Account broker, Account sec, InvestTxnType type, int date, long shares, long amount) {
    ParentTxn t = ParentTxn.makeParentTxn(book, date, date, 0, "", broker, type.name(), "", -1, AbstractTxn.STATUS_UNRECONCILED);
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(type, t);
    fields.date = date;
    fields.taxDate = date;
    fields.security = sec;
    fields.shares = shares;
    fields.amount = amount;
    // Price is amount over shares in each currency's own units: 10000 (100.00) over 100000
    // (10.0000 shares) gives 10.0 per share.
    fields.price = broker.getCurrencyType().getDoubleValue(amount) / sec.getCurrencyType().getDoubleValue(shares);
    fields.xfrAcct = broker;
    fields.storeFields(t);
    t.syncItem();
    return TxnUtil.getSecurityPart(t);
  }
}
