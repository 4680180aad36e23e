/*
 * Builds the transaction search report: a Swing panel of search criteria and display options, the
 * saving and restoring of those choices in a SyncRecord, and a table of matching transactions.
 * setParameters must run first, because it builds the panel widgets before filling them from saved
 * settings. generate reads the widgets and builds a two-level AggregateTxnSearch. It collects and
 * sorts the matches, then writes one or two rows per transaction with a running total. After that
 * it adds subtotal rows through a grouping-specific engine, a total row, and finally saves the
 * settings. The class is also the subtotal engines' delegate, supplying row templates, column
 * positions, group labels and date bounds.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestActionTxnSearch;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityComparator;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.TagLogic;
import com.pelnovia.apps.md.view.gui.TxnAmountSearch;
import com.pelnovia.apps.md.view.gui.TxnClearedSearch;
import com.pelnovia.apps.md.view.gui.TxnDateSearch;
import com.pelnovia.apps.md.view.gui.TxnDescriptionSearch;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;
import com.pelnovia.apps.md.view.gui.TxnTagsSearch;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Generator and subtotal delegate in one; the fields sameLineMemo, showSplits and search are set
 * during generate and then read by addTransaction and the row-template callbacks, so they always
 * reflect the most recent run.
 */
public class SearchReport extends ReportGenerator implements AbstractSubtotalEngine.SubtotalEngineDelegate
{
  /**
   * Created lazily once and kept across panel rebuilds, so criteria persist until setParameters
   * calls reset() on it.
   */
  private TxnSearchConfigPanel _searchConfig = null;
  private JComboBox<GroupingItem> _subtotalByChoice;
  private JCheckBox _twoLineBox;
  private JCheckBox _sameLineBox;
  private JCheckBox _showSplitsBox;
  private JCheckBox _incSubAcctsCheckbox;
  private JCheckBox _fullPathBox;

  /**
   * Row layout without a memo column: 0 account, 1 date, 2 check number, 3 description, 4
   * category, 5 tags, 6 cleared, 7 amount, 8 running total; with a same-line memo every column
   * from 4 on moves right by one.
   */
  private final int _descCol = 3;
  private final int _amtCol  = 7;

  /**
   * Recomputed at the start of every generate; sameLineMemo decides the row width used by
   * getBlankRow and the column arrays below.
   */
  private boolean showSplits    = false;
  private boolean sameLineMemo  = false;
  /**
   * Outer query from the latest generate; addTransaction tests each sibling split against it to
   * decide whether splits can be collapsed.
   */
  private AggregateTxnSearch search = null;

