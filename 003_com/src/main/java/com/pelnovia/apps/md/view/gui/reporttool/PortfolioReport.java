/*
 * Builds a landscape portfolio report that lists, for each selected investment account and as of a
 * chosen date, every security's shares, price, cost basis, gains and balance, along with 1-, 3-,
 * 5-year and all-time ROI, followed by a cash row, an account total and a grand total.
 * getConfigPanel must create the date field, checkbox and account list before setParameters or
 * generate use them, and setParameters calls it first for that reason. generate walks the sorted
 * security splits, grouping them first by investment account and then by security. Whenever the
 * account or security changes, it finishes the previous group by computing cost basis, adding its
 * row and folding it into the totals. SecurityResults holds the figures for a security or a total,
 * TotalValues wraps one with a label, currency and first row, and Long.MIN_VALUE in any balance
 * means "no value yet".
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AvailableSharesTracker;
import com.zaltaria.pelnovia.model.CapitalGainBuy;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ROICashFlowEntry;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report that completely summarizes the user's portfolio
 */
public class PortfolioReport extends ReportGenerator {

	/**
	 * Created in getConfigPanel and null until then; setParameters and generate both read it.
	 */
	private JDateField _asofField = null;
	private AccountSelectList _accountList;
	private JCheckBox zeroBalCheckbox;
	/**
	 * A single instance is reused for every split: setFieldStatus overwrites txnType from each
	 * parent transaction before it is read.
	 */
	private final InvestFields _fields = new InvestFields();

	public String getName() {
		return mdGUI.getStr("report_invest_portfolio");
	}

