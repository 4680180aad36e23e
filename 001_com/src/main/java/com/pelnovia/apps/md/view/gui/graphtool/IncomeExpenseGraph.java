/*
 * Builds the income-versus-expenses graph. A Swing config panel picks a date range, source
 * accounts, a grouping interval and a tag filter, and setParameters restores those choices from
 * saved parameters. generate walks every transaction in range and adds each category amount,
 * converted to one output currency, to an income or an expense total. The two totals become series
 * in a GraphSet, along with difference bars and pie slices, and the chosen settings are written
 * back to a SyncRecord kept with the report. getConfigPanel must run before setParameters or
 * generate touch the widgets, since it creates them.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IncomeExpenseGraph extends GraphGenerator {

	private AccountSelectCombo _sourceAcctSelector;
	private IntervalChooser intervalChoice;
	private TxnTagsField _tagsField;
	private JCheckBox _filterTagsCheckbox;
	private JCheckBox _show3dBox;

	/**
	 * The name of this specific graph type
	 */
	public String getName() {
		return mdGUI.strings().graph_income_expenses;
	}

	public void setParameters(SyncRecord params) {
		boolean reset = checkForResetSignal(params);
		// The widgets are built first, or rebuilt on reset, because every step below writes into
		// them.
		getConfigPanel(reset);
		SyncRecord d = checkForDefaultSettings(params, reset);
		dateRanger.loadFromParameters(d);
		if(d.containsKey("group_by"))
			intervalChoice.selectFromParams(d.getStr("group_by", ""));
		// The legacy "tags" key wins over "tags2" when present, and its ID string is turned into
		// tag strings for the field; generate removes "tags", so a config saved afterwards carries
		// only "tags2".
		String oldTagFilter = d.getString("tags", null);
		_filterTagsCheckbox.setSelected(oldTagFilter != null);
		if(oldTagFilter != null) {
			_tagsField.setSelectedTags(new LegacyTxnTags(this.book).getTagStringsForIDString(oldTagFilter));
		} else {
			List<String> tagFilter = d.getStringList("tags2");
			// An absent or empty "tags2" list leaves the tag filter unchecked.
			_filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
			_tagsField.setSelectedTags(tagFilter);
		}
		// The legacy "account" key is converted to the account-list form and takes precedence over
		// "source_accts".
		if(d.containsKey("account")) {
			String acctName = d.getStr("account", "");
			String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
			GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
		} else if(d.containsKey("source_accts")) {
			GraphReportUtil.selectIndices(book, d.getStr("source_accts", ""), _sourceAcctSelector, true);
		}
		// This runs after any selection made above and sets a freshly built source filter on the
		// selector.
		if(d.getBoolean("all_accounts", false)) {
			setupSourceAccountSelector();
		}
		_show3dBox.setSelected(d.getBoolean("show_3d", false));
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
		// The panel is built only when a reset is asked for or none exists yet, so repeated calls
		// reuse the same widgets; the method is synchronized so two callers cannot build it at
		// once.
		if(reset || configPanel == null) {
			setupConfigPanel(reset, true);

			setupSourceAccountSelector();

			intervalChoice = new IntervalChooser(mdGUI, true, 2);

			_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);

			_tagsField = new TxnTagsField(mdGUI, book);
			_show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);

			// y counts grid rows; the date ranger returns how many rows it used, so the later rows
			// start below it.
			int y = 0;
			y += dateRanger.addToPanel(configPanel, 1, y, true);
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
			configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
			configPanel.add(intervalChoice, GridC.getc(2, y++).field());
			configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
			configPanel.add(_tagsField, GridC.getc(2, y++).field());

			// The strut has vertical weight 1 and takes the spare height, keeping the rows above
			// at the top.
			configPanel.add(Box.createVerticalStrut(4), GridC.getc(2, y).wy(1));

			_filterTagsCheckbox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
				}
			});
		}
		return configPanel;
	}

	private void setupSourceAccountSelector() {
		AccountFilter sourceAccountFilter = buildSourceAccountFilter();
		if(_sourceAcctSelector == null) {
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		}
		_sourceAcctSelector.setAccountFilter(sourceAccountFilter);
	}


	// Source accounts include asset, bank, credit card, investment,
	// liability and loan accounts.
	private AccountFilter buildSourceAccountFilter() {
		AccountFilter af = new AccountFilter("all_accounts");
		af.addAllowedType(Account.AccountType.ASSET);
		af.addAllowedType(Account.AccountType.BANK);
		af.addAllowedType(Account.AccountType.CREDIT_CARD);
		af.addAllowedType(Account.AccountType.INVESTMENT);
		af.addAllowedType(Account.AccountType.LIABILITY);
		af.addAllowedType(Account.AccountType.LOAN);
		// build a filtered/sorted list of the user's accounts
		FullAccountList fal = new FullAccountList(this.book, af, true);
		af.setFullList(fal);
		return af;
	}

	/**
	 * Generate a graph set for the income/expense graph
	 */
	public Object generate() {
		// config gathers every setting used for this run; it is stored as the report parameters
		// and possibly as defaults, which lets setParameters restore them.
		SyncRecord config = new SyncRecord();
		config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
		super.loadSettingsFromPreferences();

		///////////////////////////////////////////////
		String title = mdGUI.getStr("graph_income_expenses");
		GraphDataSet.resetColors();

		// Are we filtering by transaction tags?
		boolean filterTags = _filterTagsCheckbox.isSelected();

		List<String> tags = _tagsField.getSelectedTags();
		if(filterTags) config.put("tags2", tags);
		// Dropping the legacy key stops setParameters from preferring it over "tags2" next time.
		config.remove("tags"); // always clean up config... now this has been converted from legacy

		DateRange dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);

		AccountFilter sourceAccounts = getSourceAccounts();

		// A null source filter means all accounts; only then is "all_accounts" stored instead of
		// an explicit account list.
		if(sourceAccounts != null)
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
		else
			config.put("all_accounts", true);

		AcctFilter accountFilter = (sourceAccounts == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAccounts.getAcctSearch());
		AcctFilter categoryFilter = AcctFilter.CATEGORY_FILTER;

		// The currency is chosen before the walk because every amount is converted into this one
		// currency.
		CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);

		boolean show3d = _show3dBox.isSelected();
		config.put("show_3d", show3d);

		Hashtable<String, GraphGenerator.AmountObj<String>> acctTable = new Hashtable<String, GraphGenerator.AmountObj<String>>();

		// Both totals are put in the table up front so addTxnToAcctData always finds its entry;
		// income is marked to be negated before graphing.
		acctTable.put("exp", new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense"));
		GraphGenerator.AmountObj<String> amtObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_income"), "income");
		amtObj.shouldNegate = true;
		acctTable.put("inc", amtObj);

		// The lock on the transaction set is held for the whole walk, so code using the same lock
		// cannot change the set mid-iteration.
		synchronized(this.book.getTransactionSet()) {
			// iterate thru every transaction in the data model looking for income/expense transactions
			TxnIterator iter = new TxnIterator(this.book.getTransactionSet());
			while(iter.hasNext()) {
				Txn txn = iter.next();
				int txnDate = txn.getDateInt();
				if(!dateRange.containsInt(txnDate)) continue;

				if(filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) continue;

				// A transaction counts only when the account of its other side (index 0) passes
				// the source filter and its own account passes the category filter.
				if(!accountFilter.matches(txn.getOtherTxn(0).getAccount())) continue;
				if(!categoryFilter.matches(txn.getAccount())) continue;

				// add the transaction's amount to the income or expense total
				addTxnToAcctData(txn, acctTable, baseCurrency);
			}
		}

		Vector<GraphGenerator.AmountObj<String>> dataSets = new Vector<GraphGenerator.AmountObj<String>>();
		GraphGenerator.AmountObj<String> incomeObj = acctTable.get("inc"), expenseObj = acctTable.get("exp");
		// only go on if we have some data
		if((incomeObj != null && incomeObj.txns.size() > 0) || (expenseObj != null && expenseObj.txns.size() > 0)) {
			// income data must be negated before graphing
			if(incomeObj == null) {
				incomeObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_income"), "income");
				incomeObj.shouldNegate = true;
			}
			// Income is added first and expenses second; the difference bars below are built only
			// when the graph set holds exactly two time series, otherwise they return 0.
			dataSets.addElement(incomeObj);

			if(expenseObj == null) {
				expenseObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense");
			}
			dataSets.addElement(expenseObj);

			GraphSet graphData = new GraphSet(title);

			boolean stacked = false, cumulative = false;
			super.fillBarGraphModel(graphData, dataSets, intervalChoice.getSelectedInterval(), baseCurrency, stacked, cumulative);
			// add bars for the difference in amounts. This will be an algebraic difference of income less expenses
			long total = graphData.makeDifferenceBarDataFromXYData();

			// This adds one pie slice per series by summing that series' values; its returned
			// total is not used here.
			graphData.makePieDataFromXYData(baseCurrency, dec);

			// The subtitle holds the formatted date range and, after the total label, the total
			// returned by the difference bars.
			StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
			sb.append("\n");
			sb.append(UiUtil.getLabelText(mdGUI, "report_total"));
			sb.append(baseCurrency.formatFancy(total, dec));
			graphData.setSubTitle(sb.toString());

			graphData.setShowIn3D(show3d);

			// Only a graph opened with default settings writes this run's choices back as the
			// defaults.
			if(_isDefaultSettings) saveToDefaultSettings(config);

			// A memorized copy of the report spec gets the new parameters and replaces the current
			// spec, so the settings stay with the report.
			ReportSpec newInfo = this.getInfo().getMemorizedCopy();
			newInfo.setReportParameters(config);
			this.setInfo(newInfo);

			graphData.setSettings(config);

			return graphData;

		}
		return null;
	}

	// add the transaction's converted amount to the income or expense total
	private void addTxnToAcctData(Txn txn, Hashtable<String, GraphGenerator.AmountObj<String>> acctTable, CurrencyType curr) {
		Account categoryAcct = txn.getAccount();
		GraphGenerator.AmountObj<String> amtObj;
		// Only INCOME categories go to the "inc" total; every other account type falls through to
		// "exp".
		switch(categoryAcct.getAccountType()) {
			case INCOME:
				amtObj = acctTable.get("inc");
				break;
			default:
				amtObj = acctTable.get("exp");
				break;
		}
		// The value is converted from the category's currency to the output currency at the
		// transaction date, then passed through adjustValueForSplitsInt for that same date before
		// it is added to the running total.
		long amt = curr.adjustValueForSplitsInt(txn.getDateInt(), CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
		amtObj.amount += amt;
		amtObj.addTxn(txn);
	}

	private AccountFilter getSourceAccounts() {
		AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
		// A selector covering all accounts is reported as null, which generate reads as no account
		// restriction and which selects the base currency.
		if(sourceAccountFilter.isAllAccounts()) {
			return null;
		} else {
			return sourceAccountFilter;
		}
	}

	private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
		CurrencyTable ctable = book.getCurrencies();
		// If reporting on all accounts, then always use the base currency
		if(sourceFilter == null) {
			return ctable.getBaseType();
		}
		// if all selected accounts share a currency, then use that currency
		CurrencyType candidateCurrency = null;
		// For example, accounts in USD and USD give USD, while USD then EUR returns the base
		// currency at the first mismatch; an empty list also falls back to the base currency.
		List<Account> sourceList = sourceFilter.buildIncludedAccountList(book);
		for(Account account : sourceList) {
			if(candidateCurrency == null) {
				candidateCurrency = account.getCurrencyType();
			} else if(!candidateCurrency.equals(account.getCurrencyType())) {
				return ctable.getBaseType();
			}
		}
		// if all accounts are the same then pick that currency, otherwise default
		// to the base type
		return (candidateCurrency == null ? ctable.getBaseType() : candidateCurrency);
	}

	public void goneAway() {
		// The selector exists only once the config panel or setParameters has built it, hence the
		// null check.
		if(_sourceAcctSelector != null)
			_sourceAcctSelector.cleanUp();
	}
}
