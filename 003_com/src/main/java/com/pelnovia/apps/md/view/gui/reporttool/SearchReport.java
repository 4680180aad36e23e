/*
 * Builds a transaction search report: a Swing config panel collects the search criteria and
 * display options, setParameters restores them from a SyncRecord, and generate runs an
 * AggregateTxnSearch, removes duplicate hits, sorts them and writes one row per transaction or
 * matching split into a Report, with an optional running balance. After the rows are written, a
 * subtotal engine chosen from the grouping index walks them and inserts subtotal rows. A grand
 * total is then appended, and each row's reference is swapped from a ReportRowItem wrapper to its
 * transaction. The memoOffset field, set early in generate, shifts every column after the
 * description and sizes every row, so the row builders depend on generate having set it first. The
 * settings keys that buildSearchQuery and generate write are the same ones setParameters reads
 * back.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.TagLogic;
import com.pelnovia.apps.md.view.gui.TxnAmountSearch;
import com.pelnovia.apps.md.view.gui.TxnClearedSearch;
import com.pelnovia.apps.md.view.gui.TxnDateSearch;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;
import com.pelnovia.apps.md.view.gui.TxnTagsSearch;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A report that searches and lists transactions matching a certain criteria
 *
 */
public class SearchReport extends ReportGenerator {
	/**
	 * Created on the first call to getConfigPanel and kept across resets, so the search criteria
	 * survive a panel rebuild; setParameters clears it with reset() instead of replacing it.
	 */
	protected TxnSearchConfigPanel _searchConfig = null;

	// Control Widgets
	protected JComboBox _subtotalByChoice;
	/**
	 * These checkboxes are created anew every time the panel is rebuilt, so code must read them
	 * through the fields rather than keep older references.
	 */
	protected JCheckBox _twoLineBox;
	protected JCheckBox _sameLineBox;
	protected JCheckBox _showSplitsBox;
	protected JCheckBox _incSubAcctsCheckbox;
	protected JCheckBox _fullPathBox;

	// Misc strings
	protected static String _splitLabel1, _splitLabel2;

	// Columns in this report
	protected int _descCol = 3, _amtCol = 7;

    /**
     * Shifts every column after the description by one when the memo gets its own column. Layout
     * without the memo column: 0 account, 1 date, 2 check number, 3 description, 4 category, 5
     * tags, 6 cleared, 7 amount, 8 running total. With it, the memo sits at 4 and the rest move
     * right, which is why the amount index is _amtCol + memoOffset while the description index
     * stays _descCol.
     */
    int memoOffset;			// 0 Or 1 depending on if memo in own col


	/* ####################################################################
	 * Public API for ReportGenerator
	 */

	@Override
	public String getName () {
		return mdGUI.getStr("report_txn_search");
	}

	/**
	 * Subclasses can set these three flags before the panel is built to hide the tag criteria, the
	 * show-splits box or the include-subaccounts box.
	 */
	protected boolean _showTagCtrls = true;		// can be overridden in class construction
	protected boolean _showSplitCtrl = true;
	protected boolean _showSubAccountCtrl = true;
	
