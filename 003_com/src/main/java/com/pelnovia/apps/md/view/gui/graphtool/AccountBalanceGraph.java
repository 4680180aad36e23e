package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class to generate graphs of account balance.
 */
public class AccountBalanceGraph extends GraphGenerator {
	/** Account selector */
	private AccountSelector accountChoice = null;

	/** Choose interval over which to group values on the graph */
	private IntervalChooser intervalChoice;

	/** Checkbox for whether to include subaccounts */
	private JCheckBox includeSubAccountsCheckbox;

	/**
	 * Returns name for this graph type.
	 */
	public String getName() {
		return mdGUI.getStr("graph_account_balance");
	}

	/**
	 * Initializes panel with default values, etc.
	 *
	 * @param settings record containing settings
	 */
	public void setParameters( SyncRecord settings ) {
		// perform full config init, if necessary
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		settings = checkForDefaultSettings(settings, reset);

		dateRanger.loadFromParameters(settings);

		if ( settings.containsKey("group_by") ) {
			intervalChoice.selectFromParams(settings.getString("group_by", ""));
		}

		includeSubAccountsCheckbox.setSelected(settings.getBoolean("include_subaccounts", false));

		if( settings.containsKey("account") ) {
			String acctName = settings.getString( "account", "" );
			accountChoice.setSelectedAccountByName( acctName );
		}
	}

