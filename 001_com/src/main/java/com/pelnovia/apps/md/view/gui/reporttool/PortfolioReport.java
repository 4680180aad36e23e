/*
 * Builds a landscape investment portfolio report with one row per security, a subtotal per
 * investment account and a grand total. getConfigPanel creates the as-of date field, the
 * zero-balance and cash check boxes and the account list, so it must run before setParameters or
 * generate use them. generate gathers security split transactions, plus one cash marker per
 * investment account when cash is included, and sorts them by account, security and date. It then
 * walks them in order, flushing each finished security and account into rows. Balances at several
 * dates come from getBalances, cost basis and gains from computeCostBasis, and ROI from cash-flow
 * series in postProcessResults. Long.MIN_VALUE marks an unknown balance and NaN marks an ROI that
 * cannot be computed.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ROICashFlowEntry;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Report generator whose configuration is read from the widgets built in getConfigPanel and
 * restored by setParameters.
 */
public class PortfolioReport extends ReportGenerator {
	private JDateField _asofField = null;
	private AccountSelectList _accountList;
	private JCheckBox zeroBalCheckbox;
	private JCheckBox includeCashBalances;
	/**
	 * Reused for every transaction in generate; setFieldStatus overwrites its state, so only the
	 * current transaction's type is valid after each call.
	 */
	private final InvestFields _fields = new InvestFields();

	public enum ColumnType {
		security, ticker, shares, price, basis, gains, balance, roi1, roi3, roi5, roi_all;

		/**
		 * The ID is the enum constant's own name, such as "roi_all", and is the column key used in
		 * generate.
		 */
		public @NotNull String getID() { return toString(); }

		public @NotNull String getTitle(@NotNull final MDStrings strings) {
			return switch (this) {
                case security -> strings.sec;
                case ticker   -> strings.table_column_ticker;
                case shares   -> strings.table_column_shares;
                case price    -> strings.table_column_price;
                case basis    -> strings.table_column_cost_basis;
                case gains    -> strings.table_column_gains;
                case balance  -> strings.table_column_balance;
                case roi1     -> strings.table_column_roi_1yr;
                case roi3     -> strings.table_column_roi_3yr;
                case roi5     -> strings.table_column_roi_5yr;
                case roi_all  -> strings.table_column_roi_all;
            };
		}
	}

	@Override
    public String getName() {
		return strings.report_invest_portfolio;
	}

