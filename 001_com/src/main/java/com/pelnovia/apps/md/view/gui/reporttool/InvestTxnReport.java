/*
 * Builds a ten-column report of investment-account transactions from the search criteria and check
 * boxes in a configuration panel. setParameters restores those controls from a saved SyncRecord.
 * generate turns the current choices into an AggregateTxnSearch, writes each criterion back into a
 * new SyncRecord under the same keys setParameters reads, and sorts the matches for the chosen
 * grouping. It then writes one or two rows per transaction and adds subtotal and total rows, with
 * the subtotal engines calling back through the SubtotalEngineDelegate methods at the end. Because
 * save and restore share key names and formats ("combine", "accounts", "amount", "cleared",
 * "tags2" and others), changing one side means changing the other.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestActionTxnSearch;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.SecurityComparator;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.TagLogic;
import com.pelnovia.apps.md.view.gui.TxnAmountSearch;
import com.pelnovia.apps.md.view.gui.TxnClearedSearch;
import com.pelnovia.apps.md.view.gui.TxnDateSearch;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;
import com.pelnovia.apps.md.view.gui.TxnTagsSearch;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Report on investment transactions
 * 
 */
public class InvestTxnReport extends ReportGenerator implements AbstractSubtotalEngine.SubtotalEngineDelegate {
  
  /**
   * Shared search-criteria panel, created once and then reused by later panel rebuilds because
   * getConfigPanel only constructs it while it is null.
   */
  protected TxnSearchConfigPanel _searchConfig = null;
  /**
   * Its selected GroupingItem decides both the sort order in sortForGrouping and which subtotal
   * engine subtotalTransactions builds.
   */
  protected JComboBox<GroupingItem> _subtotalByChoice;
  protected JCheckBox _twoLineBox;
  protected JCheckBox _sameLineBox;
  protected JCheckBox _showSplitsBox;
  protected JCheckBox _incSubAcctsCheckbox;
  protected JCheckBox _fullPathBox;

  /**
   * Static, so every instance sees the labels most recently loaded by any generate call.
   */
  protected static String _splitLabel1;
  protected static String _splitLabel2;

  /**
   * Column index returned to subtotal engines by getDescriptionColumn; 3 matches the description
   * position in the rows built by addTransaction.
   */
  protected int _descCol = 3;
  /**
   * generate sets this to 9, the last of the ten columns, before building the report; addTotalRow
   * and getAmountColumn use it.
   */
  protected int _amtCol = 7;
  /**
   * Added to _amtCol by getAmountColumn; nothing in this class assigns it.
   */
  int memoOffset;
  /**
   * These three flags decide whether optional controls go into the layout; getConfigPanel clears
   * all three before building.
   */
  protected boolean _showTagCtrls = true;
  protected boolean _showSplitCtrl = true;
  protected boolean _showSubAccountCtrl = true;

  public String getName() {
    return mdGUI.strings().report_invest_txn; 
  }

