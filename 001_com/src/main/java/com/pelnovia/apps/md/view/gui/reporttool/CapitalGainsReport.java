/*
 * Builds a capital gains report for chosen investment and security accounts over a date range.
 * getConfigPanel builds the settings panel once and caches it: the date range, three checkboxes
 * and an account list. setParameters rebuilds the panel if asked and then restores saved choices
 * into it. generate reads those controls, asks CostCalculation for each security's gain results
 * and writes rows grouped by investment account, then by security, with subtotal rows and a grand
 * total. TotalValues objects add up gains in their own currency, and each security total also
 * feeds the grand total, so getConfigPanel must run before generate.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AvailableSharesTracker;
import com.zaltaria.pelnovia.model.CapitalGainResult;
import com.zaltaria.pelnovia.model.CostCalculation;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * provides a capitol gains report
 */
public class CapitalGainsReport extends ReportGenerator  {
	/**
	 * Built by setupAccountSelector, which only getConfigPanel calls, so it stays null until the
	 * panel exists.
	 */
	private AccountSelectList _accountList;
	/**
	 * These checkboxes are created only in getConfigPanel; setParameters and generate read them
	 * without null checks.
	 */
	private JCheckBox _unrealizedCheckbox = null;
	private JCheckBox _extraInfoCheckbox = null;
	private JCheckBox _showLtStDetails = null;
	/**
	 * A single instance is reused for every sale row; setFieldStatus overwrites it each time, so
	 * rows must be built one after another.
	 */
	final private InvestFields fields = new InvestFields();

	@Override
	public String getName() {
		return mdGUI.strings().report_capital_gains;
	}

	/**
	 * Cells are added to rows by position, so each row helper adds its cells in this constant
	 * order to match the nine columns generate registers.
	 */
	public enum ColumnType {
		account,
		security,
		action,
        date,
		shares,
		basis,
		sale_value,
		gain,
		notes;
		@NotNull
		public String getID() {
			// The constant's own name serves as the column ID, e.g. "sale_value".
			return toString();
		}
		@NotNull
		public String getTitle(@NotNull MDStrings strings) {
			return switch (this) {
				case account -> strings.table_column_account;
				case security -> strings.sec;
				case action -> strings.table_column_action;
                case date -> strings.table_column_date;
				case shares -> strings.table_column_shares;
				case basis -> strings.table_column_cost_basis;
				case sale_value -> strings.table_column_sale_curr_value;
				case gain -> strings.table_column_gains;
				// The notes column has an empty heading.
				case notes -> "";
			};
		}
	}

	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		// The cached panel is returned unless a reset is asked for; a reset recreates the
		// checkboxes, so earlier selections are lost until setParameters restores them.
		if(!reset && configPanel != null) {
			return configPanel;
		}
    	setupConfigPanel(reset, true);

		_unrealizedCheckbox = new JCheckBox(mdGUI.strings().show_unrealized, false);
		_extraInfoCheckbox = new JCheckBox(mdGUI.strings().show_average_doublecat, false);
		_showLtStDetails = new JCheckBox(mdGUI.strings().show_st_lt_capital_gains, false);
		setupAccountSelector();

		// y counts grid rows: the date controls report how many rows they used, each checkbox
		// takes one row in column 1, and the account list shares the last row with its label,
		// weighted to take the spare space.
		int y = 0;
		y += dateRanger.addToPanel(configPanel, 0, y, true);
		configPanel.add(_unrealizedCheckbox, GridC.getc(1, y++).field());
		configPanel.add(_extraInfoCheckbox, GridC.getc(1, y++).field());
		configPanel.add(_showLtStDetails, GridC.getc(1, y++).field());
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")),GridC.getc(0, y).label());
		_accountList.layoutComponentUI();
		configPanel.add(_accountList.getView(),GridC.getc(1, y).field().wxy(1, 1).fillboth());
		return configPanel;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDefaultLandscape() {
		return true;
	}

