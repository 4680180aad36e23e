/*
 * Builds an account balance report that groups accounts into sections by type and adds totals per
 * parent account, per section and overall, converted into a chosen currency. getConfigPanel
 * creates the Swing controls, setParameters loads saved settings into them, and generate reads
 * them back, records them in a settings record and walks the account tree one section at a time.
 * generateAcctSection calls the recursive addSubAccounts, which adds rows and returns totals
 * converted into its caller's currency, then wraps any non-empty section with a header and a total
 * row. The controls are fields shared by these methods, so getConfigPanel must run before generate
 * reads them; setParameters calls it itself. Two checkboxes rebuild the account selector's filters
 * whenever their state changes.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report generator for account balances.
 */
public class AccountBalanceReport extends ReportGenerator {
  /**
   * Section types are indexed 0 to 7, and generate passes these literal indices to
   * generateAcctSection. addSubAccounts compares each top-level account's type with the entry at
   * that index, so this order must stay aligned with ACCT_SECTION_HDR_TAGS and with the indices
   * used in generate.
   */
  private static final Account.AccountType[] SECTION_ACCT_TYPES = new Account.AccountType[]{Account.AccountType.BANK,
                                                                                            Account.AccountType.CREDIT_CARD,
                                                                                            Account.AccountType.INVESTMENT,
                                                                                            Account.AccountType.ASSET,
                                                                                            Account.AccountType.LIABILITY,
                                                                                            Account.AccountType.LOAN,
                                                                                            Account.AccountType.INCOME,
                                                                                            Account.AccountType.EXPENSE};
  /**
   * Resource keys for each section's header and total label, parallel to SECTION_ACCT_TYPES; index
   * 6 labels the income section and index 7 the expense section.
   */
  private static final String[] ACCT_SECTION_HDR_TAGS = new String[]{"home_bank_balances",
                                                                     "home_cc_balances",
                                                                     "home_invst_balances",
                                                                     "home_asset_balances",
                                                                     "home_liability_balances",
                                                                     "home_loan_balances",
                                                                     "report_incomes",
                                                                     "report_expenses"};
  private JComboBox balanceChoice = null;
  /**
   * Kept so setParameters can find the choice whose config key matches a saved "balance" value and
   * select that same object in the combo box.
   */
  private BalanceTypeChoice[] balanceTypeChoices = null;
  private JDateField asofField = null;
  /**
   * Its account filter decides which accounts are reported, and its special display filter marks
   * zero-balance accounts; setupAccountSelector creates it during getConfigPanel.
   */
  private AccountSelectList _accountList;
  private JComboBox currencyChoice = null;
  private CurrencyModel currencyModel = null; // Keep reference for cleanup
  private JCheckBox allAccountsCheckbox = null;
  private JCheckBox zeroBalCheckbox = null;

  public String getName() {
    return mdGUI.getStr("report_balances");
  }

