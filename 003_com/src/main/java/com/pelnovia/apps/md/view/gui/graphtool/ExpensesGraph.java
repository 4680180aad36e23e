/*
 * Draws a graph of spending per expense category over a date range, counting only transactions
 * whose first other side lies in the chosen source accounts and, optionally, that carry one of the
 * chosen tags. setParameters loads saved settings into the widgets that getConfigPanel builds.
 * generate reads those widgets, totals each category through buildAmounts, keeps either the top N
 * categories or the user's selected ones (adding in the totals of unselected sub-accounts), fills
 * a GraphSet and writes the settings back into the report spec. buildAmounts caches its table,
 * keyed on source filter, tags, date range and currency, so a later call with the same inputs
 * skips the transaction scan. When the top-N box is checked, rebuilding the category list runs
 * that same scan through buildTopNAccountList, so the list shows exactly the top categories.
 * Subclasses can change the category and source types, label keys and sign handling through the
 * protected methods.
 */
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

public class ExpensesGraph extends GraphGenerator implements ActionListener, PropertyChangeListener {

  /**
   * Category types whose transactions are tallied, read through getCategoryAccountTypes, so an
   * override of that method replaces this set everywhere, including isCategoryType.
   */
  private static final Account.AccountType[] EXPENSE_ACCOUNT_TYPES = new Account.AccountType[] {
          Account.AccountType.EXPENSE,
          Account.AccountType.LOAN
  };
  /**
   * Types offered in the source selector, read through getSourceAccountTypes when
   * buildSourceAccountFilter builds the selector's filter.
   */
  private static final Account.AccountType[] SOURCE_ACCOUNT_TYPES = new Account.AccountType[] {
          Account.AccountType.ASSET,
          Account.AccountType.BANK,
          Account.AccountType.CREDIT_CARD,
          Account.AccountType.INVESTMENT,
          Account.AccountType.LIABILITY
  };

  private AccountSelectCombo _sourceAcctSelector;
  private JCheckBox topAcctBox;
  private JComboBox topNumChoice;
  private JLabel _selCategoryLabel;
  private AccountSelectList _accountList;
  private IntervalChooser intervalChoice;
  private TxnTagsField _tagsField;
  private JCheckBox _filterTagsCheckbox;
  private JCheckBox _show3dBox;
  private JCheckBox _cumulativeBox;
  private JCheckBox _stackedBox;

  /**
   * These four fields are the cache key for _cacheAmounts. setCachedAmounts sets them together,
   * clearCachedAmounts clears them together, and a cached table is reused only when all four equal
   * the new inputs.
   */
  private AcctFilter _cacheSourceFilter  = null;
  private List<String> _cacheTags        = null;
  private DateRange _cacheDateRange      = null;
  private CurrencyType _cacheCurrency    = null;
  /**
   * Holds a shallow copy of the last computed table, so its AmountObj values are the same objects
   * as those in the tables handed out.
   */
  private Hashtable<Account, GraphGenerator.AmountObj<Account>> _cacheAmounts = null;


  public String getName() {
    return mdGUI.getStr("graph_top_expenses");
  }


  /**
   * getConfigPanel must run first so every widget used below exists. The cache is cleared so the
   * next scan uses the loaded settings rather than totals from earlier inputs.
   */
  public void setParameters(SyncRecord settings) {

    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    clearCachedAmounts();

    dateRanger.loadFromParameters(loadedSettings);
    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }

    // The legacy "tags" key holds an ID string that LegacyTxnTags turns into tag strings. When it
    // is present, "tags2" is ignored. generate removes "tags" from what it saves, so settings it
    // writes use only "tags2".
    String oldTagFilter = loadedSettings.getString("tags", null);
    _filterTagsCheckbox.setSelected(oldTagFilter != null);
    if (oldTagFilter != null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    }
    else {
      List<String> tagFilter = loadedSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
      _tagsField.setSelectedTags(tagFilter);
    }

