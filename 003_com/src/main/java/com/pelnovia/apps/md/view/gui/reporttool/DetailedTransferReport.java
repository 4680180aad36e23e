package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.zaltaria.util.Misc;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays all transactions that target each account 
 */
public class DetailedTransferReport extends ReportGenerator
{
	/**
	 * Indent string for each level of the account tree
	 */
	private static final String INDENT = "    "; //$NON
	
	/**
	 * Config panel selector for the source accounts
	 */
	protected AccountSelectCombo _sourceAcctSelector;
	
	protected AccountSelectList _targetAccountList;
	
	/**
	 * Config panel field to filter for specific tags
	 */
	protected TxnTagsField _tagsField;
	
	/**
	 * Config panel checkbox to enable/disable tag filtering
	 */
	protected JCheckBox _filterTagsCheckbox;
	private JCheckBox _showMemoCheckbox;
	private JCheckBox _sameLineDescMemoCheckbox;

	/* ******************************************************************* */
	/* ReportGenerator abstract method implementation                      */
	/* ******************************************************************* */

	/**
	 * @return the user-readable name of this report
	 */
	@Override
	public String getName() 
	{
		return mdGUI.getStr("report_detailed_transfers"); //$NON
	}
	
	/* ******************************************************************* */
	/* ConfigurableTool abstract method implementation                     */
	/* ******************************************************************* */

