package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generate a net worth summary report, displayed in the selected currency.
 */
public class NetWorthReport extends ReportGenerator {

  private JDateField asofField = null;
  private JComboBox _currencyChoice;
  private JCheckBox _includeSecurities;
  private AccountSelectList _accountList;

  public String getName() {
    return mdGUI.getStr("net_worth");
  }

  /**
   * Recreates all widgets, including a new account selector, on reset or first use. References to
   * the old widgets held elsewhere stop reflecting the panel.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || configPanel == null) {
      // create the configPanel from scratch, likely the user clicked on
      // "Reset" to reset any defaults that they had changed
      setupConfigPanel(reset);

      // create basic fields which will only be created once
      asofField = new JDateField(mdGUI);

      CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
      _currencyChoice = new JComboBox(currencyModel);

      _includeSecurities = new JCheckBox(mdGUI.getStr("inc_sec_bal"));
      setupAccountSelector();

      int y = 0;
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "report_asofdate")), GridC.getc(1, y).label());
      configPanel.add(asofField, GridC.getc(2, y++).field());

      // add the currency selector, only shown if multiple currencies enabled
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "currency")), GridC.getc(1, y).label());
        configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
      }

      configPanel.add(_includeSecurities, GridC.getc(2, y++).field());

      // this line makes the account selector component draw correctly on the ui panel
      _accountList.layoutComponentUI();

      configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());
    }
    return configPanel;
  }

  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    // make sure the config panel exists and possibly gets rebuilt
    getConfigPanel(reset);

    // this updates the GUI from the parameters, if given to us
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    // "today" is stored literally so that a saved report moves forward to the current date each
    // time it is opened. Any other value is read as a fixed date.
    String dateStr = loadedSettings.getStr("as_of", "today");
    if ("today".equals(dateStr)) {
      asofField.setDateInt(Util.getStrippedDateInt());
    } else {
      asofField.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", asofField.getDateInt()));
    }

    if (loadedSettings.containsKey("to_curr_id")) {
      // The ID is read with the current selection as the default. An ID that is not found in
      // ctable leaves the selection as it was.
      CurrencyType ctDefault = (CurrencyType) _currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        _currencyChoice.setSelectedItem(currencyType);
      }
    }

    // if investments should also be shown
    _includeSecurities.setSelected(loadedSettings.getBoolean("include_securities", false));

    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }
    // handle includexxx values
    AccountFilter accountFilter = _accountList.getAccountFilter();
    boolean updated = false;

    // These flags only add account types to the filter and never remove any. The list is refreshed
    // only when at least one flag was set.
    if (loadedSettings.getBoolean("includebank", false)) {
      accountFilter.includeAllOfType(Account.AccountType.BANK);
      updated = true;
    }
    if (loadedSettings.getBoolean("includecreditcard", false)) {
      accountFilter.includeAllOfType(Account.AccountType.CREDIT_CARD);
      updated = true;
    }
    if (loadedSettings.getBoolean("includeinvestment", false)) {
      // Including investments also brings in their security sub-accounts.
      accountFilter.includeAllOfType(Account.AccountType.INVESTMENT);
      accountFilter.includeAllOfType(Account.AccountType.SECURITY);
      updated = true;
    }
    if (loadedSettings.getBoolean("includeliability", false)) {
      accountFilter.includeAllOfType(Account.AccountType.LIABILITY);
      updated = true;
    }
    if (loadedSettings.getBoolean("includeloan", false)) {
      accountFilter.includeAllOfType(Account.AccountType.LOAN);
      updated = true;
    }

    if (updated) {
      _accountList.setAccountFilter(accountFilter);
    }
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();

    /* fill some report variables */
    Report rpt = new Report(new String[]{mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_amount")});

    // set the default minimum widths for various columns
    rpt.setColumnWeight(0, 50);
    rpt.setColumnWeight(1, 18);
    // reset the widths from the last recorded saved report
    setColumnWeightsFromWidths(rpt);

    rpt.setTitle(getName());
    // The subtitle uses the field text as displayed, while the calculation below uses the field's
    // date int.
    rpt.setSubTitle(UiUtil.getLabelText(mdGUI.getResources(), "as_of") + asofField.getText());

    loadSettingsFromPreferences();

    /* get values from the GUI fields */
    // store the as of date
    int asofDate = asofField.getDateInt();
    // Storing "today" when the chosen date equals the current day keeps the saved report tracking
    // the current date (see setParameters).
    if (asofDate == Util.getStrippedDateInt()) {
      config.put("as_of", "today");
    } else {
      MDURLUtil.putDate(config, "as_of", asofDate);
    }
    // store the base currency
    CurrencyType baseCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());

    // store whether to show securities balances
    boolean includeSecurities = _includeSecurities.isSelected();
    config.put("include_securities", includeSecurities);

    // store the account list
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    // set up and compute account data for each account in the system
    Hashtable<Account, AccountData> accountTable = buildAccountData(accountFilter, asofDate);

    // loop over all transactions and increment the appropriate accounts with their amounts
    TransactionSet txns = book.getTransactionSet();
    // Holds the book's transaction set lock for the whole pass, so the totals come from one
    // consistent set of transactions.
    synchronized (txns) {
      for (AbstractTxn txn : txns.iterableTxns()) {
        int date = txn.getDateInt();
        // Transactions on the as-of date itself are still counted.
        if (date > asofDate) { // ignore all dates after the selected date
          continue;
        }

        Account account = txn.getAccount();
        if (!isAccountIncluded(accountFilter, account)) {
          continue;
        }

        AccountData acctData = getAccountData(account, accountTable);
        // Amounts build up in the account's own units on top of its starting balance, and are
        // adjusted for splits between the transaction date and asofDate. Conversion to the report
        // currency happens later, in addSubAccounts.
        acctData.amount += account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue(), asofDate);
      }
    }

