/*
 * Builds a net-worth time series from the book's transactions. The config panel collects a date
 * range, a grouping interval, a display currency and a set of asset and liability accounts, and
 * setParameters restores those choices from a saved SyncRecord. generate walks the transactions in
 * sorted order and keeps running balances in a tree of AmountObj nodes that mirrors the filtered
 * account hierarchy. At each interval cutoff it sums that tree in the chosen currency. The totals
 * become one series labelled with min, max and average, and the selections are written back into
 * the report spec. The widgets that generate reads are created by getConfigPanel, which
 * setParameters calls itself.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetWorthGraph extends GraphGenerator 
{
	private JComboBox currencyChoice = null;
	private AccountSelectList _accountList;
	private IntervalChooser intervalChoice;
	
	/////////////////////////////////////////////////////
	// Methods of GraphGenerator subclass
	
	public String getName() {
		return mdGUI.getStr("graph_net_worth");
	}
	/**
	 * Rebuilds the panel first when the settings carry a reset signal, so the saved values land on
	 * fresh widgets.
	 */
	public void setParameters(SyncRecord settings) {
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

		dateRanger.loadFromParameters(loadedSettings);
		if(loadedSettings.containsKey("group_by")) {
			intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
		}
		
		if (loadedSettings.containsKey("to_curr_id")) {
			CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
			// The current selection's ID is only a fallback for getStr. An ID that matches no
			// currency leaves the combo box unchanged.
			String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
			CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
			if (currencyType != null) {
				currencyChoice.setSelectedItem(currencyType);
			}
		}
		else {
			// The ticker-symbol key is consulted only when no to_curr_id is stored, and it is
			// resolved against the current book's currencies rather than ctable.
			if (loadedSettings.containsKey("currency")) {
				CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
				String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
				CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
				if (currencyType != null) {
					currencyChoice.setSelectedItem(currencyType);
				}
			}
		}
		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
		}
	}

	/**
	 * Builds the widgets once and returns the cached panel on later calls unless reset is true.
	 * The currency combo box is always created, even when its row is hidden because multi-currency
	 * is off, so generate can still read its default selection.
	 */
	synchronized protected JPanel getConfigPanel(boolean reset) {
		if (reset || configPanel == null) {
    		setupConfigPanel(reset);
	    	intervalChoice = new IntervalChooser(mdGUI, true, 2);
			CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
			currencyChoice = new JComboBox(currencyModel);

			setupAccountSelector();

			int y = 0;
			configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
			configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
			configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
			configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
	    	configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
	    	configPanel.add(intervalChoice, GridC.getc(2, y++).field());
			
	    	if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
		    	configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
				configPanel.add(currencyChoice, GridC.getc(2, y++).field());
	    	}
		    
			_accountList.layoutComponentUI();
			configPanel.add(_accountList.getView(),
				GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
			return configPanel;
		}
		return configPanel;
	}

	public Object generate() {
		SyncRecord config = new SyncRecord(); 

		loadSettingsFromPreferences();
		/*
		 * save what the user has selected on the screen in a preferences object.
		 */
		config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
		// ctype is also the target currency for every balance conversion further down.
		CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
		config.put("to_curr_id",  ctype.getIDString());
		
		String title = mdGUI.getStr("graph_net_worth");
		GraphDataSet.resetColors();

		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);
		
		int endDate = dateRange.getEndDateInt();
		int beginDate = dateRange.getStartDateInt();
		/*
		 * save all the transactions to a TxnSet
		 */
		TxnSet acctTxns = (TxnSet)book.getTransactionSet().getAllTxns();
		AccountUtil.sortTransactions(acctTxns, 7);

		/*
		 * filter the list of accounts we are interested in
		 */
		AccountFilter accountFilter = _accountList.getAccountFilter();
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

		/* We will store the [filtered] asset/liability transactions in graphTxns [this matters to the Net Worth graph]*/
		int			sz = acctTxns.getSize();
		TxnSet		  graphTxns	= new TxnSet();
		AbstractTxn	  txn = null;
		Account.AccountType  acctType = null;

		// Keeps only non-income, non-expense transactions dated up to the requested end. They
		// serve solely to find the earliest and latest dates for all-dates mode.
		for(int i=0;i	< sz;i++)
		{
			txn = acctTxns.getTxnAt(i);
			int txnDate = txn.getDateInt();
			if (txnDate > endDate) {
				continue;
			}
			
			acctType = txn.getAccount().getAccountType();

			if ((acctType != Account.AccountType.EXPENSE) && (acctType != Account.AccountType.INCOME))
			{
				graphTxns.addTxn(txn);
			}
		}
		int	  maxDate		= 0;
		int	  minDate		= 0;

		if (graphTxns.getSize() > 0)
		{
			// Takes the first and last entries as the min and max dates, which relies on the order
			// produced by the sort above. With no kept transactions, both dates stay 0.
			minDate = ((AbstractTxn)graphTxns.getTxnAt(0)).getDateInt();
			maxDate = ((AbstractTxn)graphTxns.getTxnAt((graphTxns.getSize()-1))).getDateInt();
		}

		// In all-dates mode the span of the kept transactions replaces the chosen range. The
		// filter above still used the originally chosen end date.
		if (dateRanger.getAllDatesSelected()) {
			beginDate = minDate;
			endDate = maxDate;
		}

		/* see how fine-grained the user wants the graph, then
		 * generate and populate dates.
		 */
		TimeInterval interval = intervalChoice.getSelectedInterval();

		int firstInterval = getIntervalStart(beginDate, interval);
		int lastInterval = getIntervalEnd(endDate, interval);
		int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
		int[] intervals = getIntervalPoints(numIntervals, firstInterval, interval);
	       
		// Fewer than two points gives nothing to draw, so the method shows an error unless dialogs
		// are suppressed and returns null.
		if (intervals.length < 2) {
			  if (!_suppressMessageDialogs) {
				  mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
			  }
			  return null;
		}

		long[] totals = new long[numIntervals];

		HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();

		// The root node is always built. Below it, an account that fails the filter drops its
		// whole subtree, even children that would pass. Transactions on accounts missing from
		// acctTable are ignored.
		AmountObj rootAmt = getAccountStructure(book.getRootAccount(), accountFilter, acctTable);
		TxnSet allTxns = book.getTransactionSet().getAllTxns();
		AccountUtil.sortTransactions(allTxns, 0);

		int numTxns = allTxns.getSize();
		int currInterval = 0;

		for (int i=0; i<numTxns; i++) {
			AbstractTxn txn2 = allTxns.getTxn(i);
        	int txnDate = txn2.getDateInt();

        	if (txnDate > endDate) {
				break;
			}

			// Each intervals entry acts as an inclusive cutoff. With cutoffs 100 and 200, a
			// transaction dated 150 first closes interval 0 with the tree's total as of 100. It is
			// then applied toward interval 1.
			while ((currInterval < numIntervals) && (txnDate > intervals[currInterval])) {
				totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
				currInterval++;
			}

			// Stops once every interval has a total, because later transactions can no longer
			// affect any point.
			if (currInterval >= numIntervals) {
				break;
			}

			AmountObj amtObj = (AmountObj) acctTable.get(txn2.getAccount());
			if (amtObj != null) {
				amtObj.applyTxn(txn2, intervals[currInterval]);
			}
		}
		// Intervals still open after the transactions run out, or after the end date is passed,
		// get totals from the balances reached so far.
		while (currInterval < numIntervals) {
			totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
			currInterval++;
		}

		long minBalance = totals[0];
		long maxBalance = totals[0];
		long totalBal = 0;

		for (int i=0; i<numIntervals; i++) {
			long tmpVal = totals[i];

			totalBal += tmpVal;
			if(tmpVal < minBalance) {
				minBalance = tmpVal;
			}
			if(tmpVal > maxBalance) {
				maxBalance = tmpVal;
			}
		}

		/*
		 * put together the info strings for the min, max, and avg
		 */
		String minBalStr = mdGUI.getStr("graph_min") + " " + ctype.formatSemiFancy(minBalance, dec);
		String maxBalStr = mdGUI.getStr("graph_max") + " " + ctype.formatSemiFancy(maxBalance, dec);
		// The average uses integer division of the long sum, so fractions of the smallest unit are
		// truncated.
		String avgBalStr = mdGUI.getStr("graph_avg") + " " + ctype.formatSemiFancy(totalBal/numIntervals, dec);

		/*
		 * populate the graph data
		 */
		GraphSet graphData = new GraphSet(title);
		graphData.addTimeSeries(mdGUI.getStr("graph_net_worth"), new String[] { minBalStr, maxBalStr, avgBalStr }, ctype, null);

		for(int j=0;j<numIntervals;j++) {
			graphData.addTimeData(getIntervalObj(interval, intervals[j]), totals[j]);
		}	

		if (_isDefaultSettings) {
			saveToDefaultSettings(config);
		}
		// A memorized copy of the report spec receives the new parameters and replaces the current
		// info, and the same config goes to the graph data.
		ReportSpec newInfo = getInfo().getMemorizedCopy();
		newInfo.setReportParameters(config);
		setInfo(newInfo);
		graphData.setSettings(config);
		return graphData;
	}

	/**
	 * Assumes the account list exists, which happens only once the config panel has been built.
	 */
	public void goneAway() {
		super.goneAway();
		_accountList.cleanUp();
	}

	/**
	 * Lists accounts of asset- and liability-like types, excludes inactive accounts, and
	 * auto-selects child accounts when a parent is picked.
	 */
	private void setupAccountSelector()
	{
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.AccountType.ASSET);
		accountFilter.addAllowedType(Account.AccountType.BANK);
		accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
		accountFilter.addAllowedType(Account.AccountType.BANK);
		accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
		accountFilter.addAllowedType(Account.AccountType.LIABILITY);
		accountFilter.addAllowedType(Account.AccountType.LOAN);
		accountFilter.addAllowedType(Account.AccountType.SECURITY);
		accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);
		FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
		_accountList.setAutoSelectChildAccounts(true);
	}

	/**
	 * Recursively sums a node and all its descendants as of date. A node's own balance counts only
	 * if its dateOfAmt is not after date. That balance is split-adjusted from dateOfAmt to date
	 * and then converted from the account's currency to curr at date. For example, a node holding
	 * 500 with children at 200 and -50, all in curr with no splits, yields 650.
	 */
	private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
		long amt = 0;

		if (amtObj.dateOfAmt <= date) {
			amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, date);
			amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
		}
		for (int i=amtObj.subAmts.size()-1; i>=0; i--) {
			amt += addAmounts(amtObj.subAmts.get(i), curr, date);
		}

		return amt;
	}

	/**
	 * Registers every visited account in acctTable so generate can find a transaction's node
	 * directly, and links each passing subaccount's node as a child.
	 */
	private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter, HashMap<Account, AmountObj> acctTable) {
		AmountObj amtObj = new AmountObj(acct);

		acctTable.put(acct, amtObj);

		for (int i=0; i<acct.getSubAccountCount(); i++) {
			Account subAcct = acct.getSubAccount(i);

			if (accountFilter.filter(subAcct)) {
				amtObj.addSubAmt(getAccountStructure(subAcct, accountFilter, acctTable));
			}
		}
		return amtObj;
	}

    /**
     * Running balance of one account, valid as of dateOfAmt. It starts at the account's start
     * balance dated at its creation date, so addAmounts skips an untouched account at cutoffs
     * before it was created.
     */
    private class AmountObj {

        Account							acct;
        long							amt;
        int								dateOfAmt;
        ArrayList<AmountObj>			subAmts;
		CurrencyType					curr;

        AmountObj(Account acct) {
	        this.amt				= 0;
	        this.dateOfAmt			= 0;
	        this.subAmts			= new ArrayList<AmountObj>();
	        this.acct				= acct;

			this.curr				= acct.getCurrencyType();
			this.amt				= acct.getStartBalance();
			this.dateOfAmt			= acct.getCreationDateInt();
        }

        /**
         * Rebases the held amount to asOfDate through split adjustment, then adds the transaction
         * value adjusted from its own date to asOfDate. For example, 10 held plus a transaction of
         * 5 gives 15 dated at the cutoff when no splits apply. Afterwards dateOfAmt equals the
         * current cutoff, so the node counts toward that interval's total.
         */
        void applyTxn(AbstractTxn txn, int asOfDate) {
			if (dateOfAmt != asOfDate) {
				amt = curr.adjustValueForSplitsInt(dateOfAmt, amt, asOfDate);
			}
			amt += curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue(), asOfDate);
			dateOfAmt = asOfDate;
        }

        void addSubAmt(AmountObj amtObj) {
        	subAmts.add(amtObj);
        }
	}
}
