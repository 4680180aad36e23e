/*
 * Builds a transaction search report: a configuration panel gathers search criteria and display
 * options, and generate() turns them into an AggregateTxnSearch, collects matches into a TxnSet
 * without duplicates, sorts that set by the chosen grouping, and emits one or more rows per
 * transaction with an optional running balance. Subtotal engines then walk the finished rows and
 * insert subtotal lines where the grouping value changes, before a total row is appended. Each
 * data row carries a ReportRowItem in its reference, and these are replaced by plain transactions
 * once subtotaling is done. setParameters reads the same SyncRecord keys that buildSearchQuery and
 * generate write, so a saved report reopens with the same choices. getConfigPanel must run before
 * setParameters or generate because it creates the checkboxes and combo box both of them read, and
 * generate sets memoOffset, which every row builder uses afterwards.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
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
import com.pelnovia.apps.md.view.gui.AggregateTxnSearch;
import com.pelnovia.apps.md.view.gui.GenericTxnSearch;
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
 * Report generator whose column layout is fixed by the header order in generate: account, date,
 * check number, description, an optional memo column, category, tags, cleared, amount and an
 * optional running total.
 */
public class SearchReport extends ReportGenerator {

  /**
   * Created on the first panel build and kept across resets, so criteria panel state survives when
   * the rest of the panel is rebuilt.
   */
  protected TxnSearchConfigPanel _searchConfig = null;
  /**
   * The selected index is the grouping code used throughout: 0 none, 1 to 5 day through year, 6
   * account, 7 category, 8 payee, 9 check number, in the order buildSubtotalChooser adds the
   * items.
   */
  protected JComboBox            _subtotalByChoice;
  protected JCheckBox            _twoLineBox;
  protected JCheckBox            _sameLineBox;
  protected JCheckBox            _showSplitsBox;
  protected JCheckBox            _incSubAcctsCheckbox;
  protected JCheckBox            _fullPathBox;

  // Labels placed around the split count shown in the category column
  protected static String _splitLabel1;
  protected static String _splitLabel2;

  /**
   * Description and amount column indexes for the layout without a memo column; the amount index
   * is always used as _amtCol + memoOffset, while the description index needs no shift because the
   * memo column comes after it.
   */
  protected int _descCol = 3;
  protected int _amtCol  = 7;
  /**
   * Either 0 or 1; it is 1 only when the memo gets its own column, and it shifts every column
   * index from category onward and the length of every row array.
   */
  int memoOffset;
  
	/**
	 * Passed to the criteria panel on its first build to decide whether tag controls appear.
	 */
	protected boolean _showTagCtrls = true;
	
	/**
	 * When false the show-splits box is built but not added to the panel, so it keeps its default
	 * state and generate still reads it.
	 */
	protected boolean _showSplitCtrl = true;
	
	/**
	 * When false the include-subaccounts box is built but not added, so it stays at its initial
	 * checked state unless settings change it.
	 */
	protected boolean _showSubAccountCtrl = true;
  
  



  @Override
  public String getName() {
    return mdGUI.getStr("report_txn_search");
  }






  /** @return generated report parameters panel */
  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    
    // Reuses the built panel unless a reset is requested; a rebuild creates new checkboxes, which
    // lose their previous selections until setParameters sets them again.
    if( (reset==false) && (_configPanel!=null))
      return _configPanel; // cached
    
    setupConfigPanel(reset);
    