    // build the report rows starting from the root account
    addSubAccounts(rpt, book.getRootAccount(), 0, accountTable, baseCurrency, asofDate, includeSecurities);

    // finally set new report and last report settings
    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }

    // The parameters are stored on a memorized copy of the spec, which then replaces the current
    // spec.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    storeReportSettings(config, rpt);
    return (rpt);
  }

  /**
   * A security is counted when its parent investment account passes the filter, even if the
   * security itself does not.
   */
  private boolean isAccountIncluded(AccountFilter accountFilter, Account account) {
    if (accountFilter.filter(account)) {
      return true;
    }
    // if it's a security, check to see whether the parent should be included
    if (account.getAccountType() == Account.AccountType.SECURITY) {
      if (accountFilter.filter(account.getParentAccount())) {
        return true;
      }
    }
    return false;
  }

  private Hashtable<Account, AccountData> buildAccountData(AccountFilter accountFilter, int asofDate) {
    Hashtable<Account, AccountData> accountTable = new Hashtable<Account, AccountData>();

    Account rootAccount = book.getRootAccount();
    for (Account subaccount : rootAccount.getSubAccounts()) {
      recurseBuildAccountData(subaccount, accountFilter, asofDate, accountTable);
    }

    return accountTable;
  }

  // sets the prep data for an account and its subaccounts
  private static void recurseBuildAccountData(Account parent, AccountFilter accountFilter, int asofDate,
                                              Hashtable<Account, AccountData> accountTable) {
    // Entries are created ahead of time only for included accounts with a nonzero starting balance
    // that existed by asofDate. Other accounts get an entry when the first transaction for them
    // arrives.
    if (accountFilter.filter(parent)) {
      if ((parent.getStartBalance() != 0L) && (parent.getCreationDateInt() <= asofDate)) {
        getAccountData(parent, accountTable); // this creates an AccountData entry in the table
      }
    }

    // Every security gets an entry whether or not it passes the filter, so a security with no
    // transactions still has a balance of zero to look up.
    if (parent.getAccountType() == Account.AccountType.SECURITY) {
      // create a prep entry for the security
      getAccountData(parent, accountTable);
    }

    // run through subaccounts (recursive call)
    for (int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++) {
      recurseBuildAccountData(parent.getSubAccount(childIndex), accountFilter, asofDate, accountTable);
    }
  }

  // returns the account data for the given account, creating it in the table if needed
  private static AccountData getAccountData(Account account, Hashtable<Account, AccountData> accountTable) {
    // A new entry starts from the account's starting balance. Transaction values are then added to
    // it, so that balance is counted exactly once.
    AccountData acctData = accountTable.get(account);
    if (acctData == null) {
      acctData = new AccountData();
      acctData.amount = account.getStartBalance();
      acctData.account = account;
      accountTable.put(account, acctData);
    }
    return acctData;
  }

  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter();

    //==== account selection list
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    // Selecting a parent in the list also selects its child accounts.
    _accountList.setAutoSelectChildAccounts(true);
  }

  /**
   * Build the accountFilter object, which acts both as a way to specify which accounts should be in view
   * (only accounts that match the filter are shown), and to store the resulting filter state.
   */
  private AccountFilter buildAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    // leave inactive accounts out of the filter
    accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);

    // The full list is built from the finished filter, so the allowed types and the
    // inactive-account exclusion must be set before this line.
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }

  // adds rows for the subaccounts of parentAccount followed by a subtotal row, and returns the total
  private long addSubAccounts(Report rpt, Account parentAccount, long parentAmt,
                              Hashtable<Account, AccountData> accountTable,
                              CurrencyType currencyType, int asofDate, boolean includeSecurities) {
    synchronized (this) {
      long amount = parentAmt;

      // these rows are already sorted
      int initialRow = rpt.getRowCount();
      for (int i = 0; i < parentAccount.getSubAccountCount(); i++) {
        Account acct = parentAccount.getSubAccount(i);
        AccountData ad = accountTable.get(acct);
        boolean accountSkipped = false;

        long dollarAmt;
        if (ad == null) {
          dollarAmt = 0;
          accountSkipped = true;  // because there is no data for this account
        } else {
          // Converted at the asofDate rate. Example: 100 units of a foreign account convert at
          // that day's rate, not today's.
          dollarAmt = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
        }

        // Remembers where this account's row belongs before its children add their rows, so the
        // row can be inserted above them afterwards.
        int acctRow = rpt.getRowCount();
        boolean bold = (!accountSkipped && hasVisibleChildren(acct, accountTable, includeSecurities));

        boolean isInvestment = acct.getAccountType() == Account.AccountType.INVESTMENT;

        // add in any child balances.
        long subAcctAmt;
        // drill down into subaccounts - our major recursive loop
        if (isInvestment) {
          // the returned value is the sum of the account's and the subaccounts'
          subAcctAmt = addInvestmentAccount(rpt, acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
        } else {
          // if this is a "normal" account, notice that the subtotal row will contain the amount
          subAcctAmt = addSubAccounts(rpt, acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
        }

        // Display the account row (if the account has value) if there are subaccounts with values
        boolean childrenExist = accountSkipped && (subAcctAmt != 0);
        boolean parentExists = !accountSkipped && dollarAmt != 0;
        // Investment accounts are never given a row here, because addInvestmentAccount already
        // added their rows.
        boolean addAcctRow = !isInvestment && (childrenExist || parentExists || (rpt.getRowCount() != acctRow));
        if (addAcctRow) {
          // insert the row in the right place.
          rpt.insertRow(getAccountRow(acct, dollarAmt, 0, asofDate, currencyType, false, bold), acctRow);
        }
        // move on to the next sub-account by updating accumulating total with the value from children
        amount += subAcctAmt;
      }

      // A subtotal row is added only if this level added at least one row. Top-level subtotals
      // (depth of at most 1) and the root total are bold.
      if (rpt.getRowCount() != initialRow) {
        String label;
        if (parentAccount.getAccountType() == Account.AccountType.ROOT) {
          label = mdGUI.getStr("report_total");
        } else {
          label = UiUtil.getLabelText(mdGUI.getResources(), "report_subtotal_for")
                  + parentAccount.getFullAccountName();
        }
        rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, parentAccount.getDepth() <= 1));
      }
      return (amount);
    }
  }

  /**
   * Returns the cash balance plus the converted securities, all in the report currency. Returns 0
   * and adds no rows when both are zero.
   */
  private long addInvestmentAccount(Report rpt, Account parentAccount, long cashBalance,
                                    Hashtable<Account, AccountData> accountTable,
                                    CurrencyType currencyType, int asofDate, boolean includeSecurities) {
    synchronized (this) {
      long amount = cashBalance;  // the investment account has a balance of cash in it
      long securityTotal = 0;
      // loop through the child accounts to calculate securities totals
      for (int child = 0; child < parentAccount.getSubAccountCount(); child++) {
        Account acct = parentAccount.getSubAccount(child);
        if (acct.getAccountType() != Account.AccountType.SECURITY) {
          continue;
        }

        AccountData ad = accountTable.get(acct);
        if (ad == null) {
          continue;
        }
        // This first pass only decides whether a breakdown is worth showing; no rows are added
        // yet.
        securityTotal += CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
      }

      if (cashBalance == 0 && securityTotal == 0) {
        return (0);    // empty investment accounts are suppressed
      }

      // add the cash balance and securities if we are displaying them
      if (includeSecurities && securityTotal > 0) {
        // the investment account/cash row comes before its securities
        rpt.insertRow(getAccountRow(parentAccount, cashBalance, 0, asofDate, currencyType, includeSecurities, true),
            rpt.getRowCount());

        // add a row for each security with a balance
        for (int child = 0; child < parentAccount.getSubAccountCount(); child++) {
          Account acct = parentAccount.getSubAccount(child);
          if (acct.getAccountType() != Account.AccountType.SECURITY) {
            continue;
          }
          AccountData ad = accountTable.get(acct);
          // Securities with a zero share balance get no row, and add nothing to the subtotal since
          // their value is zero.
          if (ad == null || ad.amount == 0) {
            continue;
          }
          long dollarAmount = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
          // insert the securities row.
          rpt.insertRow(getAccountRow(acct, dollarAmount, ad.amount, asofDate, currencyType, includeSecurities, false), rpt.getRowCount());
          amount += dollarAmount;
        }
        String label = UiUtil.getLabelText(mdGUI.getResources(), "report_subtotal_for") + parentAccount.getFullAccountName();
        rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, true));
      } else {
        amount += securityTotal;
        // we aren't broken down because we'd have a single row.  let's display just one
        rpt.insertRow(getAccountRow(parentAccount, amount, 0, asofDate, currencyType, includeSecurities, false), rpt.getRowCount());
      }

      return (amount);
    }
  }

  /**
   * Decides whether an account row is bold. For investment accounts this depends only on whether
   * securities are shown; for others, on any child having a nonzero entry.
   */
  private boolean hasVisibleChildren(Account acct, Hashtable<Account, AccountData> accountTable, boolean includeSecurities) {
    // are there children to inspect?
    if (acct.getSubAccountCount() == 0) {
      return false;
    }

    // for investment accounts, will the securities balances be there to be drilled down to?
    if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
      return includeSecurities;
    }

    // are there any visible children?
    for (int child = 0; child < acct.getSubAccountCount(); child++) {
      Account childAcct = acct.getSubAccount(child);
      AccountData ad = accountTable.get(childAcct);
      if (ad == null || ad.amount == 0) {
        continue;
      }

      return true;
    }

    return false;
  }

  private RecordRow getAccountRow(Account account, long amount, long shares, int asofDate, CurrencyType currency, boolean showSecurityBal, boolean bold) {
    RecordRow rec;
    rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);

    // Accounts whose balance is stored negated are flipped for display. This happens after
    // summing, so totals are summed with the stored sign.
    if (account.balanceIsNegated()) {
      amount *= -1;
    }

    String nameText;
    if (showSecurityBal && account.getAccountType() == Account.AccountType.SECURITY) {
      StringBuilder sb = new StringBuilder(account.getIndentedName());
      sb.append(" ");
      sb.append(InvestUtil.getSecurityBalanceInfo(account, shares, asofDate, currency, dec));
      nameText = sb.toString();
    } else {
      nameText = account.getIndentedName();
    }
    rec.labels[0] = nameText;

    rec.labels[1] = currency.formatFancy(amount, dec);

    rec.align[0] = 1;
    rec.align[1] = 2;

    rec.color[0] = 1;
    // Color 2 marks negative amounts after the flip, in both account and subtotal rows.
    rec.color[1] = (amount < 0) ? (byte) 2 : (byte) 1;

    if (bold) {
      rec.style[0] = 2;
      rec.style[1] = 2;
    } else {
      rec.style[0] = 1;
      rec.style[1] = 1;
    }
    rec.setReference(account);
    return (rec);
  }

  private RecordRow getSubtotalRow(String label, Account parentAcct, long amount, CurrencyType currency, boolean bold) {
    RecordRow rec;

    // parentAcct may be null; the label is then not indented and no sign flip is applied.
    if (parentAcct != null && parentAcct.balanceIsNegated()) {
      amount *= -1;
    }

    rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);

    // Indents by three spaces per level below the top. Example: depth 3 gives two prefixes, so six
    // spaces.
    int start = parentAcct != null ? parentAcct.getDepth() - 1 : 0;
    for (int i = start; i > 0; i--) {
      label = "   " + label;
    }
    rec.labels[0] = label;

    rec.labels[1] = currency.formatFancy(amount, dec);

    rec.align[0] = 1;
    rec.align[1] = 2;

    rec.color[0] = 1;
    rec.color[1] = (amount < 0) ? (byte) 2 : (byte) 1;

    if (bold) {
      rec.style[0] = 2;
      rec.style[1] = 2;
    } else {
      rec.style[0] = 1;
      rec.style[1] = 1;
    }

    // Marks the amount column of this row as a total.
    rec.total[1] = 1;
    rec.setReference(parentAcct);
    return (rec);
  }

  // accountTable contains one AccountData object per account with its accumulated balance
  static class AccountData {
    Account account;
    /**
     * The amount stays in the account's own currency units until addSubAccounts or
     * addInvestmentAccount converts it.
     */
    long amount = 0;  // in the units of the account

    public String toString() {
      return "AccountData{" + "account=" + account + ", amount=" + amount + '}';
    }
  }

  public void goneAway() {
    super.goneAway();
    // The selector exists only once the config panel has been built.
    if (null != _accountList) {
      _accountList.cleanUp();
    }
  }
}
