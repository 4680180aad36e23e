/*
 * Builds a report of totals per transaction tag (keyword). It scans the book's transactions in the
 * chosen date range and keeps those whose first counterpart account passes the source filter and
 * whose own account passes the account list. Each kept amount is negated, converted to the base
 * currency and added, for every keyword it carries, into one column per grouping interval, plus a
 * total column when there is more than one interval. The selectors are created by getConfigPanel,
 * which setParameters calls first; generate reads them and returns null when no tag collected
 * anything.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Produces a report showing tagged (or labelled) totals.
 */
public class TagTotalReport extends ReportGenerator {
  /**
   * Combo choosing the counterpart (source) accounts. It is created once and reused, so a rebuild
   * only replaces its filter.
   */
  private AccountSelectCombo _sourceAcctSelector;
  private IntervalChooser intervalChoice;
  /**
   * Replaced with a new list each time the panel is rebuilt; goneAway releases whichever one is
   * current.
   */
  private AccountSelectList _accountList;

  public String getName() {
    return mdGUI.strings().report_txn_tag;
  }

  /**
   * Controls are rebuilt only on reset or first use, otherwise the cached panel is returned. The
   * grid row counter y advances after each field row, and the account list takes the last row.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || configPanel == null) {
      setupConfigPanel(reset);
      intervalChoice = new IntervalChooser(mdGUI, true,
              new TimeInterval[] { TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR }, 0);
      setupSourceAccountSelector();
      setupAccountSelector();

      int y = 0;
      // addToPanel returns the number of grid rows the date controls used, so y moves past them.
      y += dateRanger.addToPanel(configPanel, 1, y, true);
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")),
              GridC.getc(1, y).label());
      configPanel.add(_sourceAcctSelector.getView(),
              GridC.getc(2, y++).field());
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
              GridC.getc(1, y).label());
      configPanel.add(intervalChoice,
              GridC.getc(2, y++).field());
      _accountList.layoutComponentUI();
      // wxy(1, 1) with fillboth lets the account list take up the space left over in the panel.
      configPanel.add(_accountList.getView(),
              GridC.getc(2, y).field().wxy(1, 1).fillboth());
    }
    return configPanel;
  }

  public void setParameters(SyncRecord settings) {
    // getConfigPanel must run before any selector is touched, because a reset replaces the
    // selectors that the values below are applied to.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);
    dateRanger.loadFromParameters(settings);

    if (settings.containsKey("source_accts"))
      GraphReportUtil.selectIndices(book, settings.getStr("source_accts", ""), _sourceAcctSelector, true);
    // A stored all-accounts flag rebuilds the source selector with a fresh filter over every
    // source account type, replacing any selection just applied from source_accts.
    if (settings.getBoolean("all_accounts", false))
      setupSourceAccountSelector();
    if (settings.containsKey("group_by"))
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    if (settings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
    }
  }

  /**
   * Records every choice into config as it is read so that storeReportSettings can save the
   * choices with the report, then fills in the columns and one row per tag.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    CurrencyTable currencyTable = book.getCurrencies();
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
    AcctFilter srcAcctFilter;
    // For all accounts only a flag is stored and the shared all-accounts filter is used, instead
    // of encoding each account.
    if (sourceAccounts.isAllAccounts()) {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
      srcAcctFilter = sourceAccounts.getAcctSearch();
    }

    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    TimeInterval interval = intervalChoice.getSelectedInterval();
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(
            _dateFormat, dateRange, interval);

    Report2 rpt = new Report2();
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    rpt.addColumn("tag").title(strings.tag).defaultAlignment(CellStyle.Alignment.LEFT);
    // Example: three intervals give numColumns 3, a total column and numericColumnCount 4, with
    // amounts[3] holding the total. A single interval gives one numeric column and no total
    // column.
    final int numColumns = dateRanges.length;
    final boolean totalColumn = numColumns > 1;
    final int numericColumnCount = (totalColumn ? numColumns + 1 : numColumns);
    // The index starts at 1 because column 0 holds the tag name.
    for (int index = 1; index <= numColumns; index++) {
      rpt.addColumn().title(dateRanges[index-1].toTitleString(_locale)).defaultAlignment(CellStyle.Alignment.RIGHT);
    }
    if (totalColumn) {
      rpt.addColumn("total").title(strings.total).defaultAlignment(CellStyle.Alignment.RIGHT);
    }

    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    final CurrencyType baseCurrency = currencyTable.getBaseType();
    Hashtable<String, TagData> tagAmtTable = new Hashtable<>();

    // The set's monitor is held for the whole scan, so other code that synchronizes on the same
    // set waits until the totals are built.
    synchronized (book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();
        // A negative index means the date falls outside every interval.
        int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, txn.getDateInt());
        if (colIndex < 0)
          continue;   // out of date range
        Account txnAccount = txn.getAccount();
        // Only the first counterpart split is matched against the source filter.
        Account otherAccount = txn.getOtherTxn(0).getAccount();
        if (srcAcctFilter.matches(otherAccount) &&
            accountFilter.filter(txnAccount)) {
          CurrencyType txnCurr = txnAccount.getCurrencyType();
          long txnAmount = 0;
          // Starting at zero and subtracting negates the split-adjusted value, which is in the
          // transaction account's own currency.
          txnAmount -= txnCurr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
          // Conversion at the transaction date puts every amount in the base currency, so the
          // cells of a column can be added together.
          long reportAmount = CurrencyUtil.convertValue(txnAmount, txnCurr, baseCurrency, txn.getDateInt());
          List<String> splitTags = txn.getKeywords();
          // A transaction with several tags adds its full amount to each of them, and one with no
          // tags adds nothing.
          for (String tag : splitTags) {
            // The accumulator is created on first use of a tag, sized to numericColumnCount so
            // that it includes the total slot when there is one.
            TagData data = tagAmtTable.computeIfAbsent(tag, k -> new TagData(numericColumnCount));
            data.amounts[colIndex] += reportAmount;
            if (totalColumn)
              data.amounts[numericColumnCount-1] += reportAmount;
          }
        }
      }
    }

    // Rows come out in natural String order, which is case-sensitive.
    ArrayList<String> tagNames = new ArrayList<>(tagAmtTable.keySet());
    Collections.sort(tagNames);
    for (String tag : tagNames) {
      addTagTotalRow(rpt, tag, baseCurrency, tagAmtTable.get(tag),
            numericColumnCount, totalColumn);
    }
    // Settings are stored even when the report turns out empty.
    storeReportSettings(config, rpt);

    if (rpt.getRowCount() <= 0)
      return null;

    return rpt;
  }

  public void goneAway() {
    if (_accountList != null)
      _accountList.cleanUp();
  }

  /**
   * Per-tag accumulator: amounts[i] is interval column i, and the last slot is the total when a
   * total column exists.
   */
  private class TagData {
    final long[] amounts;