	@Override
	public void setParameters(SyncRecord settings) {
		// The panel is built or rebuilt first so that the checkboxes and account list exist before
		// they are set.
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);

		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
		dateRanger.loadFromParameters(loadedSettings);
		this._unrealizedCheckbox.setSelected(loadedSettings.getBoolean("show_unrealized", false));
		this._extraInfoCheckbox.setSelected(loadedSettings.getBoolean("show_extra", false));
		// When the key is absent, long-term/short-term details default to on, while the checkbox
		// itself starts unchecked.
		this._showLtStDetails.setSelected(loadedSettings.getBoolean("show_lt_st_details",true));

        // A stored account list alone decides the selection; otherwise every investment and
        // security account is included and the optional keys below narrow that set.
        if (loadedSettings.containsKey("accounts")) {
        	GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
        } else {
	        AccountFilter accountFilter = _accountList.getAccountFilter();

	        accountFilter.includeAllOfType(Account.AccountType.INVESTMENT);
	        accountFilter.includeAllOfType(Account.AccountType.SECURITY);

	        if (loadedSettings.containsKey("inv_acct")) {
	            Account acct = book.getAccountByNum(loadedSettings.getInt("inv_acct", -1));
	            // A number that points to a non-investment account is ignored, which leaves every
	            // account of both types included.
	            if (acct != null && acct.getAccountType()!= Account.AccountType.INVESTMENT) {
	            	acct=null;
	            }
	            if (acct != null) {
	            	// The filter is cleared and refilled with the investment account and its
	            	// direct security sub-accounts; deeper levels are not walked.
	            	accountFilter.reset();
	            	accountFilter.include(acct);
	                for (int childIndex=0; childIndex < acct.getSubAccountCount(); childIndex++) {
	                    Account subAcct = acct.getSubAccount(childIndex);
	                    assert subAcct != null;
	                    if (subAcct.getAccountType()==Account.AccountType.SECURITY) {
	                    	accountFilter.include(subAcct);
	                    }
	                }
	            }
	        }

	        if (loadedSettings.containsKey("security")) {
	            Account sec = book.getAccountByNum(loadedSettings.getInt("security", -1));
	            if (sec != null) {
	            	// This runs after the investment-account step, so with both keys present the
	            	// result is that investment account plus this one security.
	            	accountFilter.excludeAllOfType(Account.AccountType.SECURITY);
	            	accountFilter.include(sec);
	            }
	        }
	        // Hands the changed filter back to the list so that its selection reflects it.
	        _accountList.setAccountFilter(accountFilter);
        }
	}

	private void setupAccountSelector() {
        // Only investment and security accounts can be listed; auto-selecting children means
        // picking an investment account also picks its securities.
        AccountFilter accountFilter = new AccountFilter("all_securities");
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
        accountFilter.addAllowedType(Account.AccountType.SECURITY);
		FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);

		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setAutoSelectChildAccounts(true);
	}

	@Override
	public Object generate() { // return Report2
        // Holds the current choices; they are saved with the report only when the report ends up
        // with rows.
        SyncRecord config = new SyncRecord();

		boolean showUnrealized = this._unrealizedCheckbox.isSelected();
		config.put("show_unrealized", showUnrealized);

		boolean showExtraCostInfo = this._extraInfoCheckbox.isSelected();
		config.put("show_extra", showExtraCostInfo);

		boolean showLtStDetails = this._showLtStDetails.isSelected();
		config.put("show_lt_st_details",showLtStDetails);

		AccountFilter accountFilter = this._accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

		this.loadSettingsFromPreferences();
		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);

		Report2 rpt = new Report2();
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
        rpt.addColumn(ColumnType.account.getID()).title(ColumnType.account.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.security.getID()).title(ColumnType.security.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.action.getID()).title(ColumnType.action.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.CENTER);
        rpt.addColumn(ColumnType.shares.getID()).title(ColumnType.shares.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.basis.getID()).title(ColumnType.basis.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.sale_value.getID()).title(ColumnType.sale_value.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.gain.getID()).title(ColumnType.gain.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.notes.getID()).title(ColumnType.notes.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);

		// lastAcct and lastSec remember the previous row's accounts to detect group changes; a
		// null total means no group is open.
		Account lastAcct = null;
		Account lastSec = null;
		TotalValues acctTotalValues = null;
		TotalValues secTotalValues = null;
		// The grand total is kept in the book's base currency and is not tied to an account.
		TotalValues grandTotalValues = new TotalValues(StringUtilsKt.getLabelify(strings.total), book.getCurrencies().getBaseType(), 0, null);

		List<Account> selectedAccounts = accountFilter.buildIncludedAccountList(book);
		// Sorting by parent account, then by account, keeps each investment account's securities
		// next to each other, which matters because group changes are found only by comparing with
		// the previous row.
		selectedAccounts.sort(Comparator.comparing(Account::getParentAccount,
				Comparator.nullsFirst(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR))
				.thenComparing(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR));
		int rangeEndDate = dateRange.getEndDateInt();
		// In debug mode, results with calculation errors are kept instead of filtered out.
		boolean debugging = InvestUtil.getDEBUG_COST() || CostCalculation.getLOG().isEnabled();

		for (Account secAcct : selectedAccounts) {
			// we report on individual security accounts only
			if (secAcct.getAccountType() != Account.AccountType.SECURITY) continue;
			Account invstAcct = secAcct.getParentAccount();
			if (invstAcct == null) {
				// skip security accounts that have no parent account
				continue;
			}

			// With unrealized gains on, a synthetic sale at the range end is built from the
			// holdings at that date: the share balance for average-cost securities, the remaining
			// lots otherwise. It is then passed into the cost calculation.
			SplitTxn fakeSaleTxn = null;
			if (showUnrealized) {
				if (secAcct.getUsesAverageCost()) {
					long shares = AccountUtil.getBalanceAsOfDate(book, secAcct, rangeEndDate, true);
					fakeSaleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, shares, rangeEndDate);
				} else {
					Hashtable<String, AvailableSharesTracker> lotsRemaining = InvestUtil.getRemainingLots(book, secAcct, rangeEndDate);
					assert lotsRemaining!=null;
					fakeSaleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, lotsRemaining, rangeEndDate);
				}
			}

			boolean includeAll = false;
			CostCalculation costCalculation = new CostCalculation(secAcct, null, null, includeAll, fakeSaleTxn);
			List<CapitalGainResult> listGains = costCalculation.getListGainsForDateRange(dateRange);
			// A security with no results gets no heading rows, because headings are written only
			// inside the loop below.
			if (listGains.isEmpty()) continue;

			for (CapitalGainResult gainInfo : listGains) {
				SplitTxn stxn = gainInfo.getTxn();
				// in advanced debugging mode, we show results found with calculation errors or
				// other anomalies.  In normal mode, we filter them out.
				if (!debugging && !gainInfo.isValid() && stxn!=null && 0==Math.abs(stxn.getValue())) continue;

				boolean newSec = false;
				boolean newAcct = false;
				// A new investment account always counts as a new security as well.
				if (invstAcct != lastAcct) {
					newSec = true;
					newAcct = true;
				} else if (!secAcct.equals(lastSec)) {
					newSec = true;
				}
				if (newSec) {
					// need to write out the old account information, if present
					addSecurityTotalRow(rpt, secTotalValues, showLtStDetails);
					secTotalValues = null;
					if (newAcct) {
						addAcctTotalRow(rpt, acctTotalValues, showLtStDetails);
						acctTotalValues = null;
					}
				}
				// Headings follow the same test as above: a new account gets both an account row
				// and a security row.
				if (invstAcct != lastAcct) {
					addAccountRow(rpt, invstAcct);
					addSecurityRow(rpt, secAcct);
				} else if (!secAcct.equals(lastSec)) {
					addSecurityRow(rpt, secAcct);
				}
				// Totals are created lazily, just after the flush cleared them. Both use the
				// investment account's currency.
				if (acctTotalValues == null) {
					acctTotalValues = new TotalValues(StringUtilsKt.getLabelify(strings.total) + invstAcct.getAccountName(),
							invstAcct.getCurrencyType(), 0, invstAcct);
				}
				if (secTotalValues == null) {
					secTotalValues = new TotalValues(StringUtilsKt.getLabelify(strings.total) + secAcct.getAccountName(),
							invstAcct.getCurrencyType(), 0, secAcct);
					// Only the security total chains into the grand total, so each gain reaches
					// the grand total once; the account total is not chained.
					secTotalValues.chainedTotalValues = grandTotalValues;
				}
				addSaleTxnRowCapGain(rpt, secAcct, gainInfo, secTotalValues, acctTotalValues, showExtraCostInfo, showLtStDetails);
				lastAcct = invstAcct;
				lastSec = secAcct;
			}
		}
		// Closes the groups still open after the last result.
		if (secTotalValues != null) {
			addSecurityTotalRow(rpt, secTotalValues, showLtStDetails);
		}
		if (acctTotalValues != null) {
			addAcctTotalRow(rpt, acctTotalValues, showLtStDetails);
		}
		// With no results no rows exist yet, because the grand total row is added only after this
		// check, so an empty report returns null.
		if (rpt.getRowCount() <= 0) {
			return null;
		}
		addTotalRow(rpt, grandTotalValues);
		storeReportSettings(config, rpt);
		return rpt;
	}

	/**
	 * The grand total label goes in the account column and the amount in the gain column.
	 */
	private void addTotalRow(Report2 rpt, TotalValues total) {
		if (total == null) return;
		String notes = null;
		// The long-term and short-term sums only grow when details were shown, because the row
		// builder passes zeros otherwise, so this note appears only in that case. Long-term comes
		// first in the format.
		if (total.shortTermGains!=0 || total.longTermGains!=0) {
			notes = String.format(mdGUI.strings().shares_gains_total_fmt,
				total.getFormattedValue(total.longTermGains),
				total.getFormattedValue(total.shortTermGains));
		}
		ReportRow row = rpt.addRow();
		row.addCell(total.label);
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell(total.getFormattedValue()).colorForAmount(total.total);
		row.addCell(notes);
		row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
		row.setDefaultStyle(CellStyle.Style.BOLD);
		rpt.addSeparatorRow();
	}

	/**
	 * Add row that shows the total for an account.  The total is for all
	 * securities in a particular account that was sold in a particular
	 * date range.  The details are displayed at the "sale transaction"
	 * level, so you see only one row for each set of sales.
	 *
	 * @param rpt Report to add row to
	 * @param total values for the account
	 * @param showLtStDetails whether we want to display short-term and long-term gains information
	 */
	private void addAcctTotalRow(Report2 rpt, TotalValues total, boolean showLtStDetails) {
		if (total == null) return;
		String notes = null;
		if (showLtStDetails && (total.shortTermGains!=0 || total.longTermGains!=0)) {
			notes = String.format(mdGUI.strings().shares_gains_total_fmt,
				total.getFormattedValue(total.longTermGains),
				total.getFormattedValue(total.shortTermGains));
		}
		ReportRow row = rpt.addRow();
		// The first cell is left blank so that the label sits in the security column.
		row.addCell().totalNone();
		row.addCell(total.label).colorInactive(total.inactive);
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
        row.addCell(total.getFormattedValue()).colorForAmount(total.total);
        row.addCell(notes);
		row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
		row.setDefaultStyle(CellStyle.Style.BOLD);
		// Links the whole row to the investment account.
		row.setDefaultReference(total.account);
		rpt.addSeparatorRow();
	}

	/**
	 * Add row that shows the total for a security.  The total is for all
	 * sales of a particular security in a particular
	 * date range.  The details are displayed at the "sale transaction"
	 * level, so you see only one row for each set of sales.
	 *
	 * @param rpt Report to add row to
	 * @param total values for the security
	 * @param showLtStDetails whether we want to display short-term and long-term gains information
	 */
	private void addSecurityTotalRow(Report2 rpt, TotalValues total, boolean showLtStDetails) {
		if (total == null) return;
		String notes = null;
		if (showLtStDetails && (total.shortTermGains!=0 || total.longTermGains!=0)) {
			notes = String.format(mdGUI.strings().shares_gains_total_fmt,
				total.getFormattedValue(total.longTermGains),
				total.getFormattedValue(total.shortTermGains));
		}
		ReportRow row = rpt.addRow();
		// Two blank cells put the label in the action column; unlike the other total rows, no
		// separator row follows.
		row.addCell().totalNone();
		row.addCell().totalNone();
		row.addCell(total.label).alignLeft().colorInactive(total.inactive);
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell();
		row.addCell(total.getFormattedValue()).colorForAmount(total.total);
		row.addCell(notes);
		row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
		row.setDefaultStyle(CellStyle.Style.BOLD);
	}

	/**
	 * Add row for a sale transaction.  We show the details on the
	 * originally purchased blocks that went into making up the sale.
	 *
	 * @param rpt Report to add row to
	 * @param secAcct Account for the security involved
	 * @param gainInfo the capital gain result for the sale
	 * @param showExtraCostInfo Whether or not we want to display the number of shares
	 * 		that were available for the sale.
	 */
	private void addSaleTxnRowCapGain(Report2 rpt, Account secAcct,
		CapitalGainResult gainInfo,
		TotalValues secTotalValues, TotalValues acctTotalValues,
		boolean showExtraCostInfo, boolean showLtStDetails) {

		SplitTxn saleTxn = gainInfo.getTxn();
		assert saleTxn != null;
		// Sets the fields from the parent transaction so that txnType gives the resource key for
		// the action label.
		fields.setFieldStatus(saleTxn.getParentTxn());
		String action = mdGUI.getResources().getString(fields.txnType,true);
		// The synthetic unrealized sale is recognised by its description; it gets its own action
		// label here and an italic action cell later.
		boolean isUnrealized = "|^Unreal^|".equals(saleTxn.getDescription());
		if (isUnrealized) {
			action = mdGUI.strings().invst_txntype_unreal;
		}

		CurrencyType curr = saleTxn.getParentTxn().getAccount().getCurrencyType();
		long saleValue = saleTxn.getParentAmount();
		// Gains are the sale value minus the total basis, e.g. 1500.00 - 1200.00 = 300.00. Invalid
		// results count as zero so they do not change the totals.
		long gains = gainInfo.isValid() ? saleValue - gainInfo.getTotSaleBasis() : 0;
		// Each total converts the gain into its own currency at the sale date.
		secTotalValues.addToTotal(gains, curr, saleTxn.getDateInt());
		acctTotalValues.addToTotal(gains, curr, saleTxn.getDateInt());

		addCostBasisRows(rpt, secAcct, saleTxn, action, gainInfo,
			gains, showExtraCostInfo, secTotalValues, acctTotalValues, showLtStDetails,isUnrealized);
	}

	private void addCostBasisRows(Report2 rpt, Account secAcct, SplitTxn stxn, String action,
		CapitalGainResult gainResultInfo, long gains, boolean showExtraCostInfo,
		TotalValues secTotalValues, TotalValues acctTotalValues, boolean showLtStDetails,boolean isUnrealized ) {

		ReportRow row;
		CurrencyType curr = stxn.getParentTxn().getAccount().getCurrencyType();
		CurrencyType secCurr = secAcct.getCurrencyType();
		int dateInt = stxn.getDateInt();
		long saleValue = stxn.getParentAmount();
		// Shares are taken as an absolute value because a sale split can carry a negative share
		// amount.
		long shares = Math.abs(stxn.getValue());
		// Price per share as a double, e.g. a 1500.00 sale of 10 shares gives 150.0; it prices the
		// long-term and short-term parts below.
		double salePrice = curr.getDoubleValue(saleValue) / secCurr.getDoubleValue(shares);
		String notes = null;
		// An error message from the calculation takes the place of the shares-available note.
		if (gainResultInfo.getErrorMessageKey() != null) {
			notes = mdGUI.getStr(gainResultInfo.getErrorMessageKey());
		} else if (showExtraCostInfo && secAcct.getUsesAverageCost() && (gainResultInfo.getTotSaleSharesAvailableLong() != 0
				|| gainResultInfo.getTotSaleSharesAvailableShort() != 0)) {
			// For average-cost securities, shows the long-term and short-term shares that were
			// available for the sale, long-term first.
			String format = mdGUI.strings().shares_available_fmt;
			notes = String.format(format,
				secCurr.formatSemiFancy(gainResultInfo.getTotSaleSharesAvailableLong(), dec),
				secCurr.formatSemiFancy(gainResultInfo.getTotSaleSharesAvailableShort(), dec));
		}
		row = rpt.addRow();
		row.addCell();
		row.addCell();
        // Kept so that it can be set in italics after the row is built.
        ReportCell actionCell = row.addCell(action).alignCenter();
		row.addCell(_dateFormat.format(stxn.getDateInt()));	// Date
		row.addCell(secCurr.formatSemiFancy(shares, dec));
		row.addCell(curr.formatSemiFancy(gainResultInfo.getTotSaleBasis(), dec));
		row.addCell(curr.formatSemiFancy(saleValue, dec));
		row.addCell(curr.formatSemiFancy(gains, dec)).colorForAmount(gains);
		row.addCell(notes);
		row.setDefaultReference(stxn);

		if (isUnrealized) {
			actionCell.styleItalic();
		}

		// Both stay zero when details are hidden or a portion has no basis, so those cases add
		// nothing to the long-term and short-term totals.
		long ltGains = 0;
		long stGains = 0;
		// A long-term part with zero basis gets no row, even if it has shares.
		if (showLtStDetails && gainResultInfo.getTotSaleBasisLong()!=0) {
			// The long-term shares are priced at the sale's per-share price, e.g. 6 of 10 shares
			// at 150.0 gives 900.00; with a long-term basis of 700.00 the gain is 200.00.
			long longTermSaleValue = CurrencyUtil.convertValue(gainResultInfo.getTotSaleSharesLong(), secCurr, curr, salePrice);
			ltGains = longTermSaleValue - gainResultInfo.getTotSaleBasisLong();
			row = rpt.addRow();
			row.addCell();
			row.addCell();
			row.addCell(mdGUI.strings().sell_long_term);
			row.addCell(_dateFormat.format(stxn.getDateInt()));	// Date
			row.addCell(secCurr.formatSemiFancy(gainResultInfo.getTotSaleSharesLong(), dec));
			row.addCell(curr.formatSemiFancy(gainResultInfo.getTotSaleBasisLong(), dec));
			row.addCell(curr.formatSemiFancy(longTermSaleValue, dec));
			row.addCell(curr.formatSemiFancy(ltGains, dec)).colorForAmount(ltGains);
			row.addCell();
			row.setDefaultReference(stxn);
		}
		if (showLtStDetails && gainResultInfo.getTotSaleBasisShort()!=0) {
			// The short-term part is priced the same way as the long-term part above.
			long shortTermSaleValue = CurrencyUtil.convertValue(gainResultInfo.getTotSaleSharesShort(), secCurr, curr, salePrice);
			stGains = shortTermSaleValue - gainResultInfo.getTotSaleBasisShort();
			row = rpt.addRow();
			row.addCell();
			row.addCell();
			row.addCell(mdGUI.strings().sell_short_term);
			row.addCell(_dateFormat.format(stxn.getDateInt()));	// Date
			row.addCell(secCurr.formatSemiFancy(gainResultInfo.getTotSaleSharesShort(), dec));
			row.addCell(curr.formatSemiFancy(gainResultInfo.getTotSaleBasisShort(), dec));
			row.addCell(curr.formatSemiFancy(shortTermSaleValue, dec));
			row.addCell(curr.formatSemiFancy(stGains, dec)).colorForAmount(stGains);
			row.addCell();
			row.setDefaultReference(stxn);
		}
		// Called on every sale, even when both values are zero, which adds nothing.
		secTotalValues.addSTLTGainsToTotal(stGains, ltGains, curr, dateInt);
		acctTotalValues.addSTLTGainsToTotal(stGains, ltGains, curr, dateInt);
	}

	/**
	 * Add row to show account information
	 *
	 * @param rpt Report to add row to
	 * @param acct Account to add
	 */
	private void addAccountRow(Report2 rpt, Account acct) {
		ReportRow row = rpt.addRow();
		// Bold name in the first column, greyed when inactive and linked to the account.
		row.addCell(acct.getAccountName()).styleBold().colorInactive(acct.getAccountOrParentIsInactive()).reference(acct);
	}

	/**
	 * Add row to show security information
	 *
	 * @param rpt Report to add row to
	 * @param sec Account to add
	 */
	private void addSecurityRow(Report2 rpt, Account sec) {
		ReportRow row = rpt.addRow();
		// A blank first cell indents the security name under its account.
		row.addCell();
		row.addCell(sec.getAccountName()).styleBold().colorInactive(sec.getAccountOrParentIsInactive()).reference(sec);
	}

	/**
	 * Object to track a total for a particular group.
	 * Specifically, for the sale transactions within an security, within an
	 * account.
	 */
	private class TotalValues {

		/** total capital gains */
		long total;

		/** total capital gains, short-term */
		long shortTermGains = 0;

		/** total capital gains, long-term */
		long longTermGains = 0;

		/** which currency to use */
		final CurrencyType curr;

		/** The label for this total */
		final String label;

		/** should this line be shown in "inactive" colors */
		final boolean inactive;

		/** which account the total is related to; can be null */
		final Account account;

		/** an optional chained total that also gets the gain added to it */
		TotalValues chainedTotalValues = null;

		/** create an instance */
		TotalValues(String label, CurrencyType curr, long val, @Nullable Account account) {
			// val sets the starting total; every caller passes 0.
			this.label = label;
			this.account = account;
			// Inactive colouring applies only when an account is given and it or its parent is
			// inactive.
			this.inactive = (account != null && account.getAccountOrParentIsInactive());
			this.total = val;
			this.curr = curr;
		}

		/** add to the total */
		void addToTotal(long amount, CurrencyType curr, int date) {
			// The amount is converted into this total's currency at the given date. The chained
			// total gets the original amount and currency so it converts for itself, with no
			// double conversion.
			total += CurrencyUtil.convertValue(amount, curr, this.curr, date);
			if (chainedTotalValues != null) {
				chainedTotalValues.addToTotal(amount, curr, date);
			}
		}

		/** add to the short-term and long-term totals */
		void addSTLTGainsToTotal(long stAmount, long ltAmount, CurrencyType curr, int date) {
			// Works like addToTotal, but for the short-term and long-term sums.
			this.shortTermGains += CurrencyUtil.convertValue(stAmount, curr, this.curr, date);
			this.longTermGains += CurrencyUtil.convertValue(ltAmount, curr, this.curr, date);
			if (this.chainedTotalValues != null) {
				this.chainedTotalValues.addSTLTGainsToTotal(stAmount, ltAmount, curr, date);
			}
		}

		// return the balance formatted as a String
		public String getFormattedValue() {
			// Formats the running total with the shared decimal setting.
			return getFormattedValue(total);
		}

		public String getFormattedValue(long value) {
			// Formats in this total's currency.
			return curr.formatFancy(value, dec);
		}

	}

}
