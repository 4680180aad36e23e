/*
 * Builds small in-memory books with bank and investment transactions and turns each transaction
 * into one report row through a report delegate. It then runs a subtotal engine over those rows
 * and checks where the subtotal rows land and what they sum to. Three engines are exercised: by
 * payee for a search report, and by security and by fee category for an investment report.
 * Expected labels are made with the currency's own formatting methods, so the checks do not depend
 * on format details.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.view.resources.Resources;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Subtotals of the transaction and investment reports (J26), on a small book made here. */
class SubtotalEngineTest {

  /**
   * fakeAccountBook gives a book with no storage behind it. The initial load is marked finished
   * before any account or transaction is added to it.
   */
  private static AccountBook book() {
    AccountBook book = AccountBook.fakeAccountBook();
    book.setFinishedInitialLoad(true);
    return book;
  }

  /**
   * Follows the model's order: make the account under its parent, set its name and currency, then
   * syncItem.
   */
  private static Account account(AccountBook book, Account.AccountType type, Account parent, String name, CurrencyType curr) {
    Account acct = Account.makeAccount(book, type, parent);
    acct.setAccountName(name);
    acct.setCurrencyType(curr);
    acct.syncItem();
    return acct;
  }

  /**
   * One split of amount to category. The tests read the transaction's value as the negative of its
   * splits: for example, spends of 2500 and 1000 give a payee total of -3500.
   */
  private static ParentTxn spend(AccountBook book, Account from, Account category, int date, String payee, long amount) {
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, "", from, payee, "", -1, (byte) 0);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, amount, amount, 1.0, category, payee, -1, (byte) 0));
    txn.syncItem();
    return txn;
  }

  /**
   * Builds a buy or sell from share count, per-share price and fee. setFieldStatus prepares the
   * fields for the type before they are filled, and storeFields writes them into the transaction
   * before syncItem.
   */
  private static ParentTxn invest(AccountBook book, Account acct, Account security, Account fees, InvestTxnType type,
                                  int date, long shares, double price, long fee) {
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, "", acct, type.name(), "", -1, (byte) 0);
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(type, txn);
    fields.date = date;
    fields.taxDate = date;
    fields.security = security;
    fields.shares = shares;
    // The fields hold the reciprocal of the per-share price; acme's rate of 0.1 uses the same form
    // for a price of 10.
    fields.price = 1.0 / price;
    fields.fee = fee;
    fields.feeAcct = fees;
    // Shares carry four decimals and amounts two. For a buy of 100000 shares at 10.0 with fee 500:
    // round(10 * 10.0 * 100) + 500 = 10500, that is 105.00. For a sell of 40000 at 15.0: 6000 -
    // 500 = 5500, that is 55.00.
    fields.amount = Math.round(shares / 10000.0 * price * 100) + (type == InvestTxnType.BUY ? fee : -fee);
    fields.storeFields(txn);
    txn.syncItem();
    return txn;
  }

  /**
   * Rows are added in list order, with no sorting. Each row gets the transaction's description in
   * the delegate's description column, plus a reference holding the transaction and its value in
   * the report currency, which the engines group and sum by.
   */
  private static Report rows(AbstractSubtotalEngine.SubtotalEngineDelegate delegate, CurrencyType curr, List<ParentTxn> txns) {
    Report rpt = new Report(new String[10]);
    for (ParentTxn txn : txns) {
      RecordRow row = delegate.getBlankRow();
      row.labels[delegate.getDescriptionColumn()] = txn.getDescription();
      row.setReference(new TxnReportRow(txn, txn.getValue(), curr, true));
      rpt.addRow(row);
    }
    return rpt;
  }

  @Test
  void payeeSubtotalsCloseEachPayeeGroupWithItsSum() {
    AccountBook book = book();
    CurrencyType usd = book.getCurrencies().getBaseType();
    Account root = book.getRootAccount();
    Account bank = account(book, Account.AccountType.BANK, root, "Checking", usd);
    Account food = account(book, Account.AccountType.EXPENSE, root, "Food", usd);
    Account housing = account(book, Account.AccountType.EXPENSE, root, "Housing", usd);
    // Two Food spends whose payees differ only in case, followed by rent. The rent has the
    // earliest date but comes last, because the engine walks rows in the order they were added.
    List<ParentTxn> txns = List.of(
        spend(book, bank, food, 20240105, "grocer", 2500),
        spend(book, bank, food, 20240112, "Grocer", 1000),
        spend(book, bank, housing, 20240101, "Rent", 100000));
    SearchReport delegate = new SearchReport();
    Report rpt = rows(delegate, usd, txns);

    // subtotal inserts its total rows and blank rows into rpt in place.
    new PayeeSubtotalEngine(delegate, rpt, usd, '.', new Resources()).subtotal();

    // two grocer rows (payee compared without case), their subtotal and a blank, then rent
    assertEquals(7, rpt.getRowCount());
    // Rows 0 and 1 are the grocer spends, row 2 is their total, and row 3 is a blank. Rent is row
    // 4, its total row 5 and a blank row 6, which gives 7 rows. Column 7 holds the amounts: -(2500
    // + 1000) = -3500.
    assertEquals("Grocer - TOTAL", rpt.getRow(2).getLabel(3));
    assertEquals(usd.formatFancy(-3500, '.'), rpt.getRow(2).getLabel(7));
    assertEquals("Rent - TOTAL", rpt.getRow(5).getLabel(3));
    assertEquals(usd.formatFancy(-100000, '.'), rpt.getRow(5).getLabel(7));
    assertEquals(2, rpt.getRow(5).color[7]);
  }

  /**
   * A security currency with four decimal places, matching the share counts, and rate 0.1, the
   * reciprocal of the 10.0 buy price.
   */
  private static CurrencyType acme(AccountBook book) {
    CurrencyType acme = new CurrencyType(book.getCurrencies());
    acme.setIDString("ACME");
    acme.setName("Acme Corp");
    acme.setDecimalPlaces(4);
    acme.setCurrencyType(CurrencyType.Type.SECURITY);
    acme.setRate(0.1, null);
    book.getCurrencies().addCurrencyType(acme);
    return acme;
  }

  @Test
  void securitySubtotalsCountSharesBoughtLessSoldAndTheFees() {
    AccountBook book = book();
    CurrencyType usd = book.getCurrencies().getBaseType();
    CurrencyType acme = acme(book);
    Account root = book.getRootAccount();
    Account broker = account(book, Account.AccountType.INVESTMENT, root, "Broker", usd);
    Account security = account(book, Account.AccountType.SECURITY, broker, "Acme Corp", acme);
    Account fees = account(book, Account.AccountType.EXPENSE, root, "Commissions", usd);
    List<ParentTxn> txns = List.of(
        invest(book, broker, security, fees, InvestTxnType.BUY, 20240110, 100000, 10.0, 500),
        invest(book, broker, security, fees, InvestTxnType.SELL, 20240610, 40000, 15.0, 500));
    InvestTxnReport delegate = new InvestTxnReport();
    // Sets the amount column to 9, which the checks below read both through getAmountColumn and by
    // number.
    delegate._amtCol = 9;
    Report rpt = rows(delegate, usd, txns);

    new SecuritySubtotalEngine(delegate, rpt, usd, '.', new Resources()).subtotal();

    // no subtotal before the first row; one group for the security
    assertEquals(4, rpt.getRowCount());
    // Rows 0 and 1 are the buy and the sell, row 2 is the total and row 3 a blank. Shares are
    // 100000 - 40000 = 60000, which is 6 at four decimals. Fees are 500 + 500 = 1000, shown
    // negative in column 8. Cash is -10500 + 5500 = -5000.
    RecordRow subtotal = rpt.getRow(2);
    assertEquals("Acme Corp - TOTAL", subtotal.getLabel(delegate.getDescriptionColumn()));
    assertEquals(GraphReportUtil.formatShares(60000, 4, acme, '.'), subtotal.getLabel(6));
    assertEquals(usd.formatSemiFancy(-1000, '.'), subtotal.getLabel(8));
    // buy (-105.00) and sell (+55.00) of the investment account's cash
    assertEquals(usd.formatFancy(-5000, '.'), subtotal.getLabel(delegate.getAmountColumn()));
  }

  @Test
  void feeCategorySubtotalsGroupTradesByTheirFeeAccount() {
    AccountBook book = book();
    CurrencyType usd = book.getCurrencies().getBaseType();
    Account root = book.getRootAccount();
    Account broker = account(book, Account.AccountType.INVESTMENT, root, "Broker", usd);
    Account security = account(book, Account.AccountType.SECURITY, broker, "Acme Corp", acme(book));
    Account advisor = account(book, Account.AccountType.EXPENSE, root, "Advisor", usd);
    Account commissions = account(book, Account.AccountType.EXPENSE, root, "Commissions", usd);
    // sorted by fee account, as the report sorts before subtotalling
    List<ParentTxn> txns = List.of(
        invest(book, broker, security, advisor, InvestTxnType.BUY, 20240110, 100000, 10.0, 300),
        invest(book, broker, security, commissions, InvestTxnType.BUY, 20240210, 100000, 10.0, 500),
        invest(book, broker, security, commissions, InvestTxnType.SELL, 20240610, 40000, 15.0, 500));
    InvestTxnReport delegate = new InvestTxnReport();
    delegate._amtCol = 9;
    Report rpt = rows(delegate, usd, txns);

    new InvestCategorySubtotalEngine(delegate, rpt, usd, '.', new Resources(), false, true).subtotal();

    // The advisor buy is row 0, its total row 1 and a blank row 2. The two commissions trades are
    // rows 3 and 4, their total row 5 and a blank row 6.
    assertEquals(7, rpt.getRowCount());
    assertEquals("Advisor - TOTAL", rpt.getRow(1).getLabel(3));
    assertEquals(usd.formatSemiFancy(-300, '.'), rpt.getRow(1).getLabel(8));
    assertEquals("Commissions - TOTAL", rpt.getRow(5).getLabel(3));
    // The commissions fees are the buy's 500 plus the sell's 500; the advisor's total above holds
    // its single fee of 300.
    assertEquals(usd.formatSemiFancy(-1000, '.'), rpt.getRow(5).getLabel(8));
    // the buy (-105.00) and the sell (+55.00) paid through the commissions account
    assertEquals(usd.formatFancy(-5000, '.'), rpt.getRow(5).getLabel(9));
  }
}