    TagData(final int numColumns) {
      amounts = new long[numColumns];
    }

  }

  /**
   * numColumns is the numeric column count, so the loop reads amounts[0] to amounts[numColumns-1].
   * The last cell is bolded as the total only when there is a total column.
   */
  private void addTagTotalRow(Report2 rpt,
                              String lineItemTag,
                              CurrencyType curr,
                              TagData data,
                              int numColumns,
                              boolean hasTotalColumn) {
    int totalColumns = numColumns+1;

    ReportRow row = rpt.addRow();
    row.addCell(lineItemTag).styleBold();

    ReportCell cell = null;
    for (int index = 1; index < totalColumns; index++) {
      long amount = data.amounts[index-1];
      String displayAmount = getAmountDisplay(curr, amount);
      cell = row.addCell(displayAmount).colorForAmount(amount);
    }
    if (hasTotalColumn && cell != null)
      cell.styleBold();
  }

  /**
   * trim drops the edge spaces left when the prefix or suffix is empty.
   */
  private String getAmountDisplay(CurrencyType curr, long amount) {
    return (curr.getPrefix() + " " +
            curr.formatSemiFancy(amount, dec) +
            " " + curr.getSuffix()).trim();
  }

  /**
   * Same layout as addTagTotalRow, but every cell shows a zero amount and gets no amount color.
   */
  private void addNoDataRow(Report2 rpt,
                            String lineItemTag,
                            CurrencyType curr,
                            int numColumns,
                            boolean hasTotalColumn) {
    int totalColumns = numColumns+1;
    ReportRow row = rpt.addRow();
    row.addCell(lineItemTag).styleBold();

    ReportCell cell = null;
    for (int index = 1; index < totalColumns; index++) {
      cell = row.addCell(getAmountDisplay(curr, 0L));
    }
    if (hasTotalColumn && cell != null)
      cell.styleBold();
  }

  /**
   * Passing null builds a filter with nothing excluded.
   */
  private void setupSourceAccountSelector() {
    AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
    if (_sourceAcctSelector == null)
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter(null);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  /**
   * Allows six balance-type account kinds. When existing is given, any account whose type existing
   * also allowed but which existing rejects is excluded, while accounts of types existing did not
   * allow stay included.
   */
  private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account account : accountFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType())) {
          if (!existing.filter(account)) {
            accountFilter.exclude(account);
          }
        }
      }
    }
    return accountFilter;
  }

  /**
   * Same rules as buildSourceAccountFilter, over nine types that also include securities, expenses
   * and income.
   */
  private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    accountFilter.addAllowedType(Account.AccountType.EXPENSE);
    accountFilter.addAllowedType(Account.AccountType.INCOME);

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account account : accountFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType())) {
          if (!existing.filter(account)) {
            accountFilter.exclude(account);
          }
        }
      }
    }
    return accountFilter;
  }
}