    // The criteria panel is built only once and is re-added to each rebuilt config panel.
    if (_searchConfig == null)
      _searchConfig = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), false, _showTagCtrls);

    int y = 0;
    // y counts grid rows, so each option added below lands on the next row in column 1.
    _configPanel.add(_searchConfig, GridC.getc(0, y++).colspan(2).field());

    // New checkbox instances on every build; any earlier references to the old boxes no longer
    // affect the report.
    _twoLineBox         = new JCheckBox(mdGUI.getStr("two_line_mode"));
    _sameLineBox        = new JCheckBox(mdGUI.getStr("show_memo"));
    _showSplitsBox      = new JCheckBox(mdGUI.getStr("show_splits"));
    // Including subaccounts starts checked, unlike the other boxes.
    _incSubAcctsCheckbox= new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
    _fullPathBox        = new JCheckBox(mdGUI.getStr("show_full_account_path"));
    
   

    // A strut as wide as the criteria panel's labels fills column 0, so the option controls line
    // up under the criteria fields.
    _configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()),
                      GridC.getc(0, y));
    buildSubtotalChooser();
    _configPanel.add(_subtotalByChoice, GridC.getc(1, y++).field());
    _configPanel.add(_sameLineBox, GridC.getc(1, y++).field());
    _configPanel.add(_twoLineBox, GridC.getc(1, y++).field());
    // Split and subaccount rows are optional, so y only advances for controls that are actually
    // added.
    if (_showSplitCtrl) _configPanel.add(_showSplitsBox, GridC.getc(1, y++).field());
    if (_showSubAccountCtrl) _configPanel.add(_incSubAcctsCheckbox, GridC.getc(1, y++).field());
    _configPanel.add(_fullPathBox, GridC.getc(1, y++).field());
    _configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1));

    return _configPanel;
  }


  @Override
  public boolean isDefaultLandscape() {
    return true;
  }

  @Override
  public void setParameters(SyncRecord settings) {
    // The panel is built or rebuilt before the settings are read, because the checkboxes and combo
    // box assigned there are set further down.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);

    // Set defaults
    _searchConfig.reset();
    // With no saved settings the date range defaults to the current year; otherwise every
    // criterion below is applied only if its key is present.
    if( settings.isEmpty() )
      setDatesToThisYear(); // only if there are no settings
    else {

      // Grouping is the combine mode of the aggregate search and is read with a default of 2 when
      // the key is absent.
      int grouping = settings.getInt("combine", 2);
      _searchConfig.setGroupingType((byte)grouping);

      // Account
      if (settings.containsKey("accounts")) {
        // The stored value is the account number as text; a blank, non-numeric or unknown number
        // leaves the account criterion unset instead of failing.
        String strAcctId = settings.getStr("accounts", "");
        if (!StringUtils.isBlank(strAcctId)) {
          // the stored value is the account number
          try {
            int accountId = Integer.valueOf(strAcctId);
            Account account = book.getAccountByNum(accountId);
            if (account != null)
              _searchConfig.setAccount(account);
          }
          catch (NumberFormatException ignored) {
          }
        }
      }

      // The stored index must match the item order in buildSubtotalChooser, so reordering the
      // items changes the meaning of saved reports.
      if (settings.containsKey("group_by"))
        _subtotalByChoice.setSelectedIndex(settings.getInt("group_by", 0));
      if (settings.containsKey("amount"))
        setAmountValues(settings.getStr("amount", ""));
      if (settings.containsKey("desc"))
        _searchConfig.setDescription(settings.getStr("desc", ""));
      loadDateRangeFromParameters(settings);

      // check number, memo and cleared criteria
      if (settings.containsKey("cknum"))
        _searchConfig.setCheckNum(settings.getStr("cknum", ""));
      if (settings.containsKey("memo"))
        _searchConfig.setMemo(settings.getStr("memo", ""));
      if (settings.containsKey("cleared"))
        setClearedValues(settings.getStr("cleared", ""));

      // The older "tags" key holds an ID string that LegacyTxnTags converts to tag names; it takes
      // precedence, and "tags2" is read only when it is absent.
      String oldTagFilter = settings.getString("tags", null);
      if(oldTagFilter!=null) {

        LegacyTxnTags tiks = new LegacyTxnTags(book);
        setTagsValue(tiks.getTagStringsForIDString(oldTagFilter), settings.getStr("taglogic", null));
      } else {
        // The newer format is a plain list of tag names; an empty or missing list leaves the tag
        // criterion untouched.
        List<String> tags = settings.getStringList("tags2");
        if(tags!=null && tags.size()>0) {
          setTagsValue(tags, settings.getStr("taglogic", null));
        }
      }
    }

    // Two-line mode and full path fall back to the user preferences when the report settings lack
    // them.
    boolean twoLinesDefault = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false);
    _twoLineBox.setSelected(settings.getBoolean("twolines", twoLinesDefault));
    _sameLineBox.setSelected(settings.getBoolean("desc_memo_same_line", false));
    _showSplitsBox.setSelected(settings.getBoolean("show_splits", false));
    // Only applied when the key exists; otherwise the box keeps its current state, which is
    // checked on a newly built panel.
    if (settings.containsKey("include_subaccounts"))
      _incSubAcctsCheckbox.setSelected(settings.getBoolean("include_subaccounts", false));
    boolean fullPathDefault = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
    _fullPathBox.setSelected(settings.getBoolean("fullpath", fullPathDefault));
  }

  private void loadDateRangeFromParameters(SyncRecord settings) {

    // The criteria panel reads the current date keys itself and reports whether it changed
    // anything; the legacy keys below are then applied on top.
    boolean changed = _searchConfig.loadDateRangeFromParameters(settings);

    // legacy date values
    // Date
    if (settings.containsKey("date")) {
      // Legacy "date" value has the form "min|max" or a single date, parsed by setDateValues.
      setDateValues(settings.getStr("date", ""));
      changed = true;
    }

    //tax dates
    if (settings.containsKey("useTaxDate")) {
      _searchConfig.setTaxDateOnly(settings.getBoolean("useTaxDate", false));
      changed = true;
    }

    // if changed enable
    if (changed) {
      // Any date key found, current or legacy, turns the date criterion on, so a stored range is
      // actually used for filtering.
      _searchConfig.setDateCriterionSelected();
    }
  }


  /**
   * Static counterpart of loadDateRangeFromParameters; nothing is written when the date criterion
   * is off, so a saved report without dates reopens without a date filter.
   */
  public static void storeDateRangeToParameters(TxnSearchConfigPanel _searchConfig, SyncRecord config) {
    if( _searchConfig.hasDateCriterion()) {

      _searchConfig.storeDateRangeToParameters(config);

      config.put("useTaxDate", _searchConfig.getTaxDateOnly());
    }
  }

  /** @return generated report object to display (could be null) */
  @Override
  public Object generate() {
    // store our latest settings
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();

    // extract subtotal method
    int groupBy = _subtotalByChoice.getSelectedIndex();
    // Each option is recorded in config under the key setParameters reads, and storeReportSettings
    // attaches config to the report at the end.
    config.put("group_by", groupBy);

    // extract two line mode
    boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines);

    // extract same-line mode
    boolean sameLineMemo = _sameLineBox.isSelected() && !twoLines;
    // The memo column is used only outside two-line mode, but the raw checkbox state is stored so
    // the box is restored exactly as the user left it.
    config.put("desc_memo_same_line", _sameLineBox.isSelected());

    // show splits
    boolean showSplits = _showSplitsBox.isSelected();
    config.put("show_splits", showSplits);

    // extract full-path mode
    boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath);

    // should we include transactions in subaccounts?
    boolean includeTxnsInSubAccounts = _incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts);

    // create descriptions used for our columns
    String dateHeader = mdGUI.getStr("table_column_date");
    // In two-line mode every header gets a second line: a real caption where the second report row
    // shows data, and a blank otherwise, so all headers are two lines tall.
    if (twoLines) {
      dateHeader += "\n" + mdGUI.getStr("table_column_taxdate");
    }
    String descHeader = mdGUI.getStr("table_column_description");
    if (twoLines) {
      descHeader += "\n" + mdGUI.getStr("table_column_memo");
    }
    String memoHeader = mdGUI.getStr("table_column_memo");
    String amtHeader = mdGUI.getStr("table_column_amount");
    if (twoLines) {
      amtHeader += "\n" + mdGUI.getStr("table_column_rate");
    }
    String acctHeader = mdGUI.getStr("table_column_account");
    if (twoLines) {
      acctHeader += "\n ";
    }
    String checkHeader = mdGUI.getStr("table_column_checknum");
    if (twoLines) {
      checkHeader += "\n ";
    }
    String catHeader = mdGUI.getStr("category");
    if (twoLines) {
      catHeader += "\n" + mdGUI.getStr("notes");
    }
    String tagHeader = mdGUI.getStr("table_column_tags");
    if (twoLines) {
      tagHeader += "\n ";
    }
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if (twoLines) {
      clearedHeader += "\n ";
    }
    String totalHeader = mdGUI.getStr("table_column_running_total");
    if (twoLines) {
      totalHeader += "\n ";
    }

    boolean filterTags = _searchConfig.hasTagsCriterion();

    // do we show the running total column? (not for tag filters or non-date subtotals)
    boolean hasRunningBalance = ( ( ! filterTags ) &&
            (groupBy >= 0) &&
            (groupBy <= 5) );

    // create our blank report
    memoOffset = sameLineMemo ? 1 : 0;

    // The header order fixes the column index of every label; getBlankRow, the alignment and color
    // arrays and addTransaction all assume this order.
    ArrayList<String> headerList = new ArrayList<String>();
    headerList.add(acctHeader);
    headerList.add(dateHeader);
    headerList.add(checkHeader);
    headerList.add(descHeader);
    if( sameLineMemo )
      headerList.add(memoHeader);
    headerList.add(catHeader);
    headerList.add(tagHeader);
    headerList.add(clearedHeader);
    headerList.add(amtHeader);
    if (hasRunningBalance) headerList.add(totalHeader);

    String[] headerArray = new String[headerList.size()];
    // The Report takes its column count from the header array: 8 columns, plus 1 for the memo and
    // 1 for the running total.
    Report rpt = new Report(headerList.toArray(headerArray));
    rpt.setTitle(getName());
    rpt.setColumnWeight(0, 20); // account name
    rpt.setColumnWeight(1, 10); // date
    rpt.setColumnWeight(2, 10); // checkNum
    // The memo column, when present, is index 4, so category, tags, cleared, amount and total all
    // move right by memoOffset.
    rpt.setColumnWeight(_descCol, 51); // description
    if( sameLineMemo )
    	rpt.setColumnWeight(4, 51); // memo

    // Example: with the memo column, category is 5, tags 6, cleared 7, amount 8 and total 9;
    // without it they are 4 to 8.
    rpt.setColumnWeight(4 + memoOffset, 20); // category
    rpt.setColumnWeight(5 + memoOffset, 45); // tags
    rpt.setColumnWeight(6 + memoOffset, 2); // cleared
    rpt.setColumnWeight(_amtCol + memoOffset, 10); // amount
    if (hasRunningBalance)
      rpt.setColumnWeight(8 + memoOffset, 12); // total
    setColumnWeightsFromWidths(rpt);

    // Builds the criteria and also writes each active criterion's value into config.
    AggregateTxnSearch search = buildSearchQuery(config, includeTxnsInSubAccounts);

    // Static split labels are refreshed on each run and framed around the split count in the
    // category column.
    _splitLabel1 = mdGUI.getStr("split_label1");
    _splitLabel2 = mdGUI.getStr("split_label2");

    CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();

    CurrencyType baseCurr = book.getCurrencies().getBaseType();

    SearchTxnList resultSet = new SearchTxnList(book, search);
    // An empty result shows a message unless dialogs are suppressed and returns null, so callers
    // must handle a null report.
    if( resultSet.getRowCount() <= 0 ) {
    	
    	if (!_suppressMessageDialogs)
    		mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      return null;
    }

    // Split mode is forced by account, category and payee grouping and by any per-split criterion,
    // so each matched split gets its own row.
    boolean showSplitsOnly = getShowSplitsOnly(groupBy);
    TxnSet reportSet = new TxnSet();
    // Keyed by UUID, so a transaction reached both directly and through its parent or a sibling is
    // added only once.
    Set<String> uniqueTxnIDs = new HashSet<String>();

    // Earliest matched date, used as the starting date of the running balance when no date
    // criterion gives one.
    int minDate = Integer.MAX_VALUE;
    for (AbstractTxn txn : resultSet.getAllTransactions()) {
      if (showSplitsOnly) {
        // A matched parent is expanded into its other-side transactions, and each is added unless
        // its UUID was already seen.
        if (txn instanceof ParentTxn) {
          for( int ii = txn.getOtherTxnCount() - 1; ii >= 0; ii-- ) {
            String key = txn.getOtherTxn(ii).getUUID();
            if( uniqueTxnIDs.contains(key) == true )
              continue;
            reportSet.addTxn(txn.getOtherTxn(ii));
            uniqueTxnIDs.add(key);
          }
        }
        else {
          String key = txn.getUUID();
          if( uniqueTxnIDs.contains(key) == true )
            continue;
          reportSet.addTxn(txn);
          uniqueTxnIDs.add(key);
        }

      }
      else if (txn instanceof ParentTxn) {
        // Outside split mode a parent is added at most once.
        String key = txn.getUUID();
        if( uniqueTxnIDs.contains(key) == true )
          continue;
        reportSet.addTxn(txn);
        uniqueTxnIDs.add(key);
      }
      else {
        // Outside split mode a matched split stands for its parent, so a parent whose splits match
        // several times appears once.
        String key = txn.getParentTxn().getUUID();
        if( uniqueTxnIDs.contains(key) == true )
          continue;
        reportSet.addTxn(txn.getParentTxn());
        uniqueTxnIDs.add(key);
      }
      // Uses the tax date when the search is limited to tax dates, matching the date the date
      // criterion filters on.
      minDate = Math.min(minDate, _searchConfig.getTaxDateOnly() ? txn.getTaxDateInt() : txn.getDateInt());
    }
    // sort our set per our criteria (6=account, 7=category, 8=payee, 9=check number)
    if (groupBy == 6) {
      // Each grouping passes its own sort field code to AccountUtil.sortTransactions so that rows
      // of a group are adjacent, which the subtotal engines rely on to find group boundaries.
      AccountUtil.sortTransactions(reportSet, 5);
    } else if (groupBy == 7) {
      AccountUtil.sortTransactions(reportSet, 13);
    } else if (groupBy == 8) {
      AccountUtil.sortTransactions(reportSet, 2);
    } else if (groupBy == 9) {
      AccountUtil.sortTransactions(reportSet, 16);
    } else {
      // Date and no grouping sort on the tax date or the ordinary date, matching what the date
      // subtotal engine compares.
      int sortField = _searchConfig.getTaxDateOnly() ? 15 : 8;
      AccountUtil.sortTransactions(reportSet, sortField);
    }
    int startDate;
    // The running balance starts at the criterion's minimum date when one is set, otherwise at the
    // earliest matched transaction.
    if (_searchConfig.hasDateCriterion()) {
      startDate = _searchConfig.getMinimumDate();
    } else {
      startDate = minDate;
    }
    long total = 0;
    // Only reports with a running total get an opening balance row; without an account criterion
    // the balance starts at 0.
    if (hasRunningBalance) {
      total = getInitialBalance(startDate, includeTxnsInSubAccounts, baseCurr);
      rpt.addRow(getStartingBalanceRow(dateFormat.format(startDate), baseCurr, total));
    }
    // Kept so the total row can show the net change, which is the final balance minus this opening
    // value.
    long startBalance = total;

    // An account criterion always forces split mode, so stxn below is a split whenever this is
    // non-null.
    Account searchAccount = _searchConfig.hasAccountCriterion() ? _searchConfig.getAccount() : null;
    // Account and category grouping also force split mode; this engine only tracks which account
    // the current group belongs to while rows are added, and a separate engine inserts the
    // subtotals later.
    AccountSubtotalEngine accountEngine = groupBy != 6 && groupBy != 7 ? null : new AccountSubtotalEngine(rpt, baseCurr, _dec, mdGUI, false, groupBy == 7);
    Account subtotalAccount = null;
    for (int ii = 0; ii < reportSet.getSize(); ii++) {
      AbstractTxn txn = reportSet.getTxn(ii);
      // In split mode the set may also hold parents from the earlier expansion, and only splits
      // produce rows.
      if (showSplitsOnly && !(txn instanceof SplitTxn)) {
        continue;
      }
      SplitTxn stxn = showSplitsOnly ? (SplitTxn)txn : null;
      ParentTxn ptxn = txn.getParentTxn();
      // In split mode the row is built from that split; otherwise index 0 is used only for a
      // parent with exactly one split, and -1 marks a multi-split parent whose splits are never
      // looked up by index.
      int splitIndex = showSplitsOnly ? ptxn.indexOfSplit(stxn) : (ptxn.getSplitCount() == 1 ? 0 : -1);
      boolean flip = false;
      if (searchAccount != null) {
        // Flipping shows the row from the searched account's side, negating the amount and
        // swapping the account and category columns.
        flip = shouldFlipTxnAccount(searchAccount, stxn, ptxn);
      } else if (accountEngine != null) {
        // The group account is refreshed at the first row and again each time the account or
        // category changes, so each group's amounts are signed from that group's account.
        boolean transition = accountEngine.detectTransition(stxn);
        accountEngine.setupNextTransaction(stxn);
        if (subtotalAccount == null || transition) {
          subtotalAccount = accountEngine.getSubtotalAccount();
        }
        if (subtotalAccount != null) {
          flip = shouldFlipTxnAccount(subtotalAccount, stxn, ptxn);
        }
      }
      // Returns the running total after this transaction, converted to the base currency, which
      // feeds the next call.
      total = addTransaction(rpt, ptxn, flip, dateFormat, total, baseCurr, showSplits, showSplitsOnly, splitIndex, twoLines, fullPath);
    }
    // add subtotal rows if necessary
    subtotalTransactions(rpt, groupBy, baseCurr, _dec, _searchConfig.getTaxDateOnly(), dateFormat, mdGUI, fullPath);
    // add total row
    addTotalRow(rpt, total, hasRunningBalance, _amtCol + memoOffset, startBalance, baseCurr);
    // replace row helpers with their transactions
    enableDrillDown(rpt);

    //add settings to the report
    storeReportSettings(config, rpt);

    // set pure transactions as reference for individual rows by removing wrapper
    for (int i=0;i<rpt.getRowCount();i++) {
    	// Any row still carrying a ReportRowItem gets the bare transaction as its reference, so
    	// drill-down from the finished report sees only transactions.
    	RecordRow row = rpt.getRow(i);
    	if(row.reference instanceof ReportRowItem) {
    		row.setReference(((ReportRowItem)row.reference).getTxn()); // remove ReportRowItem wrapper
    	}
    }
    
    return rpt;
  }

  /**
   * The item order sets the groupBy codes used by generate, subtotalTransactions and
   * getTimeInterval, and the stored "group_by" index.
   */
  protected void buildSubtotalChooser() {
    // build the subtotal-by-X chooser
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
    _subtotalByChoice.setMaximumRowCount(10);
  }

  /**
   * Replaces each row's ReportRowItem wrapper with its transaction; it runs after subtotaling
   * because the engines read the wrappers, including their amounts and inclusion flags.
   */
  protected void enableDrillDown(Report rpt) {
    int count = rpt.getRowCount();
    for (int ii = 0; ii < count; ii++) {
      RecordRow row = rpt.getRow(ii);
      if (row.reference instanceof ReportRowItem) {
        SearchReport.ReportRowItem subtotalHelper = (ReportRowItem)row.reference;
        row.reference = subtotalHelper.getTxn();
      }
    }
  }

  /**
   * For an expense or income account the row is flipped when the split's account is not the
   * searched one; for other account types it is flipped when the parent's account is not the
   * searched one.
   */
  protected static boolean shouldFlipTxnAccount(Account searchAccount, SplitTxn stxn, ParentTxn ptxn) {
    return searchAccount.getAccountType() == Account.AccountType.EXPENSE || searchAccount.getAccountType() == Account.AccountType.INCOME ? !stxn
        .getAccount().equals(searchAccount) : !ptxn.getAccount().equals(searchAccount);
  }

  /**
   * If an account criterion is defined, computes the account balance just
   * before the start date, converted to the base currency. Otherwise
   * starts from zero.
   */
  protected long getInitialBalance(int startDate, boolean includeTxnsInSubAccounts, CurrencyType baseCurr) {
    if (_searchConfig.hasAccountCriterion()) {
      Account selectedAcct = _searchConfig.getAccount();
      // The balance is taken one step before the start date, so transactions on the start date
      // itself are not counted twice when they appear as rows.
      int dateToCompute = Util.incrementDate(startDate, 0, 0, -1);
      long accountBalance;
      if (includeTxnsInSubAccounts) {
        accountBalance = getRecursiveStartBalance(book, selectedAcct, dateToCompute);
      } else {
        accountBalance = AccountUtil.getBalanceAsOfDate(book, selectedAcct, dateToCompute);
      }
      // The balance is in the account's currency and is converted to the base currency at the
      // start date's rate.
      return CurrencyTable.convertValue(accountBalance, selectedAcct.getCurrencyType(), baseCurr, startDate);
    }
    return 0;
  }

  /**
   * Adds each subaccount's balance, recursively, after converting it into the parent account's
   * currency, so a mixed-currency tree sums at each level before the top result is converted.
   */
  private static long getRecursiveStartBalance(AccountBook book, Account account, int asofDate) {
    long bal = AccountUtil.getBalanceAsOfDate(book, account, asofDate);
    for( int ii = account.getSubAccountCount() - 1; ii >= 0; ii-- ) {
      Account acct = account.getSubAccount(ii);
      bal += CurrencyTable.convertValue(getRecursiveStartBalance(book, acct, asofDate), acct.getCurrencyType(), account.getCurrencyType());
    }

    return bal;
  }

  /**
   * Account, category and payee grouping need per-split rows to group correctly, and account,
   * amount, description and tag criteria match individual splits.
   */
  protected boolean getShowSplitsOnly(int groupBy) {
    return groupBy == 6
        || groupBy == 7
        || groupBy == 8
        || (_searchConfig.hasAccountCriterion() ||
            _searchConfig.hasAmountCriterion() ||
            _searchConfig.hasDescriptionCriterion() ||
						_searchConfig.hasTagsCriterion());
  }

  /** Creates a search query based upon the configured criteria */
  protected AggregateTxnSearch buildSearchQuery(SyncRecord config, final boolean includeSubAccounts) {
    // Criteria are combined according to the panel's grouping type, which is also stored as
    // "combine" for setParameters.
    AggregateTxnSearch search = new AggregateTxnSearch();
    byte combineGrouping = _searchConfig.getGroupingType();
    search.setGrouping(combineGrouping);
    config.put("combine", combineGrouping);

    final Account selectedAcct = _searchConfig.getAccount();
    if (_searchConfig.hasAccountCriterion()) {
      // Matches on the transaction's own account, and on any descendant of it when subaccounts are
      // included.
      search.addCriteria(new TxnSearch() {
				@Override
        public boolean matchesAll() {
          return false;
        }

        @Override
        public boolean matches(Txn txn) {
          if (txn.getAccount().equals(selectedAcct)) {
            return true;
          } else if (includeSubAccounts && txn.getAccount().isDescendantOf(selectedAcct)) {
            return true;
          }
          return false;
        }
      });
      // The account number is stored instead of a reference so the criterion can be restored later
      // through book.getAccountByNum.
      config.put("accounts", String.valueOf(selectedAcct.getAccountNum())); // store the account number
    }
    boolean checkBothSides = false;
    if (_searchConfig.hasAmountCriterion()) {
      double min = _searchConfig.getMinimumAmount();
      double max = _searchConfig.getMaximumAmount();
      // The amounts are stored as "min|max", ordered low to high by getAmountValues.
      search.addCriteria(new TxnAmountSearch(min, max, false));
      config.put("amount", getAmountValues(min, max));
    }
    if (_searchConfig.hasDescriptionCriterion()) {
      search.addCriteria(new GenericTxnSearch(1, _searchConfig.getDescription(), false));
      config.put("desc", _searchConfig.getDescription());
    }
    // Date range and tax-date flag are written through the shared static helper that
    // setParameters' date loader mirrors.
    if (_searchConfig.hasDateCriterion()) {
      search.addCriteria(new TxnDateSearch(_searchConfig.getMinimumDate(), _searchConfig.getMaximumDate(), _searchConfig.getTaxDateOnly()));
      storeDateRangeToParameters(_searchConfig, config);
    }
    // check number, memo and cleared criteria
    if (_searchConfig.hasCheckNumCriterion()) {
      search.addCriteria(new GenericTxnSearch(0, _searchConfig.getCheckNum(), false));
      config.put("cknum", _searchConfig.getCheckNum());
    }
    if (_searchConfig.hasMemoCriterion()) {
      search.addCriteria(new GenericTxnSearch(3, _searchConfig.getMemo(), false));
      config.put("memo", _searchConfig.getMemo());
    }
    if (_searchConfig.hasClearedCriterion()) {
      search.addCriteria(new TxnClearedSearch(_searchConfig.getClearedCleared(), _searchConfig.getClearedReconciling(), _searchConfig.getClearedUncleared()));
      config.put("cleared",getClearedValue(_searchConfig.getClearedCleared(), _searchConfig.getClearedReconciling(),  _searchConfig.getClearedUncleared()));
    }
    
		// Tags are stored in the newer list format, and the legacy "tags" key is always removed so
		// it cannot override the new list on the next load.
		if (_searchConfig.hasTagsCriterion()) {
			search.addCriteria(new TxnTagsSearch(_searchConfig.getTags(), _searchConfig
					.getTagLogic()));
			config.put("tags2", _searchConfig.getTags());
			config.put("taglogic", _searchConfig.getTagLogic().getConfigKey());
		} else {
			config.remove("tags2");
		}
		config.remove("tags");
    return search;
  }
  
	/**
	 * A null or empty list leaves the current tag criterion unchanged; the logic string is
	 * converted by TagLogic.fromString.
	 */
	private void setTagsValue(List<String> settings, String logicString) {

		if (settings!=null && settings.size()>0) {
			_searchConfig.setTags(settings, TagLogic.fromString(logicString));
		
		}
	}
	
	/**
	 * Returns settings param based on current state of cleared/reconciling/uncleared checkboxes
	 */
	public static String getClearedValue(boolean cleared, boolean reconciling, boolean uncleared) {
		// Builds one letter per selected state in c, r, u order; for example cleared plus
		// uncleared gives "cu", and nothing selected gives "n".
		StringBuilder sb = new StringBuilder();
		if (cleared) {
			sb.append('c');
		}
		if (reconciling) {
			sb.append('r');
		}
		if (uncleared) {
			sb.append('u');
		}
		if(sb.length()==0) sb.append('n');

		return sb.toString();
	}
	
	private void setClearedValues(String settings) {
		// A blank value leaves the cleared flags as they are.
		if (StringUtils.isBlank(settings))
			return;
		// cleared settings can be in any order and it can be a subset, which means we do case-less contains
		String flags = settings.toLowerCase();
		// Reads each letter independently, so "cu", "UC" and "uc" all select cleared and
		// uncleared, and "n" clears all three.
		boolean cleared = flags.contains("c");
		boolean reconciling = flags.contains("r");
		boolean uncleared = flags.contains("u");

		_searchConfig.setClearedFlags(cleared, reconciling, uncleared);
	}

  /**
   * Returns settings param based on current state of minimum/maximum amount
   * numbers.
   */
  public static String getAmountValues(double minimumAmount, double maximumAmount) {
    // Orders the pair before writing; for example min 50 and max 10 become "10.0|50.0".
    double min = Math.min(minimumAmount, maximumAmount), max = Math.max(minimumAmount, maximumAmount);
    StringBuilder sb = new StringBuilder(String.valueOf(min)).append('|').append(String.valueOf(max));
    return sb.toString();
  }

  private void setAmountValues(String settings) {
    if (StringUtils.isBlank(settings))
      return;
    try {
      // A single field such as "25" sets both bounds to 25; a value that fails to parse leaves the
      // amounts unchanged.
      double min = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0)), max;
      if (StringUtils.countFields(settings, '|') > 1)
        max = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
      else
        max = min;
      // Bounds are re-ordered, so a hand-edited "50|10" still yields the range 10 to 50.
      _searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException ex) {
    }
  }

  private void setDateValues(String settings) {
    if (StringUtils.isBlank(settings))
      return;
    try {
      // Same "min|max" format as the amounts, but with integer dates; a single date gives a
      // one-day range, and bad input is ignored.
      int min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0)), max;
      if (StringUtils.countFields(settings, '|') > 1)
        max = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
      else
        max = min;
      _searchConfig.setCustomDates(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException ex) {
    }
  }

  private void setDatesToThisYear() {
    _searchConfig.setDatesToThisYear();
  }

  /**
   * Puts the date in column 1, the opening-balance label in the description column and the balance
   * in the running-total column, with no reference, so the subtotal engines skip this row.
   */
  protected RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance) {
    RecordRow rec = getBlankRow();
    rec.labels[1] = startDate;
    rec.labels[3] = mdGUI.getStr("rec_start_bal");
    // Column 8 + memoOffset is the running-total column; alignment 2 is right, and color 2 is the
    // red used for negative values.
    rec.labels[8+memoOffset] = totalCurrency.formatSemiFancy(balance, _dec);
    rec.align[8+memoOffset] = 2;
    if (balance < 0) {
      rec.color[8+memoOffset] = 2;
    }
    rec.reference = null;
    return rec;
  }

  /**
   * Builds the labels array with column + 2 entries, so the running-total column exists even when
   * unused.
   */
  protected void addTotalRow(Report rpt, long total, boolean hasRunningBalance, int column, long startBalance, CurrencyType baseCurr) {
    RecordRow row = getBlankRow();
    row.total = getColumnTotalStyle();
    row.labels = new String[column + 2];
    row.labels[0] = mdGUI.getStr("total");
    // Net change over the report; for example an opening balance of 1000 and rows of +200 and -50
    // give a total of 1150 and a sum of 150.
    long sum = total - startBalance;
    if (hasRunningBalance) {
      row.labels[column] = formatBalance(sum, baseCurr, true);
      row.labels[column + 1] = formatBalance(total, baseCurr, true);
    } else {
      row.labels[column] = formatBalance(total, baseCurr, true);
    }
    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();
    row.color = getColumnColors(0, total);
    if (hasRunningBalance) {
      row.color[column] = sum < 0 ? (byte) 2 : (byte) 1;
      row.color[column + 1] = total < 0 ? (byte) 2 : (byte) 1;
    } else {
      row.color[column] = total < 0 ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(row);
    // A blank row follows the total as a separator.
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  protected String formatBalance(long balance, CurrencyType currency, boolean fancy) {
    // Long.MIN_VALUE is shown as "-" instead of a formatted amount.
    if (balance == Long.MIN_VALUE)
      return "-";
    return fancy ? currency.formatFancy(balance, _dec) : currency.formatSemiFancy(balance, _dec);
  }

  protected String formatRate(SplitTxn split, CurrencyType curr) {
    CurrencyType otherCurr = split.getAccount().getCurrencyType();
    // A rate is shown only when the split's account uses another currency than the parent's.
    if (otherCurr != curr) {
      try {
        double rate = split.getRate();
        rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
        return StringUtils.formatRate(rate, _dec);
      } catch (Exception e) {
        // A failing rate lookup is printed to stderr and the rate cell is left empty instead of
        // aborting the report.
        System.err.println("Got exception: " + e);
        e.printStackTrace(System.err);
      }
    }
    return null;
  }

  /**
   * Every row array is sized to the widest layout, including the running-total column, whatever
   * the report's header count.
   */
  protected RecordRow getBlankRow() {
    return new RecordRow(new String[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset]);
  }

  // 1 = left, 2 = right
  protected byte[] getDefaultColumnAlignment() {
    // Codes are 1 for left and 2 for right; only the last two columns, the amount and running
    // total, are right-aligned.
    if( memoOffset == 1 )
      return new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 2, 2};
    
    return new byte[] {1, 1, 1, 1, 1, 1, 1, 2, 2};
  }

  protected byte[] getColumnTotalStyle() {
    if( memoOffset == 1 )
      return new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    
    return new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2};
  }

  protected byte[] getColumnBoldStyle() {
    if( memoOffset == 1 )
      return new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    
    return new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2};
  }

  /**
   * Only the last two columns are colored: the amount by value and the running total by total, red
   * when negative.
   */
  protected byte[] getColumnColors(long value, long total) {
    byte black = 1;
    byte red = 2;
    if( memoOffset == 1 )
      return new byte[] {black, black, black, black, black, black, black, black, value < 0 ? red : black, total < 0 ? red : black};
    
    return new byte[] {black, black, black, black, black, black, black, value < 0 ? red : black, total < 0 ? red : black};
  }

  /**
   * Returns null for a null account, which leaves the cell empty.
   */
  protected static String getAccountName(Account account, boolean fullPath) {
    if (account == null)
      return null;
    return fullPath ? account.getFullAccountName() : account.getAccountName();
  }
  
  /**
   * Lists the transaction's own tags, then the other side's tags in brackets.
   */
  protected static String getTagText(AbstractTxn txn) {
    List<String> tagList = txn.getKeywords();
    StringBuilder sb = new StringBuilder();
    for (String tag : tagList) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(tag);
    }
    boolean addedOtherSide = false;
    
    Set<String> includedTags = new HashSet<String>();
    
    // Other-side tags are read from the last other transaction to the first and de-duplicated
    // among themselves only; for example own tags [a] and other sides [b] then [c, b] give "a, [c,
    // b]".
    for (int i = txn.getOtherTxnCount()-1; i >= 0; i--) {
      AbstractTxn otherTxn = txn.getOtherTxn(i);
      for (String tag : otherTxn.getKeywords()) {
        if (includedTags.contains(tag)) {
          continue;
        }
        includedTags.add(tag);
        if (sb.length() > 0) {
          sb.append(", ");
        }
        // The opening bracket is written only before the first other-side tag, so a transaction
        // without other-side tags shows no brackets.
        if (!addedOtherSide) {
          sb.append("[");
          addedOtherSide = true;
        }
        sb.append(tag);
      }
    }
    if (addedOtherSide) {
      sb.append("]");
    }
    return sb.toString();
  }

  protected long addTransaction(Report rpt,
                                ParentTxn ptxn,
                                boolean flip,
                                CustomDateFormat dateFormat,
                                long total,
                                CurrencyType baseCurr,
                                boolean addSplits,
                                boolean splitsOnly,
                                int splitIndex,
                                boolean twoLines,
                                boolean fullPath) {
    RecordRow row;
    String parentCatDisplay;
    String parentTagDisplay;
    Account account;
    // Three layouts: a single split or split mode names the other account as the category;
    // show-splits leaves the category blank because split rows follow; otherwise the category
    // shows the split count framed by the split labels.
    if (ptxn.getSplitCount() == 1 || splitsOnly) {
      Account otherAccount = ptxn.getSplit(splitIndex).getAccount();
      // When flipped, the category column shows the parent's account in brackets and the account
      // column shows the split's account.
      if (flip) {
        parentCatDisplay = "[" + getAccountName(ptxn.getAccount(), fullPath) + "]";
        account = otherAccount;
      } else {
        parentCatDisplay = getAccountName(otherAccount, fullPath);
        account = ptxn.getAccount();
      }
      parentTagDisplay = getTagText(ptxn.getSplit(splitIndex));
    } else if (addSplits) {
      // Split detail rows below show each split's category, so the parent row's category cell is
      // blank.
      account = ptxn.getAccount();
      parentCatDisplay = " ";
      parentTagDisplay = getTagText(ptxn);
    } else {
      account = ptxn.getAccount();
      parentCatDisplay = _splitLabel1 + ptxn.getSplitCount() + _splitLabel2;
      parentTagDisplay = getTagText(ptxn);
    }
    // Amounts are in the parent account's currency; the notes column names that currency when it
    // is not the base currency.
    CurrencyType currency = ptxn.getAccount().getCurrencyType();
    long value;
    String description;
    String checkNumDisplay;
    String memoDisplay;
    String notes;
    String clearedStatusDisplay;
    if (splitsOnly) {
      SplitTxn split = ptxn.getSplit(splitIndex);
      // The split's amount in the parent's currency, negated when flipped so it reads from the
      // searched or grouped account's side.
      value =  flip ? -split.getParentAmount() : split.getParentAmount();
      description = GraphReportUtil.getTxnDescription(split);
      // In split mode the check number is bracketed, and left empty when blank.
      checkNumDisplay = StringUtils.isBlank(ptxn.getCheckNumber()) ? "" : "[" + ptxn.getCheckNumber() + "]";
      memoDisplay = GraphReportUtil.getTxnMemo(split);
      // A split in a security account gets security balance information as its note instead of a
      // currency code.
      if (split.getAccount().getAccountType() == Account.AccountType.SECURITY) {
        notes = InvestUtil.getSecurityBalanceInfo(split.getAccount(), split.getValue(), split.getDateInt(), baseCurr, _dec);
      } else if (!baseCurr.equals(currency)) {
        notes = currency.getIDString();
      } else {
        notes = null;
      }
      // The cleared status follows the side being shown: the split's status when flipped, the
      // parent's otherwise.
      clearedStatusDisplay = String.valueOf(flip ? split.getStatusChar() : ptxn.getStatusChar());
    } else {
      value =  ptxn.getValue();
      description = GraphReportUtil.getTxnDescription(ptxn);
      checkNumDisplay = ptxn.getCheckNumber();
      memoDisplay = GraphReportUtil.getTxnMemo(ptxn);
      if (!baseCurr.equals(currency)) {
        notes = currency.getIDString();
      } else {
        notes = null;
      }
      clearedStatusDisplay = String.valueOf(ptxn.getStatusChar());
    }
    // The running total stays in the base currency; foreign amounts are converted at the parent's
    // date.
    long result = total;
    if (baseCurr.equals(currency)) {
      result += value;
    } else {
      result += CurrencyTable.convertValue(value, currency, baseCurr, ptxn.getDateInt());
    }
    row = getBlankRow();
    ArrayList<String> labelsList = new ArrayList<String>();
    labelsList.add(getAccountName(account, fullPath));
    labelsList.add(dateFormat.format(ptxn.getDateInt()));
    labelsList.add(checkNumDisplay);
    labelsList.add(description);
    if( memoOffset == 1 )
      labelsList.add(memoDisplay);
    
    labelsList.add(parentCatDisplay);
    labelsList.add(parentTagDisplay);
    labelsList.add(clearedStatusDisplay);
    labelsList.add(formatBalance(value, currency, true));
    // The running-total label is always appended, so the row fills every slot up to the widest
    // layout.
    labelsList.add(formatBalance(result, baseCurr, false));
    
    String[] labelsArray = new String[labelsList.size()];
    row.labels = labelsList.toArray(labelsArray);
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(value, result);
    // The main row is the only row counted in subtotals; its split index is set only in split mode
    // so engines can find the split through getRelevantTxn.
    row.reference = new ReportRowItem(ptxn, value, currency, splitsOnly ? splitIndex : -1, true);
    rpt.addRow(row);
    String rateStr;
    // The rate needs a concrete split, so it is skipped for multi-split parents outside split
    // mode.
    if (ptxn.getSplitCount() == 1 || splitsOnly) {
      rateStr = formatRate(ptxn.getSplit(splitIndex), ptxn.getAccount().getCurrencyType());
    } else {
      rateStr = null;
    }
    // The second line shows the tax date, memo, notes and exchange rate under the date,
    // description, category and amount columns.
    if (twoLines) {
      row = getBlankRow();
      row.labels = new String[]{
              null,
              dateFormat.format(ptxn.getTaxDateInt()),
              null,
              memoDisplay,
              notes,
              null, 
              null,
              rateStr,
              null
      };
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(value, 0);
      // Marked as not included, with amount 0, so subtotal engines skip it and it adds nothing.
      row.reference = new ReportRowItem(ptxn, 0, baseCurr, -1, false);
      rpt.addRow(row);
    }
    // Split detail rows are added only for multi-split parents outside split mode, when
    // show-splits is on.
    if (!splitsOnly && addSplits && ptxn.getSplitCount() > 1) {
      for( int ii = 0; ii < ptxn.getSplitCount(); ii++ ) {
        SplitTxn split = ptxn.getSplit(ii);
        row = getBlankRow();
        ArrayList<String> lblsList = new ArrayList<String>();
        lblsList.add(null);
        lblsList.add(null);
        lblsList.add(null);
        // With a separate memo column, "--" fills the description cell and the split's description
        // goes in the memo column.
        if( memoOffset == 1 ) {
          lblsList.add("--");
          lblsList.add(split.getDescription());
        }
        else
          lblsList.add(split.getDescription());
        
        lblsList.add(getAccountName(split.getAccount(), fullPath));
        lblsList.add(getTagText(split));
        lblsList.add(null);
        lblsList.add(formatBalance(split.getParentAmount(), currency, false));
        lblsList.add(null);
        String[] lblsArray = new String[lblsList.size()];
        row.labels = lblsList.toArray(lblsArray);
        row.align = getDefaultColumnAlignment();
        row.color = getColumnColors(split.getParentAmount(), 0);
        // Not included in totals, since the parent row already carries the full amount.
        row.reference = new ReportRowItem(split, split.getParentAmount(), currency, ii, false);
        rpt.addRow(row);
      }
    }
    return result;
  }

  protected void subtotalTransactions(Report rpt, int groupBy, CurrencyType currency, char dec, boolean useTaxDate, CustomDateFormat dateFormat, MDResourceProvider resources, boolean fullPath)
  {
    // Nothing is subtotaled without a grouping or on an empty report.
    if( groupBy == 0 )
      return;
    if( rpt.getRowCount() == 0 )
      return;
    AbstractSubtotalEngine engine;
    // Codes 1 to 5 all use the date engine with the matching interval; the engine gets the report
    // date format and the user's locale for its labels.
    if (groupBy == 1
            || groupBy == 2
            || groupBy == 3
            || groupBy == 4
            || groupBy == 5) {
      Locale locale = mdGUI.getPreferences().getLocale();
      engine = new DateSubtotalEngine(rpt, currency, dec, resources, groupBy, useTaxDate, dateFormat, locale);
    } else if (groupBy == 6) {
      engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, false);
    } else if (groupBy == 7) {
      engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, true);
    } else if (groupBy == 8) {
      engine = new PayeeSubtotalEngine(rpt, currency, dec, resources);
    } else if (groupBy == 9) {
      engine = new CheckNumSubtotalEngine(rpt, currency, dec, resources);
    } else { // none
      return;
    }
    // The engine inserts subtotal rows into rpt directly.
    engine.subtotal();
  }

  private static String getAccountSubtotalDescription(AbstractTxn previousTxn,
                                                      boolean showFullPath,
                                                      boolean shouldBeCategory,
                                                      MDResourceProvider resources,
                                                      String subtotalSuffix)
  {
    // Category grouping labels the group with the split's own account.
    if( shouldBeCategory ) {
      Account category = previousTxn.getAccount();
      String displayName = showFullPath ? category.getFullAccountName() : category.getAccountName();
      return displayName + subtotalSuffix;
    }
    // Account grouping labels the group with the non-category account from the transaction; when
    // there is none the transfers label is used.
    Account account = AccountUtil.getNonCategoryFromTxn(previousTxn);

    
    if( account == null )
      return resources.getStr("report_cat_transfers") + subtotalSuffix;

    String displayName = showFullPath ? account.getFullAccountName() : account.getAccountName();
    return displayName + subtotalSuffix;
  }

  /**
   * Month, quarter and year groups use the interval's title text for the locale, while day and
   * week use its plain string.
   */
  private static String getDateSubtotalDescription(GraphInterval dateRange, Locale locale, boolean useDateRangeTitle, String subtotalSuffix)
  {
    if( useDateRangeTitle )
      return dateRange.toTitleString(locale) + subtotalSuffix;
    return dateRange.toString() + subtotalSuffix;
  }

  /**
   * A blank payee is labeled with the blank-payee resource string.
   */
  private static String getPayeeSubtotalDescription(AbstractTxn previousTxn, MDResourceProvider resources, String subtotalSuffix)
  {
    String payee = GraphReportUtil.getTxnDescription(previousTxn);
    if( StringUtils.isBlank(payee)) {
      return resources.getStr("report_blank_payee") + subtotalSuffix;
    }

    return payee + subtotalSuffix;
  }

  /**
   * The check number comes from the parent transaction, and a blank number gets the blank-checknum
   * resource string.
   */
  private static String getCheckNumSubtotalDescription(AbstractTxn previousTxn, MDResourceProvider resources, String subtotalSuffix)
  {
    String checkNum = previousTxn.getParentTxn().getCheckNumber();
    if( StringUtils.isBlank(checkNum)) {
      return resources.getStr("report_blank_checknum") + subtotalSuffix;
    }

    return checkNum + subtotalSuffix;
  }

  /**
   * Maps grouping codes 1 to 5 to day, week, month, quarter and year; any other code gives
   * DEFAULT.
   */
  private static TimeInterval getTimeInterval(int groupBy)
	{

		if (groupBy == 1) {
			return TimeInterval.DAY;
		} else if (groupBy == 2) {
			return TimeInterval.WEEK;
		} else if (groupBy == 3) {
			return TimeInterval.MONTH;
		} else if (groupBy == 4) {
			return TimeInterval.QUARTER;
		} else if (groupBy == 5) {
			return TimeInterval.YEAR;
		} else {
			return TimeInterval.DEFAULT;
		}

	}

  /**
   * Takes the date of the first row that references a transaction; rows with a null reference,
   * such as the opening balance, are skipped. Returns 0 when none is found.
   */
  private static int getStartDate(Report rpt, boolean useTaxDate) {

    for( int row = 0; row < rpt.getRowCount(); row++ ) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
      if( rowItem == null )
        continue;
      AbstractTxn txn = rowItem.getTxn();
      if( txn != null )
        return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
    }
    // at this point, we haven't found any transactions
    return 0;
  }

  /**
   * Same scan from the bottom, giving the last transaction's date, or 0 when none is found.
   */
  private static int getEndDate(Report rpt, boolean useTaxDate) {

    for( int row = rpt.getRowCount() - 1; row >= 0; row-- ) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
      if( rowItem == null )
        continue;
      AbstractTxn txn = rowItem.getTxn();
      if( txn != null ) {
        return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
      }
    }
    // at this point, we haven't found any transactions
    return 0;
  }

  /**
   * Returns the first row at or after startRow whose item counts toward totals, or the row count
   * when none remains, which ends the subtotal loop.
   */
  private static int findNextSubtotaledRow(Report rpt, int startRow) {
    int row = startRow;
    while( row < rpt.getRowCount() ) {
      ReportRowItem rowItem = (ReportRowItem)(ReportRowItem)rpt.getRow(row).reference;
      if( rowItem == null ) {
        row++;
        continue;
      }
      if( rowItem.isIncluded() )
        return row;
      row++;
    }
    return row;
  }

    

  /**
   * Small helper class to allow one report object (displayed to the user)
   * to be reused as our scratch object. Since each row of the report object contains
   * an object reference, we store our scratch data there (and our transaction reference).
   */
  public class ReportRowItem {

    private final AbstractTxn _transaction; // the transaction we are referencing
    private final long        _reportAmount; // actual amount from our perspective
    private final CurrencyType _currency;     // currency of our amount
    private final int         _splitIndex;  // the split index within transaction 
    private final boolean     _includeInTotal; // is this row included in our total?


    /**
     * Wraps a row's transaction with its signed amount, currency, split index and whether the row
     * counts toward subtotals; addTransaction creates one for every transaction row it adds.
     */
    ReportRowItem(AbstractTxn transaction,
                  long amount,
                  CurrencyType currency,
                  int splitIndex,
                  boolean total)
    {
      _transaction   = transaction;
      _reportAmount  = amount;
      _currency      = currency;
      _splitIndex    = splitIndex;
      _includeInTotal = total;
    }


    public AbstractTxn getTxn() {
      return _transaction;
    }


    long getAmount() {
      return _reportAmount;
    }


    CurrencyType getCurrency() {
      return _currency;
    }


    int getSplitIndex() {
      return _splitIndex;
    }


    boolean isIncluded() {
      return _includeInTotal;
    }
  }


  /**
   * Lifecycle used by subtotal(): init once, then for each included row detectTransition, on a
   * change setupNextTransition, then setupNextReportRow, and finally getSubtotalDescription for
   * the last group.
   */
  protected abstract class AbstractSubtotalEngine
  {
    protected final Report               _report;
    protected final CurrencyType         _baseCurrency;
    protected final MDResourceProvider   _resources;
    protected final char                 _dec;
    private   final String               _subtotalSuffix;

    AbstractSubtotalEngine(Report rpt,
                           CurrencyType baseCurrency,
                           char dec,
                           MDResourceProvider resources)
    {
      _report   = rpt;
      _baseCurrency  = baseCurrency;
      _dec      = dec;
      _resources = resources;
      // The suffix is read once per engine and added to every subtotal label.
      _subtotalSuffix = _resources.getStr("report_total_suffix");
    }

    /** 
     * Initializes our engine and returns true if subtotaling can proceed or
     * false if we should fail to subtotal
     */
    abstract boolean init();


    /** Checks for a transition by comparing the current row item to the previous row item */
    abstract boolean detectTransition(ReportRowItem rowItem);


    /** Returns a transition subtotal description given a suffix */
    abstract String getSubtotalDescription(String suffix);


    /** Called when the engine is ready to detect the next subtotal transition */
    abstract boolean setupNextTransition();


    /** Called after computing our subtotal row before moving the next item */
    abstract void setupNextReportRow(ReportRowItem prevRowItem);


    /**
     * Walks the included rows in order, adding each row's amount to the open group and inserting a
     * subtotal and a blank row before the first row of each new group.
     */
    public void subtotal() {

      RecordRow subtotalRow = getBlankRow();
      long subtotalAmt = 0;
      if( init() == false )
        return;
      // Rows that are not included, such as second lines, split details and the opening balance,
      // are never passed to the engine.
      int row = findNextSubtotaledRow(_report, 0);
      while( row < _report.getRowCount() ) {

        ReportRowItem rowItem = (ReportRowItem)_report.getRow(row).reference;
        // Guards against included rows whose reference holds no transaction.
        if( (rowItem == null) || (rowItem.getTxn() == null) ) {
          row = findNextSubtotaledRow(_report, ++row);
          continue;
        }
        // detect a transition
        if( detectTransition(rowItem) ) {

          // 1) Compute a subtotal row using the current subtotal category
          buildSubtotalRow(subtotalRow, subtotalAmt);

          // 2) Insert a subtotal line in our report
          _report.insertRow(subtotalRow, row++);
          // Inserting two rows moves the current item down two places; row advances by two so it
          // still points at that same item.
          _report.insertRow(RecordRow.BLANK_ROW, row++);

          // 3) Reset working variables
          subtotalRow = getBlankRow();
          subtotalAmt = 0;
          // An engine that runs out of groups stops the walk, and the remaining rows get no
          // subtotal.
          if( setupNextTransition() == false )
            break;
        }
        // root engine setup time
        setupNextReportRow(rowItem);

        // 4) Add ourselves to the total
        if( rowItem.isIncluded() )
          subtotalAmt = sumThisRow(subtotalAmt, rowItem);
        // Each step moves to the next included row, so inserted subtotal and blank rows are never
        // revisited.
        row = findNextSubtotaledRow(_report, ++row);
      }

      // make sure we haven't failed to subtotal all the transactions
      String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
      // A null description, as from a date engine with no interval left, skips the final subtotal
      // row.
      if( subtotalDescription == null )
        return;

      // if we fall through, then one last runthrough is required
      // 1) Compute a subtotal row using the current subtotal category
      buildSubtotalRow(subtotalRow, subtotalAmt);

      // 2) add last row to report
      _report.addRow(subtotalRow);
      _report.addRow(RecordRow.BLANK_ROW);
    }


    /**
     * Default behavior: Calculates the sum we are accumulating into a subtotal row
     */
    protected long sumThisRow(long subtotalAmt, ReportRowItem rowItem)
    {
      // Each row amount is converted from its own currency to the base currency at the
      // transaction's date.
      subtotalAmt += CurrencyTable.convertValue(rowItem.getAmount(), rowItem.getCurrency(), _baseCurrency, rowItem.getTxn().getDateInt());
      return subtotalAmt;
    }

    
  /**
   * Applies the subtotal transaction style to the indicated row for
   * a subtotal group.
   */
    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt)
    {
      int descCol = getDescriptionColumn();
      int  amtCol = getAmountColumn();
      // Styles every cell from the description to the amount column as a total cell, blank by
      // default, then fills the label and the amount.
      for( int ii = descCol; ii <= amtCol; ii++ ) {
        subtotalRow.color[ii] = 1;
        subtotalRow.total[ii] = 1;
        subtotalRow.align[ii] = 2;
        subtotalRow.labels[ii] = " ";
      }
      if( subtotalAmt < 0 )
        subtotalRow.color[amtCol] = 2;

      subtotalRow.labels[descCol] = getSubtotalDescription(_subtotalSuffix);
      subtotalRow.labels[amtCol]  = _baseCurrency.formatFancy(subtotalAmt, _dec);
    }

    protected int getDescriptionColumn() { return _descCol; }
    /**
     * The amount column moves right when the memo column is present; the description column never
     * moves.
     */
    protected int  getAmountColumn() { return _amtCol + memoOffset; }


    /** Transaction item supplied by our specific engine */
    protected AbstractTxn getRelevantTxn(ReportRowItem rowItem)
    {
      // if this row item refers to a split within a parent, return the split
      if( (rowItem.getTxn() instanceof ParentTxn) && (rowItem.getSplitIndex() >= 0) )
        return ((ParentTxn)rowItem.getTxn()).getSplit(rowItem.getSplitIndex());
      // otherwise, return the physical transaction itself
      return rowItem.getTxn();
    }
  }


  /**
   * Splits the span from the first to the last transaction date into day, week, month, quarter or
   * year intervals and subtotals each one that contains rows.
   */
  private class DateSubtotalEngine extends AbstractSubtotalEngine
  {
    private final boolean          _useTaxDate;
    private final boolean          _useDateRangeTitle;
    private final Locale           _locale;
    private final GraphInterval[]  _intervals;
    int                            _intervalIndex = -1;

    DateSubtotalEngine(Report rpt,
                       CurrencyType currency,
                       char dec,
                       MDResourceProvider resources,
                       int groupBy,
                       boolean useTaxDate,
                       CustomDateFormat dateFormat,
                       Locale locale)
    {
      super(rpt, currency, dec, resources);
      _useTaxDate = useTaxDate;
      // month, quarter and year subtotals use a title description
      _useDateRangeTitle = groupBy == 3 || groupBy == 4 || groupBy == 5;
      _locale = locale;

      // Dates come from the finished report; a 0 from either end means no transaction rows were
      // found.
      int startDate = getStartDate(_report, _useTaxDate);
      int endDate   = getEndDate(_report, _useTaxDate);
      // Without a date span no intervals are built, so init returns false and no subtotals are
      // added.
      if( startDate == 0 || endDate == 0 ) {
        _intervals = null;
        return;
      }


      // Intervals are computed once in the constructor, so rows added after construction are not
      // considered.
      _intervals = TimeIntervalUtil.getDateIntervalList(dateFormat, new DateRange(startDate, endDate), getTimeInterval(groupBy));
    }

    /* @inheritDoc */
    @Override
		boolean init()
    {
      // An empty interval list also disables subtotaling.
      if( (_intervals == null) || (_intervals.length == 0) )
        return false;
      _intervalIndex = 0;
      return true;
    }


    /* @inheritDoc */
    @Override
    boolean detectTransition(ReportRowItem rowItem)
    {
      int date = _useTaxDate
               ? rowItem.getTxn().getTaxDateInt()
               : rowItem.getTxn().getDateInt();
      // A row starts a new group when its date lies outside the current interval.
      return _intervals[_intervalIndex].contains(date) == false;
    }


    /* @inheritDoc */
    @Override
		String getSubtotalDescription(String suffix)
    {
    	String ret;
      // After the last interval has been used up the description is null, which suppresses the
      // final subtotal row.
      if( (_intervals == null) || (_intervalIndex == _intervals.length) )
    	  ret =  null;
      else
    	  ret = getDateSubtotalDescription(_intervals[_intervalIndex], _locale, _useDateRangeTitle, suffix);
      return ret;
    }

    /* @inheritDoc */
    @Override
		boolean setupNextTransition()
    {
      _intervalIndex += 1;
      // Returns false once past the last interval, which stops the subtotal loop.
      return _intervalIndex != _intervals.length;
    }


    /* @inheritDoc */
    @Override
		void setupNextReportRow(ReportRowItem prevRowItem)
    {
      // Skips empty intervals; for example with monthly intervals Jan, Feb, Mar and rows dated Jan
      // 5 and Mar 2, the Mar 2 row closes January, moves the index to Feb, and this loop then
      // advances to Mar.
      int date = _useTaxDate
               ? prevRowItem.getTxn().getTaxDateInt()
               : prevRowItem.getTxn().getDateInt();
      // skip intervals that hold no transactions
      while( _intervalIndex < _intervals.length - 1 && !_intervals[_intervalIndex].contains(date) )
        _intervalIndex++;
    }
  }


  /**
   * Groups rows by account or, when built for category grouping, by the split's own account,
   * comparing each row with the one before it.
   */
  protected class AccountSubtotalEngine extends AbstractSubtotalEngine
  {
    private final boolean       _shouldBeCategory;
    protected final   boolean   _showFullPath;
    private   AbstractTxn       _previousTxn;

    AccountSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources, boolean showFullPath, boolean shouldBeCategory)
    {
      super(rpt, currency, dec, resources);
      _shouldBeCategory = shouldBeCategory;
      _showFullPath = showFullPath;
    }

    /**
     * Overload on a bare transaction, also called directly by generate to track group changes
     * while rows are added; the first transaction never counts as a change.
     */
    public boolean detectTransition(AbstractTxn txnToUse) {
      if (_previousTxn == null)
        return false;
      int result;
      if (_shouldBeCategory) {
        result = AccountUtil.compareAccountNames(_previousTxn.getAccount(), txnToUse.getAccount());
      } else {
        result = AccountUtil.compCategoryOrAccount(_previousTxn, txnToUse);
      }
      return result != 0;
    }

    /**
     * Must be called after detectTransition for each transaction, since the next comparison uses
     * the transaction stored here.
     */
    public void setupNextTransaction(AbstractTxn txnToUse) {
      _previousTxn = txnToUse;
    }
    
    /**
     * Returns null until a transaction has been seen; generate uses this account to decide
     * flipping for the group.
     */
    public Account getSubtotalAccount() {
      if (_previousTxn == null)
        return null;
      if (_shouldBeCategory) {
        return _previousTxn.getAccount();
      }
      return AccountUtil.getNonCategoryFromTxn(_previousTxn);
    }


    /* @inheritDoc */
    @Override
		boolean init()
    {
        // Clears any transaction left from earlier use so the first row does not count as a
        // change.
        _previousTxn = null;
        return true;
    }


    /* @inheritDoc */
    @Override
		boolean detectTransition(ReportRowItem rowItem) {

      // Compares the split a row stands for, not the parent, since grouping by account or category
      // is by split.
      AbstractTxn txnToUse = getRelevantTxn(rowItem);
      return detectTransition(txnToUse);
    }


    /* @inheritDoc */
    @Override
		String getSubtotalDescription(String suffix)
    {
      return getAccountSubtotalDescription(_previousTxn, _showFullPath, _shouldBeCategory, _resources, suffix);
    }


    /* @inheritDoc */
    @Override
		boolean setupNextTransition()
    {
      // Account groups never run out, so the walk continues to the last row.
      return true;
    }


    /* @inheritDoc */
    @Override
		void setupNextReportRow(ReportRowItem prevRowItem)
    {
      AbstractTxn txnToUse = getRelevantTxn(prevRowItem);
      setupNextTransaction(txnToUse);
    }
  }
    


  /**
   * Groups adjacent rows whose descriptions compare equal according to
   * AccountUtil.compDescription.
   */
  protected class PayeeSubtotalEngine extends AbstractSubtotalEngine
  {
    private AbstractTxn  _previousTxn;
    
    PayeeSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources)
    {
      super(rpt, currency, dec, resources);
    }

    /* @inheritDoc */
    @Override
		boolean init()
    {
      _previousTxn = null;
      return true;
    }


    /* @inheritDoc */
    @Override
		boolean detectTransition(ReportRowItem rowItem)
    {
      if( _previousTxn == null )
        return false;

      AbstractTxn txnToUse = getRelevantTxn(rowItem);
      // Uses the split a row stands for when one is set, so split-level descriptions decide the
      // grouping.
      int result = AccountUtil.compDescription(_previousTxn, txnToUse);
      return result != 0;
    }


    /* @inheritDoc */
    @Override
		String getSubtotalDescription(String suffix)
    {
      return getPayeeSubtotalDescription(_previousTxn, _resources, suffix);
    }


    /* @inheritDoc */
    @Override
		boolean setupNextTransition()
    {
      return true;
    }


    /* @inheritDoc */
    @Override
		void setupNextReportRow(ReportRowItem prevRowItem)
    {
      // Remembers the row's split or transaction so the next row and the subtotal label use it.
      _previousTxn = getRelevantTxn(prevRowItem);
    }
  }



  /**
   * Groups adjacent rows by check number.
   */
  private class CheckNumSubtotalEngine extends AbstractSubtotalEngine
  {
    private AbstractTxn  _previousTxn;
    CheckNumSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources)
    {
      super(rpt, currency, dec, resources);
    }

    /* @inheritDoc */
    @Override
		boolean init()
    {
      _previousTxn = null;
      return true;
    }


    /* @inheritDoc */
    @Override
		boolean detectTransition(ReportRowItem rowItem)
    {
      // The first row only sets the reference transaction and never closes a group.
      if( _previousTxn == null )
        return false;
      // for this case, ignore split boundaries
      int result = AccountUtil.compCheckNumBoth(_previousTxn, rowItem.getTxn(), true);
      return result != 0;
    }


    /* @inheritDoc */
    @Override
		String getSubtotalDescription(String suffix)
    {
      return getCheckNumSubtotalDescription(_previousTxn, _resources, suffix);
    }


    /* @inheritDoc */
    @Override
		boolean setupNextTransition()
    {
      return true;
    }


    /* @inheritDoc */
    @Override
		void setupNextReportRow(ReportRowItem prevRowItem)
    {
      // Keeps the row's own transaction, not its split, matching the comparison in
      // detectTransition.
      _previousTxn = prevRowItem.getTxn();
    }
  }
    

}
