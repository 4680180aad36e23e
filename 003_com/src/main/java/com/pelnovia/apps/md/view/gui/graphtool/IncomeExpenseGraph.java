/*
 * Builds an income-versus-expense bar graph by scanning the book's transaction set and totalling
 * matching transactions into an income bucket and an expense bucket. setParameters first makes
 * sure the config panel and its controls exist, then copies saved settings into them. generate
 * reads the same controls back, writes them into a fresh SyncRecord, filters transactions by date
 * range, tags, source account and category, and passes the buckets to fillBarGraphModel. The
 * source account selector is shared by the panel, the settings load and generate, and its filter
 * also picks the output currency; goneAway releases it.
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
  
  public String getName() {
    return mdGUI.getStr("graph_income_expenses");
  }

  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    // The panel is built (or rebuilt when reset is signalled) before any setting is applied,
    // because every control written below is created inside getConfigPanel.
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    // Now we can load the settings...
    dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }
    
    // The legacy "tags" key wins over "tags2": when it is present, filtering is switched on and
    // its ID string is converted to tag names through LegacyTxnTags.
    String oldTagFilter = loadedSettings.getString("tags", null);
    _filterTagsCheckbox.setSelected(oldTagFilter != null);
    if (oldTagFilter!=null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
      // Without the legacy key, filtering is switched on only for a non-null, non-empty list; the
      // list is handed to the tags field even when it is null.
      List<String> tagFilter = loadedSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size()>0);
      _tagsField.setSelectedTags(tagFilter);
    }
    
    // The legacy single "account" value is converted to the current list format and takes
    // precedence; "source_accts" is read only when "account" is absent.
    if (loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getStr("account", "");
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
    } else
    if (loadedSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
    }
    // When this flag is set, the selector gets a freshly built filter, which replaces any
    // selection made just above; generate writes this flag only when no specific accounts were
    // chosen.
    if (loadedSettings.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }
    _show3dBox.setSelected(loadedSettings.getBoolean("show_3d", false));
  }
  
  /**
   * Returns the cached panel unless reset is requested. On reset, every control is recreated
   * except the account selector, which is reused and given a new filter.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (!reset && configPanel != null) {
      return configPanel;
    }

    setupConfigPanel(reset);

    // Select source accts
    setupSourceAccountSelector();
    
    intervalChoice = new IntervalChooser(mdGUI, true, 2);

    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, book);
    _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
    
    // y is the grid row: each label sits in column 1 and its field in column 2 of the same row,
    // and the y++ on the field moves on to the next row.
    int y = 0;
    configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());

    configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());

    configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
    configPanel.add(_sourceAcctSelector.getView(),  GridC.getc(2, y++).field());
    
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    configPanel.add(intervalChoice,  GridC.getc(2, y++).field());
    
    configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
    configPanel.add(_tagsField, GridC.getc(2, y++).field());

    configPanel.add(Box.createVerticalStrut(4), GridC.getc(2, y).wy(1f));
    
    // Only enables or disables the tags field when the user clicks the checkbox, since Swing fires
    // action events for clicks and not for setSelected.
    _filterTagsCheckbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
      }
    });

    return configPanel;
  }

  /**
   * The selector is created once, but each call installs a new filter, so calling this again
   * resets the account choice.
   */
  private void setupSourceAccountSelector() {
    AccountFilter sourceAccountFilter = buildSourceAccountFilter();
    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  /**
   * Allows the five listed account types under the "all_accounts" key, then attaches a
   * FullAccountList built from the same filter back onto it.
   */
  private AccountFilter buildSourceAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    FullAccountList fullAccountList = new FullAccountList( book, accountFilter, true );
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }

  /**
   * Returns a GraphSet when at least one transaction passes every filter; otherwise it shows an
   * error (unless suppressed) and returns null.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();

    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    loadSettingsFromPreferences();

    final String title = mdGUI.getStr("graph_income_expenses");
    
    GraphDataSet.resetColors();
    
    final boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");
    final DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    
    // A null filter means all accounts are selected, so only the "all_accounts" flag is stored and
    // the ALL_ACCOUNTS_FILTER is used for matching.
    AccountFilter sourceAccounts = getSourceAccounts();
    if (sourceAccounts!=null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    } else {
      config.put("all_accounts", true);
    }
    final AcctFilter accountFilter = sourceAccounts == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAccounts.getAcctSearch();
    final AcctFilter categoryFilter = AcctFilter.CATEGORY_FILTER;
    
    final CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);
    
    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);

    // Both buckets are created up front, so addTxnToAcctData always finds one; only the income
    // bucket is marked shouldNegate.
    Hashtable<String, AmountObj<String>> acctTable =
      new Hashtable<String, AmountObj<String>>();
    acctTable.put("exp",
      new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense"));
    AmountObj<String> amtObj =
      new AmountObj<String>(mdGUI.getStr("graph_income"), "income"); 
    amtObj.shouldNegate = true;
    acctTable.put("inc", amtObj); 

    // Iterates while holding the transaction set's monitor, so other code that synchronizes on the
    // same set cannot run during the scan.
    synchronized(book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();
        int txnDate = txn.getDateInt();
        // The filters run in a fixed order: date, then tags, then the account of the first other
        // side against the source filter, and finally the transaction's own account against the
        // category filter. For example, a transaction dated outside the range is skipped before
        // its tags are looked at.
        if (!dateRange.containsInt(txnDate)) {
          continue;
        }
        if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
          continue;
        }
        if (!accountFilter.matches(txn.getOtherTxn(0).getAccount())) {
          continue;
        }
        if (!categoryFilter.matches(txn.getAccount())) {
          continue;
        }
        addTxnToAcctData(txn, acctTable, baseCurrency);
      }
    }

    Vector<AmountObj<String>> dataSets = new Vector<AmountObj<String>>();

    AmountObj<String> incomeObj = acctTable.get("inc");
    AmountObj<String> expenseObj = acctTable.get("exp");
    // The graph is built only if at least one bucket received a transaction; the data sets always
    // go in income-then-expense order.
    if ((incomeObj != null && incomeObj.txns.size() > 0)
        || (expenseObj != null && expenseObj.txns.size() > 0)) {

      if (incomeObj == null) {
        incomeObj = new AmountObj<String>(mdGUI.getStr("graph_income"), "income");
        incomeObj.shouldNegate = true;
      }
      dataSets.addElement(incomeObj);
      
      if (expenseObj == null) {
        expenseObj = new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense");
      }
      dataSets.addElement(expenseObj);
      
      GraphSet graphData = new GraphSet(title);
      
      // Both flags are fixed at false, so these graph options are not configurable here.
      boolean stacked = false;
      boolean cumulative = false;
    
      fillBarGraphModel(graphData, dataSets, intervalChoice.getSelectedInterval(), baseCurrency, stacked, cumulative);
      
      long total = graphData.makeDifferenceBarDataFromXYData();
      
      graphData.makePieDataFromXYData(baseCurrency, dec);
      
      // The subtitle has two lines: the formatted date range, then the total label followed by the
      // total formatted in the output currency with dec.
      StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
      
      sb.append("\n");
      sb.append(UiUtil.getLabelText(mdGUI, "report_total"));
      sb.append(baseCurrency.formatFancy(total, dec));
      graphData.setSubTitle(sb.toString());
      graphData.setShowIn3D(show3d);
      
      if (_isDefaultSettings) {
        saveToDefaultSettings(config);
      }
      // A memorized copy of the current report spec receives the new config and replaces the
      // current info; the same config is also attached to the graph data.
      ReportSpec newInfo = getInfo().getMemorizedCopy();
      newInfo.setReportParameters(config); 
      setInfo(newInfo);
      graphData.setSettings(config);
      
      return graphData;
    }
    if (!_suppressMessageDialogs) {
      mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
    }
    return null;
  }

  /**
   * Only INCOME accounts feed the income bucket; every other account type goes to expenses. The
   * value is converted from the category's currency to curr at the transaction date, then adjusted
   * for splits at that date, before being added to the bucket total.
   */
  private void addTxnToAcctData(Txn txn, Hashtable<String, AmountObj<String>> acctTable, CurrencyType curr) {
    Account categoryAcct = txn.getAccount();
    AmountObj<String> amtObj;
    switch (categoryAcct.getAccountType()) {
    case INCOME:
      amtObj = acctTable.get("inc");
      break;
    default:
      amtObj = acctTable.get("exp");
    }
    long amt = curr.adjustValueForSplitsInt(txn.getDateInt(), CurrencyUtil.convertValue(txn.getValue(),
      categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
    amtObj.amount += amt;
    amtObj.addTxn(txn);
  }

  /**
   * Returns null to mean that all accounts are selected, which callers treat as "no source
   * restriction".
   */
  private AccountFilter getSourceAccounts() {
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    if (sourceAccountFilter.isAllAccounts()) {
      return null;
    }
    return sourceAccountFilter;
  }

  /**
   * Uses the book's base currency when there is no filter, when the included accounts use
   * different currencies, or when the list is empty. For example, two accounts both in X give X,
   * while one in X and one in Y give the base type.
   */
  private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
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
          //No common currency: Just return the basetype
          return ctable.getBaseType();
        }
      }
    }
    
    return candidateCurrency == null ? ctable.getBaseType() : candidateCurrency;
  }

  public void goneAway() {
    if (_sourceAcctSelector!=null) {
      _sourceAcctSelector.cleanUp();
    }
  }   
}
