/*
 * Builds an income-and-expense report from the transactions in a chosen date range, grouped into
 * interval columns. getConfigPanel creates the Swing controls, and setParameters restores them
 * from a saved SyncRecord. generate reads the controls back into a fresh SyncRecord, buckets each
 * matching transaction's value per account in IEAccountData, then walks the account tree from the
 * root to emit income rows, expense rows and a grand total. The two filter builders share the
 * liabilities and tax checkboxes, so those boxes must exist before either builder runs. Their
 * listeners rebuild both filters, carrying earlier exclusions forward.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.Misc;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implementation of the income/expense and cash flow reports.
 */
public class CashFlowReport extends ReportGenerator {
	/**
	 * Label suffixes appended by computeTotalAmounts and the section totals; they stay empty until
	 * generate loads them from resources, so they must be set before any tree walk.
	 */
	private String TOTAL = "";
	private String OTHER = "";

	/**
	 * Its filter decides which transactions count at all: generate keeps a transaction only if the
	 * account on its first other side passes this filter. The combo is created once and then only
	 * given new filters.
	 */
	private AccountSelectCombo _sourceAcctSelector;
	private IntervalChooser intervalChoice;
	private JCheckBox _useTaxDateBox;
	private JCheckBox _taxRelatedBox;
	private JCheckBox includeLiabilitiesBox;
	/**
	 * Category list whose filter decides which income and expense rows appear;
	 * setupAccountSelector replaces it on every panel build.
	 */
	private AccountSelectList _accountList;

	private TxnTagsField _tagsField;
	private JCheckBox _filterTagsCheckbox;
	private JCheckBox _includeTransfers;
	
