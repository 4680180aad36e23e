package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountIterator;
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
import com.zaltaria.util.Misc;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generates the Top Expenses graph.<br/>
 * Subclasses can override:
 *
 * <ul>
 *     <li>The <tt>getGraphTitleKey()</tt> method, which returns the key for the graph title.</li>
 *     <li>The <tt>getTopCategoriesLabelKey()</tt> method, which returns the key for the checkbox label "Show top N expenses"</li>
 *     <li>The <tt>getSelectCategoriesLabelKey()</tt> method, which returns the key for the label of the category selection panel.</li>
 *     <li>The <tt>getCategoryAccountTypes()</tt> method, which returns the set of account types that the subclass is concerned with.</li>
 * </ul>
 */
@SuppressWarnings({ "WeakerAccess" })
public class ExpensesGraph extends GraphGenerator implements ActionListener, PropertyChangeListener {
  private static final Account.AccountType[] EXPENSE_ACCOUNT_TYPES = new Account.AccountType[]{Account.AccountType.EXPENSE, Account.AccountType.LOAN};
  private static final Account.AccountType[] SOURCE_ACCOUNT_TYPES = new Account.AccountType[]{Account.AccountType.ASSET, Account.AccountType.BANK, Account.AccountType.CREDIT_CARD, Account.AccountType.INVESTMENT, Account.AccountType.LIABILITY};

  private AccountSelectCombo   _sourceAcctSelector;
  private JCheckBox            topAcctBox;
  private JComboBox            topNumChoice;      // Top N
  private JLabel               _selCategoryLabel;
  private AccountSelectList    _accountList;      // Expense accts to graph, or blank to graph top N
  private IntervalChooser      intervalChoice;
  private TxnTagsField         _tagsField;
  private JCheckBox            _filterTagsCheckbox;
  private JCheckBox            _show3dBox;
  private JCheckBox            _cumulativeBox;
  private JCheckBox            _stackedBox;

  private AcctFilter _cacheSourceFilter = null;                               // Cached copy of the source account filter.
  private List<String> _cacheTags = null;                                     // Cached copy of tags to filter.
  private DateRange _cacheDateRange = null;                                   // Cached date range.
  private CurrencyType _cacheCurrency = null;                                 // Cached base / output currency.
  private Hashtable<Account, AmountObj<Account>> _cacheAmounts = null;        // Locally cached amounts.

