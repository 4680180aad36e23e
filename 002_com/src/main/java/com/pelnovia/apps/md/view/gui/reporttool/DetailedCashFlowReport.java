package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DetailedCashFlowReport extends ReportGenerator {
  private String TOTAL = "";
  private String OTHER = "";

  private AccountSelectCombo _sourceAcctSelector;
  private JCheckBox _taxRelatedBox;
  private JCheckBox _useTaxDateBox;
  private JCheckBox includeLiabilitiesBox;
  private AccountSelectList _accountList;
  private JCheckBox showMemoCheckbox;
  private JCheckBox sameLineDescMemoCheckbox;
  private TxnTagsField _tagsField;
  private JCheckBox _filterTagsCheckbox;
  private JCheckBox _includeTransfers;

  private boolean sameLineDescMemo = false;
  private boolean includeMemos = false;
  private int amtIdx;
  private int rowLen;

  public String getName() {
    return mdGUI.getStr("report_detailed_income_expenses");
  }

  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || _configPanel == null) {
      setupConfigPanel(reset);

      sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));

      showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
      showMemoCheckbox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Same-line memo only makes sense while memos are shown. Unchecking memos clears it too.
          sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
          if (!showMemoCheckbox.isSelected()) {
            sameLineDescMemoCheckbox.setSelected(false);
          }
        }
      });

      includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
      // Both filters depend on this box, so both are rebuilt whenever it changes, keeping earlier
      // exclusions.
      includeLiabilitiesBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // rebuild the category filter
          AccountFilter existing = _accountList.getAccountFilter();
          _accountList.setAccountFilter(buildAccountFilter(existing));

          // rebuild the source filter
          AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
          _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
        }
      });

      _taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"), false);
      _taxRelatedBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Turning tax-related on forces liabilities off. If liabilities were already off, no
          // item event fires, so the list is rebuilt here instead.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            // if the liabilities are selected, unselect them and update the account list
            if (includeLiabilitiesBox.isSelected()) {
              includeLiabilitiesBox.setSelected(false);
            }
            else {
              // update the category list manually
              AccountFilter existing = _accountList.getAccountFilter();
              _accountList.setAccountFilter(buildAccountFilter(existing));
            }
            // disable the Show Liabilities button
            includeLiabilitiesBox.setEnabled(false);
            // set the account list to account mode and disable it
            _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
            _accountList.getView().setEnabled(false);
          }
          else {
            // reenable the show liabilities button and account list
            includeLiabilitiesBox.setEnabled(true);
            _accountList.getView().setEnabled(true);
            // update the category list manually
            AccountFilter existing = _accountList.getAccountFilter();
            _accountList.setAccountFilter(buildAccountFilter(existing));
            // rebuild the source filter
            AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
            _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
          }
        }
      });

      _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
      _tagsField = new TxnTagsField(mdGUI, book);
      _includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);
      _useTaxDateBox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"), false);

      setupSourceAccountSelector();
      setupAccountSelector();

      int y = 0;

      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());

      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());

      _configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());

      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());


      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
      _configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

      _configPanel.add(_includeTransfers, GridC.getc(2, y++).field());

      _configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field());

      _configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2, y++).field());

      _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
      _configPanel.add(_tagsField, GridC.getc(2, y++).field());

      _configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
      _configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());

      _accountList.layoutComponentUI();
      _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1f, 1f).fillboth());


      _filterTagsCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
        }
      });

    }
    return _configPanel;
  }

  public boolean isDefaultLandscape() {
    return true;
  }

  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("show_memos")) {
      showMemoCheckbox.setSelected(loadedSettings.getBoolean("show_memos", false));
    }

    if (loadedSettings.containsKey("desc_memo_same_line")) {
      sameLineDescMemoCheckbox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
    }

    if (loadedSettings.containsKey("source_accts")) {
      String paramSourcesStr = loadedSettings.getStr("source_accts", "");
      GraphReportUtil.selectIndices(book, paramSourcesStr, _sourceAcctSelector, true);
    }

    // When all accounts were saved, the source selector is rebuilt instead of restoring individual
    // accounts.
    if (loadedSettings.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }

    if (loadedSettings.containsKey("show_xfers")) {
      _includeTransfers.setSelected(loadedSettings.getBoolean("show_xfers", false));
    }

    // the legacy format stores the tag filter as a string of tag IDs
    String oldTagFilter = loadedSettings.getString("tags", null);
    // The legacy tag-ID string takes priority. The tag list is read only when it is absent.
    _filterTagsCheckbox.setSelected(oldTagFilter != null);
    if (oldTagFilter != null) {
      // use this if the file has the tags string as the param
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    }
    else {
      // use this if the tags are a string list
      List<String> tagFilter = loadedSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
      _tagsField.setSelectedTags(tagFilter);
    }

    _taxRelatedBox.setSelected(loadedSettings.getBoolean("tax_related", false));
    _useTaxDateBox.setSelected(loadedSettings.getBoolean("use_tax_date", false));
    // This is set after the tax box. It can fire the liabilities listener, which rebuilds both
    // filters.
    includeLiabilitiesBox.setSelected(loadedSettings.getBoolean("include_liabilities", false));

    // The UUID list is preferred. The legacy URL-encoded list is used only when it is absent.
    if (loadedSettings.containsKey("accounts")) {
      // load the saved account uuid list
      String paramAcctsStr = loadedSettings.getStr("accounts", "");
      GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList);
    }
    else if (loadedSettings.containsKey("selected_accounts")) {
      // handle the legacy URL-encoded format
      // parse the params to get a set of indices to be used in the accounts list
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, loadedSettings.getStr("selected_accounts", ""));
      GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList);
    }
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();

    // These suffixes are appended to category names in the total and "Other" rows, so they must be
    // loaded before computeTotalAmount runs.
    TOTAL = mdGUI.getStr("report_total_suffix");
    OTHER = mdGUI.getStr("report_other_suffix");

    CurrencyTable currencyTable = book.getCurrencies();

    boolean taxRelatedOnly = _taxRelatedBox.isSelected();
    config.put("tax_related", taxRelatedOnly);
    boolean useTaxDate = _useTaxDateBox.isSelected();
    config.put("use_tax_date", useTaxDate);
    boolean includeLiabilities = includeLiabilitiesBox.isSelected();
    config.put("include_liabilities", includeLiabilities);

    includeMemos = showMemoCheckbox.isSelected();
    config.put("show_memos", includeMemos);
    sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();

    // The amount column moves to index 5 when a memo column is added. Every row builder indexes
    // through amtIdx and rowLen, so both must be set before any row is built.
    amtIdx = sameLineDescMemo ? 5 : 4;
    rowLen = sameLineDescMemo ? 6 : 5;
    config.put("desc_memo_same_line", sameLineDescMemo);

    boolean includeTransfers = _includeTransfers.isSelected();
    config.put("show_xfers", includeTransfers);

    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    if (filterTags) {
      // store the selected tags in the settings
      config.put("tags2", tags);
    }
    // Only the string-list form is saved; the legacy key is always cleared.
    config.remove("tags");


    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);

    String[] headerString;
    if (sameLineDescMemo) {
      headerString = new String[]{mdGUI.getStr("table_column_category"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_description"), mdGUI.getStr("table_column_memo"), mdGUI.getStr("table_column_amount")};
    }
    else {
      headerString = new String[]{mdGUI.getStr("table_column_category"), mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_description"), mdGUI.getStr("table_column_amount")};
    }
    Report rpt = new Report(headerString);
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    rpt.setColumnWeight(0, 20);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 20);
    rpt.setColumnWeight(3, 30);
    if (sameLineDescMemo) {
      rpt.setColumnWeight(4, 30);
    }
    rpt.setColumnWeight(amtIdx, 10);
    setColumnWeightsFromWidths(rpt);

    AccountFilter accountFilter;
    // With tax-related only, the filter is rebuilt so that non-tax-related income and expense
    // categories are excluded.
    if (taxRelatedOnly) {
      accountFilter = buildAccountFilter(_accountList.getAccountFilter());
    }
    else {
      accountFilter = _accountList.getAccountFilter();
    }
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
    AcctFilter srcAcctFilter;
    if (sourceAccounts.isAllAccounts()) {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    }
    else {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
      srcAcctFilter = sourceAccounts.getAcctSearch();
    }

    // create a data structure to contain the total amounts for the each account
    Hashtable<Account, IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();

    // build a set of all the Accounts that have transactions that
    // need to be counted for the report
    synchronized (book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();

        // One date basis, tax date or normal date, is used throughout, for filtering, split
        // adjustment and the date column.
        int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();

        if (dateRange.containsInt(dateInt)) {
          // are we filtering for tags and does the transaction have none of the selected tags
          if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
            continue;
          }

          // does the transaction have a source account that makes it eligible
          AbstractTxn aTxn = txn.getOtherTxn(0);
          if (!srcAcctFilter.matches(aTxn.getAccount())) {
            continue;
          }

          // build an account->amount table that contains the total for each account
          boolean isTransfer = includeTransfers && isTransferTxn(txn, srcAcctFilter, accountFilter);
          addTxnToAcctData(txn, accountTable, isTransfer, useTaxDate);
        }
      }
    }

    CurrencyType baseCurrency = currencyTable.getBaseType();
    // income section
    String hdrStr = mdGUI.getStr("report_income");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr));
    Set<Account.AccountType> incomeAccts = new HashSet<Account.AccountType>();
    incomeAccts.add(Account.AccountType.INCOME);

    long incAmt = computeTotalAmount(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, incomeAccts, sourceAccounts, false, useTaxDate);

    if (includeTransfers) {
      // The row count is recorded before the transfer pass so that the "Transfers In" header can
      // be placed above the transfer rows. The header is added only when the transfer amount is
      // non-zero.
      int currentRow = rpt.getRowCount();
      long transferAmount = computeTotalAmount(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, incomeAccts, sourceAccounts, true, useTaxDate);
      if (transferAmount != 0) {
        rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_in")), currentRow);
        incAmt += transferAmount;
      }
    }
    // Income is stored as negative amounts, so the total is negated for display. For example, a
    // stored -1000.00 prints as 1000.00.
    String amtStr = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(-incAmt, _dec) + ' ' + baseCurrency.getSuffix()).trim();
    rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, incAmt > 0));

    rpt.addRow(RecordRow.BLANK_ROW);

    // expense section
    hdrStr = mdGUI.getStr("report_expenses");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr));
    Set<Account.AccountType> expenseAccts = new HashSet<Account.AccountType>();
    expenseAccts.add(Account.AccountType.EXPENSE);
    // When liabilities are included, loan and liability accounts are reported as expense-side
    // categories.
    if (includeLiabilities) {
      expenseAccts.add(Account.AccountType.LOAN);
      expenseAccts.add(Account.AccountType.LIABILITY);
    }

    long expAmt = computeTotalAmount(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, expenseAccts, sourceAccounts, false, useTaxDate);

    if (includeTransfers) {
      int currentRow = rpt.getRowCount();
      long transferAmount = computeTotalAmount(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, expenseAccts, sourceAccounts, true, useTaxDate);
      if (transferAmount != 0) {
        rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_out")), currentRow);
        expAmt += transferAmount;
      }
    }
    amtStr = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(expAmt, _dec) + ' ' + baseCurrency.getSuffix()).trim();
    rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, expAmt < 0));

    rpt.addRow(RecordRow.BLANK_ROW);

    // Net equals income minus expenses, computed from the stored signs. For example, income stored
    // as -1000 and expenses of 600 give -(-1000) - 600 = 400.
    long total = -incAmt - expAmt;
    amtStr = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(total, _dec) + ' ' + baseCurrency.getSuffix()).trim();
    rpt.addRow(RecordRow.BLANK_ROW);
    rpt.addRow(getGrandTotalRow(amtStr, total < 0));

    storeReportSettings(config, rpt);

    return rpt;
  }


  /**
   * Used to determine whether the given Txn is a transfer: its account is neither
   * an allowed category type nor one of the source accounts
   */
  static boolean isTransferTxn(Txn txn, AcctFilter srcFilter, AccountFilter destFilter) {
    Account srcAcct = txn.getAccount();
    if (!destFilter.isAllowedType(srcAcct.getAccountType()) && !srcFilter.matches(srcAcct)) {
      return true;
    }
    return false;
  }

  /**
   * Transactions are accumulated per category account. The first transaction seen for an account
   * fixes its source account and its transfer flag for the whole run.
   */
  private void addTxnToAcctData(Txn txn, Hashtable<Account, IEAccountData> accountTable, boolean isTransfer, boolean useTaxDate) {
    // get/set the IEAccountData
    Account acct = txn.getAccount();
    IEAccountData ad = accountTable.get(acct);
    if (ad == null) {
      ad = new IEAccountData();
      accountTable.put(acct, ad);
      ad.category = acct;
      ad.account = txn.getOtherTxn(0).getAccount();
      ad.isTransfer = isTransfer;
    }

    // add the amount of the txn to the account data amount
    int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
    // The amount is adjusted for currency splits as of the chosen date, in the category's
    // currency.
    long txnAmount = ad.category.getCurrencyType().adjustValueForSplitsInt(dateInt, txn.getValue());
    if (isTransfer) {
      // Transfer amounts are split by sign. Zero or positive amounts go to the outgoing (expense)
      // side and negative amounts to the incoming (income) side.
      if (txnAmount >= 0) {
        ad.expenseAmount += txnAmount;
        ad.expenseTxns.add(txn);
      }
      else {
        ad.incomeAmount += txnAmount;
        ad.incomeTxns.add(txn);
      }
    }
    else {
      ad.amount += txnAmount;
      ad.txns.add(txn);
    }
  }

  private void setupSourceAccountSelector() {
    // build the initial filter
    AccountFilter accountFilter = buildSourceAccountFilter(null);

    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(accountFilter);
  }

  private void setupAccountSelector() {
    // build the initial filter
    AccountFilter accountFilter = buildAccountFilter(null);

    // then update the account list
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
    // setup the filters based on the state of the checkboxes
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    // setup default types
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    boolean includeLiabilities = includeLiabilitiesBox.isSelected();
    // Loans and liabilities are offered as sources only while they are not being reported as
    // categories, so no account is both a source and a category.
    if (!includeLiabilities) {
      accountFilter.addAllowedType(Account.AccountType.LIABILITY);
      accountFilter.addAllowedType(Account.AccountType.LOAN);
    }


    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    // Exclusions are carried over only for types that were allowed before. Accounts of newly
    // allowed types start out included.
    if (existing != null) {
      // keep the previous exclusions for types that were already allowed
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      // add all the accounts
      for (Account account : accountFilter.buildIncludedAccountList(book)) {
        // if the next account to include had been previously out, exclude it
        if (previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          accountFilter.exclude(account);
        }
      }
    }

    return accountFilter;
  }

  private AccountFilter buildAccountFilter(AccountFilter existing) {
    // setup the filters based on the state of the checkboxes
    AccountFilter accountFilter = new AccountFilter("all_categories");

    // setup default types and property
    boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();

    accountFilter.addAllowedType(Account.AccountType.EXPENSE);
    accountFilter.addAllowedType(Account.AccountType.INCOME);
    if (showLoansAndLiabilities) {
      accountFilter.addAllowedType(Account.AccountType.LIABILITY);
      accountFilter.addAllowedType(Account.AccountType.LOAN);
    }

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    if (existing != null) {
      // keep the previous exclusions for types that were already allowed
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      // add all the accounts
      for (Account account : accountFilter.buildIncludedAccountList(book)) {
        // if the next account to include had been previously out, exclude it
        if (previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          accountFilter.exclude(account);
        }
      }
    }

    // include or exclude the tax related accounts depending on the setting
    if (_taxRelatedBox.isSelected()) {
      // go through all the expense and income accounts and disable any that are
      // not marked as tax related
      for (Account account : fullAccountList.getFullAccountList()) {
        if (account.getAccountType() == Account.AccountType.EXPENSE || account.getAccountType() == Account.AccountType.INCOME) {
          if (GraphReportUtil.isTaxRelated(account)) {
            accountFilter.include(account);
          }
          else {
            accountFilter.exclude(account);
          }
        }
      }
    }

    return accountFilter;
  }

  private RecordRow getGrandTotalRow(String amtStr, boolean isNegative) {
    // All five arrays are sized rowLen, so they must match the header width chosen in generate.
    RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);
    row.labels[0] = mdGUI.getResources().getString("report_ie_total");
    row.labels[amtIdx] = amtStr;

    // set the alignment values correctly
    row.align[0] = 1;
    row.align[amtIdx] = 2;

    // set the style and the weight of the font
    row.style[0] = 2;
    row.style[amtIdx] = 2;

    // do some basic formatting on the cell to make it stand out
    row.total[amtIdx] = 1;
    row.color[amtIdx] = isNegative ? (byte) 2 : (byte) 1;
    return row;
  }

  private RecordRow getAcctTypeTotalRow(String header, String amtStr, boolean isNegative) {
    RecordRow row = getAcctTypeHeaderRow(header);
    row.labels[amtIdx] = amtStr;

    // do some basic formatting on the cell to make it stand out
    row.total[amtIdx] = 1;
    row.color[amtIdx] = isNegative ? (byte) 2 : (byte) 1;
    return row;
  }

  private RecordRow getAcctTypeHeaderRow(String header) {
    RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);
    row.labels[0] = header;

    row.style[0] = 2;
    row.style[amtIdx] = 2;

    row.align[0] = 1;
    row.align[amtIdx] = 2;

    return row;
  }

  private RecordRow getCategorySubtotalRow(String acctStr, String num, Account account) {
    RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen], new byte[rowLen]);
    row.labels[0] = acctStr;
    row.labels[amtIdx] = num;

    row.align[0] = 1;
    row.align[amtIdx] = 2;

    row.color[0] = 1;
    row.color[amtIdx] = 1;
    row.style[0] = 2;
    row.style[amtIdx] = 2;
    row.total[amtIdx] = 1;

    // set the reference pointer to the account if it's one we can jump to
    row.reference = (account == null || !account.isRegisterAccount()) ? null : account;

    return row;
  }

  private RecordRow getCategoryRow(String acctStr, String amtStr, Account account) {
    // Detail category rows carry no style, total or color arrays.
    RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], null, null, null);
    row.labels[0] = acctStr;
    row.labels[amtIdx] = amtStr;

    row.align[0] = 1;
    row.align[amtIdx] = 2;

    // set the reference pointer to the account if it's one we can jump to
    row.reference = (account == null || !account.isRegisterAccount()) ? null : account;
    return row;
  }

  private RecordRow getTxnMemoRow(Txn txn) {
    // This is fixed at five columns. It is used only when the memo is not on the description line,
    // which is when rowLen is 5.
    RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5], null, null);
    row.labels[3] = GraphReportUtil.getTxnMemo(txn);

    row.align[0] = 1;
    row.align[1] = 1;
    row.align[2] = 1;
    row.align[3] = 1;
    row.align[4] = 2;

    // reference the parent transaction
    row.reference = txn.getParentTxn();
    return row;
  }

  private RecordRow getTxnRow(Txn txn, String acctStr, boolean isNegatedTransfer, boolean useTaxDate) {
    RecordRow row = new RecordRow(new String[rowLen], new byte[rowLen], new byte[rowLen], null, null);

    Account categoryAcct = txn.getAccount();
    // Values are flipped for negated-balance categories and for income-side transfers, matching
    // the sign of their category row.
    int multiplier = (categoryAcct.balanceIsNegated() || isNegatedTransfer) ? -1 : 1;
    long value = txn.getValue() * multiplier;
    int dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
    CurrencyType curr = categoryAcct.getCurrencyType();
    row.labels[0] = null; // leave the category column empty for transaction rows
    row.labels[1] = _dateFormat.format(dateInt);
    row.labels[2] = acctStr;
    row.labels[3] = GraphReportUtil.getTxnDescription(txn);
    if (sameLineDescMemo) {
      row.labels[4] = GraphReportUtil.getTxnMemo(txn);
    }
    row.labels[amtIdx] = curr.format(curr.adjustValueForSplitsInt(dateInt, value), _dec);

    row.align[0] = 1;
    row.align[1] = 1;
    row.align[2] = 1;
    row.align[3] = 1;
    if (sameLineDescMemo) {
      row.align[4] = 1;
    }
    row.align[amtIdx] = 2;

    // reference the parent transaction
    row.reference = txn.getParentTxn();
    return row;
  }

  /**
   * Recursively writes the rows for a category and its subaccounts and returns the category's
   * total, converted to the parent's currency. It runs twice per section: once for regular amounts
   * (showTransfers false) and once for transfer amounts only.
   */
  private long computeTotalAmount(Report rpt, Account category, CurrencyType parentCurr, Hashtable<Account, IEAccountData> acctTable, AccountFilter accountFilter, Set<Account.AccountType> acctTypes, AccountFilter sourceAcctFilter, boolean showTransfers, boolean useTaxDate) {
    Account.AccountType accountType = category.getAccountType();
    boolean isRoot = accountType == Account.AccountType.ROOT;

    // get the account data and currency
    IEAccountData acctData = acctTable.get(category);
    CurrencyType curr = isRoot ? book.getCurrencies().getBaseType() : category.getCurrencyType();
    if (acctData == null) {
      acctData = new IEAccountData();
      acctData.category = category;
    }
    ArrayList<Txn> txns = acctData.txns;
    long amt = 0;
    // if this is an account that's not one that we want added or if it hasn't passed the filter, skip it
    boolean isMatchingCategory = !showTransfers && acctTypes.contains(accountType) && accountFilter.filter(category);
    boolean isTransfer = showTransfers && acctData.isTransfer;
    // get the amount of this account data
    boolean showAccount = isMatchingCategory || isTransfer;

    boolean isNegatedTransfer = false;
    if (showAccount) {
      if (isTransfer) {
        // An income section takes the negative transfer bucket and flips its sign for display. Any
        // other section takes the non-negative bucket as it is.
        if (acctTypes.contains(Account.AccountType.INCOME)) {
          amt = acctData.incomeAmount;
          txns = acctData.incomeTxns;
          isNegatedTransfer = true;
        }
        else {
          amt = acctData.expenseAmount;
          txns = acctData.expenseTxns;
        }
      }
      else {
        amt = acctData.amount;
      }

    }
    else {
      // Accounts that are not shown contribute no transaction rows, but their subaccounts are
      // still visited below.
      txns = new ArrayList<Txn>();
    }
    // Categories with negated balances (and income-side transfers) are shown with the sign
    // flipped. For example, a stored -250.00 is displayed as 250.00.
    int multiplier = (category.balanceIsNegated() || isNegatedTransfer) ? -1 : 1;
    String amtStr = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr.getSuffix()).trim();

    boolean hasSubAccounts = false;

    // make a temp row so we can figure out the label value for the Other row
    RecordRow acctRow = getCategoryRow("   " + category.getIndentedName(), amtStr, category);
    // This keeps the category's own amount before subaccount totals are added to amt.
    long nonRecursiveAmt = amt;

    // remember where the category row goes before adding subaccounts or txns
    int acctRowLoc = rpt.getRowCount();

    // iterate over all sub-accounts
    for (int i = 0; i < category.getSubAccountCount(); i++) {
      int nextAcctRowLoc = rpt.getRowCount();
      Account subtAcct = category.getSubAccount(i);
      amt += computeTotalAmount(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes, sourceAcctFilter, showTransfers, useTaxDate);
      // A subaccount counts as shown only if its call actually added rows. An empty subtree leaves
      // the row count unchanged.
      hasSubAccounts |= (rpt.getRowCount() != nextAcctRowLoc);
    }

    // The root itself never gets a row; only its totals are returned.
    if (!isRoot) {
      // if we're not the root account, add the detail and total rows
      if (showAccount) {
        // if txns are empty and there are no subaccounts, just write a normal line item and move on
        if (!hasSubAccounts && txns.isEmpty()) {
          // if there is no amount, don't show this account, otherwise, show it at the right location
          if (amt != 0) {
            amtStr = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr.getSuffix()).trim();
            rpt.addRow(getCategoryRow("   " + category.getIndentedName(), amtStr, category));
          }
        }
        else {
          // first insert the new row
          rpt.insertRow(getCategoryRow("   " + category.getIndentedName(), "", category), acctRowLoc++);

          // This sorts the shared list in place. The list is regenerated on every report run.
          Collections.sort(txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
          for (Txn txn : txns) {
            // add a row for each split of the transaction
            for (int splitIdx = 0; splitIdx < txn.getOtherTxnCount(); splitIdx++) {
              AbstractTxn otherTxn = txn.getOtherTxn(splitIdx);
              // A split's account name is blanked when that account is not one of the selected
              // sources.
              Account txnAcct = sourceAcctFilter.filter(otherTxn.getAccount()) ? otherTxn.getAccount() : null;
              // only show the split's account if it passes the source filter
              String acctStr = txnAcct == null ? " " : txnAcct.getFullAccountName();
              // insert txn row at the end of the category
              rpt.insertRow(getTxnRow(txn, acctStr, isNegatedTransfer, useTaxDate), acctRowLoc++);
            }

            // A separate memo row is written only when memos are on, they are not on the
            // description line, and the memo is not blank.
            if (includeMemos && !sameLineDescMemo && !StringUtils.isBlank(GraphReportUtil.getTxnMemo(txn))) {
              rpt.insertRow(getTxnMemoRow(txn), acctRowLoc++);
            }
          }

          // then add the "..." row followed by the total row if there is a non-recursive amount and subaccounts
          if (nonRecursiveAmt != 0 && hasSubAccounts) {
            // add a middle row to denote a break between the top-level non-recursive amount and the total
            rpt.addRow(getCategoryRow("   " + category.getIndentedName() + OTHER, acctRow.labels[amtIdx], category));
          }

          amtStr = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr.getSuffix()).trim();
          rpt.addRow(getCategorySubtotalRow("   " + category.getIndentedName() + TOTAL, amtStr, category));
        }
      }
      else if (hasSubAccounts) {
        // this account isn't shown but some subaccount is, show the total row
        rpt.insertRow(getCategoryRow("   " + category.getIndentedName(), "", category), acctRowLoc);
        amtStr = (curr.getPrefix() + ' ' + curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr.getSuffix()).trim();
        rpt.addRow(getCategorySubtotalRow("   " + category.getIndentedName() + TOTAL, amtStr, category));
      }
    }

    // Totals are summed in each category's own currency and converted upward one level at a time,
    // ending in the base currency at the root.
    return CurrencyTable.convertValue(amt, curr, parentCurr);
  }

  /**
   * This releases the account list's listeners when the report goes away.
   */
  public void goneAway() {
    // clean up the listeners, etc. for the account select list
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }

  /**
   * Per-category accumulator. The amount and txns fields hold regular activity. The incomeAmount,
   * expenseAmount and matching lists hold transfer activity, split by sign.
   */
  class IEAccountData {
    Account category = null;
    Account account = null;
    long amount = 0;
    long incomeAmount = 0;
    long expenseAmount = 0;
    boolean isTransfer = false;
    final ArrayList<Txn> txns = new ArrayList<Txn>();
    final ArrayList<Txn> incomeTxns = new ArrayList<Txn>();
    final ArrayList<Txn> expenseTxns = new ArrayList<Txn>();
  }

}
