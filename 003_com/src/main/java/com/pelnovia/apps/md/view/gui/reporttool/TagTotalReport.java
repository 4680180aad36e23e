/*
 * Builds a tag-total report: one row per transaction tag, one column per time interval of the
 * chosen date range, and a total column when there is more than one interval. getConfigPanel lays
 * out the date range, the source-account combo, the group-by chooser and the report-account list,
 * and setParameters builds that panel before it pushes saved settings into those controls.
 * generate walks the book's transactions while holding a lock on the transaction set. It keeps
 * those whose transfer side passes the source filter, sums converted amounts per tag and interval
 * into TagData entries, and emits the rows sorted by tag name along with the chosen settings.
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

public class TagTotalReport extends ReportGenerator {

  /**
   * Decides which accounts count as the other side of a transaction; setupSourceAccountSelector
   * gives it a freshly built filter.
   */
  private AccountSelectCombo _sourceAcctSelector;
  private IntervalChooser intervalChoice;
  /**
   * Report accounts: a transaction whose own account fails the source filter still counts if it
   * passes this list's filter.
   */
  private AccountSelectList _accountList;

  public String getName() { return mdGUI.getStr("report_txn_tag"); }

  protected synchronized JPanel getConfigPanel(boolean reset) {
    // The panel is cached, so unless reset is asked for, the existing panel and controls are
    // returned and nothing below runs.
    if (reset || configPanel == null) {
    	setupConfigPanel(reset);			
    } else {
    	return configPanel;
    }
    intervalChoice = new IntervalChooser(mdGUI, true, new TimeInterval[] {
        TimeInterval.NONE,
        TimeInterval.WEEK,
        TimeInterval.MONTH,
        TimeInterval.QUARTER,
        TimeInterval.FISCAL_QUARTER,
        TimeInterval.YEAR,
        TimeInterval.FISCAL_YEAR
    }, 0);
    // Both selectors must exist before the layout below asks for their views.
    setupSourceAccountSelector();
    setupAccountSelector();
    // y advances one grid row per label and field pair, so each control sits in column 2 beside
    // its label in column 1.
    int y = 0;
    configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
    configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
    configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")),
                    GridC.getc(1, y).label());
    configPanel.add(_sourceAcctSelector.getView(),
                    GridC.getc(2, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
                    GridC.getc(1, y).label());
    configPanel.add(intervalChoice, GridC.getc(2, y++).field());
    // The account list is laid out before its view is added, and only it takes spare space,
    // through weights of 1.0 and fill in both directions.
    _accountList.layoutComponentUI();
    configPanel.add(_accountList.getView(),
                    GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
    return configPanel;
  }

  public void setParameters(SyncRecord settings)  {
	// The panel is built, or rebuilt on reset, before any setting is loaded, because the loads
	// below write into its controls.
	boolean reset = checkForResetSignal(settings);
	getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);
    dateRanger.loadFromParameters(settings);
    if (settings.containsKey("source_accts"))
    	GraphReportUtil.selectIndices(book, settings.getStr("source_accts", ""), _sourceAcctSelector, true);
    // A saved all-accounts flag gives the source selector a fresh filter, which replaces any
    // selection just made from source_accts.
    if (settings.getBoolean("all_accounts", false))
      setupSourceAccountSelector();
    if (settings.containsKey("group_by"))
        intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    if (settings.containsKey("accounts"))
        GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
  }

  public Object generate() {
    SyncRecord paramsIn = new SyncRecord();
    loadSettingsFromPreferences();
    CurrencyTable currencyTable = book.getCurrencies();
    // compute intervals
    paramsIn.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
    AccountFilter sourceFilter = _sourceAcctSelector.getAccountFilter();
    // build an account list of the top-level accounts we need to compute from
    AcctFilter srcAcctFilter;
    // All-accounts mode is saved as a flag and matched with the shared all-accounts filter;
    // otherwise the chosen accounts are encoded into source_accts and matched with the selector's
    // own search.
    if (sourceFilter.isAllAccounts()) {
      paramsIn.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      paramsIn.put("source_accts", GraphReportUtil.encodeAcctList(sourceFilter));
      srcAcctFilter = sourceFilter.getAcctSearch();
    }
    
    DateRange dates = dateRanger.getDateRange();
    dateRanger.storeToParameters(paramsIn);
    TimeInterval interval = intervalChoice.getSelectedInterval();
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dates, interval);
    int numColumns = dateRanges.length;
    boolean totalColumn = numColumns > 1;
    // With three months grouped by month there are 3 intervals, so totalColumn is true,
    // realColumns is 4 (three intervals plus total) and columnCount is 5 with the tag column; one
    // interval gives realColumns 1 and columnCount 2 with no total.
    int realColumns = totalColumn ? numColumns + 1 : numColumns;
    int columnCount = realColumns + 1; // tag, intervals ..., total
    // create our column headers
    String[] columnHdrs = new String[columnCount];
    columnHdrs[0] = mdGUI.getStr("tag");
    for(int index=1; index<=numColumns; index++) {
      columnHdrs[index] = dateRanges[index-1].toTitleString(_locale);
    }
    if (totalColumn) {
      columnHdrs[columnCount-1] = mdGUI.getStr("total");
    }
    Report rpt = new Report(columnHdrs);
    // The tag column gets weight 40, each amount column 10, and the total column, when present,
    // 15.
    rpt.setColumnWeight(0, 40);
    for(int index=1; index<columnHdrs.length; index++) {
      rpt.setColumnWeight(index, 10);
    }
    if (totalColumn) {
      rpt.setColumnWeight(columnHdrs.length-1, 15); // last column is wider
    }
    setColumnWeightsFromWidths(rpt);
    
    rpt.setTitle(getName());
    rpt.setSubTitle(dates.format(_dateFormat));
    AccountFilter acctsToReportOn = _accountList.getAccountFilter();
    paramsIn.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    CurrencyType curr = currencyTable.getBaseType();

    // Maps each tag to its running sums: slot colIndex for its interval and slot realColumns-1 for
    // the total.
    Hashtable<String, TagData> tagAmtTable = new Hashtable<String, TagData>();
    // Holds the transaction set's monitor while iterating, so other code that synchronizes on the
    // same set cannot change it mid-walk.
    synchronized(book.getTransactionSet()) {
      TxnIterator txnIter = new TxnIterator(book.getTransactionSet());
      while(txnIter.hasNext()) {
        Txn txn = txnIter.next();
        int dateIntValue = txn.getDateInt();
        final int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, dateIntValue);
        // A negative index is treated as a date outside every report interval, and the transaction
        // is skipped.
        if (colIndex < 0)
          continue;
        Account txnAcct = txn.getAccount();
        // The account of the first counterpart split is the transfer side tested against the
        // source filter.
        Account xfrAccount = txn.getOtherTxn(0).getAccount();
        // check whether the account is within the "source account" family tree
        if (!srcAcctFilter.matches(xfrAccount)) 
          continue;
        // check whether the account we take the amount of is within the source families or the report account families  
        if (!srcAcctFilter.matches(txnAcct) && !acctsToReportOn.filter(txnAcct)) 
          continue;
        // keep in mind the currency for this account
        CurrencyType acctCurr = txnAcct.getCurrencyType();
        // negate the split-adjusted transaction value
        long trnAmt = 0;
        // The value is split-adjusted at the transaction date and negated, so a value of 2500
        // becomes -2500.
        trnAmt -= acctCurr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
        // convert to the reporting currency
        long reportAmt = CurrencyUtil.convertValue(trnAmt, acctCurr, curr, txn.getDateInt());
        List<String> splitTags = txn.getKeywords();
        // Every keyword receives the full amount, so a transaction with two tags adds to both
        // rows; one with no keywords adds to no row.
        for(String tag : splitTags) {
          TagData data = tagAmtTable.get(tag);
          if (data == null) {
            // we have not been used before, so create an entry in the table
            data = new TagData(realColumns);
            tagAmtTable.put(tag, data);
          }
          data.amounts[colIndex] += reportAmt;
          // With realColumns 4, intervals fill slots 0 to 2 and the total builds up in slot 3.
          if (totalColumn)
            data.amounts[realColumns-1] += reportAmt;
        }
      }
    }
    // create a list of all the tag names, then sort
    ArrayList<String> tagList = new ArrayList<String>(tagAmtTable.keySet());
    // Rows follow natural String order, which is case-sensitive.
    Collections.sort(tagList);
    // create each row
    for(String tag : tagList) {
      rpt.addRow(getTagTotalRow(tag, curr, tagAmtTable.get(tag), realColumns));
    }
    // Saves the settings gathered in paramsIn together with the finished report.
    storeReportSettings(paramsIn,rpt);
    return rpt;
  }
  
  /**
   * Releases the report-account list's resources when the report goes away; the check covers the
   * case where the panel was never built.
   */
  public void goneAway() {
    if(_accountList != null)
      _accountList.cleanUp();
  }

  /**
   * Holds one row's sums: one slot per interval plus a final slot for the total when there is one.
   */
  private class TagData {
    final long[] amounts;
    TagData(int numberOfIntervals) {
      amounts = new long[numberOfIntervals];
    }
  }

  /**
   * Builds a row of realColumns+1 cells: the tag in cell 0, then amounts[i-1] formatted in cell i,
   * with color code 2 for negative amounts and 1 otherwise, and every total flag 0.
   */
  private RecordRow getTagTotalRow(String categoryTag, CurrencyType c, TagData amts, int realColumns) {
    int columnCount = realColumns + 1;
    RecordRow r = new RecordRow(new String[columnCount], new byte[columnCount], new byte[columnCount], new byte[columnCount], new byte[columnCount]);
    r.labels[0] = categoryTag;
    r.align[0] = 1;
    r.style[0] = 2;
    
    for(int i=1; i<columnCount; i++) {
      long amount = amts.amounts[i-1];
      String amtStr = getAmountDisplay(c, amount);
      r.labels[i] = amtStr;
      r.align[i] = 2;
      r.style[i] = 1;
      byte clr = amount < 0 ? (byte) 2 : (byte) 1;
      r.color[i] = clr;
      r.total[i] = 0;
    }
    return r;
  }

  /**
   * Joins prefix, amount and suffix with spaces; trim drops the padding at either end when the
   * prefix or suffix adds no text.
   */
  private String getAmountDisplay(CurrencyType c, long amt) {
    StringBuilder amtStr = new StringBuilder(c.getPrefix());
    amtStr.append(' ');
    amtStr.append(c.formatSemiFancy(amt, dec));
    amtStr.append(' ');
    amtStr.append(c.getSuffix());
    return amtStr.toString().trim();
  }

  private RecordRow getNoDataRow(String categoryTag, CurrencyType c, int realColumns) {
    int columnCount = realColumns + 1;
    RecordRow r = new RecordRow(new String[columnCount], new byte[columnCount], new byte[columnCount], new byte[columnCount], new byte[columnCount]);
    r.labels[0] = categoryTag;
    r.align[0] = 1;
    r.style[0] = 2;
    
    for(int i=1; i<columnCount; i++) {
      String amtStr = getAmountDisplay(c, 0);
      r.labels[i] = amtStr;
      r.align[i] = 2;
      r.style[i] = 1;
      r.total[i] = 0;
    }
    return r;
  }
  
  /**
   * The combo is created only once, but its filter is reset on every call, so calling this again
   * restores a fresh filter on the same control.
   */
  private void setupSourceAccountSelector() {
    AccountFilter filter = buildSourceAccountFilter(null);
    if(_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(filter);
  }

  private void setupAccountSelector() {
    AccountFilter filter = buildAccountFilter(null);
    // A new list replaces any earlier one on every call, which matches the panel being rebuilt.
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(filter);
    // switch account select controller mode
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  /**
   * Source filter limited to asset, bank, credit card, investment, liability and loan accounts,
   * backed by a full list of the book's accounts of those types.
   */
  private AccountFilter buildSourceAccountFilter(AccountFilter currentFilter) {
    // build filter to show the tree accounts for accounts we use to find the categories
    // start with only bank, credit card, investment, asset, liability, loan accounts
    AccountFilter f = new AccountFilter("all_accounts");
    f.addAllowedType(Account.AccountType.ASSET);
    f.addAllowedType(Account.AccountType.BANK);
    f.addAllowedType(Account.AccountType.CREDIT_CARD);
    f.addAllowedType(Account.AccountType.INVESTMENT);
    f.addAllowedType(Account.AccountType.LIABILITY);
    f.addAllowedType(Account.AccountType.LOAN);
      // by default we want to include all accounts
    FullAccountList allAccounts = new FullAccountList(book, f, true);
    
    f.setFullList(allAccounts);

    // Given an earlier filter, accounts of types it allowed but it rejected are excluded again, so
    // earlier exclusions carry over.
    if (currentFilter!=null) {
      Set<Account.AccountType> previousTypes = currentFilter.getAllowedTypes();
      List<Account> pickedAccounts = f.buildIncludedAccountList(book);
      for (Account acct : pickedAccounts) {
        if (previousTypes.contains(acct.getAccountType())) {
          if (!currentFilter.filter(((Account)acct)))
            f.exclude(acct);
        }
      }
    }
    return f;
  }
  
  /**
   * Like the source filter, but the report accounts also allow security, expense and income
   * accounts.
   */
  private AccountFilter buildAccountFilter(AccountFilter currentFilter) {
    // build filter to show the tree accounts we are going to report on
    // start with only bank, credit card, investment, security, asset, liability, loan, expense, income accounts
    AccountFilter f = new AccountFilter("all_accounts");
    f.addAllowedType(Account.AccountType.BANK);
    f.addAllowedType(Account.AccountType.CREDIT_CARD);
    f.addAllowedType(Account.AccountType.INVESTMENT);
    f.addAllowedType(Account.AccountType.SECURITY);
    f.addAllowedType(Account.AccountType.ASSET);
    f.addAllowedType(Account.AccountType.LIABILITY);
    f.addAllowedType(Account.AccountType.LOAN);
    f.addAllowedType(Account.AccountType.EXPENSE);
    f.addAllowedType(Account.AccountType.INCOME);
    // by default we want to include all accounts
    FullAccountList allAccounts = new FullAccountList(book, f, true);
    
    f.setFullList(allAccounts);

    if (currentFilter!=null) {
      Set<Account.AccountType> previousTypes = currentFilter.getAllowedTypes();
      List<Account> pickedAccounts = f.buildIncludedAccountList(book);
      for (Account acct : pickedAccounts) {
        if (previousTypes.contains(acct.getAccountType())) {
          if (!currentFilter.filter(((Account)acct)))
            f.exclude(acct);
        }
      }
    }
    return f;
  }

}
