/*
 * Builds a detailed cash flow report. It finds transactions whose other side lies in a selected
 * source account and whose own account lies outside the selection, groups them by that outside
 * account, and lists each with its date and amount. A grand total follows, then a summary of
 * starting balance, income, expenses and ending balance. getConfigPanel builds the Swing controls,
 * setParameters restores them from a SyncRecord, and generate reads them back, stores them into a
 * settings record and fills a Report2. buildAmounts scans the book's transactions into one
 * CashFlowItem per outside account, which generate sorts and passes to addItemWithTxns,
 * addTotalRow and addCashFlowSummary, with DisplayInfo carrying the shared layout flags.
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
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.MDStrings;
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

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class RealDetailedCashFlowReport  extends ReportGenerator {
	/**
	 * Indent prefixes for the description cell of transaction rows; memo rows sit two spaces
	 * deeper than transaction rows.
	 */
	private static final String TXN_INDENT = "    ";
	private static final String MEMO_INDENT = TXN_INDENT + "  ";
	/**
	 * These controls are only created inside getConfigPanel, so setParameters and generate depend
	 * on that method having run first.
	 */
	protected AccountSelectList _accountList;
	protected TxnTagsField _tagsField;
	protected JCheckBox _filterTagsCheckbox;
	private JCheckBox showMemoCheckbox;
	private JCheckBox sameLineDescMemoCheckbox;

	public String getName() {
		return mdGUI.strings().report_detailed_cash_flow;
	}
	
	/**
	 * Column keys of the report; getID returns the constant's own name, for example "amount",
	 * which addColumn uses as the column id.
	 */
	public enum ColumnType {
		source_dest, memo, date, amount;

		public @NotNull String getID() {
			return toString();
		}

		public @NotNull String getTitle(@NotNull MDStrings strings) {
			return switch (this) {
				case source_dest -> strings.table_column_source_dest;
				case memo -> strings.table_column_memo;
				case date -> strings.table_column_date;
				case amount -> strings.table_column_amount;
			};
		}
	}
	
	/**
	 * Builds the panel on the first call or whenever reset is requested, otherwise returns the
	 * existing one; the method is synchronized so concurrent callers do not build it twice.
	 */
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if(reset || configPanel == null) {
			setupConfigPanel(reset);
			// The two memo checkboxes must exist before addSpecificControls runs below, because
			// that method places them on the panel.
			sameLineDescMemoCheckbox = new JCheckBox(strings.desc_memo_same_line);
			showMemoCheckbox = new JCheckBox(strings.show_memo);
			// create the tag filter panel
			_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI
					.getResources(), "filter_by_tag"), false);
			_tagsField = new TxnTagsField(mdGUI, book);
			// create the account selector
			setupAccountSelector();
			// initialize the gui
			int y = 0;
			// addToPanel returns the number of rows it used, so y then points at the first free
			// grid row.
			y += dateRanger.addToPanel(configPanel,1,y,true);
			// add gui elements from subclasses
			y = addSpecificControls(y);
			// Checkbox in column 1 and tag field in column 2 share one row; y is only advanced on
			// the second call.
			configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
			configPanel.add(_tagsField, GridC.getc(2, y++).field());
			// add the accounts list
			_accountList.layoutComponentUI();
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI
					.getResources(), "accounts")), GridC.getc(1, y).label());
			// The account list takes weight 1 in both directions and fills both ways, so it
			// absorbs any extra space when the panel grows.
			configPanel.add(_accountList.getView(), GridC.getc(2, y).field()
					.wxy(1f, 1f).fillboth());

			// Keeps the tag field editable only while tag filtering is ticked.
			_filterTagsCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
				}
			});
			// Putting memo and description on one line only makes sense when memos are shown, so
			// unticking memos also disables and clears that option.
			showMemoCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
					if(!showMemoCheckbox.isSelected()) {
						sameLineDescMemoCheckbox.setSelected(false);
					}
				}
			});
		}
		return configPanel;
	}	
	
	public void setParameters(SyncRecord settings) {
		// getConfigPanel must run before any control is touched, since a reset rebuilds every
		// checkbox and field.
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		SyncRecord d = checkForDefaultSettings(settings, reset);
		dateRanger.loadFromParameters(d);
		setSpecificParameters(d);
		// A legacy "tags" entry holds tag IDs as one string and is converted to tag names; only
		// when it is absent is the newer "tags2" list read.
		String oldTagFilter = d.getString("tags", null);
		_filterTagsCheckbox.setSelected(oldTagFilter != null);
		if (oldTagFilter != null) {
		    LegacyTxnTags tagHelper = new LegacyTxnTags(book);
			_tagsField.setSelectedTags(tagHelper.getTagStringsForIDString(oldTagFilter));
		} else {
			List<String> tagFilter = d.getStringList("tags2");
			// A missing or empty "tags2" list leaves tag filtering off.
			_filterTagsCheckbox.setSelected(tagFilter != null && !tagFilter.isEmpty());
			_tagsField.setSelectedTags(tagFilter);
		}
		// Without an "accounts" entry the account list keeps the default bank-only selection made
		// by setupAccountSelector.
		if (d.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, d.getStr("accounts", ""), _accountList);
		}
	}

	/**  
	 * Allow sub-classes to add additional controls before the account panel is added.
	 */	
	protected int addSpecificControls(int y) {
		// Each checkbox gets its own row in column 2, and the returned value is the next free row
		// for the caller.
		configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field()); 
		configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2, y++).field());
		return y;
	}
	
	/**  
	 * Allow sub-classes to extract their specific settings
	 */
	protected void setSpecificParameters(SyncRecord d) {
		// Keys absent from the record leave the checkbox in its current state.
		if(d.containsKey("show_memos")) {
			showMemoCheckbox.setSelected(d.getBoolean("show_memos", false));
		}
		if(d.containsKey("desc_memo_same_line")) {
			sameLineDescMemoCheckbox.setSelected(d.getBoolean("desc_memo_same_line", false));
		}
		// Listeners only react to user clicks, so the enabled state is synced here after a
		// programmatic setSelected.
		sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
	}

	public Object generate() {
	/* Settings */
      SyncRecord config = new SyncRecord();
      loadSettingsFromPreferences();
      // The config record mirrors the current control values and is stored with the finished
      // report.
      boolean includeMemos = showMemoCheckbox.isSelected();
      config.put("show_memos", includeMemos);
      boolean sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
      config.put("desc_memo_same_line", sameLineDescMemo);
      // With memo on the same line an extra column precedes date and amount, so the amount column
      // index moves from 2 to 3.
      int idxOffset = 0;
      int rowLen = 5;
      if(sameLineDescMemo) {
      	idxOffset = 1;
      	rowLen = 6;
      }
      boolean filterTags = _filterTagsCheckbox.isSelected();
      List<String> tags = _tagsField.getSelectedTags();
      // The tag list is saved only while filtering is on, so a reload with no "tags2" leaves the
      // filter off.
      if (filterTags) {
        config.put("tags2", tags);
      }
      // Dropping the legacy key makes setParameters read the newer "tags2" list on the next load.
      config.remove("tags");
      DateRange dateRange = dateRanger.getDateRange();
      dateRanger.storeToParameters(config);
	/* Report */
		Report2 rpt = new Report2();
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		   // The memo column is inserted between source/destination and date only in same-line
		   // mode, matching the cells added per row in addItemWithTxns.
		   if(sameLineDescMemo) {
			      rpt.addColumn(ColumnType.source_dest.getID()).title(ColumnType.source_dest.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
			      rpt.addColumn(ColumnType.memo.getID()).title(ColumnType.memo.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
			      rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
			      rpt.addColumn(ColumnType.amount.getID()).title(ColumnType.amount.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
			   } else {
				  rpt.addColumn(ColumnType.source_dest.getID()).title(ColumnType.source_dest.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
				  rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
				  rpt.addColumn(ColumnType.amount.getID()).title(ColumnType.amount.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
			   }
		// One amount column, no total column and details shown; amountOffset is 2 or 3 as computed
		// from idxOffset above.
		DisplayInfo di = new DisplayInfo(dec, _dateFormat, 1, 2+idxOffset, false, true, includeMemos, sameLineDescMemo);
	/* Accounts */
        AccountFilter accountFilter = _accountList.getAccountFilter();
        // sourceAccounts feeds the balance summary, while srcAcctFilter decides which transactions
        // count as flowing in or out of the selection.
        List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(book);
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
        AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
	
	/* Data */

        GraphInterval[] interval = {
        	new GraphInterval(_dateFormat, true, dateRange.getStartDateInt(), dateRange.getEndDateInt())
        };
        // With a single interval covering the whole range every matching transaction lands in
        // column 0, and those outside the range are skipped.
        Map<Account, CashFlowItem> items = buildAmounts(filterTags, tags, interval, srcAcctFilter, di);
        if (items.size() <= 0) {
        	AppDebug.DEBUG.log(RealDetailedCashFlowReport.class.getSimpleName()+
                    ": No transactions found to report..."); 
        }
        
        // Each item's total is converted into base currency using its account's currency and the
        // date of its first transaction in date-then-amount order.
        TotalAmount totaller = new TotalAmount(book.getCurrencies().getBaseType());
        List<CashFlowItem> itemList = new ArrayList(items.values());
        // Sorted by CashFlowItem.compareTo: account type first, then full account name.
        Collections.sort(itemList);
        for (CashFlowItem item : itemList) {
                addItemWithTxns(rpt, item, di);
            totaller.incrementBy(item.amts[0], item.outsideAcct.getCurrencyType(), item.txns.first().getDateInt());
        }
        // addTotalRow takes one TotalAmount per amount column; here there is exactly one.
        TotalAmount[] total = new TotalAmount[1];
        total[0] = totaller;
        addTotalRow(rpt, total, di.amountOffset, book.getCurrencies().getBaseType(), di.hasTotal, di.sameLine, false);
		GraphInterval[] intervals = {
			        	new GraphInterval(_dateFormat, true, dateRange.getStartDateInt(), dateRange.getEndDateInt())
			        };
        addCashFlowSummary(rpt, sourceAccounts, items, dateRange, intervals, di);
		storeReportSettings(config, rpt);
		return rpt;
	}
	
	/**
	 * For each transaction in the interval that passes the tag filter, takes the account of its
	 * first other side as source and its own account as destination. It keeps it only when the
	 * source is selected and the destination is not. For example, a split in a grocery expense
	 * account whose other side is a selected bank account is counted under the grocery account,
	 * while a transfer between two selected accounts is skipped because both ends match.
	 */
	protected Map<Account, CashFlowItem> buildAmounts(final boolean filterTags,
			final List<String> tags, final GraphInterval[] intervals, AcctFilter srcAcctFilter, DisplayInfo di) {
		Map<Account, CashFlowItem> items = new HashMap<Account, CashFlowItem>();
		TransactionSet txns = book.getTransactionSet();
		
        // The book's transaction set is locked for the whole scan, so it is iterated under its own
        // monitor.
        synchronized (txns) {
            for (AbstractTxn txn : txns.iterableTxns()) {
                int colIndex = TimeIntervalUtil.getColumnIndex(intervals, txn.getDateInt());
                if (colIndex < 0) {
                    continue;
                }
                if (!filterTags || GraphReportUtil.txnHasTagFromSet(txn, tags)) {
                    // Only the first other side is examined, so transactions with several other
                    // sides are classified by that first one.
                    Account from = txn.getOtherTxn(0).getAccount();
                    Account to = txn.getAccount();
                    if (srcAcctFilter.matches(from) && !srcAcctFilter.matches(to)) {
	                    addTxnToAcctData(txn, to, items,  di.numAmtCols, di.hasTotal, colIndex);
                    }
                }
            }
        }
		
		
		
		return items;
	}

    /**
     * Gets or creates the CashFlowItem for the outside account, then adds the transaction into the
     * given amount column.
     */
    private void addTxnToAcctData(Txn txn, Account outsideAcct, Map<Account, CashFlowItem> items, int numAmtColumns, boolean hasTotal, int txnColumn) {
        CashFlowItem item = items.get(outsideAcct);
        if (item == null) {
            item = new CashFlowItem(outsideAcct, numAmtColumns, hasTotal);
            items.put(outsideAcct, item);
        }
        item.addTxn(txn, txnColumn);
    }
    
    /**
     * Add the rows for the overall summary: starting balance, income, expenses and ending balance.
     */
    protected void addCashFlowSummary(Report2 rpt, @NotNull List<Account> sourceAccounts, @NotNull Map<Account, CashFlowItem> items,
    		 @NotNull DateRange dateRange, GraphInterval[] intervals, DisplayInfo di) {
        CurrencyType baseCurr = book.getCurrencies().getBaseType();
        int numAmtColumns = intervals.length;
        int numericColumns = di.hasTotal ? numAmtColumns + 1 : numAmtColumns;
        // determine the dates at which we need to know the balance
        int[] dates = new int[numAmtColumns * 2];
        for (int i=0; i<numAmtColumns; i++) {
            int j = i*2;
            dates[j]   = DateUtil.incrementDate(intervals[i].getStartDateInt(), 0, 0, -1);
            dates[j+1] = intervals[i].getEndDateInt();
        }
        long[] startBalance = new long[numericColumns];
        long[] endBalance = new long[numericColumns];
        for (Account account : sourceAccounts) {
            // Balances come back in the same order as dates, so slot j is the opening balance and
            // j+1 the closing one for interval i.
            long[] balances = AccountUtil.getBalancesAsOfDates(book, account, dates, true);
            for (int i=0; i<numAmtColumns; i++) {
                int j = i*2;
                // Each balance is converted into base currency at the date it was taken, and the
                // results for all source accounts are summed.
                startBalance[i] += CurrencyUtil.convertValue(balances[j], account.getCurrencyType(), baseCurr,  dates[j]);
                endBalance[i]   += CurrencyUtil.convertValue(balances[j+1], account.getCurrencyType(), baseCurr,  dates[j+1]);
            }
        }
        // generate passes hasTotal false, so this block does not run for that report.
        if (di.hasTotal) {
            int[] totalDates = new int[2];
            totalDates[0] = dateRange.getStartDateInt();
            totalDates[1] = dateRange.getEndDateInt();
            for (Account account : sourceAccounts) {
                long[] balances = AccountUtil.getBalancesAsOfDates(book, account, totalDates, true);
                startBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[0], account.getCurrencyType(), baseCurr,  dates[0]);
                endBalance[numericColumns-1]   += CurrencyUtil.convertValue(balances[1], account.getCurrencyType(), baseCurr,  dates[1]);
            }
        }
        // Items whose outside account has a negated balance count as income with their sign
        // flipped, for example -500 becoming 500; all others count as expenses as they stand.
        long[] incomeTotal = new long[numericColumns];
        long[] expenseTotal = new long[numericColumns];
        for (CashFlowItem item : items.values()) {
            long lineItemIncomeTotal = 0L;
            long lineItemExpenseTotal = 0L;
            for (int i = 0; i < numAmtColumns; i++) {
                // Amounts are converted without a date, unlike the balances above.
                long amt = CurrencyUtil.convertValue(item.amts[i], item.outsideAcct.getCurrencyType(), baseCurr);
                if (item.outsideAcct.balanceIsNegated()) {
                    incomeTotal[i] += -amt;
                    lineItemIncomeTotal += -amt;
                } else {
                    expenseTotal[i] += amt;
                    lineItemExpenseTotal += amt;
                }
            }
            if (di.hasTotal) {
            	incomeTotal[numericColumns-1] = lineItemIncomeTotal;
            	expenseTotal[numericColumns-1] = lineItemExpenseTotal;
            }
        }
        rpt.addSeparatorRow();
        rpt.addRow().addCell(strings.summary).styleBold().totalGrandtotal();
        // Start and end rows get intervals, so they show the first start date or last end date;
        // income and expense rows get null and leave the date cell blank.
        addBalanceRow(rpt, "rec_start_bal", intervals, true, baseCurr, startBalance, di);
        addBalanceRow(rpt, "total_income", null, true, baseCurr, incomeTotal, di);
        addBalanceRow(rpt, "total_expenses", null, true, baseCurr, expenseTotal, di);
        addBalanceRow(rpt, "rec_end_bal", intervals, false, baseCurr, endBalance, di);
    }

    /**
     * Fills the label, a blank date cell unless skipped, and a blank memo cell in same-line mode,
     * then one cell per amount. amountOffset only shifts the loop index, so amounts[i -
     * amountOffset] is read. From generate with one amount and offset 2, the loop runs once with i
     * = 2 and prints the negated grand total.
     */
    protected void addTotalRow(Report2 rpt, TotalAmount[] amounts, int amountOffset, CurrencyType currency, boolean hasTotal, boolean sameLine, boolean skipDateColumn) {
        int totalColumns = amounts.length + amountOffset;
        ReportRow row = rpt.addRow();
        row.addCell(strings.report_total);
        if (!skipDateColumn){
            row.addCell();
        }
        if(sameLine) row.addCell();
        long total = 0;
        for (int i=amountOffset; i<totalColumns; i++) {
            // The sign is flipped to match the -1 multiplier used for item rows in
            // addItemWithTxns.
            long amt = amounts[i - amountOffset].getAmount() * -1;
            if (hasTotal) {
                // When a total column exists, the last cell shows the running sum of the preceding
                // negated amounts instead of its own value.
                if (i == totalColumns - 1) {
                    row.addCell(currency.formatFancy(total, dec)).colorForAmount(total).alignRight();
                } else {
                    total += amt;
                    row.addCell(currency.formatFancy(amt, dec)).colorForAmount(amt).alignRight();
                }
            } else {
                row.addCell(currency.formatFancy(amt, dec)).colorForAmount(amt).alignRight();
            }
        }
        row.setDefaultStyle(CellStyle.Style.BOLD);
        row.setDefaultTotal(CellStyle.Total.GRAND);
    }
	
    /**
     * Starts with only bank accounts ticked, even though the filter also allows other account
     * types.
     */
    private void setupAccountSelector() {
        // include only bank accounts by default
        AccountFilter accountFilter = buildAccountFilter();
        accountFilter.reset();
        for (Account account : accountFilter.getFullList().getFullAccountList()) {
        	if(account.getAccountType() == Account.AccountType.BANK) accountFilter.include(account);
        }
        // create the account select panel
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
    }

    private AccountFilter buildAccountFilter() {
        // Allows nine account types, then builds the FullAccountList from the book with this
        // filter and attaches it back, so getFullList works in setupAccountSelector.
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
    
    private void addItemWithTxns(Report2 rpt, CashFlowItem item, DisplayInfo di) {
        int offset = 0;
        if(di.sameLine) offset = 1;
        // Header row holds the account label, with blank cells so the date, amount and optional
        // memo columns stay aligned.
        ReportRow hdr = rpt.addRow();
        hdr.addCell(item.label).styleBold().colorInactive(item.inactive);
        hdr.addCell();
        if(di.sameLine) hdr.addCell();
        int multiplier = -1;
        // Transactions come out of the TreeSet in date-then-amount order.
        for (Txn txn: item.txns) {
            // The value is shown with its sign flipped; getTxnValue is also used when summing, so
            // row amounts and the item total agree.
            long txnAmount = item.getTxnValue(txn) * multiplier;
            ReportRow row = rpt.addRow();
        	row.addCell(TXN_INDENT + GraphReportUtil.getTxnDescription(txn)).colorInactive(txn.getAccount().getAccountOrParentIsInactive());
        	if(di.sameLine) {
        	    row.addCell(GraphReportUtil.getTxnMemo(txn));
        	}
            row.addCell(_dateFormat.format(txn.getDateInt()));
            // Formatted in the transaction's own account currency, which is the outside account
            // the item groups.
            row.addCell(txn.getAccount().getCurrencyType().formatFancy(txnAmount, dec)).colorForAmount(txnAmount);
            // Rows point at the parent transaction so the report can link back to it.
            row.setDefaultReference(txn.getParentTxn());
            
            String memo = GraphReportUtil.getTxnMemo(txn);
            // A separate memo row is added only when memos are shown, not placed on the same line,
            // not blank and not identical to the description already shown.
            if(di.showMemos && !di.sameLine && !StringUtils.isBlank(memo) && !memo.equals(GraphReportUtil.getTxnDescription(txn))) {
				row = rpt.addRow();
				row.addCell(MEMO_INDENT + memo).colorSecondary();
                row.setDefaultReference(txn.getParentTxn());
			}
        }
        ReportRow totalRow = rpt.addRow();
        // amts[0] is the single interval column, negated like the transaction rows so the subtotal
        // matches their sum.
        long totalAmount = item.amts[0] * multiplier;
        totalRow.addCell(StringUtilsKt.getLabelify(item.label) + strings.report_total).colorInactive(item.inactive).styleBold();
        totalRow.addCell();
        if(di.sameLine) totalRow.addCell();
        totalRow.addCell(item.formatValue(totalAmount)).colorForAmount(totalAmount).styleBold().totalSubtotal();
        totalRow.setDefaultReference(item.outsideAcct);
        rpt.addSeparatorRow();
    }
    
    /**
     * Writes a label, a blank memo cell in same-line mode, the date or a blank cell, and only the
     * first balance entry. A null intervals array sets the date to -1, which the date > 0 check
     * turns into a blank cell.
     */
    protected void addBalanceRow(Report2 rpt, String labelKey, GraphInterval[] intervals, boolean starts, CurrencyType baseCurr, long[] balance, DisplayInfo di) {
        int offset = 0;
        if(di.sameLine) offset = 1;
        int totalCols = 3+offset;
    	ReportRow rec = rpt.addRow();
    	int date;
    	if (intervals == null) {
    		date = -1;
    	} else if (starts) {
        	date = intervals[0].getStartDateInt();
    	} else {
        	date = intervals[intervals.length-1].getEndDateInt();
        }
    	rec.addCell(mdGUI.getStr(labelKey));
    	if(di.sameLine) rec.addCell();
        if (date > 0) {
            rec.addCell(_dateFormat.format(date));
        } else {
        	rec.addCell();
        }
    	rec.addCell(baseCurr.formatFancy(balance[0], dec)).alignRight().colorForAmount(balance[0]);
    }

	// clean up when report windows has been closed
	public void goneAway() {
		if (_accountList != null) {
			_accountList.cleanUp();
		}
	}

    /**
     * Collects all transactions and per-column sums for one outside account; amts has one slot per
     * amount column plus one more when a total column is wanted.
     */
    protected class CashFlowItem implements Comparable<CashFlowItem> {
        @NotNull final Account outsideAcct;
        @NotNull final long amts[];
        @NotNull final TreeSet<Txn> txns;
        @NotNull final String label;
        final boolean inactive;

        CashFlowItem(@NotNull Account outsideAcct, final int numColumns, final boolean hasTotal) {
            this.outsideAcct = outsideAcct;
            amts = new long[hasTotal ? numColumns + 1 : numColumns];
            txns = new TreeSet(TxnUtil.DATE_THEN_AMOUNT_TXN_COMPARATOR);
            // A blank account name is replaced so the label never starts empty; the suffix marks
            // income when the balance is negated and expenses otherwise.
            String acctStr = outsideAcct.getFullAccountName();
            if (StringUtils.isBlank(acctStr)) {
                acctStr = "''";
            }
            label = acctStr + (outsideAcct.balanceIsNegated() ? " (" + strings.graph_income + ")" : " (" +  strings.graph_expenses + ")");
            inactive = outsideAcct.getAccountOrParentIsInactive();
        }

        void addTxn(Txn txn, int column) {
            txns.add(txn);
            amts[column] += getTxnValue(txn);
        }

        long getTxnValue(@NotNull Txn txn) {
            return txn.getValue();
        }

        String formatValue(long val) {
            return outsideAcct.getCurrencyType().formatFancy(
                    val, dec);
        }

        /**
         * Orders items by the account type's own ordering, then by full account name, so items of
         * the same type appear together.
         */
        public int compareTo(@NotNull CashFlowItem other) {
            Account cat1 = this.outsideAcct;
            Account cat2 = other.outsideAcct;
            int tmp = cat1.getAccountType().compareTo(cat2.getAccountType());
            if (tmp != 0) {
                return tmp;
            }
            tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());
            return tmp;
        }
    }
    
    /**
     * Layout settings passed unchanged through the report steps; amountOffset is the index of the
     * first amount column, and sameLine adds the memo column.
     */
    static class DisplayInfo {
    	final char dec;
    	final CustomDateFormat dateFormat;
       	final int numAmtCols;
    	final int amountOffset;
        final boolean hasTotal;
        final boolean showDetail;
        final boolean showMemos;
        final boolean sameLine;

		DisplayInfo(char dec, CustomDateFormat dateFormat, final int numAmtCols, final int amountOffset, final boolean hasTotal, final boolean showDetail, final boolean showMemos, final boolean sameLine) {
			this.dec = dec;
			this.dateFormat = dateFormat;
        	this.numAmtCols = numAmtCols;
        	this.amountOffset = amountOffset;
        	this.hasTotal = hasTotal;
        	this.showDetail = showDetail;
			this.showMemos = showMemos;
			this.sameLine = sameLine;
		}
    }
}