	@Override
    protected synchronized JPanel getConfigPanel(boolean reset) {
		if (reset || (configPanel == null)) {
			setupConfigPanel(reset);
			setupAccountSelector();

			zeroBalCheckbox = new JCheckBox(strings.show_zero_bal_accts, false);
			includeCashBalances = new JCheckBox(strings.show_investment_cash_balances, true);

			_asofField = new JDateField(_dateFormat);

			// Grid row counter: the date label and field share row 0, each check box takes the
			// next row, and the account list goes in the last row.
			int y = 0;

			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")),
					GridC.getc(1, y).label());
			configPanel.add(_asofField, GridC.getc(2, y++).field());
			configPanel.add(zeroBalCheckbox, GridC.getc(2, y++).field());
			configPanel.add(includeCashBalances, GridC.getc(2, y++).field());
			_accountList.layoutComponentUI();
			// The account list gets all spare width and height, so it grows with the dialog while
			// the other widgets keep their size.
			configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
		}
		return configPanel;
	}

	@Override
    public boolean isDefaultLandscape() {
		return true;
	}

	@Override
    public void setParameters(final SyncRecord theParams) {
		// The panel is built or reset before settings are loaded, because the loaded values are
		// written straight into its widgets.
		final boolean reset = checkForResetSignal(theParams);

		getConfigPanel(reset);

		final SyncRecord loadedSettings = checkForDefaultSettings(theParams, reset);

		String dateStr = loadedSettings.getStr("as_of", "today");

		// A stored "today" means the current date at load time, not the date the settings were
		// saved. Any other value is parsed as a date, and the field's current date is the
		// fallback.
		if ("today".equals(dateStr)) {
			_asofField.setDateInt(DateUtil.getStrippedDateInt());
		} else {
			_asofField.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", _asofField.getDateInt()));
		}
		zeroBalCheckbox.setSelected(loadedSettings.getBoolean("inc_zero_balances", false));
		includeCashBalances.setSelected(loadedSettings.getBoolean("inc_investment_cash_balances", true));

		// The account selection changes only when the key is present, so settings without it keep
		// the list's existing selection.
		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
		}
	}

	private void setupAccountSelector() {
		// Only investment and security accounts can be chosen. Child accounts are auto-selected,
		// so picking an investment account also selects its securities.
		final AccountFilter accountFilter = new AccountFilter("all_securities");
		accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
		accountFilter.addAllowedType(Account.AccountType.SECURITY);
		
		final FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);

		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setAutoSelectChildAccounts(true);

	}

	@Override
    public Object generate() {
		// Collects the settings used for this run. They are stored with the report only when it
		// has rows.
		final SyncRecord config = new SyncRecord();
		final AccountFilter accountFilter = _accountList.getAccountFilter();
		
		/////////////// config ///////////////////////////////////////////////
		
		// accounts
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

		// include zero balances
		final boolean includeZeroBals = zeroBalCheckbox.isSelected();
		config.put("inc_zero_balances", includeZeroBals);


		// include cash balances
		final boolean includeCashBals = includeCashBalances.isSelected();
		config.put("inc_investment_cash_balances", includeCashBals);
		
		// report
		Report2 rpt = new Report2();
		rpt.setTitle(getName());
		rpt.setSubTitle(StringUtilsKt.getLabelify(mdGUI.strings().as_of)+_asofField.getText());
		
		// Columns are added in the same order as the eleven cells that every row method adds.
		// Inserting or moving a column means changing each addRow block to match.
		rpt.addColumn(ColumnType.security.getID()).title(ColumnType.security.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
		rpt.addColumn(ColumnType.ticker.getID()).title(ColumnType.ticker.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
		rpt.addColumn(ColumnType.shares.getID()).title(ColumnType.shares.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.price.getID()).title(ColumnType.price.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.basis.getID()).title(ColumnType.basis.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.gains.getID()).title(ColumnType.gains.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.balance.getID()).title(ColumnType.balance.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.roi1.getID()).title(ColumnType.roi1.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.roi3.getID()).title(ColumnType.roi3.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.roi5.getID()).title(ColumnType.roi5.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
		rpt.addColumn(ColumnType.roi_all.getID()).title(ColumnType.roi_all.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);

		loadSettingsFromPreferences();

		final int asofDate = _asofField.getDateInt();
		// When the chosen date equals the current date it is saved as "today", so a saved report
		// opened later shows that later day's data.
		if (asofDate == DateUtil.getStrippedDateInt()) {
			config.put("as_of", "today");
		} else {
			MDURLUtil.putDate(config, "as_of", asofDate);
		}
		
		// build transaction list
		final List<InvestmentTxn> txns = buildTransactionList(accountFilter, includeCashBals, asofDate);
		
		// build report
		Account lastAcct = null;
		Account lastSec = null;
		// Placeholders used before the first account is reached. The first acctTotal is never
		// printed, because lastAcct is still null on the first pass.
		SecurityResults secResult = new SecurityResults();
		CurrencyType investCurr = book.getCurrencies().getBaseType();
		TotalValues acctTotal = new TotalValues(" ", null, investCurr, 0);
		// The grand total uses the root account and the book's base currency; each account
		// subtotal is converted into that currency when added.
		TotalValues grandTotal = new TotalValues(StringUtilsKt.getLabelify(mdGUI.strings().total),
								
		book.getRootAccount(), investCurr, 0);
		
		// Three cash-flow series for one security, one account and the whole report. Each entry is
		// added to all three as one shared object, and the first two are cleared when their group
		// is flushed.
		List<ROICashFlowEntry> securityTimeSeries = new ArrayList<>();
		List<ROICashFlowEntry> accountTimeSeries = new ArrayList<>(); 
		List<ROICashFlowEntry> totalTimeSeries = new ArrayList<>();
		
		for (final InvestmentTxn txnWrapper : txns) {
			// if we have a new security, print the results of the last one
			final Account invstAcct = txnWrapper.getInvestmentAccount();
			final Account secAcct = txnWrapper.getSecurityAccount();
			// Taken from the current transaction's investment account, so getBalances and new
			// cash-flow entries use that account's currency.
			investCurr = invstAcct.getCurrencyType();
			
			// A change of investment account ends both the pending security and the pending
			// account, so the security row is written first and the account subtotal after it.
			if (!invstAcct.equals(lastAcct)) {

				// print results for the last security read
				if (lastSec != null) {
					computeCostBasis(lastSec, secResult, acctTotal.total, asofDate);
					if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult)) {
						// Only a security that produced a row pulls the account's earliest date
						// back. Hidden zero-balance securities do not affect the account's ROI
						// window.
						acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
					}
					securityTimeSeries.clear();
					
				}
				
				// print account total for last account read
				if (lastAcct != null) {
					if (addAcctTotalRow(rpt, asofDate, includeZeroBals, includeCashBals, acctTotal, accountTimeSeries)) {
						grandTotal.addToTotal(acctTotal, asofDate);
					}
					accountTimeSeries.clear();
				}
				
				// print account header for new account
				final int originalRow = rpt.getRowCount();
				addAccountHeader(rpt, invstAcct);
				acctTotal = new TotalValues(StringUtilsKt.getLabelify(strings.total)
											+invstAcct.getAccountName(), invstAcct,
											invstAcct.getCurrencyType(), originalRow);
				// Seeds the account total with the largest share decimals among its securities;
				// getBalances copies the larger value into each security result, so share columns
				// line up.
				getMaxShareDecimals(invstAcct, acctTotal.total);
				
				// A cash marker has no security, so no security result is started. Otherwise the
				// first transaction's date, which is the earliest since the list is sorted by
				// date, becomes the security's start date before balances are read.
				if (!txnWrapper.isCashMarker()) {
					secResult = new SecurityResults();
					secResult.earliestDate = txnWrapper.date;
					getBalances(secAcct, asofDate, investCurr, secResult, acctTotal.total);
				}
			
			} else if (!txnWrapper.isCashMarker() && !secAcct.equals(lastSec)) {
				
				// same account, but new security
				if (lastSec != null) {
					computeCostBasis(lastSec, secResult, acctTotal.total, asofDate);
					if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult)) {
						acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
					}
					securityTimeSeries.clear();
				}	
				secResult = new SecurityResults();
				secResult.earliestDate = txnWrapper.date;
				getBalances(secAcct, asofDate, investCurr, secResult, acctTotal.total);
			}
			
			// A cash marker only ensures that the account gets a header and subtotal. Clearing
			// lastSec means the next transaction is treated as a new security.
			if (txnWrapper.isCashMarker()) {
				lastAcct = invstAcct;
				lastSec = null;
				continue;
			}
			
			final SplitTxn stxn = txnWrapper.txn;
			
			// Transactions after the as-of date still start a security group, so its balances are
			// shown, but they are not added as cash flows. Example: a buy dated after the as-of
			// date still makes the security appear with its as-of balance.
			if (stxn.getDateInt() > asofDate) {
				lastAcct = invstAcct;
				lastSec = secAcct;
				continue;
			}
			// Fills _fields from the parent transaction; only its txnType is read below.
			_fields.setFieldStatus(stxn.getParentTxn()); // updates _fields
			
			// Only user cash flows such as buys and sells enter the ROI series; the final zero is
			// the entry's start date, which is set later in computeROIForPreviousDate.
			if (InvestUtil.isUserCashFlow(_fields.txnType)) {
				final ROICashFlowEntry timeSeriesEntry = new ROICashFlowEntry(stxn, _fields.txnType, investCurr, 0);
				securityTimeSeries.add(timeSeriesEntry);
				accountTimeSeries.add(timeSeriesEntry);
				totalTimeSeries.add(timeSeriesEntry);
			}
			lastAcct = invstAcct;
			lastSec = secAcct;
		} // end of for (InvestmentTxn txnWrapper : txns) 

		// print the last security read
		if (lastSec != null) {
			computeCostBasis(lastSec, secResult, acctTotal.total, asofDate);
			if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult)) {
				acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
			}
		}

		// print the account total for the last account read
		if (!txns.isEmpty()) {
			if (addAcctTotalRow(rpt, asofDate, includeZeroBals, includeCashBals, acctTotal, accountTimeSeries)) {
				grandTotal.addToTotal(acctTotal, asofDate);
			}
		}

		// display the report if it is not empty
		if (rpt.getRowCount() > 0) {
			addTotalRow(rpt, asofDate, grandTotal, totalTimeSeries);
			storeReportSettings(config, rpt);
			return rpt;
		}
		
		return null;
	}
	
	/**
	 * Scans only direct child accounts of the investment account that are securities, and keeps
	 * the largest decimal count in total.decimals.
	 */
	private void getMaxShareDecimals (Account invstAcct, SecurityResults total) {
		for (int child=0, count=invstAcct.getSubAccountCount(); child<count; child++) {
			final Account childAcct = invstAcct.getSubAccount(child);
			if (childAcct.getAccountType() == Account.AccountType.SECURITY) {
				total.decimals = Math.max(total.decimals, childAcct.getCurrencyType().getDecimalPlaces());
			}
		}
	}
	
	/**
	 * Reads the security's share balances at the as-of date, one, three and five years before it,
	 * and its earliest date. Each balance is converted into the investment currency at its own
	 * date and added to the account result. A Long.MIN_VALUE share balance leaves that balance
	 * unknown and adds nothing to the account.
	 */
	private static void getBalances(Account secAcct, int asofDate, CurrencyType investCurr, SecurityResults secResult, SecurityResults acctResult) {
		int idx5 = 0;
		int idx3 = 1;
		int idx1 = 2;
		int idxNow = 3;
		// Holds the four fixed dates plus one slot, which is filled when insertEarliestDate places
		// the earliest date among them.
		int[] dates = new int[5];
		dates[idx5]   = DateUtil.incrementDate(asofDate, -5, 0, 0);
		dates[idx3]   = DateUtil.incrementDate(asofDate, -3, 0, 0);
		dates[idx1]   = DateUtil.incrementDate(asofDate, -1, 0, 0);
		dates[idxNow] = asofDate;
		final int idxAll = insertEarliestDate(dates, secResult.earliestDate);
		// The indices of the fixed dates after the insertion point move up by one. Example: as-of
		// 20240615 with earliest 20220110 gives idxAll 2, so idx1 becomes 3 and idxNow 4 while
		// idx5 and idx3 stay 0 and 1.
		if (idxAll == 0) {
			idx5++; 
			idx3++; 
			idx1++; 
			idxNow++;
		} else if (idxAll == 1) {
			idx3++; 
			idx1++; 
			idxNow++;
		} else if (idxAll == 2) {
			idx1++; 
			idxNow++;
		} else if (idxAll == 3) {
			idxNow++;
		}
		
		// One balance per entry of dates, indexed in the same order as dates after the insertion.
		final long[] shares = AccountUtil.getBalancesAsOfDates(secAcct.getBook(), secAcct, dates, false);
		final CurrencyType secCurr = secAcct.getCurrencyType();
		secResult.decimals = Math.max(secCurr.getDecimalPlaces(), acctResult.decimals);
		
		secResult.shares = shares[idxNow];
		// Price per share is the user rate from the security currency to the investment currency
		// at the as-of date, not at the earlier dates.
		secResult.sharePriceX = CurrencyUtil.getUserRate(secCurr, investCurr, asofDate);

		if (shares[idxNow]!=Long.MIN_VALUE) {
			secResult.balance = CurrencyUtil.convertValue(shares[idxNow], secCurr, investCurr, dates[idxNow]);
			acctResult.balance = addBalance(acctResult.balance, secResult.balance);
		} else {
			secResult.balance = Long.MIN_VALUE;
		}
		if (shares[idx1]!=Long.MIN_VALUE) {
			secResult.balance1year = CurrencyUtil.convertValue(shares[idx1], secCurr, investCurr, dates[idx1]);
			acctResult.balance1year = addBalance(acctResult.balance1year, secResult.balance1year);
		} else {
			secResult.balance1year = Long.MIN_VALUE;
		}
		if (shares[idx3]!=Long.MIN_VALUE) {
			secResult.balance3year = CurrencyUtil.convertValue(shares[idx3], secCurr, investCurr, dates[idx3]);
			acctResult.balance3year = addBalance(acctResult.balance3year, secResult.balance3year);
		} else {
			secResult.balance3year = Long.MIN_VALUE;
		}
		if (shares[idx5]!=Long.MIN_VALUE) {
			secResult.balance5year = CurrencyUtil.convertValue(shares[idx5], secCurr, investCurr, dates[idx5]);
			acctResult.balance5year = addBalance(acctResult.balance5year, secResult.balance5year);
		} else {
			secResult.balance5year = Long.MIN_VALUE;
		}
		if (shares[idxAll]!=Long.MIN_VALUE) {
			secResult.balanceEarly = CurrencyUtil.convertValue(shares[idxAll], secCurr, investCurr, dates[idxAll]);
			acctResult.balanceEarly = addBalance(acctResult.balanceEarly, secResult.balanceEarly);
		} else {
			secResult.balanceEarly = Long.MIN_VALUE;
		}
	}
	
	/**
	 * Inserts earliestDate into the ascending first four dates and returns its index, shifting
	 * later dates one slot right. Example: dates [20190615, 20210615, 20230615, 20240615, 0] with
	 * earliest 20220110 becomes [20190615, 20210615, 20220110, 20230615, 20240615] and returns 2.
	 * A date after the as-of date goes into slot 4 with nothing shifted. A tie places it before
	 * the equal date.
	 */
	private static int insertEarliestDate(int[] dates, int earliestDate) {
		if (earliestDate<=dates[0]) {
			for (int i=4; i>=1; i--) {
				dates[i] = dates[i-1];
			}
			dates[0] = earliestDate;
			return 0;
		}
		if (earliestDate<=dates[1]) {
			for (int i=4; i>=2; i--) {
				dates[i] = dates[i-1];
			}
			dates[1] = earliestDate;
			return 1;
		}
		if (earliestDate<=dates[2]) {
			for (int i=4; i>=3; i--) {
				dates[i] = dates[i-1];
			}
			dates[2] = earliestDate;
			return 2;
		}
		if (earliestDate<=dates[3]) {
			for (int i=4; i>=4; i--) {
				dates[i] = dates[i-1];
			}
			dates[3] = earliestDate;
			return 3;
		}
		dates[4] = earliestDate;
		return 4;
	}

	
	/**
	 * Cost basis is the current basis when the as-of date is today and the basis at that date
	 * otherwise. Gains are the balance minus the basis. Example: balance 12000 and basis 9000 give
	 * gains 3000, and both are added to the account total.
	 */
	private static void computeCostBasis(Account secAcct, SecurityResults secResult, SecurityResults acctResult, int asofDate) {
		final boolean isAsOfToday = (asofDate == DateUtil.getStrippedDateInt());
		// An unknown balance or share count leaves basis and gains at zero, so nothing is added to
		// the account either.
		if ((secResult.balance == Long.MIN_VALUE) || (secResult.shares == Long.MIN_VALUE)) { // invalid balance
			return;
		}
		final long costBasis;
		if (isAsOfToday) {
			costBasis = InvestUtil.getCostBasis(secAcct);
		} else {
			costBasis = InvestUtil.getCostBasis(secAcct, asofDate);
		}
			
		secResult.costBasis = costBasis;
		acctResult.costBasis += costBasis;
		final long gainThisSale = secResult.balance - costBasis;
		secResult.gains = gainThisSale;
		acctResult.gains += gainThisSale;
	}

	
	///////////////////////////////////////
	
	private static class InvestmentTxn {
		
		/**
		 * For a split this is the split's date; for a cash marker it is the report's as-of date.
		 */
		final int date;
		private Account cashAccount = null;
		
		final SplitTxn txn;
		
		/**
		 * Cash-marker form: it has no split, so isCashMarker is true and the investment account is
		 * the one passed in.
		 */
		public InvestmentTxn(final int date, final Account cashAccount) {
			this.date = date;
			this.cashAccount = cashAccount;
			this.txn = null;
		}
		
		public InvestmentTxn(final SplitTxn txn) {
			this.txn = txn;
			this.date = txn.getDateInt();
		}
		
		public boolean isCashMarker() {
			return (txn == null);
		}
		
		public Account getInvestmentAccount() {
			// A security split's investment account is the account of its parent transaction.
			return (cashAccount != null) ? cashAccount : txn.getParentTxn().getAccount();
		}
		
		public Account getSecurityAccount() {
			return (txn != null) ? txn.getAccount() : null;
		}
		
		public CurrencyType getSecurity() {
			// A cash marker sorts by the book's base currency, which places it among the account's
			// securities in TxnSortComparator.
			return (txn != null) ? txn.getAccount().getCurrencyType() : cashAccount.getBook().getCurrencies().getBaseType();
		}
		
		public long getShares() {
			return (txn == null) ? 0 : txn.getValue();
		}
		
		public boolean isUnrealized() {
			// True only for a split whose description equals a fixed marker string; such entries
			// sort after other entries on the same date.
			return (txn != null) && "|^Unreal^|".equals(txn.getDescription());
		}
		
	}
	
	///////////////////////////////////////

	/**
	 * Can be used to display results for a security, an account, or the totals
	 * for all accounts displayed in the report.
	 */
	private class TotalValues {
		final String label;
		final boolean inactive;
		final Account account;
		final SecurityResults total;
		private final CurrencyType _toCurr;
		/**
		 * Report row count before this account's header was added; addAcctTotalRow removes rows
		 * back to this count when hiding the account.
		 */
		private final int _initialRow; // initial row for the subtotal
		/**
		 * Cash balance folded into this total. addTotalRow uses it to show securities and cash
		 * separately.
		 */
		long cashTotal;
		
		TotalValues(final String text, final Account acct, final CurrencyType outputCurrency, final int row) {
			label = text;
			total = new SecurityResults();
			cashTotal = 0L;
			account = acct;
			_toCurr = outputCurrency;
			_initialRow = row;
			// A total without an account, such as the placeholder in generate, is never inactive.
			inactive = (account != null) ? account.getAccountOrParentIsInactive() : false;
		}

		/**
		 * Converts each of the subtotal's values from its currency into this total's currency at
		 * the given date. Unknown balances are skipped, and addBalance lets the first known value
		 * replace an unknown running total. Cost basis, gains and cash are always added.
		 */
		void addToTotal(TotalValues subtotal, int date) {
			final CurrencyType fromCurr = subtotal._toCurr;
			final SecurityResults amount = subtotal.total;
			if (amount.balance!=Long.MIN_VALUE) {
				total.balance = addBalance(total.balance, CurrencyUtil.convertValue(amount.balance, fromCurr, _toCurr, date));
			}
			if (amount.balance1year!=Long.MIN_VALUE) {
				total.balance1year = addBalance(total.balance1year, CurrencyUtil.convertValue(amount.balance1year, fromCurr, _toCurr, date));
			}
			if (amount.balance3year!=Long.MIN_VALUE) {
				total.balance3year = addBalance(total.balance3year, CurrencyUtil.convertValue(amount.balance3year, fromCurr, _toCurr, date));
			}
			if (amount.balance5year!=Long.MIN_VALUE) {
				total.balance5year = addBalance(total.balance5year, CurrencyUtil.convertValue(amount.balance5year, fromCurr, _toCurr, date));
			}
			if (amount.balanceEarly!=Long.MIN_VALUE) {
				total.balanceEarly = addBalance(total.balanceEarly, CurrencyUtil.convertValue(amount.balanceEarly, fromCurr, _toCurr, date));
			}
			total.costBasis += CurrencyUtil.convertValue(amount.costBasis, fromCurr, _toCurr, date);
			total.gains += CurrencyUtil.convertValue(amount.gains, fromCurr, _toCurr, date);
			cashTotal += CurrencyUtil.convertValue(subtotal.cashTotal, fromCurr, _toCurr, date);
			total.earliestDate = Math.min(total.earliestDate, subtotal.total.earliestDate);
		}
	}
	
	/**
	 * Long.MIN_VALUE means "no value yet", so the first amount replaces it rather than being added
	 * to it. Example: (Long.MIN_VALUE, 500) gives 500; (200, 500) gives 700.
	 */
	private static long addBalance(long currentBalance, long amount) {
		if (currentBalance == Long.MIN_VALUE) {
			return amount;
		}
		return currentBalance+amount;
	}
	
	///////////////////////////////////////

	private class SecurityResults {
		long shares;
		double sharePriceX;
		long costBasis;
		long gains;
		/**
		 * Balances start as Long.MIN_VALUE, meaning unknown, and ROIs start as NaN. earliestDate
		 * starts at Integer.MAX_VALUE so the first Math.min always replaces it.
		 */
		long balance = Long.MIN_VALUE;
		long balance1year = Long.MIN_VALUE;
		long balance3year = Long.MIN_VALUE;
		long balance5year = Long.MIN_VALUE;
		long balanceEarly = Long.MIN_VALUE;
		double roi1year = Double.NaN;
		double roi3year = Double.NaN;
		double roi5year = Double.NaN;
		double roiAll = Double.NaN;
		int earliestDate = Integer.MAX_VALUE;
		int decimals;		
		
		SecurityResults() {}
		
		@Override
		public String toString() {
			return "SecurityResults: balance: "+balance+" balance1year: "+balance1year+" balance3year: "+balance3year
						+" balance5year: "+balance5year+" balanceEarly: "+balanceEarly
						+" roi1year: "+roi1year+" roi3year: "+roi3year+" roi5year: "+roi5year+" roiAll: "+roiAll
						+" earliestDate: "+earliestDate;
		}
		
	}


	///////////////////////////////////////
	
	private class TxnSortComparator implements Comparator<InvestmentTxn> {
		
		@Override
		public int compare(InvestmentTxn it1, InvestmentTxn it2) {
			int cmp = AccountUtil.compareAccountsByHierarchy(it1.getInvestmentAccount(), it2.getInvestmentAccount());
			if (cmp != 0) {
				return cmp;
			}

			final CurrencyType c1 = it1.getSecurity();
			final CurrencyType c2 = it2.getSecurity();
			cmp = c1.compareToCurrency(c2); 
			if (cmp != 0) {
				return cmp;
			}
			
			// Dates are int values, so their difference gives the sign of the comparison.
			cmp = it1.date - it2.date;
			if (cmp != 0) {
				return cmp;
			}

			if (it1.isUnrealized()) {
				return 1;
			} else if (it2.isUnrealized()) {
				return -1;
			}
			
			// place negative shares after positive shares
			final long v1 = it1.getShares(); 
			final long v2 = it2.getShares(); 
			// Example on one date: +100 and -50 give +100 first; +10 and +100 give +10 first; -20
			// and -5 give -20 first.
			if ((v1 < 0 && v2  < 0) || (v1 >= 0 && v2 >=0)) { // same sign
				long diff = it1.getShares() - it2.getShares(); 
				if (diff < 0) {
					return -1;
				}
				if (diff > 0) {
					return 1;
				}
				return 0;
			} else if (v1 < 0 && v2 >= 0) {
				return 1;
			} else if (v1 >= 0 && v2 < 0) {
				return -1;
			}
			
			return 0;
		}
		
	}

	
	///////////////////////////////////////
	
	/**
	 * Builds a list of transactions to output into the report
	 * @param accountFilter		Accounts being included in the report
	 * @param includeCashBals	Whether to add a cash entry for each investment account
	 * @param asOfDate 			Used to get cash balance if included
	 * @return A list sorted as desired for output to the report 
	 */
	private List<InvestmentTxn> buildTransactionList(final AccountFilter accountFilter, final boolean includeCashBals, final int asOfDate) {
		final List<InvestmentTxn> txns = new ArrayList<>();
		
		final TransactionSet tset = book.getTransactionSet();
		synchronized(tset) {
			// add all security txns
			final AcctFilter securityFilter = AcctFilter.compoundFilter(Account.AccountType.SECURITY.filter(), accountFilter.getAcctSearch());
			for (AbstractTxn txn : tset.iterableTxns()) {
				Account acct = txn.getAccount();
				if (!securityFilter.matches(acct)) {
					continue;
				}
				if (txn instanceof SplitTxn splitTxn) {
					txns.add(new InvestmentTxn(splitTxn));
				} else {
					// Anything in a security account that is not a split is logged and left out of
					// the report.
					AppDebug.DEBUG.log(() -> "Warning: ParentTxn (" + txn + ") found in security account ("+acct+")");
				}
			}
		}
		
		if (includeCashBals) {
			final AcctFilter investmentFilter = AcctFilter.compoundFilter(accountFilter.getAcctSearch(), Account.AccountType.INVESTMENT.filter());
			// One marker per selected investment account, dated at the as-of date, so each account
			// appears even when it has no security transactions.
			for (final Account acct : AccountUtil.allMatchesForSearch(book, investmentFilter)) {
				txns.add(new InvestmentTxn(asOfDate, acct));
			}
		}
		txns.sort(new TxnSortComparator());
		return txns;
	}

	
	///////////////////////////////////////

	private void addTotalRow(Report2 rpt, int asofDate, TotalValues grandTotal, List<ROICashFlowEntry> timeSeries) {
		// When cash was included, the block below adds a securities-only subtotal and a cash row
		// before the grand total. Example: a grand balance of 15000 with cash 3000 shows a
		// securities balance of 12000 and cash of 3000.
		if (grandTotal == null) {
			return;
		}
		final CurrencyType baseCurr = grandTotal._toCurr;
        final CellStyle.Total grandTotalBA =  CellStyle.Total.GRAND;
        final CellStyle.Total subTotalBA = CellStyle.Total.SUBTOTAL;
        final CellStyle.Total noneTotalBA =  CellStyle.Total.NONE;
        final CellStyle.Style styleBA =  CellStyle.Style.BOLD;
		rpt.addSeparatorRow();
		
		if (grandTotal.cashTotal != 0L) {
			ReportRow row = rpt.addRow();
			row.addCell("   "+StringUtilsKt.getLabelify(strings.report_subtotallabel)); 
			row.addCell(); 			// ticker
			row.addCell();			// shares
			row.addCell();			// price
			ReportCell basisCell = row.addCell(baseCurr.formatFancy(grandTotal.total.costBasis-grandTotal.cashTotal, dec));	// basis
			ReportCell gainsCell = row.addCell(baseCurr.formatFancy(grandTotal.total.gains, dec)); 							// gains
			ReportCell balanceCell = row.addCell(GraphReportUtil.formatBalance(grandTotal.total.balance-grandTotal.cashTotal, baseCurr, dec, true));		// balance
			row.addCell();			// roi1
			row.addCell();			// roi3
			row.addCell();			// roi5
			row.addCell();			// roi_all
			
			row.setDefaultStyle(styleBA);
			row.setDefaultTotal(subTotalBA);
			row.setDefaultStyle(styleBA);
			setColumnColors(grandTotal.total, null, basisCell, gainsCell, balanceCell, null, null, null, null);

			row = rpt.addRow();
			row.addCell("   "+StringUtilsKt.getLabelify(strings.report_subtotal_for)+strings.cash);
			row.addCell(); 			// ticker
			row.addCell();			// shares
			row.addCell();			// price
			basisCell = row.addCell(baseCurr.formatFancy(grandTotal.cashTotal, dec));			// basis
			row.addCell();			// gains
			balanceCell = row.addCell(baseCurr.formatFancy(grandTotal.cashTotal, dec));			// balance
			row.addCell(); 			// roi1
			row.addCell(); 			// roi3
			row.addCell(); 			// roi5
			row.addCell(); 			// roi_all
			
			row.setDefaultTotal(noneTotalBA);
			row.setDefaultStyle(styleBA);
			setColumnColors(grandTotal.total, null, basisCell, null, balanceCell, null, null, null, null);
			
			rpt.addSeparatorRow();
		}
		
		// The grand ROI uses the series holding every account's cash flows and the earliest date
		// gathered from all shown accounts.
		postProcessResults(baseCurr, asofDate, grandTotal.total.earliestDate, timeSeries, grandTotal.total);
		ReportRow row = rpt.addRow();
		row.addCell(grandTotal.label).colorInactive(grandTotal.inactive);	// name
		row.addCell();			// ticker
		row.addCell();			// shares
		row.addCell();			// price
		ReportCell basisCell = row.addCell(baseCurr.formatFancy(grandTotal.total.costBasis, dec));						// basis
		ReportCell gainsCell = row.addCell(baseCurr.formatFancy(grandTotal.total.gains, dec));							// gains
		ReportCell balanceCell = row.addCell(GraphReportUtil.formatBalance(grandTotal.total.balance, baseCurr, dec, true));			// balance
		ReportCell roi1Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roi1year));			// roi1
		ReportCell roi3Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roi3year));			// roi3
		ReportCell roi5Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roi5year));			// roi5
		ReportCell roiAllCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, grandTotal.total.roiAll));			// roi_all
		row.setDefaultStyle(styleBA);
		row.setDefaultTotal(grandTotalBA);
		setColumnColors(grandTotal.total, null, basisCell, gainsCell, balanceCell, roi1Cell, roi3Cell,
					roi5Cell, roiAllCell);
		rpt.addSeparatorRow();
	}
	
	/**
	 * Each cell passed in is colored by the sign of its matching value; null cells are skipped,
	 * which lets total rows leave out shares and ROI.
	 */
	private void setColumnColors(@NotNull SecurityResults total, @Nullable ReportCell sharesCell, @Nullable ReportCell basisCell, @Nullable ReportCell gainsCell, @Nullable ReportCell balanceCell, @Nullable ReportCell roi1Cell, @Nullable ReportCell roi3Cell, @Nullable ReportCell roi5Cell, @Nullable ReportCell roiAllCell) {
		Optional.ofNullable(sharesCell).ifPresent(v -> v.colorForAmount(total.shares));
		Optional.ofNullable(basisCell).ifPresent(v -> v.colorForAmount(total.costBasis));
		Optional.ofNullable(gainsCell).ifPresent(v -> v.colorForAmount(total.gains));
		Optional.ofNullable(balanceCell).ifPresent(v -> v.colorForAmount(total.balance));
		Optional.ofNullable(roi1Cell).ifPresent(v -> v.colorForAmount(total.roi1year));
		Optional.ofNullable(roi3Cell).ifPresent(v -> v.colorForAmount(total.roi3year));
		Optional.ofNullable(roi5Cell).ifPresent(v -> v.colorForAmount(total.roi5year));
		Optional.ofNullable(roiAllCell).ifPresent(v -> v.colorForAmount(total.roiAll));
	}

	private void addAccountHeader(Report2 rpt, Account acct) {
		ReportRow row = rpt.addRow();
		// The header fills only the name column and refers back to the account.
		row.addCell(acct.getAccountName()).styleBold().colorInactive(acct.getAccountOrParentIsInactive()).reference(acct);
	}

	private boolean addAcctTotalRow(Report2 rpt, int asofDate, boolean includeZeroBals, boolean includeCashBals, TotalValues acctTotal, List<ROICashFlowEntry> timeSeries) {
		if (acctTotal == null) {
			return false;
		}
		// Cash is the investment account's own balance at the as-of date, or zero when cash
		// balances are excluded.
		final long cashBalance = includeCashBals ? AccountUtil.getBalanceAsOfDate(book, acctTotal.account, asofDate) : 0;
		// When zero balances are hidden and securities plus cash sum to zero, this account's
		// header and security rows are removed. Returning false keeps it out of the grand total.
		if (!includeZeroBals && (addBalance(acctTotal.total.balance, cashBalance) == 0)) {
			// we've already filled in the rows for this account so undo them now
			while(rpt.getRowCount() > acctTotal._initialRow) {
				rpt.removeRow(rpt.getRow(rpt.getRowCount()-1));
			}
			return false;
		}
		// account for the extra cash balance
		acctTotal.total.balance = addBalance(acctTotal.total.balance, cashBalance);
		// Cash is counted as cost basis with no gain, so basis and balance both include it.
		acctTotal.total.costBasis += cashBalance;
		acctTotal.cashTotal = cashBalance;
		final CurrencyType investCurr = acctTotal._toCurr;
		// The account ROI uses the account series and the earliest date of its shown securities,
		// after the cash balance has been added.
		postProcessResults(investCurr, asofDate, acctTotal.total.earliestDate, timeSeries, acctTotal.total);
		addAcctCashRow(rpt, cashBalance, acctTotal);
		ReportRow row = rpt.addRow();
		row.addCell(acctTotal.label).colorInactive(acctTotal.inactive);	// name
		row.addCell().totalNone();		// ticker
		row.addCell().totalSubtotal();		// shares
		row.addCell().totalSubtotal();		// price
		ReportCell basisCell = row.addCell(GraphReportUtil.formatBalance(acctTotal.total.costBasis, investCurr, dec, true)).totalSubtotal();		// basis
		ReportCell gainsCell = row.addCell(GraphReportUtil.formatBalance(acctTotal.total.gains, investCurr, dec, true)).totalSubtotal();				// gains
		ReportCell balanceCell = row.addCell(GraphReportUtil.formatBalance(acctTotal.total.balance, investCurr, dec, true)).totalSubtotal();		// balance
		ReportCell roi1Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roi1year)).totalSubtotal();	// roi1
		ReportCell roi3Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roi3year)).totalSubtotal();	// roi3
		ReportCell roi5Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roi5year)).totalSubtotal();	// roi5
		ReportCell roiAllCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roiAll)).totalSubtotal();			// roi_all
		
		setColumnColors(acctTotal.total, null, basisCell, gainsCell, balanceCell, roi1Cell, roi3Cell, roi5Cell, roiAllCell);
		
		row.setDefaultReference(acctTotal.account);
		rpt.addSeparatorRow();
		return true;
	}
	
	private void addAcctCashRow(Report2 rpt, long cashBalance, TotalValues acctTotal) {
		// A zero cash balance adds no row. The row shows the currency ID in the ticker column, the
		// same amount as basis and balance, and a zero gain.
		if (cashBalance == 0) {
			return;
		}
		ReportRow row = rpt.addRow();
		row.addCell("   "+strings.cash).colorInactive(acctTotal.inactive);
		row.addCell(acctTotal._toCurr.getIDString());
		row.addCell();			// shares
		row.addCell();			// price
		row.addCell(acctTotal._toCurr.formatSemiFancy(cashBalance, dec)).colorForAmount(cashBalance);			// basis
		row.addCell(acctTotal._toCurr.formatSemiFancy(0L, dec));			// gains
		row.addCell(acctTotal._toCurr.formatSemiFancy(cashBalance, dec)).colorForAmount(cashBalance);			// balance
		row.addCell();			// roi1
		row.addCell();			// roi3
		row.addCell();			// roi5
		row.addCell();			// roi_all
		row.setDefaultReference(acctTotal.account);
	}
	
	private boolean addSecurityRow(Report2 rpt, Account sec, int asofDate, boolean includeZeroBals, List<ROICashFlowEntry> timeSeries, SecurityResults results) {
		// Only an exact zero balance is hidden; an unknown balance of Long.MIN_VALUE still gets a
		// row. Returning true tells generate to fold this security's earliest date into the
		// account.
		if (!includeZeroBals && (results.balance == 0)) {
			return false;
		}
		// Amounts were converted into the parent investment account's currency in getBalances, so
		// that currency is used to format them.
		final CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
		final CurrencyType secCurr = sec.getCurrencyType();
		postProcessResults(investCurr, asofDate, results.earliestDate, timeSeries, results);
		final String shareDisplay = GraphReportUtil.formatShares(results.shares, results.decimals, secCurr, dec);
		ReportRow row = rpt.addRow();
		row.addCell(sec.getIndentedName()).colorInactive(sec.getAccountOrParentIsInactive());	// name
		row.addCell(secCurr.getTickerSymbol());			// ticker
		ReportCell sharesCell = row.addCell(shareDisplay);				// shares
		row.addCell(StringUtils.formatRate(results.sharePriceX, dec, secCurr.getPriceDisplayDecimalPlaces(), false));	// price
		ReportCell basisCell = row.addCell(investCurr.formatSemiFancy(results.costBasis, dec));			// basis
		ReportCell gainsCell = row.addCell(investCurr.formatSemiFancy(results.gains, dec));				// gains
		ReportCell balanceCell = row.addCell(GraphReportUtil.formatBalance(results.balance, investCurr, dec, false));		// balance
		ReportCell roi1Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, results.roi1year));
		ReportCell roi3Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, results.roi3year));
		ReportCell roi5Cell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, results.roi5year));
		ReportCell roiAllCell = row.addCell(GraphReportUtil.formatROI(mdGUI, dec, results.roiAll));			// roi_all
		
		setColumnColors(results, sharesCell, basisCell, gainsCell, balanceCell, roi1Cell, roi3Cell, roi5Cell,
					roiAllCell);
		row.setDefaultReference(sec);
		return true;
	}

	/**
	 * Works on a sorted copy of the series. The cash-flow start is the first flow's date, or
	 * earliestDate when there are none. The as-of balance is appended as a negative closing flow,
	 * then the ROI is computed for the whole span and for 5, 3 and 1 years back.
	 */
	private void postProcessResults(CurrencyType investCurr, int asofDate, int earliestDate, List<ROICashFlowEntry> timeSeries, SecurityResults results) {
		final List<ROICashFlowEntry> computeList = new ArrayList<>(timeSeries);
		Collections.sort(computeList);
		int firstDate = earliestDate;
		if (!computeList.isEmpty()) {
			firstDate = computeList.get(0).getDateInt();			
		}
		final int startDate = InvestUtil.recomputeStartDate(computeList, firstDate);

		// compute ROI as of the current date 
		computeList.add(new ROICashFlowEntry(asofDate, -results.balance, investCurr, startDate));
		
		int startDt = firstDate;
		if (results.balanceEarly==Long.MIN_VALUE) {
			results.roiAll = Double.NaN;
		} else 
			results.roiAll = computeROIForPreviousDate(investCurr, startDt, results.balanceEarly, results.balance, computeList);
		
		startDt = DateUtil.incrementDate(asofDate, -5, 0, 0);
		// A period ROI is computed only when that balance is known and the period starts on or
		// after earliestDate. Example: a security first bought two years before the as-of date
		// gets 1-year and all-time ROI but NaN for 3 and 5 years.
		if ((results.balance5year!=Long.MIN_VALUE) && (startDt>=earliestDate)) {
			results.roi5year = computeROIForPreviousDate(investCurr, startDt, results.balance5year, results.balance, computeList);
		} else {
			results.roi5year = Double.NaN;
		}
		
		startDt = DateUtil.incrementDate(asofDate, -3, 0, 0);
		if ((results.balance3year!=Long.MIN_VALUE) && (startDt>=earliestDate)) {
			// Each computeROIForPreviousDate call inserts its starting balance at index 0, so it
			// is removed before the next, shorter period inserts its own.
			computeList.remove(0); // drop the starting balance entry of the previous period
			results.roi3year = computeROIForPreviousDate(investCurr, startDt, results.balance3year, results.balance, computeList);
		} else
			results.roi3year = Double.NaN;
			
		startDt = DateUtil.incrementDate(asofDate, -1, 0, 0);
		if ((results.balance1year!=Long.MIN_VALUE) && (startDt>=earliestDate)) {
			computeList.remove(0); // drop the starting balance entry of the previous period
			results.roi1year = computeROIForPreviousDate(investCurr, startDt, results.balance1year, results.balance, computeList);
		} else
			results.roi1year = Double.NaN;
		
		// All balances and period ROIs at zero means the position was fully sold before the last
		// year, so every ROI, including the all-time one, is blanked.
		if (results.balance==0 
					&& results.balance1year==0 
					&& results.balance3year==0
					&& results.balance5year==0 
					&& results.roi1year==0 
					&& results.roi3year==0 
					&& results.roi5year==0) { 
			// easy way to say we have cashed out of this security completely and that our total ROI
			//   isn't a good representative value, e.g. sell ending balance on some date in this range
			results.roi1year = Double.NaN;
			results.roi3year = Double.NaN;
			results.roi5year = Double.NaN;
			results.roiAll = Double.NaN;
		}
	}


	/**
	 * Changes the list passed in: flows on or before startDate are dropped, the rest are given the
	 * new start date, and startBalance becomes the opening flow. The seed is only the initial
	 * guess given to InvestUtil.computeROI. Example: start 10000 and end 8000 give a seed of -0.1.
	 */
	private static double computeROIForPreviousDate(CurrencyType investCurr, int startDate, long startBalance, long endBalance, List<ROICashFlowEntry> timeSeries) {
		final List<ROICashFlowEntry> itemsToRemove = new ArrayList<>();
		for (final ROICashFlowEntry entry : timeSeries) {
			if (entry.getDateInt() <= startDate) {
				itemsToRemove.add(entry);
			}
		}
		timeSeries.removeAll(itemsToRemove);
		for (final ROICashFlowEntry entry : timeSeries) {
			entry.setStartDate(startDate);
		}
		timeSeries.add(0, new ROICashFlowEntry(startDate, startBalance, investCurr, startDate));
		final double seed = (endBalance-startBalance < 0) ? -0.1 : 0.1;
		return InvestUtil.computeROI(timeSeries, seed);
	}
}