	/**
	 * The panel is rebuilt only on a reset or on the first call; otherwise the existing controls
	 * keep their current values. The grid places the date label and field on row 0, the checkbox
	 * on row 1, and the account list on row 2, where it stretches both ways.
	 */
	protected synchronized JPanel getConfigPanel(final boolean clearSettings) {
		if (clearSettings || configPanel == null) {
			setupConfigPanel(clearSettings);
			setupAccountSelector();
			zeroBalCheckbox = new JCheckBox(
					mdGUI.getStr("show_zero_bal_accts"), false);
			_asofField = new JDateField(_dateFormat);
			int y = 0;
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")),
					GridC.getc(1, y).label());
			configPanel.add(_asofField, GridC.getc(2, y++).field());
			configPanel.add(zeroBalCheckbox, GridC.getc(2, y++).field());
			_accountList.layoutComponentUI();
			configPanel.add(_accountList.getView(),
					GridC.getc(2, y).field().wxy(1, 1).fillboth());
		}
		return configPanel;
	}

	public boolean isDefaultLandscape() {
		return true;
	}

	/**
	 * getConfigPanel runs first so that the fields assigned below exist. The stored value "today"
	 * keeps a saved report relative, so reopening it uses the current stripped date instead of the
	 * date it was saved on.
	 */
	public void setParameters(SyncRecord settings) {
		boolean clear = checkForResetSignal(settings);
		getConfigPanel(clear);
		SyncRecord newSettings = checkForDefaultSettings(settings, clear);
		String dateStr = newSettings.getStr("as_of", "today");
		if ("today".equals(dateStr)) {
			_asofField.setDateInt(Util.getStrippedDateInt());
		} else {
			_asofField.setDateInt(MDURLUtil.getDate(newSettings, "as_of",
					_asofField.getDateInt()));
		}
		zeroBalCheckbox.setSelected(newSettings.getBoolean(
				"inc_zero_balances", false));
		// The account selection is changed only when the settings carry an "accounts" entry;
		// otherwise the list keeps whatever selection it already has.
		if (newSettings.containsKey("accounts"))
			GraphReportUtil.selectIndices(book,
					newSettings.getStr("accounts", ""), _accountList);
	}

	/**
	 * The filter admits only investment and security accounts. The full account list is built from
	 * the filter and then handed back to it, so the filter needs both calls before the select list
	 * uses it.
	 */
	private void setupAccountSelector() {
		AccountFilter filter = new AccountFilter("all_securities");
		filter.addAllowedType(Account.AccountType.INVESTMENT);
		filter.addAllowedType(Account.AccountType.SECURITY);
		FullAccountList fullAcctList = new FullAccountList(book, filter, true);
		filter.setFullList(fullAcctList);
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(filter);
		_accountList.setAutoSelectChildAccounts(true);
	}

	/**
	 * Returns null after an error message, or suppresses the message, when no rows were produced.
	 * The settings are stored only when a report is returned.
	 */
	public Object generate() {
		SyncRecord settings = new SyncRecord();
		AccountFilter filter = _accountList.getAccountFilter();
		settings.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		boolean includeZeroBalances = zeroBalCheckbox.isSelected();
		settings.put("inc_zero_balances", includeZeroBalances);
		// Eleven columns; the label, alignment, colour, total and style arrays built below all use
		// this same order of 11 entries.
		Report rpt = new Report(
				new String[] { mdGUI.getStr("sec"),
						mdGUI.getStr("table_column_ticker"),
						mdGUI.getStr("table_column_shares"),
						mdGUI.getStr("table_column_price"),
						mdGUI.getStr("table_column_cost_basis"),
						mdGUI.getStr("table_column_gains"),
						mdGUI.getStr("table_column_balance"),
						mdGUI.getStr("table_column_roi_1yr"),
						mdGUI.getStr("table_column_roi_3yr"),
						mdGUI.getStr("table_column_roi_5yr"),
						mdGUI.getStr("table_column_roi_all"), });

		rpt.setTitle(getName());
		rpt.setSubTitle(UiUtil.getLabelText(mdGUI, "as_of") + _asofField.getText());
		loadSettingsFromPreferences();
		int asofDate = _asofField.getDateInt();
		// Saving "today" instead of the numeric date lets setParameters restore a report that
		// follows the current date.
		if (asofDate == Util.getStrippedDateInt()) {
			settings.put("as_of", "today");
		} else {
			MDURLUtil.putDate(settings, "as_of", asofDate);
		}

		rpt.setColumnWeight(0, 15);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 5);
		rpt.setColumnWeight(3, 5);
		rpt.setColumnWeight(4, 5);
		rpt.setColumnWeight(5, 5);
		rpt.setColumnWeight(6, 5);
		rpt.setColumnWeight(7, 5);
		rpt.setColumnWeight(8, 5);
		rpt.setColumnWeight(9, 5);
		rpt.setColumnWeight(10, 5);
		setColumnWeightsFromWidths(rpt);

		// The grouping loop below relies on this sort keeping each investment account's splits,
		// and within that each security's, next to each other; if they were not adjacent, a
		// security would start a second row.
		List<AbstractTxn> txns = buildTransactionList(filter);
		// These hold the group being accumulated; a change from them is what triggers finishing
		// the previous security or account.
		Account lastAcct = null, lastSec = null;	// no accounts yet

		SecurityResults secResult = new SecurityResults();
		// Starts as the base currency and is reassigned to each investment account's currency when
		// its header is added; the grand total stays in the base currency.
		CurrencyType investCurr = book.getCurrencies().getBaseType();	// always initialized
		// Remains null until the first investment account is seen; addAcctTotalRow returns false
		// for null.
		TotalValues acctTotal = null;
		TotalValues grandTotal = new TotalValues(
				UiUtil.getLabelText(mdGUI, "total"), book.getRootAccount(),
                investCurr, 0);

        // Average-cost buy trackers for the current security; cleared each time a security is
        // finished.
        List<CapitalGainBuy> buyTxns = new ArrayList<>(); // always initialized
        // Lot records for the current lot-based security, passed to processLotBasedTxn and cleared
        // along with buyTxns.
        Hashtable<String, AvailableSharesTracker> buyLots = new Hashtable<String, AvailableSharesTracker>(); // always initialized
		// The same ROICashFlowEntry object is added to all three series, so the security, account
		// and grand total ROIs each see every qualifying cash flow once.
		List<ROICashFlowEntry> securityTimeSeries = new ArrayList<ROICashFlowEntry>(); // always initialized
		List<ROICashFlowEntry> accountTimeSeries =  new ArrayList<ROICashFlowEntry>(); // always initialized
		List<ROICashFlowEntry> totalTimeSeries = new ArrayList<ROICashFlowEntry>(); // always initialized
		for (AbstractTxn txn : txns) {
			// The parent transaction's account is the investment account; splits whose parent has
			// no account are skipped entirely.
			Account invstAcct = txn.getParentTxn().getAccount();
			if (invstAcct != null) {
				Account secAcct = txn.getAccount();
				if (secAcct.getAccountType() != Account.AccountType.SECURITY) {
					continue;
				}
				// Only splits are processed; a parent transaction landing in a security account is
				// logged and otherwise ignored.
				if (txn instanceof SplitTxn) {
		    		// A new investment account: finish the last security, then the last account,
		    		// and only then start the new header, so that rows appear in that order.
		    		if (!invstAcct.equals(lastAcct)) {
		    			// first txn for an account
		    			if (lastSec != null) {
		    				// finish last sec of last acct
		    				computeCostBasis(lastSec, secResult, acctTotal.total);
	    					// Only a security that produced a row moves the account's earliest
	    					// date; the account's value starts at Integer.MAX_VALUE, so the first
	    					// such security sets it.
	    					if (addSecurityRow(rpt, lastSec, asofDate,
	    							includeZeroBalances, securityTimeSeries,
									secResult)) {
	    						acctTotal.total.earliestDate = Math.min(
	    								acctTotal.total.earliestDate,
										secResult.earliestDate);
	    							// initially, acctTotal.total.earliestDate will be MAX_INT
	    						}
	    					// Per-security state is reset so that the next security's ROI and cost
	    					// tracking start empty.
	    					securityTimeSeries.clear();
	    					buyTxns.clear();
	    					buyLots.clear();
		    			}
		    			// lastAcct is null only before the first account, so no total row is
		    			// emitted then.
		    			if (lastAcct != null) {
	    					// finish last acct
	    					if (addAcctTotalRow(rpt, asofDate,
	    							includeZeroBalances, acctTotal,
									accountTimeSeries)) {
	    						grandTotal.addToTotal(acctTotal, asofDate);
	    					}
	    					accountTimeSeries.clear();
		    			}
	    				// Recorded before the header is added, so that a zero-balance account can
	    				// later remove its header and security rows down to this index.
	    				int originalRow = rpt.getRowCount();
		    			addAccountHeader(rpt, invstAcct);
	    				// investCurr is reassigned inside the argument list, so every later
	    				// conversion for this account's securities uses the account's currency.
	    				acctTotal = new TotalValues(UiUtil
	    						.getLabelText(mdGUI, "total")
	    						+ invstAcct.getAccountName(), invstAcct,
	    						investCurr = invstAcct.getCurrencyType(),
								originalRow);
	    				// Sets the account's share decimals to the maximum across its security
	    				// children; getBalances then takes the larger of this and each security's
	    				// own value.
	    				getMaxShareDecimals(invstAcct, acctTotal.total);
	    				secResult = new SecurityResults();
	    				// This must be set before getBalances, which inserts earliestDate into its
	    				// date list; because of the sort, this split is the security's first.
	    				secResult.earliestDate = txn.getDateInt();
	    				// now process the first sec
	    				getBalances(secAcct, asofDate, investCurr, secResult,
								acctTotal.total); // load current & historic balances
	    			} else {
	    				// more sec in the same acct
	    				if (!secAcct.equals(lastSec)) {
	    					// new sec in same acct
	    					if (lastSec != null) {
	    						// finish last security
	    						computeCostBasis(lastSec, secResult, acctTotal.total);
	    						if (addSecurityRow(rpt, lastSec, asofDate,
	    								includeZeroBalances, securityTimeSeries,
										secResult)) {
	    							acctTotal.total.earliestDate = Math.min(
	    									acctTotal.total.earliestDate,
											secResult.earliestDate);
	    							}
	    						securityTimeSeries.clear();
								buyTxns.clear();
								buyLots.clear();
	    					}
	    					// new sec
		    				secResult = new SecurityResults();
		    				// As with the first security of an account, the earliest date must be
		    				// in place before getBalances runs.
		    				secResult.earliestDate = txn.getDateInt();
		    				getBalances(secAcct, asofDate, investCurr, secResult,
									acctTotal.total); // load current & historic balances
		    			} // same sec, new split
	    			}
		    		SplitTxn stxn = (SplitTxn) txn;
		    		int dateOfTxn = stxn.getDateInt();
		    		// Splits after the as-of date still update lastAcct and lastSec, so a security
		    		// whose splits all come later still gets its row from the balances already
		    		// loaded.
		    		if (dateOfTxn > asofDate) {
		    			lastAcct = invstAcct;
		    			lastSec = secAcct;
		    			continue; // ignore stuff after the report ASOF date
		    		}
		    		// Under average cost, a split with a non-negative value is treated as a buy
		    		// and recorded, while a negative one is a sale that consumes the recorded
		    		// buys. Otherwise the split is run through lot processing against the
		    		// security's full transaction set.
		    		if (secAcct.getUsesAverageCost()) {
		    			if (stxn.getValue() >= 0) {
		    				buyTxns.add(InvestUtil.getBuyTracker(secAcct, secAcct.getCurrencyType(), investCurr, stxn));
		    			} else {
		    				InvestUtil.getCostBasisCapGain(secAcct, buyTxns, stxn);
		    			}
		    		} else {
			    		// lot-based method
		    			TxnSet acctTxns = book.getTransactionSet().getTransactionsForAccount(secAcct);
		    			InvestUtil.processLotBasedTxn(acctTxns, stxn, secAcct.getCurrencyType(), asofDate, buyLots);
		    		}
		    		// Only splits whose parent transaction type counts as a user cash flow enter
		    		// the ROI series.
		    		_fields.setFieldStatus(stxn.getParentTxn());
		    		if (InvestUtil.isUserCashFlow(_fields.txnType)) {
		    			ROICashFlowEntry timeSeriesEntry = new ROICashFlowEntry(
		    					stxn, _fields.txnType, investCurr, 0);
		    			securityTimeSeries.add(timeSeriesEntry);
		    			accountTimeSeries.add(timeSeriesEntry);
		    			totalTimeSeries.add(timeSeriesEntry);
		    		}
		    		lastAcct = invstAcct;
	    			lastSec = secAcct;
				} else {
					System.err.println("Error: encountered ParentTxn in security: " + txn);
				}
			}
    	}
		// The loop finishes groups only when the next one starts, so the final security and
		// account are finished here.
		if (lastSec != null) {
			// finish last sec of last acct
			computeCostBasis(lastSec, secResult, acctTotal.total);
			if (addSecurityRow(rpt, lastSec, asofDate,
					includeZeroBalances, securityTimeSeries,
					secResult)) {
				acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate,
						secResult.earliestDate);
			} 
		}
		// This also runs when nothing matched; acctTotal is then null and no row is added.
		if (addAcctTotalRow(rpt, asofDate,
					includeZeroBalances, acctTotal,
					accountTimeSeries)) {
			grandTotal.addToTotal(acctTotal, asofDate);
		}
		// A report with no rows gets no grand total row and is not stored.
		if (rpt.getRowCount() <= 0) {
			if (!_suppressMessageDialogs) {
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			}
			return null;
		} else {
			addTotalRow(rpt, asofDate, grandTotal, totalTimeSeries);
		}
		storeReportSettings(settings, rpt);
		return rpt;
	}

	/**
	 * Scans only direct children of the investment account and ignores any that are not security
	 * accounts.
	 */
	private void getMaxShareDecimals(Account invstAcct, SecurityResults total) {
		int securityCount = invstAcct.getSubAccountCount();
		for (int child = 0; child < securityCount; ++child) {
			Account childAcct = invstAcct.getSubAccount(child);
			if (childAcct.getAccountType() == Account.AccountType.SECURITY) {
				total.decimals = Math.max(total.decimals,
						childAcct.getCurrencyType().getDecimalPlaces());
			}
		}
	}

	/**
	 * Fetches share balances at five dates in one call: 5, 3 and 1 years before the as-of date,
	 * the as-of date itself, and the security's earliest date. Each balance is converted into
	 * investCurr at its own date and added into the account's totals. For example, if the earliest
	 * date falls between the 3-year and 1-year dates, insertEarliestDate returns 2, the array
	 * becomes 5y, 3y, earliest, 1y, as-of, and index1 and indexNow are each moved up by one.
	 */
	private static void getBalances(Account secAcct, int asofDate,
			CurrencyType investCurr, SecurityResults secResult,
			SecurityResults acctResult) {
		int dates[] = new int[5];
		int index5 = 0, index3 = 1, index1 = 2, indexNow = 3, indexAll;
		dates[index5] = Util.incrementDate(asofDate, -5, 0, 0);
		dates[index3] = Util.incrementDate(asofDate, -3, 0, 0);
		dates[index1] = Util.incrementDate(asofDate, -1, 0, 0);
		dates[indexNow] = asofDate;
		indexAll = insertEarliestDate(dates, secResult.earliestDate);
		if (indexAll == 0) {
			++index5;
			++index3;
			++index1;
			++indexNow;
		} else if (indexAll == 1) {
			++index3;
			++index1;
			++indexNow;
		} else if (indexAll == 2) {
			++index1;
			++indexNow;
		} else if (indexAll == 3) {
			++indexNow;
		}
		// The returned array is indexed like dates; a Long.MIN_VALUE entry leaves the matching
		// balance unset and adds nothing to the account.
		long shares[] = AccountUtil.getBalancesAsOfDates(secAcct.getBook(),
				secAcct, dates, false);
		CurrencyType secCurr = secAcct.getCurrencyType();
		secResult.decimals = Math.max(secCurr.getDecimalPlaces(),
				acctResult.decimals);
		secResult.shares = shares[indexNow];
		// determine the per unit share (price) as of the ASOF date
		double stockPrice = CurrencyUtil.getUserRate(secCurr, investCurr,
				asofDate);
		secResult.sharePrice = investCurr.getLongValue(stockPrice);
		if (shares[indexNow] != Long.MIN_VALUE) {
			secResult.balance = CurrencyTable.convertValue(shares[indexNow],
					secCurr, investCurr, dates[indexNow]);
			acctResult.balance = addBalance(acctResult.balance,
					secResult.balance);
		} else {
			secResult.balance = Long.MIN_VALUE;
		}
		if (shares[index1] != Long.MIN_VALUE) {
			secResult.balance1year = CurrencyTable.convertValue(
					shares[index1], secCurr, investCurr, dates[index1]);
			acctResult.balance1year = addBalance(acctResult.balance1year,
					secResult.balance1year);
		} else {
			secResult.balance1year = Long.MIN_VALUE;
		}
		if (shares[index3] != Long.MIN_VALUE) {
			secResult.balance3year = CurrencyTable.convertValue(
					shares[index3], secCurr, investCurr, dates[index3]);
			acctResult.balance3year = addBalance(acctResult.balance3year,
					secResult.balance3year);
		} else {
			secResult.balance3year = Long.MIN_VALUE;
		}
		if (shares[index5] != Long.MIN_VALUE) {
			secResult.balance5year = CurrencyTable.convertValue(
					shares[index5], secCurr, investCurr, dates[index5]);
			acctResult.balance5year = addBalance(acctResult.balance5year,
					secResult.balance5year);
		} else {
			secResult.balance5year = Long.MIN_VALUE;
		}
		if (shares[indexAll] != Long.MIN_VALUE) {
			secResult.balanceEarly = CurrencyTable.convertValue(
					shares[indexAll], secCurr, investCurr, dates[indexAll]);
			acctResult.balanceEarly = addBalance(acctResult.balanceEarly,
					secResult.balanceEarly);
		} else {
			secResult.balanceEarly = Long.MIN_VALUE;
		}
	}

	/**
	 * Keeps the array ascending, given that slots 0 to 3 are already ascending. The new date goes
	 * before the first date it is less than or equal to, and later dates shift right. For example,
	 * an earliest date equal to the as-of date lands in slot 3 and pushes the as-of date to slot
	 * 4. A date after all four is written to slot 4, and 4 is returned.
	 */
	private static int insertEarliestDate(int[] dates, int earliestDate) {
		if (earliestDate <= dates[0]) {
			for (int index = 4; index >= 1; --index) {
				dates[index] = dates[index - 1];
			}
			dates[0] = earliestDate;
			return 0;
		} else if (earliestDate <= dates[1]) {
			for (int index = 4; index >= 2; --index) {
				dates[index] = dates[index - 1];
			}
			dates[1] = earliestDate;
			return 1;
		} else if (earliestDate <= dates[2]) {
			for (int index = 4; index >= 3; --index) {
				dates[index] = dates[index - 1];
			}
			dates[2] = earliestDate;
			return 2;
		} else if (earliestDate <= dates[3]) {
			for (int index = 4; index >= 4; --index) {
				dates[index] = dates[index - 1];
			}
			dates[3] = earliestDate;
			return 3;
		} else {
			// put the earliest date in last place
			dates[4] = earliestDate;
			return 4;
		}
	}

	/**
	 * Skipped when the balance or share count is missing. Gain is the current balance minus the
	 * account's cost basis; for example, a balance of 1500 against a cost basis of 1200 records
	 * 300, which is also added to the account's gains.
	 */
	private static void computeCostBasis(Account secAcct,
			SecurityResults secResult, SecurityResults acctResult) {
		if (secResult.balance != Long.MIN_VALUE
				&& secResult.shares != Long.MIN_VALUE) {
			long costBasis = InvestUtil.getCostBasis(secAcct);
			secResult.costBasis = costBasis;
			acctResult.costBasis += costBasis;
			long gainThisSale = secResult.balance - costBasis;
			secResult.gains = gainThisSale;
			acctResult.gains += gainThisSale;
		}
	}

	/**
	 * @param filter
	 * @return all txns in this filtered list
	 */
	private List<AbstractTxn> buildTransactionList(AccountFilter filter) {
		List<AbstractTxn> txns = new ArrayList<AbstractTxn>();

		// build a list of all txns that we care about
		TransactionSet tset = book.getTransactionSet();
		// The transaction set's lock is held for the whole iteration; the sort happens after the
		// lock is released, on the private copy.
		synchronized (tset) {
			for (AbstractTxn txn : tset.iterableTxns()) {
				if (txn.getAccount().getAccountType() == Account.AccountType.SECURITY) {
					if (filter.filter(txn.getAccount())) {
						txns.add(txn);
					}
				}
			}
		}

		// and sort them
		Comparator<AbstractTxn> comparator = new CapitalGainsReport.TxnSortComparator();
		Collections.sort(txns, comparator);
		return txns;
	}

	/**
	 * The first two text columns get one alignment code and the nine numeric columns another,
	 * matching the 11 report columns.
	 */
	private byte[] getDefaultAlignment() {
		return (new byte[] { 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2 });
	}

	/**
	 * The grand total's ROI uses every user cash flow gathered across all accounts, in the base
	 * currency; shares, price and ticker are left blank.
	 */
	private void addTotalRow(Report rpt, int asofDate,
			TotalValues grandTotal, List<ROICashFlowEntry> timeSeries) {
		if (grandTotal == null) {
			return;
		}
		CurrencyType baseCurr = grandTotal._toCurr;
		postProcessResults(baseCurr, asofDate, grandTotal.total.earliestDate,
				timeSeries, grandTotal.total);
		RecordRow row = new RecordRow();
		row.total = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		row.labels = new String[] { grandTotal.label, null, null, null,
				baseCurr.formatFancy(grandTotal.total.costBasis, dec),
				baseCurr.formatFancy(grandTotal.total.gains, dec),
				GraphReportUtil.formatBalance(grandTotal.total.balance,
						baseCurr, dec, true),
				GraphReportUtil.formatROI(mdGUI, dec,
						grandTotal.total.roi1year),
				GraphReportUtil.formatROI(mdGUI, dec,
						grandTotal.total.roi3year),
				GraphReportUtil.formatROI(mdGUI, dec,
						grandTotal.total.roi5year),
				GraphReportUtil.formatROI(mdGUI, dec,
						grandTotal.total.roiAll), };
		row.align = getDefaultAlignment();
		row.style = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		row.color = getColumnColors(grandTotal.total);
		rpt.addRow(row);
		rpt.addRow(RecordRow.BLANK_ROW);
	}

	/**
	 * Value columns with a negative value get the second colour code. A NaN ROI compares false
	 * with zero, so it keeps the first.
	 */
	private byte[] getColumnColors(SecurityResults total) {
		byte black = 1, red = 2;
		return new byte[] { black,
				black,
				(byte) (total.shares < 0 ? red : black),
				(byte) (total.sharePrice < 0 ? red : black),
				(byte) (total.costBasis < 0 ? red : black),
				(byte) (total.gains < 0 ? red : black),
				(byte) (total.balance < 0 ? red : black),
				(byte) (total.roi1year < 0 ? red : black),
				(byte) (total.roi3year < 0 ? red : black),
				(byte) (total.roi5year < 0 ? red : black),
				(byte) (total.roiAll < 0 ? red : black), };
	}

	/**
	 * A header row carries only the account name, but its reference lets the row link back to the
	 * account.
	 */
	private void addAccountHeader(Report rpt, Account acct) {
		// Create a row for the start of a new account
		RecordRow row = new RecordRow();
		row.labels = new String[] { acct.getAccountName(), };
		row.style = new byte[] { 2, };
		row.setReference(acct);
		rpt.addRow(row);
	}

	/**
	 * Returns false, adding nothing to the grand total, when acctTotal is null or the account is
	 * skipped. The zero test covers securities plus cash. For example, with _initialRow 4 and rows
	 * 4 to 6 holding the header and two securities, rows 6, 5 and 4 are removed.
	 */
	private boolean addAcctTotalRow(Report rpt, int asofDate,
			boolean includeZeroBals, TotalValues acctTotal,
			List<ROICashFlowEntry> timeSeries) {
		if (acctTotal == null) {
			return false;
		}
		long cashBalance = AccountUtil.getBalanceAsOfDate(book,
				acctTotal.account, asofDate);
		if (!includeZeroBals && (acctTotal.total.balance + cashBalance) == 0) {
			// skip account, nothing to report
			// remove previous rows
			while (rpt.getRowCount() > acctTotal._initialRow) {
				rpt.removeRow(rpt.getRowCount() - 1);
			}
			return false;
		}
		// Cash is added before ROI is computed, so the account's ending value includes it.
		acctTotal.total.balance = addBalance(acctTotal.total.balance,
				cashBalance);
		// Cash enters cost basis at its full value, which leaves the account's gains unchanged by
		// it.
		acctTotal.total.costBasis += cashBalance;
		CurrencyType investCurr = acctTotal._toCurr;
		postProcessResults(investCurr, asofDate, acctTotal.total.earliestDate,
				timeSeries, acctTotal.total);
		addAcctCashRow(rpt, cashBalance, acctTotal);
		RecordRow row = new RecordRow();
		row.total = new byte[] { 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		row.labels = new String[] { acctTotal.label, null, null, null,
				GraphReportUtil.formatBalance(acctTotal.total.costBasis,
						investCurr, dec, true),
				GraphReportUtil.formatBalance(acctTotal.total.gains,
						investCurr, dec, true),
				GraphReportUtil.formatBalance(acctTotal.total.balance,
						investCurr, dec, true),
				GraphReportUtil.formatROI(mdGUI, dec,
						acctTotal.total.roi1year),
				GraphReportUtil.formatROI(mdGUI, dec,
						acctTotal.total.roi3year),
				GraphReportUtil.formatROI(mdGUI, dec,
						acctTotal.total.roi5year),
				GraphReportUtil.formatROI(mdGUI, dec, acctTotal.total.roiAll), };
		row.align = getDefaultAlignment();
		row.color = getColumnColors(acctTotal.total);
		row.setReference(acctTotal.account);
		rpt.addRow(row);
		rpt.addRow(RecordRow.BLANK_ROW);
		return true;
	}

	/**
	 * Shows cash as both cost basis and balance with a zero gain, consistent with how
	 * addAcctTotalRow adds it.
	 */
	private void addAcctCashRow(Report rpt, long cashBalance,
			TotalValues acctTotal) {
		if (cashBalance == 0) {
			return;	// no balance - don't show any row
		}
		RecordRow row = new RecordRow();
		row.labels = new String[] { "   " + mdGUI.getStr("cash"),
				acctTotal._toCurr.getIDString(), null, null,
				acctTotal._toCurr.formatSemiFancy(cashBalance, dec),
				acctTotal._toCurr.formatSemiFancy(0, dec), 
				acctTotal._toCurr.formatSemiFancy(cashBalance, dec), null,
				null, null, null, };
		row.align = getDefaultAlignment();
		row.color = new byte[] { 1,
				1,
				1,
				1,
				(byte) (cashBalance < 0 ? 2
						: 1),
				1,
				(byte) (cashBalance < 0 ? 2 : 1),
				1, 1, 1, 1, };
		row.setReference(acctTotal.account);
		rpt.addRow(row);
	}
	/**
	 * @param rpt
	 *            the report
	 * @param sec
	 *            the {@link Account} describing the security
	 * @param includeZeroBalances
	 *            if false, do not add the row if the balance is zero
	 * @param timeSeries
	 *            a {@link java.util.List} of {@link ROICashFlowEntry}
	 *            instances describing the transactions suitable to compute the
	 *            ROI
	 * @param results
	 *            a {@link SecurityResults} object containing computed values
	 *            for the security
	 * @return true if the row was added
	 */
	private boolean addSecurityRow(Report rpt, Account sec, int asofDate,
			boolean includeZeroBalances,
			List<ROICashFlowEntry> timeSeries,
			SecurityResults results) {
		// Only an exact zero is skipped; a balance still at Long.MIN_VALUE is not zero, so that
		// row is still added.
		if (!includeZeroBalances && results.balance == 0) {
			return false;
		}
		// Values are shown in the parent investment account's currency, the same one getBalances
		// converted into.
		CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
		CurrencyType secCurr = sec.getCurrencyType();

		postProcessResults(investCurr, asofDate, results.earliestDate,
				timeSeries, results);

		String shareDisplay = GraphReportUtil.formatShares(results.shares,
				results.decimals, secCurr, dec);
		RecordRow row = new RecordRow();
		row.labels = new String[] {
				sec.getIndentedName(),
				secCurr.getTickerSymbol(),
				shareDisplay,
				investCurr.formatSemiFancy(results.sharePrice, dec),
				investCurr.formatSemiFancy(results.costBasis, dec),
				investCurr.formatSemiFancy(results.gains, dec),
				GraphReportUtil.formatBalance(results.balance, investCurr, dec,
						false),
				GraphReportUtil.formatROI(mdGUI, dec, results.roi1year),
				GraphReportUtil.formatROI(mdGUI, dec, results.roi3year),
				GraphReportUtil.formatROI(mdGUI, dec, results.roi5year),
				GraphReportUtil.formatROI(mdGUI, dec, results.roiAll), };
		row.align = getDefaultAlignment();
		row.color = getColumnColors(results);
		row.setReference(sec);
		rpt.addRow(row);
		return true;
	}

	/**
	 * @param timeSeries
	 *            a {@link java.util.List} of {@link ROICashFlowEntry}
	 *            instances describing the transactions suitable to compute the
	 *            ROI
	 */
	private void postProcessResults(CurrencyType investCurr, int asofDate,
			int earliestDate, List<ROICashFlowEntry> timeSeries,
			SecurityResults results) {
		// Works on a copy of the list, so the caller's series stays intact, though the entries
		// inside it are shared.
		List<ROICashFlowEntry> computeList = new ArrayList<ROICashFlowEntry>(
				timeSeries);
		Collections.sort(computeList);
		int firstDate = earliestDate;
		if (computeList.size() > 0) {
			firstDate = computeList.get(0).getDateInt();
		}
		int startDate = InvestUtil.recomputeStartDate(computeList, firstDate);
		// The as-of balance is appended as a negated flow, acting as the closing value for every
		// period.
		computeList.add(new ROICashFlowEntry(asofDate, -results.balance,
				investCurr, startDate));
		// for the calculations here, the start date is set to the first
		// date of each analysis period
		startDate = firstDate;
		// Periods run longest first: all-time, then 5, 3 and 1 years. Each
		// computeROIForPreviousDate call drops entries on or before its start date and inserts an
		// opening-balance entry at index 0, so the list keeps shrinking from one period to the
		// next.
		if (results.balanceEarly == Long.MIN_VALUE) {
			results.roiAll = Double.NaN;
		} else {
			results.roiAll = computeROIForPreviousDate(investCurr, startDate,
					asofDate, results.balanceEarly, results.balance,
					computeList);
		}
		startDate = Util.incrementDate(asofDate, -5, 0, 0);
		// A period is left as NaN when its balance is missing or its start date falls before the
		// earliest date.
		if (results.balance5year == Long.MIN_VALUE || startDate < earliestDate) {
			results.roi5year = Double.NaN;
		} else {
			results.roi5year = computeROIForPreviousDate(investCurr, startDate,
					asofDate, results.balance5year, results.balance,
					computeList);
		}
		startDate = Util.incrementDate(asofDate, -3, 0, 0);
		if (results.balance3year == Long.MIN_VALUE || startDate < earliestDate) {
			results.roi3year = Double.NaN;
		} else {
			// Removes the opening-balance entry that the previous period inserted at index 0,
			// before this period inserts its own.
			computeList.remove(0);
			results.roi3year = computeROIForPreviousDate(investCurr, startDate,
					asofDate, results.balance3year, results.balance,
					computeList);
		}
		startDate = Util.incrementDate(asofDate, -1, 0, 0);
		if (results.balance1year == Long.MIN_VALUE || startDate < earliestDate) {
			results.roi1year = Double.NaN;
		} else {
			computeList.remove(0);
			results.roi1year = computeROIForPreviousDate(investCurr, startDate,
					asofDate, results.balance1year, results.balance,
					computeList);
		}
	}

	/**
	 * @return the Internal Rate of Return, from the date specified based on the
	 *         transactions included in <code>timeSeries</code>
	 */
	private static double computeROIForPreviousDate(CurrencyType investCurr,
			int startDate, int endDate, long startBalance, long endBalance,
			List<ROICashFlowEntry> timeSeries) {
		List<ROICashFlowEntry> itemsToRemove = new ArrayList<ROICashFlowEntry>();
		for (ROICashFlowEntry entry : timeSeries) {
			if (entry.getDateInt() <= startDate) {
				itemsToRemove.add(entry);
			}
		}
		timeSeries.removeAll(itemsToRemove);
		for (ROICashFlowEntry entry : timeSeries) {
			entry.setStartDate(startDate);
		}
		timeSeries.add(0, new ROICashFlowEntry(startDate, startBalance,
				investCurr, startDate));
		double seed = (endBalance - startBalance) < 0 ? -0.1 : 0.1;

		double rawRoi = InvestUtil.computeROI(timeSeries, seed);
		if (Double.isNaN(rawRoi)) {
			return rawRoi;
		}
		return GraphReportUtil.roundPercent(rawRoi);
	}

	/**
	 * Accumulates one investment account or the grand total. _initialRow is the report row count
	 * when the group began, which lets a skipped account remove its rows.
	 */
	private class TotalValues {

		final String label;
		final Account account;
		final SecurityResults total;
		private final CurrencyType _toCurr;
		private final int _initialRow;

		TotalValues(String label, Account account, CurrencyType toCurr,
				int initialRow) {
			this.label = label;
			this.total = new SecurityResults();
			this.account = account;
			this._toCurr = toCurr;
			this._initialRow = initialRow;
		}

		/**
		 * Every amount is converted at the as-of date rate, including the historical balances.
		 * Missing balances are skipped, while cost basis and gains are always added.
		 */
		void addToTotal(TotalValues subtotal, int asofDate) {
			CurrencyType fromCurr = subtotal._toCurr;
			SecurityResults amount = subtotal.total;
			if (amount.balance != Long.MIN_VALUE) {
				total.balance = addBalance(total.balance, CurrencyUtil
						.convertValue(amount.balance, fromCurr, this._toCurr,
								asofDate));
			}
			if (amount.balance1year != Long.MIN_VALUE) {
				total.balance1year = addBalance(total.balance1year,
						CurrencyUtil.convertValue(amount.balance1year,
								fromCurr, this._toCurr, asofDate));
			}
			if (amount.balance3year != Long.MIN_VALUE) {
				total.balance3year = addBalance(total.balance3year,
						CurrencyUtil.convertValue(amount.balance3year,
								fromCurr, this._toCurr, asofDate));
			}
			if (amount.balance5year != Long.MIN_VALUE) {
				total.balance5year = addBalance(total.balance5year,
						CurrencyUtil.convertValue(amount.balance5year,
								fromCurr, this._toCurr, asofDate));
			}
			if (amount.balanceEarly != Long.MIN_VALUE) {
				total.balanceEarly = addBalance(total.balanceEarly,
						CurrencyUtil.convertValue(amount.balanceEarly,
								fromCurr, this._toCurr, asofDate));
			}
			total.costBasis += CurrencyUtil.convertValue(amount.costBasis,
					fromCurr, this._toCurr, asofDate);
			total.gains += CurrencyUtil.convertValue(amount.gains, fromCurr,
					this._toCurr, asofDate);
			total.earliestDate = Math.min(total.earliestDate,
					subtotal.total.earliestDate);
		}
	}

	/**
	 * Treats Long.MIN_VALUE as empty: adding 500 to Long.MIN_VALUE gives 500, and adding 500 to
	 * 300 gives 800.
	 */
	private static long addBalance(long currentBalance, long amount) {
		if (currentBalance == Long.MIN_VALUE) {
			return amount;
		}
		return currentBalance + amount;
	}

	/**
	 * Balances start at Long.MIN_VALUE and ROIs at NaN to mean "not computed". earliestDate starts
	 * at Integer.MAX_VALUE so that the first Math.min takes a real date.
	 */
	private class SecurityResults {

		long shares;
		long sharePrice;
		long costBasis;
		long gains;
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
		// number of decimal places used when formatting share quantities
		int decimals;

		SecurityResults() {
		}
	}
}