  @Override
  public String getName() {
    return mdGUI.getStr("graph_top_expenses");
  }

  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);

    // drop any amounts cached for the previous settings
    clearCachedAmounts();

    // set the DateRangeFields
    _dateRanger.loadFromParameters(settings);

    // group by
    if (settings.containsKey("group_by")) {
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    }

    // tags to filter
    String oldTagFilter = settings.getString("tags", null);
    // A legacy "tags" value wins over "tags2"; its id string is converted to tag names with the
    // legacy tag table.
    _filterTagsCheckbox.setSelected(null != oldTagFilter);
    if (null != oldTagFilter) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
      List<String> tagFilter = settings.getStringList("tags2");
      // The tag filter is turned on only for a non-empty list.
      _filterTagsCheckbox.setSelected((null != tagFilter) && (tagFilter.size() > 0));
      _tagsField.setSelectedTags(tagFilter);
    }

    // Source account select settings.
    if (settings.containsKey("account")) {
      String acctName = settings.getStr("account", "");     // loading old settings, this was a name of a single parent account
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
    } else if (settings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(book, settings.getStr("source_accts", ""), _sourceAcctSelector, true);
    }

    // Handle the "all sources" case.
    if (settings.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }

    // If top N accts is selected we set the top number and disable the
    // account list panel.
    if (settings.containsKey("show_top")) {
      int topNum = settings.getInt("show_top", 10);
      // Stored value is a count from 1 to 20 while the combo index is 0-based, so show_top=10
      // selects index 9; a value outside 1..20 gives an index the combo does not hold.
      topNumChoice.setSelectedIndex(topNum - 1);
      topAcctBox.setSelected(true);
    } else if (settings.containsKey("accounts")) {
      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList, true);
    } else
    // special case for old bookmark
    if (settings.containsKey("selected_accounts")) {
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, settings.getStr("selected_accounts", ""));
      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList, true);
    }

    _show3dBox.setSelected(settings.getBoolean("show_3d", false));
    _cumulativeBox.setSelected(settings.getBoolean("cumulative", false));
    // Stacked defaults to true for loaded settings, though a newly built checkbox starts
    // unchecked.
    _stackedBox.setSelected(settings.getBoolean("stacked", true));

    // Runs last so the category list and its top-N filter reflect all restored settings.
    categoriesSelected();
  }

  // Builds the panel once, or again on reset; the field setup and listener wiring below all happen
  // only on that path.
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || _configPanel == null) {
      setupConfigPanel(reset);

      intervalChoice = new IntervalChooser(mdGUI, true, 2);
      _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
      _tagsField = new TxnTagsField(mdGUI, book);
      _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
      _cumulativeBox = new JCheckBox(mdGUI.getStr("cumulative"), false);
      _stackedBox = new JCheckBox(mdGUI.getStr("stacked"), false);

      // The checkbox to select the top N accounts to display.
      topAcctBox = new JCheckBox(UiUtil.getLabelText(mdGUI, getTopCategoriesLabelKey()), true);

      // accounts to show, or blank to display top N
      // NOTE: limited to 20 by this listing.
      String[] ia = new String[20];
      for (int i = 0; i < ia.length; i++) {
        ia[i] = String.valueOf(i + 1);
      }
      topNumChoice = new JComboBox<>(ia);
      // Index 9 is the entry "10", so a new panel defaults to showing the top 10 categories.
      topNumChoice.setSelectedIndex(9);

      _selCategoryLabel = new JLabel(UiUtil.getLabelText(mdGUI, getSelectCategoriesLabelKey()));

      // Source account selector.
      setupSourceAccountSelector();

      // category select list
      setupAccountSelector();

      // label, date selector and checkboxes
      int y = 0;
      // date range selector
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

      // source accounts
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
      _configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

      // interval choice
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      _configPanel.add(intervalChoice, GridC.getc(2, y++).field());

      // tags field
      _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
      _configPanel.add(_tagsField, GridC.getc(2, y++).field());

      // checkboxes
      _configPanel.add(_cumulativeBox, GridC.getc(2, y++).field());
      _configPanel.add(_stackedBox, GridC.getc(2, y++).field());

      // checkbox for top N accts
      _configPanel.add(topAcctBox, GridC.getc(1, y).label());
      _configPanel.add(topNumChoice, GridC.getc(2, y++).field());

      // label and list for selecting categories
      _configPanel.add(_selCategoryLabel, GridC.getc(1, y).label());

      _accountList.layoutComponentUI();
      _configPanel.add(_accountList.getView(), GridC.getc(2, y++).field().wxy(1, 1).fillboth());

      // add an empty component at the bottom so all others align to top of panel when
      // box is stretched too much
      _configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(.001f));

      // set the label , account selector and checkbox states.
      topAcctBox.addActionListener(this);
      topNumChoice.setEnabled(topAcctBox.isSelected());
      _accountList.getView().setVisible(!topAcctBox.isSelected());
      _selCategoryLabel.setVisible(!topAcctBox.isSelected());
      // Applies the default top-N state to the category filter right after the list is built.
      categoriesSelected(); // update account filter for categories.

      _filterTagsCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
        }
      });

      topNumChoice.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          categoriesSelected();
        }
      });
    }
    return _configPanel;
  }

  /**
   * Get the UIM compatible key for the text displayed on the checkbox
   * for showing the top N expenses.
   *
   * @return The UIM compatible key.
   */
  protected String getTopCategoriesLabelKey() {
    return "graph_top_expenses...";
  }

  /**
   * Get the UIM compatible key for the label of the category select panel.
   *
   * @return The UIM compatible key.
   */
  protected String getSelectCategoriesLabelKey() {
    return "graph_sel_expenses";
  }

  /**
   * Get the UIM compatible key for the graph title.
   *
   * @return The UIM compatible key.
   */
  protected String getGraphTitleKey() {
    return "graph_expenses";
  }

  /**
   * Return whether graphed values should be negated.
   * <p/>
   * Also applied to the amounts when sorting them for the top N list.
   *
   * @return Whether the values should be negated.
   */
  protected boolean shouldNegate() {
    return false;
  }

  private void setupSourceAccountSelector() {
    // Build the account filter.
    AccountFilter sourceAccountFilter = buildSourceAccountFilter();

    // The combo and its listener are created only once, so repeated calls replace the filter
    // without adding listeners.
    if (_sourceAcctSelector == null) {
      // Create the account selector combo.
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
      // Hook the property listener.
      _sourceAcctSelector.addPropertyChangeListener(this);
    }

    // Set the account filter for the selector.
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  private void setupAccountSelector() {
    // Build a filter for the account list.
    AccountFilter categoryFilter = buildCategoryFilter(null);

    // Set the account filter for the account list.
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(categoryFilter);
  }

  private AccountFilter buildSourceAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    // Convert the account category types into an account filter.
    for (Account.AccountType accountType : getSourceAccountTypes()) {
      accountFilter.addAllowedType(accountType);
    }

    // Build a full list of accounts for the account filter.
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    return accountFilter;
  }

  // existing may be null, and then no earlier exclusions are carried over.
  private AccountFilter buildCategoryFilter(AccountFilter existing) {
    AccountFilter categoryFilter = new AccountFilter("all_categories");

    // Convert the account category types into an account filter.
    for (Account.AccountType expenseType : getCategoryAccountTypes()) {
      categoryFilter.addAllowedType(expenseType);
    }

    // Build a full list of categories for the account filter,
    // includes all/select categories etc.
    FullAccountList fullCategoryList = new FullAccountList(book, categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);

    if (null != existing) {
      // Initialize the filter to any previous selection.
      // Only do this if the new filter allows the particular type of account!
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account account : categoryFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType())) {
          if (!existing.filter(account)) {
            categoryFilter.exclude(account);
          }
        }
      }
    }

    // If show top N related to accounts is selected we switch the
    // category filter entries to correspond to those returned for
    // a top N account query.
    if (topAcctBox.isSelected()) {
      // Runs a full transaction scan unless the cache already matches the current source, tags,
      // dates and currency.
      Set<Account> topNAccounts = buildTopNAccountList();

      for (Account account : fullCategoryList.getFullAccountList()) {
        if (isCategoryType(account.getAccountType())) {
          if (topNAccounts.contains(account)) {
            categoryFilter.include(account);
          } else {
            categoryFilter.exclude(account);
          }
        }
      }
    }
    return categoryFilter;
  }

  /**
   * Get an array of account types from which to select categories for analysis.
   */
  protected Account.AccountType[] getCategoryAccountTypes() {
    return EXPENSE_ACCOUNT_TYPES;
  }

  /**
   * Get an array of account types from which to select sources to use in the analysis.
   */
  protected Account.AccountType[] getSourceAccountTypes() {
    return SOURCE_ACCOUNT_TYPES;
  }

  private boolean isCategoryType(Account.AccountType accountType) {
    for (Account.AccountType type : getCategoryAccountTypes()) {
      if (type == accountType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sync GUI with UI state of the 'show top N' and 'graph top N expenses' widgets.
   */
  private void categoriesSelected() {
    // Returns early while the list is not yet built, since listeners can fire during panel
    // construction.
    JPanel accountListView = _accountList != null ? _accountList.getView() : null;
    if (accountListView == null) {
      return;
    }
    accountListView.setVisible(!topAcctBox.isSelected());
    _selCategoryLabel.setVisible(!topAcctBox.isSelected());
    topNumChoice.setEnabled(topAcctBox.isSelected());

    // Rebuild the account filter for the account list based on current state.
    AccountFilter existing = _accountList.getAccountFilter();
    // The current filter is passed in so user exclusions survive the rebuild.
    _accountList.setAccountFilter(buildCategoryFilter(existing));
  }

  /**
   * Handles small UI updates related to the 'Show top N' checkbox.
   *
   * @param evt The {@code ActionEvent} that triggered the action. If the source is {@code topAcctBox} then
   *            invoke the {@code categoriesSelected()} method to sync the GUI/UI state.
   * @see #categoriesSelected()
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == null) {
      return;
    }

    // Only the top-N checkbox is handled; events from other sources are ignored.
    if (src == topAcctBox) {
      categoriesSelected();
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Source combo events can arrive before the panel and category list exist.
    if (_configPanel == null) {
      return; // the config panel hasn't been built yet
    }
    String eventName = event.getPropertyName();

    if ("acctSelectComboList".equals(eventName)) {
      // The source accounts have changed, refresh the category list.
      this.categoriesSelected();
    }
  }

  /**
   * Generate the graph.
   *
   * @return A GraphSet object with the graph data.
   */
  public Object generate() {
    // remember the graph settings.
    // copy of group by radio button
    SyncRecord config = new SyncRecord();
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
    // Runs after group_by is stored in the new config, which is the one saved at the end of
    // generate.
    loadSettingsFromPreferences();

    String title = mdGUI.getStr(getGraphTitleKey());
    GraphDataSet.resetColors();

    // tag filter settings
    List<String> tags = getTagsForFiltering();
    boolean filterTags = (tags != null) && (tags.size() > 0);
    if (filterTags) {
      config.put("tags2", tags);
    }
    // Drops the legacy id-string key so a reload reads tags2 and not the old form.
    config.remove("tags"); // remove legacy setting so we don't get confused

    // Get the date range.
    DateRange dateRange = _dateRanger.getDateRange();
    // Set for reload
    _dateRanger.storeToParameters(config);

    AccountFilter categoryFilter = _accountList.getAccountFilter();
    Vector<AmountObj<Account>> expenseAccounts;

    // Account list
    AccountFilter sourceAccounts = getSourceAccounts();
    if (sourceAccounts != null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    } else {
      config.put("all_accounts", true);
    }

    CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);

    // Show 3D graph
    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);

    // Get source txns according to source account and
    // tag filters, filters on category happen below.
    Hashtable<Account, AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, baseCurrency);

    // Get top N expense accounts, or all accounts from the account list portion.
    if (topAcctBox.isSelected()) {
      // we have to limit the number of accounts
      int numAccounts = topNumChoice.getSelectedIndex() + 1;
      // store settings for generate next time.
      config.put("show_top", numAccounts);
      expenseAccounts = findTopNAccounts(acctTable, numAccounts);
    } else // No Top N selected, build a list of accounts.
    {
      // convert our list of account into a list of AmountObjs for graphing
      expenseAccounts = new Vector<>();
      List<Account> expenseAcctSet = categoryFilter.buildIncludedAccountList(book);
      config.put("accounts", GraphReportUtil.encodeAcctList(categoryFilter));
      for (Account expenseAcct : expenseAcctSet) {
        AmountObj<Account> amtObj = acctTable.get(expenseAcct);
        // A selected account with no txns in range still gets a zero entry so its children can be
        // added to it; removeZeroEntries drops it if it stays empty.
        if (amtObj == null) {
          // fill in a 0 element, maybe no txns or sub acct txns in account.
          amtObj = new AmountObj<>(expenseAcct.getFullAccountName(), expenseAcct);
          amtObj.shouldNegate = shouldNegate();
          amtObj.amount = 0;
        }
        // loop through children for this acct, if any, and add them in
        AccountIterator allSubAccts = new AccountIterator(expenseAcct);
        while (allSubAccts.hasNext()) {
          Account subAccount = allSubAccts.next();
          // only deal with non-selected children as we already will have gotten
          // the txns for the selected accounts above
          if (expenseAcctSet.contains(subAccount)) {
            continue;
          }
          // Set for every unselected child, even one with no txns in range.
          amtObj.setIncludesSubAccounts();
          AmountObj<Account> subAmtObj = acctTable.get(subAccount);
          if (subAmtObj != null) {
            // Child amounts are already in the output currency, so they are added as they are.
            amtObj.addSubTxns(subAmtObj.txns, subAmtObj.amount);
          }
        } // while(allSubAccts.hasNext())
        expenseAccounts.addElement(amtObj);
      }
      // The amount objects above are shared with the cache and now include sub-account amounts,
      // so the cached amounts no longer hold plain per-category totals.
      clearCachedAmounts();
    }

    // Only entries with a zero amount and no txns are removed; an entry whose txns sum to zero is
    // kept.
    removeZeroEntries(expenseAccounts);

    // check that some entries were found otherwise a blank graph is the result.
    if (expenseAccounts.isEmpty()) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      // Null means nothing to graph; the error dialog is skipped when message dialogs are
      // suppressed.
      return null;
    }

    GraphSet graphData = new GraphSet(title);

    // Store the stacked option so we can recall it
    boolean stacked = _stackedBox.isSelected();
    config.put("stacked", stacked);

    // Store the cumulative option so we can recall it
    boolean cumulative = _cumulativeBox.isSelected();
    config.put("cumulative", cumulative);

    // Total is in the output currency and becomes the subtitle figure.
    long total = fillBarGraphModel(graphData, expenseAccounts, intervalChoice.getSelectedInterval(), baseCurrency, stacked, cumulative);
    graphData.makePieDataFromXYData(baseCurrency, _dec, cumulative);

    StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
    sb.append("\n").append(UiUtil.getLabelText(mdGUI, "report_total")).append(baseCurrency.formatFancy(total, _dec));
    graphData.setSubTitle(sb.toString());
    graphData.setShowIn3D(show3d);

    // Defaults are written only when this graph is running with default settings.
    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }
    // refresh our memory with the settings for this graph or report
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;
  }

  /**
   * Remove XY graph amounts which are 0 with no transactions.
   *
   * @param graphCats The categories to check; zero entries are removed from it.
   */
  private void removeZeroEntries(Vector<AmountObj<Account>> graphCats) {
    Vector<AmountObj<Account>> catsToDelete = new Vector<>();

    for (AmountObj<Account> categoryResult : graphCats) {
      if ((categoryResult.amount == 0) && (categoryResult.txns.size() == 0)) {
        catsToDelete.add(categoryResult);
      }
    }

    graphCats.removeAll(catsToDelete);
  }

  /**
   * Return a filter of the current source accounts. If all accounts are selected then null is returned.
   *
   * @return A filter of source accounts.
   */
  private AccountFilter getSourceAccounts() {
    // A selection covering all accounts returns null so callers use the all-accounts filter and
    // the base currency.
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();

    if (sourceAccountFilter.isAllAccounts()) {
      return null;
    }

    return sourceAccountFilter;
  }

  // Null means no tag filtering; a selected box with no tags returns the field's list as given.
  private List<String> getTagsForFiltering() {
    if (_filterTagsCheckbox.isSelected()) {
      return _tagsField.getSelectedTags();
    } else {
      return null;
    }
  }

  /**
   * Figure out the most appropriate currency to use according to currency types in included accounts.
   *
   * @return The output currency to use for the analysis and graph.
   */
  private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
    CurrencyTable ctable = book.getCurrencies();
    if (sourceFilter == null) {
      return ctable.getBaseType();
    }

    // If the selected accounts use more than one currency then the base currency is used.
    CurrencyType candidateCurrency = null;
    // Child accounts in the included list count too, since their txns feed the totals.
    List<Account> sourceList = sourceFilter.buildIncludedAccountList(book);
    for (Account account : sourceList) {
      // child accounts may not be visible but will still count to where
      // we're getting txn totals from.
      if (candidateCurrency == null) {
        candidateCurrency = account.getCurrencyType();
        continue;
      }
      // Any second currency among the sources switches the output to the base currency.
      if (!candidateCurrency.equals(account.getCurrencyType())) {
        return ctable.getBaseType();
      }
    }

    // An empty source list also falls back to the base currency.
    return candidateCurrency == null ? ctable.getBaseType() : candidateCurrency;
  }

  /**
   * Build the list of top expense accounts as in the graph Top accounts.
   */
  private Set<Account> buildTopNAccountList() {
    Set<Account> result = new HashSet<>();
    AccountFilter sourceAccounts = getSourceAccounts();
    List<String> tags = getTagsForFiltering();
    DateRange dateRange = _dateRanger.getDateRange();
    CurrencyType ctype = getOutputCurrency(sourceAccounts);

    Hashtable<Account, AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, ctype);

    // Same index-to-count rule as generate, so the top-N filter on the list matches the accounts
    // the graph will show.
    int numAccounts = topNumChoice.getSelectedIndex() + 1;
    Vector<AmountObj<Account>> expenseAccounts = findTopNAccounts(acctTable, numAccounts);
    for (AmountObj<Account> amount : expenseAccounts) {
      result.add(amount.reference);
    }

    return result;
  }

  // Results are cached on the source filter, tag list, date range and currency; any difference
  // forces a rescan of every transaction.
  private Hashtable<Account, AmountObj<Account>> buildAmounts(AccountFilter sourceAcctFilter, List<String> tags, DateRange dateRange, CurrencyType ctype) {
    AcctFilter sourceAccounts = sourceAcctFilter == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAcctFilter.getAcctSearch();
    // A hit returns a new table holding the same AmountObj instances, so changes to those objects
    // also change the cached amounts.
    Hashtable<Account, AmountObj<Account>> acctTable = getCachedAmounts(sourceAccounts, tags, dateRange, ctype);
    if (acctTable != null) {
      return acctTable;
    }

    // Disable the account list during processing to prevent accidental interaction
    // by the user, the interaction will be seen but won't have the desired effect of
    // updating the GUI. The account list view is not enabled in some cases, so avoid
    // doing this if not needed.
    JPanel accountListView = _accountList != null ? _accountList.getView() : null;
    if (accountListView != null && accountListView.isVisible()) {
      accountListView.setEnabled(false);
    }

    acctTable = new Hashtable<>();
    // Only null means no tag filter; an empty list still counts as filtering here, though generate
    // and setParameters treat an empty list as off.
    boolean filterTags = (tags != null);

    // Scanned while holding the transaction set's lock.
    synchronized (book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();
        int txnDate = txn.getDateInt();

        // txn must satisfy matching logic for each criterion: date, tag and other account category.
        if (!dateRange.containsInt(txnDate)) {
          continue;
        }
        if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
          continue;
        }
        // The source account is taken from the first other side of the category entry; an entry
        // whose first counter-account is outside the source filter is skipped even when a later
        // split would match.
        if (!sourceAccounts.matches(txn.getOtherTxn(0).getAccount())) {
          continue;
        }
        addTxnToAcctData(txn, acctTable, ctype);
      }
    }
    setCachedAmounts(sourceAccounts, tags, dateRange, ctype, acctTable);
    return acctTable;
  }

  // Category-side entries are grouped by their own account; parent categories are not credited
  // here.
  private void addTxnToAcctData(Txn txn, Hashtable<Account, AmountObj<Account>> acctTable, CurrencyType curr) {
    Account categoryAcct = txn.getAccount();

    // Accept only categories from the list of types requested by subclasses.
    // The category may be a top level or a sub account.
    if (!isCategoryType(categoryAcct.getAccountType())) {
      return;
    }

    AmountObj<Account> amtObj = acctTable.get(categoryAcct);
    // The value is converted from the category currency to the output currency at the txn date,
    // then adjusted for splits at that date, so each txn counts at its own date's rate.
    long amt = curr.adjustValueForSplitsInt(txn.getDateInt(), CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
    if (amtObj == null) {
      // The first txn of a category creates its entry; later txns only add to the amount.
      amtObj = new AmountObj<>(categoryAcct.getFullAccountName(), categoryAcct);
      amtObj.shouldNegate = shouldNegate();
      amtObj.amount += amt;
      acctTable.put(categoryAcct, amtObj);
    } else {
      amtObj.amount += amt;
    }
    amtObj.addTxn(txn);
  }

  /**
   * Find the top N categories from the supplied collection.
   *
   * @param numCategories The number of categories to return.
   * @param acctTable     The collection of amounts for categories.
   * @return A collection of categories and their amounts.
   */
  private Vector<AmountObj<Account>> findTopNAccounts(Hashtable<Account, AmountObj<Account>> acctTable, int numCategories) {
    Vector<AmountObj<Account>> results = new Vector<>();

    // List the categories for sorting.
    List<AmountObj<Account>> categories = new ArrayList<>(acctTable.values());
    // Sort in descending order.
    Collections.sort(categories, new DescendingAmountComparator(shouldNegate()));

    // When there are no more categories than requested, all are returned, so the result may hold
    // fewer than N entries, or none for an empty table.
    if (acctTable.size() <= numCategories) {
      results.addAll(categories);
    } else {
      // Add the first N categories.
      for (int ii = 0; ii < numCategories; ii++) {
        results.add(categories.get(ii));
      }
    }

    return results;
  }

  // Removes selector listeners and frees cached amounts when the graph is closed.
  public void goneAway() {
    if (_accountList != null) {
      _accountList.cleanUp(); // remove listeners from account filters.
    }
    if (_sourceAcctSelector != null) {
      _sourceAcctSelector.cleanUp();  // remove listeners from account filters.
    }

    clearCachedAmounts();
  }

  // Amounts are cleared before the reference is dropped; callers only ever get copies of this
  // table.
  private void clearCachedAmounts() {
    if (_cacheSourceFilter != null) {
      _cacheSourceFilter = null;
    }
    _cacheTags = null;
    _cacheDateRange = null;
    _cacheCurrency = null;
    if (_cacheAmounts != null) {
      _cacheAmounts.clear();
      _cacheAmounts = null;
    }
  }

  private void setCachedAmounts(AcctFilter sourceAccounts, List<String> tags, DateRange dateRange, CurrencyType ctype, Hashtable<Account, AmountObj<Account>> acctTable) {
    clearCachedAmounts();
    _cacheSourceFilter = sourceAccounts;
    _cacheTags = tags;
    _cacheDateRange = dateRange;
    _cacheCurrency = ctype;
    // Stores a copy, so later changes to the returned table do not touch the cache.
    _cacheAmounts = new Hashtable<>(acctTable);
  }

  private Hashtable<Account, AmountObj<Account>> getCachedAmounts(AcctFilter sourceAccounts, List<String> tags, DateRange dateRange, CurrencyType ctype) {
    // Every key must match; a null cache matches only null arguments, and then _cacheAmounts is
    // null too.
    if (Misc.isEqual(sourceAccounts, _cacheSourceFilter) && Misc.isEqual(tags, _cacheTags) && Misc.isEqual(dateRange, _cacheDateRange) && Misc.isEqual(ctype, _cacheCurrency)) {
      // Only reached while a cache is held, since a null source filter never matches the stored
      // filter once set.
      return new Hashtable<>(_cacheAmounts);
    }
    return null;
  }

  /**
   * Invert logic and compare amounts for categories.
   * Values are inverted to give sorting in descending order by amount.
   */
  private class DescendingAmountComparator implements Comparator<AmountObj<Account>> {
    private final boolean _shouldNegate;

    DescendingAmountComparator(boolean shouldNegate) {
      _shouldNegate = shouldNegate;
    }

    public int compare(AmountObj<Account> o1, AmountObj<Account> o2) {
      // Negation is applied before comparing, so subclasses that flip the sign of graphed values
      // also rank by the flipped values.
      long amount1 = _shouldNegate ? -o1.amount : o1.amount;
      long amount2 = _shouldNegate ? -o2.amount : o2.amount;
      // Note we reverse logic to get ordering in descending order.
      if (amount1 > amount2) {
        return -1;
      }
      if (amount1 < amount2) {
        return 1;
      }
      return 0;
    }
  }
}