  /** Builds the config panel on first use and on reset; otherwise returns the existing one. */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // A reset creates new controls, so values held by the old ones are not carried over.
    if (reset == false && configPanel != null) {
      return configPanel;
    }
    setupConfigPanel(reset);
    balanceTypeChoices =
        new BalanceTypeChoice[]{new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE),
                                new BalanceTypeChoice(mdGUI, BalanceType.BALANCE),
                                new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE)};
    balanceChoice = new JComboBox(balanceTypeChoices);
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    asofField = new JDateField(prefs.getShortDateFormatter());
    currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);
    // An unchecked box marks accounts whose balance is zero in the selector, and a checked box
    // clears the marks.
    zeroBalCheckbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        markZeroBalanceAccounts(zeroBalCheckbox.isSelected());
      }
    });
    allAccountsCheckbox = new JCheckBox(mdGUI.getStr("report_include_categories"), false);
    // Rebuilds the selector filter with or without income and expense types, passing in the old
    // filter so that accounts the user had deselected stay deselected.
    allAccountsCheckbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        AccountFilter existing = _accountList.getAccountFilter();
        _accountList.setAccountFilter(buildAccountFilter(existing));
      }
    });
    // Must come after allAccountsCheckbox is created, because buildAccountFilter reads its state.
    setupAccountSelector();
    // Each control takes the next grid row; the currency row is skipped when multi-currency is
    // off, so the later rows move up by one.
    int y = 0;
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "balance_type")), GridC.getc(1, y).label());
    configPanel.add(balanceChoice, GridC.getc(2, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1, y).label());
    configPanel.add(asofField, GridC.getc(2, y++).field());
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
      configPanel.add(currencyChoice, GridC.getc(2, y++).field());
    }
    configPanel.add(zeroBalCheckbox, GridC.getc(2, y++).field());
    _accountList.layoutComponentUI();
    // Only the account list is weighted in both directions, so it takes any extra space when the
    // panel grows.
    configPanel.add(_accountList.getView(), GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth());
    configPanel.add(allAccountsCheckbox, GridC.getc(2, y).field());

    // The as-of date applies only to the current balance type; the other types read a stored
    // balance with no date, so the field is disabled for them.
    balanceChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        BalanceType balanceType = ((BalanceTypeChoice)balanceChoice.getSelectedItem()).getValue();
        asofField.setEnabled(BalanceType.CURRENT_BALANCE.equals(balanceType));
      }
    });
    return configPanel;
  }

  public void setParameters(SyncRecord settings) {
    // The panel is built first because every later step writes into its controls; a reset signal
    // rebuilds them and may swap the settings for defaults.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset); // Make sure it exists.
    settings = checkForDefaultSettings(settings, reset);
    // A key that matches no choice leaves the current selection in place.
    String balanceTypeKey = settings.getStr("balance", BalanceType.DEFAULT.getConfigKey());
    if (balanceTypeChoices != null) {
      for (int i = 0; i < balanceTypeChoices.length; i++) {
        BalanceTypeChoice balTypeChoice = balanceTypeChoices[i];
        if (balTypeChoice.getValue().getConfigKey().equals(balanceTypeKey)) {
          balanceChoice.setSelectedItem(balTypeChoice);
          break;
        }
      }
    }
    if (settings.containsKey("as_of")) {
      String dateStr = settings.getStr("as_of", "today");
      // generate stores "today" when the chosen date equals the current day, so a reload follows
      // the day the report is run rather than a fixed date; a missing key also means today.
      if ("today".equals(dateStr)) {
        asofField.setDateInt(Util.getStrippedDateInt());
      }
      else {
        asofField.setDateInt(MDURLUtil.getDate(settings, "as_of", asofField.getDateInt()));
      }
    }
    else {
      asofField.setDateInt(Util.getStrippedDateInt());
    }
    // The unique currency ID is preferred, and the older ticker-symbol key is read only when no ID
    // is stored; a value that finds no currency keeps the current selection.
    if (settings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType)currencyChoice.getSelectedItem();
      String currIdString = settings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }
    else if (settings.containsKey("currency")) {
      // the old value was id is in a non unique String
      CurrencyType ct = (CurrencyType)currencyChoice.getSelectedItem();
      String currType = settings.getStr("currency", ct.getTickerSymbol());
      CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }
    // Setting these boxes fires their item listeners when the state changes, so the filter rebuild
    // and the zero-balance marks run before the saved account selection is applied last. Zero
    // balances default to shown here but start unchecked at construction, so a missing key changes
    // the state and clears any marks.
    allAccountsCheckbox.setSelected(settings.getBoolean("all_accounts", false));
    zeroBalCheckbox.setSelected(settings.getBoolean("inc_zero_balances", true));
    if (settings.containsKey("accounts")) {
        GraphReportUtil.selectIndices(book, settings.getStr("accounts",""),_accountList);
    }
  }

  public Object generate() {
    // Each control value read below is also put into config, which storeReportSettings keeps with
    // the report so setParameters can restore it later.
    SyncRecord config = new SyncRecord();
    BalanceType balanceKeyChoice = ((BalanceTypeChoice)balanceChoice.getSelectedItem()).getValue();
    config.put("balance", balanceKeyChoice.getConfigKey());
    loadSettingsFromPreferences();
    boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice);
    int asofDate = asofField.getDateInt();
    boolean isToday = false;
    if (useAsOfDate) {
      if (asofDate == Util.getStrippedDateInt()) {
        config.put("as_of", "today");
        isToday = true;
      }
      else {
        MDURLUtil.putDate(config, "as_of", asofDate);
      }
    }
    else {
      // For the other balance types asofDate becomes -1. getBalance ignores it, getSecurityNotes
      // substitutes today, and addSubAccounts converts at current rates because it passes a date
      // only when the value is above zero.
      asofDate = -1;
    }
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    CurrencyType baseCurrency = (CurrencyType)currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());
    boolean includeZeroBals = zeroBalCheckbox.isSelected();
    boolean showAllAccounts = allAccountsCheckbox.isSelected();
    config.put("all_accounts", showAllAccounts);
    config.put("inc_zero_balances", includeZeroBals);
    // The accounts the filter includes decide only which sections and columns are built; the rows
    // themselves come from walking the account tree from the root.
    List<Account> accountSet = accountFilter.buildIncludedAccountList(book);

    Report rpt;
    // A notes column is added when hasNotesColumn finds investments or mixed currencies; otherwise
    // the report has just the name and amount columns.
    if (hasNotesColumn(accountSet, baseCurrency)) {
      rpt = new Report(new String[]{mdGUI.getStr("account"),
                                    mdGUI.getResources().getBalanceType(balanceKeyChoice),
                                    mdGUI.getStr("notes")});
      rpt.setColumnWeight(0, 40);
      rpt.setColumnWeight(1, 25);
      rpt.setColumnWeight(2, 35);
    }
    else {
      rpt = new Report(new String[]{mdGUI.getStr("account"),
                                    balanceKeyChoice.toString()});
      rpt.setColumnWeight(0, 40);
      rpt.setColumnWeight(1, 30);
    }
    setColumnWeightsFromWidths(rpt);
    rpt.setTitle(getName());
    // The as-of subtitle uses the date field's displayed text, while the other balance types show
    // today's date in the short date format.
    if (useAsOfDate) {
      rpt.setSubTitle(UiUtil.getLabelText(mdGUI, "as_of") + asofField.getText());
    }
    else {
      StringBuilder builder = new StringBuilder(UiUtil.getLabelText(mdGUI, "table_column_date"));
      CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();
      builder.append(dateFormat.format(Util.getStrippedDateInt()));
      rpt.setSubTitle(builder.toString());
    }
    // Sums the section totals, each already converted into baseCurrency by addSubAccounts.
    long netWorth = 0;
    if (hasAnyOfType(accountSet, Account.AccountType.BANK)) {
      netWorth += generateAcctSection(rpt, 0, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.CREDIT_CARD)) {
      netWorth += generateAcctSection(rpt, 1, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.INVESTMENT)) {
      netWorth += generateAcctSection(rpt, 2, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.ASSET)) {
      netWorth += generateAcctSection(rpt, 3, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.LIABILITY)) {
      netWorth += generateAcctSection(rpt, 4, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.LOAN)) {
      netWorth += generateAcctSection(rpt, 5, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false,
                                      asofDate, isToday);
    }
    // Income and expense sections are built only when categories are included, and with negate
    // set, so their balances enter the total with the opposite sign; for example, an expense
    // section holding 300 subtracts 300 from netWorth.
    if (showAllAccounts) {
      if (hasAnyOfType(accountSet, Account.AccountType.INCOME)) {
        netWorth += generateAcctSection(rpt, 6, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, true,
                                        asofDate, isToday);
      }
      if (hasAnyOfType(accountSet, Account.AccountType.EXPENSE)) {
        netWorth += generateAcctSection(rpt, 7, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, true,
                                        asofDate, isToday);
      }
    }
    rpt.addRow(RecordRow.BLANK_ROW); // extra blank between.
    rpt.addRow(getTotalRow(netWorth, baseCurrency));
    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Returns true when any included account is an investment account, when no currency is selected,
   * or when an included account uses a currency other than baseCurrency. For example, two bank
   * accounts both in the report currency give false, and so does an empty list with a non-null
   * currency.
   */
  private boolean hasNotesColumn(List<Account> accountList, CurrencyType baseCurrency) {
    if (!hasAnyOfType(accountList, Account.AccountType.INVESTMENT)) {
      if (baseCurrency != null) {
        for (Account selectedAcct : accountList) {
          if (!baseCurrency.equals(selectedAcct.getCurrencyType())) {
            return true;
          }
        }
        return false;
      }
    }
    return true;
  }

  /**
   * The null checks cover a report whose config panel was never built.
   */
  public void goneAway() {
    super.goneAway();
    if (currencyModel != null) {
      currencyModel.goneAway();
    }
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }

  /**
   * A linear scan; an empty list returns false.
   */
  private boolean hasAnyOfType(List<Account> accountList, Account.AccountType accountType) {
    for (Account account : accountList) {
      if (account.getAccountType() == accountType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs from the zero-balance checkbox listener, so the marks use the balance type and as-of date
   * that are selected at that moment. The old special filter is cleared first in both branches.
   */
  private void markZeroBalanceAccounts(boolean includeZeroBalance) {
    if (includeZeroBalance) {
      _accountList.setSpecialDisplayFilter(null);
    }
    else {
      _accountList.setSpecialDisplayFilter(null);
      // A copy of the selector filter is reset and then given each zero-balance account from the
      // full list, so it holds the accounts to mark rather than the user's selection.
      AccountFilter specialFilter = new AccountFilter(_accountList.getAccountFilter());
      specialFilter.reset();
      List<Account> accountList = _accountList.getAccountFilter().getFullList().getFullAccountList();
      BalanceType balanceKeyChoice = ((BalanceTypeChoice)balanceChoice.getSelectedItem()).getValue();
      boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice);
      int asofDate = useAsOfDate ? asofField.getDateInt() : -1;
      // When asofDate is -1, isToday is false, and getBalance ignores both values for the
      // non-current balance types.
      boolean isToday = asofDate == Util.getStrippedDateInt();
      for (Account account : accountList) {
        if (getBalance(book, account, balanceKeyChoice, false, asofDate, isToday) == 0) {
          specialFilter.include(account);
        }
      }
      _accountList.setSpecialDisplayFilter(specialFilter);
    }
  }

  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter(null);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setSpecialDisplayToolTip(mdGUI.getStr("zero_bal_asof_tip"));
  }

  /**
   * Security accounts are allowed even though no section lists them; addSubAccounts reaches them
   * as sub-accounts. Income and expense types are added only while the categories box is checked.
   */
  private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    boolean showAllAccounts = allAccountsCheckbox.isSelected();
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    if (showAllAccounts) {
      accountFilter.addAllowedType(Account.AccountType.EXPENSE);
      accountFilter.addAllowedType(Account.AccountType.INCOME);
    }
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    // Deselections are carried over: an account is excluded again only if its type was allowed
    // before and the old filter rejected it. Types that are newly allowed, such as income and
    // expense when the box is checked, therefore start fully included.
    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account account : accountFilter.buildIncludedAccountList(book)) {
        if (previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          accountFilter.exclude(account);
        }
      }
    }
    return accountFilter;
  }

  private long generateAcctSection(Report rpt, int acctType, AccountFilter accountFilter, CurrencyType baseCurrency,
                                   BalanceType balanceType, boolean includeZeroBals, boolean negate, int asofDate,
                                   boolean isToday) {
    // The section's rows are appended after origRow. If any were added, a blank row and the header
    // are inserted at origRow ahead of them and the section total goes after them. An empty
    // section adds no rows, but its total is still returned.
    int origRow = rpt.getRowCount();
    long acctTypeTotal = addSubAccounts(rpt, book.getRootAccount(), acctType, accountFilter, baseCurrency, balanceType,
                                        true, includeZeroBals, negate, asofDate, isToday);
    if (rpt.getRowCount() != origRow) {
      rpt.insertRow(RecordRow.BLANK_ROW, origRow);
      rpt.insertRow(getSectionHeader(acctType), origRow + 1);
      // new total
      rpt.addRow(getSectionTotalRow(acctTypeTotal, baseCurrency, acctType));
    }
    return acctTypeTotal;
  }

  private RecordRow getSectionHeader(int acctType) {
    return new RecordRow(new String[]{mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType]), "", ""},
                         new byte[]{1, 1, 1},
                         null,
                         new byte[]{2, 2, 2},
                         null);
  }

  /**
   * The amount is formatted in the report currency. The second entry of the third array depends on
   * the amount's sign, as it does in the section, account-total and account rows.
   */
  private RecordRow getTotalRow(long amount, CurrencyType curr) {
    return new RecordRow(new String[]{mdGUI.getStr("report_total"), curr.formatFancy(amount, dec),
                                      curr.getName()},
                         new byte[]{1, 2, 1},
                         new byte[]{1, amount < 0 ? (byte) 2 : (byte) 1, 1},
                         new byte[]{2, 2, 2},
                         new byte[]{2, 2, 0});
  }

  private RecordRow getSectionTotalRow(long amount, CurrencyType curr, int acctType) {
    return new RecordRow(new String[]{
        mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType]) + " - " + mdGUI.getStr("total"),
        " " + curr.formatFancy(amount, dec), curr.getName()},
                         new byte[]{1, 2, 1},
                         new byte[]{1, amount < 0 ? (byte) 2 : (byte) 1, 1},
                         new byte[]{2, 2, 2},
                         new byte[]{1, 1, 0});
  }

  /**
   * The amount is in the account's own currency, because addSubAccounts converts sub-account
   * totals into the parent's currency before they are added; the row keeps a reference to the
   * account.
   */
  private RecordRow getAccountTotalRow(Account acct, long amount) {
    CurrencyType curr = acct.getCurrencyType();
    RecordRow result = new RecordRow(new String[]{
        acct.getIndentedName() + " - " + mdGUI.getStr("total"), curr.formatFancy(amount, dec),
        curr.getName()},
                                     new byte[]{1, 2, 1},
                                     new byte[]{1, amount < 0 ? (byte) 2 : (byte) 1,
                                                1},
                                     new byte[]{4, 4, 4},
                                     new byte[]{1, 1, 0});
    result.setReference(acct);
    return result;
  }

  /**
   * baseCurrency is the report currency for top-level accounts and the parent account's currency
   * further down. A security's balance is converted into it at asofDate, and its notes come from
   * getSecurityNotes; other accounts show their own amount and currency name.
   */
  private RecordRow getAccountRow(Account acct, long amt, CurrencyType baseCurrency, int asofDate) {
    String amount;
    String notes;
    if (acct.getAccountType() == Account.AccountType.SECURITY) {
      long convertedAmt = CurrencyUtil.convertValue(amt, acct.getCurrencyType(), baseCurrency, asofDate);
      amount = baseCurrency.formatFancy(convertedAmt, dec);
      notes = getSecurityNotes(acct, amt, baseCurrency, asofDate);
    }
    else {
      amount = acct.getCurrencyType().formatFancy(amt, dec);
      notes = acct.getCurrencyType().getName();
    }
    RecordRow result = new RecordRow(new String[]{acct.getIndentedName(), amount, notes},
                                     new byte[]{1, 2, 1},
                                     new byte[]{1, amt < 0 ? (byte) 2 : (byte) 1,
                                                1},
                                     null,
                                     null);
    result.setReference(acct);
    return result;
  }

  private String getSecurityNotes(Account acct, long amt, CurrencyType baseCurrency, int asofDate) {
    StringBuilder builder = new StringBuilder(baseCurrency.getName());
    builder.append("  ");
    // The -1 date used by the non-current balance types falls back to today.
    int date = asofDate > 0 ? asofDate : Util.getStrippedDateInt();
    builder.append(InvestUtil.getSecurityBalanceInfo(acct, amt, date, baseCurrency, dec));
    return builder.toString();
  }

  /**
   * Negation flips the sign of whichever balance is chosen; for example, a balance of 2500 with
   * negate set returns -2500. CURRENT_BALANCE reads the stored current balance when the date is
   * today and otherwise computes it at asofDate, while CLEARED_BALANCE and any other type return
   * the cleared balance.
   */
  private static long getBalance(AccountBook book, Account acct, BalanceType type, boolean negate, int asofDate,
                                 boolean isToday) {
    long multiplier = negate ? -1L : 1L;
    switch (type) {
      case CURRENT_BALANCE:
        if (isToday) {
          return multiplier * acct.getCurrentBalance();
        }
        else {
          return multiplier * AccountUtil.getBalanceAsOfDate(book, acct, asofDate);
        }
      case BALANCE:
        return multiplier * acct.getBalance();
      default:
        return multiplier * acct.getClearedBalance();
    }
  }

  /**
   * Walks the direct sub-accounts of acct, adding a row for each reported one followed by its
   * descendants, and returns their combined value converted into returnCurr. Only the top call,
   * from the root with filter set, limits accounts to the section's type; recursive calls pass
   * false, so any type below a matching account is reported, such as securities under an
   * investment account.
   */
  private long addSubAccounts(Report rpt, Account acct, int acctType, AccountFilter accountFilter,
                              CurrencyType returnCurr, BalanceType balanceType, boolean filter, boolean includeZeroBals,
                              boolean negate, int asofDate, boolean isToday) {
    long totalVal = 0;
    for (int i = 0; i < acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      Account.AccountType subType = subAcct.getAccountType();
      boolean isDifferentType = subType != SECTION_ACCT_TYPES[acctType];
      if (!filter || !isDifferentType) {
        boolean isDisplayedType = accountFilter.isAllowedType(subType);
        // Accounts whose type the filter does not list are always reported; accounts of listed
        // types must also pass the selector filter.
        if (!isDisplayedType || accountFilter.filter(subAcct)) { // have to check against this.
          CurrencyType acctCurr = subAcct.getCurrencyType();
          long acctVal = getBalance(book, subAcct, balanceType, negate, asofDate, isToday);
          rpt.addRow(getAccountRow(subAcct, acctVal, returnCurr, asofDate));
          // currentRow counts this account's own row, so the difference after the recursion is the
          // number of rows its descendants added, including their total rows.
          int currentRow = rpt.getRowCount();
          // The recursion converts into this account's currency, so subAcctsVal can be added
          // straight to acctVal; for example, a parent holding 100 with a child worth 40 in the
          // parent's currency gets a total row of 140.
          long subAcctsVal = addSubAccounts(rpt, subAcct, acctType, accountFilter, acctCurr, balanceType, false,
                                            includeZeroBals, negate, asofDate, isToday);
          int numSubAccts = rpt.getRowCount() - currentRow;
          if (numSubAccts > 0) {
            rpt.addRow(getAccountTotalRow(subAcct, acctVal + subAcctsVal));
          }
          else if (numSubAccts == 0 && acctVal == 0 && !includeZeroBals) { // drop the row of this empty zero-balance account.
            rpt.removeRow(currentRow - 1);
          }
          // Conversion uses a date only when the as-of date is positive; the -1 used by the
          // non-current balance types converts at current rates.
          if (asofDate > 0) {
            totalVal += CurrencyTable.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr, asofDate);
          }
          else {
            totalVal += CurrencyTable.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr);
          }
        }
      }
    }
    return totalVal;
  }

}