	/**
	 * Returns config panel for this generator
	 *
	 * @param reset true if panel should be reset, false otherwise
	 */
	protected synchronized JPanel getConfigPanel( boolean reset ) {
		if ( reset == false && configPanel != null ) {
			return configPanel;
		}

		setupConfigPanel(reset);

		accountChoice = new AccountSelector( mdGUI, book, new AcctFilter() {
			public boolean matches( Account acct ) {
				switch (acct.getAccountType()) {
					case BANK:
					case CREDIT_CARD:
					case LOAN:
					case LIABILITY:
					case ASSET:
					case SECURITY:
					case INVESTMENT:
						return true;
					default:
						return false;
				}
			}

			public String format( Account acct ) {
				return acct.getFullAccountName();
			}
		});
		accountChoice.setTypeable( false );
		accountChoice.selectDefaultAccount();

		intervalChoice = new IntervalChooser(mdGUI, true, 2);

		includeSubAccountsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), false);

		int y = 0;
		configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label() );
		configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field() );

		configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label() );
		configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field() );

		configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label() );
		configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field() );

		configPanel.add( new JLabel( UiUtil.getLabelText(mdGUI, "graph_account") ), GridC.getc(1, y).label() );
		configPanel.add( accountChoice, GridC.getc(2, y++).field() );

		configPanel.add(includeSubAccountsCheckbox, GridC.getc(2, y++).field());

		configPanel.add( new JLabel( UiUtil.getLabelText(mdGUI, "graph_groupby") ), GridC.getc(1, y).label() );
		configPanel.add(intervalChoice, GridC.getc(2, y++).field());

		configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(1));

		return configPanel;
	}

	/**
	 * Generates a dataset using the info specified.
	 * returns GraphSet object containing graph data.
	 */
	public Object generate() {
		SyncRecord config = new SyncRecord();

		config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

		boolean includeSubAccts = includeSubAccountsCheckbox.isSelected();
		config.put("include_subaccounts", includeSubAccts);

		// set up preferences early
		loadSettingsFromPreferences();

		// setup the account
		Account account = accountChoice.getSelectedAccount();
		config.put( "account", account );

		// pick colors
		GraphDataSet.resetColors();

		// write current date range
		dateRanger.storeToParameters(config);

		DateRange dateRange = dateRanger.getDateRange();
		int endDate = dateRange.getEndDateInt();
		int beginDate = dateRange.getStartDateInt();

		// First, we filter the transactions, and sort them by date
		TxnSet acctTxns = new TxnSet();
		TransactionSet txns = book.getTransactionSet();

		synchronized( txns ) {
			// Transactions from descendant accounts are collected even when subaccounts are
			// excluded; addTxnValue later drops any whose account has no entry in the value table.
			for (AbstractTxn txn : txns.iterableTxns()) {
				if (account.isAncestorOf(txn.getAccount())) {
					acctTxns.addTxn(txn);
				}
			}
		}
		// 7 selects ordering by date
		AccountUtil.sortTransactions(acctTxns, 7);

		// this is our initial account value, and one day prior to
		// the earliest date in the set of transactions (either
		// that or creation date, whichever is earlier)
		int initialDate = getInitialDate(account, acctTxns);

		// Now, we create a set of AccountValue objects, one for
		// each account, storing them in a hashtable
		Hashtable<Account, AccountValue> acctValTable = new Hashtable<Account, AccountValue>();

		// And also the initial account value object
		AccountValue acctVal =
			new AccountValue(account, initialDate, acctValTable, includeSubAccts);

		// prior to the start date, we simply total up the values
		int sz = acctTxns.getSize(), intIdx;
		for ( intIdx = 0; intIdx < sz; intIdx++ ) {
			AbstractTxn txn = acctTxns.getTxnAt( intIdx );

			int txnDate = txn.getDateInt();
			// A transaction dated exactly on beginDate is folded into the opening balance here, so
			// it is not in graphTxns and no per-day pass sees it.
			if ( txnDate > beginDate ) {
				break;
			}

			addTxnValue( acctValTable, txn );
		}

		// now we need to make a list of transactions in the date range
		TxnSet graphTxns = new TxnSet();
		// intIdx carries on from the first loop, so each transaction is used once, either in the
		// opening balance or in graphTxns.
		for( ; intIdx < sz; intIdx++ ) {
			AbstractTxn txn = acctTxns.getTxnAt( intIdx );

			int txnDate = txn.getDateInt();
			if ( txnDate > endDate ) {
				break;
			}
			graphTxns.addTxn( txn );
		}

		// Date of the last transaction in the range
		int maxDate = 0;

		// Minimum date
		int minDate = 0;

		// if we have transactions (between the selected dates)
		if ( graphTxns.getSize() > 0 ) {
			minDate = graphTxns.getTxnAt(0).getDateInt();
			maxDate = graphTxns.getTxnAt(graphTxns.getSize() - 1).getDateInt();
		}

		// when all dates are selected, graph from the first to the last
		// transaction in the range
		boolean addFirstTxn = false;

		// With all dates selected, the range shrinks to the first and last transactions in range,
		// or runs from initialDate to today when there are none. Dates here are yyyymmdd-style
		// ints where 0 means unset.
		if (dateRanger.getAllDatesSelected()) {
			addFirstTxn = true;
			// if we have transactions in the account
			if (minDate != 0) {
				beginDate = minDate;
			} else {
				beginDate = initialDate;
			}

			// if have transactions...
			if (maxDate != 0) {
				endDate = maxDate;
			} else {
				endDate = Util.getStrippedDateInt();
			}
		}

		// now that we have all the intervals, lets set up the grouping
		TimeInterval interval = intervalChoice.getSelectedInterval();
		int firstInterval = getIntervalStart(beginDate, interval);
		int lastInterval = getIntervalEnd(endDate, interval);
		int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);

		int[] intervals = getIntervalPoints(numIntervals, firstInterval, interval);

		// if intervals only has one entry, don't graph.
		if (intervals.length < 2) {
			if (!_suppressMessageDialogs) {
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
			}
			return null;
		}

		double[] yValues = new double[intervals.length];

		// set up the starting value as the balance before the very
		// first interval
		int txnIdx = 0;
		CurrencyType currency = account.getCurrencyType();
		yValues[0] = acctVal.getTotalValue(currency, intervals[0]);
		if (Main.DEBUG) {
			System.err.println("starting balance: " + yValues[0]);
		}
		long minDailyBal = 0, maxDailyBal = 0;
		long minAvgBal = 0, maxAvgBal = 0;
		boolean haveDailyBal = false, haveAvgBal = false;

		for (int i = 0; i < numIntervals; i++) {
			// This end-of-interval balance is replaced by the interval average at the end of the
			// pass, so the plotted value is an average, not a closing balance.
			yValues[i] = acctVal.getTotalValue(currency, intervals[i]);

			// total up all the transaction values for the dates in the
			// interval
			long dailyBalanceTotal = 0;
			int numDailyBalances = 0;

			// go over each day in the interval, and add up the account balances
			// on all those days
			int curDate = Util.incrementDate(i == 0 ? beginDate : intervals[i - 1]);

			// if we have a txn at the boundary, add it in, so we get the correct
			// balance at the start of each period
			if (addFirstTxn) {
				// The transactions on the first date in range sit on beginDate, which the day loop
				// starts past, so they are added here once before counting days. This only happens
				// when all dates are selected.
				AbstractTxn txn = graphTxns.getTxnAt(txnIdx);
				if (txn != null) {
					int firstDate = txn.getDateInt();
					while (txnIdx < graphTxns.getSize() &&
							(txn = graphTxns.getTxnAt(txnIdx)).getDateInt() == firstDate) {
						addTxnValue(acctValTable, txn);
						txnIdx++;
					}
					addFirstTxn = false;
				}
			}
			// The transaction loop below adds every transaction dated on or before curDate.
			// graphTxns is sorted and each day is checked in turn, so no transaction is skipped.
			while (curDate <= intervals[i]) {
				// add up the transactions for this date
				while (txnIdx < graphTxns.getSize()) {
					AbstractTxn txn = graphTxns.getTxnAt(txnIdx);
					if (txn.getDateInt() > curDate) {
						break;
					}
					addTxnValue(acctValTable, txn);
					txnIdx++;
				}

				// Now we've adjusted the accounts for this date, we track
				// side statistics (min, max).
				// This is out here to ensure we get the last day in the interval.
				long dailyBalance = acctVal.getTotalValue(currency,	curDate);
				if (!haveDailyBal) {
					minDailyBal = dailyBalance;
					maxDailyBal = dailyBalance;
					haveDailyBal = true;
				} else {
					minDailyBal = Math.min(minDailyBal, dailyBalance);
					maxDailyBal = Math.max(maxDailyBal, dailyBalance);
				}

				// Now update the total
				dailyBalanceTotal += dailyBalance;
				numDailyBalances++;

				// go on to the next date
				curDate = Util.incrementDate(curDate);
			}

			// calculate the average balance for this interval
			long avgBal = (numDailyBalances > 0)
				? Math.round((float) (dailyBalanceTotal) / (float) numDailyBalances)
			// no days in this period. Use the day *before* to reflect the last balance.
				: acctVal.getTotalValue(currency,
						Util.incrementDate(curDate, 0, 0, -1));

			// record those stats for min/max
			if (!haveAvgBal) {
				minAvgBal = avgBal;
				maxAvgBal = avgBal;
				haveAvgBal = true;
			} else {
				minAvgBal = Math.min(minAvgBal, avgBal);
				maxAvgBal = Math.max(maxAvgBal, avgBal);
			}
			yValues[i] = avgBal;
		}

		// add min and max
		String minBalStr = mdGUI.getStr("graph_min") + " " + currency.formatSemiFancy(minDailyBal, dec);
		String maxBalStr = mdGUI.getStr("graph_max") + " " + currency.formatSemiFancy(maxDailyBal, dec);

		// Now we can begin generating our dataset, start by assembly a GraphSet object
		GraphSet graphData =
			new GraphSet(mdGUI.getStr("graph_account_balance"));

		graphData.addTimeSeries(account.getFullAccountName(),
				new String[] {minBalStr, maxBalStr, ""},
				currency, null);

		// graph the intervals
		for (int i = 0; i < numIntervals; i++) {
			graphData.addTimeData(getIntervalObj(interval, intervals[i]), yValues[i]);
		}

		// Settings are saved only after a successful run; the early null return above skips saving
		// them.
		if(_isDefaultSettings) {
			saveToDefaultSettings(config);
		}

		ReportSpec newInfo = getInfo().getMemorizedCopy();
		newInfo.setReportParameters(config);
		setInfo(newInfo);

		graphData.setSettings(config);

		return graphData;
	}

	/**
	 * Look at the given account and determine when to start
	 * the graph from.  This will be the earlier of the creation
	 * date and the day before the first transaction; if no
	 * creation date is set, the day before the first transaction.
	 */
	private int getInitialDate( Account account, TxnSet acctTxns ) {
		// If there are no transactions, the creation date is returned as is, even when it is 0.
		int createDate = account.getCreationDateInt();
		int firstTxnDate;
		if ( acctTxns.getSize() > 0 ) {
			// Example: a first transaction on 20240301 gives 20240229, so the opening balance is
			// valid before any transaction.
			firstTxnDate =
				Util.incrementDate( acctTxns.getTxn(0).getDateInt(), 0, 0, -1 );

			if ( account.getCreationDate() == 0 ) {
				createDate = firstTxnDate;
			}
		} else {
			firstTxnDate = Integer.MAX_VALUE;
		}
		return Math.min( createDate, firstTxnDate );
	}

	public void goneAway() {
		if ( accountChoice != null ) {
			accountChoice.goneAway();
		}
		super.goneAway();
	}

	/**
	 addTxnValue(Hashtable acctTable, AbstractTxn txn)
	 adds the value of the given transaction into the
	 AccountValue for the transaction's account.
	 */
	private static void addTxnValue( Hashtable<Account, AccountValue> acctTable, AbstractTxn txn ) {
		// Transactions for accounts not in the table, such as subaccounts when they are excluded,
		// are skipped without error.
		AccountValue val = acctTable.get( txn.getAccount() );
		if ( val != null ) {
			val.addTxnValue( txn );
		}
	}

	/**
	 * Encapsulate the account balance value for a single account
	 */
	private class AccountValue {

		/** Underlying account */
		Account acct;

		/** Date from which account value is valid */
		int initialDate;

		/** An array of child accounts (may be empty) */
		AccountValue[] subAccounts;

		/** Account balance */
		long value;

		/**
		 * Creates a new AccountValue instance and adds it to the set of
		 * AccountValues stored in the given Hashtable.
		 *
		 * @param		acct 				Account whose value this class represents
		 * @param  	initialDate	Date from which account value is valid
		 * @param 	acctTable		Table in which this value and those of any
		 *									child accounts are stored
		 * @param 	recursive		true to include the child accounts
		 */
		AccountValue( Account acct, int initialDate, Hashtable<Account, AccountValue> acctTable, boolean recursive ) {
			this.acct = acct;
			this.initialDate = initialDate;

			value = acct.getStartBalance();
			// The start balance is scaled for splits as of initialDate so it is in the same units
			// as split-adjusted transaction values.
			value = acct.getCurrencyType().adjustValueForSplitsInt(initialDate, value);

			if (recursive) {
				// look for accounts with this account as their parent, and add them
				int len = acct.getSubAccountCount();
				// The tree is built in full, so each descendant reports its own balance and the
				// parent sums them in getTotalValue.
				subAccounts = new AccountValue[len];

				for ( int i = 0; i < len; i++ ) {
					subAccounts[i] = new AccountValue( acct.getSubAccount(i),	initialDate, acctTable, recursive );
				}
			} else {
				subAccounts = new AccountValue[0];
			}

			// remember this account too
			acctTable.put( acct, this );
		}

		/**
		 addTxnValue(AbstractTxn txn)
		 adds the value of a transaction to this account's balance.
		 */
		public void addTxnValue( AbstractTxn txn ) {
			// Each amount is adjusted for splits as of its own date before it is summed, so
			// balances stay comparable across splits.
			value += acct.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
		}

		/**
		 Returns the total value of the account in the currency
		 specified as of the given date, or in the account's
		 currency if none is given.
		 */
		long getTotalValue( CurrencyType curr, int date ) {
			CurrencyType acctCurr = acct.getCurrencyType();

			if( curr == null ) {
				curr = acctCurr;
			}

			double splitAdjustedPrice =
				CurrencyUtil.getSplitAdjustedRelativeUserPrice(acctCurr, curr, date);

			// Before initialDate this account's own balance counts as 0; subaccounts still apply
			// their own check below.
			long totalVal = (initialDate <= date ? value : 0);

			if( !acctCurr.equals( curr ) ) {
				// This converts the full value and ignores the initialDate check above.
				totalVal = curr.getLongValue( acctCurr.getDoubleValue(value) * splitAdjustedPrice );
			}

			// add on the values of all the subaccounts
			for ( int i = subAccounts.length - 1; i >= 0; i-- ) {
				totalVal += subAccounts[i].getTotalValue(curr, date);
			}

			return totalVal;
		}
	}
}
