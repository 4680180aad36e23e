/*
 * Builds the account balance report. getConfigPanel creates and lays out the settings widgets, and
 * it must run before setParameters or generate, which read those widget fields; setParameters
 * calls it itself. setParameters copies a saved SyncRecord into the widgets. generate reads the
 * widgets back into a new SyncRecord, then walks the account tree once per section, adding rows to
 * a Report2. Each section's total is added to a net worth figure in the chosen currency, which
 * ends the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Report of the user's account balances
 */
public class AccountBalanceReport extends ReportGenerator {

  /**
   * Identifiers for the three report columns; the id of each column is simply the constant's name.
   */
  public enum ColumnType {
    account,
    balancetype,
    notes,
    ;

    /**
     * Get the unique id of this column
     * @return the column id
     */
    public @NotNull String getID() { return toString(); }

    /**
     * Get the localized title for this column
     * @param strings localized strings
     * @return localized text
     */
    public @NotNull String getTitle(@NotNull MDStrings strings) {
      // generate does not use this for the balancetype column; it titles that column from the
      // selected balance type instead.
      switch (this) {
        case account: return strings.account;
        case balancetype: return "??";
        case notes: return strings.notes;
      }
      // Each of the three constants returns inside the switch, so this is reached only if a
      // constant is added without a case.
      return toString();
    }
  }

  /**
   * Section header string keys, indexed 0 to 7 by the section index that generate passes in. The
   * order must match SECTION_ACCT_TYPES, which uses the same index to choose the account type of
   * each section.
   */
  private final static String[] ACCT_SECTION_HDR_TAGS = {"home_bank_balances", "home_cc_balances",
                                                          "home_invst_balances", "home_asset_balances",
                                                          "home_liability_balances", "home_loan_balances",
                                                          "report_incomes", "report_expenses"};

  @Override
  public String getName() {
    return mdGUI.strings().report_balances;
  }


  private JComboBox balanceChoice = null;
  /**
   * Kept so setParameters can map a saved config key back to a combo item; it stays null until
   * getConfigPanel has run.
   */
  private BalanceTypeChoice balanceTypeChoices[] = null;

  /**
   * Used only for the current-balance type; the listener added at the end of getConfigPanel
   * enables it for that type alone.
   */
  private JDateField asofField  = null;
  private AccountSelectList _accountList;
  private JComboBox currencyChoice = null;

  /**
   * Held so goneAway can release it.
   */
  private CurrencyModel currencyModel = null;
  private JCheckBox allAccountsCheckbox = null;
  private JCheckBox zeroBalCheckbox = null;
  private JCheckBox includeCashBalances = null;