	@Override
	public String getName() {
		return mdGUI.getStr("report_income_expenses");
	}

	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (reset || _configPanel == null) {
			setupConfigPanel(reset);
			intervalChoice = new IntervalChooser(mdGUI, true, new TimeInterval[] { TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH,
					TimeInterval.QUARTER, TimeInterval.YEAR }, 0);
			includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
			includeLiabilitiesBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					// a change here affects both the account list filter and the source acct
					// list filter, so rebuild them both
					AccountFilter existing = _accountList.getAccountFilter();
					_accountList.setAccountFilter(buildAccountFilter(existing));
					AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
					_sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
				}
			});
			_taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"), false);
			_taxRelatedBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					// A checkbox reports its new state before listeners run, so isSelected already
					// returns true here and buildAccountFilter applies the tax pass. Unchecking
					// liabilities fires that box's own listener, which rebuilds both filters. The
					// else branch rebuilds only the category filter, because the source filter
					// depends only on the liabilities state, which does not change there.
					if (event.getStateChange() == ItemEvent.SELECTED) {
						if (includeLiabilitiesBox.isSelected()) {
							// if we're including liabilities, then just turn off that checkbox
							includeLiabilitiesBox.setSelected(false);
						} else {
							// otherwise, rebuild the account filter without liabilities
							AccountFilter existing = _accountList.getAccountFilter();
							_accountList.setAccountFilter(buildAccountFilter(existing));
						}
						// disable the liabilities checkbox because it doesn't make sense with this
						// one selected
						includeLiabilitiesBox.setEnabled(false);
						// also force the expense account selector to show the flat list
						_accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
						// The list is forced flat and disabled so the tax-driven include and
						// exclude choices made by buildAccountFilter cannot be edited by hand.
						_accountList.getView().setEnabled(false);
					} else {
						includeLiabilitiesBox.setEnabled(true);
						_accountList.getView().setEnabled(true);
						// a change here affects both the account list filter and the source acct
						// list filter, so rebuild them both
						AccountFilter existing = _accountList.getAccountFilter();
						_accountList.setAccountFilter(buildAccountFilter(existing));
						AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
						_sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
					}
				}
			});
			_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
			_tagsField = new TxnTagsField(mdGUI, book);
			_includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);
			_useTaxDateBox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"), false);
			setupSourceAccountSelector();
			setupAccountSelector();

			// Row counter for the grid: each label goes in column 1 and its field in column 2 on
			// the same row, and y advances only after the field is placed.
			int y = 0;
			_configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
			_configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
			_configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
			_configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());
			_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
			_configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
			_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
			_configPanel.add(intervalChoice, GridC.getc(2, y++).field());
			_configPanel.add(_includeTransfers, GridC.getc(2, y++).field());
			_configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
			_configPanel.add(_tagsField, GridC.getc(2, y++).field());
			_configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
			_configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());
			_accountList.layoutComponentUI();
			// The account list goes in the last row and takes all spare space, with weight 1.0 in
			// both directions and fill in both directions.
			_configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
			// The tags field follows the checkbox only through this action listener, which fires
			// on user clicks.
			_filterTagsCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
				}
			});
		}

		return _configPanel;
	}

	@Override
	public void setParameters(SyncRecord settings) {
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset); // force the GUI to initialize before calling this, but only reset it if we
								// have to.

		settings = checkForDefaultSettings(settings, reset);

		_dateRanger.loadFromParameters(settings);
		// Keys that are missing leave the control as it was, so a partial record only changes what
		// it names.
		if (settings.containsKey("group_by")) {
			intervalChoice.selectFromParams(settings.getStr("group_by", ""));
		}
		if (settings.containsKey("source_accts")) {
			GraphReportUtil.selectIndices(book, settings.getStr("source_accts", ""), _sourceAcctSelector, true);
		}
		// generate writes all_accounts only when the source selection covered everything, so this
		// restores the default source filter and drops any source exclusions set just above.
		if (settings.getBoolean("all_accounts", false)) {
			setupSourceAccountSelector();
		}
		if (settings.containsKey("show_xfers")) {
			_includeTransfers.setSelected(settings.getBoolean("show_xfers", false));
		}
		// The legacy "tags" key holds internal tag IDs, converted here to tag names. Otherwise
		// "tags2" holds the names directly, and the checkbox is ticked only when that list is
		// non-empty.
		String oldTagFilter = settings.getString("tags", null);
		_filterTagsCheckbox.setSelected(oldTagFilter != null);
		if (oldTagFilter != null) {
			// need to update this field with the tag name, not the internal id
			_tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
		} else {
            List<String> tagFilter = settings.getStringList("tags2");
            _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
            _tagsField.setSelectedTags(tagFilter);
		}

		_useTaxDateBox.setSelected(settings.getBoolean("use_tax_date", false));
		_taxRelatedBox.setSelected(settings.getBoolean("tax_related", false));
		// including liabilities must be set to true or false (default) before setting up the
		// account list
		includeLiabilitiesBox.setSelected(settings.getBoolean("include_liabilities", false));
		// The current "accounts" key wins; the legacy "selected_accounts" value is first converted
		// to the same encoding before it is applied to the list.
		if (settings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
		} else if (settings.containsKey("selected_accounts")) {
			String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, settings.getStr("selected_accounts", ""));
			GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList);
		}

	}

	@Override
	public Object generate() {
		SyncRecord config = new SyncRecord();
		loadSettingsFromPreferences();
		// Loaded here because computeTotalAmounts and the section totals append these suffixes to
		// row labels.
		TOTAL = mdGUI.getStr("report_total_suffix");
		OTHER = mdGUI.getStr("report_other_suffix");
		CurrencyTable currencyTable = book.getCurrencies();
		boolean taxRelatedOnly = _taxRelatedBox.isSelected();
		config.put("tax_related", taxRelatedOnly);
		boolean useTaxDate = _useTaxDateBox.isSelected();
		config.put("use_tax_date", useTaxDate);
		boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		config.put("include_liabilities", includeLiabilities);
		TimeInterval interval = intervalChoice.getSelectedInterval();
		config.put("group_by", interval.getConfigKey());
		boolean includeTransfers = _includeTransfers.isSelected();
		config.put("show_xfers", includeTransfers);
		boolean filterTags = _filterTagsCheckbox.isSelected();
		List<String> tags = _tagsField.getSelectedTags();
		// Tags are recorded only under the newer "tags2" key, and only while filtering is on.
		if (filterTags) {
			config.put("tags2", tags);
		}
		config.remove("tags");

        // get the date interval and the split up intervals.
		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		
		// One GraphInterval per numeric column, in column order; dateRanges[i] later supplies the
		// conversion date for column i.
		GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
		
		//prepare and populate the report table
		int numColumns = dateRanges.length;
		// The layout is the account column, one column per interval, and a total column only when
		// there are two or more intervals. Three monthly intervals give columnCount 3 + 2 = 5:
		// account, three months and the total. A single interval gives 2 columns, because that
		// interval already equals the total.
		boolean totalColumn = numColumns > 1;
		int columnCount = totalColumn ? numColumns + 2 : numColumns + 1;
		String[] columnHeaders = new String[columnCount];
		columnHeaders[0] = mdGUI.getStr("table_column_account");
		for (int index = 1; index < (numColumns + 1); index++) { // header only needs intervals
			columnHeaders[index] = dateRanges[index - 1].toTitleString(_locale);
		}
		if (totalColumn) {
			columnHeaders[columnCount - 1] = mdGUI.getStr("total");
		}
		Report rpt = new Report(columnHeaders);
		// first column gets more space
		rpt.setColumnWeight(0, 40);
		// remaining columns get less
		for (int index = 1; index < columnHeaders.length; index++) {
			rpt.setColumnWeight(index, 10);
		}
		if (totalColumn) {
			rpt.setColumnWeight(columnHeaders.length - 1, 15);
		}
		setColumnWeightsFromWidths(rpt);
		
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		
		AccountFilter accountFilter;
		// When tax-related is on, the filter is rebuilt so the tax pass reflects the current tax
		// flag of every category. Otherwise the list's filter is used as the user left it.
		if (taxRelatedOnly) {
			accountFilter = buildAccountFilter(_accountList.getAccountFilter());
		} else {
			accountFilter = _accountList.getAccountFilter();
		}
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		// store the source accounts in the config
		AccountFilter sourceAccounts = getSourceAccounts();
		AcctFilter srcAcctFilter;
		if (sourceAccounts != null) {
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter = sourceAccounts.getAcctSearch();
		} else {
			config.put("all_accounts", true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		}

		// Filled only with accounts that have at least one matching transaction;
		// computeTotalAmounts treats an absent account as all zeros.
		Hashtable<Account, IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();
		// Iterates while holding the transaction set's monitor, so code that locks the same set
		// cannot change it mid-pass.
		synchronized (book.getTransactionSet()) {
			TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
			while (txnIterator.hasNext()) {
				Txn txn = txnIterator.next();
				// The same choice of date decides both whether the transaction is in range and
				// which column it lands in; addTxnToAcctData repeats it for split adjustment.
				int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
				if (dateRange.containsInt(dateInt)) {
					int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, dateInt);
		            // A negative index means the date falls in no interval, even though it is
		            // inside the overall range.
		            if (colIndex < 0) {
		            	continue; // this transaction is not in any date range
		            }
		            if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
                        continue;
                    }
		            if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) {
			        	continue;
			        }
			        // Transfer detection runs only when transfers are shown; otherwise every
			        // transaction goes to the plain amounts array.
			        boolean isTransfer = includeTransfers && DetailedCashFlowReport.isTransferTxn(txn, srcAcctFilter, accountFilter);
			        addTxnToAcctData(txn, accountTable, colIndex, numColumns, totalColumn, isTransfer, useTaxDate);
				}
			}
		}

		// we're going to loop through the report table multiple times, so compute this value one
		// time.
		int numericColumnCount = (totalColumn ? (numColumns + 1) : numColumns);

		String[] amtStr = new String[numericColumnCount];
		CurrencyType baseCurrency = currencyTable.getBaseType();

		String hdrStr = mdGUI.getStr("report_income");
		// add the Income account type header row.
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));
		rpt.addRow(RecordRow.BLANK_ROW);

		ArrayList<Account.AccountType> incomeAccts = new ArrayList<Account.AccountType>();
		incomeAccts.add(Account.AccountType.INCOME);
		// recursively build our list of data
		long[] incAmts = computeTotalAmounts(rpt, book.getRootAccount(),
											 baseCurrency,
											 accountTable, accountFilter,
											 incomeAccts, numColumns, totalColumn, false, dateRanges);
		// The row count is saved before the transfer pass so the "transfers in" header can be
		// inserted above that pass's rows. The header is added, and the transfer values are merged
		// into the income totals, only if some transfer column is non-zero.
		if (includeTransfers) {
			int currentRow = rpt.getRowCount();
			long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(),
					 baseCurrency,
					 accountTable, accountFilter,
					 incomeAccts, numColumns, totalColumn, true, dateRanges);
			if (!Misc.isZero(xferAmts, xferAmts.length)) {
				rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_in"), columnCount), currentRow);
				for (int index = 0; index < xferAmts.length; index++) {
					incAmts[index] += xferAmts[index];
				}
			}
		}

		// Colour code 2 marks a displayed value that is negative and 1 any other, computed on the
		// sign-flipped value that is shown.
		byte[] amtColor = new byte[amtStr.length];
		// add the income account type total row.
		for (int index = 0; index < numericColumnCount; index++) {
			// flip the sign so that income is shown as a positive number
			amtStr[index] = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(-incAmts[index], _dec) + ' ' + baseCurrency.getSuffix()).trim();
			amtColor[index] = (-incAmts[index] < 0) ? (byte) 2 : (byte) 1;
		}
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));
		rpt.addRow(RecordRow.BLANK_ROW);

		// add the Expenses account type header row.
		hdrStr = mdGUI.getStr("report_expenses");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));
		rpt.addRow(RecordRow.BLANK_ROW);

		List<Account.AccountType> expenseAccounts = new ArrayList<Account.AccountType>();
		expenseAccounts.add(Account.AccountType.EXPENSE);
		// These types match the ones buildAccountFilter allows when liabilities are included, so
		// loan and liability categories appear in the expense section.
		if (includeLiabilities) {
			expenseAccounts.add(Account.AccountType.LOAN);
			expenseAccounts.add(Account.AccountType.LIABILITY);
		}
		long[] expAmts = computeTotalAmounts(rpt, book.getRootAccount(),
										   baseCurrency,
										   accountTable, accountFilter,
										   expenseAccounts, numColumns, totalColumn, false, dateRanges);
		if (includeTransfers) {
			int currentRow = rpt.getRowCount();
			long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(),
					 baseCurrency,
					 accountTable, accountFilter,
					 expenseAccounts, numColumns, totalColumn, true, dateRanges);
			if (!Misc.isZero(xferAmts, xferAmts.length)) {
				rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_out"), columnCount), currentRow);
				for (int index = 0; index < xferAmts.length; index++) {
					expAmts[index] += xferAmts[index];
				}
			}
		}
		// Expense totals are shown with their stored sign, unlike income.
		amtColor = new byte[amtStr.length];
		// add the expenses account type total row.
		for (int index = 0; index < numericColumnCount; index++) {
			amtStr[index] = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(expAmts[index], _dec) + ' ' + baseCurrency.getSuffix()).trim();
			amtColor[index] = (expAmts[index] < 0) ? (byte) 2 : (byte) 1;
		}
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));
		rpt.addRow(RecordRow.BLANK_ROW);
		// add the total for the page.
		amtColor = new byte[amtStr.length];
		// Net result per column is the displayed income minus expenses. Income stored as -5000 and
		// expenses as 3200 give 5000 - 3200 = 1800, shown in colour 1.
		for (int index = 0; index < numericColumnCount; index++) {
			long amt = (-incAmts[index] - expAmts[index]);
			amtStr[index] = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(amt, _dec) + ' ' + baseCurrency.getSuffix()).trim();
			amtColor[index] = amt < 0 ? (byte) 2 : (byte) 1;
		}
		rpt.addRow(RecordRow.BLANK_ROW);
		rpt.addRow(getGrandTotalRow(amtStr, amtColor));

		storeReportSettings(config, rpt);
		return rpt;
	}
	
	/**
	 * Adds one transaction's value to its account's entry in the table. The entry is created on
	 * the first transaction seen for the account, so its isTransfer flag comes from that first
	 * transaction. Later transactions still go to an array chosen by their own isTransfer
	 * argument.
	 */
	private void addTxnToAcctData(Txn txn, Hashtable<Account, IEAccountData> accountTable, int txnColumn, int numColumns, boolean totalColumn, boolean isTransfer, boolean useTaxDate) {
		Account acct = txn.getAccount();
		IEAccountData ad = accountTable.get(acct);
        if (ad == null) {
	        ad = new IEAccountData(numColumns, totalColumn, isTransfer);
	        accountTable.put(acct, ad);
	        ad.account = acct;
        }

        int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        // The value is passed through the account currency's adjustValueForSplitsInt at the same
        // date that chose the column.
        long txnValue = ad.account.getCurrencyType().adjustValueForSplitsInt(dateInt, txn.getValue());
        long[] values;
        if (isTransfer) {
			// split the account into two pseudo items - income and expense
        	if (txnValue >= 0) {
        		values = ad.expenseAmounts;
        	} else {
        		values = ad.incomeAmounts;
        	}
        } else {
        	values = ad.amounts;
        }
        // The total slot sits just after the intervals: with numColumns 3, the intervals use
        // indices 0 to 2 and the total uses index 3.
        values[txnColumn] += txnValue;
        if (totalColumn)
        	values[numColumns] += txnValue;
	}

	/**
	 * Returns null when the selector covers every account, which generate treats as no source
	 * restriction.
	 */
	private AccountFilter getSourceAccounts() {
		AccountFilter accountFilter = _sourceAcctSelector.getAccountFilter();
		if (accountFilter.isAllAccounts()) {
			return null;
		}
		return accountFilter;
	}
	
	// builds the source account selector, or resets it to the default source account filter
	private void setupSourceAccountSelector() {
		// get a filter with asset, bank, credit card and investment accounts, plus loan and
		// liability accounts unless the includeLiabilitiesBox is checked
		AccountFilter accountFilter = buildSourceAccountFilter(null);
		if (_sourceAcctSelector == null) {
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		}
		_sourceAcctSelector.setAccountFilter(accountFilter);
	}

	// This is only called once to create the list - after that, we only update the filter
	private void setupAccountSelector() {
		// build a filter with all categories
		AccountFilter accountFilter = buildAccountFilter(null);
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_TYPE);
	}
	
	/**
	 * The source filter always allows asset, bank, credit card and investment accounts, and allows
	 * liability and loan accounts only when the liabilities box is unchecked. Because the category
	 * filter does the opposite, those two types are never in both filters at once.
	 */
	private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.AccountType.ASSET);	//资产
		accountFilter.addAllowedType(Account.AccountType.BANK);		//银行
		accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);	//信用卡
		accountFilter.addAllowedType(Account.AccountType.INVESTMENT);	//投资
		boolean includeLiabilities = includeLiabilitiesBox.isSelected();//是否包含债务账户
		if (!includeLiabilities) {
			accountFilter.addAllowedType(Account.AccountType.LIABILITY);	//债务
			accountFilter.addAllowedType(Account.AccountType.LOAN);			//贷款
		}
		
		FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);//所有账户
		
		// we want the default behavior - search all accounts of a given type.
		// so just use the filter as is.
		
		// if we had an existing account list, we want to keep the inclusion state
		if (existing != null) {
			Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
			//那些Type匹配而且existing在筛选中没有被排除的账户在现在的（新的）筛选中也不排除
			for (Account account : accountFilter.buildIncludedAccountList(book)) {
				if (!previouslyAllowedTypes.contains(account.getAccountType())) {
					// skip over include / exclude processing for account types that weren't
					// previously selected
					continue;
				}
				if (!existing.filter(account)) {
					accountFilter.exclude(account);
				}
			}
		}
		
		return accountFilter;
	}
	//构建账户筛选器
	private AccountFilter buildAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_categories");

		boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();
		accountFilter.addAllowedType(Account.AccountType.EXPENSE);
		accountFilter.addAllowedType(Account.AccountType.INCOME);
		if (showLoansAndLiabilities) {
			accountFilter.addAllowedType(Account.AccountType.LIABILITY);
			accountFilter.addAllowedType(Account.AccountType.LOAN);
		}
		FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		
		// we want the default behavior - search all accounts of a given account type.
		// so just use the filter as is.
		
		// if we had an existing account list, we want to keep the inclusion state
		if (existing != null) {
			// The same carry-over as the source filter: an account of a previously allowed type
			// stays excluded if the old filter rejected it.
			Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
			for (Account account : accountFilter.buildIncludedAccountList(book)) {
				if (!previouslyAllowedTypes.contains(account.getAccountType())) {
					// skip over include / exclude processing for account types that weren't
					// previously selected
					continue;
				}
				if (!existing.filter(account)) {
					accountFilter.exclude(account);
				}
			}
		}

		// 税务相关：只保留与税务相关的收入和支出类别
		if (_taxRelatedBox.isSelected()) {
			for (Account acct : fullAccountList.getFullAccountList()) {
				if (acct.getAccountType() == Account.AccountType.EXPENSE || acct.getAccountType() == Account.AccountType.INCOME) {
					if (GraphReportUtil.isTaxRelated(acct)) {
						accountFilter.include(acct);
					} else {
						accountFilter.exclude(acct);
					}
				}
			}
		}
		
		return accountFilter;
	}

	/**
	 * create the total row
	 */
	private RecordRow getGrandTotalRow(String[] amtStr, byte[] amtColor) {
		// One label column plus one cell per amount, which matches columnCount because the callers
		// pass numericColumnCount strings. Every amount cell is flagged as a total.
		int totalColumns = amtStr.length + 1;
		RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns],
		new byte[totalColumns],
		new byte[totalColumns],
		new byte[totalColumns]);

		row.labels[0] = mdGUI.getResources().getString("report_ie_total");
		row.align[0] = 1;
		row.style[0] = 2;

		for (int index = 1; index < totalColumns; index++) {
			row.labels[index] = amtStr[index - 1];
			row.color[index] = amtColor[index - 1];
			row.align[index] = 2;
			row.style[index] = 2;
			row.total[index] = 1;
		}

		return row;
	}

	/**
	 * create the account type total row
	 */
	private RecordRow getAcctTypeTotalRow(String header, String[] amtStr, byte[] amtColor, int totalColumns) {
		// Starts from the header row's label and styling, then fills the amount cells; amtStr and
		// amtColor need at least totalColumns - 1 entries.
		RecordRow row = getAcctTypeHeaderRow(header, totalColumns);

		for (int index = 1; index < totalColumns; index++) {
			row.labels[index] = amtStr[index - 1];
			row.total[index] = 1;
			row.color[index] = amtColor[index - 1];
		}

		return row;
	}

	/**
	 * create the account type header row
	 */
	private RecordRow getAcctTypeHeaderRow(String header, int totalColumns) {
		// Only column 0 gets a label; the other cells keep null labels but are styled and aligned,
		// so an amount row built on top of this one lines up.
		RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns]);

        row.labels[0] = header;
		row.style[0] = 2;
		row.align[0] = 1;

		for (int index = 1; index < totalColumns; index++) {
			row.style[index] = 2;
			row.align[index] = 2;
		}
		return row;
	}

	/**
	 * create the subtotal row -- these are accounts that have sub-accounts
	 */
	private RecordRow getAccountSubtotalRow(String acctStr, Account account, String[] amounts) {
		// Used for the line below an account's descendants; the amounts are subtree totals, and
		// the account is attached as the row's reference.
		int totalColumns = amounts.length + 1;
		RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns],
		new byte[totalColumns],
		new byte[totalColumns],
		new byte[totalColumns]);

		row.labels[0] = acctStr;
		row.align[0] = 1;
		row.color[0] = 1;
		row.style[0] = 2;

		for (int index = 1; index < totalColumns; index++) {
			row.labels[index] = amounts[index - 1];
			row.align[index] = 2;
			row.color[index] = 1;
			row.style[index] = 2;
			row.total[index] = 1;
		}
        row.reference = account;
		return row;
	}

	/**
	 * create the account row -- represents one account and the total values on the account
	 */
	private RecordRow getAccountRow(String acctStr, Account account, String[] amtStr) {
		// The fifth array is passed as null and only labels and alignment are set, so these rows
		// carry no per-cell colour, style or total flags from here.
		int totalColumns = amtStr.length + 1;
		RecordRow row = new RecordRow(new String[totalColumns],
		                              new byte[totalColumns],
		                              new byte[totalColumns],
		                              new byte[totalColumns],
		                              null);

		row.labels[0] = acctStr;
		row.align[0] = 1;

		for (int index = 1; index < totalColumns; index++) {
			row.labels[index] = amtStr[index - 1];
			row.align[index] = 2;
		}
		row.reference = account;
		return row;
	}

	/**
	 * recursively compute all income and expense account totals, for the particular account provided.
	 */
	private long[] computeTotalAmounts(Report rpt, Account account, CurrencyType parentCurr, 
									   Hashtable<Account, IEAccountData> acctTable, AccountFilter accountFilter,
									   List<Account.AccountType> acctTypes, 
									   int numColumns, boolean totalColumn, boolean showTransfers, GraphInterval[] dateRanges) {

		// Walks the tree depth-first and returns this subtree's amounts converted to parentCurr.
		// The row position is remembered before recursing, so the children's rows are appended
		// first and this account's rows are then inserted above them. The root gets no row of its
		// own.
		Account.AccountType accountType = account.getAccountType();
		boolean isRoot = (accountType == Account.AccountType.ROOT);
		// get the data for this amount (if any)
		IEAccountData acctData = acctTable.get(account);
		CurrencyType curr = account.getCurrencyType();
		// An account with no matching transactions gets a zero entry that is not stored in the
		// table.
		if (acctData == null) {
			acctData = new IEAccountData(numColumns, totalColumn, false);
			acctData.account = account;
		}

		// get our list of values
		int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
		// In a normal pass an account is shown when its type is in acctTypes and it passes the
		// filter. In a transfer pass only entries flagged as transfers are shown, whatever their
		// type.
		boolean isMatchingCategory = !showTransfers && acctTypes.contains(accountType) && accountFilter.filter(account);
		boolean isTransfer = showTransfers && acctData.isTransfer;
		boolean showAccount = isMatchingCategory || isTransfer;
		boolean isNegatedTransfer = false;
		long[] amts;
        if (showAccount) {
        	if (isTransfer) {
				// split the account into two pseudo items - income and expense
        		if (acctTypes.contains(Account.AccountType.INCOME)) {
        			amts = acctData.incomeAmounts;
        			isNegatedTransfer = true;
        		} else {
        			amts = acctData.expenseAmounts;
        		}
        	} else {
        		amts = acctData.amounts;
        	}
        } else {
	        // A hidden account still needs an array for its children's totals to be added into.
	        // For shown accounts the stored array is used, and it ends up holding the subtree
	        // total.
	        amts = new long[numericColumnCount];
        }
        // true if every interval value in the amounts list is zero
		boolean isZero = Misc.isZero(amts, numColumns);

		String[] amtStr = new String[numericColumnCount];
		// For example, own amounts of -300 on an account whose balance is negated are displayed as
		// 300.
		int multiplier = (!account.balanceIsNegated()) && !isNegatedTransfer ? 1 : -1;
		for (int index = 0; index < numericColumnCount; index++) {
			amtStr[index] = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amts[index] * multiplier, _dec) + ' ' + curr.getSuffix()).trim();
		}

		// Built from the account's own values before the children are added into amts; the "Other"
		// row below reuses these strings.
		RecordRow acctRow = getAccountRow("   " + account.getIndentedName(), account, amtStr);
		int acctRowLoc = rpt.getRowCount();
		for (int i = 0; i < account.getSubAccountCount(); i++) {
			Account subtAcct = account.getSubAccount(i);
			long[] subAmts = computeTotalAmounts(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes, numColumns, totalColumn, showTransfers, dateRanges);
			for (int index = 0; index < numericColumnCount; index++) {
				amts[index] += subAmts[index];
			}
		}

		if (!isRoot) {
			// True only when some descendant actually emitted a row, not merely when sub-accounts
			// exist.
			boolean hasSubAccounts = rpt.getRowCount() != acctRowLoc;
			if (hasSubAccounts) {
				for (int index = 0; index < numericColumnCount; index++) {
					amtStr[index] = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amts[index] * multiplier, _dec) + ' ' + curr.getSuffix()).trim();
				}

				// only add the account-specific row if there is a non-zero value.
				if (!isZero && showAccount) {
					String[] amounts = new String[acctRow.labels.length - 1];
					System.arraycopy(acctRow.labels, 1, amounts, 0, acctRow.labels.length - 1);
					rpt.addRow(getAccountRow("   " + account.getIndentedName() + OTHER, account, amounts));
				}

				String[] blanks = new String[numericColumnCount];
				for (int index = 0; index < numericColumnCount; index++) {
					blanks[index] = "";
				}
				// A blank header row goes above the children, at the saved position, and the
				// subtotal with the recomputed subtree amounts goes below them.
				rpt.insertRow(getAccountRow("   " + account.getIndentedName(), account, blanks), acctRowLoc);
				rpt.addRow(getAccountSubtotalRow("   " + account.getIndentedName() + TOTAL, account, amtStr));
			} else if (showAccount && !isZero) {
				// Nothing was added below, so inserting at the saved position is the same as
				// appending.
				rpt.insertRow(acctRow, acctRowLoc);
			}
		}
		// Interval columns are converted at each interval's end date. The final column, which is
		// the total when there is one and otherwise the last interval, is converted without a
		// date.
		long[] results = new long[numericColumnCount];
		for (int index = 0; index < numericColumnCount; index++) {
			// the last value is converted without an end date
			if (index == numericColumnCount - 1) {
				results[index] = CurrencyTable.convertValue(amts[index], curr, parentCurr);
			} else {
				results[index] = CurrencyTable.convertValue(amts[index], curr, parentCurr, dateRanges[index].getEndDateInt());
			}
		}
		return results;
	}

	@Override
	public void goneAway() {
		if (_accountList != null) {
			_accountList.cleanUp();
		}
	}

	/**
	 * Per-account accumulators, each sized to the numeric column count. amounts holds non-transfer
	 * values; incomeAmounts and expenseAmounts hold transfer values split by sign. account is set
	 * by the creator after construction.
	 */
	class IEAccountData {
		Account account = null;
		final long[] amounts;
		final long[] incomeAmounts;
		final long[] expenseAmounts;
		final boolean totalColumn;
		final boolean isTransfer;

		IEAccountData(int numColumns, boolean hasTotal, boolean isTransferAcct) {
			this.totalColumn = hasTotal;
			this.isTransfer = isTransferAcct;
			int count = hasTotal ? numColumns + 1 : numColumns;	//有总额时，列数+1
			amounts = new long[count];
			incomeAmounts = new long[count];
			expenseAmounts = new long[count];
		}
	}
}