    // The legacy single-account key "account" wins over "source_accts". If neither key is present,
    // the selector keeps its current selection.
    if (loadedSettings.containsKey("account")) {
      // old code handled only one account for source
      String acctName = loadedSettings.getStr("account", "");
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
    }
    else if (loadedSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
    }

    // This installs a fresh filter from buildSourceAccountFilter, which replaces whatever
    // selection the keys above made.
    if (loadedSettings.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }

    if (loadedSettings.containsKey("show_top")) {
      int topNum = loadedSettings.getInt("show_top", 10);
      // The saved count is 1-based and the combo index is 0-based, so a saved 10 selects index 9,
      // and generate turns it back into 10 with getSelectedIndex()+1.
      topNumChoice.setSelectedIndex(topNum - 1);
      topAcctBox.setSelected(true);
    }
    else if (loadedSettings.containsKey("accounts")) {
      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList, true);
    }
    else if (loadedSettings.containsKey("selected_accounts")) {
      // handle older settings
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, loadedSettings.getStr("selected_accounts", ""));

      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList, true);
    }

    _show3dBox.setSelected(loadedSettings.getBoolean("show_3d", false));
    _cumulativeBox.setSelected(loadedSettings.getBoolean("cumulative", false));
    _stackedBox.setSelected(loadedSettings.getBoolean("stacked", true));
    // This rebuilds the category filter so the list matches the loaded top-N state and source
    // accounts.
    categoriesSelected();
  }

  
  /**
   * Returns the existing panel unless reset is true. Otherwise it rebuilds all widgets and lays
   * them out, one row per y value, with labels in column 1 and fields in column 2.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if ((!reset) && (configPanel != null)) {
      return configPanel;
    }
    setupConfigPanel(reset);

    intervalChoice = new IntervalChooser(mdGUI, true, 2);
    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, book);
    _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
    _cumulativeBox = new JCheckBox(mdGUI.getStr("cumulative"), false);
    _stackedBox = new JCheckBox(mdGUI.getStr("stacked"), false);
    topAcctBox = new JCheckBox(UiUtil.getLabelText(mdGUI, getTopCategoriesLabelKey()), true);

    // The choices are "1" through "20". Index 9 is the default, meaning top 10.
    String[] ia = new String[20];
    for (int i = 0; i < ia.length; i++) {
      ia[i] = String.valueOf(i+1);
    }
    topNumChoice = new JComboBox(ia);
    topNumChoice.setSelectedIndex(9);

    _selCategoryLabel = new JLabel(UiUtil.getLabelText(mdGUI, getSelectCategoriesLabelKey()));

    // The source selector is created only on the first build and then reused. The category list is
    // created again on every build.
    setupSourceAccountSelector();
    setupAccountSelector();

    int y = 0;
    configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
    configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());

    configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
    configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    configPanel.add(intervalChoice, GridC.getc(2, y++).field());
    configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
    configPanel.add(_tagsField, GridC.getc(2, y++).field());

    configPanel.add(_cumulativeBox, GridC.getc(2, y++).field());
    configPanel.add(_stackedBox, GridC.getc(2, y++).field());
    configPanel.add(topAcctBox, GridC.getc(1, y).label());
    configPanel.add(topNumChoice, GridC.getc(2, y++).field());

    configPanel.add(_selCategoryLabel, GridC.getc(1, y).label());
    _accountList.layoutComponentUI();
    configPanel.add(_accountList.getView(), GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth());
    configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(0.001f));



    // The initial state follows topAcctBox being checked by default: the count combo is enabled
    // and the category list and its label are hidden.
    topAcctBox.addActionListener(this);
    topNumChoice.setEnabled(topAcctBox.isSelected());
    _accountList.getView().setVisible(!topAcctBox.isSelected());
    _selCategoryLabel.setVisible(!topAcctBox.isSelected());
    // With topAcctBox checked, this call reaches buildTopNAccountList and so scans the
    // transactions, unless the cache already has matching totals.
    categoriesSelected();

    _filterTagsCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
      }
    });

    // Changing N rebuilds the category filter, so the included categories follow the new count.
    topNumChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        categoriesSelected();
      }
    });

    return configPanel;
  }


  protected String getTopCategoriesLabelKey() {
    return "graph_top_expenses...";
  }


  protected String getSelectCategoriesLabelKey() {
    return "graph_sel_expenses";
  }


  protected String getGraphTitleKey() {
    return "graph_expenses";
  }


  // expenses stay positive
  protected boolean shouldNegate() {
    // Passed to every AmountObj and to DescendingAmountComparator. Returning true makes ranking
    // use negated amounts, so the most negative totals rank first.
    return false;
  }


  /**
   * The selector is created and registered with this listener only once. Later calls just install
   * a new filter built from getSourceAccountTypes.
   */
  private void setupSourceAccountSelector() {
    AccountFilter sourceAccountFilter = buildSourceAccountFilter();

    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
      _sourceAcctSelector.addPropertyChangeListener(this);
    }
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }


  /**
   * Passing null means no earlier exclusions are carried over. The top-N step still applies,
   * because topAcctBox already exists at this point.
   */
  private void setupAccountSelector() {
    // an initial category list includes everything
    AccountFilter categoryFilter = buildCategoryFilter(null);

    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(categoryFilter);
  }


  /**
   * The FullAccountList is built from the filter and then attached back to that same filter.
   */
  private AccountFilter buildSourceAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    for (Account.AccountType accountType : getSourceAccountTypes()) {
      accountFilter.addAllowedType(accountType);
    }
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    return accountFilter;
  }


  /**
   * Works in three stages: allow the category types, copy exclusions from the existing filter,
   * then, in top-N mode, override include or exclude for every category account by whether it is
   * in the top-N set. For example, with N=3 and totals Food 500, Rent 400, Fuel 300, Fun 100, the
   * first three are included and Fun is excluded, whatever was excluded before.
   */
  private AccountFilter buildCategoryFilter(AccountFilter existing) {
    AccountFilter categoryFilter = new AccountFilter("all_categories");
    for (Account.AccountType expenseType : getCategoryAccountTypes()) {
      categoryFilter.addAllowedType(expenseType);
    }
    FullAccountList fullCategoryList = new FullAccountList(book, categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);

    // Only accounts whose type the old filter also allowed are checked. Accounts of a newly
    // allowed type are therefore not excluded just because the old filter never listed them.
    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account account : categoryFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType())) {
          if (!existing.filter(account)) {
            categoryFilter.exclude(account);
          }
        }
      }
    }

    // This reads topAcctBox, so it needs getConfigPanel to have created the checkbox first.
    if (topAcctBox.isSelected()) {
      // we're using the top N categories, so build that explicit list
      Set<Account> topNAccounts = buildTopNAccountList();
      for (Account account : fullCategoryList.getFullAccountList()) {
        if (isCategoryType(account.getAccountType())) {
          if (topNAccounts.contains(account)) {
            // we found an account we care about
            categoryFilter.include(account);
          }
          else {
            categoryFilter.exclude(account);
          }
        }
      }
    }

    return categoryFilter;
  }


  protected Account.AccountType[] getCategoryAccountTypes() {
    return EXPENSE_ACCOUNT_TYPES;
  }

  
  protected Account.AccountType[] getSourceAccountTypes() {
    return SOURCE_ACCOUNT_TYPES;
  }
  
  
  /**
   * A linear scan over the category types, using reference equality on the enum constants.
   */
  private boolean isCategoryType(Account.AccountType accountType) {
    for (Account.AccountType type : getCategoryAccountTypes()) {
      if (type == accountType) {
        return true;
      }
    }
    return false;
  }


  /**
   * Does nothing until the category list exists. Otherwise it syncs visibility with topAcctBox and
   * rebuilds the list's filter.
   */
  private void categoriesSelected()
  {
    JPanel accountListView = _accountList != null ? _accountList.getView() : null;
    if (accountListView == null) {
      return;
    }

    accountListView.setVisible(!topAcctBox.isSelected());
    _selCategoryLabel.setVisible(!topAcctBox.isSelected());
    topNumChoice.setEnabled(topAcctBox.isSelected());

    // Passing the current filter keeps the user's manual exclusions across the rebuild.
    AccountFilter existing = _accountList.getAccountFilter();
    _accountList.setAccountFilter(buildCategoryFilter(existing));
  }


  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == null) {
      return;
    }
    else if (src == topAcctBox) {
      categoriesSelected();
    }
  }


  /**
   * Before the panel is built, the widgets that categoriesSelected touches are absent, so events
   * are ignored then.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if (configPanel == null) {
      return;
    }

    String eventName = event.getPropertyName();
    if ("acctSelectComboList".equals(eventName)) {
      categoriesSelected();
    }
  }

  
  /**
   * Builds a fresh SyncRecord of the current choices while computing the graph. It returns null,
   * after an optional error dialog, when no category has an amount or transactions.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();

    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    loadSettingsFromPreferences();
    String title = mdGUI.getStr(getGraphTitleKey());
    GraphDataSet.resetColors();

    // the user chooses some tags to filter by
    List<String> tags = getTagsForFiltering();
    boolean filterTags = tags != null && tags.size() > 0;
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags"); // we no longer save using the old format

    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);

    AccountFilter categoryFilter = _accountList.getAccountFilter();

    // A null filter means all source accounts. That is saved as the all_accounts flag instead of
    // an encoded list.
    AccountFilter sourceAccounts = getSourceAccounts();
    if (sourceAccounts != null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    }
    else {
      config.put("all_accounts", true);
    }

    CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);

    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);

    // The result is either a freshly built table or a copy of the cached one. In both cases its
    // AmountObj values may be the objects held by the cache.
    Hashtable<Account, AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, baseCurrency);
    Vector<GraphGenerator.AmountObj<Account>> expenseAccounts;

    if (topAcctBox.isSelected()) {
      int numAccounts = topNumChoice.getSelectedIndex() + 1;
      config.put("show_top", Integer.valueOf(numAccounts));

      expenseAccounts = findTopNAccounts(acctTable, numAccounts);
    }
    else {
      // user's got some categories selected, lets take their totals, and add in the totals of their sub Categories
      expenseAccounts = new Vector();
      // Each selected category gets its own total plus the totals of accounts walked from it that
      // are not selected themselves. Selected sub-accounts are skipped, so nothing is counted
      // twice. For example, Auto 50 with Fuel 30 unselected and Repair 20 selected gives Auto 80
      // and Repair 20.
      List<Account> expenseAcctSet = categoryFilter.buildIncludedAccountList(book);
      config.put("accounts", GraphReportUtil.encodeAcctList(categoryFilter));

      for (Account expenseAcct : expenseAcctSet) {
        GraphGenerator.AmountObj<Account> amtObj = acctTable.get(expenseAcct);
        // if we didn't have any transactions at all in this category, make a zero amount object to store it in our list
        if (amtObj == null) {
          amtObj = new GraphGenerator.AmountObj<>(expenseAcct.getFullAccountName(), expenseAcct);
          amtObj.shouldNegate = this.shouldNegate();
          amtObj.amount = 0L;
        }

        // now lets add in the totals from all the subcategories
        AccountIterator allSubAccts = new AccountIterator(expenseAcct);
        while (allSubAccts.hasNext()) {
          Account subAccount = allSubAccts.next();
          // make sure its not in our "selected to include list"
          if (expenseAcctSet.contains(subAccount)) {
            continue;
          }
          // This flag is set for every unselected sub-account reached, even one with no amounts in
          // the table.
          amtObj.setIncludesSubAccounts();
          GraphGenerator.AmountObj<Account> subAmtObj = acctTable.get(subAccount);
          if (subAmtObj != null) {
            // child amounts are already in the output currency, so they are added as they are
            amtObj.addSubTxns(subAmtObj.txns, subAmtObj.amount);
          }
        }
        expenseAccounts.addElement(amtObj);
      }
      // The amount objects above are shared with the cache and now include sub-account amounts,
      // so the cached amounts no longer hold plain per-category totals.
      clearCachedAmounts();
    }

    // Only entries that have both a zero amount and no transactions are dropped.
    removeZeroEntries(expenseAccounts);
    if (expenseAccounts.isEmpty()) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    }

    GraphSet graphData = new GraphSet(title);
    boolean stacked = _stackedBox.isSelected();
    config.put("stacked", stacked);
    boolean cumulative = _cumulativeBox.isSelected();
    config.put("cumulative", cumulative);

    // The returned total is the sum shown in the subtitle, formatted in the output currency.
    long total = fillBarGraphModel(graphData, expenseAccounts, intervalChoice.getSelectedInterval(),
        baseCurrency, stacked, cumulative);

    graphData.makePieDataFromXYData(baseCurrency, dec, cumulative);

    StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
    sb.append("\n");
    sb.append(UiUtil.getLabelText(mdGUI, "report_total"));
    sb.append(baseCurrency.formatFancy(total, dec));
    graphData.setSubTitle(sb.toString());
    graphData.setShowIn3D(false);
    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }
    // Works on a memorized copy of the spec, which receives the new parameters and then replaces
    // the current info.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);
    graphData.setSettings(config);
    return graphData;
  }


  /**
   * Matching entries are collected into a second vector and removed afterwards, so the vector is
   * not changed while it is being iterated. A category whose transactions net to zero stays.
   */
  private void removeZeroEntries(Vector<GraphGenerator.AmountObj<Account>> graphCats) {
    Vector<GraphGenerator.AmountObj<Account>> catsToDelete = new Vector<>();
    for (GraphGenerator.AmountObj<Account> categoryResult : graphCats) {
      if (categoryResult.amount == 0L && categoryResult.txns.size() == 0)
        // if there's actually any txns, we may find we don't have any money to display, but lets still show it
      {
        catsToDelete.add(categoryResult);
      }
    }
    graphCats.removeAll(catsToDelete);
  }


  /**
   * @return null means all
   */
  private AccountFilter getSourceAccounts() {
    // This delegates to the selector filter's isAllAccounts check.
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    if (sourceAccountFilter.isAllAccounts()) {
      return null;
    }
    return sourceAccountFilter;
  }


  /**
   * May return null.  Only return the tags if this filter is turned on.
   */
  private List<String> getTagsForFiltering() {
    if (_filterTagsCheckbox.isSelected()) {
      return _tagsField.getSelectedTags();
    }
    return null;
  }


  /**
   * Chooses the currency for the totals. For example, all-USD sources give USD, USD plus EUR gives
   * the base currency, and an empty source list also gives the base currency.
   */
  private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
    CurrencyTable ctable = book.getCurrencies();

    if (sourceFilter == null) {
      // all accounts selected
      return ctable.getBaseType();
    }
    // particular accounts are selected, we display totals in their currency
    CurrencyType candidateCurrency = null;
    List<Account> sourceList = sourceFilter.buildIncludedAccountList(book);
    for (Account account : sourceList) {
      if (candidateCurrency == null) {
        candidateCurrency = account.getCurrencyType();
      } else {
        if (!candidateCurrency.equals(account.getCurrencyType())) {
          // if a different type of currency is found from the account pick currency, we
          // override what was picked and use the base currency
          return ctable.getBaseType();
        }
      }
    }

    return candidateCurrency == null ? ctable.getBaseType() : candidateCurrency;
  }


  /**
   * Run the whole business logic of building amounts for all categories, and then find the
   * top N left, return them in a set of accounts
   *
   * @return set of the accounts that expenses were found for. Of the top n.
   */
  private Set<Account> buildTopNAccountList() {
    // Uses the same inputs generate uses, so the table built here is cached and a following
    // generate with unchanged choices can skip the scan.
    Set<Account> result = new HashSet<>();

    // lets run the whole algorithm here
    AccountFilter sourceAccounts = getSourceAccounts();
    List<String> tags = getTagsForFiltering();
    DateRange dateRange = dateRanger.getDateRange();
    CurrencyType ctype = getOutputCurrency(sourceAccounts);

    Hashtable<Account, GraphGenerator.AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, ctype);
    int numAccounts = topNumChoice.getSelectedIndex() + 1;

    Vector<GraphGenerator.AmountObj<Account>> expenseAccounts = findTopNAccounts(acctTable, numAccounts);
    for (GraphGenerator.AmountObj<Account> amount : expenseAccounts) {
      result.add(amount.reference);
    }

    return result;
  }


  /**
   * Processes all of the transactions and returns a map from Account to the amounts
   * and transactions that were found
   *
   * @param sourceAcctFilter the source accounts, or null for all accounts
   * @param tags             the tags to filter by, or null for no tag filtering
   * @param dateRange        the range of transaction dates to include
   * @param ctype            What currency the amounts should appear in
   * @return Map from Account to an AmountObj that contains the results for that account
   */
  private Hashtable<Account, AmountObj<Account>> buildAmounts(AccountFilter sourceAcctFilter, List<String> tags,
      DateRange dateRange, CurrencyType ctype) {
    // A null filter becomes ALL_ACCOUNTS_FILTER, so the cache key always holds a concrete filter.
    AcctFilter sourceAccounts = sourceAcctFilter == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAcctFilter.getAcctSearch();

    // On a cache hit the method returns here, before the list is touched or any transaction is
    // read.
    Hashtable<Account, AmountObj<Account>> acctTable = getCachedAmounts(sourceAccounts, tags, dateRange, ctype);
    if (acctTable != null) {
      return acctTable;
    }

    // If the category list is on screen, it is disabled before the scan.
    JPanel accountListView = _accountList != null ? _accountList.getView() : null;
    if (accountListView != null) {
      if (accountListView.isVisible()) {
        accountListView.setEnabled(false);
      }
    }

    acctTable = new Hashtable<>();
    // Any non-null list turns tag filtering on, even an empty one. generate's own check
    // additionally requires size > 0 before saving tags2.
    boolean filterTags = (tags != null);

    // Build the data table.
    // Iterate over every transaction
    synchronized (book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();

        int txnDate = txn.getDateInt();
        // is the date within our range?
        if (!dateRange.containsInt(txnDate)) {
          continue;
        }

        if (filterTags) { // are we filtering by a tag?
          if (!GraphReportUtil.txnHasTagFromSet(txn, tags)) {
            continue;
          }
        }

        // is the main account matches the transaction's source account?
        // we use the first other txn to test
        if (!sourceAccounts.matches(txn.getOtherTxn(0).getAccount())) {
          continue; // no match
        }

        // Transactions whose own account is not a category type are skipped inside
        // addTxnToAcctData.
        addTxnToAcctData(txn, acctTable, ctype);
      }
    }

    setCachedAmounts(sourceAccounts, tags, dateRange, ctype, acctTable);
    return acctTable;
  }


  /**
   * The value is converted from the category account's currency to the output currency on the
   * transaction date, then adjusted for splits on that date. An entry is created the first time an
   * account is seen, and the amount and transaction are added to it.
   */
  private void addTxnToAcctData(Txn txn, Hashtable<Account, GraphGenerator.AmountObj<Account>> acctTable, CurrencyType curr) {
    Account categoryAcct = txn.getAccount();
    if (!isCategoryType(categoryAcct.getAccountType())) {
      return;
    }
    // have we seen this account yet?
    GraphGenerator.AmountObj<Account> amtObj = acctTable.get(categoryAcct);
    // convert the value to the output currency, adjusted for splits
    long amt = curr.adjustValueForSplitsInt(txn.getDateInt(),
            CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
    if (amtObj == null) {
      amtObj = new GraphGenerator.AmountObj<>(categoryAcct.getFullAccountName(), categoryAcct);
      amtObj.shouldNegate = this.shouldNegate();
      amtObj.amount += amt;
      acctTable.put(categoryAcct, amtObj);
    } else {
      amtObj.amount += amt;
    }
    amtObj.addTxn(txn);
  }



  /**
   * Sorts all entries by DescendingAmountComparator and keeps the first numCategories. For
   * example, 4 categories with N=10 returns all 4 in sorted order.
   */
  private Vector<GraphGenerator.AmountObj<Account>> findTopNAccounts(Hashtable<Account, GraphGenerator.AmountObj<Account>> acctTable, int numCategories)
  {
    Vector<GraphGenerator.AmountObj<Account>> results = new Vector<>();
    List<GraphGenerator.AmountObj<Account>> categories = new ArrayList<>(acctTable.values());

    // sort by amount so the top N can be taken from the front
    Collections.sort(categories, new DescendingAmountComparator(this.shouldNegate()));

    // acctTable.size() equals categories.size(), since the list was copied from the table's
    // values.
    if (acctTable.size() <= numCategories) {
      // we have less than what was asked for, lets just take ALL of them
      results.addAll(categories);
    }
    else {
      // we have more than what was asked for, lets take just the top ones
      for (int ii = 0; ii < numCategories; ii++) {
        results.add(categories.get(ii));
      }
    }

    return results;
  }


  /**
   * Releases both selectors and drops the cached amounts.
   */
  public void goneAway() {
    if (_accountList != null) {
      _accountList.cleanUp();
    }
    if (_sourceAcctSelector != null) {
      _sourceAcctSelector.cleanUp();
    }
    clearCachedAmounts();
  }


  // we cache the amounts so the lengthy load step can be skipped when only the selected accounts change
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


  /**
   * The table is stored as a shallow copy, while the tags list and the other key values are kept
   * as the same references.
   */
  private void setCachedAmounts(AcctFilter sourceAccounts, List<String> tags, DateRange dateRange,
      CurrencyType ctype, Hashtable<Account, GraphGenerator.AmountObj<Account>> acctTable)
  {
    clearCachedAmounts();

    _cacheSourceFilter = sourceAccounts;
    _cacheTags = tags;
    _cacheDateRange = dateRange;
    _cacheCurrency = ctype;
    _cacheAmounts = new Hashtable<>(acctTable);
  }


  /**
   * All four inputs must equal the stored key. A hit returns a new Hashtable whose values are the
   * cached AmountObj objects.
   */
  private Hashtable<Account, GraphGenerator.AmountObj<Account>> getCachedAmounts(AcctFilter sourceAccounts, List<String> tags,
      DateRange dateRange, CurrencyType ctype)
  {
    if (Misc.isEqual(sourceAccounts, _cacheSourceFilter) && Misc.isEqual(tags, _cacheTags) &&
            Misc.isEqual(dateRange, _cacheDateRange) && Misc.isEqual(ctype, _cacheCurrency))
    {
      return new Hashtable<>(_cacheAmounts);
    }
    return null;
  }


  /**
   * Used to sort the categories by amount, in descending order
   */
  private class DescendingAmountComparator implements Comparator<GraphGenerator.AmountObj<Account>> {
    private final boolean _shouldNegate;


    DescendingAmountComparator(boolean shouldNegate) {
      _shouldNegate = shouldNegate;
    }


    public int compare(GraphGenerator.AmountObj<Account> o1, GraphGenerator.AmountObj<Account> o2) {
      long amount1, amount2;
      if (_shouldNegate) {
        amount1 = -o1.amount;
      }
      else {
        amount1 = o1.amount;
      }
      if (_shouldNegate) {
        amount2 = -o2.amount;
      }
      else {
        amount2 = o2.amount;
      }

      if (amount1 > amount2) {
        return -1;
      }
      else if (amount1 < amount2) {
        return 1;
      }
      else {
        return 0;
      }
    }
  }


}
