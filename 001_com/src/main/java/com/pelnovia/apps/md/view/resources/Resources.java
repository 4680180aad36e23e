package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CheckNumSettings;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGrouping;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The program's strings: the English fields of MDStrings, overridden by a strings dictionary
 * (a StreamTable text file, e.g. "/localized/strings/de_DE.dict") that a language subclass names,
 * and by OVERRIDE_DICTIONARY (set from source.info's override_dictionary: a classpath resource or
 * a file path). Subclasses also give the language's number-to-text conversion for check printing.
 */
public class Resources extends ResourceBundle {
  /** Resource path or file of a dictionary laid over every language; null for none. */
  public static String OVERRIDE_DICTIONARY = null;

  /**
   * Indexed 0 to 19. Index 0 is empty, so a zero digit adds no text.
   */
  private static final String[] ONES = {"", "one", "two", "three", "four", "five", "six", "seven",
      "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
      "seventeen", "eighteen", "nineteen"};
  /**
   * Indexes 0 and 1 are unused because values under 20 come from ONES.
   */
  private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
      "seventy", "eighty", "ninety"};
  /**
   * Indexed by the number of thousand groups. Five entries reach the trillions, which is why
   * convertNumberToText rejects whole amounts of 10^15 and above.
   */
  private static final String[] GROUPS = {"", " thousand", " million", " billion", " trillion"};

  private final StreamTable dictionary = new StreamTable();

  /** The English strings. */
  public Resources() {
    this(null);
  }

  /** The strings of the given dictionary resource over the English ones. */
  public Resources(String dictionaryResource) {
    if (dictionaryResource != null) {
      loadDictionary(dictionaryResource);
    }
    // Loaded last, so its keys replace those of the language dictionary.
    if (OVERRIDE_DICTIONARY != null && !OVERRIDE_DICTIONARY.trim().isEmpty()) {
      loadDictionary(OVERRIDE_DICTIONARY.trim());
    }
  }

  private void loadDictionary(String path) {
    // A missing or unreadable dictionary is reported on stderr and skipped, and its keys keep
    // their English text.
    try (InputStream in = openDictionary(path)) {
      if (in == null) {
        System.err.println("Strings dictionary not found: " + path);
        return;
      }
      // Read into a separate table first, so a failure part way through leaves the dictionary
      // unchanged.
      StreamTable table = new StreamTable();
      try (Reader rdr = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        table.readFrom(rdr);
      }
      dictionary.putAll(table);
    } catch (Exception e) {
      System.err.println("Error loading strings dictionary " + path + ": " + e);
    }
  }

  private static InputStream openDictionary(String path) throws Exception {
    // A classpath resource is tried first, then a file path.
    InputStream in = Resources.class.getResourceAsStream(path);
    if (in == null) {
      File f = new File(path);
      if (f.isFile()) {
        in = new FileInputStream(f);
      }
    }
    return in;
  }

  /** Makes this language's strings the ones the MDStrings fields hold. */
  public void applyToStrings() {
    MDStrings.getSingleton().loadFromInfo(dictionary);
  }

  /** The string fields, with the current language's text. */
  public MDStrings strings() {
    return MDStrings.getSingleton();
  }

  /** The text for the key; a key with no text in MDStrings or the dictionary stands for itself. */
  @Override
  protected Object handleGetObject(String key) {
    // Lookup order is the dictionary, then MDStrings, then the key itself, so the result is never
    // null.
    String val = dictionary.getStr(key, null);
    if (val != null) {
      return val;
    }
    return MDStrings.getSingleton().getString(key, key);
  }

  @Override
  public Enumeration<String> getKeys() {
    Set<String> keys = new HashSet<>(MDStrings.getSingleton().getKeys());
    for (Object k : dictionary.keySet()) {
      keys.add(String.valueOf(k));
    }
    return Collections.enumeration(keys);
  }

  /** The string for the key, or the key itself when there is none. */
  public String getStr(String key) {
    Object val = handleGetObject(key);
    return val == null ? key : String.valueOf(val);
  }

  /** The text with the label colon appended, unless it already ends with one. */
  public String labelify(String text) {
    // Null and empty text are returned unchanged.
    if (text == null || text.isEmpty() || text.endsWith(":")) {
      return text;
    }
    return text + strings().labelColon;
  }

  /** The long name of an account type, e.g. "Bank Account". */
  public String getAccountType(Account.AccountType type) {
    // The key is "acct_type" plus the type code. The short name adds "s" to it.
    return getStr("acct_type" + type.code());
  }

  /** The short name of an account type, e.g. "Bank". */
  public String getShortAccountType(Account.AccountType type) {
    return getStr("acct_type" + type.code() + "s");
  }

  /** The name of a register sort order, from its field ID (e.g. "sortby_date"). */
  public String getSortFieldName(com.zaltaria.pelnovia.model.TxnSortOrder sortOrder) {
    return getStr(sortOrder.getFieldID());
  }

  public String getBalanceType(BalanceType type) {
    return getStr(type.getResourceKey());
  }

  /** The name of an investment action: its short name (e.g. "Buy") or its long description. */
  public String getString(InvestTxnType type, boolean shortName) {
    return getStr(shortName ? type.getResourceKey() : type.getLongResourceKey());
  }

  public String getString(InvestTxnType type) {
    return getString(type, false);
  }

  /** The name of a credit card payment plan, e.g. "% of Cleared Balance". */
  public String getDebtPaymentSpec(Account.DebtPaymentSpec spec) {
    switch (spec) {
      case FIXED: return strings().debt_payment_fixed;
      case CLEARED_BALANCE: return strings().debt_payment_clearedbal;
      case CURRENT_BALANCE: return strings().debt_payment_currentbal;
      case BALANCE: return strings().debt_payment_bal;
      case PERCENTAGE_OF_CLEARED_BALANCE: return strings().debt_payment_pctclearedbal;
      case PERCENTAGE_OF_CURRENT_BALANCE: return strings().debt_payment_pctcurrentbal;
      case PERCENTAGE_OF_BALANCE: return strings().debt_payment_pctbal;
      default: return spec.getIDString();
    }
  }

  /** The message shown for an error: its own message, or the name of its kind when it has none. */
  public String getString(Throwable error) {
    String msg = error.getLocalizedMessage();
    // A blank message counts as no message.
    return msg == null || msg.trim().isEmpty() ? error.getClass().getSimpleName() : msg;
  }

  /** The name of a weekday in the language of this bundle, e.g. "Monday". */
  public String getString(com.zaltaria.util.DateUtil.DayOfWeek day) {
    java.util.Locale locale = getLocale();
    // Uses the default locale when the bundle has none.
    java.text.DateFormatSymbols symbols = java.text.DateFormatSymbols.getInstance(locale == null ? java.util.Locale.getDefault() : locale);
    // The DateFormatSymbols array is indexed by Calendar day constants, and its element 0 is
    // empty.
    return symbols.getWeekdays()[day.getJavaCalValue()];
  }

  /** The name of a security type, e.g. "Stock". */
  public String getString(SecurityType type) {
    return getStr(type.getResourceKey());
  }

  /** The name of a budget period, e.g. "Monthly". */
  public String getString(PeriodType type) {
    switch (type) {
      case WEEK: return strings().bdgti_weekly;
      case BIWEEK: return strings().bdgti_biweekly;
      case MONTH: return strings().bdgti_monthly;
      // Covers annual and any other period.
      default: return strings().bdgti_annually;
    }
  }

  /** The name of a date field order for imports, e.g. "MM/DD/YYYY". */
  public String getString(ImportDateFieldOrder order) {
    StringBuilder sb = new StringBuilder();
    for (TabularTextImportSpec.DateField field : order.getDateFieldList()) {
      if (sb.length() > 0) sb.append('/');
      // Any field other than year or month shows as DD.
      sb.append(field == TabularTextImportSpec.DateField.YEAR ? "YYYY"
          : field == TabularTextImportSpec.DateField.MONTH ? "MM" : "DD");
    }
    return sb.toString();
  }

  /** The name of a text-import column type, e.g. "Amount". */
  public String getString(ImportFieldType type) {
    switch (type) {
      case DATE: return strings().table_column_date;
      case CHECKNUM: return strings().table_column_checknum;
      case DESCRIPTION: return strings().desc;
      case MEMO: return strings().memo;
      case CATEGORY: return strings().category;
      case STATUS: return strings().cleared;
      case AMOUNT: return strings().amount;
      case DEBIT_AMOUNT: return strings().debit_amount;
      case CREDIT_AMOUNT: return strings().credit_amount;
      case BALANCE: return strings().balance;
      // Covers the ignore type and any other.
      default: return strings().txtimport_ignore;
    }
  }

  /** The label of a report subtotal choice, e.g. "Subtotal by Month". */
  public String getString(ReportGrouping grouping) {
    switch (grouping) {
      case DAY: return strings().report_subtotalby_day;
      case WEEK: return strings().report_subtotalby_week;
      case MONTH: return strings().report_subtotalby_month;
      case QUARTER: return strings().report_subtotalby_quarter;
      case FISCAL_QUARTER: return strings().report_subtotalby_fquarter;
      case YEAR: return strings().report_subtotalby_year;
      case FISCAL_YEAR: return strings().report_subtotalby_fyear;
      case ACCOUNT: return strings().report_subtotalby_account;
      case CATEGORY: return strings().report_subtotalby_category;
      case DESCRIPTION: return strings().report_subtotalby_payee;
      case CHECK_NUMBER: return strings().report_subtotalby_chknum;
      case SECURITY: return strings().report_subtotalby_security;
      case FEE_CATEGORY: return strings().report_subtotalby_fee_category;
      case INVESTMENT_ACTION: return strings().report_subtotalby_action;
      default: return strings().report_subtotalby_none;
    }
  }

  /**
   * The name shown for a graph or report spec: its own name when it has one, otherwise the name of
   * its kind of graph or report.
   */
  public String getString(ReportSpec spec) {
    String name = spec.getName();
    // A blank name counts as no name.
    if (name != null && !name.trim().isEmpty()) {
      return name;
    }
    ReportSpec.ReportGenerator generator = spec.getReportGenerator();
    if (generator == null) {
      return strings().unknown_graph_report;
    }
    switch (generator) {
      case NETWORTH_G: return strings().graph_net_worth;
      case ACCBALANCE_G: return strings().graph_account_balance;
      case ASSETALLOCATE_G: return strings().graph_asset_alloc;
      case CURRENCY_G: return strings().graph_currency;
      case EXPENSES_G: return strings().graph_top_expenses;
      case INCOME_EXPENSE_G: return strings().graph_income_expenses;
      case INCOME_G: return strings().graph_top_incomes;
      case SECPERF_G: return strings().graph_security_performance;
      case NETWORTH_T: return strings().net_worth;
      case ACCBALANCE_T: return strings().report_balances;
      case ASSETALLOCATE_T: return strings().graph_asset_alloc;
      case DETAILEDCASHFLOW_T: return strings().report_detailed_cash_flow;
      case CASHFLOW_T: return strings().report_cash_flow;
      case INCEXP_T: return strings().report_income_expenses;
      case DETAILEDINCEXP_T: return strings().report_detailed_income_expenses;
      case TXN_T: return strings().report_transactions;
      case XFER_T: return strings().report_transfers;
      case DETAILEDXFER_T: return strings().report_detailed_transfers;
      case SEARCH_T: return strings().report_txn_search;
      case INVSEARCH_T: return strings().report_invest_txn;
      case BUDGET_T: return strings().report_budget;
      case MISSCHECKS_T: return strings().report_missingchecks;
      case COSTBASIS_T: return strings().report_cost_basis;
      case CAPGAINS_T: return strings().report_capital_gains;
      case INVESTPERF_T: return strings().report_invest_perf;
      case PORTFOLIO_T: return strings().report_invest_portfolio;
      case VAT_T: return strings().report_vat;
      case TAGTOTAL_T: return strings().report_txn_tag;
      case RECONCILIATION_T: return strings().report_reconciliation;
      case SECURITY_HISTORY_T: return strings().security_price_history;
      case SECURITY_DETAILS_T: return strings().security_details;
      case CURRENCY_HISTORY_T: return strings().currency_rate_history;
      // A generator without its own string shows its short ID.
      default: return generator.getShortID();
    }
  }

  /** The name of a theme colour, e.g. "budgetIconTint" from "color_budgetIconTint". */
  public String getColorLabel(String colorID) {
    Object val = handleGetObject("color_" + colorID);
    // Empty text falls back to the colour ID.
    return val == null || String.valueOf(val).isEmpty() ? colorID : String.valueOf(val);
  }

  /** The check-number popup settings used when neither the account nor the book has its own. */
  public CheckNumSettings getDefaultCheckNumberSettings() {
    CheckNumSettings settings = new CheckNumSettings();
    List<String> items = new ArrayList<>();
    items.add(getStr("chknum_atm"));
    items.add(getStr("chknum_ckcard"));
    items.add(getStr("chknum_dep"));
    items.add(getStr("chknum_transfer"));
    settings.setPopupStrings(items);
    return settings;
  }

  /** The items of the check-number popup for the account. */
  public List<String> getCheckNumberList(Account account) {
    CheckNumSettings settings = account == null ? null : account.getCheckNumSettings();
    if (settings == null) {
      settings = getDefaultCheckNumberSettings();
    }
    List<String> list = settings.getPopupStrings();
    // A copy, so adding the markers never changes the settings' own list.
    list = list == null ? new ArrayList<>() : new ArrayList<>(list);
    // the settings' "print marker" and "next number" choices (CheckNumbersEditor) lead the list
    String print = "{" + getStr("chknum_print") + "}", next = "<" + getStr("chknum_nextchecknum") + ">";
    // The contains checks keep a marker from appearing twice. Both are inserted at index 0, so the
    // next-number marker ends up first, then the print marker, then the items.
    if (settings.getIncludePrintCheckMarker() && !list.contains(print)) list.add(0, print);
    if (settings.getIncludeNextCheckNumber() && !list.contains(next)) list.add(0, next);
    return list;
  }

  /**
   * The amount in words for a check, e.g. 12345 in a currency with two decimal places gives
   * "One hundred twenty-three and 45/100".
   */
  public String convertNumberToText(long number, CurrencyType currency) {
    int decimalPlaces = currency.getDecimalPlaces();
    // For example, 2 decimal places give a scale of 100.
    long scale = Math.round(Math.pow(10, decimalPlaces));
    // With scale 100, 12345 gives cents 45 and whole 123.
    long cents = number % scale;
    long whole = (number - cents) / scale;
    // GROUPS ends at trillions, so anything from 10^15 up returns "".
    if (whole >= 1000000000000000L) {
      return "";
    }
    StringBuilder sb = new StringBuilder(whole == 0 ? "zero" : wholeNumberToText(whole, 0));
    if (decimalPlaces > 0) {
      String centStr = String.valueOf(cents);
      // Left-padded to the decimal places, e.g. 5 with 2 places becomes "05", giving "and 05/100".
      while (centStr.length() < decimalPlaces) {
        centStr = "0" + centStr;
      }
      sb.append(" and ").append(centStr).append('/').append(scale);
    }
    String text = sb.toString().trim();
    // Only the first letter is capitalised.
    return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
  }

  private static String wholeNumberToText(long number, int group) {
    if (number == 0) {
      return "";
    }
    // Higher groups are built first with the next group index. For example, 1002003 gives "one
    // million two thousand three".
    String rest = wholeNumberToText(number / 1000, group + 1);
    int part = (int) (number % 1000);
    // A group that is all zeros adds nothing, e.g. 1000005 gives "one million five".
    if (part == 0) {
      return rest;
    }
    String text = hundredsToText(part) + GROUPS[group];
    return rest.isEmpty() ? text : rest + " " + text;
  }

  private static String hundredsToText(int n) {
    StringBuilder sb = new StringBuilder();
    if (n >= 100) {
      // n is below 1000, so n / 100 is 1 to 9.
      sb.append(ONES[n / 100]).append(" hundred");
      n %= 100;
      if (n > 0) {
        sb.append(' ');
      }
    }
    if (n >= 20) {
      // For example, 45 gives "forty-five".
      sb.append(TENS[n / 10]);
      if (n % 10 > 0) {
        sb.append('-').append(ONES[n % 10]);
      }
    } else if (n > 0) {
      sb.append(ONES[n]);
    }
    return sb.toString();
  }
}
