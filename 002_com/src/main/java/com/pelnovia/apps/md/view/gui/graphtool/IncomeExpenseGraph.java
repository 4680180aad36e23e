/*
 * Builds a graph that compares income with expenses over time. setParameters restores the controls
 * from a SyncRecord, and it first calls getConfigPanel, which creates those controls. generate
 * then reads the controls and walks every transaction, summing the ones that pass its filters into
 * an income bucket and an expense bucket. It feeds both buckets to fillBarGraphModel and derives
 * difference bars and a pie from the resulting GraphSet. The settings it used are stored back into
 * the report spec and on the GraphSet.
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

  public String getName() { return mdGUI.getStr("graph_income_expenses"); }

  // These are configure-able:
  //   - date range
  //   - selected tags
  //   - grouping interval
  //   - a collection of source accounts
  //   - 3D display

  public void setParameters(final SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    // Must run before the fields below are used, because it creates intervalChoice, _tagsField and
    // the checkboxes. With reset it rebuilds them even if a panel already exists.
    getConfigPanel(reset);

    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }

    // The legacy "tags" key holds an ID string that is converted to tag names. It wins over
    // "tags2", whose checkbox is selected only when the list is non-empty.
    String oldTagFilter = loadedSettings.getString("tags", null);
    _filterTagsCheckbox.setSelected(oldTagFilter != null);

    if (oldTagFilter != null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
      List<String> tagFilter = loadedSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
      _tagsField.setSelectedTags(tagFilter);
    }

    // The legacy "account" value is converted to the newer list format before selection.
    // "source_accts" is read only when "account" is absent.
    if (loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getStr("account", "");
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
    } else if (loadedSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);

    }
    // Re-installs a fresh "all_accounts" filter on the selector, replacing any selection made just
    // above.
    if (loadedSettings.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }
    _show3dBox.setSelected(loadedSettings.getBoolean("show_3d", false));
  }

  /**
   * Returns the cached panel unless reset is requested or no panel exists yet. It is synchronized
   * so two callers cannot build the controls at once.
   */
  protected synchronized JPanel getConfigPanel(final boolean reset) {
    // don't re-create if config already exists
    if (!reset && _configPanel != null) return _configPanel;

    setupConfigPanel(reset);
    // Reuses an existing combo but always gives it a newly built filter.
    setupSourceAccountSelector();
    intervalChoice = new IntervalChooser(mdGUI, true, 2);
    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, book);
    _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);

    // Each row pairs a label in column 1 with a field in column 2; y advances only after the
    // field, so both share a row.
    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(),      GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getStartLabel(),  GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(),  GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getEndLabel(),    GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(),    GridC.getc(2, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
    _configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    _configPanel.add(intervalChoice, GridC.getc(2, y++).field());

    _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
    _configPanel.add(_tagsField, GridC.getc(2, y++).field());

    _configPanel.add(Box.createVerticalStrut(4), GridC.getc(2, y).wy(1));

    // Enables the tags field only while tag filtering is checked.
    _filterTagsCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
      }
    });

    return _configPanel;
  }

  private void setupSourceAccountSelector() {
    AccountFilter sourceAccountFilter = buildSourceAccountFilter();
    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  private AccountFilter buildSourceAccountFilter() {
    // Limits the selector to asset, bank, credit card, investment and liability accounts. The
    // book-wide list is built from the same filter.
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }

  public Object generate() {
    // create a new SyncRecord
    SyncRecord config = new SyncRecord();
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
    // now we read the setting from the Preferences object
    loadSettingsFromPreferences();

    String title = mdGUI.getStr("graph_income_expenses");

    GraphDataSet.resetColors();

    boolean filterTags  = _filterTagsCheckbox.isSelected();

    // tags may be null, or of size 0
    List<String> tags  = _tagsField.getSelectedTags();
    if (filterTags)
      config.put("tags2", tags);
    // Removed because setParameters would prefer a legacy "tags" key over "tags2" on the next
    // load.
    config.remove("tags"); // clear it!

    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);

    // source accounts
    AccountFilter sourceAccounts = getSourceAccounts();
    // A null filter means all accounts, and that is stored as a flag rather than as an encoded
    // list.
    if (sourceAccounts!= null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    } else {
      config.put("all_accounts", true);
    }
    // The source filter is tested against the counterpart account of each transaction, while the
    // category filter is tested against the transaction's own account.
    AcctFilter accountFilter = sourceAccounts == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAccounts.getAcctSearch();
    AcctFilter categoryFilter = AcctFilter.CATEGORY_FILTER;

    CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);

    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);

    // Income and expense buckets are keyed "inc" and "exp". Only income is flagged for negation.
    Hashtable<String, AmountObj<String>> acctTable = new Hashtable<String, AmountObj<String>>();
    acctTable.put("exp", new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense"));
    AmountObj<String> amtObj = new AmountObj<String>(mdGUI.getStr("graph_income"), "income");
    amtObj.shouldNegate = true;    // invert income to positive values
    acctTable.put("inc", amtObj);

    // Acquire a lock on the MD object for data integrity
    synchronized(book.getTransactionSet()) {
      // The transaction set is locked so iteration sees a consistent set.
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while(txnIterator.hasNext()) {
        Txn txn = txnIterator.next();
        int txnDate = txn.getDateInt();
        // A transaction is skipped if it falls outside the date range, lacks a selected tag when
        // filtering, has a counterpart outside the source accounts, or is not on a category
        // account.
        if (!dateRange.containsInt(txnDate)) continue;
        if (filterTags) {
          if (!GraphReportUtil.txnHasTagFromSet(txn, tags)) continue;
        }
        if (!accountFilter.matches(txn.getOtherTxn(0).getAccount())) continue;
        if (!categoryFilter.matches(txn.getAccount())) continue;
        addTxnToAcctData(txn, acctTable, baseCurrency);
      }
    }

    Vector<AmountObj<String>> dataSets = new Vector<AmountObj<String>>();

    // heuristic: we'll show the graph if there are expenses
    // or income
    AmountObj<String> incomeObj = acctTable.get("inc");
    AmountObj<String> expenseObj = acctTable.get("exp");
    // Graphs only when at least one bucket collected transactions; otherwise it shows a message
    // (unless dialogs are suppressed) and returns null.
    if (
      (incomeObj != null && incomeObj.txns.size() > 0) ||
      (expenseObj != null && expenseObj.txns.size() > 0)
    ) {
      if (incomeObj == null) {
        incomeObj = new AmountObj<String>(mdGUI.getStr("graph_income"), "income");
        incomeObj.shouldNegate = true;   // invert income to positive value
      }
      // Income is added before expenses.
      dataSets.addElement(incomeObj);
      if (expenseObj == null) {
        expenseObj = new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense");
      }
      dataSets.addElement(expenseObj);
    } else {
      // there are no expenses or income
      if (!_suppressMessageDialogs)
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      return null;
    }

    GraphSet graphData = new GraphSet(title);
    // Plain, non-stacked bars, with each period holding its own sum rather than a running total.
    boolean stacked = false, cumulative = false;
    fillBarGraphModel(graphData, dataSets, intervalChoice.getSelectedInterval(), baseCurrency, stacked, cumulative);

    // Needs exactly two time series, otherwise it returns 0. For each period it computes series 1
    // minus series 0, treating a missing period as 0. For example, series 1 = {Jan 500, Feb 300}
    // and series 0 = {Jan 200} gives bars 300 and 300, for a total of 600.
    long total = graphData.makeDifferenceBarDataFromXYData();

    // Adds one pie section per series, holding the sum of that series; the returned total is not
    // used.
    graphData.makePieDataFromXYData(baseCurrency, _dec);

    // The subtitle is the formatted date range, then a second line with the total label and the
    // difference total.
    StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
    sb.append("\n");
    sb.append(UiUtil.getLabelText(mdGUI, "report_total"));
    sb.append(baseCurrency.formatFancy(total, _dec));
    graphData.setSubTitle(sb.toString());

    graphData.setShowIn3D(show3d);

    if (_isDefaultSettings)
      saveToDefaultSettings(config);

    // Stores the parameters on a memorized copy of the spec, which then replaces the current one.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;
  }

  /**
   * Income categories go to the "inc" bucket; every other category goes to "exp". The value is
   * converted from the category's currency to curr at the transaction date, adjusted for splits on
   * that date, and then added unsigned; the sign is handled by the bucket's shouldNegate flag.
   */
  private void addTxnToAcctData(final Txn txn, final Hashtable<String, AmountObj<String>> acctTable, final CurrencyType curr) {
    Account categoryAcct = txn.getAccount();
    AmountObj<String> amtObj;
    switch (categoryAcct.getAccountType()) {
      case INCOME:
        amtObj = acctTable.get("inc");
        break;
      default:
        amtObj = acctTable.get("exp");
    }
    long amt = curr.adjustValueForSplitsInt(
            txn.getDateInt(),
            CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt())
    );
    amtObj.amount += amt;
    amtObj.addTxn(txn);
  }

  private AccountFilter getSourceAccounts() {
    // A filter covering all accounts is reported as null, which generate treats as no source
    // restriction.
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    if (sourceAccountFilter.isAllAccounts())
      return null;
    else
      return sourceAccountFilter;
  }

  /**
   * Returns the currency shared by every selected source account. It falls back to the book's base
   * currency when no filter is given, when the list is empty, or when two accounts differ (for
   * example one account in X and one in Y).
   */
  private CurrencyType getOutputCurrency(final AccountFilter sourceFilter) {
    // populate accounts and currencies
    CurrencyTable ctable = book.getCurrencies();
    if (sourceFilter == null) {
      return ctable.getBaseType();
    }
    CurrencyType candidateCurrency = null;
    List<Account> sourceList = sourceFilter.buildIncludedAccountList(book);
    for (Account account : sourceList) {
      if (candidateCurrency == null) {
        candidateCurrency = account.getCurrencyType();
      } else {
        if (!candidateCurrency.equals(account.getCurrencyType())) {
          return ctable.getBaseType();
        }
      }
    }
    return candidateCurrency == null ? ctable.getBaseType() : candidateCurrency;
  }

  public void goneAway() {
    // remove the account selectors from their accountlisteners...
    if(_sourceAcctSelector != null)
      _sourceAcctSelector.cleanUp();
  }

}