  /**
   * Builds the widgets only on the first call or on reset; otherwise it returns the cached panel
   * unchanged.
   */
  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if(reset || configPanel==null) {
      setupConfigPanel(reset);

      // The array order is the combo order, so the first entry is the initial selection.
      balanceTypeChoices = new BalanceTypeChoice[] {
        new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE),
              new BalanceTypeChoice(mdGUI, BalanceType.BALANCE),
              new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE),
          };
      balanceChoice = new JComboBox<>(balanceTypeChoices);


      UserPreferences prefs = mdGUI.getMain().getPreferences();
      asofField = new JDateField(prefs.getShortDateFormatter());

      currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
      currencyChoice = new JComboBox(currencyModel);
      zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);
      // Each toggle rebuilds or clears the zero-balance marking on the account list.
      zeroBalCheckbox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          markZeroBalanceAccounts(zeroBalCheckbox.isSelected());
        }
      });

      includeCashBalances = new JCheckBox(strings.show_investment_cash_balances, true);

      allAccountsCheckbox = new JCheckBox(mdGUI.getStr("report_include_categories"), false);
      // Rebuilds the filter for the new checkbox state, passing the old filter so that accounts
      // the user had excluded stay excluded.
      allAccountsCheckbox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          AccountFilter existing = _accountList.getAccountFilter();
          _accountList.setAccountFilter(buildAccountFilter(existing));
        }
      });

      // Must come after allAccountsCheckbox is created, because buildAccountFilter reads its
      // state.
      setupAccountSelector();

      // Grid row counter. The currency row exists only with multi-currency enabled, so each later
      // row moves up by one without it.
      int y = 0;
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "balance_type")), GridC.getc(1,y).label());
          configPanel.add(balanceChoice, GridC.getc(2,y++).field());
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1,y).label());
          configPanel.add(asofField, GridC.getc(2,y++).field());
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
        configPanel.add(currencyChoice, GridC.getc(2,y++).field());
      }
      configPanel.add(zeroBalCheckbox, GridC.getc(2,y++).field());
      configPanel.add(includeCashBalances, GridC.getc(2,y++).field());
      // Lays out the list's components before its view is added to the panel.
      _accountList.layoutComponentUI();
      configPanel.add(_accountList.getView(), GridC.getc(2, y++).field().wxy(1,1).fillboth());
      configPanel.add(allAccountsCheckbox, GridC.getc(2,y).field());

      // Enables the as-of date only for the current-balance type, because the other types ignore
      // the date in generate.
      balanceChoice.addActionListener(event -> {
        BalanceType balanceType = ((BalanceTypeChoice) balanceChoice.getSelectedItem()).getValue();
        asofField.setEnabled( BalanceType.CURRENT_BALANCE.equals(balanceType) );
      });
    }

    return configPanel;
  }


  @Override
  public void setParameters(SyncRecord settings) {
    // The reset signal is checked first so that getConfigPanel can rebuild the widgets before any
    // setting is written into them.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);

    /*
     * specific settings for the balance report
     */
    String balanceTypeKey  = loadedSettings.getStr("balance",  BalanceType.DEFAULT.getConfigKey() );
    // Selects the choice whose config key matches the saved key. If none matches, the combo keeps
    // its current selection.
    if (balanceTypeChoices!=null) {
      for (BalanceTypeChoice balTypeChoice : balanceTypeChoices) {
        if (balTypeChoice.getValue().getConfigKey().equals(balanceTypeKey)) {
          balanceChoice.setSelectedItem(balTypeChoice);
          break;
        }
      }
    }

    // A saved "today" is resolved to the current date on every load. A missing key also means
    // today. Otherwise the date is parsed, with the field's present value as the fallback.
    if (loadedSettings.containsKey("as_of")) {
      String dateStr = loadedSettings.getStr("as_of", "today");
      if ("today".equals(dateStr)) {
        asofField.setDateInt( DateUtil.getStrippedDateInt() );
      } else {
        asofField.setDateInt( MDURLUtil.getDate(loadedSettings, "as_of", asofField.getDateInt()) );
      }
    } else {
      asofField.setDateInt( DateUtil.getStrippedDateInt());
    }

    // The currency id takes priority over a ticker symbol. If the saved value finds no currency,
    // the current selection is kept.
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType!=null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    } else if (loadedSettings.containsKey("currency")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
      CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType!=null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }

    // Defaults: categories off, zero balances shown, investment cash shown. Swing fires the item
    // listeners when a state changes, so the filter rebuild and zero-balance marking happen before
    // the accounts are selected below.
    allAccountsCheckbox.setSelected( loadedSettings.getBoolean("all_accounts", false) );
    zeroBalCheckbox.setSelected( loadedSettings.getBoolean("inc_zero_balances", true) );
    includeCashBalances.setSelected( loadedSettings.getBoolean("inc_investment_cash_balances", true) );

    // Applied last, so the selection lands on the filter as rebuilt for the all_accounts setting.
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList);
    }
  }

  /**
   * Generate the actual report and display it.
   */
  @Override
  public Object generate() {
    // Collects the settings this run used; storeReportSettings saves them with the report at the
    // end.
    SyncRecord config = new SyncRecord();

    BalanceType balanceKeyChoice = ((BalanceTypeChoice) balanceChoice.getSelectedItem()).getValue();
    config.put("balance", balanceKeyChoice.getConfigKey());

    loadSettingsFromPreferences();

    // Only the current-balance type honours an as-of date. For the others asofDate becomes -1,
    // which getBalance, getSecurityNotes and addSubAccounts each treat as "no date".
    boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice);
    int asofDate = asofField.getDateInt();
    boolean isToday = false;
    if (useAsOfDate) {
      // we use the exact date, except if the user selected todays date where inaccuracies in the precision of the
      // date could lead to errors since time of day is included in the transaction date
      if (asofDate == DateUtil.getStrippedDateInt()) {
        config.put("as_of", "today");
        isToday = true;
      } else {
        MDURLUtil.putDate(config, "as_of", asofDate);
      }
    } else {
      asofDate = -1; // no as-of date for this balance type
    }

    // The filter is read before the report is built; accountSet below is the list of accounts it
    // includes.
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList( _accountList ));

    CurrencyType baseCurrency = (CurrencyType)currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());
    boolean includeZeroBals = zeroBalCheckbox.isSelected();
    boolean showAllAccounts = allAccountsCheckbox.isSelected();
    config.put("all_accounts", showAllAccounts);
    config.put("inc_zero_balances", includeZeroBals);
    boolean includeInvestmentCashBals = includeCashBalances.isSelected();
    config.put("inc_investment_cash_balances", includeInvestmentCashBals);

    // Used only to decide which sections to build and whether the notes column is shown; the rows
    // come from walking the account tree.
    List<Account> accountSet = accountFilter.buildIncludedAccountList(book);

    Report2 rpt = new Report2();
    rpt.addColumn(ColumnType.account.getID()).title(ColumnType.account.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.balancetype.getID()).title(res.getBalanceType(balanceKeyChoice)).defaultAlignment(CellStyle.Alignment.RIGHT);
    // The notes column stays hidden unless hasNotesColumn finds investment accounts or a currency
    // that differs from the report currency.
    rpt.addColumn(ColumnType.notes.getID()).title(ColumnType.notes.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT).
        setHidden( !hasNotesColumn(accountSet, baseCurrency) );

    rpt.setTitle( getName() );

    // The as-of subtitle shows the field text; the other balance types are labelled with today's
    // date.
    if (useAsOfDate) {
      rpt.setSubTitle(StringUtilsKt.getLabelify(strings.as_of) + asofField.getText());
    } else {
      rpt.setSubTitle(StringUtilsKt.getLabelify(strings.table_column_date) +
          mdGUI.getPreferences().getShortDateFormatter().format(DateUtil.getStrippedDateInt()));
    }
    // Running net worth in the report currency, summed from the section totals that
    // generateAcctSection returns.
    long netWorth = 0;

    // The sections run in a fixed order. Each index matches ACCT_SECTION_HDR_TAGS and
    // SECTION_ACCT_TYPES, and a section is built only if a selected account has that type.
    if (hasAnyOfType(accountSet, Account.AccountType.BANK)) {
      netWorth += generateAcctSection(rpt, 0, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, true);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.CREDIT_CARD)) {
      netWorth += generateAcctSection(rpt, 1, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, true);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.INVESTMENT)) {
      // Only the investment section obeys the cash-balance checkbox; every other section passes
      // true.
      netWorth += generateAcctSection(rpt, 2, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, includeInvestmentCashBals);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.ASSET)) {
      netWorth += generateAcctSection(rpt, 3, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, true);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.LIABILITY)) {
      netWorth += generateAcctSection(rpt, 4, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, true);
    }
    if (hasAnyOfType(accountSet, Account.AccountType.LOAN)) {
      netWorth += generateAcctSection(rpt, 5, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, false, asofDate, isToday, true);
    }

    // Income and expense sections exist only with the categories checkbox set. They pass negate
    // true, so their balances are sign-flipped before being shown and added to net worth.
    if (showAllAccounts) {
      if (hasAnyOfType(accountSet, Account.AccountType.INCOME)) {
        netWorth += generateAcctSection(rpt, 6, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, true, asofDate, isToday, true);
      }
      if (hasAnyOfType(accountSet, Account.AccountType.EXPENSE)) {
        netWorth += generateAcctSection(rpt, 7, accountFilter, baseCurrency, balanceKeyChoice, includeZeroBals, true, asofDate, isToday, true);
      }
    }

    rpt.addSeparatorRow();

    // The grand total is formatted in the report currency and follows a separator row.
    getTotalRow(rpt, netWorth, baseCurrency);

    storeReportSettings(config, rpt);

    return rpt;
  }


  /**
   * Returns true when the selection holds an investment account, when no report currency is set,
   * or when any account's currency differs from it. For example, a USD report over only USD bank
   * accounts returns false.
   */
  private boolean hasNotesColumn(List<Account> accountList, CurrencyType baseCurrency) {
    if (hasAnyOfType(accountList, Account.AccountType.INVESTMENT) || baseCurrency == null) {
      return true;
    }
    for (Account selectedAcct : accountList) {
      if (!baseCurrency.equals(selectedAcct.getCurrencyType())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void goneAway() {
    // The superclass cleanup runs first, then the currency model and account list are released if
    // they were ever built.
    super.goneAway();
    if (currencyModel !=null) currencyModel.goneAway();
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }



  // **********************************************************
  // *****************  private declarations  *****************
  // **********************************************************

  
  // the account types we look for in each of the sections
  private static final Account.AccountType SECTION_ACCT_TYPES[] = {Account.AccountType.BANK, Account.AccountType.CREDIT_CARD,
      Account.AccountType.INVESTMENT, Account.AccountType.ASSET,
      Account.AccountType.LIABILITY, Account.AccountType.LOAN,
      Account.AccountType.INCOME, Account.AccountType.EXPENSE};

  /**
   * Compares only each account's own type, so an empty list gives false.
   */
  private boolean hasAnyOfType(List<Account> accountList, Account.AccountType accountType) {
    for (Account account : accountList) {
      if (account.getAccountType() == accountType) return true;
    }
    return false;
  }


  /**
   * When zero balances are hidden, marks every account whose balance is zero for the selected type
   * and date, and hands those accounts to the list as its special display filter. When they are
   * shown, it only clears that filter.
   */
  private void markZeroBalanceAccounts(boolean includeZeroBalance) {

    if (includeZeroBalance) {
      _accountList.setSpecialDisplayFilter( null );
    } else {
      _accountList.setSpecialDisplayFilter( null ); // clear the current filter before building the new one
      AccountFilter specialFilter = new AccountFilter(_accountList.getAccountFilter());
      // Starts from an empty copy of the current filter so that only the zero-balance accounts get
      // included.
      specialFilter.reset();

      // Scans the full account list, not just the included accounts, so the marking stays correct
      // when the selection changes.
      List<Account> accountList = _accountList.getAccountFilter().getFullList().getFullAccountList();
      BalanceType balanceKeyChoice = ((BalanceTypeChoice)balanceChoice.getSelectedItem()).getValue();
      boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice);
      // With no as-of date, asofDate is -1 and isToday is false, matching what generate passes.
      // negate is false below, which is harmless because only a zero result matters.
      int asofDate = useAsOfDate ? asofField.getDateInt() : -1;
      boolean isToday = asofDate == DateUtil.getStrippedDateInt();
      for (Account account : accountList) {
        if (getBalance(book, account, balanceKeyChoice, false, asofDate, isToday) == 0) {
          specialFilter.include(account);
        }
      }

      _accountList.setSpecialDisplayFilter( specialFilter );
    }
  }

  /**
   * Creates the list with a fresh filter (no previous one) and the tooltip shown for specially
   * displayed accounts.
   */
  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter(null);

    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);

    _accountList.setSpecialDisplayToolTip(mdGUI.getStr("zero_bal_asof_tip"));
  }

  /**
   * Always builds a new filter. Securities are allowed even though no section selects them, so the
   * filter still applies to them when the recursion reaches them under investment accounts.
   */
  private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    boolean showAllAccounts = allAccountsCheckbox.isSelected();

    // the sections starting with assets, they are the default ...
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);

    if (showAllAccounts) { // ... but optionally include incomes and expenses
      accountFilter.addAllowedType(Account.AccountType.EXPENSE);
      accountFilter.addAllowedType(Account.AccountType.INCOME);
    }

    // The full list must be set before buildIncludedAccountList is called below, since that call
    // reads from it.
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    // Copies over per-account exclusions: any account whose type was allowed before but was
    // rejected by the old filter is excluded again. Types newly allowed, such as income and
    // expense when categories are switched on, start with every account included.
    if (existing!=null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      List<Account> includedAccountList = accountFilter.buildIncludedAccountList(book);
      for (Account account : includedAccountList) {
        if (previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          // the type was enabled before, but the filter forbids it, so forbid it also in the new filter
          accountFilter.exclude(account);
        }
      }
    }

    return accountFilter;
  }

  /**
   * Generate report for one section (one of bank, cc, ...)
   * @param rpt the report to add to
   * @param acctType the account type index
   * @param accountFilter the account filter
   * @param inCurr the currency to convert to
   * @param balanceType the balance type
   * @param includeZeroBals include accounts with 0 balance
   * @param negate negate balances and currency values
   * @param asofDate the date the balances are to be read at (not used for balance type != CURRENT_BALANCE)
   * @param isToday whether the date is the current date (in that case we use the current balance)
   * @param includeCashBalances include the cash balances of investment accounts in the section
   * @return the section total
   */
  private long generateAcctSection(Report2 rpt, int acctType, AccountFilter accountFilter,
                                  CurrencyType inCurr, BalanceType balanceType,
                                  boolean includeZeroBals, boolean negate, int asofDate, boolean isToday,
                                  boolean includeCashBalances) {

    // The spacer and header are added first and removed again if the walk adds no rows. An empty
    // section therefore leaves no trace and returns 0.
    ReportRow sectionBlank = rpt.addRow(); // removed again if the section is empty (has no rows)
    ReportRow sectionHeader = getSectionHeader(rpt, acctType);

    // Recursively add all matching accounts
    int origRow = rpt.getRowCount();
    // Starts at the root with filter set to true, so only top-level accounts of this section's
    // type qualify; deeper levels are not type-checked.
    long acctTypeTotal = addSubAccounts(rpt, book.getRootAccount(), acctType,
        accountFilter, inCurr, balanceType, true, includeZeroBals, negate, asofDate, isToday, includeCashBalances);

    // Was it a blank section?
    if (rpt.getRowCount() == origRow) {
      // Remove the section header that we added
      rpt.removeRow(sectionBlank);
      rpt.removeRow(sectionHeader);
    } else {
      // Otherwise, add a section total
      getSectionTotalRow(rpt, acctTypeTotal, inCurr, acctType);
    }
    return acctTypeTotal;
  }

  /**
   * Header cell text comes from the tag at the section's index in ACCT_SECTION_HDR_TAGS.
   */
  private ReportRow getSectionHeader(@NotNull Report2 rpt, int acctType) {
    ReportRow row = rpt.addRow();
    row.addCell(mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType])).styleBold();
    return row;
  }

  /**
   * The amount is formatted in the report currency and coloured by its sign.
   */
  private void getTotalRow(@NotNull Report2 rpt, long amount, CurrencyType curr) {
    ReportRow row = rpt.addRow();
    row.addCell(strings.report_total).styleBold().totalGrandtotal();
    row.addCell(curr.formatFancy(amount, dec)).colorForAmount(amount).styleBold().totalGrandtotal();
    row.addCell(curr.getName()).styleBold().totalNone();
  }

  /**
   * Labelled with the section's header text followed by the total word.
   */
  private ReportRow getSectionTotalRow(@NotNull Report2 rpt, long amount, CurrencyType curr, int acctType) {
    ReportRow row = rpt.addRow();
    row.addCell(mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType])+" - "+strings.total).styleBold().totalSubtotal();
    row.addCell(" "+curr.formatFancy(amount, dec)).colorForAmount(amount).styleBold().totalSubtotal();
    row.addCell(curr.getName()).styleBold().totalSubtotal();
    return row;
  }

  /**
   * Formats the amount in the account's own currency. That works because the recursion returns the
   * sub-account values already converted into this account's currency.
   */
  private ReportRow getAccountTotalRow(@NotNull Report2 rpt, Account acct, long amount) {
    CurrencyType curr = acct.getCurrencyType();
    ReportRow row = rpt.addRow();
    row.addCell(acct.getIndentedName() + " - "+strings.total).
        colorInactive(acct.getAccountOrParentIsInactive()).styleItalic().styleBold();
    row.addCell(curr.formatFancy(amount, dec)).colorForAmount(amount).styleItalic().totalSubtotal().styleBold();
    row.addCell(curr.getName()).styleItalic();
    row.setDefaultReference(acct);
    return row;
  }

  /**
   * curr is the caller's return currency: the report currency for top-level accounts, and the
   * parent account's currency below that. Security rows are converted into it; other rows keep
   * their own currency and show its name as the note. Colour follows the sign of the unconverted
   * amount.
   */
  private ReportRow getAccountRow(@NotNull Report2 rpt, Account acct, long amt, CurrencyType baseCurrency, int asofDate) {
    String amount;
    String notes;

    if (acct.getAccountType() == Account.AccountType.SECURITY) {
      long convertedAmt = CurrencyUtil.convertValue(amt, acct.getCurrencyType(),
          baseCurrency, asofDate);
      amount = baseCurrency.formatFancy(convertedAmt, dec);
      notes = getSecurityNotes(acct, amt, baseCurrency, asofDate);
    } else {
      amount = acct.getCurrencyType().formatFancy(amt, dec);
      notes = acct.getCurrencyType().getName();
    }

    ReportRow row = rpt.addRow();
    row.addCell(acct.getIndentedName()).colorInactive(acct.getAccountOrParentIsInactive());
    row.addCell(amount).colorForAmount(amt);
    row.addCell(notes);
    row.setDefaultReference(acct);
    return row;
  }

  private String getSecurityNotes(Account acct, long amt, CurrencyType baseCurrency, int asofDate) {
    StringBuilder builder = new StringBuilder( baseCurrency.getName() );
    builder.append("  ");
    // With no as-of date (-1), the security details use today's date.
    int date = asofDate >0 ? asofDate : DateUtil.getStrippedDateInt();
    builder.append(InvestUtil.getSecurityBalanceInfo(acct, amt, date, baseCurrency, dec));
    return builder.toString();
  }

  /**
   * The multiplier flips the sign for income and expense sections; for example, with negate set a
   * balance of 12500 returns -12500. Any type other than the two named cases uses the cleared
   * balance.
   */
  private static long getBalance(AccountBook book, Account acct, BalanceType type, boolean negate, int asofDate, boolean isToday) {

    long multiplier = negate ? -1 : 1;
    switch (type) {
      case CURRENT_BALANCE: {
        // For today the stored current balance is used directly instead of recomputing it from
        // transactions.
        if (isToday) {
          return multiplier * acct.getCurrentBalance();
        } else {
          return multiplier * AccountUtil.getBalanceAsOfDate(book, acct, asofDate); // compute the balance at the given date
        }
      }
      case BALANCE:
        return multiplier * acct.getBalance();
      default:
        return multiplier * acct.getClearedBalance();
    }
  }

  /**
   * Depth-first walk that emits one row per qualifying sub-account and returns the sum of their
   * values, each converted into returnCurr. Recursive calls pass the sub-account's currency as
   * returnCurr, so each level totals in its parent's currency.
   */
  private long addSubAccounts(Report2 rpt, Account acct, int acctType,
                              AccountFilter accountFilter, CurrencyType returnCurr,
                              BalanceType balanceType, boolean filter,
                              boolean includeZeroBals, boolean negate, int asofDate, boolean isToday, boolean includeCashBalances) {
    long totalVal = 0L;

    // Recursively search through all the sub accounts
    for (Account subAcct : acct.getSubAccounts()) {
      // Check to see if this account matches the criteria
      Account.AccountType subType = subAcct.getAccountType();
      // The type check applies only when filter is true, which is only at the top level of a
      // section.
      boolean isDifferentType = subType != SECTION_ACCT_TYPES[acctType];
      if (filter && isDifferentType) continue;
      boolean isDisplayedType = accountFilter.isAllowedType(subType);
      // Only allowed types are checked against the filter; accounts of other types reached by the
      // walk are always kept. A skipped account's whole subtree is skipped too.
      if (isDisplayedType && !accountFilter.filter(subAcct)) continue;


      // Get the balance
      CurrencyType acctCurr = subAcct.getCurrencyType();
      long acctVal = getBalance(book, subAcct, balanceType, negate, asofDate, isToday);

      // Zeroes only the investment account's own cash; its security sub-accounts are still walked
      // and counted.
      if (subAcct.getAccountType()==Account.AccountType.INVESTMENT && !includeCashBalances) {
        acctVal = 0;
      }

      // A spacer row precedes each account at depth 1 or less. It survives only if that account
      // turns out to have rows below it.
      ReportRow acctHeadingBlankRow = subAcct.getDepth()>1 ? null : rpt.addRow();
      ReportRow acctHeadingRow = getAccountRow(rpt, subAcct, acctVal, returnCurr, asofDate);

      // do recursive call and collect values.  Also check whether at least some row was added
      int currentRow = rpt.getRowCount();
      long subAcctsVal = addSubAccounts(rpt, subAcct,
          acctType, accountFilter, acctCurr,
          balanceType, false, includeZeroBals, negate,
          asofDate, isToday, includeCashBalances);
      int numSubAccts = rpt.getRowCount() - currentRow;

      // An account with descendant rows gets a bold heading and a total row for its own value plus
      // its sub-accounts' value, both in its own currency.
      if (numSubAccts > 0) { // there are sub accounts
        // add a total row for this account if it has sub accounts
        for (ReportCell cell : acctHeadingRow.getVisibleCells()) {
          cell.styleBold();
        }
        getAccountTotalRow(rpt, subAcct, acctVal + subAcctsVal);

        // add a blank row after top-level accounts
        if (subAcct.getDepth()<=1) rpt.addRow();
      } else if (numSubAccts == 0 && acctVal == 0 && !includeZeroBals) {
        // Remove the blank row and the row for this account
        if (acctHeadingBlankRow!=null) rpt.removeRow(acctHeadingBlankRow);
        rpt.removeRow(acctHeadingRow);
      } else {
        // we do not remove the acctHeadingRow here
        if (acctHeadingBlankRow!=null) rpt.removeRow(acctHeadingBlankRow);
      }

      // With an as-of date the conversion uses the rate for that date; otherwise it uses the
      // undated conversion. For example, a EUR child under a USD parent is converted to USD here,
      // then that parent's total is converted again at its own level.
      if (asofDate > 0) {
        totalVal += CurrencyUtil.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr, asofDate);
      } else {
        totalVal += CurrencyUtil.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr);
      }
    }

    return totalVal;
  }

}