	/**
	 * Create and return the panel with the configurable options for this
	 * report tool.
	 * 
	 * @param reset	Whether or not to re-initialize all the elements of
	 * 				the config panel
	 * @return the panel with the configurable parameters for this report tool
	 */
	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) 
	{
		if (reset || configPanel == null) {
			setupConfigPanel(reset);
			
			_showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
			_sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));
			_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
			_tagsField = new TxnTagsField(mdGUI, book);
			
			// The source selector must exist before the target selector, since the target filter
			// is built from the source's filter.
			setupSourceAccountSelector(true);
			setupTargetAccountSelector();
			
			int y = 0;
			configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
			configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
			configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
			
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
			configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
			
			y = addSpecificControls(configPanel, y);
			
			configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
			configPanel.add(_tagsField, GridC.getc(2, y++).field());

			_targetAccountList.layoutComponentUI();
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "target_accounts")), GridC.getc(1, y).label());
			configPanel.add(_targetAccountList.getView(), GridC.getc(2,y).field().wxy(1.0f, 1.0f).fillboth());

			_showMemoCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// The same-line option only applies when memos are shown, so unchecking memos
					// also clears it.
					_sameLineDescMemoCheckbox.setEnabled(_showMemoCheckbox.isSelected());
					if (!_showMemoCheckbox.isSelected()) 
						_sameLineDescMemoCheckbox.setSelected(false);
				}
			});
			_filterTagsCheckbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
				}
			});
		}			
		
		return configPanel;
	}
    
	/**
	 * @return whether or not this report should default to printing in landscape mode
	 */
    @Override
    public boolean isDefaultLandscape()
    {
        return true;
    }
	
	/**
	 * Load parameters from the given settings
	 * 
	 * @param settings	The parameters to load into this report tool
	 */
	@Override
	public void	setParameters(SyncRecord settings) 
	{
		// first, we make sure the configuration panel exists
		boolean		reset = checkForResetSignal(settings);
		
		getConfigPanel(reset);
		
		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
		
		dateRanger.loadFromParameters(loadedSettings);
		
		if (loadedSettings.containsKey("source_accts"))
			GraphReportUtil.selectIndices(book,loadedSettings.getStr("source_accts", ""),_sourceAcctSelector,true);
		// Choosing all accounts rebuilds the selector without its default type exclusions. This
		// overrides any source_accts just restored.
		if (loadedSettings.getBoolean("all_accounts", false))
			setupSourceAccountSelector(false);
		setSpecificParameters(loadedSettings);
		// The older "tags" key holds an ID string and takes precedence. When it is absent, the
		// "tags2" list is used, and filtering is on only if that list is non-empty.
		String oldTagFilter = loadedSettings.getString("tags", null);
		_filterTagsCheckbox.setSelected(oldTagFilter!=null);
		if (oldTagFilter!=null) {
			LegacyTxnTags ltt = new LegacyTxnTags(book);
			List<String> tagFilter    = ltt.getTagStringsForIDString(oldTagFilter);
			_tagsField.setSelectedTags(tagFilter);
		}
		else {
			List<String> tagFilter    = loadedSettings.getStringList("tags2");
			_filterTagsCheckbox.setSelected(tagFilter!=null && tagFilter.size()>0);
			if (tagFilter!=null)
				_tagsField.setSelectedTags(tagFilter);
		}
		if (loadedSettings.containsKey("accounts"))
			GraphReportUtil.selectIndices(book,loadedSettings.getStr("accounts", ""),_targetAccountList);
	}

	/* ******************************************************************* */
	/* ReportGenerator abstract method implementation                      */
	/* ******************************************************************* */

	/**
	 * Runs the algorithm for this report tool
	 * 
	 * @return the report's output
	 */
	@Override
	public Object generate() 
	{
		SyncRecord		config = new SyncRecord();
		
		loadSettingsFromPreferences();
		
		// Get the "base currency" to which we will compare everything
		CurrencyType	baseCurrency = book.getCurrencies().getBaseType();

		boolean includeMemos = _showMemoCheckbox.isSelected();
		config.put("show_memos", includeMemos);
		boolean sameLineDescMemo = _sameLineDescMemoCheckbox.isSelected();
		config.put("desc_memo_same_line", sameLineDescMemo);
		// The amount column moves right by one when memos share the line. This offset must match
		// the header length and the DisplayInfo amountOffset, or rows misalign.
		int amtIdx = sameLineDescMemo ? 5 : 4;
		int rowLen = sameLineDescMemo ? 6 : 5;
		boolean filterTags = _filterTagsCheckbox.isSelected();
		List<String> tags = _tagsField.getSelectedTags();
		if (filterTags)
			config.put("tags2", tags);
		// Only "tags2" is written back, so the older key is not stored again.
		config.remove("tags");
		
		// There is one amount column, no total column, and detail is always on, so the showDetail
		// branch in computeTotalAmounts is the path taken.
		DisplayInfo     di = new DisplayInfo(mdGUI, dec, _dateFormat, 1, amtIdx, false, true,
				includeMemos, sameLineDescMemo);
		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);
		
		String[] headerString;
		if (sameLineDescMemo) {
			headerString = new String[] {
					mdGUI.getStr("table_column_target"),
					mdGUI.getStr("table_column_date"),
					mdGUI.getStr("table_column_source"),
					mdGUI.getStr("table_column_description"),
					mdGUI.getStr("table_column_memo"),
					mdGUI.getStr("table_column_amount")
			};
		} else {
			headerString = new String[] {
					mdGUI.getStr("table_column_target"),
					mdGUI.getStr("table_column_date"),
					mdGUI.getStr("table_column_source"),
					mdGUI.getStr("table_column_description"),
					mdGUI.getStr("table_column_amount")
			};
		}
		Report			rpt = new Report(headerString);
		
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(di.dateFormat));

		rpt.setColumnWeight(0,30);
		rpt.setColumnWeight(1,5);
		rpt.setColumnWeight(2,15);
		rpt.setColumnWeight(3,30);
		if (sameLineDescMemo)
			rpt.setColumnWeight(4,30);
		rpt.setColumnWeight(amtIdx,5);
		setColumnWeightsFromWidths(rpt);
		
		AccountFilter targetAccounts    = _targetAccountList.getAccountFilter();
		config.put("accounts",GraphReportUtil.encodeAcctList(_targetAccountList));
		AcctFilter tgtAcctFilter        = targetAccounts.getAcctSearch();
		AccountFilter sourceAccounts   = _sourceAcctSelector.getAccountFilter();
		AcctFilter srcAcctFilter;
		if (sourceAccounts.isAllAccounts()) {
			config.put("all_accounts",true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		}
		else {
			config.put("source_accts",GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter  = sourceAccounts.getAcctSearch();
		}
		

				
		// accumulate totals for all the target accounts
		Hashtable<Account, XferAccountData> accountTable = buildTotalAmounts(filterTags, tags, dateRange, null,srcAcctFilter,tgtAcctFilter,di);
		
		// get the totals for all the incoming transfers and add the rows to the report
		String amtStr[] = new String[1];
	    byte		  amtColor[] = new byte[1];
		
	    String hdrStr = mdGUI.getStr("TRANSFERS_IN");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, rowLen));
		
		// Both trees start at the root. The root's own row is never emitted, but its rolled-up sum
		// is the section total in base currency.
		long[] incAmt = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, targetAccounts,sourceAccounts, di,true);
		amtStr[0] = getAmountDisplay(baseCurrency, di.dec, incAmt[0]);
		amtColor[0] = incAmt[0] < 0 ? (byte) 2 : (byte) 1;
		rpt.addRow(getAcctTypeTotalRow(hdrStr+di.totalSuffix, amtStr, amtColor, di.amountOffset));
		
        rpt.addRow(RecordRow.BLANK_ROW);
        
		// get the totals for all the outgoing transfers and add the rows to the report
		hdrStr = mdGUI.getStr("TRANSFERS_OUT");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, rowLen));
		
		long[] expAmt = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, targetAccounts,sourceAccounts, di,false);
		amtStr[0] = getAmountDisplay(baseCurrency, di.dec, expAmt[0]);
		amtColor[0] = expAmt[0] < 0 ? (byte) 2 : (byte) 1;
		rpt.addRow(getAcctTypeTotalRow(hdrStr+di.totalSuffix, amtStr, amtColor, di.amountOffset));
		
		rpt.addRow(RecordRow.BLANK_ROW);
        
		// add a row for the grand total of transfers in and out
		long	total = incAmt[0] + expAmt[0];
		amtStr[0] = getAmountDisplay(baseCurrency, di.dec, total);
		
		rpt.addRow(RecordRow.BLANK_ROW);
		amtColor[0] = total < 0 ? (byte) 2 : (byte) 1;
		rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));
		
		storeReportSettings(config, rpt);
		
		return rpt;
	}
	
	/**
	 * @return String containing formatted representation of amount
	 */
	protected static String getAmountDisplay(CurrencyType curr, char dec, long amount) {
		return curr.formatFancy(amount, dec);
	}
	
	/**
	 * Builds a Hashtable containing totals by account
	 */
	protected Hashtable<Account, XferAccountData> buildTotalAmounts(boolean filterTags, List<String> tags, DateRange dateRange, GraphInterval intervals[],AcctFilter srcAcctFilter,AcctFilter tgtAcctFilter, DisplayInfo di)
	{
		Hashtable<Account, XferAccountData> 	accountTable = new Hashtable<Account, XferAccountData>();
		int				dateInt;
		
		// run the algorithm that goes through all the transactions in this date range and separates them into categories
		TransactionSet tset = book.getTransactionSet();
		// The whole scan holds the transaction set's lock, so the set cannot change while the
		// totals are built.
		synchronized(tset) {
			for (AbstractTxn txn : tset.iterableTxns()) {
				
				// if this transaction is not in our date range, move on to the next one 
				dateInt = txn.getDateInt();
				if ( !dateRange.containsInt(dateInt) ) {
					continue;
				}
				
				// if this transaction is not in one of our graph intervals
				int	colIndex = TimeIntervalUtil.getColumnIndex(intervals, dateInt);
				if (colIndex < 0) {
					continue;
				}
				
				// if tag filtering is on, check to see if the txn has a tag
				if (filterTags) {
					boolean txnHasTagFromSet = GraphReportUtil.txnHasTagFromSet(txn, tags);
					if (!txnHasTagFromSet)
						continue;
				}
				
				// Only the first counterpart split is checked against the source filter, so in a
				// multi-split transaction a matching source in a later split does not qualify it.
				if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) 
					continue;
				
				if ( tgtAcctFilter.matches(txn.getAccount()) ) 
					addTxnToAcctData(txn, accountTable, di.numAmtCols, di.hasTotal, colIndex);
				
			}
		}
		
		return accountTable;
	}
	
	/**
	 * Add the report-specific controls to the config panel
	 * 
	 * @return the next free row in the config panel
	 */
	protected int addSpecificControls(JPanel configPanel, int y) {
	    
		configPanel.add(_showMemoCheckbox, GridC.getc(2, y++).field());
		configPanel.add(_sameLineDescMemoCheckbox, GridC.getc(2, y++).field());

		return y;
	}
	
	protected void setSpecificParameters(SyncRecord settings) {
		
		if (settings.containsKey("show_memos"))
			_showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false));
		if (settings.containsKey("desc_memo_same_line"))
			_sameLineDescMemoCheckbox.setSelected(settings.getBoolean("desc_memo_same_line", false));
		// The enabled state is reapplied here because loading settings does not fire the checkbox
		// listener.
		_sameLineDescMemoCheckbox.setEnabled(_showMemoCheckbox.isSelected());
	}

	/**
	 * Add transaction to hashtable
	 */
	void addTxnToAcctData(Txn txn, Hashtable<Account, XferAccountData> accountTable, int numColumns, boolean hasTotal, int txnColumn)
	{
		Account 			acct = txn.getAccount();
		XferAccountData ad	 = accountTable.get(acct);
		
		// The first transaction seen for an account fixes ad.account. Later transactions with
		// other counterparts do not update it.
		if (ad == null) {
			ad = new XferAccountData(numColumns, hasTotal);
			accountTable.put(acct, ad);
			ad.category = acct;
			ad.account  = txn.getOtherTxn(0).getAccount();
		}

		// change the signage to the way a use sees categories (I know it seems reversed, but that's the way it is from the programmer's side)
		long txnAmount = -(ad.category.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue()));
		// If the amount is a negative, then it's an expense.  If it's positive or zero, and the account is not an income account,
		// then it's an overpayment, reimbursement, etc., and so treat it like an expense. If it's an income account and zero,
		// put it with the income categories
		boolean		isExpense = txnAmount < 0 || (txnAmount == 0 && acct.getAccountType() != Account.AccountType.INCOME);

		// add the appropriate amount to the correct set
		if (isExpense) {
			ad.expenseAmounts[txnColumn] += txnAmount;
			ad.expenseTxns.add(txn);
			if (hasTotal) {
				// Slot numColumns is the running total, one past the last interval column. The
				// arrays are sized numColumns+1 only when hasTotal is set.
				ad.expenseAmounts[numColumns] += txnAmount;
			}
		} else {
			ad.incomeAmounts[txnColumn] += txnAmount;
			ad.incomeTxns.add(txn);
			if (hasTotal) {
				ad.incomeAmounts[numColumns] += txnAmount;
			}
		}
	}
	
	private void setupSourceAccountSelector(boolean setDefaults)
	{
		AccountFilter sourceAccountFilter = buildAccountFilter(null,null);
		// The defaults leave only the types that are not excluded, such as bank, credit card and
		// investment accounts, as sources.
		if (setDefaults) {
			sourceAccountFilter.excludeAllOfType(Account.AccountType.EXPENSE);
			sourceAccountFilter.excludeAllOfType(Account.AccountType.INCOME);
			sourceAccountFilter.excludeAllOfType(Account.AccountType.ASSET);
			sourceAccountFilter.excludeAllOfType(Account.AccountType.LIABILITY);
			sourceAccountFilter.excludeAllOfType(Account.AccountType.LOAN);
		}

		if (_sourceAcctSelector == null) {
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		    _sourceAcctSelector.addPropertyChangeListener(
		    	new PropertyChangeListener() {
		    		@Override
		    		public void propertyChange(PropertyChangeEvent evt) {
		    	    	// A null property name is treated as a full change. In either case the
		    	    	// target list is rebuilt to exclude the sources while keeping its prior
		    	    	// exclusions.
		    	    	if (evt.getPropertyName() == null || "acctSelectComboList".equals(evt.getPropertyName())) {
		    	    		// The listener can fire before the target list exists; in that case
		    	    		// there is nothing to rebuild yet.
		    	    		AccountFilter prev = _targetAccountList == null ? null : _targetAccountList.getAccountFilter();
		    	    		if (prev != null) {
		        	    		AccountFilter af = buildAccountFilter(_sourceAcctSelector.getAccountFilter(),prev);
		        	    		_targetAccountList.setAccountFilter(af);
		    	    		}
		    	    	}					
		    		}
		    	}
		    );
		}
		_sourceAcctSelector.setAccountFilter(sourceAccountFilter);
	}
	private void setupTargetAccountSelector()
	{
		AccountFilter accountFilter = buildAccountFilter(_sourceAcctSelector.getAccountFilter(),null);
		_targetAccountList = new AccountSelectList(mdGUI);
		_targetAccountList.setAccountFilter(accountFilter);
		_targetAccountList.setMode(AccountSelectListMode.MODE_TYPE);
	}
	
	private AccountFilter buildAccountFilter(AccountFilter sourceFilter,AccountFilter previous) {
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.AccountType.ASSET);
		accountFilter.addAllowedType(Account.AccountType.BANK);
		accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
		accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
		accountFilter.addAllowedType(Account.AccountType.SECURITY);
		accountFilter.addAllowedType(Account.AccountType.LIABILITY);
		accountFilter.addAllowedType(Account.AccountType.LOAN);
		accountFilter.addAllowedType(Account.AccountType.INCOME);
		accountFilter.addAllowedType(Account.AccountType.EXPENSE);
		FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		if (sourceFilter!=null || previous!=null) {
			for (Account acct : accountFilter.buildIncludedAccountList(book)) {
				// An account selected as a source is removed from the targets. Any account the
				// previous target filter had excluded stays excluded.
				if (sourceFilter!=null && sourceFilter.filter(acct))
					accountFilter.exclude(acct);
				if (previous!=null && !previous.filter(acct))
					accountFilter.exclude(acct);
			}
		}
		return accountFilter;
	}
	
	/**
	 * @return the grand total row
	 */
	protected RecordRow getGrandTotalRow(String amtStr[], byte[] amtColor, int amountOffset)
	{
		// The row width is the label columns plus the amount strings. Only the first label holds
		// text, and the label columns are left-aligned in bold.
		int length = amtStr.length + amountOffset;
        String[]        labels  = new String[length];
        byte[]          fonts   = new byte[length];
        byte[]          aligns  = new byte[length];
        byte[]          colors  = new byte[length];
        byte[]          totals  = new byte[length];

        RecordRow   row = new RecordRow(labels,totals,fonts,aligns,colors);
        
        row.labels[0] = mdGUI.getResources().getString("report_xfer_total");

        for (int i = 0; i < amountOffset; i++ ) {
        	row.align[i] = 1;
        	row.style[i] = 2;
        	row.color[i] = 1;
        }

        for (int i = amountOffset; i < length; i++) {
        	row.labels[i] = amtStr[i-amountOffset];
        	row.color[i] = amtColor[i-amountOffset];
            row.align[i] = 2;
            row.style[i] = 2;
            row.total[i] = 1;
        }
		
		return row;
}
	
	/**
	 * @return the total row for the specified account
	 */
	protected RecordRow getAcctTypeTotalRow(String header, String amtStr[], byte[] amtColor, int amountOffset)
	{
		int length = amtStr.length + amountOffset;
		RecordRow row = getAcctTypeHeaderRow(header, amountOffset, length);
		
		for (int i = amountOffset; i < length; i++) {
			row.labels[i] = amtStr[i-amountOffset];
        	row.total[i] = 1;
        	row.color[i] = amtColor[i-amountOffset];
		}
		
		return row;
	}

	/**
	 * @return the header row for the specified account type
	 */
	protected RecordRow getAcctTypeHeaderRow(String header, int amountOffset, int length)
	{
		String[]		labels = new String[length];
		byte[]			fonts = new byte[length];
		byte[]			aligns = new byte[length];
		byte[]			colors = new byte[length];
		byte[]			totals = new byte[length];
	
		RecordRow       hdr = new RecordRow(labels,totals,fonts,aligns,colors);
		
		hdr.labels[0] = header;
		
		for (int i = 0; i < amountOffset; i++ ) {
			hdr.style[i] = 2;
			hdr.align[i] = 1;
			hdr.color[i] = 1;
		}
		
		for (int i = amountOffset; i < length; i++ ) {
			hdr.style[i] = 2;
			hdr.align[i] = 2;
		}
		
		return hdr;
	}
	
	/**
	 * @return a row with the subtotal information for the given account
	 */
	private static RecordRow getAccountSubtotalRow(String acctStr, Account account, String amounts[], byte[] amtColor, int amountOffset)
	{
		int         length = amounts.length + amountOffset;
        String[]    labels  = new String[length];
        byte[]      fonts   = new byte[length];
        byte[]      aligns  = new byte[length];
        byte[]      colors  = new byte[length];
        byte[]      totals  = new byte[length];
            
		RecordRow row = new RecordRow(labels,totals,fonts,aligns,colors);

		row.labels[0] = acctStr;
		
		for ( int i = 0; i < amountOffset; i++ ) {
			row.align[i] = 1;
			row.color[i] = 1;
			row.style[i] = 2;
		}
		
		for ( int i = amountOffset; i < length; i++) {
			row.labels[i] = amounts[i-amountOffset];
			row.align[i] = 2;
			row.color[i] = amtColor[i-amountOffset];
			row.style[i] = 2;
			row.total[i] = 1;
		}
		
		row.setReference(account);
		
		return row;
	}

	/**
	 * @return a report row with the account name and amounts
	 */
	private static RecordRow getAccountRow(String acctStr, String amtStr[], byte[] amtColor, int amountOffset, Account account)
	{
		int length = amtStr.length + amountOffset;		
        String[]    labels  = new String[length];
        byte[]      fonts   = new byte[length];
        byte[]      aligns  = new byte[length];
        byte[]      colors  = new byte[length];

        // No totals array is passed here, so these rows are not marked as total rows, unlike the
        // subtotal and grand total rows.
        RecordRow   row = new RecordRow(labels,fonts,aligns,colors,null);

        row.labels[0] = acctStr;
        
		for ( int i = 0; i < amountOffset; i++ ) {
			row.align[i] = 1;
			row.color[i] = 1;
		}
		
		for ( int i = amountOffset; i < length; i++) {
			row.labels[i] = amtStr[i-amountOffset];
			row.align[i] = 2;
			row.color[i] = amtColor[i-amountOffset];
		}
		
		row.setReference(account);	
		
		return row;
	}
	
	/**
	 * @return a report row with memo for a transaction
	 */
	private static RecordRow getTxnMemoRow(ParentTxn txn)
	{
        // The memo row is a fixed five columns with the memo under the description column. It is
        // only used when the memo is not on the same line.
        RecordRow   row = new RecordRow(new String[5],new byte[5],new byte[5],null,null);

        row.labels[3] = txn.getMemo();
        
		row.align[0] = 1;
		row.align[1] = 1;
		row.align[2] = 1;
		row.align[3] = 1;
		row.align[4] = 2;
		
		row.setReference(txn);
		
		return row;
	}

	/**
	 * @return a report row with the detail of the specific transaction passed in
	 */
	private static RecordRow getTxnRow(Txn txn, String acctStr, DisplayInfo di)
	{
		int colCount = di.amountOffset + 1;
		// build a new RecordRow for the transaction
        RecordRow   row = new RecordRow(new String[colCount],new byte[colCount],new byte[colCount],null,null);

		Account category = txn.getAccount();
		// The value is negated for display and adjusted for splits. The colour follows the sign
		// before that adjustment.
		long amount = -(txn.getValue());
		CurrencyType curr = category.getCurrencyType();

		row.labels[0] = null;
		row.labels[1] = di.dateFormat.format(txn.getDateInt());
		row.labels[2] = acctStr;
		row.labels[3] = GraphReportUtil.getTxnDescription(txn);
		if (di.sameLineDescMemo)
			row.labels[4] = GraphReportUtil.getTxnMemo(txn);
		row.labels[di.amountOffset] = 
			curr.format(curr.adjustValueForSplitsInt(txn.getDateInt(), amount), 
					di.dec);
		row.color[di.amountOffset] = amount < 0 ? (byte) 2 : (byte) 1;
		
		row.align[0] = 1;
		row.align[1] = 1;
		row.align[2] = 1;
		row.align[3] = 1;
		if (di.sameLineDescMemo)
			row.align[4] = 1;
		row.align[di.amountOffset] = 2;
		
		row.setReference(txn.getParentTxn());
		
		return row;
	}
	
	/**
	 * Recursively sums all the amounts for the specified account and its children
	 * 
	 * @param rpt				Report to add rows to
	 * @param target			Account to add
	 * @param parentCurr		Parent account's currency (to do currency conversions)
	 * @param acctTable			Hashtable containing data for account
	 * @param accountFilter		Filter for the target accounts to show
	 * @param sourceAcctFilter	Filter for the source accounts to name in transaction rows
	 * @param di				Display settings
	 * @param showTransfersIn	Boolean indicating whether it's the incoming or outgoing transfers tree
	 * 
	 * @return array containing totals for account and roll-up information for all children (if any)
	 */
	protected static long[] computeTotalAmounts(
		Report rpt, Account target, CurrencyType parentCurr,
		Hashtable<Account, XferAccountData> acctTable, AccountFilter accountFilter,
		AccountFilter sourceAcctFilter,
		DisplayInfo di,boolean showTransfersIn)
	{
		Account.AccountType accountType = target.getAccountType();
		boolean     isRoot = accountType == Account.AccountType.ROOT;

		XferAccountData acctData = acctTable.get(target);
		CurrencyType    curr = target.getCurrencyType();
		
		if (acctData == null) {
			acctData = new XferAccountData(di.numAmtCols, di.hasTotal);
			acctData.category = target;
		}
		
		int numericColumnCount = di.hasTotal ? di.numAmtCols + 1 : di.numAmtCols;
		
		boolean showAccount = accountFilter.filter(target);
		long[]          amts;
		ArrayList<Txn>  txns;
		if (showAccount) {
			if (showTransfersIn) {
				amts = acctData.incomeAmounts;
				// These are the accumulator arrays themselves, so the child sums below are added
				// into the table entry in place.
				txns = acctData.incomeTxns;
			}
			else {
				amts = acctData.expenseAmounts;
				txns = acctData.expenseTxns;
			}
		}
		else {
			// A filtered account contributes no amounts of its own, but its children's totals
			// still roll up through this zeroed array.
			txns = new ArrayList<Txn>();
			amts = new long[numericColumnCount];
		}
		
		byte[]          amtColor = new byte[amts.length];
		// isZero is computed before the children are added, so it reflects only this account's own
		// amounts.
		boolean			isZero = Misc.isZero(amts, di.numAmtCols);
		String          amtStr[] = new String[numericColumnCount];
		String          amtBlankStr[] = new String[numericColumnCount];
		
		for ( int i = 0; i < numericColumnCount; i++ ) {
			amtStr[i] = getAmountDisplay(curr, di.dec, amts[i]);
			amtBlankStr[i] = "";
			amtColor[i] = amts[i] < 0 ? (byte) 2 : (byte) 1;
		}
		
		boolean			hasSubAccounts = false;
		
		RecordRow       acctRow = getAccountRow(INDENT + target.getIndentedName(),amtStr,amtColor,di.amountOffset, target);
		// The row index is captured before the children add rows, so the parent header can later
		// be inserted above them.
		int				acctRowLoc = rpt.getRowCount();
		
		for ( int i = 0; i < target.getSubAccountCount(); i++) {
			int			subAcctRowLoc = rpt.getRowCount();
			Account     sub = target.getSubAccount(i);
			// call this method recursively for all the children and add their totals to the running total for this level
			long    subAmt[] = computeTotalAmounts(rpt, sub, curr, acctTable, accountFilter, sourceAcctFilter,di,showTransfersIn);
			
			for ( int j = 0; j < numericColumnCount; j++) {
				amts[j] += subAmt[j];
			}
			// A child counts as "shown" only if it added report rows. Children that stay zero and
			// are filtered leave no trace in the parent.
			hasSubAccounts |= rpt.getRowCount() != subAcctRowLoc;
		}

		if ( !isRoot ) {
			if (!showAccount) {
				if (hasSubAccounts) {
					// A hidden account that has visible children still gets a blank header and a
					// subtotal. The header keeps the tree readable, and the subtotal includes the
					// children's amounts.
					rpt.insertRow(getAccountRow(INDENT + target.getIndentedName(),amtBlankStr, amtColor, di.amountOffset, target), acctRowLoc);
					
					// recalculate the totals for the subtotal row (in case it includes child accounts)
					for ( int i = 0; i < numericColumnCount; i++ ) {
						amtStr[i] = getAmountDisplay(curr, di.dec, amts[i]);
						amtColor[i] = amts[i] < 0 ? (byte) 2 : (byte) 1;
					}
					
					rpt.addRow(getAccountSubtotalRow(INDENT + target.getIndentedName() + di.totalSuffix, target, amtStr, amtColor,di.amountOffset));				}
			}
			else {
				if (di.showDetail && (hasSubAccounts || !txns.isEmpty())) {
					// acctRowLoc is advanced after each insert, so the transaction rows land in
					// order between the header and the children's rows.
					rpt.insertRow(getAccountRow(INDENT + target.getIndentedName(),amtBlankStr, amtColor, di.amountOffset, target),acctRowLoc++);

					Collections.sort(txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
					for (Txn txn : txns) {
						// One row is emitted per counterpart split. The amount shown is the
						// category-side value each time, so a multi-split transaction repeats its
						// amount.
						for (int i=0; i<txn.getOtherTxnCount(); i++) {
							AbstractTxn otherTxn = txn.getOtherTxn(i); 
							// Counterpart accounts outside the source filter are shown with a
							// blank name rather than being hidden.
							Account txnAcct = sourceAcctFilter.filter(otherTxn.getAccount()) ? otherTxn.getAccount() : null;
							String txnName = txnAcct==null ? " " : txnAcct.getFullAccountName();
							rpt.insertRow(getTxnRow(txn, txnName,di),acctRowLoc++);
						}
						if (di.showMemos && !di.sameLineDescMemo && !StringUtils.isBlank(txn.getParentTxn().getMemo()))
							rpt.insertRow(getTxnMemoRow(txn.getParentTxn()), acctRowLoc++);
					}
					
					// The "other" row copies the labels built before the children were summed, so
					// it shows this account's own amount, excluding its children.
					if (!isZero && hasSubAccounts) {
						String amounts[] = new String[numericColumnCount];
						System.arraycopy(acctRow.labels, di.amountOffset, amounts, 0, numericColumnCount);
						rpt.addRow(getAccountRow(INDENT + target.getIndentedName() + di.otherSuffix,amounts, amtColor, di.amountOffset,target));
					}
	
					// recalculate the totals for the subtotal row (in case it includes child accounts)
					for ( int i = 0; i < numericColumnCount; i++ ) {
						amtStr[i] = getAmountDisplay(curr, di.dec, amts[i]);
						amtColor[i] = amts[i] < 0 ? (byte) 2 : (byte) 1;
					}
					
					rpt.addRow(getAccountSubtotalRow(INDENT + target.getIndentedName() + di.totalSuffix, target, amtStr, amtColor,di.amountOffset));
				} 
				else if (hasSubAccounts) {
					rpt.insertRow(getAccountRow(INDENT + target.getIndentedName(),amtBlankStr, amtColor, di.amountOffset, target), acctRowLoc);
				}
				else if (!isZero) {
					// recalculate the totals row (in case it includes child accounts)
					for ( int i = 0; i < numericColumnCount; i++ ) {
						amtStr[i] = getAmountDisplay(curr, di.dec, amts[i]);
						amtColor[i] = amts[i] < 0 ? (byte) 2 : (byte) 1;
					}
	
					// no sub-accounts, no breakdown detail... just add a category row
					rpt.addRow(getAccountRow(INDENT + target.getIndentedName(),amtStr, amtColor, di.amountOffset, target));
				}
			}
		}

		// convert the amounts to their parent's currency value to return to recursive caller
		long convertedAmts2[] = new long[numericColumnCount];		
		
		for ( int i = 0; i < numericColumnCount; i++ ) {
			// Totals are converted into the parent's currency so that the caller can add them
			// directly. At the root this yields base currency.
			convertedAmts2[i] = CurrencyTable.convertValue(amts[i], curr, parentCurr);
		}
		
		return convertedAmts2;
	}

	/* ******************************************************************* */
	/* ReportGenerator abstract method implementation                      */
	/* ******************************************************************* */

	/**
	 * Clean up the account selectors.
	 */
	@Override
	public void goneAway()
	{
		if (_targetAccountList != null)
			_targetAccountList.cleanUp();
		if (_sourceAcctSelector != null)
			_sourceAcctSelector.cleanUp();
	}

	/* ******************************************************************* */
	/* Private and protected classes and interfaces                        */
	/* ******************************************************************* */

	/** structure containing transfer totals and transactions for each target account */
	static class XferAccountData
	{
		Account category = null;
		Account account	 = null;
		final long    incomeAmounts[];
		final long    expenseAmounts[];
		final ArrayList<Txn> incomeTxns   = new ArrayList<Txn>();
		final ArrayList<Txn> expenseTxns  = new ArrayList<Txn>();
		// constructor
		XferAccountData(int numColumns, boolean hasTotal)
		{
			// Income and expense arrays have one slot per interval, plus one trailing total slot
			// when hasTotal is set.
			int			numericColumnCount = hasTotal ? numColumns + 1 : numColumns;
			incomeAmounts = new long[numericColumnCount];
			expenseAmounts = new long[numericColumnCount];
		}
	}
	
	/**
	 * This holds the per-run display options shared by the row builders. amountOffset is the index
	 * of the first amount column.
	 */
	static class DisplayInfo {
		final String totalSuffix;
		final String otherSuffix;
		final char dec;
		final CustomDateFormat dateFormat;
		final int numAmtCols;
		final int amountOffset;
		final boolean hasTotal;
		final boolean showDetail;
		final boolean showMemos;
		final boolean sameLineDescMemo;
		DisplayInfo(MDResourceProvider resources, char decimal, CustomDateFormat format, int count, int offset, boolean total, boolean detail,
				boolean memo, boolean sameLine) {
			totalSuffix = resources.getStr("report_total_suffix");
			otherSuffix = resources.getStr("report_other_suffix");
			dec = decimal;
			dateFormat = format;
			numAmtCols = count;
			amountOffset = offset;
			hasTotal = total;
			showDetail = detail;
			showMemos = memo;
			sameLineDescMemo = sameLine;
		}
	}
}
