/*
 * Builds a detailed cash flow report that lists, for each account outside the selected set, the
 * transactions moving money between it and the selected accounts, followed by a start-balance,
 * income, expense and end-balance summary. getConfigPanel creates every control, so it must run
 * before setParameters loads saved settings into them and before generate reads them. generate
 * scans the book's transactions in the chosen date range, groups the matches by outside account in
 * buildAmounts, sorts the groups, and writes a header row, one row per transaction, optional memo
 * rows and a subtotal for each group. It then adds a grand total and the summary, and stores the
 * settings it used alongside the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Create a detailed cash flow report.
  */
public class RealDetailedCashFlowReport extends ReportGenerator {
	
  /**
   * Prefix for transaction description cells; memo rows use the two-space-deeper MEMO_INDENT so
   * they sit under their transaction.
   */
  private static final String TXN_INDENT = "    ";
  private static final String MEMO_INDENT = "      ";
  /**
   * Built by setupAccountSelector with all bank accounts included by default; its filter decides
   * which accounts count as the report's source accounts.
   */
  protected AccountSelectList _accountList; 
  protected TxnTagsField _tagsField; 
  protected JCheckBox _filterTagsCheckbox; 
  /**
   * The same-line box is only meaningful while show-memo is checked; the listener in
   * getConfigPanel and setSpecificParameters keep its enabled state in step.
   */
  private JCheckBox showMemoCheckbox, sameLineDescMemoCheckbox;

  @Override
  public String getName() {
    return mdGUI.getStr("report_detailed_cash_flow");
  }
  
  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
	// Reuses the cached panel unless a reset is requested; a reset rebuilds every control, which
	// discards any current selections until setParameters reloads them.
	if (!reset && configPanel != null) {
		return configPanel;
	}
	// Runs before any control is added, because the adds below place components into configPanel.
	setupConfigPanel(reset);
    
