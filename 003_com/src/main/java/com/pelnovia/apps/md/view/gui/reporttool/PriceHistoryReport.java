/*
 * Builds a security price history report that lists each distinct security held in the chosen
 * accounts, with every price snapshot inside a date range followed by an average row.
 * setParameters builds the config panel first and then applies saved settings to its date and
 * account controls. generate reads those controls back, records them as the report's parameters
 * and leaves the rows to generatePriceReport. Stored snapshot rates are inverted to give prices.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class PriceHistoryReport extends ReportGenerator {
  private AccountSelectList accountList;

  public String getName() {
    return MDStrings.getSingleton().security_price_history;
  }

  /**
   * The panel is built, or rebuilt on a reset signal, before any setting is applied, because
   * dateRanger and accountList must exist first. The account selection changes only when an
   * accounts key is present; otherwise the list keeps its current selection.
   */
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);
    this.dateRanger.loadFromParameters(settings);
    if(settings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(this.book, settings.getStr("accounts", ""), this.accountList);
    }
  }

  /**
   * Returns the cached panel unless a reset is requested or none exists yet, and each rebuild
   * creates a new account selector. Date choice, start and end fill rows 0 to 2, with labels in
   * column 1 and fields in column 2. The account list takes row 3 with both weights at 1, so it
   * gets any extra space.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if(!reset && this.configPanel != null) {
      return this.configPanel;
    }
    setupConfigPanel(reset);
    new CurrencyModel(this.book.getCurrencies(), CurrencyType.Type.CURRENCY);
    setupAccountSelector();
    int y = 0;
    this.configPanel.add(this.dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    this.configPanel.add(this.dateRanger.getChoice(), GridC.getc(2, y++).field());
    this.configPanel.add(this.dateRanger.getStartLabel(), GridC.getc(1, y).label());
    this.configPanel.add(this.dateRanger.getStartField(), GridC.getc(2, y++).field());
    this.configPanel.add(this.dateRanger.getEndLabel(), GridC.getc(1, y).label());
    this.configPanel.add(this.dateRanger.getEndField(), GridC.getc(2, y++).field());
    this.accountList.layoutComponentUI();
    this.configPanel.add(this.accountList.getView(), GridC.getc(2, y).field().wxy(1.0F, 1.0F).fillboth());
    return this.configPanel;
  }

  /**
   * Returns null when generatePriceReport finds no security or no price in the range; in that case
   * neither the default settings nor the report info are touched. Otherwise the config is saved as
   * defaults only for the default-settings instance, then stored on a memorized copy of the report
   * info and on the report.
   */
  public Object generate() {
    loadSettingsFromPreferences();
    SyncRecord config = new SyncRecord();
    DateRange dateRange = this.dateRanger.getDateRange();
    this.dateRanger.storeToParameters(config);
    AccountFilter accountFilter = this.accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(this.accountList));
    String title = this.mdGUI.strings().security_price_history;
    List<String> headerList = List.of(this.mdGUI.getStr("sec"), this.mdGUI.getStr("table_column_price"), this.mdGUI.getStr("sec_vol"), this.mdGUI.getStr("sec_daylow"), this.mdGUI.getStr("sec_dayhigh"));
    Report report = new Report(headerList.toArray(new String[0]));
    report.setTitle(getName());
    report.setSubTitle(dateRange.format(this._dateFormat));
    boolean success = generatePriceReport(report, dateRange, accountFilter);
    if(!success) {
      return null;
    }
    if(this._isDefaultSettings) {
      saveToDefaultSettings(config);
    }
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);
    report.setSettings(config);
    return report;
  }

  // Converts a stored rate into a price; a zero rate stays zero.
  private static double invertRate(double rate) {
    return rate == 0.0D ? 0.0D : 1.0D / rate;
  }

  /**
   * Sorts the distinct securities behind the included SECURITY accounts. For each one it adds a
   * bold name row, a row for each snapshot dated in range, an average row and a blank row. A
   * security with no snapshot in range adds nothing. Returns false when no security is found or no
   * snapshot falls in the range.
   */
  private boolean generatePriceReport(Report report, DateRange dateRange, AccountFilter accountFilter) {
    int beginDate = dateRange.getStartDateInt();
    int endDate = dateRange.getEndDateInt();
    List<CurrencyType> securities = new ArrayList<>();
    for(Account acct : accountFilter.buildIncludedAccountList(this.book)) {
      if(acct != null && acct.getAccountType() == Account.AccountType.SECURITY) {
        CurrencyType security = acct.getCurrencyType();
        // Several accounts can hold the same security, so without this check its prices would be
        // listed more than once.
        if(!securities.contains(security)) {
          securities.add(security);
        }
      }
    }
    if(securities.isEmpty()) {
      return false;
    }
    securities.sort(CurrencyType::compareToCurrency);
    int overallNumPrices = 0;
    for(CurrencyType security : securities) {
      CurrencyType relativeCurr = security.getRelativeCurrency();
      double totPrices = 0.0D;
      double totHighs = 0.0D;
      double totLows = 0.0D;
      long totVolumes = 0L;
      int numPrices = 0;
      int numHighs = 0;
      int numLows = 0;
      int numVolumes = 0;
      RecordRow secHeader = null;
      for(CurrencySnapshot snap : security.getSnapshots()) {
        int date = snap.getDateInt();
        // The start date and the end date are both inclusive.
        if(date >= beginDate && date <= endDate) {
          // The name row is added just before the first in-range snapshot. A security whose
          // relative currency is not the base currency gets that currency's ID appended in
          // parentheses.
          if(numPrices == 0) {
            String secNameSuffix = relativeCurr == this.book.getCurrencies().getBaseType() ? "" : " (" + relativeCurr.getIDString() + ")";
            report.addRow(RecordRow.newRow().setLabels(List.of(security.getName() + secNameSuffix)).setStyles(List.of(RecordRow.Style.BOLD)).setReferenceObject(security));
          }
          // Example: a stored rate of 0.04 gives a price of 25. A zero volume, or a low or high
          // that is not positive, is shown blank rather than 0.
          double rate = invertRate(snap.getRate());
          double lowRate = invertRate(snap.getDailyLow());
          double highRate = invertRate(snap.getDailyHigh());
          long volume = snap.getDailyVolume();
          report.addRow(RecordRow.newRow().setLabels(List.of(this._dateFormat.format(snap.getDateInt()), StringUtils.formatShortRate(rate, this.dec), volume == 0L ? "" : String.valueOf(volume), lowRate <= 0.0D ? "" : StringUtils.formatShortRate(lowRate, this.dec), highRate <= 0.0D ? "" : StringUtils.formatShortRate(highRate, this.dec))).setAlignments(List.of(RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT)).setStyles(List.of(RecordRow.Style.PLAIN)).setReferenceObject(security));
          // Every price counts toward the average, even a zero one. Lows, highs and volumes count
          // only when positive, so each average divides by its own count.
          totPrices += rate;
          ++numPrices;
          if(lowRate > 0.0D) {
            totLows += lowRate;
            ++numLows;
          }
          if(highRate > 0.0D) {
            totHighs += highRate;
            ++numHighs;
          }
          if(volume > 0L) {
            totVolumes += volume;
            ++numVolumes;
          }
        }
      }
      overallNumPrices += numPrices;
      if(numPrices > 0) {
        // The volume average uses integer division: volumes 100, 0 and 51 give 151 / 2 = 75. A
        // column with no positive values is left blank.
        report.addRow(RecordRow.newRow().setLabels(List.of(this.mdGUI.getStr("graph_avg"), StringUtils.formatShortRate(totPrices / (double)numPrices, this.dec), numVolumes == 0 ? "" : String.valueOf(totVolumes / (long)numVolumes), numLows == 0 ? "" : StringUtils.formatShortRate(totLows / (double)numLows, this.dec), numHighs == 0 ? "" : StringUtils.formatShortRate(totHighs / (double)numHighs, this.dec))).setAlignments(List.of(RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT, RecordRow.Alignment.RIGHT)).setStyles(List.of(RecordRow.Style.BOLD, RecordRow.Style.BOLD, RecordRow.Style.BOLD, RecordRow.Style.BOLD, RecordRow.Style.BOLD)).setTotals(List.of(RecordRow.Total.SUBTOTAL, RecordRow.Total.SUBTOTAL, RecordRow.Total.SUBTOTAL, RecordRow.Total.SUBTOTAL, RecordRow.Total.SUBTOTAL)).setReferenceObject(security));
        report.addRow(RecordRow.newRow());
      }
    }
    return overallNumPrices > 0;
  }

  public void goneAway() {
    super.goneAway();
    this.accountList.cleanUp();
  }

  /**
   * The filter allows asset, investment and security accounts and leaves out inactive ones. Only
   * the SECURITY accounts among those included lead to rows in generatePriceReport. The full list
   * is built from the filter and then set back on that same filter.
   */
  private void setupAccountSelector() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.excludeFromFilter(this.book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);
    FullAccountList fullAccountList = new FullAccountList(this.book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    this.accountList = new AccountSelectList(this.mdGUI);
    this.accountList.setAccountFilter(accountFilter);
    this.accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    this.accountList.setAutoSelectChildAccounts(true);
  }

  /**
   * Sums a security value in amt, passing each added value through the security's split adjustment
   * between dateOfAmt and that value's date. subAmts collects nested AmountObj instances added
   * through addSubAmt.
   */
  private static class AmountObj {
    private CurrencyType security;
    private long amt = 0L;
    private int dateOfAmt = 0;
    private ArrayList<PriceHistoryReport.AmountObj> subAmts = new ArrayList<>();

    /**
     * dateOfAmt has to be assigned before addValue runs, because addValue reads it as the
     * reference date when adjusting initialValue dated initialDate.
     */
    AmountObj(CurrencyType security, long initialValue, int initialDate, int asOfDate) {
      this.security = security;
      this.dateOfAmt = asOfDate;
      addValue(initialValue, initialDate);
    }

    PriceHistoryReport.AmountObj addValue(long valueToAdd, int asOfDate) {
      this.amt += this.security.adjustValueForSplitsInt(this.dateOfAmt, valueToAdd, asOfDate);
      return this;
    }

    void applyTxn(AbstractTxn txn) {
      addValue(txn.getValue(), txn.getDateInt());
    }

    void addSubAmt(PriceHistoryReport.AmountObj amtObj) {
      this.subAmts.add(amtObj);
    }
  }
}