  /**
   * Rebuilds the layout only on a reset or on first use, but reapplies the investment-only account
   * filter on every call. y counts grid rows, so each control added with y++ takes the next row in
   * column 1.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Cleared before any build, so the search panel is created without tag controls and the split
    // and sub-account boxes are not added below.
    _showTagCtrls = false;
    _showSplitCtrl = false;
    _showSubAccountCtrl = false;
    if (reset || configPanel == null) {
      setupConfigPanel(reset);
      // On a reset the existing search panel is kept and placed into the freshly set-up layout
      // rather than replaced.
      if (_searchConfig == null) {
        _searchConfig =
          new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), false, _showTagCtrls, false, true);
      }
      int y=0;
      // Row 0 holds the search panel across both grid columns; the check boxes follow in column 1
      // from row 1.
      configPanel.add(_searchConfig, GridC.getc(0, y++).colspan(2).field());

      _twoLineBox = new JCheckBox(mdGUI.getStr("two_line_mode"));
      _sameLineBox = new JCheckBox(mdGUI.getStr("show_memo"));
      _showSplitsBox = new JCheckBox(mdGUI.getStr("show_splits"));
      // Created selected, so sub-accounts are included unless saved settings say otherwise.
      _incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
      _fullPathBox = new JCheckBox(mdGUI.getStr("show_full_account_path"));

      // The strut in column 0 is as wide as the search panel's labels, so the controls in column 1
      // line up with the search fields above.
      configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()), GridC.getc(0, y));
      buildSubtotalChooser();
      configPanel.add(_subtotalByChoice, GridC.getc(1, y++).field());
      configPanel.add(_sameLineBox, GridC.getc(1, y++).field());
      configPanel.add(_twoLineBox, GridC.getc(1, y++).field());
      if (_showSplitCtrl) {
        configPanel.add(_showSplitsBox, GridC.getc(1, y++).field());
      }
      if (_showSubAccountCtrl) {
        configPanel.add(_incSubAcctsCheckbox, GridC.getc(1, y++).field());
      }
      configPanel.add(_fullPathBox, GridC.getc(1, y++).field());
      // A final strut row with wy(1) sits after the last control.
      configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1));
    }
    // Limits the account chooser to investment accounts and lists each by full name; a null
    // account is shown as the text "null".
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        return acct.getAccountType() == Account.AccountType.INVESTMENT;
      }

      public String format(Account acct) {
        if (acct == null) {
          return "null";
        }
        return acct.getFullAccountName();
      }
    };
    // Runs whether or not the panel was rebuilt, so the filter is in place after every call.
    _searchConfig.setAccountFilter(search, null, false);
    return configPanel;
  }

  /**
   * Calls getConfigPanel first so the controls exist, then fills them from the loaded settings.
   * Criteria keys are applied only when the settings are not empty, while the check boxes are set
   * in both cases from saved values or preference defaults.
   */
  public void setParameters(SyncRecord settings) {
    // The reset signal controls both whether the panel is rebuilt and which settings
    // checkForDefaultSettings returns.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    // Clears earlier criteria before loading, so keys absent from the settings leave their
    // criteria at reset state.
    _searchConfig.reset();

    // With no saved settings only the date range is set, to the current year; every other
    // criterion stays as reset left it.
    if (loadedSettings.isEmpty()) {
      _searchConfig.setDatesToThisYear();
    } else {
      // combined or intersection
      AggregateTxnSearch.GroupingType grouping =
          AggregateTxnSearch.GroupingType.fromInt(loadedSettings.getInt("combine", 0), AggregateTxnSearch.GroupingType.INTERSECTION);
      // The stored "combine" integer goes through fromInt with INTERSECTION as the second
      // argument; a missing key reads as 0.
      _searchConfig.setGroupingType(grouping);
      // selected account
      if (loadedSettings.containsKey("accounts")) {
        // The value may be a UUID or a legacy number; a blank value, an unknown account or a
        // NumberFormatException each leave the account unset.
        String strAcctId = loadedSettings.getStr("accounts", "");
        if (!StringUtils.isBlank(strAcctId)) {
          try {
            Account account = book.getAccountByUUIDOrLegacyNumber(strAcctId);
            if (account != null) {
              _searchConfig.setAccount(account);
            }
          } catch (NumberFormatException ex) {
          }
        }
      }
      // subtotal by
      if (loadedSettings.containsKey("group_by")) {
        // Maps the stored preference value to a ReportGrouping and selects the first combo item
        // carrying it; with no match the selection is left unchanged.
        ReportGrouping configGrouping = ReportGrouping.fromPreferencesValue(loadedSettings.getString("group_by", ""));
        for (int i = 0; i < _subtotalByChoice.getItemCount(); i++) {
          if (_subtotalByChoice.getItemAt(i).grouping == configGrouping) {
            _subtotalByChoice.setSelectedIndex(i);
            break;
          }
        }
      }
      // amount
      if (loadedSettings.containsKey("amount")) {
        // The value has the "min|max" form written by getAmountValues.
        setAmountValues(loadedSettings.getStr("amount", ""));
      }
      // The panel loads its own keys here; the check number, memo, action, cleared and tag keys
      // are applied after it.
      _searchConfig.loadFromParameters(loadedSettings);

      // date range
      loadDateRangeFromParameters(loadedSettings);

      if (loadedSettings.containsKey("cknum")) {
        _searchConfig.setCheckNum(loadedSettings.getStr("cknum", ""));
      }
      if (loadedSettings.containsKey("memo")) {
        _searchConfig.setMemo(loadedSettings.getStr("memo", ""));
      }
      // actions
      List<InvestTxnType> actionTypes = loadedSettings.getStringList("actions")
          .stream().map(InvestTxnType::txnTypeForStringID)
          .filter(Objects::nonNull)
          .toList();
      if (!actionTypes.isEmpty()) {
        _searchConfig.setActions(actionTypes);
      }
      // cleared values
      if (loadedSettings.containsKey("cleared")) {
        // Letters c, r and u, as written by getClearedValue.
        setClearedValues(loadedSettings.getStr("cleared", ""));
      }

      // The older "tags" key holds an ID string and is converted to tag names with LegacyTxnTags;
      // it wins over "tags2" when both exist. buildSearchQuery removes "tags", so a re-saved
      // report keeps only "tags2".
      String oldTagFilter = loadedSettings.getString("tags", null);
      if (oldTagFilter != null) {
        setTagsValue(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter), loadedSettings.getStr("taglogic", null));
      } else {
        List<String> tags = loadedSettings.getStringList("tags2");
        if (!tags.isEmpty()) {
          setTagsValue(tags, loadedSettings.getStr("taglogic", null));
        }
      }
    }
    // A missing "twolines" key falls back to the user's two-line transaction preference, which
    // defaults to false.
    boolean defaultTwoLine =
        mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false);
    _twoLineBox.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine));
    _sameLineBox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
    
    // This value is replaced further down.
    _showSplitsBox.setSelected(loadedSettings.getBoolean("show_splits", false));
    if (loadedSettings.containsKey("include_subaccounts")) {
      _incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
    }
    // A missing "fullpath" key falls back to the show_full_account_path preference, which defaults
    // to true.
    boolean defaultFullPaths =
        mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
    _fullPathBox.setSelected(loadedSettings.getBoolean("fullpath", defaultFullPaths));
    // Whatever was loaded above, these two lines leave splits off and sub-accounts on, in line
    // with generate passing true for includeSubAccounts.
    _showSplitsBox.setSelected(false);
    _incSubAcctsCheckbox.setSelected(true);
  }

  /**
   * Pairs a grouping with its display label; toString returns the label so the combo box shows it.
   */
  private static class GroupingItem {
    ReportGrouping grouping;
    String label;

    GroupingItem(ReportGrouping grouping, String label) {
      this.grouping = grouping;
      this.label = label;
    }

    public String toString() {
      return label;
    }
  }

  /**
   * Each array has ten slots, one per report column, matching the ten headers built in generate.
   */
  public RecordRow getBlankRow() {
    return new RecordRow(new String[10],
        new byte[10],
        new byte[10],
        new byte[10],
        new byte[10]);
  }

  /**
   * Collects the current control values into config while building headers and the search, returns
   * null when nothing matches, and otherwise returns the finished Report with the settings stored
   * on it. Rows are written in the order set by sortForGrouping, and subtotals and the grand total
   * are added only after all transaction rows.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    
    loadSettingsFromPreferences();
    
    ReportGrouping groupBy = ReportGrouping.NONE;
    // When the selection is not a GroupingItem, for example null, the report is ungrouped.
    Object groupItemObj = _subtotalByChoice.getSelectedItem();
    if (groupItemObj instanceof GroupingItem) {
      groupBy = ((GroupingItem) groupItemObj).grouping;
    }
    config.put("group_by", groupBy.getPreferencesValue());

    boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines);

    boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath);
    
    // In two-line mode each header gains a second line naming the field shown on a transaction's
    // second row; columns with nothing on that row get "\n " so every header has two lines.
    String acctHeader = mdGUI.getStr("table_column_account");
    if (twoLines) {
      acctHeader = acctHeader + "\n ";
    }
    // Example: two-line mode gives the date header a second line with the tax-date label, matching
    // the tax date that addTransaction writes on the second row.
    String dateHeader = mdGUI.getStr("table_column_date");
    if (twoLines) {
      dateHeader = dateHeader
        + "\n"
        + mdGUI.getStr("table_column_taxdate");
    }
    String actionHeader = mdGUI.getStr("table_column_action");
    if (twoLines) {
      actionHeader = actionHeader
        + "\n"
        + mdGUI.getStr("table_column_checknum");
    }
    String descHeader = mdGUI.getStr("table_column_description");
    if (twoLines) {
      descHeader = descHeader
      + "\n"
      + mdGUI.getStr("table_column_memo");
    }
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if (twoLines) {
      clearedHeader = clearedHeader + "\n ";
    }
    String securityHeader = mdGUI.getStr("sec");
    if (twoLines) {
      securityHeader = securityHeader + "\n ";
    }
    String shareHeader = mdGUI.getStr("table_column_shares");
    if (twoLines) {
      shareHeader = shareHeader + "\n ";
    }
    String priceHeader = mdGUI.getStr("table_column_price");
    if (twoLines) {
      priceHeader = priceHeader + "\n ";
    }
    String feeHeader = mdGUI.getStr("table_column_fee");
    if (twoLines) {
      feeHeader = feeHeader
        + "\n"
        + mdGUI.getStr("table_column_feecat");
    }

    String amtHeader = mdGUI.getStr("table_column_amount");
    if (twoLines) {
      amtHeader = amtHeader
        + "\n"
        + mdGUI.getStr("table_column_category");
    }

    // Index 9 is the amount column, the tenth header below.
    _descCol = 3;
    _amtCol = 9;
    Report rpt = new Report(new String[] {acctHeader,
                                          dateHeader,
                                          actionHeader,
                                          descHeader,
                                          clearedHeader,
                                          securityHeader,
                                          shareHeader,
                                          priceHeader,
                                          feeHeader,
                                          amtHeader});

    rpt.setTitle(getName());
    // Passing true makes an account criterion match sub-accounts of the chosen account as well.
    AggregateTxnSearch search = buildSearchQuery(config, true);
    // Reloaded on each run, which replaces the static values for every instance.
    _splitLabel1 = mdGUI.getStr("split_label1");
    _splitLabel2 = mdGUI.getStr("split_label2");
    CurrencyType baseCurr = book
      .getCurrencies()
      .getBaseType();

    List<Txn> resultSet = new ArrayList<>();
    book.getTransactionSet()
      .getTransactions(search, resultSet);
    // No matching transactions yields null rather than an empty report.
    if (resultSet.isEmpty()) {
      return null;
    }

    // The rows are written in this sorted order, so the grouping choice also decides row order.
    sortForGrouping(groupBy, resultSet);

    int minDate = Integer.MAX_VALUE;
    boolean useTaxDate = _searchConfig.getTaxDateOnly();
    for (Txn txn : resultSet) {
      minDate = Math.min(minDate,
          useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
    }
    // addTransaction returns the running total with the transaction's value converted to the base
    // currency, so the total is in base currency even when accounts use other currencies.
    long total = 0;
    for (Txn txn : resultSet) {
      total = addTransaction(rpt, txn, _dateFormat, total, baseCurr, twoLines, fullPath);
    }

    // Runs over the rows already written; the engine is chosen from groupBy.
    subtotalTransactions(rpt, groupBy, baseCurr, dec, useTaxDate, _dateFormat, mdGUI.getResources(), fullPath);

    // Total goes in the amount column with no running balance and a start balance of 0.
    addTotalRow(rpt, total, false, _amtCol, 0, baseCurr);
    TxnReportRow.enableDrillDown(rpt);
    storeReportSettings(config, rpt);

    return rpt;
  }

  protected GroupingItem newGroupItem(ReportGrouping grouping) {
    return new GroupingItem(grouping, mdGUI.getResources().getString(grouping));
  }

  protected void buildSubtotalChooser() {
    _subtotalByChoice = new JComboBox<>();
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.NONE));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.DAY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.WEEK));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.MONTH));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.QUARTER));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.YEAR));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.ACCOUNT));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.CATEGORY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.DESCRIPTION));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.CHECK_NUMBER));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.SECURITY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.FEE_CATEGORY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.INVESTMENT_ACTION));
    _subtotalByChoice.setMaximumRowCount(_subtotalByChoice.getItemCount());
  }

  /**
   * Adds one criterion to the search for each criterion the panel reports as active and records
   * the matching setting in config. A final criterion restricting transactions to investment
   * accounts is added in every case. The panel's grouping type is set on the search and saved
   * under "combine".
   */
  private AggregateTxnSearch buildSearchQuery(SyncRecord config,
                                              final boolean includeSubAccounts)
  {
    final AggregateTxnSearch search = new AggregateTxnSearch();

    AggregateTxnSearch.GroupingType combineGrouping = _searchConfig.getGroupingType();
    search.setGrouping(combineGrouping);
    config.put("combine", combineGrouping.intValue());

    if (_searchConfig.hasDateCriterion()) {
      search.addCriteria(
              new TxnDateSearch(
                _searchConfig.getMinimumDate(),
                _searchConfig.getMaximumDate(),
                _searchConfig.getTaxDateOnly()
              ));
      // The date range is saved through SearchReport; setParameters reads it back through
      // loadDateRangeFromParameters.
      SearchReport.storeDateRangeToParameters(_searchConfig, config);
    }
    // Category criteria are only added when no account is selected.
    if (_searchConfig.hasAccountCriterion()) {
      final Account selectedAcct = _searchConfig.getAccount();
      search.addCriteria(new TxnSearch() {
        public boolean matches(Txn txn) {
          Account txnAccount = txn.getAccount();
          // With sub-accounts included the transaction's account must descend from the chosen one;
          // otherwise it must be that exact account object.
          return includeSubAccounts
            ? txnAccount.isDescendantOf(selectedAcct)
            : txnAccount == selectedAcct;
        }
        public boolean matchesAll() { return false; }
      });
      // Saved as the UUID; setParameters also accepts a legacy number for this key.
      config.put("accounts", String.valueOf(selectedAcct.getUUID()));
    } else {
      // With no account chosen, only bank, credit card, investment, asset and liability accounts
      // match; any other account type returns false.
      search.addCriteria(new TxnSearch() {
        public boolean matches(@NotNull Txn txn) {
          switch (txn.getAccount().getAccountType()) {
            case BANK:
            case CREDIT_CARD:
            case INVESTMENT:
            case ASSET:
            case LIABILITY:
              return true;
          }
          return false;
        }
        public boolean matchesAll() { return false; }
      });

      if (_searchConfig.hasCategoriesCriterion()) {
        final AcctFilter categories = _searchConfig.getCategories().getAcctSearch();
        search.addCriteria(new TxnSearch() {
          public boolean matches(Txn txn) {
            // Categories are tested against the transaction's other-side account, not its own
            // account.
            return categories.matches(txn.getOtherSideAccount());
          }
          public boolean matchesAll() { return false; }
        });
      }
    }
    // Passed as the last argument of TxnAmountSearch.
    boolean checkBothSides = false;
    if (_searchConfig.hasAmountCriterion()) {
      double min = _searchConfig.getMinimumAmount();
      double max = _searchConfig.getMaximumAmount();
      search.addCriteria(new TxnAmountSearch(min, max, checkBothSides));
      // Saved in ascending "min|max" order by getAmountValues, whatever order the panel returned.
      config.put("amount", getAmountValues(min, max));
    }

    // The panel adds the description criterion and its setting itself.
    _searchConfig.addDescriptionCriterion(search, config);
    
    if (_searchConfig.hasCheckNumCriterion()) {
      // The check number is matched with GenericTxnSearch, with false and the short date formatter
      // from preferences as the other arguments.
      search.addCriteria(
        new GenericTxnSearch(
          GenericTxnSearch.Field.CHECKNUM,
          _searchConfig.getCheckNum(),
          false,
          mdGUI.getPreferences().getShortDateFormatter()
        )
      );
      config.put("cknum", _searchConfig.getCheckNum());
    }

    if (_searchConfig.hasMemoCriterion()) {
      search.addCriteria(
        new GenericTxnSearch(
          GenericTxnSearch.Field.MEMO,
          _searchConfig.getMemo(),
          false,
          mdGUI.getPreferences().getShortDateFormatter()
        )
      );
      config.put("memo", _searchConfig.getMemo());
    }
    
    if (_searchConfig.hasActionsCriterion()) {
      List<InvestTxnType> actionTypes = _searchConfig.getActions();
      search.addCriteria(new InvestActionTxnSearch(actionTypes));
      // Saved as a list of ID strings, which setParameters maps back with txnTypeForStringID.
      config.put("actions", actionTypes.stream().map(InvestTxnType::getIDString).toList());
    }

    if (_searchConfig.hasClearedCriterion()) {
      search.addCriteria(
        new TxnClearedSearch(
          _searchConfig.getClearedCleared(),
          _searchConfig.getClearedReconciling(),
          _searchConfig.getClearedUncleared()
        )
      );
      // Example: cleared and uncleared selected, reconciling not, saves "cu".
      config.put(
        "cleared",
        getClearedValue(_searchConfig.getClearedCleared(),
                        _searchConfig.getClearedReconciling(),
                        _searchConfig.getClearedUncleared())
      );
    }

    if (_searchConfig.hasTagsCriterion()) {
      search.addCriteria(new TxnTagsSearch(_searchConfig.getTags(), _searchConfig.getTagLogic()));
      config.put("tags2", _searchConfig.getTags());
      config.put("taglogic", _searchConfig.getTagLogic().getConfigKey());
    } else {
      // Removing the key when the criterion is off stops an old tag list from being restored.
      config.remove("tags2");
    }
    // The legacy key is removed on every build because setParameters would prefer it over "tags2".
    config.remove("tags");

    // Make sure this is an investment transaction
    search.addCriteria(new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT;
      }
      public boolean matchesAll() { return false; }
    });

    return search;
  }

  /**
   * Builds a bold total row followed by a blank row. The labels array has column + 2 entries so an
   * optional running-balance value fits one column after the total. Example with column 9, total
   * 5000 and start balance 2000 and a running balance: column 9 shows 3000 and column 10 shows
   * 5000.
   */
  protected void addTotalRow(Report rpt,
                             long total,
                             boolean hasRunningBalance,
                             int column,
                             long startBalance,
                             CurrencyType baseCurr)
  {
    RecordRow row = getBlankRow();
    row.total = getColumnTotalStyle();
    // Replaces the ten-slot labels from getBlankRow; with column 9 this gives eleven slots, label
    // 0 holding the "total" text.
    row.labels = new String[column + 2];
    row.labels[0] = mdGUI.getStr("total");

    long sum = total - startBalance;

    if (hasRunningBalance) {
      row.labels[column] = GraphReportUtil.formatBalance(sum, baseCurr, dec, true);
      row.labels[column + 1] = GraphReportUtil.formatBalance(total, baseCurr, dec, true);
    } else {
      row.labels[column] = GraphReportUtil.formatBalance(total, baseCurr, dec, true);
    }
    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();

    // Starts with fee colored black and the amount colored from total, then overwrites the chosen
    // column below.
    row.color = getColumnColors(0, total);

    if (hasRunningBalance) {
      // Byte 2 is the value getColumnColors names red and byte 1 the value it names black, so
      // negative figures show in red.
      row.color[column] = sum < 0 ? (byte) 2 : (byte) 1;
      row.color[column + 1] = total < 0 ? (byte) 2 : (byte) 1;
    } else {
      row.color[column] = total < 0 ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * Both accessors are read by subtotal engines through this class as delegate.
   */
  public int getDescriptionColumn() { return _descCol; }
  public int getAmountColumn() { return _amtCol + memoOffset; }

  /**
   * One entry per column: the six text columns share one value, and shares, price, fee and amount
   * share another.
   */
  protected byte[] getDefaultColumnAlignment() {
    return new byte[] {
      1,
      1,
      1,
      1,
      1,
      1,
      2,
      2,
      2,
      2
    };
  }

  /**
   * One entry per column, the same value for all ten.
   */
  protected byte[] getColumnTotalStyle() {
    return new byte[] {
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
    };
  }

  /**
   * One entry per column, the same value for all ten; addTotalRow uses it as the row style.
   */
  protected byte[] getColumnBoldStyle() {
    return new byte[] {
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2
    };
  }

  /**
   * Treats value as the fee and total as the amount, with zero shares and price, so only the fee
   * and amount columns can turn red.
   */
  protected byte[] getColumnColors(long value, long total) {
    return getColumnColors(0L, 0.0D, value, total);
  }

  /**
   * The six text columns are black; shares, price, fee and amount each turn red when negative.
   */
  private byte[] getColumnColors(long shares, double price, long fee, long amount) {
    byte black = 1;
    byte red = 2;

    return new byte[] {
      black,
      black,
      black,
      black,
      black,
      black,

      shares < 0 ? red : black,
      price < 0 ? red : black,
      fee < 0 ? red : black,
      amount < 0 ? red : black
    };
  }

  /**
   * Adds a main row and, in two-line mode, a second detail row for one transaction, and returns
   * the running total with this transaction added. When the account currency differs from the base
   * currency, the value is converted at the transaction's date before being added. The row shows
   * the value in the account's own currency.
   */
  private long addTransaction(Report rpt, Txn txn, CustomDateFormat dateFormat,
      	long total, CurrencyType baseCurr, boolean twoLines, boolean fullPath)
  {
    Account account = txn.getAccount();
    CurrencyType currency = account.getCurrencyType();
    long value = txn.getValue();
    String description = txn.getDescription();
    String checkNumDisplay = txn.getCheckNumber();
    String clearedStatusDisplay = String.valueOf(txn.getStatusChar());
    long result = total;
    if (baseCurr.equals(currency)) {
      result += value;
    } else {
      result += CurrencyTable
        .convertValue(value, currency, baseCurr, txn.getDateInt());
    }

    // The true row's investFields supply the column values, and the row is also set as the
    // reference for drill-down and for the delegate date lookups.
    TxnReportRow rowItem = new TxnReportRow(txn, value, currency, true);
    InvestFields fields = rowItem.investFields;
		String memoDisplay = fields.hasMemo ? fields.memo : "";
    String actionDisplay = mdGUI.getResources().getString(fields.txnType, true);
		String securityDisplay = fields.hasSecurity && fields.security != null
        ? GraphReportUtil.getAccountName(fields.security, fullPath)
        : " ";
		// Zero shares or no shares field shows a blank cell instead of a formatted zero.
		long shares = SecuritySubtotalEngine.getShareCount(fields);
		String shareDisplay = fields.hasShares && shares != 0L
				? GraphReportUtil.formatShares(shares, fields.secCurr.getDecimalPlaces(), fields.secCurr, dec)
				: " ";
		RecordRow row = getBlankRow();
		// A price is shown only when the transaction has both a price and a security currency.
		String priceDisplay = fields.hasPrice && fields.secCurr != null
				? getSharePrice(fields, dec)
				: " ";
		// The fee is negated for display and color. Example: a stored fee of 995 shows as -995 and
		// colors the fee cell red.
		long fee = -fields.fee;
		// A zero or absent fee shows blank.
		String feeDisplay = fields.hasFee && fields.fee != 0L ? currency.formatSemiFancy(fee, dec) : " ";
		String amountDisplay = fields.hasAmount ? currency.formatSemiFancy(value, dec) : " ";
		// The order must match the ten headers; the date column uses the transaction date, and the
		// tax date appears on the second row.
		row.labels = new String[]{
				GraphReportUtil.getAccountName(account, fullPath),
				dateFormat.format(txn.getDateInt()),
				actionDisplay,
				description,
				clearedStatusDisplay,
				securityDisplay,
				shareDisplay,
				priceDisplay,
				feeDisplay,
				amountDisplay
		};
    row.align = getDefaultColumnAlignment();
		row.color = getColumnColors(shares, fields.price, fee, value);
		row.setReference(rowItem);
    rpt.addRow(row);

    // The second row holds tax date, check number, memo, fee account and category under the second
    // lines of the headers.
    if (twoLines) {
			String feeAccountName = fields.hasFee && fields.feeAcct != null
          ? GraphReportUtil.getAccountName(fields.feeAcct, fullPath)
          : null;
			String categoryName = fields.hasCategory && fields.category != null
          ? GraphReportUtil.getAccountName(fields.category, fullPath)
          : null;
      row = getBlankRow();
      row.labels = new String[] {null,
      	dateFormat.format(txn.getTaxDateInt()),
				checkNumDisplay, memoDisplay, null, null,
				null, null, feeAccountName, categoryName
      };
      row.align = getDefaultColumnAlignment();
      // All zeros, so every cell on the detail row is black.
      row.color = getColumnColors(0L, 0.0D, 0L, 0L);
      // false marks this as the secondary row for the same transaction.
      row.setReference(new TxnReportRow(txn, value, currency, false));
      rpt.addRow(row);
    }

    return result;
  }

  /**
   * Picks the comparator for the grouping. Day, week, month, quarter, year and none fall to the
   * default branch, ordered by tax date or date and then check number, depending on the panel's
   * tax-date setting.
   */
  private void sortForGrouping(ReportGrouping groupBy, List<Txn> reportSet) {
    boolean useTaxDate = _searchConfig.getTaxDateOnly();
    switch (groupBy) {
      case ACCOUNT:
        reportSet.sort(TxnUtil.OTHER_ACCOUNT_THEN_DATE_COMPARATOR);
        return;
      case CATEGORY:
        // The same comparator source serves CATEGORY and FEE_CATEGORY; the boolean argument is
        // false here and true for FEE_CATEGORY.
        reportSet.sort(AccountUtil.getInvestmentCategoryComparator(false, useTaxDate));
        return;
      case DESCRIPTION:
        reportSet.sort(TxnUtil.DESCRIPTION_DATE_AMOUNT_COMPARATOR);
        return;
      case CHECK_NUMBER:
        reportSet.sort(TxnUtil.CHECKNUM_PARENT_COMPARATOR);
        return;
      case SECURITY:
        reportSet.sort(new SecurityComparator(useTaxDate));
        return;
      case FEE_CATEGORY:
        reportSet.sort(AccountUtil.getInvestmentCategoryComparator(true, useTaxDate));
        return;
      case INVESTMENT_ACTION:
        reportSet.sort(new ActionComparator(useTaxDate));
        return;
      default:
        if (useTaxDate) {
          reportSet.sort(TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR);
        } else {
          reportSet.sort(TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR);
        }
    }
  }

  /**
   * Chooses a subtotal engine for the grouping and runs it over the finished rows, with this
   * object as its delegate. Groupings that carry a time interval always get a DateSubtotalEngine;
   * the others are matched in the switch.
   */
  private void subtotalTransactions(Report rpt,
                                    ReportGrouping groupBy,
                                    CurrencyType currency,
                                    char dec,
                                    boolean useTaxDate,
                                    CustomDateFormat dateFormat,
                                    Resources resources, boolean fullPath)
  {
    // An empty report has nothing to subtotal.
    if (rpt.getRowCount() == 0) {
      return;
    }
    // A non-null interval means a date-based grouping.
    TimeInterval timeInterval = groupBy.getTimeInterval();
    AbstractSubtotalEngine engine;

    if (timeInterval != null) {
      Locale locale = mdGUI.getPreferences()
        .getLocale();

      engine = new DateSubtotalEngine(this,
                                      rpt,
                                      currency,
                                      dec,
                                      resources,
                                      timeInterval,
                                      useTaxDate,
                                      dateFormat,
                                      locale);
    } else {
      switch (groupBy) {
      case ACCOUNT:
        // The final boolean is false for account and category subtotals and true for fee-category
        // subtotals.
        engine = new AccountSubtotalEngine(this, rpt, currency, dec, resources, fullPath, false);
        break;
      case CATEGORY:
        engine = new InvestCategorySubtotalEngine(this, rpt, currency, dec, resources, fullPath, false);
        break;
      case DESCRIPTION:
        engine = new PayeeSubtotalEngine(this, rpt, currency, dec, resources);
        break;
      case CHECK_NUMBER:
        engine = new CheckNumSubtotalEngine(this, rpt, currency, dec, resources);
        break;
      case SECURITY:
        engine = new SecuritySubtotalEngine(this, rpt, currency, dec, resources);
        break;
      case FEE_CATEGORY:
        engine = new InvestCategorySubtotalEngine(this, rpt, currency, dec, resources, fullPath, true);
        break;
      case INVESTMENT_ACTION:
        engine = new ActionSubtotalEngine(this, rpt, currency, dec, resources);
        break;
      // An ungrouped report gets no subtotal rows; any unmatched grouping is printed to standard
      // error and also skipped.
      case NONE: return;
      default: System.err.println("Unrecognized grouping type: "+groupBy); return;
      }
    }
    engine.subtotal();
  }

  /**
   * A null or empty tag list leaves the tag criterion as reset; the logic string may be null and
   * is passed to TagLogic.fromString as is.
   */
  private void setTagsValue(List<String> settings, String logicString) {
		if (settings == null || settings.size() <= 0) {
			return;
		}
		_searchConfig.setTags(settings, TagLogic.fromString(logicString));
  }

  /**
   * Encodes the three cleared-status choices as letters in c, r, u order. Example: cleared and
   * uncleared only gives "cu"; none gives "n", which setClearedValues reads back as all three
   * false because "n" contains none of the letters.
   */
  public static String getClearedValue(boolean cleared,
                                       boolean reconciling,
                                       boolean uncleared)
  {
    StringBuilder sb = new StringBuilder();
    if (cleared) sb.append( 'c');
    if (reconciling) sb.append('r');
    if (uncleared) sb.append('u');
    if (sb.length() == 0) {
      sb.append('n');
    }
    return sb.toString();
  }

  private void setClearedValues(String settings)
  {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    // Lower-cased so upper-case letters are accepted too; a blank string changes nothing.
    String flags = settings.toLowerCase();
    boolean cleared = flags.contains("c");
    boolean reconciling = flags.contains("r");
    boolean uncleared = flags.contains("u");
    
    _searchConfig.setClearedFlags(cleared, reconciling, uncleared);
  }

  /**
   * Always writes the smaller value first. Example: (500.0, 100.0) gives "100.0|500.0".
   */
  public static String getAmountValues(double minimumAmount,
                                        double maximumAmount) {
    double min = Math.min(minimumAmount, maximumAmount);
    double max = Math.max(minimumAmount, maximumAmount);
    StringBuilder sb = new StringBuilder(String.valueOf(min));
    sb.append('|');
    sb.append(String.valueOf(max));
    return sb.toString();
  }

  /**
   * Accepts "min|max" or a single number, which is used as both ends. Example: "500|100" sets 100
   * to 500. An unparseable number leaves the amounts unchanged.
   */
  private void setAmountValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      double min =
        Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0));

      double max;

      if (StringUtils.countFields(settings, '|') > 1) {
        max =
          Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException ex){
    }
  }

  /**
   * Inverts the stored price when it is nonzero, keeping a zero price as zero so no division by
   * zero occurs, then passes it to CurrencyUtil.getUserRate with the security and transaction
   * currencies and formats the result as a short rate. Example: a stored 0.04 becomes 25.0 before
   * conversion.
   */
  private static String getSharePrice(InvestFields txnFields, char dec) {
  	double price = txnFields.price;
		if (price != 0.0) {
			price = 1.0 / price;
		}
    return StringUtils.formatShortRate(
        CurrencyUtil.getUserRate(txnFields.secCurr, txnFields.curr, price),
        dec
    );
  }

  /**
   * The panel's own loader runs first; the "date" and "useTaxDate" keys are then applied on top.
   * If anything was loaded the date criterion is turned on.
   */
  private void loadDateRangeFromParameters(SyncRecord settings) {
    boolean changed = _searchConfig.loadDateRangeFromParameters(settings);

    if (settings.containsKey("date")) {
      setDateValues(settings.getStr( "date", ""));
      changed = true;
    }
    if (settings.containsKey("useTaxDate")) {
      _searchConfig.setTaxDateOnly(settings.getBoolean( "useTaxDate", false));
      changed = true;
    }
    if (changed) {
      _searchConfig.setDateCriterionSelected();
    }
  }

  /**
   * Reads "min|max" integer dates, or one date used as both ends, and puts them in order. A bad
   * number leaves the dates unchanged.
   */
  private void setDateValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      int min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0));
      int max;
      if (StringUtils.countFields(settings, '|') > 1) {
        max =
          Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setCustomDates(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException ex){
    }
  }

  /**
   * Ranks action types for ActionComparator; every type not listed shares rank 12, so those tie
   * and fall back to date and check number.
   */
  private static int getActionSortOrder(InvestTxnType txnType) {
    return switch (txnType) {
      case BANK -> 0;
      case BUY -> 1;
      case BUY_XFER -> 2;
      case COVER -> 3;
      case SELL -> 4;
      case SELL_XFER -> 5;
      case SHORT -> 6;
      case DIVIDEND -> 7;
      case DIVIDENDXFR -> 8;
      case DIVIDEND_REINVEST -> 9;
      case MISCINC -> 10;
      case MISCEXP -> 11;
      default -> 12;
    };
  }

  /**
   * Orders transactions by action rank, then by date or tax date and check number. The two
   * InvestFields are reused and overwritten on each compare, so one instance should not serve two
   * sorts at once.
   */
  private static class ActionComparator implements Comparator<Txn> {
    private final InvestFields _txn1;
    private final InvestFields _txn2;
    private final boolean _useTaxDate;

    private ActionComparator(boolean useTaxDate) {
      this._txn1 = new InvestFields();
      this._txn2 = new InvestFields();
      this._useTaxDate = useTaxDate;
    }

    public int compare(Txn txn1, Txn txn2) {
      // sort by transaction type, then by date and check number
      _txn1.setFieldStatus(txn1);
      _txn2.setFieldStatus(txn2);
      InvestTxnType lhs = _txn1.txnType;
      InvestTxnType rhs = _txn2.txnType;
      // Ranks run from 0 to 12, so subtraction cannot overflow. Example: BUY (1) against SELL (4)
      // gives -3, putting the buy first.
      int result = getActionSortOrder(lhs) - getActionSortOrder(rhs);
      return result == 0
          ? AccountUtil.compDateCheckNum(txn1, txn2, _useTaxDate)
          : result;
    }
  }

  // *** AbstractSubtotalEngine.SubtotalEngineDelegate ***

  @Override
  public int getStartDate(Report rpt, boolean useTaxDate) {
    // Returns the date of the first row whose reference holds a transaction, skipping rows with no
    // reference; returns 0 if none is found. Every non-null reference is cast to TxnReportRow.
    for (int row = 0; row < rpt.getRowCount(); row++) {
      TxnReportRow rowItem = (TxnReportRow) rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        }
      }
    }
    return 0;
  }

  @Override
  public int getEndDate(Report rpt, boolean useTaxDate) {
    // Mirrors getStartDate but scans from the last row upward to find the latest transaction row.
    for (int row = rpt.getRowCount() - 1; row >= 0; row--) {
      TxnReportRow rowItem = (TxnReportRow) rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        }
      }
    }
    return 0;
  }

  @Override
  public String getDateSubtotalDescription(GraphInterval dateRange, Locale locale, boolean useDateRangeTitle, String subtotalSuffix) {
    // The title form uses the locale; the plain form ignores it.
    if (useDateRangeTitle) {
      return dateRange.toTitleString(locale) + subtotalSuffix;
    } else {
      return dateRange.toString() + subtotalSuffix;
    }
  }

  @Override
  public String getAccountSubtotalDescription(Txn previousTxn, boolean showFullPath, boolean shouldBeCategory, Resources resources, String subtotalSuffix) {
    // For category subtotals the label comes from the transaction's own account; otherwise from
    // its non-category account, with the transfers label when there is none.
    if (shouldBeCategory) {
      Account category = previousTxn.getAccount();
      String displayName = showFullPath ? category.getFullAccountName() : category.getAccountName();
      return displayName + subtotalSuffix;
    } else {
      Account account = AccountUtil.getNonCategoryFromTxn(previousTxn);
      if (account == null) {
        return resources.strings().report_cat_transfers + subtotalSuffix;
      } else {
        String displayName = showFullPath ? account.getFullAccountName() : account.getAccountName();
        return displayName + subtotalSuffix;
      }
    }
  }

  @Override
  public String getPayeeSubtotalDescription(Txn previousTxn, Resources resources, String subtotalSuffix) {
    // A blank description gets the report's blank-payee label.
    String payee = GraphReportUtil.getTxnDescription(previousTxn);
    if (StringUtils.isBlank(payee)) {
      return resources.strings().report_blank_payee + subtotalSuffix;
    } else {
      return payee + subtotalSuffix;
    }
  }

  @Override
  public String getCheckNumSubtotalDescription(Txn previousTxn, Resources resources, String subtotalSuffix) {
    // The check number is read from the transaction returned by getOtherTxn(0), not from
    // previousTxn itself; a blank value gets the blank check-number label.
    String checkNum = previousTxn.getOtherTxn(0).getCheckNumber();
    if (StringUtils.isBlank(checkNum)) {
      return resources.strings().report_blank_checknum + subtotalSuffix;
    } else {
      return checkNum + subtotalSuffix;
    }
  }
}