	/**
	 * Construct and return a config panel for this report
	 */
	@Override
	protected synchronized JPanel getConfigPanel (boolean reset) {
		// The panel is built once and returned as is afterwards; only a reset request rebuilds it.
		if (!reset && configPanel != null)
			return configPanel;
		// Prepares configPanel, which the following add calls fill in grid order.
		setupConfigPanel(reset);
		// construct basic search panel
		if (_searchConfig == null)
			_searchConfig = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), false, _showTagCtrls);
		// y is the next free grid row; each control placed on its own row advances it.
		int y = 0;
		// The search criteria panel spans both grid columns at the top.
		configPanel.add(_searchConfig, GridC.getc(0, y++).colspan(2).field());

		// build checkboxes
		_twoLineBox = new JCheckBox(mdGUI.getStr("two_line_mode"));
		_sameLineBox = new JCheckBox(mdGUI.getStr("show_memo"));
		_showSplitsBox = new JCheckBox(mdGUI.getStr("show_splits"));
		_incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
		_fullPathBox = new JCheckBox(mdGUI.getStr("show_full_account_path"));

		// Lay out the controls
        configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()),
        				GridC.getc(0, y));
        // The combo box is rebuilt along with the checkboxes, so a selected grouping does not
        // survive a reset unless settings restore it.
        buildSubtotalChooser();
        // The strut in column 0 is as wide as the search panel's labels, so the options in column
        // 1 line up under the search fields.
        configPanel.add(_subtotalByChoice, GridC.getc(1, y++).field());
		configPanel.add(_sameLineBox, GridC.getc(1, y++).field());	
		configPanel.add(_twoLineBox, GridC.getc(1, y++).field());
		// A hidden control is still created and still read by generate; it simply keeps its
		// default state.
		if (_showSplitCtrl)
			configPanel.add(_showSplitsBox, GridC.getc(1, y++).field());
		if (_showSubAccountCtrl)
			configPanel.add(_incSubAcctsCheckbox, GridC.getc(1, y++).field());
		configPanel.add(_fullPathBox, GridC.getc(1, y++).field());
		
		// A trailing strut given the vertical weight takes up the leftover height, so the controls
		// above stay packed at the top.
		configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1.0f));
		return configPanel;
	}

	/**
	 * Default landscape orientation to true
	 */
	@Override
	public boolean isDefaultLandscape() {
		return true;
	}

	/**
	 * Initialize from settings stored in the given SyncRecord
	 */
	@Override
	public void setParameters (SyncRecord settings) {
		// getConfigPanel has to run before anything else here because every widget set below is
		// created by it.
		boolean reset = checkForResetSignal(settings);

		// Setup the widgets for this report
    	getConfigPanel(reset);

		// If we just created the config panel and settings came in via
		// proxy, we'll setup the GUI from those elements
    	SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
		
    	// Update the GUI so that means _something_
    	_searchConfig.reset();
		// An empty record means nothing was saved, so the only criterion applied is this year's
		// dates.
		if (loadedSettings.isEmpty()) {
			setDatesToThisYear();
		}
		else {
			// A missing or unknown combine value falls back to the INTERSECTION grouping.
			int combine = loadedSettings.getInt("combine", 0);
			AggregateTxnSearch.GroupingType grouping = AggregateTxnSearch.GroupingType.fromInt(combine, AggregateTxnSearch.GroupingType.INTERSECTION);
			_searchConfig.setGroupingType(grouping);

			// The account is stored as its account number in text form; blank or non-numeric text
			// and numbers with no matching account are ignored, leaving the panel's account
			// unchanged.
			if (loadedSettings.containsKey("accounts")) {
				String strAcctId = loadedSettings.getStr("accounts", "");
				if (!StringUtils.isBlank(strAcctId)) try {
					int accountId = Integer.valueOf(strAcctId);
					Account account = book.getAccountByNum(accountId);
					if (account != null)
						_searchConfig.setAccount(account);
				}
				catch (NumberFormatException e1) {
				}
			}
			// The stored value is the raw combo index written by generate, so it only round-trips
			// while the combo keeps the item order built in buildSubtotalChooser.
			if (loadedSettings.containsKey("group_by"))
				_subtotalByChoice.setSelectedIndex(loadedSettings.getInt("group_by", 0));
			if (loadedSettings.containsKey("amount"))
				setAmountValues(loadedSettings.getStr("amount", ""));
			if (loadedSettings.containsKey("desc"))
				_searchConfig.setDescription(loadedSettings.getStr("desc", ""));
			loadDateRangeFromParameters(loadedSettings);
			if (loadedSettings.containsKey("cknum"))
				_searchConfig.setCheckNum(loadedSettings.getStr("cknum", ""));
			if (loadedSettings.containsKey("memo"))
				_searchConfig.setMemo(loadedSettings.getStr("memo", ""));
			if (loadedSettings.containsKey("cleared"))
				setClearedValues(loadedSettings.getStr("cleared", ""));
			// A tags key means the older ID-string format: LegacyTxnTags turns it into tag strings
			// first. Otherwise the tags2 list is used, and an absent or empty list leaves tags
			// unset.
			String oldTagFilter = loadedSettings.getString("tags", null);
			if (oldTagFilter != null) {
				// this is the case where someone has loaded a report config saved from an older version
				LegacyTxnTags legacyTxnTags = new LegacyTxnTags(book);
				List<String> convertedTags = legacyTxnTags.getTagStringsForIDString(oldTagFilter);
				setTagsValue(convertedTags, loadedSettings.getStr("taglogic", null));
			}
			else{
				// normal case using new syntax
				List<String> tagsKeywords2 = loadedSettings.getStringList("tags2");
				if( tagsKeywords2 != null && tagsKeywords2.size() > 0 ){
					setTagsValue(tagsKeywords2, loadedSettings.getStr("taglogic", null));
				}
			}
		}

		// Update the other checkboxes
		boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false);
		// Keys that are absent fall back to the user's preferences for two-line mode and full
		// account paths, and to unchecked for the memo and split options.
		_twoLineBox.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine));
		_sameLineBox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
		_showSplitsBox.setSelected(loadedSettings.getBoolean("show_splits", false));
		// With no saved value, the include-subaccounts box keeps its current state, which is
		// checked when the panel has just been built.
		if (loadedSettings.containsKey("include_subaccounts"))
			_incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
		boolean defaultFullPaths = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
		_fullPathBox.setSelected(loadedSettings.getBoolean("fullpath", defaultFullPaths));
	}

	/**
	 * Lets the search panel read its own date keys, then applies the date and useTaxDate keys on
	 * top; if any of them changed something, the date criterion is switched on so the restored
	 * range actually filters.
	 */
	private void loadDateRangeFromParameters (SyncRecord settings) {
        boolean changed = _searchConfig.loadDateRangeFromParameters(settings);

		// Force to custom
		if (settings.containsKey("date")) {
			// The date key holds a min|max pair of int dates and forces a custom range.
			setDateValues(settings.getStr("date", ""));
			changed = true;
		}

		if (settings.containsKey("useTaxDate")) {
			_searchConfig.setTaxDateOnly(settings.getBoolean("useTaxDate", false));
			changed = true;
		}

		// Without this, restored dates would be shown but not applied as a criterion.
		if (changed)
			_searchConfig.setDateCriterionSelected();
	}

    /**
     * Writes nothing when the date criterion is off, so a saved record with no date keys later
     * leaves the date criterion untouched.
     */
    public static void storeDateRangeToParameters(TxnSearchConfigPanel config, SyncRecord settings) {
        if (config.hasDateCriterion()) {
            config.storeDateRangeToParameters(settings);
            settings.put("useTaxDate", config.getTaxDateOnly());
        }
    }

	/**
	 * Executed the user's report selections and generates the requested
	 * report.
	 */
	@Override
	public Object generate() {
		// Create a record for the settings
		SyncRecord config = new SyncRecord();
		loadSettingsFromPreferences();

		// Get control settings
		int groupBy = _subtotalByChoice.getSelectedIndex();
		config.put("group_by", groupBy);
		boolean twoLines = _twoLineBox.isSelected();
		config.put("twolines", twoLines);
		// Two-line mode wins over a separate memo column: the memo moves to the second line, so
		// memoOffset stays 0. The checkbox's own state is still what gets saved, so it comes back
		// checked.
		boolean sameLineMemo = _sameLineBox.isSelected() && !twoLines;
		config.put("desc_memo_same_line", _sameLineBox.isSelected());
		boolean showSplits = _showSplitsBox.isSelected();
		config.put("show_splits", showSplits);
		boolean fullPath = _fullPathBox.isSelected();
		config.put("fullpath", fullPath);
		boolean includeTxnsInSubAccounts = _incSubAcctsCheckbox.isSelected();
		config.put("include_subaccounts", includeTxnsInSubAccounts);

		// Build the heading title strings
		String dateHeader = mdGUI.getStr("table_column_date");
		// In two-line mode each header gets a second line naming what the second row shows in that
		// column, or a blank line to keep the header heights equal.
		if (twoLines)
			dateHeader += "\n" + mdGUI.getStr("table_column_taxdate");
		String descHeader = mdGUI.getStr("table_column_description");
		if (twoLines)
			descHeader += "\n" + mdGUI.getStr("table_column_memo");
		String memoHeader = mdGUI.getStr("table_column_memo");
		String amtHeader = mdGUI.getStr("table_column_amount");
		if (twoLines)
			amtHeader += "\n" + mdGUI.getStr("table_column_rate");
		String acctHeader = mdGUI.getStr("table_column_account");
		if (twoLines)
			acctHeader += "\n ";
		String checkHeader = mdGUI.getStr("table_column_checknum");
		if (twoLines)
			checkHeader += "\n ";
		String catHeader = mdGUI.getStr("category");
		if (twoLines)
			catHeader += "\n" + mdGUI.getStr("notes");
		String tagHeader = mdGUI.getStr("table_column_tags");
		if (twoLines)
			tagHeader += "\n ";
		String clearedHeader = mdGUI.getStr("table_column_clearedchar");
		if (twoLines)
			clearedHeader += "\n ";
		String totalHeader = mdGUI.getStr("table_column_running_total");
		if (twoLines)
			totalHeader += "\n ";

		// A running balance column is only added for groupings 0 to 5 (none, day, week, month,
		// quarter, year) and only without a tag filter; for example, account grouping (6) never
		// gets it.
		boolean filterTags = _searchConfig.hasTagsCriterion();

		// Determine if we'll include a running balance column (only without tag filter and
		// when subtotalling by nothing or by date)
		boolean hasRunningBalance = !filterTags && groupBy >= 0 && groupBy <= 5;

		// This handles the additional column for the memos the user has opted to split out.
		memoOffset = sameLineMemo ? 1 : 0;

		// Build header strings
        ArrayList headerList = new ArrayList();
        // The header order here must match the label order in addTransaction and the alignment and
        // colour arrays, which all assume the account to running-total layout described at
        // memoOffset.
        headerList.add(acctHeader);
		headerList.add(dateHeader);
		headerList.add(checkHeader);
		headerList.add(descHeader);
		if (sameLineMemo)
			headerList.add(memoHeader);
		headerList.add(catHeader);
		headerList.add(tagHeader);
		headerList.add(clearedHeader);
		headerList.add(amtHeader);
		if (hasRunningBalance)
			headerList.add(totalHeader);
		String[] headerArray = new String[headerList.size()];				
		// The header count decides the report's column count, so it is 8 + memoOffset, or 9 +
		// memoOffset with a running balance.
		Report rpt = new Report((String[])headerList.toArray(headerArray));

		rpt.setTitle(getName());

		// Widen the description column
		rpt.setColumnWeight(0, 20);
		rpt.setColumnWeight(1, 10);
		rpt.setColumnWeight(2, 10);
		// Weights are set by index, so the memo column (4) is only weighted when it exists and
		// every later index is shifted by memoOffset.
		rpt.setColumnWeight(_descCol, 51);
		if (sameLineMemo)
			rpt.setColumnWeight(4, 51);
		// Category, tags, cleared and amount come after the memo, hence the offset.
		rpt.setColumnWeight(4 + memoOffset, 20);
		rpt.setColumnWeight(5 + memoOffset, 45);
		rpt.setColumnWeight(6 + memoOffset, 2);
		rpt.setColumnWeight(_amtCol + memoOffset, 10);
		if (hasRunningBalance)
			rpt.setColumnWeight(8 + memoOffset, 12);
		

		setColumnWeightsFromWidths(rpt);

		// Build and run the search, get the result set
		AggregateTxnSearch search = buildSearchQuery(config, includeTxnsInSubAccounts);
		// The split labels must be set before addTransaction runs, since it builds the category
		// text of multi-split rows as label1 + split count + label2.
		_splitLabel1 = mdGUI.getStr("split_label1");
		_splitLabel2 = mdGUI.getStr("split_label2");

		CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();
		CurrencyType baseCurr = book.getCurrencies().getBaseType();
		// The report uses the base currency for every total; amounts in other currencies are
		// converted per transaction date.
		SearchTxnList resultSet = new SearchTxnList(book, search);

		// An empty result shows a message unless dialogs are suppressed, and null is returned in
		// place of a report.
		if (resultSet.getRowCount() <= 0) {
			if (!_suppressMessageDialogs)
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			return null;
		}

		// In splits-only mode each matching split gets its own row; otherwise each parent
		// transaction appears once.
		boolean showSplitsOnly = getShowSplitsOnly(groupBy);

		// Roll through the search results, add relevant transactions to
		// the list.
		TxnSet reportSet = new TxnSet();
		// Hits are deduplicated by UUID, because several splits of one parent, or a parent and its
		// splits, can all match the search.
		Set<String> uniqueTxnIDs = new HashSet<String>();
		int minDate = Integer.MAX_VALUE;
		// minDate is only used as the starting balance date when no date criterion is set; it
		// follows the tax date when the search is tax-date only.
		for (AbstractTxn txn : resultSet.getAllTransactions()) {
			// A matching parent is expanded into its other transactions, walked from the last
			// index down; a matching non-parent hit is added as it is.
			if (showSplitsOnly) {
				if (txn instanceof ParentTxn) {
					for (int ii = txn.getOtherTxnCount() - 1; ii >= 0; ii--) {
						String key = txn.getOtherTxn(ii).getUUID();
						if (!uniqueTxnIDs.contains(key)) {
							reportSet.addTxn(txn.getOtherTxn(ii));
							uniqueTxnIDs.add(key);
						}
					}
				} else {
					String key = txn.getUUID();
					if (uniqueTxnIDs.contains(key))
						continue;
					reportSet.addTxn(txn);
					uniqueTxnIDs.add(key);
				}
			}
			else {
				// Outside splits-only mode a matching split is replaced by its parent, so a parent
				// with three matching splits still gives one row.
				if (txn instanceof ParentTxn) {
					String key = txn.getUUID();
					if (uniqueTxnIDs.contains(key))
						continue;
					reportSet.addTxn(txn);
					uniqueTxnIDs.add(key);
				}
				else {
					String key = txn.getParentTxn().getUUID();
					if (uniqueTxnIDs.contains(key))
						continue;
					reportSet.addTxn(txn.getParentTxn());
					uniqueTxnIDs.add(key);
				}
			}

			// Get the min date
			minDate = Math.min(minDate, (_searchConfig.getTaxDateOnly() ? txn.getTaxDateInt() : txn.getDateInt()));
		}

		
		// Sort the transaction list as appropriate.
		// Use tax date if specified
		if (groupBy == 6)
			AccountUtil.sortTransactions(reportSet, 5);
		else if (groupBy == 7)
			AccountUtil.sortTransactions(reportSet, 13);
		else if (groupBy == 8)
			AccountUtil.sortTransactions(reportSet, 2);
		else if (groupBy == 9)
			AccountUtil.sortTransactions(reportSet, 16);
		else {
			// Groupings 6 to 9 each use their own sort key, and every other grouping sorts by a
			// key that depends on the tax-date setting. The subtotal engines start a new group
			// whenever consecutive rows differ, so this order decides where groups break.
			int sortField = _searchConfig.getTaxDateOnly() ? 15 : 8;
			AccountUtil.sortTransactions(reportSet, sortField);	
		}
		

		// Determine our starting date
		int startDate;
		// The range's minimum date is used even when the earliest match is later, so the starting
		// balance reflects the chosen range.
		if (_searchConfig.hasDateCriterion()) {
			startDate = _searchConfig.getMinimumDate();
		}
		else {
			startDate = minDate;
		}

		// Determine the starting balance and add its row, only if we are showing
		// the running balance column.
		long total = 0L;
		if (hasRunningBalance) {
			// The starting balance row is only added with a running balance column; total then
			// begins at that balance instead of 0.
			total = getInitialBalance(startDate, includeTxnsInSubAccounts, baseCurr);
			rpt.addRow(getStartingBalanceRow(dateFormat.format(startDate), baseCurr, total));
		}
		// Kept so the grand total can show the net change: the final total minus this starting
		// value.
		long startBalance = total;

		// This account subtotal engine is used for calculating the searchAccount, and
		// if the search account isn't set, we also use it to determine which account
		// to use to interpret the flipping state of the search
		Account searchAccount = _searchConfig.hasAccountCriterion() ? _searchConfig.getAccount() : null;
		// This engine is only created for account (6) or category (7) grouping. Both force
		// splits-only mode, so stxn below is never null when the engine is used.
		AccountSubtotalEngine accountEngine = (groupBy != 6 && groupBy != 7) ? null : 
			new AccountSubtotalEngine(rpt, baseCurr, dec, mdGUI, false, groupBy == 7);
		Account subtotalAccount = null;

		// Roll through the transactions, add them to the report and increment
		// total as appropriate
		for (int ii = 0; ii < reportSet.getSize(); ii++) {
			AbstractTxn txn = reportSet.getTxn(ii);

			// Splits-only rows need a SplitTxn to locate their split index; any other entry in the
			// set is skipped.
			if (showSplitsOnly && !(txn instanceof SplitTxn))
				continue;

			SplitTxn stxn = showSplitsOnly ? (SplitTxn) txn : null;

			ParentTxn ptxn = txn.getParentTxn();

			// This gets complicated, so I'm separating out the logic and documenting it
			// in detail.  There are two variables - flip and splitIndex.
			// splitIndex controls which split of the txn
			// flip controls the sign and name of the record.

			int splitIndex = 0;
			// splitIndex -1 marks a multi-split parent shown as a whole; addTransaction never
			// looks up a split for it, because it only does so when there is one split or in
			// splits-only mode.
			if (showSplitsOnly)
				splitIndex = ptxn.indexOfSplit(stxn);
			else if (ptxn.getSplitCount() == 1)
				splitIndex = 0;
			else
				splitIndex = -1;
			
			boolean flip = false;
			// The account that signs the row is the search account if there is one; otherwise,
			// with account or category grouping, it is the account of the current group; otherwise
			// there is no flip.
			if (searchAccount != null) {
				flip = shouldFlipTxnAccount(searchAccount, stxn, ptxn);
			}
			else if (accountEngine != null) {
				// group by account or category
				boolean transition = accountEngine.detectTransition(stxn);
				// setupNextTransaction runs before getSubtotalAccount, so the account comes from
				// the current split. It is only refreshed on the first row or at a group change,
				// so every row of a group is signed against the same account.
				accountEngine.setupNextTransaction(stxn);
				if (subtotalAccount == null || transition)
					subtotalAccount = accountEngine.getSubtotalAccount();
				if (subtotalAccount != null)
					flip = shouldFlipTxnAccount(subtotalAccount, stxn, ptxn);
			}
			// Each call returns the running total with this row's amount added, converted to the
			// base currency.
			total = addTransaction(rpt, ptxn, flip, dateFormat, total, baseCurr,
								   showSplits, showSplitsOnly, splitIndex, twoLines, fullPath);
		}

		// Subgroup the transactions by whatever grouping is required.  The
		// subroutine will add total records as appropriate with a correct
		// heading.
		subtotalTransactions(rpt, groupBy, baseCurr, dec, _searchConfig.getTaxDateOnly(), dateFormat, mdGUI, fullPath);

		// Add grand total
		addTotalRow(rpt, total, hasRunningBalance, _amtCol + memoOffset, startBalance, baseCurr);

		// Enable drill down
		enableDrillDown(rpt);
		
		// Store this set of settings to enable duplication
		storeReportSettings(config, rpt);
        
		// Change the rows to references to transactions
		for (int i=0; i<rpt.getRowCount(); i++) {
			// By this point enableDrillDown has already swapped every ReportRowItem reference, so
			// this loop finds none left to change.
			RecordRow row = rpt.getRow(i);
			if (row.reference instanceof ReportRowItem) {
				row.setReference(((ReportRowItem)row.reference).getTxn());
			}
		}
        
		// The report is returned with the settings attached by storeReportSettings, so the same
		// report can be generated again from them.
		return rpt;
	}
	
	/**
	 * The item order is the grouping index used throughout: 0 none, 1 day, 2 week, 3 month, 4
	 * quarter, 5 year, 6 account, 7 category, 8 payee, 9 check number. Reordering it would change
	 * what saved group_by values and the checks in generate mean.
	 */
	protected void buildSubtotalChooser () {
		_subtotalByChoice = new JComboBox();
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_quarter"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_category"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_chknum"));
		// Ten rows means all ten groupings show without scrolling.
		_subtotalByChoice.setMaximumRowCount(10);
	}

	/**
	 * This method searches through the rows in the report table and converts
     * the row references from ReportRowItems into the objects that the line
     * item is linked to.
     * 
	 * @param rpt The report table to process
	 */
	protected void enableDrillDown (Report rpt) {
		// This has to run after subtotalTransactions: the subtotal engines and
		// findNextSubtotaledRow cast each row reference to ReportRowItem, which would fail once
		// the reference is the transaction itself. Rows with a null reference, such as the
		// starting balance row, are left alone.
		for (int index = 0; index < rpt.getRowCount(); index++) {
			RecordRow row = rpt.getRow(index);
			if (row.reference instanceof ReportRowItem) {
				ReportRowItem subtotalHelper = (ReportRowItem) row.reference;
				row.setReference(subtotalHelper.getTxn());
			}
		}
	}
	
	/**
	 * Determine if this txn is a debit to the search account
	 * @param searchAccount - the account being sorted
	 * @param stxn - the split
	 * @param ptxn - the parent txn
	 * @return true if the split will flip sign
	 */
	protected static boolean shouldFlipTxnAccount (Account searchAccount,
												   SplitTxn stxn, ParentTxn ptxn) {
		boolean flip;
		// For an income or expense search account, the row flips when the split's own account is
		// another one. Example: searching a category "Food", a split posted to "Food" keeps its
		// sign, and a split posted anywhere else is negated.
		if (searchAccount.getAccountType() == Account.AccountType.EXPENSE || 
				searchAccount.getAccountType() == Account.AccountType.INCOME)
			// We're interested in the category on this case, not the account
			// Since the category always flips on these accounts, no flipping
			// for the account
			flip = !stxn.getAccount().equals(searchAccount);
		else
			// For other accounts, the parent transaction has the account in
			// it and we want to flip on all the other splits
			flip = !ptxn.getAccount().equals(searchAccount);
		// For other account types the parent carries the account, so a row flips whenever the
		// parent belongs to a different account, as when the search account appears only on the
		// split side.
		return flip;
	}

	/**
	 * Computes the starting balance in the correct currency for this report
	 * It will either equal "0", because we have no account criterion, or the
	 * calculated value
	 * @param startDate
	 * @param includeTxnsInSubAccounts
	 * @param baseCurr
	 * @return
	 */
	protected long getInitialBalance (int startDate, boolean includeTxnsInSubAccounts, CurrencyType baseCurr) {
		// Without an account criterion there is no single balance to start from, so the running
		// total starts at 0.
		if (_searchConfig.hasAccountCriterion()) {
			Account selectedAcct = _searchConfig.getAccount();
			// To get the balance as of the previous day, we have to decrement the
			// date by one.
			int dateToCompute = Util.incrementDate(startDate, 0, 0, -1);	
			long accountBalance;
			// The balance is taken one day before startDate so that transactions on startDate
			// itself are counted by the report rows and not twice. With subaccounts, the recursive
			// sum is used.
			if (includeTxnsInSubAccounts) {
				accountBalance = getRecursiveStartBalance(book, selectedAcct, dateToCompute);
			}
			else {
				accountBalance = AccountUtil.getBalanceAsOfDate(book, selectedAcct, dateToCompute);
			}
			// Converted to the base currency at startDate's rate, because every running total in
			// the report is in the base currency.
			return CurrencyTable.convertValue(accountBalance, selectedAcct.getCurrencyType(), baseCurr, startDate);
		}
		return 0;
	}

	private static long getRecursiveStartBalance (AccountBook book, Account account, int asofDate) {
		// Sums the account's own balance with each subaccount's recursive balance. Each child's
		// total is converted into the parent's currency first, so a mixed-currency tree is
		// converted step by step up to the top account.
		long bal = AccountUtil.getBalanceAsOfDate(book, account, asofDate);
		for (int index = account.getSubAccountCount() - 1; index >= 0; index--) {
			Account acct = account.getSubAccount(index);
			bal += CurrencyTable.convertValue(getRecursiveStartBalance(book, acct, asofDate), acct.getCurrencyType(), account.getCurrencyType());
		}
		return bal;
	}

	/**
	 * Determines with the correct settings, whether we should show only the
	 * matching splits rather than the parent transactions
	 * @param groupBy
	 * @return
	 */
	protected boolean getShowSplitsOnly (int groupBy) {
		// Account, category and payee grouping need each split on its own row so it can be placed
		// in its own group.
		if ((groupBy == 6) || (groupBy == 7) || (groupBy == 8))
			return true;
		// These criteria can match single splits, so showing whole parents would also show the
		// non-matching splits' amounts. Date, check number, memo and cleared criteria alone keep
		// parent rows.
		if (_searchConfig.hasAccountCriterion() || _searchConfig.hasAmountCriterion() || _searchConfig.hasDescriptionCriterion() || _searchConfig.hasTagsCriterion())
			return true;
		return false;
	}

	/**
     * Based on the configuration parameters, build the transaction search object that we'll use to
     * find all the transactions we need to report on.
     */
	protected AggregateTxnSearch buildSearchQuery (SyncRecord config, final boolean includeSubAccounts) {
		// Each active panel criterion is added to the search and its value written to config under
		// the key setParameters reads back, so the saved record reproduces the search.
		AggregateTxnSearch search = new AggregateTxnSearch();
		
		// The grouping decides how the added criteria combine, and is stored under combine as its
		// int value.
		AggregateTxnSearch.GroupingType combineGrouping = _searchConfig.getGroupingType();
		search.setGrouping(combineGrouping);
		config.put("combine", combineGrouping.intValue());

		final Account selectedAcct = _searchConfig.getAccount();
		if (_searchConfig.hasAccountCriterion()) {
			// The account criterion matches a transaction posted to the selected account, or to
			// any descendant of it when subaccounts are included.
			search.addCriteria(new TxnSearch() {
				@Override
				public boolean matches (Txn txn) {
					if (txn.getAccount().equals(selectedAcct))
						return true;
					if (includeSubAccounts && txn.getAccount().isDescendantOf(selectedAcct))
						return true;
					return false;
				}
				
				// Returning false tells the aggregate search that this criterion does not accept
				// every transaction.
				@Override
				public boolean matchesAll() {
					return false;
	            }
			});
			// Stored as the account number in text form, the format setParameters parses back.
			config.put("accounts", String.valueOf(selectedAcct.getAccountNum()));
		}
		
		// The amount criterion is always built with checkBothSides false.
		boolean checkBothSides = false;
		if (_searchConfig.hasAmountCriterion()) {
			double min = _searchConfig.getMinimumAmount();
			double max = _searchConfig.getMaximumAmount();
			search.addCriteria(new TxnAmountSearch(min, max, checkBothSides));
			// Stored as a min|max string, ordered even if the panel's values were reversed.
			config.put("amount", getAmountValues(min, max));
		}
		if (_searchConfig.hasDescriptionCriterion()) {
			search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.PAYEE, _searchConfig.getDescription(), false, mdGUI.getPreferences().getShortDateFormatter()));
			config.put("desc", _searchConfig.getDescription());
		}
		if (_searchConfig.hasDateCriterion()) {
			search.addCriteria(new TxnDateSearch(_searchConfig.getMinimumDate(), _searchConfig.getMaximumDate(), _searchConfig.getTaxDateOnly()));
			// Also writes useTaxDate, so the tax-date setting travels with the range.
			storeDateRangeToParameters(_searchConfig, config);
		}
		if (_searchConfig.hasCheckNumCriterion()) {
			search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.CHECKNUM, _searchConfig.getCheckNum(), false, mdGUI.getPreferences().getShortDateFormatter()));
			config.put("cknum", _searchConfig.getCheckNum());
		}
		if (_searchConfig.hasMemoCriterion()) {
			search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.MEMO, _searchConfig.getMemo(), false, mdGUI.getPreferences().getShortDateFormatter()));
			config.put("memo", _searchConfig.getMemo());
		}
		if (_searchConfig.hasClearedCriterion()) {
			search.addCriteria(new TxnClearedSearch(_searchConfig.getClearedCleared(),
					_searchConfig.getClearedReconciling(), _searchConfig.getClearedUncleared()));
			// Stored as the letter code built by getClearedValue.
			config.put("cleared", getClearedValue(_searchConfig.getClearedCleared(),
					_searchConfig.getClearedReconciling(), _searchConfig.getClearedUncleared()));
		}
		if (_searchConfig.hasTagsCriterion()) {
			search.addCriteria(new TxnTagsSearch(_searchConfig.getTags(), _searchConfig.getTagLogic()));
			// Tags are saved only in the tags2 list format with the logic's config key; without a
			// tag criterion, any tags2 entry is removed so a stale filter cannot be restored.
			config.put("tags2", _searchConfig.getTags());
			config.put("taglogic", _searchConfig.getTagLogic().getConfigKey());
		}
		else {
			// The legacy tags key is always removed, so a record written here is read back through
			// the tags2 path.
			config.remove("tags2");
		}
		
		// Remove the legacy tag format from config
		config.remove("tags");
		
		
		return search;
	}

	/**
 	 * Set the given tags and tag logic in the panel
 	 */
	private void setTagsValue(List<String> settings, String logicString) {
		// A null or empty list leaves the panel's tags untouched; the logic string may be null and
		// is passed on to TagLogic.fromString as it is.
		if( ! (settings == null || settings.size() == 0) ){
			_searchConfig.setTags(settings, TagLogic.fromString(logicString));	
		}	
	}

	
	/**
	 * Encodes the three cleared flags as letters in c, r, u order. Example: cleared and uncleared
	 * give "cu"; no flags give "n", so the saved value is never blank.
	 */
	public static String getClearedValue (boolean cleared, boolean reconciling, boolean uncleared) {
		StringBuilder sb = new StringBuilder();
		if (cleared)
			sb.append('c');
		if (reconciling)
			sb.append('r');
		if (uncleared)
			sb.append('u');
		// The "n" placeholder contains none of c, r or u, so setClearedValues reads it back as all
		// three flags off.
		if (sb.length() == 0)
			sb.append('n');
		return sb.toString();
	}

	private void setClearedValues (String settings) {
		if (StringUtils.isBlank(settings))
			return;
		// Lower-casing lets upper-case letters match too; a letter's presence is all that counts,
		// so order and repeats do not matter.
		settings = settings.toLowerCase();
		boolean cleared = settings.contains("c");
		boolean reconciling = settings.contains("r");
		boolean uncleared = settings.contains("u");
		_searchConfig.setClearedFlags(cleared, reconciling, uncleared);
	}

	/**
 	 * Encode the amount range as a "min|max" settings string
 	 * @param minimumAmount minimum txn amount
 	 * @param maximumAmount maximum txn amount
 	 */
	public static String getAmountValues (double minimumAmount, double maximumAmount) {
		// The pair is ordered before encoding. Example: (50.0, 10.0) gives "10.0|50.0".
		double min = Math.min(minimumAmount, maximumAmount);
		double max = Math.max(minimumAmount, maximumAmount);
		StringBuilder sb = new StringBuilder(String.valueOf(min));
		sb.append('|');
		sb.append(String.valueOf(max));
		return sb.toString();
	}

	private void setAmountValues (String settings) {
		if (StringUtils.isBlank(settings))
			return;
		try {
			// A single field means an exact amount: "10.0" sets both minimum and maximum to 10.0.
			// Unparseable text is ignored and leaves the panel's amounts unchanged.
			double min = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0));
			double max;
			if (StringUtils.countFields(settings, '|') > 1)
				max = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
			else
				max = min;
			// The values are re-ordered here too, so a reversed pair in the settings still gives a
			// valid range.
			_searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));
		}
		catch (NumberFormatException e) {
		}
	}

	private void setDateValues (String settings) {
		if (StringUtils.isBlank(settings))
			return;
		try {
			// Same min|max format as the amounts but with int dates; a single value gives a
			// one-day range and bad numbers leave the dates unchanged.
			int min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0));
			int max;
			if (StringUtils.countFields(settings, '|') > 1)
				max = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
			else
				max = min;
			_searchConfig.setCustomDates(Math.min(min, max), Math.max(min, max));
		}
		catch (NumberFormatException e) {
		}
	}

	private void setDatesToThisYear() {
		_searchConfig.setDatesToThisYear();
	}

	/**
	 * Creates and returns a new record containing this starting balance row
	 * @param startDate
	 * @param totalCurrency
	 * @param balance
	 * @return
	 */
	protected RecordRow getStartingBalanceRow (String startDate, CurrencyType totalCurrency, long balance) {
		// The row is sized by getBlankRow, so memoOffset must already be set for the balance to
		// land in the running total column.
		RecordRow rec = getBlankRow();
		rec.labels[1] = startDate;
		rec.labels[3] = mdGUI.getStr("rec_start_bal");
		// The balance goes into the running total column, 8 + memoOffset; column 3 is the
		// description and column 1 the date.
		rec.labels[8 + memoOffset] = totalCurrency.formatSemiFancy(balance, dec);
		rec.align[8 + memoOffset] = 2;
		if (balance < 0)
			rec.color[8 + memoOffset] = 2;
		// A null reference keeps the subtotal engines and the date-range scan from treating this
		// row as a transaction.
		rec.setReference(null);
		return rec;
	}

	protected void addTotalRow (Report rpt, long total, boolean hasRunningBalance, int column, long startBalance, CurrencyType baseCurr) {
		RecordRow row = getBlankRow();
    	row.total = getColumnTotalStyle();
		// column + 2 labels reach one column past the amount, which is the running total column.
		// That comes to 9 + memoOffset, matching the other rows.
		row.labels = new String[column + 2];
		row.labels[0] = mdGUI.getStr("total");
		// sum is the net change over the report. Example: start balance 1000 and rows +200 and -50
		// end at total 1150, so the amount column shows 150 and the running total column shows
		// 1150. Without a running balance the start is 0 and both are equal.
		long sum = total - startBalance;
		if (hasRunningBalance) {
			row.labels[column] = formatBalance(sum, baseCurr, true);
			row.labels[column + 1] = formatBalance(total, baseCurr, true);
		} else {
			row.labels[column] = formatBalance(total, baseCurr, true);
		}
		row.align = getDefaultColumnAlignment();
		row.style = getColumnBoldStyle();
		// The default colours are overwritten below for the cells that are actually filled, using
		// code 2 for negative values and 1 otherwise.
		row.color = getColumnColors(0, total);
		if (hasRunningBalance) {
			row.color[column] = sum < 0 ? (byte) 2 : (byte) 1;			
			row.color[column + 1] = total < 0 ? (byte) 2 : (byte) 1;
		} else {
			row.color[column] = total < 0 ? (byte) 2 : (byte) 1;
		}
		rpt.addRow(row);
		rpt.addRow(RecordRow.BLANK_ROW);
	}
	
	protected String formatBalance (long balance, CurrencyType currency, boolean fancy) {
        // Long.MIN_VALUE is shown as "-" and not formatted as an amount.
        if (balance == Long.MIN_VALUE)
            return "-";
        if (fancy)
        	return currency.formatFancy(balance, dec);
        return currency.formatSemiFancy(balance, dec);
	}

    protected String formatRate (SplitTxn split, CurrencyType curr) {
        CurrencyType otherCurr = split.getAccount().getCurrencyType();
        // A rate is only shown when the split's account uses a different currency from the given
        // one; otherwise null leaves the cell empty.
        if (otherCurr != curr) {
            try {
                double rate = split.getRate();
                rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
                return StringUtils.formatRate(rate, dec);
            }
            catch (Exception e) {
                // If the rate lookup or formatting throws, the error is printed and null is
                // returned, so the row is still written without a rate.
                System.err.println("Got exception: " + e);
                e.printStackTrace(System.err);
            }
        }
        return null;
    }
	
	/**
	 * Since we now embed a memo column in some of ours,
	 * we always create our row with one extra column. We do these subroutines
	 * to make it easier to handle
	 */
	protected RecordRow getBlankRow () {
		// Every row has 9 + memoOffset cells whether or not a running balance column exists, and
		// all five per-column arrays share that length.
		return new RecordRow(new String[9 + memoOffset], new byte[9 + memoOffset], new byte[9 + memoOffset], 
    			new byte[9 + memoOffset], new byte[9 + memoOffset]);
	}

	/**
	 * Only the last two cells, amount and running total, get alignment 2; the array length follows
	 * memoOffset, like getBlankRow.
	 */
	protected byte[] getDefaultColumnAlignment () {
		if (memoOffset == 1)
			return new byte[] {1, 1,
				1, 1, 1,
				1, 1, 1, 2, 2};
		else
			return new byte[] {1, 1,
				1, 1, 1,
				1, 1, 2, 2};
	}

	/**
	 * Every cell of a total row gets the same style code; the length again follows memoOffset.
	 */
	protected byte[] getColumnTotalStyle () {
		if (memoOffset == 1)
			return new byte[] {2, 2,
				2, 2, 2,
				2, 2, 2, 2, 2};
		else
			return new byte[] {2, 2,
				2, 2, 2,
				2, 2, 2, 2};
	}

	protected byte[] getColumnBoldStyle () {
		if (memoOffset == 1)
			return new byte[] {2, 2,
				2, 2, 2,
				2, 2, 2, 2, 2};
		else
			return new byte[] {2, 2,
				2, 2, 2,
				2, 2, 2, 2};
	}

	/**
	 * Colours the amount cell by value and the running total cell by total, with code 2 for
	 * negatives; every other cell gets 1.
	 */
	protected byte[] getColumnColors (long value, long total) {
		if (memoOffset == 1)
			return new byte[] {1, 1,
				1, 1, 1,
				1, 1, 1, value < 0 ? (byte) 2 : (byte) 1, total < 0 ? (byte) 2 : (byte) 1};
		else
			return new byte[] {1, 1,
				1, 1, 1,
				1, 1, value < 0 ? (byte) 2 : (byte) 1, total < 0 ? (byte) 2 : (byte) 1};
	}

    protected static String getAccountName (Account account, boolean fullPath) {
    	if (account == null)
    		return null;
    	// Returns null for a null account, which leaves the cell empty instead of throwing.
    	return fullPath ? account.getFullAccountName() : account.getAccountName();
    }

	protected static String getTagText (AbstractTxn txn) {
		// Lists the transaction's own tags first, then the other side's tags in brackets without
		// repeats. Example: own tags a, b and other-side tags b, c, c give "a, b, [b, c]"; with no
		// own tags and other side x the result is "[x]".
		List<String> tagList = txn.getKeywords();
		StringBuilder sb = new StringBuilder();
		for (String tag : tagList) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(tag);
		}
		// includedTags only tracks other-side tags, so a tag on both sides is shown in both parts.
		boolean addedOtherSide = false;
		Set<String> includedTags = new HashSet<String>();
		for (int i=txn.getOtherTxnCount()-1; i>=0; i--) {
			AbstractTxn otherTxn = txn.getOtherTxn(i);
			for (String tag : otherTxn.getKeywords()) {
				if (includedTags.contains(tag))
					continue;
				includedTags.add(tag);
				if (sb.length() > 0) sb.append(", ");
				// The opening bracket comes before the first other-side tag only, and the closing
				// one is added only if a bracket was opened.
				if (!addedOtherSide) {
					sb.append("[");
					addedOtherSide = true;
				}
				sb.append(tag);
			}
		}
		if (addedOtherSide)
			sb.append("]");
		return sb.toString();
	}
	
	protected long addTransaction (Report rpt, ParentTxn ptxn, boolean flip,
								  CustomDateFormat dateFormat, long total,
								  CurrencyType baseCurr,
								  boolean addSplits, boolean splitsOnly, int splitIndex,
								  boolean twoLines, boolean fullPath) {
		String parentCatDisplay;
		String parentTagDisplay;
		Account account;
		// With one split or in splits-only mode the row shows a single split, so the category
		// column can name the other account. A multi-split parent shown whole has no single split
		// to name.
		if (ptxn.getSplitCount() == 1 || splitsOnly) {
			Account otherAccount = ptxn.getSplit(splitIndex).getAccount();
			// Flipping swaps sides: the split's account goes in the account column and the
			// parent's account appears bracketed in the category column.
			if (flip) {
				parentCatDisplay = "[" + getAccountName(ptxn.getAccount(), fullPath) + "]";
				account = otherAccount;
			} else {
				parentCatDisplay = getAccountName(otherAccount, fullPath);
				account = ptxn.getAccount();
			}
			parentTagDisplay = getTagText(ptxn.getSplit(splitIndex));
		}
		else {
			// When the splits follow as their own rows, the category cell is blank; otherwise it
			// shows the split count between the two split labels.
			if (addSplits) {
				account = ptxn.getAccount();
				parentCatDisplay = " ";
				parentTagDisplay = getTagText(ptxn);
			}
			else {
				account = ptxn.getAccount();
				parentCatDisplay = _splitLabel1 + ptxn.getSplitCount() + _splitLabel2;
				parentTagDisplay = getTagText(ptxn);
			}
		}

		// Amounts are in the parent account's currency and converted to the base currency only
		// when added to the running total.
		CurrencyType currency = ptxn.getAccount().getCurrencyType();
		long value;
		String description;
		String checkNumDisplay;
		String memoDisplay;
		String notes;
		String clearedStatusDisplay;
		if (splitsOnly) {
			SplitTxn split = ptxn.getSplit(splitIndex);
			// Splits-only rows use the split's amount as seen from the parent, negated when
			// flipped, and bracket the parent's check number.
			value = flip ? -split.getParentAmount() : split.getParentAmount();
			description = GraphReportUtil.getTxnDescription(split);
			checkNumDisplay = StringUtils.isBlank(ptxn.getCheckNumber()) ? "" : "[" + ptxn.getCheckNumber() + "]";
			memoDisplay = GraphReportUtil.getTxnMemo(split);
			// For a security split, the notes line shows security balance details; otherwise it
			// shows the currency ID when it is not the base currency.
			if (split.getAccount().getAccountType() == Account.AccountType.SECURITY) {
				notes = InvestUtil.getSecurityBalanceInfo(split.getAccount(), split.getValue(), split.getDateInt(), baseCurr, dec);
			}
			else if (!baseCurr.equals(currency))
				notes = currency.getIDString();
			else
				notes = null;
			// The cleared flag comes from the split when flipped and from the parent otherwise.
			clearedStatusDisplay = String.valueOf(flip ? split.getStatusChar() : ptxn.getStatusChar());
		}
		else {
			// Whole-parent rows take the parent's full value, its plain check number and its memo.
			value = ptxn.getValue();
			description = GraphReportUtil.getTxnDescription(ptxn);
			checkNumDisplay = ptxn.getCheckNumber();
			memoDisplay = GraphReportUtil.getTxnMemo(ptxn);
			if (!baseCurr.equals(currency))
				notes = currency.getIDString();
			else
				notes = null;
			clearedStatusDisplay = String.valueOf(ptxn.getStatusChar());
		}
		long result = total;
		// The value is converted at the parent's date rate. Example: a 100 value in a foreign
		// currency at rate 0.5 adds 50 to a base-currency total.
		if (baseCurr.equals(currency))
			result += value;
		else
			result += CurrencyTable.convertValue(value, currency, baseCurr, ptxn.getDateInt());
		RecordRow row = getBlankRow();
        ArrayList labelsList = new ArrayList<Object>();
        labelsList.add(getAccountName(account, fullPath));
		labelsList.add(dateFormat.format(ptxn.getDateInt()));
		labelsList.add(checkNumDisplay);
		labelsList.add(description);
		if (memoOffset == 1)
			labelsList.add(memoDisplay);
		labelsList.add(parentCatDisplay);
		labelsList.add(parentTagDisplay);
		labelsList.add(clearedStatusDisplay);
		// The amount cell uses the transaction's currency; the running total cell uses the base
		// currency. The running total label is written even when the report has no column for it.
		labelsList.add(formatBalance(value, currency, true));
		labelsList.add(formatBalance(result, baseCurr, false));
        String[] labelsArray = new String[labelsList.size()];
        row.labels = (String[])labelsList.toArray(labelsArray);
        row.align = getDefaultColumnAlignment();
        row.color = getColumnColors(value, result);
        // Only this main row is marked as counting toward subtotals. Its split index is kept only
        // in splits-only mode, so subtotal engines can tell which split the row stands for.
        row.setReference(new ReportRowItem(ptxn, value, currency, splitsOnly ? splitIndex : -1, true));
		rpt.addRow(row);
		String rateStr;
		// Mirrors the branch at the top: a rate is only computed where a single split is shown.
		if (ptxn.getSplitCount() == 1 || splitsOnly)
			rateStr = formatRate(ptxn.getSplit(splitIndex), ptxn.getAccount().getCurrencyType());
		else
			rateStr = null;
		// Two-line mode forces memoOffset to 0 in generate, so this fixed nine-cell row lines up
		// with the header columns: tax date under date, memo under description, notes under
		// category, rate under amount.
		if (twoLines) {
			row = getBlankRow();
			row.labels = new String[] {null, dateFormat.format(ptxn.getTaxDateInt()), null,
					memoDisplay, notes, null, null, rateStr, null};
			row.align = getDefaultColumnAlignment();
	        row.color = getColumnColors(value, 0);
			// Amount 0 and the false flag keep the second line out of subtotals;
			// findNextSubtotaledRow skips it.
			row.setReference(new ReportRowItem(ptxn, 0, baseCurr, -1, false));
			rpt.addRow(row);
		}
		
		// Add splits as needed
		if ((!splitsOnly && addSplits && (ptxn.getSplitCount() > 1))) {
			// Each split of a multi-split parent gets a detail row after the parent, showing its
			// description, account, tags and amount.
			for (int index = 0; index < ptxn.getSplitCount(); index++) {
				SplitTxn split = ptxn.getSplit(index);
				row = getBlankRow();
		        ArrayList lblsList = new ArrayList<Object>();
		        lblsList.add(null);
		        lblsList.add(null);
		        lblsList.add(null);
		        // With a memo column, a "--" placeholder fills the description column and the
		        // split's description goes in the memo column.
		        if (memoOffset == 1) {
			        lblsList.add("--");
			        lblsList.add(split.getDescription());
                }
                else {
			        lblsList.add(split.getDescription());
                }
				lblsList.add(getAccountName(split.getAccount(), fullPath));
				lblsList.add(getTagText(split));
		        lblsList.add(null);
		        // The split amount is signed as seen from the parent and in the parent's currency.
		        lblsList.add(formatBalance(split.getParentAmount(), currency, false));
		        lblsList.add(null);
				String[] lblsArray = new String[lblsList.size()];
				row.labels = (String[])lblsList.toArray(lblsArray);
				row.align = getDefaultColumnAlignment();
		        row.color = getColumnColors(split.getParentAmount(), 0);
        		// Detail rows keep their split index but do not count toward subtotals, so a
        		// parent's amount is summed only once.
        		row.setReference(new ReportRowItem(split, split.getParentAmount(), currency, index, false));
				rpt.addRow(row);
			}
		}
		return result;
	}


	
	/* ####################################################################
	 * Local worker methods
	 */

	/**
	 * Links a report row to its transaction, amount, currency and split,
	 * and tells whether the row counts towards subtotals.
	 */
	public class ReportRowItem
	{
		/**
		 * An immutable link from a report row to its transaction, the amount that row adds to
		 * subtotals, the amount's currency and the split index (-1 when the whole parent is
		 * shown). _includeInTotal is true only for main transaction rows.
		 */
		private final AbstractTxn _transaction;
		private final long _reportAmount;
		private final CurrencyType _currency;
		private final int _splitIndex;
		private final boolean _includeInTotal;
		
		/**
		 * addTransaction builds these; enableDrillDown later replaces each one with getTxn().
		 */
		ReportRowItem(AbstractTxn transaction, long amount, CurrencyType currency, int splitIndex, boolean total)
		{
			_transaction = transaction;
			_reportAmount = amount;
			_currency = currency;
			_splitIndex = splitIndex;
			_includeInTotal = total;
		}
		
		public AbstractTxn getTxn() { return _transaction; }
		long getAmount() { return _reportAmount; }
		CurrencyType getCurrency() { return _currency; }
		int getSplitIndex() { return _splitIndex; }
		boolean isIncluded() { return _includeInTotal; }
	}

	/**
	 * Inserts subtotal rows into the report according to the selected
	 * grouping, given as the old combo box index.
	 */
	protected void subtotalTransactions(Report rpt, int oldBrokenGroupByID, CurrencyType currency, char dec, boolean useTaxDate, CustomDateFormat dateFormat, MDResourceProvider resources, boolean fullPath)  {
        // Maps the combo index to a ReportGrouping and delegates.
        subtotalTransactions(rpt, ReportGrouping.fromOldIndexValue(oldBrokenGroupByID), currency, dec, useTaxDate, dateFormat, resources, fullPath);
    }
	
    protected void subtotalTransactions(Report rpt, ReportGrouping groupBy, CurrencyType currency, char dec, boolean useTaxDate, CustomDateFormat dateFormat, MDResourceProvider resources, boolean fullPath)  {
        // An empty report gets no subtotals.
        if (rpt.getRowCount() == 0)
            return;
        AbstractSubtotalEngine engine;
        TimeInterval timeInterval = groupBy.getTimeInterval();
        // Time-based groupings use the date engine; the other groupings get an engine by case.
        if (timeInterval != null){
            Locale locale = mdGUI.getPreferences().getLocale();
            engine = new DateSubtotalEngine(rpt, currency, dec, resources, groupBy.getTimeInterval(), useTaxDate, dateFormat, locale);
        }
        else {
            switch (groupBy) {
                case ACCOUNT:
                    engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, false);
                    break;
                case CATEGORY:
                    engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, true);
                    break;
                case DESCRIPTION:
                    engine = new PayeeSubtotalEngine(rpt, currency, dec, resources);
                    break;
                case CHECK_NUMBER:
                    engine = new CheckNumSubtotalEngine(rpt, currency, dec, resources);
                    break;
                default:
                    // A grouping with no time interval and none of the listed cases is reported on
                    // standard error and leaves the report without subtotals.
                    System.err.println("Unrecognized grouping type: " + groupBy);
                    return;
            }
        }
        engine.subtotal();
	}
	
	/**
	 * A subtotal pass over the report. subtotal() calls init once, then for each counted row
	 * detectTransition, then setupNextTransition after a group closes, then setupNextReportRow.
	 * Subclasses keep the last row's state between those calls.
	 */
	protected abstract class AbstractSubtotalEngine
	{
		protected final Report _report;
		protected final CurrencyType _baseCurrency;
		protected final MDResourceProvider _resources;
		protected final char _dec;
		private final String _subtotalSuffix;
		
		AbstractSubtotalEngine(Report rpt, CurrencyType baseCurrency, char dec, MDResourceProvider resources)
		{
			_report = rpt;
			_baseCurrency = baseCurrency;
			_dec = dec;
			_resources = resources;
			_subtotalSuffix = _resources.getStr("report_total_suffix");
		}
		
		/**
		 * init false skips subtotalling; setupNextTransition false stops the scan;
		 * getSubtotalDescription null means no closing subtotal.
		 */
		abstract boolean init();
		abstract boolean detectTransition(ReportRowItem rowItem);
		abstract String getSubtotalDescription(String suffix);
		abstract boolean setupNextTransition();
		abstract void setupNextReportRow(ReportRowItem rowItem);
		
        public void subtotal()
        {
            // subtotalAmt holds the base-currency sum of the current group.
            RecordRow subtotalRow = getBlankRow();
            long subtotalAmt = 0;
            
            // An engine with nothing to group, such as a date engine with no intervals, leaves the
            // report unchanged.
            if (!init())
                return;
            
            // Only rows marked as counted are visited; second lines, split details and the
            // starting balance row are skipped.
            int row = findNextSubtotaledRow(_report, 0);
            while (row < _report.getRowCount()) {
                RecordRow currentRow = _report.getRow(row);
                ReportRowItem rowItem = (ReportRowItem)currentRow.reference;
                // A counted row whose reference or transaction is null is skipped as well.
                if ((rowItem == null) || (rowItem.getTxn() == null)) {
                    row = findNextSubtotaledRow(_report, row + 1);
                    continue;
                }
                if (detectTransition(rowItem)) {
                    // Must do subtotals
                	buildSubtotalRow(subtotalRow, subtotalAmt);
                    // The subtotal and a blank row are inserted before the current row. row is
                    // advanced twice so it points back at that same row, which then starts the new
                    // group.
                    _report.insertRow(subtotalRow, row++);
                    _report.insertRow(RecordRow.BLANK_ROW, row++);
                    subtotalRow = getBlankRow();
                    subtotalAmt = 0;
                    // When setupNextTransition returns false the scan ends early, and any rows
                    // left after that point are not added to a subtotal.
                    if (!setupNextTransition())
                    	break;
                }
                setupNextReportRow(rowItem);
				// Only counted rows add to the sum, after setupNextReportRow has recorded them as
				// the group's latest row.
				if (rowItem.isIncluded()) {
				    subtotalAmt =
                            sumThisRow(subtotalAmt, rowItem);
				}
                row = findNextSubtotaledRow(_report, row + 1);
            }
            // The last group is closed after the loop unless the engine reports no description for
            // it.
            String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
            if (subtotalDescription == null)
                return;
            
            // Must do subtotals
            buildSubtotalRow(subtotalRow, subtotalAmt);
            _report.addRow(subtotalRow);
            _report.addRow(RecordRow.BLANK_ROW);
        }
        protected long sumThisRow(long currentSum, ReportRowItem rowItem)
        {
            // Each row's amount is converted from its own currency to the base currency at the
            // transaction's date before being summed.
            currentSum += CurrencyTable.convertValue(rowItem.getAmount(), rowItem.getCurrency(), _baseCurrency, rowItem.getTxn().getDateInt());
            return currentSum;
        }
        
        protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt)
        {
			// The subtotal fills the cells from the description column to the amount column; the
			// label goes in the description cell and the formatted sum in the amount cell.
			int descCol = getDescriptionColumn();
			int amtCol = getAmountColumn();
            // Must do subtotals
            for (int column = descCol; column <= amtCol; column++) {
			    subtotalRow.color[column] = 1;
			    subtotalRow.total[column] = 1;
			    subtotalRow.align[column] = 2;
			    subtotalRow.labels[column] = " ";
			}
			// A negative subtotal gets colour code 2 in the amount cell.
			if (subtotalAmt < 0)
			    subtotalRow.color[amtCol] = 2;
			subtotalRow.labels[descCol] = getSubtotalDescription(_subtotalSuffix);
            subtotalRow.labels[amtCol] = _baseCurrency.formatFancy(subtotalAmt, _dec);
        }
		
		protected int getDescriptionColumn ()
		{
			return _descCol;
		}
		
		protected int getAmountColumn ()
		{
			// Uses memoOffset at call time, so it must match the value used when the rows were
			// built.
			return _amtCol + memoOffset;
		}
		
		protected AbstractTxn getRelevantTxn (ReportRowItem rowItem)
		{
			// this next bit handles splits
            if ((rowItem.getTxn() instanceof ParentTxn) && (rowItem.getSplitIndex() >= 0)) {
            	// A row kept with a split index stands for that split, so the split is what gets
            	// compared.
            	return ((ParentTxn)rowItem.getTxn()).getSplit(rowItem.getSplitIndex());
            } else {
            	return rowItem.getTxn();
            }
		}

	}
	
	/**
	 * Groups consecutive rows by payee description, comparing splits where the row stands for one.
	 */
	protected class PayeeSubtotalEngine extends AbstractSubtotalEngine
	{
		private AbstractTxn _previousTxn;
		
		PayeeSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources)
		{
			super(rpt, currency, dec, resources);
		}
		
		@Override
		boolean init()
		{
			_previousTxn = null;
			return true;
		}
		
		@Override
		boolean detectTransition(ReportRowItem rowItem)
		{
			// The first row never closes a group because there is no previous row yet.
			if (_previousTxn == null) {
				return false;
			}
			AbstractTxn txnToUse = getRelevantTxn(rowItem);
			int result = AccountUtil.compDescription(_previousTxn, txnToUse);
			return result != 0;
		}
		
		@Override
		String getSubtotalDescription(String suffix)
		{
			return getPayeeSubtotalDescription(_previousTxn, _resources, suffix);
		}
		
		@Override
		boolean setupNextTransition()
		{
			return true;
		}
		
		@Override
		void setupNextReportRow(ReportRowItem prevRowItem)
		{
			// Remembers the latest row so the next row is compared with it and the closing label
			// names it.
			_previousTxn = getRelevantTxn(prevRowItem);
		}
	}
	
	/**
	 * Groups rows by account or category, comparing the relevant split of each row. generate also
	 * uses it, on its own, to choose the account that decides whether a row is flipped.
	 */
	protected class AccountSubtotalEngine extends AbstractSubtotalEngine
	{
		private final boolean _shouldBeCategory;
		protected final boolean _showFullPath;
		private AbstractTxn _previousTxn;

		AccountSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources, boolean showFullPath, boolean shouldBeCategory)
		{
			super(rpt, currency, dec, resources);
			_shouldBeCategory = shouldBeCategory;
			_showFullPath = showFullPath;
		}
		
		public boolean detectTransition(AbstractTxn txnToUse)
		{
			if (_previousTxn == null)
				return false;
			int result;
			// In category mode the transactions' own accounts are compared by name; otherwise
			// AccountUtil compares category or account.
			if (_shouldBeCategory)
				result = AccountUtil.compareAccountNames(_previousTxn.getAccount(), txnToUse.getAccount());
			else 
				result = AccountUtil.compCategoryOrAccount(_previousTxn, txnToUse);
			return result != 0;
		}
	
		public void setupNextTransaction(AbstractTxn txnToUse)
		{
			_previousTxn = txnToUse;
		}
	
		/**
		 * null before any row; in category mode the split's own account, otherwise the
		 * non-category account from the split.
		 */
		public Account getSubtotalAccount()
		{
			if (_previousTxn == null)
				return null;
			if (_shouldBeCategory)
				return _previousTxn.getAccount();
			else 
				return AccountUtil.getNonCategoryFromTxn(_previousTxn);
		}
	
		@Override
		boolean init()
		{
			_previousTxn = null;
			return true;
		}
		
		@Override
		boolean detectTransition(ReportRowItem rowItem)
		{
			// Unwraps the row to its relevant split and uses the same comparison that generate
			// calls directly.
			return detectTransition(getRelevantTxn(rowItem));
		}
		
		@Override
		String getSubtotalDescription(String suffix)
		{
			return getAccountSubtotalDescription(_previousTxn, _showFullPath, _shouldBeCategory, _resources, suffix);
		}
		
		@Override
		boolean setupNextTransition()
		{
			return true;
		}
		
		@Override
		void setupNextReportRow(ReportRowItem prevRowItem)
		{
			setupNextTransaction(getRelevantTxn(prevRowItem));
		}
	}

	/**
	 * Groups rows by check number, comparing whole row transactions and not their splits.
	 */
	private class CheckNumSubtotalEngine extends AbstractSubtotalEngine
	{
		private AbstractTxn _previousTxn;

		CheckNumSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources)
		{
			super(rpt, currency, dec, resources);
		}
		
		@Override
		boolean init()
		{
			_previousTxn = null;
			return true;
		}
		
		@Override
		boolean detectTransition(ReportRowItem rowItem)
		{
			if (_previousTxn == null) {
				return false;
			}
			// The true argument is passed on to AccountUtil.compCheckNumBoth unchanged.
			int result = AccountUtil.compCheckNumBoth(_previousTxn, rowItem.getTxn(), true);
			return result != 0;
		}
		
		@Override
		String getSubtotalDescription(String suffix)
		{
			return getCheckNumSubtotalDescription(_previousTxn, _resources, suffix);
		}
		
		@Override
		boolean setupNextTransition()
		{
			return true;
		}
		
		@Override
		void setupNextReportRow(ReportRowItem prevRowItem)
		{
			// Stores the row's transaction as it is; getCheckNumSubtotalDescription reads the
			// check number through getParentTxn.
			_previousTxn = prevRowItem.getTxn();
		}
	}

	private static String getAccountSubtotalDescription(AbstractTxn previousTxn, boolean showFullPath, boolean shouldBeCategory, MDResourceProvider resources, String subtotalSuffix)
	{
	    // Category mode labels the group with the split's own account. Otherwise it uses the
	    // non-category account, and the transfers label when there is none.
	    if (shouldBeCategory){
	    	Account category = previousTxn.getAccount();
	        String displayName = showFullPath ? category.getFullAccountName() : category.getAccountName();
			return displayName + subtotalSuffix;
	    } 
		Account account = AccountUtil.getNonCategoryFromTxn(previousTxn);
	    if (account == null)
			return resources.getStr("report_cat_transfers") + subtotalSuffix;
        String displayName = showFullPath ? account.getFullAccountName() : account.getAccountName();
		return displayName + subtotalSuffix;
	}

	/**
	 * Month, quarter and year style groupings use the interval's locale title; others use its
	 * plain text form.
	 */
	private static String getDateSubtotalDescription(GraphInterval dateRange, Locale locale, boolean useDateRangeTitle, String subtotalSuffix)
	{
        if (useDateRangeTitle){
	        return dateRange.toTitleString(locale) + subtotalSuffix;
        }
		return dateRange.toString() + subtotalSuffix;
	}
	
	/**
	 * A blank payee is labelled with the blank-payee text so the subtotal row still has a label.
	 */
	private static String getPayeeSubtotalDescription(AbstractTxn previousTxn, MDResourceProvider resources, String subtotalSuffix)
	{
	    String payee = GraphReportUtil.getTxnDescription(previousTxn);
	    if (StringUtils.isBlank(payee))
			return resources.getStr("report_blank_payee") + subtotalSuffix;
		return payee + subtotalSuffix;
	}

	private static String getCheckNumSubtotalDescription(AbstractTxn previousTxn, MDResourceProvider resources, String subtotalSuffix)
	{
        // The check number is read from the parent so split rows and parent rows get the same
        // label; a blank number gets the blank-check-number text.
        String checkNum = previousTxn.getParentTxn().getCheckNumber();
	    if (StringUtils.isBlank(checkNum))
			return resources.getStr("report_blank_checknum") + subtotalSuffix;
		return checkNum + subtotalSuffix;
	}

	/**
	 * Groups rows into consecutive date intervals spanning the report's first to last dated row,
	 * which depends on the rows already being sorted by date.
	 */
	private class DateSubtotalEngine extends AbstractSubtotalEngine
	{
		private final boolean _useTaxDate;
		private final boolean _useDateRangeTitle;
		private final Locale _locale;
		private final GraphInterval[] _intervals;
		/**
		 * Index of the interval the current group falls in; -1 until init runs.
		 */
		int _intervalIndex = -1;
		DateSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources, TimeInterval groupBy, boolean useTaxDate, CustomDateFormat dateFormat, Locale locale)
		{
			super(rpt, currency, dec, resources);
			_useTaxDate = useTaxDate;
			// Only these five intervals use the locale title form for their labels.
			_useDateRangeTitle = (groupBy == TimeInterval.MONTH) || (groupBy == TimeInterval.QUARTER) || (groupBy == TimeInterval.YEAR) || (groupBy == TimeInterval.FISCAL_QUARTER) || (groupBy == TimeInterval.FISCAL_YEAR);
			_locale = locale;
			// The range comes from the first and last rows with a transaction, by tax date if
			// asked. If either is 0, for example when no row has one, no intervals are built and
			// init returns false.
			int startDate = getStartDate(_report, useTaxDate);
			int endDate = getEndDate(_report, useTaxDate);
			if ((startDate == 0) || (endDate == 0)) {
				_intervals = null;
			} else {
                DateRange dateRange = new DateRange(startDate, endDate);
				_intervals = TimeIntervalUtil.getDateIntervalList(dateFormat, dateRange, groupBy);
			}
		}

		@Override
		boolean init()
		{
			// With no intervals, subtotalling is skipped.
			if ((_intervals == null) || (_intervals.length == 0))
				return false;
			_intervalIndex = 0;
			return true;
		}
		
		@Override
		boolean detectTransition(ReportRowItem rowItem)
		{
			// A row outside the current interval closes the group.
			int date = _useTaxDate ? rowItem.getTxn().getTaxDateInt() : rowItem.getTxn().getDateInt();
			// The date engine does not sort rows. It relies on the report already being in date
			// order; setupNextReportRow skips intervals that hold no transactions.
			return !_intervals[_intervalIndex].contains(date);
		}

		@Override
		String getSubtotalDescription(String suffix)
		{
			// An index at the end of the list gives null, so no closing subtotal is added.
			if ((_intervals == null) || (_intervalIndex == _intervals.length))
				return null;
			return getDateSubtotalDescription(_intervals[_intervalIndex], _locale, _useDateRangeTitle, suffix);
		}

		@Override
		boolean setupNextTransition()
		{
			// Returns false once the last interval has been passed, which ends the scan in
			// subtotal().
			_intervalIndex++;
			return _intervalIndex != _intervals.length;
		}
		
		@Override
		void setupNextReportRow(ReportRowItem prevRowItem)
		{
			// Moves past empty intervals so they get no subtotal row. Example: intervals I0, I1,
			// I2 and rows in I0 and I2. The I2 row closes I0, the index steps to I1, then moves on
			// to I2, and the final subtotal is for I2 with none for I1.
			int date = _useTaxDate ? prevRowItem.getTxn().getTaxDateInt() : prevRowItem.getTxn().getDateInt();
			// skip intervals that hold no transactions
			while (_intervalIndex < _intervals.length - 1 && !_intervals[_intervalIndex].contains(date))
				_intervalIndex++;
		}
	}

	/**
	 * Returns the date of the first row that has a transaction; with tax-date grouping it is the
	 * tax date. Returns 0 when there is none.
	 */
	private static int getStartDate(Report rpt, boolean useTaxDate)
	{
		for (int row = 0; row < rpt.getRowCount(); row++) {
			RecordRow currentRow = rpt.getRow(row);
			ReportRowItem rowItem = (ReportRowItem)currentRow.reference;
			if (rowItem == null)
				continue;
			AbstractTxn txn = rowItem.getTxn();
			if (txn == null)
				continue;
			return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
		}
		return 0;
	}
	
	/**
	 * The mirror of getStartDate, scanning upward from the last row.
	 */
	private static int getEndDate(Report rpt, boolean useTaxDate)
	{
		for (int row = rpt.getRowCount() - 1; row >= 0; row--) {
			RecordRow currentRow = rpt.getRow(row);
			ReportRowItem rowItem = (ReportRowItem)currentRow.reference;
			if (rowItem == null)
				continue;
			AbstractTxn txn = rowItem.getTxn();
			if (txn == null)
				continue;
			return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
		}
		return 0;
	}
	
	/**
	 * Scans the report rows from the given position for the next row that
	 * counts towards subtotals.
	 * @return The index of that row, or the row count if there is none
	 */
    private static int findNextSubtotaledRow(Report rpt, int startRow)
    {
        // Rows with a null reference and rows not counted in subtotals are both stepped over;
        // reaching the end returns the row count, which ends the caller's loop.
        int row = startRow;
        while (row < rpt.getRowCount()) {
            RecordRow currentRow = rpt.getRow(row);
            ReportRowItem rowItem = (ReportRowItem)currentRow.reference;
			if (rowItem != null) {
			    if (rowItem.isIncluded())
			        return row;
			    row++;
				continue;
			}
            row++;
        }
        return row;
    }

}