  @Override
  public String getName()
  {
    return strings.report_txn_search;
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    // The panel is cached unless a reset is requested; a rebuild recreates every checkbox and the
    // grouping combo, so any state set on the old widgets is lost and must be applied afterwards,
    // as setParameters does.
    if (!reset && (configPanel != null)) {
      return configPanel;
    }
    setupConfigPanel(reset);

    if (_searchConfig == null) {
      _searchConfig = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), false, true, true, false);
    }

    int y = 0;
    // The search panel spans both grid columns and takes weight in both directions, so it absorbs
    // resizing while the option rows below keep their natural height.
    configPanel.add(_searchConfig, GridC.getc(0, y++).colspan(2).field().wxy(1, 1).fillboth());

    _twoLineBox         = new JCheckBox(strings.two_line_mode);
    _sameLineBox        = new JCheckBox(strings.show_memo);
    _showSplitsBox      = new JCheckBox(strings.show_splits);
    // Include-subaccounts starts checked; setParameters only overrides it when the saved settings
    // contain that key.
    _incSubAcctsCheckbox = new JCheckBox(strings.inc_subaccts, true);
    _fullPathBox        = new JCheckBox(strings.show_full_account_path);

    // the report options go in the 2nd column
    configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()), GridC.getc(0, y));

    // Each option row leaves column 0 to the strut sized to the search panel's label width, so the
    // options line up under the panel's input fields.
    buildSubtotalChooser();
    configPanel.add(_subtotalByChoice, GridC.getc(1, y++).field());
    configPanel.add(_sameLineBox, GridC.getc(1, y++).field());
    configPanel.add(_twoLineBox, GridC.getc(1, y++).field());
    configPanel.add(_showSplitsBox, GridC.getc(1, y++).field());
    configPanel.add(_incSubAcctsCheckbox, GridC.getc(1, y++).field());
    configPanel.add(_fullPathBox, GridC.getc(1, y++).field());
    configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1));

    return configPanel;
  }

  @Override
  public boolean isDefaultLandscape()
  {
    return true;
  }

  @Override
  public void setParameters(SyncRecord settings)
  {
    // The panel is (re)built before anything is loaded, because the checkbox and combo fields are
    // only valid after getConfigPanel.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    SyncRecord loadedSettings;
    loadedSettings = checkForDefaultSettings(settings, reset);
    // Clearing the search panel first means a criterion that is absent from the saved settings
    // ends up unset instead of keeping a value from an earlier report.
    _searchConfig.reset();

    // With no saved settings only the date range is given a default; the checkbox block after this
    // if/else still runs and falls back to the preference-based defaults.
    if (loadedSettings.isEmpty()) {
      // new report, set to default values
      setDatesToThisYear();
    } else {
      // "combine" holds the int written by buildSearchQuery from GroupingType.intValue(); a
      // missing key reads as 0 and an unmapped value falls back to INTERSECTION.
      AggregateTxnSearch.GroupingType grouping = AggregateTxnSearch.GroupingType.fromInt(loadedSettings.getInt("combine", 0), AggregateTxnSearch.GroupingType.INTERSECTION);
      _searchConfig.setGroupingType(grouping);

      if (loadedSettings.containsKey("accounts")) {
        String strAcctId = loadedSettings.getStr("accounts", "");
        if (!StringUtils.isBlank(strAcctId)) {
          try {
            // The stored id may be a UUID or a legacy number; an unparsable value or an unknown
            // account just leaves the account criterion unset.
            Account account = book.getAccountByUUIDOrLegacyNumber(strAcctId);
            if (account != null) {
              _searchConfig.setAccount(account);
            }
          } catch (NumberFormatException ignored) { }
        }
      }

      if (loadedSettings.containsKey("group_by")) {
        // Selects the combo entry whose grouping equals the stored one; if none matches, the
        // selection stays where it was, which on a freshly built combo is the first item, NONE.
        ReportGrouping configGrouping = ReportGrouping.fromPreferencesValue(loadedSettings.getString("group_by", ""));
        for (int i = 0; i < _subtotalByChoice.getItemCount(); i++) {
          if (_subtotalByChoice.getItemAt(i).grouping == configGrouping) {
            _subtotalByChoice.setSelectedIndex(i);
            break;
          }
        }
      }

      if (loadedSettings.containsKey("amount")) {
        setAmountValues(loadedSettings.getStr("amount", ""));
      }

      _searchConfig.loadFromParameters(loadedSettings);

      loadDateRangeFromParameters(loadedSettings);

      if (loadedSettings.containsKey("cknum")) {
        _searchConfig.setCheckNum(loadedSettings.getStr("cknum", ""));
      }

      if (loadedSettings.containsKey("memo")) {
        _searchConfig.setMemo(loadedSettings.getStr("memo", ""));
      }

      // Unknown action ids map to null and are dropped; if nothing survives, the panel's action
      // criterion is left as reset() left it.
      List<InvestTxnType> actionTypes =
        loadedSettings.getStringList("actions")
          .stream()
          .map(InvestTxnType::txnTypeForStringID)
          .filter(Objects::nonNull)
          .toList();
      if (!actionTypes.isEmpty()) {
        _searchConfig.setActions(actionTypes);
      }

      if (loadedSettings.containsKey("cleared")) {
        setClearedValues(loadedSettings.getStr("cleared", ""));
      }

      // Categories are always applied, using an empty string when the key is missing.
      _searchConfig.setCategories(loadedSettings.getStr("categories", ""));

      // transaction tags, in old or new format
      String oldTagFilter = loadedSettings.getString("tags", null);
      // The older "tags" key holds an ID string that LegacyTxnTags turns into tag strings;
      // otherwise the newer "tags2" list is used. buildSearchQuery always removes "tags", so after
      // one save only "tags2" remains.
      if (oldTagFilter != null) {
        setTagsValue(
          new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter),
          loadedSettings.getStr("taglogic", null));
      } else {
        List<String> tags = loadedSettings.getStringList("tags2");
        if (tags != null && tags.size() > 0) {
          setTagsValue(tags, loadedSettings.getStr("taglogic", null));
        }
      }
    }

    // These checkbox values apply to both new and loaded reports; two-line mode and full account
    // paths default to the user's general preferences when not stored.
    boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false);
    _twoLineBox.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine));
    _sameLineBox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
    _showSplitsBox.setSelected(loadedSettings.getBoolean("show_splits", false));
    if (loadedSettings.containsKey("include_subaccounts")) {
      _incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
    }
    boolean defaultFullPaths = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
    _fullPathBox.setSelected(loadedSettings.getBoolean("fullpath", defaultFullPaths));
  }

  /**
   * Any date information found, from the panel's own keys, the legacy "date" range or the tax-date
   * flag, switches the date criterion on so the loaded range takes effect.
   */
  private void loadDateRangeFromParameters(SyncRecord settings)
  {
    boolean changed = _searchConfig.loadDateRangeFromParameters(settings);

    if (settings.containsKey("date")) {
      // The legacy "date" value is "min|max" integers, parsed by setDateValues.
      setDateValues(settings.getStr("date", ""));
      changed = true;
    }

    if (settings.containsKey("useTaxDate")) {
      _searchConfig.setTaxDateOnly(settings.getBoolean("useTaxDate", false));
      changed = true;
    }

    if (changed) {
      _searchConfig.setDateCriterionSelected();
    }
  }

  /**
   * Static so it can be called with any config panel; it writes nothing when the date criterion is
   * off, so saved settings then carry no date range keys apart from whatever else wrote them.
   */
  public static void storeDateRangeToParameters(TxnSearchConfigPanel config,
                                                SyncRecord settings)
  {
    if (config.hasDateCriterion()) {
      config.storeDateRangeToParameters(settings);
      settings.put("useTaxDate", config.getTaxDateOnly());
    }
  }

  @Override
  public Object generate()
  {
    // A fresh record filled as options are read and saved by storeReportSettings at the end, so
    // only what this run puts in it is persisted.
    SyncRecord config = new SyncRecord();

    loadSettingsFromPreferences();

    // first, grouping/summary options
    ReportGrouping groupBy = ReportGrouping.NONE;
    Object groupItemObj = _subtotalByChoice.getSelectedItem();
    if (groupItemObj instanceof GroupingItem) {
      groupBy = ((GroupingItem) groupItemObj).grouping;
    }
    config.put("group_by", groupBy.getPreferencesValue());

    boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines);
    // Two-line mode puts the memo on the second row under the description, so a same-line memo
    // column is only used when two-line mode is off; the raw checkbox state is still saved so the
    // user's choice survives.
    sameLineMemo = _sameLineBox.isSelected() && !twoLines;
    config.put("desc_memo_same_line", _sameLineBox.isSelected());
    // Category grouping forces splits to be shown, so each split keeps its own category in the
    // category column instead of one collapsed row labelled as a split.
    showSplits = _showSplitsBox.isSelected() || (groupBy == ReportGrouping.CATEGORY);
    config.put("show_splits", showSplits);
    boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath);
    boolean includeTxnsInSubAccounts = _incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts);
    
    config.put("categories", _searchConfig.getCategoriesString());

    // build up a list of all the headers, for driving the sizes of the segments
    // that go into the data rows
    String dateHeader = strings.table_column_date;
    // In two-line mode each header gets a second line matching what addTransaction's second row
    // holds there (tax date, memo, notes, rate) or a blank placeholder, so every header has two
    // lines.
    if (twoLines) {
      dateHeader += "\n" + strings.table_column_taxdate;
    }

    String descHeader = strings.table_column_description;
    if (twoLines) {
      descHeader += "\n" + strings.table_column_memo;
    }

    String memoHeader = strings.table_column_memo;

    String amtHeader = strings.table_column_amount;
    if (twoLines) {
      amtHeader += "\n" + strings.table_column_rate;
    }

    String acctHeader = strings.table_column_account;
    if (twoLines) {
      acctHeader = acctHeader + "\n ";
    }

    String checkHeader = strings.table_column_checknum;
    if (twoLines) {
      checkHeader = checkHeader + "\n ";
    }

    String catHeader = strings.category;
    if (twoLines) {
      catHeader = catHeader + "\n" + strings.notes;
    }

    String tagHeader = strings.table_column_tags;
    if (twoLines) {
      tagHeader = tagHeader + "\n ";
    }

    String clearedHeader = strings.table_column_clearedchar;
    if (twoLines) {
      clearedHeader = clearedHeader + "\n ";
    }

    String totalHeader = strings.table_column_running_total;
    if (twoLines) {
      totalHeader += "\n ";
    }

    boolean filterTags = _searchConfig.hasTagsCriterion();
    // A running-balance column and a starting-balance row appear only for time-based groupings and
    // only when no tag filter is active.
    boolean hasRunningBalance = !filterTags && groupBy.isTimeBased();

    // The header order must match labelsList in addTransaction and the per-column arrays returned
    // by getDefaultColumnAlignment, getColumnTotalStyle, getColumnBoldStyle and getColumnColors.
    ArrayList<String> headerList = new ArrayList<>();
    headerList.add(acctHeader);
    headerList.add(dateHeader);
    headerList.add(checkHeader);
    headerList.add(descHeader);
    if (sameLineMemo) {
      headerList.add(memoHeader);
    }
    headerList.add(catHeader);
    headerList.add(tagHeader);
    headerList.add(clearedHeader);
    headerList.add(amtHeader);
    if (hasRunningBalance) {
      headerList.add(totalHeader);
    }
    String[] headerArray = new String[headerList.size()];
    Report rpt = new Report(headerList.toArray(headerArray));
    // memoOffset moves the amount column index passed to addTotalRow, for example from 7 to 8 when
    // the memo column is present.
    int memoOffset = sameLineMemo ? 1 : 0;
    rpt.setTitle(getName());

    // use an AggregateTxnSearch object to let us combine
    // transaction search objects from the search configuration panel
    // and also supply extra ones, like limiting the transaction
    // search to only transactions that relate to the currently selected account
    search = buildSearchQuery(config, includeTxnsInSubAccounts);

    CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();
    CurrencyType baseCurr = book.getCurrencies().getBaseType();

    List<Txn> resultSet = new ArrayList<>();
    // TxnIterator walks the book's transaction set and yields only transactions the outer search
    // matches.
    TxnIterator iterator = new TxnIterator(book.getTransactionSet(), search);
    while (iterator.hasNext()) {
      resultSet.add(iterator.next());
    }

    // With no matches the method returns before storeReportSettings, so settings from an empty run
    // are not saved.
    if (resultSet.size() <= 0) {
      return null;  // nothing to display
    }

    // sort the set of transactions
    List<Txn> reportSet = new ArrayList<>(resultSet);

    // Earliest date among the matches, using tax dates in tax-date mode; for matches dated 5, 3
    // and 9 it yields 3. It becomes the running-balance start only when no date criterion is set.
    int minDate = Integer.MAX_VALUE;
    for (Txn txn : resultSet) {
      minDate = Math.min(minDate, _searchConfig.getTaxDateOnly() ? txn.getTaxDateInt() : txn.getDateInt());
    }

    sortForGrouping(groupBy, reportSet);

    int startDate;
    if (_searchConfig.hasDateCriterion()) {
      startDate = _searchConfig.getMinimumDate();
    } else {
      startDate = minDate;
    }

    long total = 0;
    // The opening balance is the selected account's balance before startDate, or 0 when no account
    // criterion exists; it seeds the running total shown on each row.
    if (hasRunningBalance) {
      total = getInitialBalance(startDate, includeTxnsInSubAccounts, baseCurr);
      rpt.addRow(getStartingBalanceRow(dateFormat.format(startDate), baseCurr, total));
    }
    // Kept so the total row can show the net change, total minus the opening balance, next to the
    // final balance.
    long startBalance = total;

    // using categories is very similar to grouping by accounts with the FULL_ACCOUNT_NAME
    // set, so use the same subtotal computer.
    AbstractSubtotalEngine accountEngine = (groupBy == ReportGrouping.ACCOUNT || groupBy == ReportGrouping.CATEGORY) ?
      new AccountSubtotalEngine(this, rpt, baseCurr, dec, mdGUI.getResources(), false, groupBy == ReportGrouping.CATEGORY) : null;

    for (Txn txn : reportSet) {
      // Rows are added in sorted order and each call returns the updated total, so the
      // running-total column accumulates in display order.
      total = addTransaction(rpt, txn, dateFormat, total, baseCurr, twoLines, fullPath);      
    }

    // Subtotals are inserted after all transaction rows exist, since the engines work over the
    // rows already in rpt.
    subtotalTransactions(rpt, groupBy, baseCurr, dec, _searchConfig.getTaxDateOnly(), dateFormat, mdGUI.getResources(), fullPath);

    addTotalRow(rpt, total, hasRunningBalance, _amtCol + memoOffset, startBalance, baseCurr);

    TxnReportRow.enableDrillDown(rpt);

    // the drill down object that is saved is the transaction itself, so
    // convert each TxnReportRow reference into its Txn
    for (int i = 0; i < rpt.getRowCount(); i++) {
      // The conversion runs only after subtotaling and totalling, because getStartDate and
      // getEndDate cast row references to TxnReportRow while subtotals are built.
      RecordRow row = rpt.getRow(i);
      if (row.reference instanceof TxnReportRow) {
        row.setReference(((TxnReportRow) row.reference).getTxn());
      }
    }

    // store the settings in the preferences
    storeReportSettings(config, rpt);

    return rpt;
  }

  /**
   * Sorting puts rows that share the grouping key next to each other, for example all transactions
   * of one other-side account together for ACCOUNT grouping, with dates ordering rows inside each
   * group.
   */
  private void sortForGrouping(ReportGrouping groupBy, List<Txn> reportSet)
  {
    boolean useTaxDate = _searchConfig.getTaxDateOnly();
    // sort the set of transactions
    switch (groupBy) {
      case ACCOUNT:
        Collections.sort(reportSet, TxnUtil.OTHER_ACCOUNT_THEN_DATE_COMPARATOR);
        break;
      case CATEGORY:
        Collections.sort(reportSet, TxnUtil.ACCOUNT_THEN_DATE_COMPARATOR);
        break;
      case DESCRIPTION:
        Collections.sort(reportSet, TxnUtil.DESCRIPTION_DATE_AMOUNT_COMPARATOR);
        break;
      case CHECK_NUMBER:
        Collections.sort(reportSet, TxnUtil.CHECKNUM_PARENT_COMPARATOR);
        break;
      case SECURITY:
        Collections.sort(reportSet, new SecurityComparator(useTaxDate));
        break;
      case FEE_CATEGORY:
        Collections.sort(reportSet, AccountUtil.getInvestmentCategoryComparator(true, useTaxDate));
        break;
      default:
        // NONE and the time-based groupings sort by date, or by tax date in tax-date mode, with
        // the check number breaking ties.
        if (useTaxDate) {
          Collections.sort(reportSet, TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR);
        } else {
          Collections.sort(reportSet, TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR);
        }
    }
  }

  /**
   * Combo entry pairing a grouping with its label; the default JComboBox renderer displays
   * toString(), which returns the label.
   */
  private static class GroupingItem
  {
    ReportGrouping grouping;
    String label;

    GroupingItem(ReportGrouping grouping, String label)
    {
      this.grouping = grouping;
      this.label = label;
    }
    @Override
    public String toString()
    {
      return label;
    }
  }

  protected GroupingItem newGroupItem(ReportGrouping grouping)
  {
    // The label is looked up in the resources using the grouping value itself as the key.
    return new GroupingItem(grouping, res.getString(grouping));
  }

  private void buildSubtotalChooser()
  {
    // The chooser offers these ten groupings in this order; on a new combo the first added item,
    // NONE, becomes the selection.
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
  }

  /**
   * For an income or expense search account the split's own account is compared, otherwise the
   * parent's account; the result is true when that side is not the search account. For example,
   * searching a checking account with a parent transaction in savings gives true.
   */
  protected static boolean shouldFlipTxnAccount(Account searchAccount,
                                                SplitTxn stxn, ParentTxn ptxn)
  {
    boolean flip;
    if ((searchAccount.getAccountType() == Account.AccountType.EXPENSE) ||
      (searchAccount.getAccountType() == Account.AccountType.INCOME)) {
      flip = !stxn.getAccount().equals(searchAccount);
    } else {
      flip = !ptxn.getAccount().equals(searchAccount);
    }
    return flip;
  }

  /**
   * Only an account criterion produces a non-zero opening balance; the balance is taken at the
   * date incrementDate yields for startDate with a -1 offset, either for the account alone or
   * including its subaccounts.
   */
  protected long getInitialBalance(int startDate, boolean includeTxnsInSubAccounts, CurrencyType baseCurr)
  {
    if (_searchConfig.hasAccountCriterion()) {
      Account selectedAcct = _searchConfig.getAccount();
      int dateToCompute = Util.incrementDate(startDate, 0, 0, -1);
      long accountBalance;
      if (includeTxnsInSubAccounts) {
        accountBalance = getRecursiveStartBalance(book, selectedAcct, dateToCompute);
      } else {
        accountBalance = AccountUtil.getBalanceAsOfDate(book, selectedAcct, dateToCompute);
      }
      // The account's balance is converted into the base currency using the rate for startDate.
      return CurrencyTable.convertValue(accountBalance, selectedAcct.getCurrencyType(), baseCurr, startDate);
    } else {
      return 0;
    }
  }

  /**
   * Recursively adds each subaccount's balance, itself including its own subaccounts, after
   * converting it from the subaccount's currency into this account's currency; the reverse
   * iteration order does not affect the sum.
   */
  private static long getRecursiveStartBalance(AccountBook book, Account account, int asofDate)
  {
    long bal = AccountUtil.getBalanceAsOfDate(book, account, asofDate);

    for (int index = account.getSubAccountCount() - 1; index >= 0; index--) {
      Account acct = account.getSubAccount(index);
      bal += CurrencyTable.convertValue(getRecursiveStartBalance(book, acct, asofDate),
        acct.getCurrencyType(),
        account.getCurrencyType());
    }
    return bal;
  }

  /**
   * Two levels: the outer search ANDs everything it holds, and the inner search joins the user's
   * criteria with the grouping chosen in the panel (all or any). Each active criterion also writes
   * its setting into config under the key setParameters reads back.
   */
  protected AggregateTxnSearch buildSearchQuery(SyncRecord config, boolean includeSubAccounts)
  {
    AggregateTxnSearch outerSearch = new AggregateTxnSearch();
    AggregateTxnSearch search = new AggregateTxnSearch();

    // in the top level search, require ALL of my search items must be true. i.e. they
    // relate to each other with boolean AND joiners.
    outerSearch.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
    // The user's criteria all live in this one inner search, which the outer search requires to
    // match.
    outerSearch.addCriteria(search);

    // within the second level search, the grouping type from the configuration panel
    AggregateTxnSearch.GroupingType combineGrouping = _searchConfig.getGroupingType();
    // Saved as an int under "combine" for GroupingType.fromInt in setParameters.
    search.setGrouping(combineGrouping);
    config.put("combine", combineGrouping.intValue());

    // create a search for the date range given
    if (_searchConfig.hasDateCriterion()) {
      // The tax-date flag decides which transaction date is tested against the range.
      search.addCriteria(new TxnDateSearch(_searchConfig.getMinimumDate(), _searchConfig.getMaximumDate(), _searchConfig.getTaxDateOnly()));
      storeDateRangeToParameters(_searchConfig, config);
    }

    Account selectedAcct = _searchConfig.getAccount();
    // The account test sits in the inner search, so with an "any" grouping matching the account is
    // enough by itself, while with "all" it must hold together with the other criteria.
    if (_searchConfig.hasAccountCriterion()) {
      // if an account is specified, we ensure we show only the transactions that match the account specified
      search.addCriteria(new TxnSearch() {
        public boolean matches(
          @NotNull Txn txn) {
          // A transfer into the selected account always matches; with subaccounts included, a
          // transaction whose other side is a descendant of that account also matches.
          if(txn.isTransferTo(selectedAcct)) {
            return true;
          } else if(includeSubAccounts) { 
            // check to see if the other side is a descendant
            return txn.getOtherSideAccount().isDescendantOf(selectedAcct);
          } else {
            return false;
          }
        }
        // Reports that this criterion can reject transactions rather than accepting everything.
        public boolean matchesAll() { return false; }
      });
      // store the account into the configuration
      config.put("accounts", selectedAcct.getUUID());
    } else {
      // limit the results to transactions whose other side is not a category
      outerSearch.addCriteria(new TxnSearch() {
        // Without an account criterion this filter is placed on the outer search, so regardless of
        // the inner grouping a transaction whose other side is a category never appears.
        public boolean matches(@NotNull Txn txn) {
          return AcctFilter.NON_CATEGORY_FILTER.matches(txn.getOtherSideAccount());
        }
        public boolean matchesAll() { return false; }
      });
    }
    if(_searchConfig.hasCategoriesCriterion()) {
      AcctFilter categoryFilter = _searchConfig.getCategories().getAcctSearch();
      search.addCriteria(new TxnSearch() {
        // The category filter tests txn.getAccount(), the same side addTransaction shows in the
        // category column.
        public boolean matches(@NotNull Txn txn) {
          return categoryFilter.matches(txn.getAccount());
        }
        public boolean matchesAll() { return false; }
      });
    }

    // Passed as the both-sides flag to the amount, check-number and memo searches below.
    boolean checkBothSides = false;

    if (_searchConfig.hasAmountCriterion()) {
      double min = _searchConfig.getMinimumAmount();
      double max = _searchConfig.getMaximumAmount();
      TxnSearch amountSearch = new TxnAmountSearch(min, max, checkBothSides);
      search.addCriteria(amountSearch);
      // Stored as "min|max" in ascending order by getAmountValues.
      config.put("amount", getAmountValues(min, max));
    }

    // adds the description criterion and stores its settings
    _searchConfig.addDescriptionCriterion(search, config);

    if (_searchConfig.hasCheckNumCriterion()) {
      search.addCriteria(
        new GenericTxnSearch(GenericTxnSearch.Field.CHECKNUM, _searchConfig.getCheckNum(), checkBothSides, mdGUI.getPreferences().getShortDateFormatter())
      );
      // The raw check-number text is saved under "cknum" and restored with setCheckNum.
      config.put("cknum", _searchConfig.getCheckNum());
    }

    // adds the description criterion and stores its settings
    _searchConfig.addDescriptionCriterion(search, config);

    if (_searchConfig.hasMemoCriterion()) {
      search.addCriteria(new TxnDescriptionSearch(_searchConfig.getMemo(), TxnDescriptionSearch.SearchTarget.memo, checkBothSides));
      config.put("memo", _searchConfig.getMemo());
    }

    if (_searchConfig.hasActionsCriterion()) {
      List<InvestTxnType> actionTypes = _searchConfig.getActions();
      search.addCriteria(new InvestActionTxnSearch(actionTypes));
      // Actions are saved as a list of id strings, which setParameters maps back with
      // txnTypeForStringID.
      config.put("actions", actionTypes.stream().map(InvestTxnType::getIDString).toList());
    }

    if (_searchConfig.hasClearedCriterion()) {
      search.addCriteria(new TxnClearedSearch(_searchConfig.getClearedCleared(),
        _searchConfig.getClearedReconciling(),
        _searchConfig.getClearedUncleared(),
        true));
      // The three cleared flags are saved as a short letter code, described at getClearedValue.
      config.put("cleared", getClearedValue(_searchConfig.getClearedCleared(),
        _searchConfig.getClearedReconciling(),
        _searchConfig.getClearedUncleared()));
    }

    // Active tags are saved under "tags2" with the logic's config key; otherwise "tags2" is
    // removed so no stale tag filter is restored.
    if (_searchConfig.hasTagsCriterion()) {
      search.addCriteria(new TxnTagsSearch(_searchConfig.getTags(), _searchConfig.getTagLogic()));
      config.put("tags2", _searchConfig.getTags());
      config.put("taglogic", _searchConfig.getTagLogic().getConfigKey());
    } else {
      config.remove("tags2");
    }

    // clean up old tag configuration, if present
    config.remove("tags");

    return outerSearch;
  }

  /**
   * A null or empty tag list leaves the panel's tags unchanged; the logic string may be null and
   * is still passed to TagLogic.fromString.
   */
  private void setTagsValue(List<String> settings, String logicString) {
    if (settings == null || settings.size() <= 0) {
      return;
    }
    _searchConfig.setTags(settings, TagLogic.fromString(logicString));
  }

  /**
   * Letters appear in the order c, r, u for each set flag; for example cleared plus uncleared
   * gives "cu", and no flags gives "n" so the value is never empty.
   */
  public static String getClearedValue(boolean cleared,
                                       boolean reconciling,
                                       boolean uncleared)
  {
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
    if (sb.length() == 0) {
      sb.append('n');
    }
    return sb.toString();
  }

  /**
   * Matching is case-insensitive by letter; "n" or any string without c, r or u sets all three
   * flags false, and a blank value leaves the panel unchanged.
   */
  private void setClearedValues(String settings)
  {
    if (StringUtils.isBlank(settings)) {
      return;
    }

    String flags = settings.toLowerCase();
    boolean cleared    = flags.contains("c");
    boolean reconciling = flags.contains("r");
    boolean uncleared  = flags.contains("u");
    _searchConfig.setClearedFlags(cleared, reconciling, uncleared);
  }

  /**
   * Puts the smaller value first; for example (50.0, -10.0) becomes "-10.0|50.0".
   */
  public static String getAmountValues(double minimumAmount, double maximumAmount)
  {
    double min = Math.min(minimumAmount, maximumAmount);
    double max = Math.max(minimumAmount, maximumAmount);
    StringBuilder sb = new StringBuilder(String.valueOf(min));
    sb.append('|');
    sb.append(String.valueOf(max));
    return sb.toString();
  }

  /**
   * A single field such as "5.0" sets both bounds to 5.0; the bounds are re-ordered in case they
   * were stored reversed; an unparsable number leaves the amounts as they were.
   */
  private void setAmountValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      double min, max;
      min = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0));
      if (StringUtils.countFields(settings, '|') > 1) {
        max = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));

    } catch (NumberFormatException ignored) { }
  }

  /**
   * Same "min|max" format as amounts but with integers; "300|100" becomes a range from 100 to 300,
   * and a bad number leaves the dates unchanged.
   */
  private void setDateValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      int min, max;
      min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0));
      if (StringUtils.countFields(settings, '|') > 1) {
        max = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setCustomDates(
              Math.min(min, max),
              Math.max(min, max));

    } catch (NumberFormatException ignored) { }
  }

  private void setDatesToThisYear()
  {
    _searchConfig.setDatesToThisYear();
  }

  /**
   * The date goes in column 1 and the label in the description column; the balance goes in the
   * running-total column, 8 or 9 with the memo column, right-aligned and red when negative. The
   * row has no drill-down reference.
   */
  protected RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance)
  {
    int memoOffset = sameLineMemo ? 1 : 0;
    RecordRow rec = getBlankRow();
    rec.labels[1] = startDate;
    rec.labels[3] = strings.rec_start_bal;
    rec.labels[8 + memoOffset] = totalCurrency.formatSemiFancy(balance, dec);
    rec.align[8 + memoOffset] = 2;   // right
    if (balance < 0) {
      rec.color[8 + memoOffset] = 2; // red
    }
    rec.setReference(null);
    return rec;
  }

  /**
   * The label array has column + 2 entries, matching the blank row width. With a running balance,
   * the amount column shows the net change and the next column the final balance. For example, a
   * start of 1000 and a total of 1500 show 500 and 1500; otherwise the amount column shows the
   * plain total.
   */
  protected void addTotalRow(Report rpt, long total, boolean hasRunningBalance, int column, long startBalance, CurrencyType baseCurr)
  {
    RecordRow row = getBlankRow();
    row.total = getColumnTotalStyle();
    row.labels = new String[column + 2];
    row.labels[0] = strings.total;

    long sum = (total - startBalance);
    if (hasRunningBalance) {
      row.labels[column] = GraphReportUtil.formatBalance(sum, baseCurr, dec, true);
      row.labels[column + 1] = GraphReportUtil.formatBalance(total, baseCurr, dec, true);
    } else {
      row.labels[column] = GraphReportUtil.formatBalance(total, baseCurr, dec, true);
    }

    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();
    // The generic colours are replaced just below for the one or two value columns, using 2 for
    // red and 1 for black.
    row.color = getColumnColors(0L, total);
    // 2 is red, 1 is black
    if (hasRunningBalance) {
      row.color[column] = (sum < 0) ? (byte) 2 : (byte) 1;
      row.color[column + 1] = (total < 0) ? (byte) 2 : (byte) 1;
    } else {
      row.color[column] = (total < 0) ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(row);

    // add an empty row
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * Width is _amtCol + 2 plus the memo offset, so 9 or 10 cells, one per header built in generate.
   */
  @Override
  public RecordRow getBlankRow()
  {
    int memoOffset = sameLineMemo ? 1 : 0;
    return new RecordRow(new String[_amtCol + 2 + memoOffset],
      new byte[_amtCol + 2 + memoOffset],
      new byte[_amtCol + 2 + memoOffset],
      new byte[_amtCol + 2 + memoOffset],
      new byte[_amtCol + 2 + memoOffset]);
  }

  @Override
  public int getDescriptionColumn()
  {
    return _descCol;
  }

  /**
   * The amount column moves right by one when the same-line memo column is present.
   */
  @Override
  public int getAmountColumn()
  {
    return _amtCol + (sameLineMemo ? 1 : 0);
  }

  // 1 is left aligned, 2 is right aligned
  protected byte[] getDefaultColumnAlignment()
  {
    // Ten entries with the memo column, nine without, matching getBlankRow's width.
    if (sameLineMemo) {
      return new byte[]{1,  // account
        1,  // date
        1,  // num
        1,  // desc
        1,  // memo
        1,  // category
        1,  // tags
        1,  // cleared
        2,  // amount
        2}; // total
    }
    return new byte[]{1,  // account
      1,  // date
      1,  // num
      1,  // desc
      1,  // category
      1,  // tags
      1,  // cleared
      2,  // amount
      2}; // total
  }

  /**
   * One entry per column, ten or nine, so the array always matches the row width.
   */
  protected byte[] getColumnTotalStyle()
  {
    if (sameLineMemo) {
      return new byte[]{2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2};
    }
    return new byte[]{2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2};
  }

  protected byte[] getColumnBoldStyle() {
    if (sameLineMemo) {
      return new byte[]{2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2};
    }
    return new byte[]{2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2};
  }

  /**
   * Only the amount and running-total cells change: red when the given value or total is negative,
   * black otherwise.
   */
  protected byte[] getColumnColors(long value, long total)
  {
    byte black = 1;
    byte red = 2;
    if (sameLineMemo) {
      return new byte[]{black,
        black,
        black,
        black,
        black,
        black,
        black,
        black,
        (value < 0) ? red : black,
        (total < 0) ? red : black};
    }
    return new byte[]{black,
      black,
      black,
      black,
      black,
      black,
      black,
      (value < 0) ? red : black,
      (total < 0) ? red : black};
  }

  /**
   * Returns the running total after this row. The account column shows the other-side account,
   * while the category and tag columns describe txn's own account and tags.
   */
  private long addTransaction(Report rpt, Txn txn, CustomDateFormat dateFormat, long total, CurrencyType baseCurr, boolean twoLines, boolean fullPath)
  {
    Account account = txn.getOtherSideAccount();
    Account otherAccount = txn.getAccount();
    String parentCatDisplay = GraphReportUtil.getAccountName(otherAccount, fullPath);
    String parentTagDisplay = GraphReportUtil.getTagText(txn);
    // The row's amount stays in the currency of txn's account and is converted only for the
    // base-currency running total.
    CurrencyType currency = otherAccount.getCurrencyType();
    Txn flippedTxn = txn.getOtherTxn(0);
    // The transaction's value is negated for display and totalling.
    long value = txn.getValue() * (-1L);
    String description = GraphReportUtil.getTxnDescription(txn);
    // The check number comes from the other side; if that is blank, txn's own number is shown in
    // brackets, e.g. "101" becomes "[101]", and if both are blank the cell is empty.
    String checkNum = flippedTxn.getCheckNumber();
    if (StringUtils.isBlank(checkNum)) {
      String otherCheckNum = txn.getCheckNumber();
      checkNum = StringUtils.isBlank(otherCheckNum) ? "" : "[" + otherCheckNum + "]";
    }
    String checkNumDisplay = checkNum;

    String memoDisplay = GraphReportUtil.getTxnMemo(txn);
    String notes;
    // Notes appear on the second line in two-line mode: security balance information for a
    // security account, the currency id for a non-base currency, or nothing.
    if (account.getAccountType() == Account.AccountType.SECURITY) {
      notes = InvestUtil.getSecurityBalanceInfo(account,
        value,
        txn.getDateInt(),
        baseCurr,
        dec);
    } else if (!baseCurr.equals(currency)) {
      notes = currency.getIDString();
    } else {
      notes = null;
    }
    // The symbol reflects the other side's cleared status, with this default used for every status
    // except the two cases listed.
    String statusLabel = "\u25A1";  // uncleared
    switch (flippedTxn.getClearedStatus()) {
      case CLEARED:
        statusLabel = "\u2713";
        break;
      case RECONCILING:
        statusLabel = "\u25C6";
        break;
      default:
        break;
    }
    String clearedStatusDisplay = statusLabel;

    // when splits are hidden, a split transaction is shown as a single row
    // for its first split and the other splits are omitted
    boolean collapseSplits = flippedTxn.getOtherTxnCount() > 1 && !showSplits;
    // With splits hidden and a parent holding several splits, the first split stands for the whole
    // parent and the other splits are omitted.
    boolean isCollapsedSplit = (flippedTxn.getOtherTxn(0) == txn);
    boolean isOmittedSplit = collapseSplits && !isCollapsedSplit;
    // Collapsing is cancelled when the parent's account uses a different currency, when any split
    // fails the search, or when any split is in another currency; every split then gets its own
    // row.
    if (collapseSplits) {
      // determine if the other side is "disparate" currencies
      if (flippedTxn.getAccount().getCurrencyType() != currency) {
        // this is a cross currency transaction
        collapseSplits = false;
        isOmittedSplit = false;
      } else {
        // if any split doesn't match the search or uses another currency, don't collapse
        for (int ii = flippedTxn.getOtherTxnCount() - 1; ii >= 0; ii--) {
          AbstractTxn t = flippedTxn.getOtherTxn(ii);
          if (!search.matches(t)) {
            // a non-matching split is yet another split item than what we're looking for,
            // don't collapse in this case
            collapseSplits = false;
            isOmittedSplit = false;
            break;
          }
          // the splits must all be in the same currency as this transaction's account,
          // otherwise the parent's value can't be shown in place of this split's value
          if (t.getAccount().getCurrencyType() != currency) {
            collapseSplits = false;
            isOmittedSplit = false;
            break;
          }
        }
      }
    }

    // The collapsed row takes the parent's full value and the split label, while an omitted split
    // adds 0. For three matching same-currency splits the running total therefore moves only once,
    // by the parent amount.
    if (collapseSplits && isCollapsedSplit) {
      parentCatDisplay = strings.split_label;
      parentTagDisplay = strings.split_label;
      value = flippedTxn.getValue();
    } else if (isOmittedSplit) {
      value = 0;
    }

    // do the math
    long result = total;
    // A non-base amount is converted at the transaction date before it joins the base-currency
    // running total.
    if (baseCurr.equals(currency)) {
      result += value;
    } else {
      result += CurrencyTable.convertValue(value, currency, baseCurr, txn.getDateInt());
    }

    // Label order mirrors headerList in generate: account, date, number, description, optional
    // memo, category, tags, cleared, amount, running total.
    RecordRow row = getBlankRow();
    ArrayList<String> labelsList = new ArrayList<>();
    labelsList.add(GraphReportUtil.getAccountName(account, fullPath));
    labelsList.add(dateFormat.format(txn.getDateInt()));
    labelsList.add(checkNumDisplay);
    labelsList.add(description);
    if (sameLineMemo) {
      labelsList.add(memoDisplay);
    }
    labelsList.add(parentCatDisplay);
    labelsList.add(parentTagDisplay);
    labelsList.add(clearedStatusDisplay);
    labelsList.add(GraphReportUtil.formatBalance(value, currency, dec, true));
    labelsList.add(GraphReportUtil.formatBalance(result, baseCurr, dec, false));
    String[] labelsArray = new String[labelsList.size()];
    row.labels = labelsList.toArray(labelsArray);
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(value, result);
    
    // The reference carries the displayed value and its currency with a true flag; the second-line
    // row below uses value 0, base currency and false.
    row.setReference(new TxnReportRow(txn, value, currency, true));
    // Omitted splits are not added as rows, but their result is still returned so the total stays
    // in step.
    boolean showTheRow = !collapseSplits || isCollapsedSplit;
    if (showTheRow) {
      rpt.addRow(row);
    }

    String rateStr = GraphReportUtil.formatRate(txn, txn.getAccount().getCurrencyType(), dec);

    // The fixed nine-cell second line is safe because two-line mode always turns off the memo
    // column. It shows the tax date, the memo under the description, notes under the category and
    // the rate under the amount.
    if (twoLines && showTheRow) {
      row = getBlankRow();
      row.labels = new String[]{null, dateFormat.format(txn.getTaxDateInt()), null,
        memoDisplay, notes, null, null, rateStr, null};
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(value, 0L);
      row.setReference(new TxnReportRow(txn, 0, baseCurr, false));
      rpt.addRow(row);
    }
    return result;
  }

  /**
   * Picks an engine for the grouping and lets it insert subtotal rows into rpt; an empty report is
   * left untouched.
   */
  protected void subtotalTransactions(Report rpt,
                                      ReportGrouping groupBy,
                                      CurrencyType currency,
                                      char        dec,
                                      boolean useTaxDate,
                                      CustomDateFormat dateFormat,
                                      Resources resources,
                                      boolean fullPath)
  {
    if (rpt.getRowCount() == 0) {
      return;
    }

    TimeInterval timeInterval = groupBy.getTimeInterval();
    AbstractSubtotalEngine engine;
    // Groupings with a time interval, such as day to year, use the date engine with the user's
    // locale and the chosen date field.
    if (timeInterval != null) {
      Locale locale = mdGUI.getPreferences().getLocale();
      engine = new DateSubtotalEngine(this, rpt, currency, dec, resources, timeInterval, useTaxDate, dateFormat, locale);
    } else {
      switch (groupBy) {
        case ACCOUNT:
          engine = new AccountSubtotalEngine(this, rpt, currency, dec, resources, fullPath, /*useCategories=*/ false);
          break;
        case CATEGORY:
          engine = new AccountSubtotalEngine(this, rpt, currency, dec, resources, fullPath, /*useCategories=*/ true);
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
          engine = new InvestCategorySubtotalEngine(this, rpt, currency, dec, resources, fullPath, /*useCategories=*/ true);
          break;
        case NONE:
        default:
          // NONE adds no subtotals; any grouping not handled above is reported on standard error
          // and also gets none.
          if (groupBy != ReportGrouping.NONE) {
            // no subtotals for NONE, report the unrecognized cases
            System.err.println("Unrecognized grouping type: " + groupBy);
          }
          return;
      }
    }

    engine.subtotal();
  }

  /**
   * For category grouping the label is txn's own account; otherwise it is the transaction's
   * non-category account, or the transfers label when there is none. Full or short names follow
   * showFullPath.
   */
  public String getAccountSubtotalDescription(Txn       previousTxn,
                                              boolean   showFullPath,
                                              boolean   shouldBeCategory,
                                              Resources resources,
                                              String  subtotalSuffix)
  {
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

  /**
   * Uses the range's title form for the locale when requested, otherwise its plain string form,
   * followed by the suffix.
   */
  public String getDateSubtotalDescription(GraphInterval dateRange,
                                           Locale        locale,
                                           boolean       useDateRangeTitle,
                                           String      subtotalSuffix)
  {
    if (useDateRangeTitle) {
      return dateRange.toTitleString(locale) + subtotalSuffix;
    }
    return dateRange.toString() + subtotalSuffix;
  }

  /**
   * A blank payee is shown as the blank-payee label so the subtotal row is never unnamed.
   */
  public String getPayeeSubtotalDescription(Txn previousTxn, Resources resources, String subtotalSuffix)
  {
    String payee = GraphReportUtil.getTxnDescription(previousTxn);
    if (StringUtils.isBlank(payee)) {
      return resources.strings().report_blank_payee + subtotalSuffix;
    }
    return payee + subtotalSuffix;
  }

  /**
   * Reads the check number from the same side as the report's number column, but without the
   * bracketed fallback; a blank number gets the blank-check-number label.
   */
  public String getCheckNumSubtotalDescription(Txn previousTxn, Resources resources, String subtotalSuffix)
  {
    String checkNum = previousTxn.getOtherTxn(0).getCheckNumber();
    if (StringUtils.isBlank(checkNum)) {
      return resources.strings().report_blank_checknum + subtotalSuffix;
    }
    return checkNum + subtotalSuffix;
  }

  /**
   * Scans from the top for the first row referencing a transaction, skipping rows with a null
   * reference such as the starting-balance row. It returns that transaction's date or tax date, or
   * 0 when no row has one.
   */
  public int getStartDate(Report rpt, boolean useTaxDate)
  {
    for (int row = 0; row < rpt.getRowCount(); row++) {
      TxnReportRow rowItem =  (TxnReportRow)rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        }
      }
    }
    return 0;
  }

  /**
   * Same as getStartDate but scans upward from the last row, giving the latest transaction's date
   * in the sorted report.
   */
  public int getEndDate(Report rpt, boolean useTaxDate)
  {
    for (int row = rpt.getRowCount() - 1; row >= 0; row--) {
      TxnReportRow rowItem =  (TxnReportRow)rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        }
      }
    }
    return 0;
  }
}
