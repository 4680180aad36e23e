/*
 * Builds a capital gains report listing each security sale, grouped under its investment account
 * and security, with cost basis, sale value and gain. getConfigPanel creates the date range
 * fields, two checkboxes and the account selector. setParameters fills them from saved settings,
 * so one of the two must run before generate reads them. generate gets the filtered, sorted
 * security transactions from buildTransactionList and replays earlier sales against each
 * security's buy list before pricing the sales in range. Gains are summed into nested TotalValues,
 * and each group's total rows are inserted above the next group's header rows.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AvailableSharesTracker;
import com.zaltaria.pelnovia.model.CapitalGainBuy;
import com.zaltaria.pelnovia.model.CapitalGainResult;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CapitalGainsReport extends ReportGenerator {
	
	/**
	 * Created in getConfigPanel; generate and setParameters dereference these, so the panel must
	 * be built first.
	 */
	private JCheckBox _unrealizedCheckbox = null;
	private JCheckBox _extraInfoCheckbox = null;
	private AccountSelectList _accountList;
	
	/**
	 * Description text that marks generated unrealized sale transactions; the action label
	 * switches to the unrealized wording and the comparator places them after other transactions
	 * on the same date.
	 */
	private final static String UNREALIZED_MARKER = "|^Unreal^|";

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator#getName()
	 */
	public String getName() {
		return mdGUI.getStr("report_capital_gains");
	}

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator#getConfigPanel(boolean)
	 */
	protected synchronized JPanel getConfigPanel(boolean reset) {
		// Returns the cached panel unless a reset is requested; a reset rebuilds the checkboxes
		// and account selector as new instances, dropping their old selections.
		if (!reset && configPanel != null) return configPanel;
		setupConfigPanel(reset);
		// add additional components to configPanel
		_unrealizedCheckbox = new JCheckBox(mdGUI.getStr("show_unrealized"), false);
		_extraInfoCheckbox = new JCheckBox(mdGUI.getStr("show_average_doublecat"), false);
		setupAccountSelector();
        // Row counter for the grid: each label/field pair shares a row, and the two checkboxes sit
        // in column 1 with no label beside them.
        int y = 0;
        configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
        configPanel.add(dateRanger.getChoice(), GridC.getc(1, y++).field());
        configPanel.add(dateRanger.getStartLabel(), GridC.getc(0, y).label());
        configPanel.add(dateRanger.getStartField(), GridC.getc(1, y++).field());
        configPanel.add(dateRanger.getEndLabel(), GridC.getc(0, y).label());
        configPanel.add(dateRanger.getEndField(), GridC.getc(1, y++).field());
        configPanel.add(_unrealizedCheckbox, GridC.getc(1, y++).field());
        configPanel.add(_extraInfoCheckbox, GridC.getc(1, y++).field());
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(0, y).label());
		_accountList.layoutComponentUI();
        // The account list takes all spare width and height, so it grows with the dialog.
        configPanel.add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth());
		return configPanel;
	}
	
	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator#isDefaultLandscape()
	 */
	public boolean isDefaultLandscape() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator#setParameters(com.zaltaria.tiksync.SyncRecord)
	 */
	public void setParameters(SyncRecord settings) {
		// check if reset
		boolean reset = checkForResetSignal(settings);
		// init config panels if not already loaded
		getConfigPanel(reset);
		// From here on only loadedSettings is read, never the raw settings passed in.
		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
		
		// we have valid parameters, load them up
		dateRanger.loadFromParameters(loadedSettings);
		_unrealizedCheckbox.setSelected(loadedSettings.getBoolean("show_unrealized", false));
		_extraInfoCheckbox.setSelected(loadedSettings.getBoolean("show_extra", false));
		// A saved explicit account list takes priority; the inv_acct and security hints are only
		// consulted when no list was saved.
		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
		}
        else {
        	// Default selection is every investment and security account, which the hints below
        	// may narrow.
        	AccountFilter accountFilter = _accountList.getAccountFilter();
        	accountFilter.includeAllOfType(Account.AccountType.INVESTMENT);
	        accountFilter.includeAllOfType(Account.AccountType.SECURITY);
        	// we have other investment account info?
        	if (loadedSettings.containsKey("inv_acct")) {	        	
	        	Account acct = book.getAccountByNum(loadedSettings.getInt("inv_acct", -1));
	        	// Only an investment account narrows the selection; any other account type is
	        	// ignored and the default stays.
	        	if (acct != null && acct.getAccountType() != Account.AccountType.INVESTMENT) acct = null;
	        	if (acct != null) {
		        	// Selection becomes that investment account plus its direct security
		        	// sub-accounts; deeper sub-accounts are not walked.
		        	accountFilter.reset();
		        	accountFilter.include(acct);
		            for (int childIndex = 0; childIndex < acct.getSubAccountCount(); childIndex++) {
		            	Account subAcct = acct.getSubAccount(childIndex);
		            	if (subAcct.getAccountType() == Account.AccountType.SECURITY) 
		            		accountFilter.include(subAcct);
		            }
	        	} 
        	}
        	// Applied even without inv_acct: all securities are dropped and only this one is added
        	// back, while investment accounts chosen above stay included.
        	if (loadedSettings.containsKey("security")) {
           		Account sec = book.getAccountByNum(loadedSettings.getInt("security", -1));
           		if (sec != null) {
           			accountFilter.excludeAllOfType(Account.AccountType.SECURITY);
           			accountFilter.include(sec);
           		}
        	}
        	_accountList.setAccountFilter(accountFilter);
        }
	}
	
	/**
	 * Limits the selector to investment and security accounts; auto-selecting children means
	 * ticking an investment account also ticks its securities.
	 */
	private void setupAccountSelector() {
        AccountFilter accountFilter = new AccountFilter("all_securities");
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
        FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
        accountFilter.setFullList(fullAccountList);
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setAutoSelectChildAccounts(true);
	}

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.reporttool.ReportInterface#generate()
	 */
	@Override
	public Object generate() {
		// Collects the options actually used, which storeReportSettings saves with the finished
		// report.
		SyncRecord config = new SyncRecord();

		// Nine columns; the last has an empty header and holds per-row notes such as error or
		// share-availability text.
		Report rpt = new Report(new String[] { 
				mdGUI.getStr("table_column_account"), mdGUI.getStr("sec"), mdGUI.getStr("table_column_action"),
				mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_shares"), mdGUI.getStr("table_column_cost_basis"),
				mdGUI.getStr("table_column_sale_curr_value"), mdGUI.getStr("table_column_gains"),
				""} );
		// The account and notes columns get twice the weight of each other column.
		rpt.setColumnWeight(0, 10);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 5);
		rpt.setColumnWeight(3, 5);
		rpt.setColumnWeight(4, 5);
		rpt.setColumnWeight(5, 5);
		rpt.setColumnWeight(6, 5);
		rpt.setColumnWeight(7, 5);
		rpt.setColumnWeight(8, 10);
		setColumnWeightsFromWidths(rpt);

		// parse parameters
		boolean showUnrealized = _unrealizedCheckbox.isSelected();
		config.put("show_unrealized", showUnrealized);
		boolean showExtraCostInfo = _extraInfoCheckbox.isSelected();
		config.put("show_extra", showExtraCostInfo);
		AccountFilter accountFilter = _accountList.getAccountFilter();
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		loadSettingsFromPreferences();
		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);
		// prepare report
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		// find applicable transactions
		List<AbstractTxn> txns = buildTransactionList(accountFilter, showUnrealized, dateRange.getEndDateInt());
		Account lastAcct = null;
		Account lastSec = null;
		TotalValues acctTotal = null;
		TotalValues secTotal = null;
		// Grand total in the base currency; it is fed only through the security totals chained to
		// it, so each gain is counted once.
		TotalValues total = new TotalValues(UiUtil.getLabelText(mdGUI, "total"), book.getCurrencies(). getBaseType(), 0, null);
		// used to track cumulative buys for a single security
		List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
		// used to process sale transactions that happen before the start of the report period
		List<SplitTxn> previousSales = new ArrayList<SplitTxn>();
		for (AbstractTxn txn : txns) {
			// A sale removes shares, so its security-side value is negative; buys and zero-value
			// entries are skipped here.
			if (txn.getValue() >= 0) continue; // skip non sales
            // The parent transaction's account is the investment account that groups the report.
            Account invstAcct = txn.getParentTxn().getAccount();
            if (invstAcct == null) continue;
            if (txn.getAccount().getAccountType() != Account.AccountType.SECURITY) continue;
            Account secAcct = txn.getAccount();
            // A security transaction that is not a split is logged and left out of the report.
            if (!(txn instanceof SplitTxn)) { System.err.println("Error:  encountered ParentTxn in security: " + txn); continue; }
            SplitTxn saleTxn = (SplitTxn) txn;
            int dateOfSale = saleTxn.getDateInt();
            // Sales before the start are kept so their lots are consumed before later sales are
            // priced; sales after the end are dropped.
            if (!dateRange.containsInt(dateOfSale)) {
            	if (dateOfSale < dateRange.getStartDateInt()) previousSales.add(saleTxn); // add to sales that occurred before report
            	continue;
            }
            // Index where the previous group's total rows get inserted, which is just before the
            // new header rows; -1 means no group change.
            int totalRow = -1;
            boolean needAcctTotal = false;
            boolean buildNewBuyMap = false;
            // A new investment account closes both the previous account and security groups and
            // opens both headers.
            if (invstAcct != lastAcct) {
            	totalRow = rpt.getRowCount();
            	addAccountRow(rpt, invstAcct);
            	addSecurityRow(rpt, secAcct);
            	buildNewBuyMap = true;
            	needAcctTotal = true;
            }
            else if (!secAcct.equals(lastSec)) {
            	// add a total for the last security
            	totalRow = rpt.getRowCount();
            	addSecurityRow(rpt, secAcct);
            	buildNewBuyMap = true;
            }
            // do we need to rebuild our buys list for a new security?
            if (buildNewBuyMap) {
            	// Rebuilt from the security's full history; any sales processed under the previous
            	// security do not affect this list.
            	buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
            	// let's walk through our previous sales to update our capital gains
            	for (SplitTxn prevSaleTxn : previousSales) {
            		if (secAcct.equals(prevSaleTxn.getAccount())) {
            			// this will update our buyTxns
            			InvestUtil.getCostBasisCapGain(secAcct, buyTxns, prevSaleTxn);
            		}
            	}
            	previousSales.clear(); // clear our previous sale list
            }
            // Both totals are inserted at the same index: the account total plus a blank go in
            // first, then the security total pushes them down, giving security total, account
            // total, blank, new headers.
            if (totalRow >= 0) {
            	if (needAcctTotal) {
                	// add account total row
                	addAcctTotalRow(rpt, totalRow, acctTotal);
                	acctTotal = null;
                }
                addSecurityTotalRow(rpt, totalRow, secTotal);
            	secTotal = null;
            }
            // Totals are created on a group's first sale, in the investment account's currency.
            if (acctTotal == null) {
            	acctTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total") + invstAcct.getAccountName(),
            					invstAcct.getCurrencyType(), 0, invstAcct);
            }
            if (secTotal == null) {
            	// Only the security total is chained to the grand total; the account total is not,
            	// so nothing is added to the grand total twice.
            	secTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total") + secAcct.getAccountName(), invstAcct.getCurrencyType(), 0, secAcct);
            	// chain sec total to grand total
            	secTotal.chainedVal = total;
            }
            // add sale transaction info and value
            addSaleTxnRowCapGain(rpt, secAcct, buyTxns, saleTxn, secTotal, acctTotal, showExtraCostInfo);
            lastAcct = invstAcct;
            lastSec = secAcct;
		}
        // do we still have balances to add?
        if (secTotal != null) addSecurityTotalRow(rpt, rpt.getRowCount(), secTotal);
        if (acctTotal != null) addAcctTotalRow(rpt, rpt.getRowCount(), acctTotal);
        // no records found - inform user
        if (rpt.getRowCount() <= 0) {
            if (!_suppressMessageDialogs) 
            	mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
            return null;
        }
        else {
        	// add final total row
        	addTotalRow(rpt, total);        	
        }
		storeReportSettings(config, rpt);
		return rpt;
	}

	/**
	 * Collects every security-account transaction that passes the filter, optionally adds one
	 * synthetic unrealized sale per selected security, and sorts the result.
	 */
	private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter, boolean showUnrealized, int unrealizedAsOfDate) {
		List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
		TransactionSet txnSet = book.getTransactionSet(); 
		// The book's transaction set is locked while it is iterated.
		synchronized (txnSet) {
			for (AbstractTxn txn : txnSet.iterableTxns()) {
				if (txn.getAccount().getAccountType() != Account.AccountType.SECURITY) continue;
				if (!accountFilter.filter(txn.getAccount())) continue;
				txns.add(txn);
			}
		}
		// For each selected security, a pretend sale of what is still held at the as-of date is
		// added.
		if (showUnrealized) {
			// add dummy transaction for account
			List<Account> selectedAccounts = accountFilter.buildIncludedAccountList(book);
			for (Account account : selectedAccounts) {
				if (account.getAccountType() != Account.AccountType.SECURITY) continue;
				Account secAcct = account;
				SplitTxn saleTxn;
				// Average-cost securities are valued from their share balance; the others pass the
				// lots still remaining at that date.
				if (account.getUsesAverageCost()) {
					boolean outOfDateAsZero = true;
					long shares = AccountUtil.getBalanceAsOfDate(book, account, unrealizedAsOfDate, outOfDateAsZero);
					saleTxn = InvestUtil.generateUnrealizedSaleTxn(account, shares, unrealizedAsOfDate);
				}
				else {
					Hashtable<String, AvailableSharesTracker> lotsRemaining = InvestUtil.getRemainingLots(book, account, unrealizedAsOfDate);
					saleTxn = InvestUtil.generateUnrealizedSaleTxn(account, lotsRemaining, unrealizedAsOfDate);
				}
				txns.add(saleTxn);
			}
		}
		// sort transactions
		Comparator<AbstractTxn> comparator = new TxnSortComparator();
		// The sort order is required: cost basis calculation consumes buys in sequence, so buys
		// and sales must be processed by date within each account.
		Collections.sort(txns, comparator);
		return txns;
	}

	/**
	 * One alignment code per column; a new array is returned each call so callers can change an
	 * entry for one row only.
	 */
	private byte[] getDefaultAlignment() {
		return new byte[] { 1, 1, 4, 4, 2, 2, 2, 2, 1 };
	}
	
	private void addTotalRow(Report rpt, TotalValues total) {
		if (total == null) return;
		RecordRow row = new RecordRow();
		// The grand total label goes in the first column and its value in the gains column,
		// followed by a blank row.
		row.total = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 0 };
		row.labels = new String[] { total.label, null, null, null, null, null, null, total.getFormattedValue(), null };
		row.align = getDefaultAlignment();
		rpt.addRow(row);
		rpt.addRow(RecordRow.BLANK_ROW);
	}
	
	/**
	 * Inserted rather than appended, because the group it closes ends before the header rows just
	 * added; the label goes in the security column.
	 */
	private void addAcctTotalRow(Report rpt, int rowIdx, TotalValues total) {
		if (total == null) return;
		RecordRow row = new RecordRow();
		row.total = new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 0 };
		row.labels = new String[] { null, total.label, null, null, null, null, null, total.getFormattedValue(), null };
		row.align = getDefaultAlignment();
        row.setReference(total.account);
		rpt.insertRow(row, rowIdx);
		rpt.insertRow(RecordRow.BLANK_ROW, rowIdx + 1);
	}
	
	/**
	 * The label goes in the action column, left-aligned, and no blank row follows it.
	 */
	private void addSecurityTotalRow(Report rpt, int rowIdx, TotalValues total) {
		if (total == null) return;
		RecordRow row = new RecordRow();
		row.total = new byte[] { 0, 0, 1, 1, 1, 1, 1, 1, 0 };
		row.labels = new String[] { null, null, total.label, null, null, null, null, total.getFormattedValue(), null };
		row.align = getDefaultAlignment();
		row.align[2] = 1;
        row.setReference(total.account);
		rpt.insertRow(row, rowIdx);
	}

	// convert to local currency
	private void addSaleTxnRowCapGain(Report rpt, Account secAcct, List<CapitalGainBuy> buyTxns, SplitTxn saleTxn, 
									  TotalValues secTotal, TotalValues acctTotal, boolean showExtraCostInfo) {
		// Loads the parent transaction into the shared fields object so its type's resource key
		// gives the action label.
		fields.setFieldStatus(saleTxn.getParentTxn());
		String action = mdGUI.getStr(fields.txnType.getResourceKey());
		if (UNREALIZED_MARKER.equals(saleTxn.getDescription())) action = mdGUI.getStr("invst_txntype_unreal");
		CurrencyType curr = saleTxn.getParentTxn().getAccount().getCurrencyType();
		// This call updates buyTxns, so each sale of a security must be priced in date order.
		CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
		long saleValue = saleTxn.getParentAmount();
		// Gain is sale proceeds minus basis, in the investment account's currency; e.g. proceeds
		// 1500 with basis 1200 gives 300.
		long gains = saleValue - costBasis.getBasis();
		// Both totals convert the gain at the sale date; the security total also forwards it to
		// the grand total.
		secTotal.addToTotal(gains, curr, saleTxn.getDateInt());
		acctTotal.addToTotal(gains, curr, saleTxn.getDateInt());
		addCostBasisRows(rpt, secAcct, saleTxn, action, costBasis, gains, showExtraCostInfo);
	}
	
	/**
	 * Adds the main sale row, then a row each for the long-term and short-term portions if their
	 * basis is non-zero; returns how many rows were added.
	 */
	private int addCostBasisRows(Report rpt, Account secAcct, SplitTxn stxn, String action, CapitalGainResult costBasis, long gains, boolean showExtraCostInfo) {
		int rowsAdded = 0;
		CurrencyType curr = stxn.getParentTxn().getAccount().getCurrencyType();
		CurrencyType secCurr = secAcct.getCurrencyType();
		long saleValue = stxn.getParentAmount();
		long shares = Math.abs(stxn.getValue());
		// Price per share; e.g. proceeds of 1500.00 for 10 shares gives 150.0, used to split the
		// proceeds between holding periods.
		double salePrice = curr.getDoubleValue(saleValue) / secCurr.getDoubleValue(shares);
        String notes = null;
        // An error from the basis calculation replaces any share-availability note.
        if (costBasis.getErrorMessageKey() != null) {
        	notes = mdGUI.getStr(costBasis.getErrorMessageKey());
        }
        else if (showExtraCostInfo && secAcct.getUsesAverageCost() && 
        		(costBasis.getLongTermAvailableShares() != 0 || costBasis.getShortTermAvailableShares() != 0)) {
        	String format = mdGUI.getStr("shares_available_fmt");
        	notes = String.format(format, secCurr.formatSemiFancy(costBasis.getLongTermAvailableShares(), dec),
        			secCurr.formatSemiFancy(costBasis.getShortTermAvailableShares(), dec));
        }
        RecordRow row = new RecordRow();
        row.labels = new String[] { null, null, action, _dateFormat.format(stxn.getDateInt()), 
				secCurr.formatSemiFancy(shares, dec), curr.formatSemiFancy(costBasis.getBasis(), dec),
				curr.formatSemiFancy(saleValue, dec), curr.formatSemiFancy(gains, dec), notes };
        row.align = getDefaultAlignment();
        row.setReference(stxn);
        rpt.addRow(row);
        rowsAdded++;
		
		// do we have sales that occurred in separate periods?
		if (costBasis.getLongTermBasis() != 0) {
			long longTermSaleValue = CurrencyUtil.convertValue(costBasis.getLongTermShares(), secCurr, curr, salePrice);
			gains = longTermSaleValue - costBasis.getLongTermBasis();
	        row = new RecordRow();
	        row.labels = new String[] { null, null, mdGUI.getStr("sell_long_term"), _dateFormat.format(stxn.getDateInt()), 
	        		secCurr.formatSemiFancy(costBasis.getLongTermShares(), dec), curr.formatSemiFancy(costBasis.getLongTermBasis(), dec),
	        		curr.formatSemiFancy(longTermSaleValue, dec), curr.formatSemiFancy(gains, dec), null };
	        row.align = getDefaultAlignment();
	        // The portion label is right-aligned under the main sale's action.
	        row.align[2] = 2; // switch to right aligned
	        row.setReference(stxn);
	        rpt.addRow(row);
	        rowsAdded++;
		}
		if (costBasis.getShortTermBasis() != 0) {
			long shortTermSaleValue = CurrencyUtil.convertValue(costBasis.getShortTermShares(), secCurr, curr, salePrice);
			gains = shortTermSaleValue - costBasis.getShortTermBasis();
	        row = new RecordRow();
	        row.labels = new String[] { null, null, mdGUI.getStr("sell_short_term"), _dateFormat.format(stxn.getDateInt()), 
	        		secCurr.formatSemiFancy(costBasis.getShortTermShares(), dec), curr.formatSemiFancy(costBasis.getShortTermBasis(), dec),
	        		curr.formatSemiFancy(shortTermSaleValue, dec), curr.formatSemiFancy(gains, dec), null };
	        row.align = getDefaultAlignment();
	        row.align[2] = 2; // switch to right aligned
	        row.setReference(stxn);
	        rpt.addRow(row);
	        rowsAdded++;
		}
		return rowsAdded;
	}

	/**
	 * Account header: one styled label in the first column, linked to the account.
	 */
	private void addAccountRow(Report rpt, Account acct) {
        RecordRow row = new RecordRow();
        row.labels = new String[] { acct.getAccountName() };
        row.style = new byte[] { 2 };
        row.setReference(acct);
        rpt.addRow(row);
	}

	/**
	 * Security header: indented one column under the account header, linked to the security.
	 */
	private void addSecurityRow(Report rpt, Account sec) {
        RecordRow row = new RecordRow();
        row.labels = new String[] { "", sec.getAccountName() };
        row.style = new byte[] { 1, 2 };
        row.setReference(sec);
        rpt.addRow(row);
	}

	/**
	 * Running total kept in its own currency; each added amount is converted at its transaction
	 * date.
	 */
	private class TotalValues {
		final String label;
		final Account account;
		long total = 0;
		final CurrencyType curr;
		TotalValues chainedVal = null;
		
		TotalValues(String label, CurrencyType curr, long val, Account account) {
			this.label = label;
			this.account = account;
			this.total = val;
			this.curr = curr;
		}
		
		void addToTotal(long amount, CurrencyType curr, int date) {
			this.total += CurrencyUtil.convertValue(amount, curr, this.curr, date);
			if (chainedVal != null) {
				// The unconverted amount and its currency are forwarded, so the chained total
				// converts from the source currency itself.
				this.chainedVal.addToTotal(amount, curr, date);
			}
		}
		
		public String getFormattedValue() {
			return curr.formatFancy(this.total, dec);
		}
	}
	
	/**
	 * Orders by investment account, then the security's currency, then date. On the same date,
	 * unrealized entries come last, then buys before sells; same-sign values sort ascending, so a
	 * sale of -5 precedes one of -2.
	 */
	static class TxnSortComparator implements Comparator<AbstractTxn> {
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(AbstractTxn t1, AbstractTxn t2) {
			int cmp;
			Account p1 = t1.getParentTxn().getAccount();
			Account p2 = t2.getParentTxn().getAccount();
			cmp = p1.compareToAccount(p2);
			if (cmp != 0) return cmp;
			CurrencyType c1 = t1.getAccount().getCurrencyType();
			CurrencyType c2 = t2.getAccount().getCurrencyType();
			cmp = c1.compareToCurrency(c2);
			if (cmp != 0) return cmp;
			// Date ints are compared by subtraction.
			cmp = t1.getDateInt() - t2.getDateInt();
			if (cmp != 0) return cmp;
			if (UNREALIZED_MARKER.equals(t1.getDescription())) return 1;
			if (UNREALIZED_MARKER.equals(t2.getDescription())) return -1;
			long v1 = t1.getValue();
			long v2 = t2.getValue();
			// Same sign on both values: the smaller value comes first, e.g. buys of 2 then 5, or
			// sales of -5 then -2.
			if (v1 < 0 && v2 < 0 || v1 >= 0 && v2 >= 0) {
				long diff = t1.getValue() - t2.getValue();
				if (diff < 0) return -1;
				if (diff > 0) return 1;
				return 0;
			}
			// buys before sells
			if (v1 < 0 && v2 >= 0) return 1;
			if (v1 >= 0 && v2 < 0) return -1;
			return 0;	
		}		
	}
	
	/**
	 * One instance is reused for every sale row, so each row reloads it with its own parent
	 * transaction before reading the type.
	 */
	private final InvestFields fields = new InvestFields();

}