	// create controls for this panel
    sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));
    showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI.getResources(), "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, book);
    setupAccountSelector();
      
    // configure the panel
    int y = 0;
    // Each label/field pair shares grid row y, and y++ after the field moves the next pair one row
    // down.
    configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1,y).label());
    configPanel.add(dateRanger.getChoice(), GridC.getc(2,y++).field());
    configPanel.add(dateRanger.getStartLabel(), GridC.getc(1,y).label());
    configPanel.add(dateRanger.getStartField(), GridC.getc(2,y++).field());
    configPanel.add(dateRanger.getEndLabel(), GridC.getc(1,y).label());
    configPanel.add(dateRanger.getEndField(), GridC.getc(2,y++).field());
    // Report-specific rows go between the date controls and the tag filter; the method returns the
    // next free row.
    y = addSpecificControls(y);
    
    configPanel.add(_filterTagsCheckbox, GridC.getc(1,y).label());
    configPanel.add(_tagsField, GridC.getc(2,y++).field());
    _accountList.layoutComponentUI();
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "accounts")), GridC.getc(1,y).label());
    // make the field as tall as possible (fixed label will be at the top of panel)
    configPanel.add(_accountList.getView(), GridC.getc(2,y).field().wxy(1,1).fillboth());
    
    _filterTagsCheckbox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          // The tag field is editable only while tag filtering is on.
          _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
        }
      });
    
    // enable "memo on same line" only when show memo selected
    showMemoCheckbox.addActionListener(new ActionListener() {			
		@Override
		public void actionPerformed(ActionEvent evt) {
			sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
			// Clearing the box as well as disabling it stops a disabled, still-checked box from
			// putting memos on the description line.
			if (!showMemoCheckbox.isSelected()) {
				sameLineDescMemoCheckbox.setSelected(false);
			}
		}
	});

    return configPanel;
  }
  
  /** Set the default parameters */
  @Override
  public void setParameters(SyncRecord settings) {
	  
	// Loading happens in three steps: read the reset flag, make sure the controls exist, then pick
	// the settings record to apply.
	boolean reset = checkForResetSignal(settings);
	// make sure the config panel and its controls exist before loading settings into them
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
	
	// date range
    dateRanger.loadFromParameters(loadedSettings);

    // any report-specific options
    setSpecificParameters(loadedSettings);
    
    // selected tags
    String oldTagFilter = loadedSettings.getString("tags", null);
    // The legacy "tags" key holds an ID string that LegacyTxnTags converts to tag names. When it
    // is absent, the newer "tags2" list is used, and filtering is switched on only if that list is
    // non-empty.
    _filterTagsCheckbox.setSelected((oldTagFilter != null));
    if (oldTagFilter != null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));      
    } else {
      List<String> tagFilter = loadedSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected((tagFilter != null) && (tagFilter.size() > 0));
      _tagsField.setSelectedTags(tagFilter);
    }
    
    // selected accounts
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }

  }
  
  protected int addSpecificControls(int y) {
	// Both checkboxes go in the field column with no label, one per row, so this returns y + 2.
	configPanel.add(showMemoCheckbox, GridC.getc(2,y++).field());
	configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2,y++).field());
	return y;  
  }
  
  protected void setSpecificParameters(SyncRecord settings) {
    // A key that is absent leaves its checkbox as it is.
    if (settings.containsKey("show_memos")) {
        showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false));
    }
    if (settings.containsKey("desc_memo_same_line")) {
        sameLineDescMemoCheckbox.setSelected(settings.getBoolean("desc_memo_same_line", false));
    }
    // Needed here because setSelected does not fire the ActionListener that normally syncs the
    // enabled state.
    sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
  }
  
  /** Create the report */
  public Object generate() {
	  
	// store parameters for later use
	SyncRecord config = new SyncRecord();
	// The settings written below go into config, which storeReportSettings saves with the finished
	// report.
	loadSettingsFromPreferences();
	
	boolean includeMemos = showMemoCheckbox.isSelected();
	config.put("show_memos", includeMemos);
	boolean sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
	config.put("desc_memo_same_line", sameLineDescMemo);
	// With the memo column inserted, the date and amount columns shift one place right. For
	// example, the amount moves from column 2 to column 3.
	int idxOffset = sameLineDescMemo ? 1 : 0;
	int rowLen = sameLineDescMemo ? 6 : 5;
		
    // tags
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    // Tags are saved only while filtering is on. The legacy "tags" key is then removed, so saved
    // settings carry only "tags2" from here on.
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");
    
    DateRange dateRange = dateRanger.getDateRange();
    // dates
    dateRanger.storeToParameters(config);

    // Three columns, or four when the memo sits in its own column between source/destination and
    // date.
    String[] headerString;
    if (sameLineDescMemo) {
    	headerString = new String[] { mdGUI.getStr("table_column_source_dest"), mdGUI.getStr("table_column_memo"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_amount")};
    } else {
    	headerString = new String[] { mdGUI.getStr("table_column_source_dest"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_amount")};
    }

    Report rpt = new Report(headerString);
    // Weights are 30/10/10, or 30/30/10/10 with the memo column. Index 1 + idxOffset is the date
    // column and 2 + idxOffset is the amount column.
    rpt.setColumnWeight(0, 30);
    if (sameLineDescMemo) {
    	rpt.setColumnWeight(1, 30);    	
    }
    rpt.setColumnWeight(1 + idxOffset, 10);
    rpt.setColumnWeight(2 + idxOffset, 10);
    setColumnWeightsFromWidths(rpt);
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    // decimal, date format, amount column count, amount column offset, total column, detail, show memos, memo on same line
    DisplayInfo di = new DisplayInfo(dec, _dateFormat, 1, 2 + idxOffset, false, true, includeMemos, sameLineDescMemo);

    // the accounts we will include
    AccountFilter accountFilter = _accountList.getAccountFilter();
    // The source accounts feed the opening and closing balances in the summary, while
    // srcAcctFilter decides which transactions count as cash flow.
    List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    // matcher for the included (source) accounts
    AcctFilter srcAcctFilter = accountFilter.getAcctSearch();

    // period
    GraphInterval[] interval = { 
    	new GraphInterval(_dateFormat, true, dateRange.getStartDateInt(), dateRange.getEndDateInt())
    };
	// A single interval covers the whole range, so every included transaction lands in amount
	// column 0.
	Map<Account,CashFlowItem> items = buildAmounts(filterTags, tags, interval, srcAcctFilter, di);

    // determine totals
    TotalAmount totaller = new TotalAmount(book.getCurrencies().getBaseType());
    List<CashFlowItem> itemList = new ArrayList<CashFlowItem>(items.values());
    // Orders the groups by account type, then by full account name (see compareTo).
    Collections.sort(itemList);
    for (CashFlowItem item : itemList) {
      addItemWithTxns(rpt, item, di);
      // Each group's column-0 sum is passed with the outside account's currency and the date of
      // its earliest transaction, which is first in the date-ordered set. Every group holds at
      // least one transaction, so first() always has an element.
      totaller.incrementBy(item.amts[0], item.outsideAcct.getCurrencyType(), item.txns.first().getDateInt());
    }
    TotalAmount total[] = new TotalAmount[1];
    total[0] = totaller;

    // amountOffset is 2 or 3 and hasTotal is false, so the total row has 3 or 4 cells with the sum
    // in the amount column.
    RecordRow totalRow = getTotalRow(total, di.amountOffset, book.getCurrencies().getBaseType(), di.hasTotal, di.sameLine);
    rpt.addRow(totalRow);
 
    // now add summary information
	GraphInterval[] intervals = { 
	    	new GraphInterval(_dateFormat, true, dateRange.getStartDateInt(), dateRange.getEndDateInt())
	  };

    addCashFlowSummary(rpt, sourceAccounts, items, dateRange, intervals, di);
    
    // save for later
    storeReportSettings(config, rpt);
    return rpt;
  }

  /** Sum the amounts for each outside account, disregarding reconciliation state */
  protected Map<Account,CashFlowItem> buildAmounts(boolean filterTags, List<String> tags, GraphInterval[] intervals, AcctFilter srcAcctFilter, DisplayInfo di) {
	Map<Account,CashFlowItem> items = new HashMap<Account,CashFlowItem>();
    TransactionSet txns = book.getTransactionSet();
    // Holding the set's lock keeps it from changing while it is iterated.
    synchronized(txns) {
      for (AbstractTxn txn : txns.iterableTxns()) {
        // determine if this txn should be included
	    int colIndex = TimeIntervalUtil.getColumnIndex(intervals, txn.getDateInt());
        // A negative index means the date falls outside every interval.
        if (colIndex < 0) {
          continue;
        }
        if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
          continue;
        }
        // we report on the "outside" accounts and ignore double-entry within the included accounts
        Account from = txn.getOtherTxn(0).getAccount();
        Account to = txn.getAccount();
        if (srcAcctFilter.matches(from) && !srcAcctFilter.matches(to)) {
       	  addTxnToAcctData(txn, to, items, di.numAmtCols, di.hasTotal, colIndex);
        }
      }
    }
    return items;
  }
  

  /**
   * Creates an item the first time an outside account is seen, so every item in the map holds at
   * least one transaction.
   */
  private void addTxnToAcctData(Txn txn, Account outsideAcct, Map<Account,CashFlowItem> items, int numAmtColumns, boolean hasTotal, int txnColumn) {
    CashFlowItem item = items.get(outsideAcct);
    if (item == null) {
      item = new CashFlowItem(outsideAcct, numAmtColumns, hasTotal);
      items.put(outsideAcct, item);
    }
    item.addTxn(txn, txnColumn);
  }
  
  protected void addCashFlowSummary(Report rpt, List<Account> sourceAccounts, Map<Account,CashFlowItem> items, DateRange dateRange, GraphInterval[] intervals, DisplayInfo di) {
	CurrencyType baseCurr = book.getCurrencies().getBaseType();
    int numAmtColumns = intervals.length;
    // Here there is one interval and no total column, so both counts are 1.
    int numericColumns = di.hasTotal ? numAmtColumns + 1 : numAmtColumns;
    // determine beginning and ending balances for the range of accounts
    int[] dates = new int[numAmtColumns * 2];
    // Dates come in pairs per interval: the day before the start (the opening balance) and the end
    // date (the closing balance).
    for (int index=0; index<numAmtColumns; index++) {
      int dateIndex = index * 2;
      dates[dateIndex] = Util.incrementDate(intervals[index].getStartDateInt(), 0, 0, -1);
      dates[dateIndex+1] = intervals[index].getEndDateInt();
    }
    long[] startBalance = new long[numericColumns];
    long[] endBalance = new long[numericColumns];
    for (Account account : sourceAccounts) {
      long[] balances = AccountUtil.getBalancesAsOfDates(book, account, dates, true);
      for (int index = 0; index < numAmtColumns; index++) {
        int dateIndex = index * 2;
        // Each source account's balance is converted to the base currency at the date the balance
        // was taken, then added to the shared totals.
        startBalance[index] += CurrencyUtil.convertValue(balances[dateIndex], account.getCurrencyType(), baseCurr, dates[dateIndex]);
        endBalance[index] += CurrencyUtil.convertValue(balances[dateIndex+1], account.getCurrencyType(), baseCurr, dates[dateIndex+1]);
      }
    }
    if (di.hasTotal) {
      int[] totalDates = new int[2];
      totalDates[0] = dateRange.getStartDateInt();
      totalDates[1] = dateRange.getEndDateInt();
      for (Account account : sourceAccounts) {
        long[] balances = AccountUtil.getBalancesAsOfDates(book, account, totalDates, true);
        startBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[0], account.getCurrencyType(), baseCurr, dates[0]);
        endBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[1], account.getCurrencyType(), baseCurr, dates[1]);
      }
    }
    
    // determine income and expenses
    long[] inflows = new long[numericColumns];
    long[] outflows = new long[numericColumns];
    for (CashFlowItem item : items.values()) {
      long totalInflows = 0;
      long totalOutflows = 0;
      for (int index = 0; index < numAmtColumns; index++) {
        long amount = CurrencyUtil.convertValue(item.amts[index], item.outsideAcct.getCurrencyType(), baseCurr);
        // Items whose account has a negated balance are the ones labelled income, so their sum is
        // subtracted. A raw -500 adds 500 to inflows, while any other item's sum is added to
        // outflows as it stands.
        if (item.outsideAcct.balanceIsNegated()) {
          inflows[index] -= amount;
          totalInflows -= amount;
        } else {
          outflows[index] += amount;
          totalOutflows += amount;
        }
      }
      if (di.hasTotal) {
        inflows[numericColumns-1] = totalInflows;
        outflows[numericColumns-1] = totalOutflows;
      }
    }

    // add the summary information to the report
    rpt.addRow(RecordRow.BLANK_ROW);
    // The "summary" heading row uses style 2 on each of its three cells.
    rpt.addRow(new RecordRow(
      new String[] { mdGUI.getStr("summary"), null, null },
      null,
      null,
      new byte[] { 2, 2, 2 },
      null));
    // The start and end balance rows carry the first interval's start date and the last interval's
    // end date. The income and expense rows pass null intervals, so they show no date.
    rpt.addRow(getBalanceRow("rec_start_bal", intervals, true, baseCurr, startBalance, di));
    rpt.addRow(getBalanceRow("total_income", null, true, baseCurr, inflows, di));
    rpt.addRow(getBalanceRow("total_expenses", null, true, baseCurr, outflows, di));
    rpt.addRow(getBalanceRow("rec_end_bal", intervals, false, baseCurr, endBalance, di));
  }
  
  protected RecordRow getTotalRow(TotalAmount[] amounts, int amountOffset, CurrencyType currency, boolean hasTotal, boolean sameLine) {
	  // With one TotalAmount and offset 2, the row has 3 cells: "Total", a blank, then the amount.
	  int totalColumns = amounts.length+amountOffset;
	  RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
	  row.labels[0] = mdGUI.getStr("report_total");
	  row.labels[1] = "";
	  if(sameLine) {
			row.labels[2] = "";
	  }
	  // Cells before the amounts are the label cells and get their own alignment, style and color.
	  for (int i=0; i < amountOffset; i++) {
	      row.align[i] = 1;
	      row.style[i] = 2;
	      row.color[i] = 1;
	  }
	  long total = 0;
	  for (int i=amountOffset; i < totalColumns; i++) {
		// The amount is negated to match the per-transaction rows, so a raw 250 shows as -250 with
		// color 2.
		long amount = amounts[i-amountOffset].getAmount() * -1;
		if (hasTotal) {
			// With a total column, the last cell shows the sum of the preceding amount cells
			// rather than its own TotalAmount.
			if (i == totalColumns-1) {
			  row.labels[i] = currency.formatFancy(total, dec);
			  row.color[i] = total < 0 ? (byte) 2 : (byte) 1;
			} else {
			  total += amount;
			  row.labels[i] = currency.formatFancy(amount, dec);
			  row.color[i] = amount < 0 ? (byte) 2 : (byte) 1;
			} 
		} else {
		  row.labels[i] = currency.formatFancy(amount, dec);
		  row.color[i] = amount < 0 ? (byte) 2 : (byte) 1;
		}
		row.align[i] = 2;
		row.style[i] = 2;
		row.total[i] = 2;
	  }
	  return row;
  }
    
  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter();
    // Starts from an empty selection, then includes only bank accounts as the default.
    accountFilter.reset();
    // default to all bank accounts
    for (Account account : accountFilter.getFullList().getFullAccountList()) {
      if (account.getAccountType() == Account.AccountType.BANK) {
        accountFilter.include(account);
      }
    }
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
  }

  private AccountFilter buildAccountFilter() {
    // The selector offers nine account types, covering asset, liability, investment, income and
    // expense accounts.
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
    return accountFilter;
  }

  private void addItemWithTxns(Report rpt, CashFlowItem item, DisplayInfo di) {
	  int offset = di.sameLine ? 1 : 0;
	  // The group header has text only in the label cell; the remaining cells are null but still
	  // styled 2 to match.
	  RecordRow hdr = new RecordRow(new String[3+offset], null, null, new byte[3+offset], null);
	  hdr.labels[0] = item.label;
	  hdr.labels[1] = null;
	  if (di.sameLine) {
		hdr.labels[2] = null;
	  }
	  hdr.style[0] = 2;
	  hdr.style[1] = 2;
	  if (di.sameLine) {
		 hdr.style[2] = 2;
	  }
	  rpt.addRow(hdr);
	  int multiplier = -1;

	  for (Txn txn : item.txns) {
	    // Amounts are shown negated, the same way as the subtotal and grand total rows.
	    long txnAmount = item.getTxnValue(txn) * -1;
		RecordRow row = new RecordRow(
	        new String[3+offset],
	        new byte[3+offset],
	        new byte[3+offset],
	        null,
	        null);
	    row.labels[0] = TXN_INDENT + GraphReportUtil.getTxnDescription(txn);
	    if (di.sameLine) {
	    	row.labels[1] = GraphReportUtil.getTxnMemo(txn);
	    }
	    row.labels[1+offset] = _dateFormat.format(txn.getDateInt());
	    // txn.getAccount() is the outside account, so this uses the same currency as the group's
	    // subtotal.
	    row.labels[2+offset] = txn.getAccount().getCurrencyType().formatFancy(txnAmount, dec);
	    row.align[2+offset] = 2;
	    // Links the row to the parent transaction; the subtotal row instead links to the outside
	    // account.
	    row.setReference(txn.getParentTxn());
	    row.color[2+offset] = (txnAmount < 0) ? (byte) 2 : (byte) 1;
	    rpt.addRow(row);
	    String memo = GraphReportUtil.getTxnMemo(txn);
	    // A separate memo row is added only when memos are on but not on the same line, the memo
	    // is not blank, and the memo differs from the description, so text is never shown twice.
	    if (di.showMemos && !di.sameLine && !StringUtils.isBlank(memo) && !memo.equals(GraphReportUtil.getTxnDescription(txn))) {
		    RecordRow memoRow = new RecordRow(new String[] {MEMO_INDENT+memo, null, null}, null, new byte[] {5, 5, 5}, null, null);
		    memoRow.setReference(txn.getParentTxn());
		    rpt.addRow(memoRow);
	    }
	  } 
	  // add the total for this category
	  RecordRow totalRow = new RecordRow(new String[3+offset], new byte[3+offset], new byte[3+offset], new byte[3+offset], new byte[3+offset]);
	  // amts[0] is the raw sum of the group's transactions; it is negated like each transaction
	  // row.
	  long totalAmount = item.amts[0] * -1;
	  totalRow.labels[0] = item.label+" "+mdGUI.getStr("report_total");
	  totalRow.labels[1] = null;
	  if (di.sameLine) {
		totalRow.labels[2] = null;
	  }
	  totalRow.labels[2+offset] = item.formatValue(totalAmount);
	  totalRow.color[2+offset] = (totalAmount < 0) ? (byte) 2 : (byte) 1;
	  totalRow.style[0] = 2;
	  totalRow.style[1] = 2;
	  if (di.sameLine) {
		totalRow.style[2] = 2;
	  }
	  totalRow.style[2+offset] = 2;
	  totalRow.align[2+offset] = 2;
	  totalRow.setReference(item.outsideAcct);
	  rpt.addRow(totalRow);
	  // add an empty row for separation
	  rpt.addRow(RecordRow.BLANK_ROW);
  }
  
  protected RecordRow getBalanceRow(String labelKey, GraphInterval[] intervals, boolean starts, CurrencyType baseCurr, long[] balance, DisplayInfo di) {
	int offset = di.sameLine ? 1 : 0;
	// Three cells, or four when the memo column is present; the amount always goes in the last
	// cell.
	int totalCols = 3 + offset;
    RecordRow rec = new RecordRow(new String[totalCols], new byte[totalCols], new byte[totalCols], new byte[totalCols], null);
    int date;
    if (intervals == null) {
      // -1 fails the date > 0 test below, so the date cell is left empty.
      date = -1;
    } else {
      if (starts) {
    	date = intervals[0].getStartDateInt();
      } else {
    	date = intervals[intervals.length-1].getEndDateInt();
      }
    }
	rec.labels[0] = mdGUI.getStr(labelKey);
	if (di.sameLine) {
	    rec.labels[1] = null;
	}
	rec.labels[1+offset] = date > 0 ? _dateFormat.format(date) : null;
    // amount
	rec.labels[2+offset] = baseCurr.formatFancy(balance[0], dec);
	rec.color[2+offset] = balance[0] < 0 ? (byte) 2 : (byte) 1;
	rec.align[2+offset] = 2;
    if (balance[0] < 0) {
      rec.color[2+offset] = 2;
    }
    rec.setReference(null);
	return rec;
  }

  @Override
  public void goneAway() {
    // The list exists only once the config panel has been built, so it may still be null here.
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }
  
  /** Utility class to store info needed to build the display. */
  static class DisplayInfo {
	final char dec;
	final CustomDateFormat dateFormat;
    final int numAmtCols;
    final int amountOffset;
    final boolean hasTotal;
    final boolean showDetail;
    final boolean showMemos;
    final boolean sameLine;
    DisplayInfo( char decimal, CustomDateFormat format, int amtColCount, int amtColOffset, boolean total, boolean detail, boolean memo, boolean same ) {
      dec = decimal;
      dateFormat = format;
      numAmtCols = amtColCount;
      amountOffset = amtColOffset;
      hasTotal = total;
      showDetail = detail;
      showMemos = memo;
      sameLine = same;
    }
  }

  /** Utility class */
  protected class CashFlowItem implements Comparable<CashFlowItem> {
    final Account outsideAcct;
    final long[] amts;
    final TreeSet<Txn> txns;
    final String label;
    CashFlowItem(Account outsideAcct, int numColumns, boolean hasTotal) {
      this.outsideAcct = outsideAcct;
      // One slot per amount column, plus a final slot when a total column is requested.
      this.amts = new long[hasTotal ? numColumns+1 : numColumns];
      this.txns = new TreeSet<Txn>(TxnUtil.DATE_THEN_AMOUNT_TXN_COMPARATOR);
      String acctStr = outsideAcct.getFullAccountName();
      if (StringUtils.isBlank(acctStr)) {
        // A blank account name is shown as two quote marks, so the label is never empty.
        acctStr = "''";
      }
      // The suffix follows balanceIsNegated, the same test addCashFlowSummary uses to split income
      // from expenses.
      this.label =  outsideAcct.balanceIsNegated() ? 
		    		acctStr + " ("+mdGUI.getStr("graph_income")+")" :
			    	acctStr+" ("+mdGUI.getStr("graph_expenses")+")";
    }
    void addTxn(Txn txn, int column) {
      txns.add(txn);
      // The column sum uses the raw value; display methods apply the sign flip later.
      amts[column] += getTxnValue(txn);
    }
    long getTxnValue(Txn txn) {
    	return txn.getValue();
    }
    String formatValue(long val) {
      return outsideAcct.getCurrencyType().formatFancy(val, dec);
    }
    public int compareTo(CashFlowItem o) {
      Account cat1 = outsideAcct;
      Account cat2 = o.outsideAcct;
      // Sorts first by the account-type enum order, then alphabetically by full account name.
      int tmp = cat1.getAccountType().compareTo(cat2.getAccountType());
      if (tmp != 0) {
        return tmp;
      }
      tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());
      return tmp;
    }
  }
}
