/*
 * Checks the book's rules end to end, each test on a fresh book file made with a newly generated
 * key and BookCycleTest's helpers for accounts, transactions and splits. A test sets up accounts
 * with opening amounts, records transactions or downloads, then calls refreshAccountBalances or a
 * calculator and compares raw integer amounts. The test comments read these as cents for dollars
 * and as ten-thousandths of a share for the security. The trade helper fills InvestFields and
 * stores them into a new parent transaction, so all cost basis tests make buys and sells the same
 * way. Downloads go through OnlineTxnMerger with a proxy UI that applies each recorded change at
 * once.
 */
package com.zaltaria.pelnovia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.DateUtil;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the book's jobs rest on: balances, downloads, currency conversion, reminder dates, cost basis lots. */
class BookRulesTest {

  /**
   * JUnit gives each test method its own empty folder here and removes it afterwards, so no book
   * sees another test's files.
   */
  @TempDir Path tmp;
  AccountBook book;

  /**
   * Runs before every test, so each one starts with an empty book whose base currency is USD; the
   * currency tests read that base as the dollar.
   */
  @BeforeEach
  void newBook() throws Exception {
    book = BookCycleTest.bookOver(new File(tmp.toFile(), "Rules.pelnovia"),
        LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD));
    book.initializeNewEmptyAccounts("USD");
  }

  @Test
  void futureAndNewTxnsStayOutOfTheCurrentAndConfirmedBalances() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 10000);
    Account food = BookCycleTest.account(book, "Food", Account.AccountType.EXPENSE, 0);
    // incrementDate takes years, months and days, so this is ten days after today, which keeps the
    // transaction in the future on any day the test runs.
    int later = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, 10);
    ParentTxn future = BookCycleTest.txn(book, later, checking, "Later", AbstractTxn.STATUS_UNRECONCILED);
    // A positive split amount to the expense account takes money out of the parent's bank account,
    // as the asserted balances show.
    BookCycleTest.split(future, 1000, food);
    future.syncItem();
    ParentTxn downloaded = BookCycleTest.txn(book, 20240101, checking, "Downloaded", AbstractTxn.STATUS_RECONCILING);
    BookCycleTest.split(downloaded, 500, food);
    // Marking it new keeps it out of the confirmed balance, while its reconciling status keeps it
    // in the reconciling one.
    downloaded.setIsNew(true);
    downloaded.syncItem();

    // Worked through: balance counts both (10000 - 1000 - 500 = 8500); current drops the future
    // 1000 (9500); confirmed drops the new 500 (9000); cleared drops both, since neither is
    // cleared (10000); reconciling keeps only the reconciling 500 (9500).
    book.refreshAccountBalances();
    assertEquals(10000 - 1500, checking.getBalance());
    assertEquals(10000 - 500, checking.getCurrentBalance());
    assertEquals(10000 - 1000, checking.getConfirmedBalance());
    assertEquals(10000, checking.getClearedBalance());
    assertEquals(10000 - 500, checking.getReconcilingBalance());
  }

  @Test
  void aTransactionDownloadedTwiceIsRecordedOnce() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 10000);
    // the program's UI applies the recorded change through its undo manager (change.redo())
    OnlineBankingUI ui = (OnlineBankingUI) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {OnlineBankingUI.class}, (proxy, method, args) -> {
          // Only recordUndoableChange does anything, and its redo applies the merger's change to
          // the book at once. Every other UI call returns null, which works for void or object
          // results but would throw NullPointerException for a method returning a primitive.
          if (method.getName().equals("recordUndoableChange")) ((UndoableChange) args[0]).redo();
          return null;
        });
    OnlineTxnMerger merger = new OnlineTxnMerger(ui, checking);
    // With merging on, the second download of FIT-1 has to be matched to the transaction the first
    // one made.
    merger.setShouldMergeTransactions(true);

    // The downloaded amount is signed from the account's side: -2500 takes 25.00 out of the
    // opening 10000, leaving 7500.
    merger.mergeTransactionsIntoRegister(List.of(downloaded("FIT-1", 20240105, -2500, "MARKET 123")));
    book.refreshAccountBalances();
    assertEquals(1, book.getTransactionSet().getTxnsForAccount(checking).size());
    assertEquals(10000 - 2500, checking.getBalance());

    // Same FITID, date, amount and payee as before; the count stays 1 and the balance stays 7500,
    // so nothing was added again.
    merger.mergeTransactionsIntoRegister(List.of(downloaded("FIT-1", 20240105, -2500, "MARKET 123")));
    book.refreshAccountBalances();
    assertEquals(1, book.getTransactionSet().getTxnsForAccount(checking).size());
    assertEquals(10000 - 2500, checking.getBalance());
  }

  @Test
  void aDeletionDownloadedWithMergingOffRemovesTheTransaction() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 10000);
    OnlineBankingUI ui = (OnlineBankingUI) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {OnlineBankingUI.class}, (proxy, method, args) -> {
          if (method.getName().equals("recordUndoableChange")) ((UndoableChange) args[0]).redo();
          return null;
        });
    OnlineTxnMerger merger = new OnlineTxnMerger(ui, checking);
    // Merging is off here, yet the deletion below still removes its target, which it names through
    // setCorrectedFITxnID.
    merger.setShouldMergeTransactions(false);
    merger.mergeTransactionsIntoRegister(List.of(downloaded("FIT-1", 20240105, -2500, "MARKET 123")));

    OnlineTxn deletion = downloaded("FIT-2", 20240105, -2500, "MARKET 123");
    deletion.setCorrectionAction(OnlineTxn.CORRECTION_DELETE);
    deletion.setCorrectedFITxnID("FIT-1");
    // The correction record FIT-2 points at FIT-1; afterwards the account holds no transactions
    // and the balance is back at the opening 10000.
    merger.mergeTransactionsIntoRegister(List.of(deletion));
    book.refreshAccountBalances();
    assertEquals(0, book.getTransactionSet().getTxnsForAccount(checking).size());
    assertEquals(10000, checking.getBalance());
  }

  /**
   * Builds a download record with only the fields these tests use: FITID, posted date, signed
   * amount and payee name.
   */
  private static OnlineTxn downloaded(String fitid, int date, long amount, String payee) {
    OnlineTxn txn = new OnlineTxn();
    txn.setFITxnId(fitid);
    txn.setDatePostedInt(date);
    txn.setAmount(amount);
    txn.setName(payee);
    return txn;
  }

  @Test
  void valuesConvertThroughTheCurrencyRates() {
    CurrencyTable table = book.getCurrencies();
    CurrencyType usd = table.getBaseType();
    CurrencyType eur = table.getCurrencyByIDString("EUR");
    eur.setUserRate(0.8);
    // With a user rate of 0.8 euro per dollar, 10000 (100.00 dollars) becomes 8000 (80.00 euros),
    // and the reverse conversion divides back to 10000.
    assertEquals(8000, CurrencyUtil.convertValue(10000, usd, eur));
    assertEquals(10000, CurrencyUtil.convertValue(8000, eur, usd));
    // yen (no decimal places): a split keeps the raw rate (yen per cent), the register shows 150
    CurrencyType jpy = table.getCurrencyByIDString("JPY");
    jpy.setUserRate(150.0);
    double raw = CurrencyUtil.getRawRate(usd, jpy);
    // Yen have no decimal places and dollars have two, so 150 yen per dollar is 150 yen per 100
    // cents, a raw rate of 1.5 per raw unit.
    assertEquals(1.5, raw, 1e-9);
    assertEquals(150.0, CurrencyUtil.getUserRate(usd, jpy, raw), 1e-9);
    // Given the yen, the dollar and the register's 150, getRawRate comes back to the same 1.5.
    assertEquals(raw, CurrencyUtil.getRawRate(jpy, usd, 150.0), 1e-9);
    // 10000 cents times the raw 1.5 gives 15000 yen, which is 100.00 dollars at 150.
    assertEquals(15000, CurrencyUtil.convertValue(10000, usd, jpy));
  }

  @Test
  void aCurrencyMadeTheBaseLeavesItsRateHistoryInvertedOnTheOldBase() {
    CurrencyTable table = book.getCurrencies();
    CurrencyType usd = table.getBaseType();
    CurrencyType eur = table.getCurrencyByIDString("EUR");
    eur.setUserRate(0.8);
    // The snapshot's 0.85 differs from the current 0.8, so the expected 1/0.85 (about 1.176 rather
    // than 1/0.8 = 1.25) shows that the dated rate, not the current one, was inverted onto the
    // dollar.
    eur.setSnapshotInt(20240102, 0.85).syncItem();
    eur.syncItem();
    table.setBaseType(eur);
    // on that day a dollar was worth 0.85 euro, so the dollar's rate against the euro is 1/0.85
    assertEquals(1 / 0.85, usd.getRelativeRate(20240103), 1e-9);
  }

  @Test
  void reminderNextDateFollowsTheAcknowledgedDateAndRepeatChanges() {
    Reminder r = new Reminder(book);
    r.setInitialDateInt(20240101);
    // Monthly on the 31st; with the 31 January occurrence acknowledged, the next one is sought in
    // February.
    r.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[] {31});
    r.setAcknowledgedInt(20240131);
    // a day past the month's end falls on its last day
    assertEquals(20240229, r.getNextOccurance(20241231));
    r.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[] {10});
    // After the repeat changes to the 10th, the next date is worked out again from the
    // acknowledged 31 January: it becomes 10 February instead of staying at 29 February.
    assertEquals(20240210, r.getNextOccurance(20241231));
  }

  @Test
  void upcomingReminderDatesReachSixMonthsAfterANearLookup() {
    Reminder r = new Reminder(book);
    int today = DateUtil.getStrippedDateInt();
    r.setInitialDateInt(today);
    r.setRepeatMonthly(Reminder.MONTHLY_EVERY, new int[] {1});
    // Its result is unused; the assertion looks at getNextOccurrences after this lookup has run.
    r.getNextOccurance(today);
    // the dates run to the end of the month six months ahead, whose first is the last one
    List<Integer> dates = r.getNextOccurrences(null);
    // For example, from today 20240315, six months on is 20240915, whose first of the month,
    // 20240901, must be the last date listed.
    assertEquals(DateUtil.firstDayInMonth(DateUtil.incrementDate(today, 0, 6, 0)), dates.get(dates.size() - 1));
  }

  @Test
  void saleCostBasisFollowsAverageCostOrTheMatchedLots() {
    Account broker = BookCycleTest.account(book, "Broker", Account.AccountType.INVESTMENT, 100000);
    CurrencyType acmeCurr = new CurrencyType(book.getCurrencies());
    acmeCurr.setCurrencyType(CurrencyType.Type.SECURITY);
    acmeCurr.setName("Acme");
    acmeCurr.setIDString("ACME");
    acmeCurr.setTickerSymbol("ACME");
    // Four decimal places, so share counts are in ten-thousandths: 100000 is 10 shares and 150000
    // is 15.
    acmeCurr.setDecimalPlaces(4);
    book.getCurrencies().addCurrencyType(acmeCurr);
    Account acme = Account.makeAccount(book, Account.AccountType.SECURITY, broker);
    acme.setCurrencyType(acmeCurr);
    acme.setAccountName("Acme");
    acme.syncItem();

    ParentTxn lot1 = trade(broker, acme, InvestTxnType.BUY, 20200102, 100000, 10000);   // 10 shares for 100.00
    ParentTxn lot2 = trade(broker, acme, InvestTxnType.BUY, 20200601, 100000, 20000);   // 10 shares for 200.00
    ParentTxn sale = trade(broker, acme, InvestTxnType.SELL, 20210110, 150000, 45000); // 15 shares

    SplitTxn saleSplit = TxnUtil.getSecurityPart(sale);
    // average cost (the default): 15 shares at 15.00
    CapitalGainResult gain = new CostCalculation(acme).getGainInfo(saleSplit);
    assertTrue(gain.isValid(), String.valueOf(gain));
    assertEquals(22500, gain.getBasis());
    // lots: the sale is matched to all 10 shares of the second lot (200.00) and 5 of the first (50.00)
    acme.setUsesAverageCost(false);
    // Each entry is a buy split's UUID, a colon and the raw shares taken from it, closed by a
    // semicolon: 10 shares of the second lot and 5 of the first.
    saleSplit.setParameter("cost_basis", TxnUtil.getSecurityPart(lot2).getUUID() + ":100000;"
        + TxnUtil.getSecurityPart(lot1).getUUID() + ":50000;");
    sale.syncItem();
    gain = new CostCalculation(acme).getGainInfo(saleSplit);
    assertTrue(gain.isValid(), String.valueOf(gain));
    // 10 × 20.00 + 5 × 10.00 = 200.00 + 50.00 = 250.00, stored as 25000.
    assertEquals(25000, gain.getBasis());
    // the second lot was bought less than a year before the sale
    assertEquals(100000, gain.getShortTermShares());
    // The first lot, bought 20200102, is more than a year old on 20210110, so its 5 shares (50000)
    // are long term.
    assertEquals(50000, gain.getLongTermShares());
  }

  @Test
  void aSaleFeeIsSharedBetweenShortAndLongTermLikeTheShares() {
    Account broker = BookCycleTest.account(book, "Broker", Account.AccountType.INVESTMENT, 100000);
    CurrencyType acmeCurr = new CurrencyType(book.getCurrencies());
    acmeCurr.setCurrencyType(CurrencyType.Type.SECURITY);
    acmeCurr.setIDString("ACME");
    acmeCurr.setDecimalPlaces(4);
    book.getCurrencies().addCurrencyType(acmeCurr);
    Account acme = Account.makeAccount(book, Account.AccountType.SECURITY, broker);
    acme.setCurrencyType(acmeCurr);
    acme.syncItem();
    trade(broker, acme, InvestTxnType.BUY, 20200102, 100000, 10000);
    trade(broker, acme, InvestTxnType.BUY, 20200601, 100000, 20000);
    ParentTxn sale = trade(broker, acme, InvestTxnType.SELL, 20210110, 150000, 45000);
    InvestFields fields = new InvestFields();
    // Reads the stored sale back into the fields first, so storeFields below rewrites it with the
    // same shares and amount and only the fee added.
    fields.setFieldStatus(sale);
    fields.fee = 300;
    fields.feeAcct = BookCycleTest.account(book, "Commissions", Account.AccountType.EXPENSE, 0);
    // A fee of 300 (3.00), charged to the new Commissions account.
    fields.storeFields(sale);
    sale.syncItem();
    // 10 of the 15 shares sold are long term, and so is 2.00 of the 3.00 fee
    CapitalGainResult gain = new CostCalculation(acme).getGainInfo(TxnUtil.getSecurityPart(sale));
    // Under average cost, the 10 shares from the older lot count as long term: 10 × 15.00 + 2.00
    // of fee = 152.00 (15200). The other 5 give 5 × 15.00 + 1.00 = 76.00 (7600), which together
    // make the 225.00 basis plus the 3.00 fee.
    assertEquals(15200, gain.getLongTermBasis());
    assertEquals(7600, gain.getShortTermBasis());
  }

  @Test
  void untaggedInvestmentSplitsAreReadByTheirAccountTypes() {
    Account broker = BookCycleTest.account(book, "Broker", Account.AccountType.INVESTMENT, 0);
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 0);
    Account commission = BookCycleTest.account(book, "Commission", Account.AccountType.EXPENSE, 0);
    Account acme = Account.makeAccount(book, Account.AccountType.SECURITY, broker);
    // a buy from Checking whose splits carry no role tags (the security split is read first)
    ParentTxn buy = BookCycleTest.txn(book, 20240102, broker, "Buy", AbstractTxn.STATUS_UNRECONCILED);
    BookCycleTest.split(buy, 1000, commission);
    BookCycleTest.split(buy, -101000, checking);
    BookCycleTest.split(buy, 100000, acme);
    InvestFields fields = new InvestFields();
    // Each split is placed by its account's type: the security account gives security, the bank
    // account the transfer account, and the expense account the fee.
    fields.setFieldStatus(InvestTxnType.BUY_XFER, buy);
    assertEquals(acme, fields.security);
    assertEquals(checking, fields.xfrAcct);
    assertEquals(1000, fields.fee);
    // The amount is the 1010.00 taken from Checking: 1000.00 of shares plus the 10.00 fee.
    assertEquals(101000, fields.amount);
  }

  @Test
  void splitsCompareByTheirParentsCheckNumbers() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 10000);
    Account food = BookCycleTest.account(book, "Food", Account.AccountType.EXPENSE, 0);
    ParentTxn atm = BookCycleTest.txn(book, 20240101, checking, "Cash", AbstractTxn.STATUS_UNRECONCILED);
    atm.setCheckNumber("ATM");
    ParentTxn eft = BookCycleTest.txn(book, 20240101, checking, "Rent", AbstractTxn.STATUS_UNRECONCILED);
    eft.setCheckNumber("EFT");
    // the check number subtotals compare the splits by their parents' check numbers
    assertTrue(AccountUtil.compCheckNumBoth(BookCycleTest.split(atm, 100, food), BookCycleTest.split(eft, 200, food), true) < 0);
  }

  @Test
  void aLoanPaymentSavedAfterItsInterestCategoryChangedPostsTheInterestThere() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 0);
    Account loan = BookCycleTest.account(book, "Car loan", Account.AccountType.LOAN, 0);
    Account interest = BookCycleTest.account(book, "Interest", Account.AccountType.EXPENSE, 0);
    Account carInterest = BookCycleTest.account(book, "Car interest", Account.AccountType.EXPENSE, 0);
    ParentTxn payment = BookCycleTest.txn(book, 20240105, checking, "Car loan", AbstractTxn.STATUS_UNRECONCILED);
    BookCycleTest.split(payment, 9000, loan);
    BookCycleTest.split(payment, 1000, interest);
    LoanFields fields = new LoanFields();
    // loadFromTransaction reads the payment's splits; only interestCategory is changed before
    // saving.
    fields.loadFromTransaction(payment);
    fields.interestCategory = carInterest;
    fields.saveToTransaction(payment);
    // Split 1 is the second one made, the 1000 interest split; it now posts to Car interest
    // instead of Interest, and no new split is added for it.
    assertEquals(carInterest, payment.getSplit(1).getAccount());
  }

  @Test
  void unreadableLegacyBudgetsStayStoredForALaterTry() {
    // The text lacks its closing braces, so it cannot be read as a table.
    book.getRootAccount().setParameter("budget_info", "{\"budget_1\" = {\"name\" = \"Home\"");
    Legacy.updateLegacyBudgets(book);
    // After the update, the unreadable text is still stored exactly as it was.
    assertEquals("{\"budget_1\" = {\"name\" = \"Home\"", book.getRootAccount().getParameter("budget_info", null));
  }

  @Test
  void aStoredSnapshotWithoutARelativeRateLoads() {
    com.zaltaria.tiksync.SyncRecord stored = new com.zaltaria.tiksync.SyncRecord();
    stored.put("dt", "20240105");
    stored.put("urt", "2.0");
    // The relative rate is stored as the text NaN; loading must still take the date from dt.
    stored.put("relrt", "NaN");
    CurrencySnapshot snapshot = new CurrencySnapshot(book);
    snapshot.itemWasUpdated(stored);
    assertEquals(20240105, snapshot.getDateInt());
  }

  @Test
  void aLotSoldFromBeforeItsBuyIsReadKeepsTheSharesLeft() {
    Account broker = BookCycleTest.account(book, "Broker", Account.AccountType.INVESTMENT, 100000);
    CurrencyType acmeCurr = new CurrencyType(book.getCurrencies());
    acmeCurr.setCurrencyType(CurrencyType.Type.SECURITY);
    acmeCurr.setIDString("ACME");
    acmeCurr.setDecimalPlaces(4);
    book.getCurrencies().addCurrencyType(acmeCurr);
    Account acme = Account.makeAccount(book, Account.AccountType.SECURITY, broker);
    acme.setCurrencyType(acmeCurr);
    acme.syncItem();
    SplitTxn buy = TxnUtil.getSecurityPart(trade(broker, acme, InvestTxnType.BUY, 20200102, 100000, 10000));
    // The sale falls on the same day as the buy and takes 4 of its 10 shares through cost_basis.
    ParentTxn sale = trade(broker, acme, InvestTxnType.SELL, 20200102, 40000, 5000);
    SplitTxn saleSplit = TxnUtil.getSecurityPart(sale);
    saleSplit.setParameter("cost_basis", buy.getUUID() + ":40000;");
    sale.syncItem();
    // the sale on the same day is read first: 10 shares bought, 4 sold, 6 left
    java.util.Hashtable<String, AvailableSharesTracker> lots = new java.util.Hashtable<>();
    TxnSet txns = book.getTransactionSet().getAllTxns();
    // The sale is handed to processLotBasedTxn before the buy it draws on; lots collects each
    // buy's lot, keyed by its split's UUID.
    InvestUtil.processLotBasedTxn(txns, saleSplit, acmeCurr, 20200102, lots);
    InvestUtil.processLotBasedTxn(txns, buy, acmeCurr, 20200102, lots);
    // 100000 bought less the 40000 already sold leaves 60000 (6 shares), so reading the buy after
    // the sale keeps the earlier deduction.
    assertEquals(60000, lots.get(buy.getUUID()).getAvailableShares());
  }

  @Test
  void aTransactionMadeWithoutACheckNumberGetsAnEmptyOne() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 0);
    // The null argument still gives a check number that reads as the empty string, and
    // duplicateAsNew keeps it that way.
    ParentTxn t = ParentTxn.makeParentTxn(book, 20240101, 20240101, 0, null, checking, "Cash", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    assertEquals("", t.getCheckNumber());
    assertEquals("", t.duplicateAsNew().getCheckNumber());
  }

  @Test
  void aLoanPaymentWithEscrowTakesOnlyWhatItsPrincipalPartCovers() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 0);
    // The loan starts owing 100000 (1000.00), which shows as a negative balance.
    Account loan = BookCycleTest.account(book, "Mortgage", Account.AccountType.LOAN, -100000);
    // 12% a year over 12 payments a year is 1% a month; with setCalcPmt(true), the payment is
    // computed rather than fixed.
    loan.setInterestRate(12.0);
    loan.setPaymentsPerYear(12);
    loan.setNumPayments(12);
    loan.setEscrowPayment(5000);
    loan.setCalcPmt(true);
    // A 900.00 payment into the loan leaves 10000 owed.
    BookCycleTest.split(BookCycleTest.txn(book, 20240105, checking, "Mortgage", AbstractTxn.STATUS_UNRECONCILED), 90000, loan).getParentTxn().syncItem();
    book.refreshAccountBalances();
    PaymentSchedule payments = loan.getPaymentSchedule();
    // 10000 owed: 100 interest, and the 8885 of principal and interest leaves 8785 of principal
    assertEquals(-10000, loan.getBalance());
    // Interest is 1% of the 10000 still owed, which is 100.
    assertEquals(100, payments.getNxtInterest());
    // 8885 is the level payment for 100000 over 12 months at 1%: 100000 × 0.01 / (1 − 1.01^−12) ≈
    // 8884.9. Less the 100 of interest, that leaves 8785, and the 5000 escrow takes none of it.
    assertEquals(8785, payments.getNxtPrincipal());
    // a fixed payment is reported as paid, escrow included, as a calculated one is
    loan.setCalcPmt(false);
    loan.setFixedMonthlyPaymentAmount(15000);
    assertEquals(15000, loan.getPaymentSchedule().getMonthlyPayment());
  }

  @Test
  void aRenamedAccountIsFoundByItsNewName() {
    Account checking = BookCycleTest.account(book, "Checking", Account.AccountType.BANK, 0);
    checking.setAccountName("Joint Checking");
    // The lookup by name must see the new name right after setAccountName, with no syncItem in
    // between.
    assertEquals(checking, book.getRootAccount().getAccountByName("Joint Checking"));
  }

  /**
   * Makes a buy or sell in broker, described by the trade type's name. The cash side is the broker
   * account itself, and the tax date equals the trade date.
   */
  private ParentTxn trade(Account broker, Account sec, InvestTxnType type, int date, long shares, long amount) {
    ParentTxn t = BookCycleTest.txn(book, date, broker, type.name(), AbstractTxn.STATUS_UNRECONCILED);
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(type, t);
    fields.date = date;
    fields.taxDate = date;
    fields.security = sec;
    fields.shares = shares;
    fields.amount = amount;
    // The price is amount over shares, each in its currency's units: 10000 read as 100.00 and
    // 100000 read as 10 shares give 10.00. Zero shares gives a price of 0 instead of the infinity
    // or NaN that the double division would produce.
    fields.price = sec.getCurrencyType().getDoubleValue(shares) == 0 ? 0
        : broker.getCurrencyType().getDoubleValue(amount) / sec.getCurrencyType().getDoubleValue(shares);
    fields.xfrAcct = broker;
    fields.storeFields(t);
    t.syncItem();
    return t;
  }
}
