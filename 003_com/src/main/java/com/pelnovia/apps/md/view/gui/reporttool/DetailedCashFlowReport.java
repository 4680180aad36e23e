package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generate a Detailed Income & Expense Statement also known as a Detailed Income & Loss Statement
 * or abbreviated Detailed I/S.
 *  
 * This report shows a hierarchical breakdown of total income and expenses for a time period.
 */
public class DetailedCashFlowReport
	extends ReportGenerator
{
	private String TOTAL = "", OTHER = "";

	private AccountSelectCombo _sourceAcctSelector;
	private JCheckBox _taxRelatedBox;
	private JCheckBox	_useTaxDateBox;
	private JCheckBox includeLiabilitiesBox;
	private AccountSelectList _accountList; // for selecting accounts

	private JCheckBox showMemoCheckbox;
	private JCheckBox sameLineDescMemoCheckbox;

	private TxnTagsField _tagsField;
	private JCheckBox _filterTagsCheckbox;
	private JCheckBox _includeTransfers;
	
	private boolean sameLineDescMemo = false;
	private boolean includeMemos = false;
	
	private int amtIdx;
	private int rowLen;

	/**
	 * Create a new Income & Expense Statement
	 */
	public DetailedCashFlowReport() {
	}

	public String getName() {
		return mdGUI.getStr("report_detailed_income_expenses");
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (reset || configPanel == null) {
			setupConfigPanel(reset);
			sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));

			showMemoCheckbox = new JCheckBox( mdGUI.getStr( "show_memo" ) );
			showMemoCheckbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
					if (!showMemoCheckbox.isSelected()) {
						sameLineDescMemoCheckbox.setSelected(false);
					}
				}
			});

			includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
			includeLiabilitiesBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent itemEvent) {
					AccountFilter existing = _accountList.getAccountFilter();
					_accountList.setAccountFilter(buildAccountFilter(existing));
					AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
					_sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
				}
			});

			// option for using only accounts marked as Tax-Related
			_taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"), false);
			_taxRelatedBox.addItemListener(new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Turning liabilities off fires that box's listener, which rebuilds the
						// filter itself. Only when it was already off does the filter need
						// rebuilding here.
						if (includeLiabilitiesBox.isSelected()) {
							includeLiabilitiesBox.setSelected(false);
						} else {
							AccountFilter existing = _accountList.getAccountFilter();
							_accountList.setAccountFilter(buildAccountFilter(existing));
						}
						includeLiabilitiesBox.setEnabled(false);
						_accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
						_accountList.getView().setEnabled(false);
					} else {
						includeLiabilitiesBox.setEnabled(true);
						_accountList.getView().setEnabled(true);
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
			
			_useTaxDateBox = new JCheckBox( mdGUI.getStr( "srch_use_tax_date" ), false );
			
			setupSourceAccountSelector();
			setupAccountSelector();

			int y = 0;
			configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());

			configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
			configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());

			configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());

			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
			configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

			configPanel.add(_includeTransfers, GridC.getc(2, y++).field());
			configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field() );
			configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2, y++).field() );

			configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
			configPanel.add(_tagsField, GridC.getc(2, y++).field());

			configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
			configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());
			_accountList.layoutComponentUI();
			configPanel.add(_accountList.getView(),
				GridC.getc(2, y).field().wxy(1F, 1F).fillboth());

			_filterTagsCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
				}
			});
		}

		return configPanel;
	}

	@Override
	public boolean isDefaultLandscape() {
		return true;
	}

	public void setParameters(SyncRecord settings) {
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

		dateRanger.loadFromParameters(loadedSettings);

		if (loadedSettings.containsKey("show_memos")) {
			showMemoCheckbox.setSelected(loadedSettings.getBoolean("show_memos", false));
		}

		if (loadedSettings.containsKey("desc_memo_same_line")) {
			sameLineDescMemoCheckbox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
		}

		if (loadedSettings.containsKey("source_accts")) {
			GraphReportUtil.selectIndices(book,
					loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
		}

		// When all accounts were saved, the source selector is rebuilt with a fresh filter. This
		// discards any selection applied just above.
		if (loadedSettings.getBoolean("all_accounts", false)) {
			setupSourceAccountSelector();
		}

		if (loadedSettings.containsKey("show_xfers")) {
			_includeTransfers.setSelected(loadedSettings.getBoolean("show_xfers", false));
		}

		// A legacy "tags" value takes priority and is converted from tag IDs. Without it, the
		// "tags2" list is used, and an empty or missing list leaves tag filtering off.
		String oldTagFilter = loadedSettings.getString("tags", null);
		_filterTagsCheckbox.setSelected(oldTagFilter != null);
		if (oldTagFilter != null) {
			_tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
		} else {
			List<String> tagFilter = loadedSettings.getStringList("tags2");
			_filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
			_tagsField.setSelectedTags(tagFilter);
		}

		_taxRelatedBox.setSelected(loadedSettings.getBoolean("tax_related", false));
		_useTaxDateBox.setSelected(loadedSettings.getBoolean( "use_tax_date", false ));

		includeLiabilitiesBox.setSelected(loadedSettings.getBoolean("include_liabilities", false));

		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book,
					loadedSettings.getStr("accounts", ""),
					_accountList);
		} else if (loadedSettings.containsKey("selected_accounts")) {
			String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book,
					loadedSettings.getStr("selected_accounts", ""));
			GraphReportUtil.selectIndices(book,
					paramAcctsStr,
					_accountList);
		}
	}
	
	/** 
	 * Generate and display this report
	 */
	public Object generate() {
		SyncRecord config = new SyncRecord();
		
		loadSettingsFromPreferences();
		TOTAL = mdGUI.getStr("report_total_suffix");
		OTHER = mdGUI.getStr("report_other_suffix");

		CurrencyTable currencyTable = book.getCurrencies();

		// get the config settings			
		boolean taxRelatedOnly = _taxRelatedBox.isSelected();
		config.put("tax_related", taxRelatedOnly );
		boolean useTaxDate = _useTaxDateBox.isSelected();
		config.put("use_tax_date", useTaxDate);
		boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		config.put("include_liabilities", includeLiabilities);

		includeMemos = showMemoCheckbox.isSelected();
		config.put("show_memos", includeMemos);
		sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
		// The amount column moves one place right when the memo gets its own column. Every row
		// builder indexes labels, align, style and color through amtIdx and rowLen, so these must
		// be set before any row is built.
		amtIdx = sameLineDescMemo ? 5 : 4;
		rowLen = sameLineDescMemo ? 6 : 5;
		config.put("desc_memo_same_line", sameLineDescMemo);

		boolean includeTransfers = _includeTransfers.isSelected();
		config.put("show_xfers", includeTransfers);

		boolean filterTags = _filterTagsCheckbox.isSelected();
		List<String> tags = _tagsField.getSelectedTags();

		if (filterTags) {
			config.put("tags2", tags);
		}
		// The legacy "tags" key is dropped on save so that setParameters reads "tags2" on the next
		// load.
		config.remove("tags");  // old key in sync record

		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);

		String[] headerString;
		if (sameLineDescMemo) {
			headerString = new String[] {
					mdGUI.getStr("table_column_category"),
					mdGUI.getStr("table_column_date"),
					mdGUI.getStr("table_column_account"),
					mdGUI.getStr("table_column_description"),
					mdGUI.getStr("table_column_memo"),
					mdGUI.getStr("table_column_amount") };
		} else {
			headerString = new String[] {
					mdGUI.getStr("table_column_category"),
					mdGUI.getStr("table_column_date"),
					mdGUI.getStr("table_column_account"),
					mdGUI.getStr("table_column_description"),
					mdGUI.getStr("table_column_amount") };
		}
		Report rpt = new Report(headerString);
		
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		rpt.setColumnWeight(0, 20);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 20);
		rpt.setColumnWeight(3, 30);
		if (sameLineDescMemo) {
			rpt.setColumnWeight(4, 30);
		}
		rpt.setColumnWeight(amtIdx, 10);
		setColumnWeightsFromWidths(rpt);

		AccountFilter accountFilter;

		// When only tax-related accounts are used, the filter is rebuilt. This applies the
		// tax-related include and exclude on top of the user's current list.
		if (taxRelatedOnly) {
			accountFilter = buildAccountFilter(_accountList.getAccountFilter());
		} else {
			accountFilter = _accountList.getAccountFilter();
		}

		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

		AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
		AcctFilter srcAcctFilter;

		if (sourceAccounts.isAllAccounts()) {
			config.put("all_accounts", true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		} else {
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter = sourceAccounts.getAcctSearch();
		}

		// collect the totals for each txn category
		Hashtable<Account,IEAccountData> accountTable = new Hashtable<Account,IEAccountData>();

		// collect the transactions
		synchronized (book.getTransactionSet()) {
			// iterate all transactions
			TxnIterator txnIterator = new TxnIterator(book
					.getTransactionSet());
			while (txnIterator.hasNext()) {
				Txn txn = txnIterator.next();
				int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
				if( dateRange.containsInt(dateInt) &&
						(!filterTags || GraphReportUtil.txnHasTagFromSet(txn, tags)) &&
												srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) {
					// A transaction is marked as a transfer only when transfers are on and its
					// category is neither an allowed report type nor a source account.
					boolean isTransfer =
							includeTransfers && isTransferTxn(txn, srcAcctFilter, accountFilter);
					// Whether a category is a transfer is fixed by the first transaction seen for
					// it. Later transactions reuse the stored record and do not change that flag.
					addTxnToAcctData(txn, accountTable, isTransfer, useTaxDate);
				}
			}
		}

		CurrencyType baseCurrency = currencyTable.getBaseType();
		long total;
		String amtStr, hdrStr;

		// ************************************************
		// Add Income Accounts
		// ************************************************

		// add the income header
		hdrStr = mdGUI.getStr("report_income");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr));

		Set<Account.AccountType> acctTypes = new HashSet<Account.AccountType>();
		acctTypes.add(Account.AccountType.INCOME);

		// now iterate through each income account and list the income
		int currentRow;

		// add transactions categorized under income accounts
		long incAmt = computeTotalAmount(rpt, book.getRootAccount(),
		        baseCurrency, accountTable, accountFilter, acctTypes, sourceAccounts, false, useTaxDate);

		// add incoming transfers
		if (includeTransfers) {
			currentRow = rpt.getRowCount();
			long transferAmount = computeTotalAmount(rpt, book
		            .getRootAccount(), baseCurrency, accountTable, accountFilter,
		            acctTypes, sourceAccounts, true, useTaxDate);
			// A "Transfers in" header is inserted at the row count taken before the transfer pass,
			// and only if that pass produced a non-zero amount. When the amount is zero, any rows
			// it added stay without a header.
			if (transferAmount != 0) {
				rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_in")), currentRow);
				incAmt += transferAmount;
			}
		}

		// add the income total
		amtStr = (baseCurrency.getPrefix() + " " +baseCurrency.formatSemiFancy(-incAmt, dec)+" "+baseCurrency.getSuffix()).trim();
		rpt.addRow(getAcctTypeTotalRow(hdrStr+TOTAL, amtStr, incAmt > 0));
		rpt.addRow(RecordRow.BLANK_ROW);

		// ************************************************
		// Add Expense Accounts
		// ************************************************

		// add the expense header
		hdrStr = mdGUI.getStr("report_expenses");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr));

		// now iterate through each expense account and list the expenses
		acctTypes.clear();
		acctTypes.add(Account.AccountType.EXPENSE);

		// When liabilities are included, loan and liability accounts are listed as expense
		// categories. The source filter excludes them in that case.
		if (includeLiabilities) {
			acctTypes.add(Account.AccountType.LOAN);
			acctTypes.add(Account.AccountType.LIABILITY);
		}

		// add transactions categorized under expense accounts
		long expAmt = computeTotalAmount(rpt, book.getRootAccount(),
				baseCurrency, accountTable, accountFilter, acctTypes, sourceAccounts, false, useTaxDate);
		
		// add outgoing transfers
		if (includeTransfers) {
			currentRow = rpt.getRowCount();
			long transferAmount = computeTotalAmount(rpt, book.getRootAccount(),
					baseCurrency, accountTable, accountFilter, acctTypes, sourceAccounts, true, useTaxDate);
			if (transferAmount != 0) {
				rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_out")), currentRow);
				expAmt += transferAmount;
			}
		}

		// add the expense total
		amtStr = (baseCurrency.getPrefix()+" "+baseCurrency.formatSemiFancy(expAmt, dec)+" "+baseCurrency.getSuffix()).trim();
		rpt.addRow(getAcctTypeTotalRow(hdrStr+TOTAL, amtStr, expAmt < 0));
		rpt.addRow(RecordRow.BLANK_ROW);

		// ************************************************
		// Add Net Income Total
		// ************************************************

		// add the net income total
		total = -incAmt - expAmt;
		amtStr = (baseCurrency.getPrefix() + " " +baseCurrency.formatSemiFancy(total, dec)+" "+baseCurrency.getSuffix()).trim();
		rpt.addRow(RecordRow.BLANK_ROW);
		rpt.addRow(getGrandTotalRow(amtStr, total < 0));
		
		storeReportSettings(config, rpt);
		return rpt;
	}

	/**
	 * This method decides whether a transaction is a transfer.
	 *
	 * @param txn : The transaction in question
	 * @param srcFilter : Filter for the source account
	 * @param destFilter : Filter for the destination account
	 * @return false for a normal transaction, true for a transfer
	 */
	static boolean isTransferTxn(Txn txn, AcctFilter srcFilter, AccountFilter destFilter) {
		// This is true when the transaction's own account is of a type the category filter does
		// not allow and is not a source account. That is the case for a move between two
		// asset-like accounts.
		return !destFilter.isAllowedType(txn.getAccount().getAccountType()) &&
								!srcFilter.matches(txn.getAccount());
	}

	/**
	 * Processes the given txn/split, adding it to the totals for the appropriate Account in the
	 * acctTable.
	 * @param txn : Txn or Split for the specific account in the account table
	 * @param accountTable : Hash table of Account -> IEAccountData mappings
	 * @param isTransfer : True if this transaction is a transfer. else, false.
	 * @param useTaxDate : use True to use the tax date, else false
	 */
	private void addTxnToAcctData(Txn txn, Hashtable<Account,IEAccountData> accountTable, boolean isTransfer, boolean useTaxDate) {
		Account acct = txn.getAccount();

		// retrieve the totals for this account
		IEAccountData ad = accountTable.get(acct);
		if (ad == null) {
			// this is the first time we've seen this account
			ad = new IEAccountData();
			accountTable.put(acct, ad);
			ad.category = acct;
			ad.account = txn.getOtherTxn(0).getAccount();
			ad.isTransfer = isTransfer;
		}
		int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
		// The value is adjusted for security splits at the transaction date, or at the tax date
		// when that is chosen. This matches the date used for filtering.
		long txnAmount =
			ad.category.getCurrencyType().adjustValueForSplitsInt(
					dateInt, txn.getValue());

		if (isTransfer) {
			// The sign of each transfer decides its direction. Zero and positive amounts count as
			// outgoing, and negative amounts as incoming.
			if (txnAmount >= 0) {
				ad.expenseAmount += txnAmount;
				ad.expenseTxns.add(txn);
			} else {
				ad.incomeAmount += txnAmount;
				ad.incomeTxns.add(txn);
			}
		} else { // normal txn
			// add this txn amount to the total for its account
			ad.amount += txnAmount;
			ad.txns.add(txn);
		}
	}

	private void setupSourceAccountSelector() {
		AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
		// The combo is created once and then reused. Later calls only swap its filter, so
		// setParameters can reset it.
		if (_sourceAcctSelector == null) {	// i.e. if we have not created one
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		}
		_sourceAcctSelector.setAccountFilter(sourceAccountFilter);

	}

	private void setupAccountSelector() {
		AccountFilter accountFilter = buildAccountFilter(null);
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_TYPE);
	}

	private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.AccountType.ASSET);
		accountFilter.addAllowedType(Account.AccountType.BANK);
		accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
		accountFilter.addAllowedType(Account.AccountType.INVESTMENT);

		final boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		// Liabilities and loans count as sources only while they are not being reported as
		// categories. This keeps one account from appearing on both sides.
		if (!includeLiabilities) {
			accountFilter.addAllowedType(Account.AccountType.LIABILITY);
			accountFilter.addAllowedType(Account.AccountType.LOAN);
		}

		final FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		// Accounts of types the old filter already allowed keep their exclusions in the new
		// filter. Accounts of newly allowed types start included.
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
	 * Returns an AccountFilter which restricts the user to selecting Expense and Income account types
	 * if includeLiabilities is false. If includeLiabilities is true, Liabilities are also added 
	 * to the AccountFilter 
	 * @return Filter for selecting specific Expense, Liability and Income accounts 
	 */
	private AccountFilter buildAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_categories"); //$NON-NLS-1$

		final boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();

		accountFilter.addAllowedType(Account.AccountType.EXPENSE);
		accountFilter.addAllowedType(Account.AccountType.INCOME);
		if (showLoansAndLiabilities) {
			accountFilter.addAllowedType(Account.AccountType.LIABILITY);
			accountFilter.addAllowedType(Account.AccountType.LOAN);
		}
		final FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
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


		// restrict the accounts to those which are income/expense and
		// that have the tax related flag set - currently, there is no
		// way to mark liability and equity accounts as tax related
		if( _taxRelatedBox.isSelected()) {
			Account acct;
			Iterator<Account> iter = fullAccountList.getFullAccountList().iterator();
			Account.AccountType acctType;

			while( iter.hasNext() ) {
				acct = iter.next();
				acctType = acct.getAccountType();

				if( acctType == Account.AccountType.EXPENSE ||
					acctType == Account.AccountType.INCOME ) {
					if( GraphReportUtil.isTaxRelated( acct ) ) {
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
	 * Create a new grand total row
	 * 
	 * @param amtStr - total amount
	 * @param isNegative - is it negative ?
	 * @return grand total row
	 */
	private RecordRow getGrandTotalRow( String amtStr, boolean isNegative ) {
		// The grand total row uses color 2 when negative and 1 otherwise. The style and total
		// flags mark the label and amount cells.
		RecordRow row = new RecordRow( new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);

		row.labels[0] = mdGUI.getResources().getString( "report_ie_total" );
		row.labels[amtIdx] = amtStr;
		row.align[0] = 1;
		row.align[amtIdx] = 2;
		row.style[0] = 2;
		row.style[amtIdx] = 2;
		row.total[amtIdx] = 1;
		row.color[amtIdx] = isNegative ? (byte) 2 : (byte) 1;

		return row;
	}

	/**
	 * Create a new account type total row (e.g. Income: Total)
	 * 
	 * @param header - header description
	 * @param amtStr - total amount
	 * @param isNegative - is it negative ?
	 * @return account type total row
	 */
	private RecordRow getAcctTypeTotalRow( String header, String amtStr, boolean isNegative ) {
		RecordRow row = getAcctTypeHeaderRow( header );
		
		row.labels[amtIdx] = amtStr;
		row.total[amtIdx] = 1;
		row.color[amtIdx] = isNegative ? (byte) 2 : (byte) 1;
		
		return row;
	}

	/** 
	 * Create a new account type header row
	 * 
	 * @param header - account type header description
	 * @return account type header row
	 */
	private RecordRow getAcctTypeHeaderRow(String header) {
		RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);

		row.labels[0] = header;
		row.style[0] = 2;
		row.style[amtIdx] = 2;
		row.align[0] = 1;
		row.align[amtIdx] = 2;

		return row;
	}

	/** 
	 * Create a category subtotal row
	 * 
	 * @param acctStr - account category description 
	 * @param acctRow - formatted subtotal amount
	 * @param catAcct - category account
	 * @return category subtotal row
	 */
	private RecordRow getCategorySubtotalRow(String acctStr, String acctRow, Account catAcct) {
		RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);

		row.labels[0] = acctStr;

		row.labels[amtIdx] = acctRow;

		row.align[0] = 1;
		row.align[amtIdx] = 2;

		row.color[0] = 1;
		row.color[amtIdx] = 1;

		row.style[0] = 2;
		row.style[amtIdx] = 2;

		row.total[amtIdx] = 1;
		
		row.setReference(catAcct);

		return row;
	}

	/**
	 * Create a category row
	 * 
	 * @param acctStr - account category description 
	 * @param acctRow - formatted amount
	 * @param catAcct - category account
	 * @return category row
	 */
	private RecordRow getCategoryRow(String acctStr, String acctRow, Account catAcct) {
		RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], null, null, null);

		row.labels[0] = acctStr;

		row.labels[amtIdx] = acctRow;

		row.align[0] = 1;
		row.align[amtIdx] = 2;

		row.setReference(catAcct);

		return row;
	}

	/**
	 * Create a memo row
	 *
	 * @param txn - transaction whose memo is shown
	 * @return Memo row for the transaction's memo
	 */
	private RecordRow getTxnMemoRow(Txn txn) {
		// Memo rows are always five cells wide. They are added only when the memo is not on the
		// same line, and in that case rowLen is 5.
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5], null, null);
		row.labels[3] = GraphReportUtil.getTxnMemo(txn);
		row.align[0] = 1;
		row.align[1] = 1;
		row.align[2] = 1;
		row.align[3] = 1;
		row.align[4] = 2;
		row.setReference(txn.getParentTxn());
		return row;
	}

	/**
	 * Create a transaction row
	 * 
	 * @param txn - transaction to show
	 * @param acctStr - source account name
	 * @param isNegatedTransfer - true for an incoming transfer
	 * @param useTaxDate - true to show the tax date
	 * @return txn row
	 */
	private RecordRow getTxnRow(Txn txn, String acctStr, boolean isNegatedTransfer, boolean useTaxDate) {
		RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], null, null);
		
		Account categoryAcct = txn.getAccount();

		int multiplier = (!categoryAcct.balanceIsNegated() && !isNegatedTransfer) ? 1 : -1;
		long amount = txn.getValue()*multiplier;

		int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();

		CurrencyType curr = categoryAcct.getCurrencyType();
		row.labels[0] = null;
		row.labels[1] = _dateFormat.format(dateInt);
		row.labels[2] = acctStr;
		row.labels[3] = GraphReportUtil.getTxnDescription(txn);
		if (sameLineDescMemo) {
			row.labels[4] = GraphReportUtil.getTxnMemo(txn);
		}

		row.labels[amtIdx] = curr.format(curr.adjustValueForSplitsInt(dateInt, amount), dec);

		row.align[0] = 1;
		row.align[1] = 1;
		row.align[2] = 1;
		row.align[3] = 1;
		if (sameLineDescMemo) {
			row.align[4] = 1;
		}
		row.align[amtIdx] = 2;
		row.setReference(txn.getParentTxn());

		return row;
	}

	/**
	 * Recursively computes the amount of money involved in the transactions
	 * of the account and any subaccounts.
	 * 
	 * Sums are converted to the parent's currency.
	 * 
	 * @param rpt
	 * @param category - Category to sum
	 * @param parentCurr: currency type of the parent, for appropriate conversion
	 * @param acctTable: Table of Account -> IEAccountData mappings
	 * @param acctTypes: types of accounts
	 * @return total amount
	 */
	private long computeTotalAmount(Report rpt, Account category,
		  		CurrencyType parentCurr,
				Hashtable<Account,IEAccountData> acctTable,
				AccountFilter accountFilter,
				Set<Account.AccountType> acctTypes,
				AccountFilter sourceAcctFilter,
				boolean showTransfers,
				boolean useTaxDate) {
		// initializations
		String amtStr;
		
		Account.AccountType accountType = category.getAccountType();
		boolean isRoot = (accountType == Account.AccountType.ROOT);

		// account totals for this account
		IEAccountData acctData = acctTable.get(category);

		CurrencyType curr = isRoot ? book.getCurrencies().getBaseType() : category.getCurrencyType();
	    // accounts without transactions (such as the root) are not registered in
		// the acctTable data - so we need to create a fake object so we
		// can use it later on
		if( acctData == null ) {
			acctData = new IEAccountData();
			acctData.category = category;
		}
		ArrayList<Txn>txns = acctData.txns;

		// get the amount for this account
		long amt = 0;

	    // determine if the account should be shown in the report
		boolean isMatchingCategory =
						!showTransfers && acctTypes.contains(accountType) && accountFilter.filter(category);
		boolean isTransfer = showTransfers && acctData.isTransfer;
		boolean showAccount = isMatchingCategory || isTransfer;
		boolean isNegatedTransfer = false;

		// remove the associated transactions data for accounts that will not be displayed
		if (showAccount) {
			if (isTransfer) {
				// The income section is told apart from the expense section by whether INCOME is
				// among the requested types. Transfers-in then take the negative amounts, and
				// transfers-out take the zero-or-positive ones.
				if (acctTypes.contains(Account.AccountType.INCOME)) {
					amt = acctData.incomeAmount;
					txns = acctData.incomeTxns;
					isNegatedTransfer = true;	// transfer (in)
				} else {
					amt = acctData.expenseAmount;
					txns = acctData.expenseTxns;
				}// else
			} else {
				amt = acctData.amount;
			}
		} else {
			// Accounts that are not shown contribute no transaction rows. Their amt stays 0, but
			// their sub-accounts are still visited and summed.
			txns = new ArrayList<Txn>();
		}

		// Categories whose balance is stored negated, and incoming transfers, are flipped so the
		// displayed sign reads naturally. Only display strings use the multiplier. The returned
		// total keeps the raw sign.
		int multiplier = (!category.balanceIsNegated() && !isNegatedTransfer) ? 1 : -1;
		// This string has no space before the suffix, unlike the other amount strings. It is shown
		// only on the "Other" row.
		amtStr = (curr.getPrefix() + " " + curr.formatSemiFancy(amt*multiplier, dec) + curr.getSuffix()).trim();

		// and include the total for this account and all sub-accounts
		boolean hasSubAccounts = false;
		RecordRow acctRow = getCategoryRow("   "+category.getIndentedName(), amtStr, category);
		// This keeps the category's own amount before the sub-account totals are added. It feeds
		// the "Other" row and is used only when sub-accounts also appear.
		long nonRecursiveAmt = amt;
		int acctRowLoc = rpt.getRowCount();

		// recursively add the totals for sub-accounts - the totals
		// must be re-converted for the currency for this account
		for (int i = 0; i < category.getSubAccountCount(); i++) {
			int nextAcctRowLoc = rpt.getRowCount();
			Account subtAcct = category.getSubAccount(i);
			amt += computeTotalAmount(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes, sourceAcctFilter, showTransfers, useTaxDate);
			// A sub-account counts as shown only if its call added rows to the report.
			// Sub-accounts that produced nothing do not turn this category into a
			// header-plus-total block.
			hasSubAccounts |= rpt.getRowCount() != nextAcctRowLoc;
		}

		// The root itself never gets a row. It only gathers the totals of the top-level accounts.
		if (!isRoot) {
			if (showAccount) {
				if (hasSubAccounts || !txns.isEmpty()) {
					// The header row is inserted at the position recorded before recursion. That
					// places it above the rows the sub-accounts added, even though it is created
					// after them.
					rpt.insertRow(getCategoryRow("   "+category.getIndentedName(), "", category), acctRowLoc++);

					// all transactions for this account have already been retrieved, so
					// for each transaction, print the description and amount
					Collections.sort(txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
					for (Txn txn : txns) {
						// One row is written per split on the other side of the transaction. A
						// transaction with three other splits therefore gives three rows, each
						// showing the full value of this side.
						for (int splitIdx=0;splitIdx<txn.getOtherTxnCount(); splitIdx++) {
							AbstractTxn otherTxn = txn.getOtherTxn(splitIdx);
							// The account name is blanked when the other split's account falls
							// outside the source selection. The row is still written.
							Account txnAcct = sourceAcctFilter.filter(otherTxn.getAccount()) ? otherTxn.getAccount() : null;
							String acctStr = (txnAcct == null) ? " " : txnAcct.getFullAccountName();
							rpt.insertRow(getTxnRow(txn, acctStr, isNegatedTransfer, useTaxDate), acctRowLoc++);
						}
						if( includeMemos && !sameLineDescMemo && !StringUtils.isBlank( GraphReportUtil.getTxnMemo(txn)) ) {
							rpt.insertRow(getTxnMemoRow(txn), acctRowLoc++);
						}
					}

					// show this category's own amount separately when it
					// also has sub-accounts
					if (nonRecursiveAmt != 0 && hasSubAccounts) {
						// The amount string for this row is reused from acctRow. That row was
						// formatted from this category's own amount before recursion and is never
						// added to the report itself.
						rpt.addRow(getCategoryRow("   "+category.getIndentedName() +OTHER, acctRow.labels[amtIdx], category));
					}

					amtStr = (curr.getPrefix()+" "+curr.formatSemiFancy(amt*multiplier, dec)+" "+curr.getSuffix()).trim();
					rpt.addRow(getCategorySubtotalRow("   "+category.getIndentedName()+TOTAL, amtStr, category));
				} else if (amt != 0) {
					amtStr = (curr.getPrefix()+" "+curr.formatSemiFancy(amt*multiplier, dec)+" "+curr.getSuffix()).trim();
					rpt.addRow(getCategoryRow("   "+category.getIndentedName(), amtStr, category));
				}
			} else if (hasSubAccounts) {
				rpt.insertRow(getCategoryRow("   "+category.getIndentedName(), "", category), acctRowLoc);
				amtStr = (curr.getPrefix()+" "+curr.formatSemiFancy(amt*multiplier, dec)+" "+curr.getSuffix()).trim();
				rpt.addRow(getCategorySubtotalRow("   "+category.getIndentedName()+TOTAL, amtStr, category));
			}
		}

		// return the total adjusted to the totals currency
		return CurrencyTable.convertValue(amt, curr, parentCurr);
	}

	public void goneAway() {
		if (_accountList != null) {
			_accountList.cleanUp();
		}
    }

	/** 
	 * Internal class used to store total income/expenses for an account
	 */
	class IEAccountData {
		Account category = null;		// Category account
		Account account = null;			// Account on the other side of the first transaction
		long amount = 0;				// total amount

		// incomeAmount and expenseAmount are valid only for transfer accounts
		long incomeAmount = 0;
		long expenseAmount = 0;

		// true if this acctData should be treated as a transfer between a category
		// and another account
		boolean isTransfer = false;

		/**
		 * The final lists are filled through addTxnToAcctData. Normal transactions go to txns, and
		 * transfers go to incomeTxns or expenseTxns depending on their sign.
		 */
		final ArrayList<Txn> txns = new ArrayList<Txn>();
		final ArrayList<Txn> incomeTxns = new ArrayList<Txn>();
		final ArrayList<Txn> expenseTxns = new ArrayList<Txn>();
	}

}
