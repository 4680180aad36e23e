package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Transaction report limited to investment accounts. Its rows have ten columns, and index 9 is the
 * amount. Optionally each transaction takes a second row for tax date, check number, memo, fee
 * category and category.
 */
public class InvestTxnReport extends SearchReport {

  /***************************************************************************
   * return the display name for this report
   ***************************************************************************/

  public String getName() { return mdGUI.getStr("report_invest_txn"); }

  /***************************************************************************
   * Get the panel for ther user to input parameterized data for this
   * report.
   ***************************************************************************/

  protected synchronized JPanel getConfigPanel(boolean reset) {
    // reset our group fields and the split fields
    _showTagCtrls = false;
    // These flags are cleared before the superclass builds the panel. That way the tag, split and
    // sub-account controls are not added for this report.
    _showSplitCtrl = false;
    _showSubAccountCtrl = false;
    // continue on!
    JPanel result = super.getConfigPanel(reset);
    // set up a filter for the account chooser, so that it only displays investment accounts
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        return (acct.getAccountType()==Account.AccountType.INVESTMENT);
      }

      public String format(Account acct) {
        if (acct==null) {
          return "null";
        }
        return acct.getFullAccountName();
      }
    };
    // The filter is installed after super.getConfigPanel, so it replaces whatever account filter
    // the superclass set up.
    _searchConfig.setAccountFilter(search, null, false);
    return result;
  }

  /***************************************************************************
   * Restore the parameters for this report from the input record
   ***************************************************************************/

  public void setParameters(SyncRecord settings) {
    super.setParameters(settings);
    
    // Split display is forced off and sub-accounts forced on, whatever the saved settings said.
    // The override runs after super restores them so it always wins.
    _showSplitsBox.setSelected(false);
    _incSubAcctsCheckbox.setSelected(true);
  }

  protected void buildSubtotalChooser() {
    _subtotalByChoice = new JComboBox();
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_quarter"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_security"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_category"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_fee_category"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_action"));
    // Twelve rows lets all twelve choices show without a scrollbar.
    _subtotalByChoice.setMaximumRowCount(12);
  }

  protected void subtotalTransactions(Report rpt,
                                      int groupBy,
                                      CurrencyType baseCurrency,
                                      char dec,
                                      boolean isTaxDate,
                                      CustomDateFormat displayDateFormat,
                                      MDResourceProvider resources,
                                      boolean useFullHierarchyName)
  {
    // let the old subtotaler handle days, weeks, months, quarters, years and account
    if (groupBy<7) {
      super.subtotalTransactions(rpt, groupBy, baseCurrency, dec, isTaxDate, displayDateFormat, resources, useFullHierarchyName);
      return;
    }
    // figure out which subtotaling engine we need
    AbstractSubtotalEngine ast = null;
    // The indices 7 to 11 follow the order of the items in buildSubtotalChooser: security,
    // category, fee category, payee and action.
    if (groupBy==7) {
      ast = new SecuritySubtotalEngine(rpt, baseCurrency, dec, resources);
    }
    else if (groupBy==8) {
      ast = new CategorySubtotalEngine(rpt, baseCurrency, dec, resources, useFullHierarchyName, false);
    }
    else if (groupBy==9) {
      // The same engine serves index 9, with the flag set so it groups by the fee account rather
      // than the category.
      ast = new CategorySubtotalEngine(rpt, baseCurrency, dec, resources, useFullHierarchyName, true);
    }
    else if (groupBy==10) {
      ast = new PayeeSubtotalEngine(rpt, baseCurrency, dec, resources);
    }
    else if (groupBy==11) {
      ast = new ActionSubtotalEngine(rpt, baseCurrency, dec, resources);
    }
    else {
      // we don't know how to handle any other grouping options
      return;
    }
    // now go ahead and subtotal
    ast.subtotal();
  }

  /***************************************************************************
   * Generate the report
   ***************************************************************************/

  public Object generate() {
    // set up the report
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    // 1) subtotal by
    int groupBy = _subtotalByChoice.getSelectedIndex();
    config.put("group_by", groupBy);
    // 2) two lines option
    boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines);
    // 3) use full account names option
    boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath);
    // 4) build the column headings
    // 4.1) the subscript adds the second line of text, if requested
    String acctHeader = mdGUI.getStr("table_column_account");
    // Every header gets a second line when two-line mode is on, even a blank one. This keeps all
    // header cells the same height.
    if (twoLines) acctHeader += "\n ";
    String dateHeader = mdGUI.getStr("table_column_date");
    if (twoLines) dateHeader+= "\n"+mdGUI.getStr("table_column_taxdate");
    String actionHeader = mdGUI.getStr("table_column_action");
    if (twoLines) actionHeader+= "\n"+mdGUI.getStr("table_column_checknum");
    String descHeader = mdGUI.getStr("table_column_description");
    if (twoLines) descHeader+= "\n"+mdGUI.getStr("table_column_memo");
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if (twoLines) clearedHeader+= "\n ";
    String securityHeader = mdGUI.getStr("sec");
    if (twoLines) securityHeader+= "\n ";
    String shareHeader = mdGUI.getStr("table_column_shares");
    if (twoLines) shareHeader+= "\n ";
    String priceHeader = mdGUI.getStr("table_column_price");
    if (twoLines) priceHeader+= "\n ";
    String feeHeader = mdGUI.getStr("table_column_fee");
    if (twoLines) feeHeader+= "\n"+mdGUI.getStr("table_column_feecat");
    String amtHeader = mdGUI.getStr("table_column_amount");
    if (twoLines) amtHeader+= "\n"+mdGUI.getStr("table_column_category");
    // 4.2) set these values now, so the drilldown logic works correctly
    _descCol = 3;
    _amtCol = 9;
    Report rpt = new Report(new String[] { acctHeader, // 0
                                           dateHeader, // 1
                                           actionHeader, // 2
                                           descHeader, // 3
                                           clearedHeader, // 4
                                           securityHeader, // 5
                                           shareHeader, // 6
                                           priceHeader, // 7
                                           feeHeader, // 8
                                           amtHeader }); // 9
    // 5) set the report title
    rpt.setTitle(getName());
    // 6) set the column weights
    rpt.setColumnWeight(0, 20); // account
    rpt.setColumnWeight(1, 10); // date
    rpt.setColumnWeight(2, 10); // action
    rpt.setColumnWeight(3, 50); // description
    rpt.setColumnWeight(4,  2); // c column
    rpt.setColumnWeight(5, 45); // security
    rpt.setColumnWeight(6, 15); // shares
    rpt.setColumnWeight(7, 15); // price
    rpt.setColumnWeight(8, 10); // fee
    rpt.setColumnWeight(9, 15); // amount
    // 7) adjust the column weights from the column widths
    setColumnWeightsFromWidths(rpt);
    // 8) build the search query
    AggregateTxnSearch search = buildSearchQuery(config, true);
    // 9) run the query
    // 9.1 configure the report strings for the transaction set
    _splitLabel1 = mdGUI.getStr("split_label1");
    _splitLabel2 = mdGUI.getStr("split_label2");
    // 9.2 get the base currency
    CurrencyType baseCurr = book.getCurrencies().getBaseType();
    // 9.3 get our transaction set
    TxnSet resultSet = book.getTransactionSet().getTransactions(search);
    // An empty result returns null rather than an empty report. Callers must handle null, and the
    // dialog is skipped when messages are suppressed.
    if (resultSet.getSize()<=0) {
      if (!_suppressMessageDialogs) {
        // alert the user that there was nothing to report
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    // 10) collect the transactions, and simultaneously compute the minimum transaction date
    List<AbstractTxn> reportSet = new ArrayList<AbstractTxn>();
    // minDate starts at Integer.MAX_VALUE so the first transaction always replaces it. Here the
    // set is known to be non-empty.
    int minDate = Integer.MAX_VALUE;
    boolean useTaxDate = _searchConfig.getTaxDateOnly();
    for (AbstractTxn txn : resultSet) {
      reportSet.add(txn);
      minDate = Math.min(minDate, (useTaxDate ? txn.getTaxDateInt() : txn.getDateInt()));
    }
    // 11) sort results for the chosen grouping, otherwise by date, handling ties with check numbers
    if (groupBy==6) {
      Collections.sort(reportSet, AccountUtil.TXN_CATEGORY_THEN_DATE_ENTERED);
    }
    else if (groupBy==7) {
      Collections.sort(reportSet, new SecurityComparator(useTaxDate));
    }
    else if (groupBy==8 || groupBy==9) {
      Collections.sort(reportSet, new CategoryComparator(groupBy==9, useTaxDate));
    }
    else if (groupBy==10) {
      Collections.sort(reportSet, AccountUtil.TXN_DESCRIPTION);
    }
    else if (groupBy==11) {
      Collections.sort(reportSet, new ActionComparator(useTaxDate));
    }
    else {
      Comparator<Txn> sorter = useTaxDate
                               ? AccountUtil.TXN_TAXDATE_THEN_CHECKNUM
                               : AccountUtil.TXN_DATE_THEN_CHECKNUM;
      Collections.sort(reportSet, sorter);
    }
    // 12) add rows for every transaction
    long total = 0;
    for (AbstractTxn txn : reportSet) {
      // Each call returns the running total in base-currency units. Second-line rows are added
      // with includeInTotal false and never change the total.
      total = addTransaction(rpt, txn, _dateFormat, total, baseCurr, twoLines, fullPath);
    }
    // 13) process subtotals at every checkpoint
    subtotalTransactions(rpt, groupBy, baseCurr, dec, useTaxDate, _dateFormat, mdGUI, fullPath);
    // 14) output a total row at the bottom of the report
    addTotalRow(rpt, total, false, _amtCol, 0L, baseCurr);
    // 15) add drill-down
    enableDrillDown(rpt);
    // 16) store the report settings
    storeReportSettings(config, rpt);
    // 17) return the resulting report
    return rpt;
  }

  /***************************************************************************
   * Build the search query, restricted to transactions in investment accounts
   ***************************************************************************/

  protected AggregateTxnSearch buildSearchQuery(SyncRecord config, boolean includeSubAccounts) {
    AggregateTxnSearch search = super.buildSearchQuery(config, includeSubAccounts);
    search.addCriteria(new TxnSearch() {
      public boolean matches(Txn txn) {
        // This is added on top of the inherited criteria, so a transaction must match both.
        // matchesAll returning false keeps the search from treating this criterion as a
        // pass-everything shortcut.
        return (txn.getAccount().getAccountType()==Account.AccountType.INVESTMENT);
      }

      public boolean matchesAll() {
        return false;
      }
    });
    return search;
  }

  /***************************************************************************
   * Create an empty row with one slot per column
   ***************************************************************************/

  protected RecordRow getBlankRow() {
    // Ten slots, one for each report column. Callers replace labels, align and color with full
    // arrays afterwards.
    return new RecordRow(new String[10], new byte[10], new byte[10], new byte[10], new byte[10]);
  }
  
  /***************************************************************************
   * Export an array with the alignment information for the columns
   ***************************************************************************/

  protected byte[] getDefaultColumnAlignment() {
    // 1 aligns the text columns and 2 aligns the numeric columns, shares through amount, the other
    // way.
    return new byte[]{
            1,     // account name
            1,     // date
            1,     // action
            1,     // description
            1,     // clear
            1,     // security
            2,     // shares
            2,     // price
            2,     // fee
            2 };   // amount
  }
  
  /***************************************************************************
   * Export an array with the total row styling information for the columns
   ***************************************************************************/

  protected byte[] getColumnTotalStyle() {
    return new byte[] {
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2 };
  }
  
  /***************************************************************************
   * Export an array with the bold styling information for the columns
   ***************************************************************************/

  protected byte[] getColumnBoldStyle() {
    return new byte[] {
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2,
            2 };
  }
  
  /***************************************************************************
   * Get the alignment and styling for the balance row
   ***************************************************************************/

  protected byte[] getColumnColors(long balance1, long balance2) {
    // Only the fee and amount columns take part here. Shares and price are passed as zero so they
    // stay black.
    return getColumnColors(0L, 0.0, balance1, balance2);
  }
  
  /***************************************************************************
   * Get the text colors for a row, red for negative values
   ***************************************************************************/

  private byte[] getColumnColors(long shares, double price, long fee, long amount) {
    // 2 marks red text for negative values, and 1 black, in every color array built here.
    final byte blackText = 1;
    final byte redText = 2;
    return new byte[] {
     blackText,
     blackText,
     blackText,
     blackText,
     blackText,
     blackText,
     (shares<0 ? redText : blackText),
     (price<0.0 ? redText : blackText),
     (fee<0 ? redText : blackText),
     (amount<0 ? redText : blackText) };
  }
  
  /**
   * Add a transaction to the report, on one or two rows.
   * <p>
   * @return The running total plus the amount of this transaction (converted
   * to the base currency).
   */
  private long addTransaction(Report rpt,
                             AbstractTxn txn,
                             CustomDateFormat dateFormat,
                             long total,
                             CurrencyType baseCurr,
                             boolean twoLines,
                             boolean fullPath)
  {
    Account account      = txn.getAccount();
    CurrencyType currency     = account.getCurrencyType();
    // The value stays in the account's currency for display. Only the running total is converted
    // to the base currency, using the transaction's date.
    long value              = txn.getValue();
    String description      = txn.getDescription();
    String checkNumDisplay  = txn.getCheckNumber();
    String clearedStatusDisplay = String.valueOf(txn.getStatusChar());
    long result = total;
    // add the amount to the total, converted to the base currency
    if (baseCurr.equals(currency)) {
      result += value;
    } 
    else {
      result += CurrencyTable.convertValue(
        value, currency, baseCurr, txn.getDateInt());
    }
    // add transaction information.  we add a new row item to
    // represent this transaction, and assign it an appropriate
    // color
    InvestReportRowItem rowItem = new InvestReportRowItem(txn, value, currency, true);
    InvestFields fields = rowItem.investFields;
    String memoDisplay = (fields.hasMemo ? fields.memo : "");
    String actionDisplay = mdGUI.getStr(fields.txnType.getResourceKey());
    String securityDisplay = (fields.hasSecurity && fields.security!=null ? getAccountName(fields.security, fullPath) : " ");
    // The count is negated for sells and shorts, so those show in red. A count of zero is left
    // blank.
    long shares = getShareCount(fields);
    String shareDisplay = (fields.hasShares && shares!=0L
                             ? GraphReportUtil.formatShares(shares, fields.secCurr.getDecimalPlaces(), fields.secCurr, dec)
                             : " ");
    RecordRow row = getBlankRow();
    String priceDisplay = (fields.hasSecurity && fields.secCurr!=null ? getSharePrice(fields, dec) : " ");
    // The fee is negated for display and color, so a positive stored fee shows as a negative, red
    // amount. The subtotal engines use the same sign when they sum fees.
    long fee = -fields.fee;
    String feeDisplay = ((fields.hasFee && fields.fee!=0L) ? currency.formatSemiFancy(fee, dec) : " ");
    String amountDisplay = (fields.hasAmount ? currency.formatSemiFancy(value, dec) : " ");
    row.labels = new String[] { getAccountName(account, fullPath),
                                dateFormat.format(txn.getDateInt()),
                                actionDisplay,
                                description,
                                clearedStatusDisplay,
                                securityDisplay,
                                shareDisplay,
                                priceDisplay,
                                feeDisplay,
                                amountDisplay };
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(shares, fields.price, fee, value);
    row.setReference(rowItem);
    rpt.addRow(row);
    // option add a second line with more columns
    if (twoLines) {
      // fee account and category
      String feeAccountName = null;
      if (fields.hasFee && fields.feeAcct!=null) {
        feeAccountName = getAccountName(fields.feeAcct, fullPath);
      }
      String categoryName = null;
      if (fields.hasCategory && fields.category!=null) {
        categoryName = getAccountName(fields.category, fullPath);
      }
      row = getBlankRow();
      // Column 1 here carries the tax date under the regular date, matching the two-line headers
      // built in generate().
      row.labels = new String[] { null,
                                  dateFormat.format(txn.getTaxDateInt()),
                                  checkNumDisplay,
                                  memoDisplay,
                                  null,
                                  null,
                                  null,
                                  null,
                                  feeAccountName,
                                  categoryName };
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(0L, 0.0, 0L, 0L);
      // add the transaction as a reference                          
      row.setReference(new InvestReportRowItem(txn, value, currency, false));
      // add the row to the report
      rpt.addRow(row);
    }
    return result;
  }

  /**
   * Returns the share change with sign. For example, a sell of 100 shares gives -100, a buy gives
   * +100, and a type without shares gives 0.
   */
  private static long getShareCount(InvestFields fields) {
    if (fields.hasShares) {
      if (fields.txnType==InvestTxnType.SELL ||
          fields.txnType==InvestTxnType.SELL_XFER ||
          fields.txnType==InvestTxnType.SHORT) {
        return -fields.shares;
      }
      else {
        return fields.shares;
      }
    }
    // this action doesn't have a share amount
    return 0L;
  }

  private static String getSharePrice(InvestFields fields, char dec) {
    double price = fields.price;
    // The stored price is inverted before it is converted to the user-facing rate. For example,
    // 0.05 becomes 20. Zero is left alone to avoid dividing by zero.
    if (price!=0.0) {
      price = 1.0 / price;
    }
    return StringUtils.formatShortRate(
      CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec);
  }
  
  /**
   * Defines the order of action groups. Types not listed all sort last, together, as 12.
   */
  private static int getActionSortOrder(InvestTxnType txnType) {
    switch (txnType) {
      case BANK     : return  0;
      case BUY      : return  1;
      case BUY_XFER : return  2;
      case COVER    : return  3;
      case SELL     : return  4;
      case SELL_XFER: return  5;
      case SHORT    : return  6;
      case DIVIDEND        : return  7;
      case DIVIDENDXFR     : return  8;
      case DIVIDEND_REINVEST  : return  9;
      case MISCINC  : return 10;
      case MISCEXP  : return 11;
      default       : return 12;
    }
  }

  /**
   * Used to track row items for this report, along with the investment
   * fields of the transaction.
   */
  
  private class InvestReportRowItem extends ReportRowItem {
    /**
     * The fields are filled once per row when it is built, so comparators and engines can read
     * them without parsing the transaction again.
     */
    private InvestFields investFields = new InvestFields();

    InvestReportRowItem(AbstractTxn transaction, long amount, CurrencyType currency, boolean includeInTotal) {
      super(transaction, amount, currency, -1, includeInTotal);
      investFields.setFieldStatus(transaction);
    }
  }

  /**
   * Sorts transactions with no security first. Next it sorts by the name of the security's
   * currency type, then by date and check number. This ordering must match
   * SecuritySubtotalEngine.detectTransition.
   */
  private class SecurityComparator implements Comparator<Txn> {

    /**
     * These holders are reused on every compare, so one instance must not be shared across
     * threads.
     */
    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean      _useTaxDate;

    private SecurityComparator(boolean useTaxDate) {
      _useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {
      this._txn1.setFieldStatus(t1);
      this._txn2.setFieldStatus(t2);
      Account s1 = this._txn1.security;
      Account s2 = this._txn2.security;
      if (s1==null) {
        if (s2==null) {
          // both are blank
          return AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate);
        }
        else {
          // sort blank accounts in front
          return -1;
        }
      } else if (s2==null) {
        // sort blank accounts in front
        return 1;
      }
      // Only the currency type name is compared. Two securities with the same name therefore land
      // in one group.
      int result = s1.getCurrencyType().getName().compareTo(s2.getCurrencyType().getName());
      return (result==0
              ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate)
              : result);
    }

  }

  /**
   * Holds state information that is used to run subtotals of different types
   */  
  
  protected class SecuritySubtotalEngine extends AbstractSubtotalEngine {

    /**
     * Holds the fields of the last row seen. It is null until the first row, and init resets it
     * for each run.
     */
    private InvestFields _previousTxn = null;
    private long _shareSum = 0L;
    private long _feeSum   = 0L;

    SecuritySubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      this._shareSum += InvestTxnReport.getShareCount(item.investFields);
      // Fees are converted to the base currency at the transaction's date. They are subtracted, so
      // the sign matches the negated fee shown on each row.
      this._feeSum   -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, this._baseCurrency, item.getTxn().getDateInt());
      // now run the super call
      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      // perform the normal subtotal processing
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      // override the stock and fee columns
      Account security = (this._previousTxn==null ? null : this._previousTxn.security);
      // A group with no security keeps the default subtotal text in the share and fee columns.
      if (security==null) {
        // no security, so leave the stock and fee columns alone
        return;
      }
      CurrencyType secCurr = security.getCurrencyType();
      // set the color
      if (this._shareSum<0) {
        subtotalRow.color[6] = 2;
      }
      if (this._feeSum<0) {
        subtotalRow.color[8] = 2;
      }
      // set the text
      subtotalRow.labels[6] = GraphReportUtil.formatShares(this._shareSum, secCurr.getDecimalPlaces(), secCurr, this._dec);
      subtotalRow.labels[8] = this._baseCurrency.formatSemiFancy(this._feeSum, this._dec);
    }

    /**
     * The subtotal label goes in the security column, not the description column.
     */
    protected int getDescriptionColumn() { return 5; }

    @Override
    boolean init() {
      this._previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      Account s1 = (this._previousTxn==null ? null : this._previousTxn.security);
      Account s2 = item.investFields.security;
      // Unlike the category and action engines, this one reports a transition on the very first
      // row when that row has a security.
      if (s1==null) {
        // if one is blank, report transition if the other isn't
        return (s2!=null);
      } else if (s2==null) {
        // one is blank, but not both
        return true;
      }
      // report transition if the names are different
      int result = s1.getCurrencyType().getName().compareTo(s2.getCurrencyType().getName());
      return (result!=0);
    }

    @Override
    String getSubtotalDescription(String prefix) {
      final Account security = (this._previousTxn==null ? null : this._previousTxn.security);
      return (security==null
        ? this._resources.getStr("report_blank_security")+prefix
        : security.getCurrencyType().getName()+prefix);
    }

    @Override
    boolean setupNextTransition() {
      // reset our subtotals
      this._shareSum = 0L;
      this._feeSum   = 0L;
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      // create a new row item if we don't have one already
      if (this._previousTxn==null) {
        this._previousTxn = new InvestFields();
      }
      // update the values
      this._previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }

  /**
   * Sorts by the full name of the category or fee account, after the blank ones. This must match
   * CategorySubtotalEngine.detectTransition.
   */
  private class CategoryComparator implements Comparator<Txn> {

    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean      _isFeeCategory;
    private final boolean      _useTaxDate;

    private CategoryComparator(boolean isFeeCategory, boolean useTaxDate) {
      this._isFeeCategory = isFeeCategory;
      this._useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {
      this._txn1.setFieldStatus(t1);
      this._txn2.setFieldStatus(t2);
      Account ct1 = (this._isFeeCategory ? this._txn1.feeAcct : this._txn1.category);
      Account ct2 = (this._isFeeCategory ? this._txn2.feeAcct : this._txn2.category);
      if (ct1==null) {
        if (ct2==null) {
          // both are blank
          return AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate);
        }
        else {
          // sort blank accounts in front
          return -1;
        }
      } else if (ct2==null) {
        // sort blank accounts in front
        return 1;
      }
      int result = ct1.getFullAccountName().compareTo(ct2.getFullAccountName());
      return (result==0
              ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate)
              : result);
    }
  }

  /**
   * Holds state information that is used to run subtotals of different types
   */  
  
  protected class CategorySubtotalEngine extends AccountSubtotalEngine {

    private final boolean _isFeeCategory;
    private InvestFields _previousTxn = null;
    private long _feeSum   = 0L;

    CategorySubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources, boolean useFullName, boolean isFeeCategory) {
      super(rpt, currency, dec, resources, useFullName, true);
      this._isFeeCategory = isFeeCategory;
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      // The fee sum is tracked here, and the amount sum is left to the inherited account engine.
      this._feeSum   -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, this._baseCurrency, item.getTxn().getDateInt());
      // now run the super call
      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      // perform the normal subtotal processing
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      // override the fee columns
      Account category = (this._isFeeCategory ? this._previousTxn.feeAcct : this._previousTxn.category);
      if (category==null) {
        // no category, so leave the fee column alone
        return;
      }
      // set the color
      if (this._feeSum<0) {
        subtotalRow.color[8] = 2;
      }
      // set the text
      subtotalRow.labels[8] = this._baseCurrency.formatSemiFancy(this._feeSum, this._dec);
    }

    @Override
    public Account getSubtotalAccount() {
      if (this._previousTxn==null) {
        return null;
      }
      return (this._isFeeCategory
              ? this._previousTxn.feeAcct
              : this._previousTxn.category);
    }

    @Override
    boolean init() {
      this._previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      // this means we haven't even started yet, so don't do anything about this
      if (this._previousTxn==null) {
        // No subtotal before the first row has been recorded.
        return false;
      }
      // otherwise, report a subtotal if these are different
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      Account s1 = (this._isFeeCategory ? this._previousTxn.feeAcct : this._previousTxn.category);
      Account s2 = (this._isFeeCategory ? item.investFields.feeAcct : item.investFields.category);
      if (s1==null) {
        // if one is blank, report transition if the other isn't
        return (s2!=null);
      } else if (s2==null) {
        // one is blank, but not both
        return true;
      }
      // report transition if the names are different
      int result = s1.getFullAccountName().compareTo(s2.getFullAccountName());
      return (result!=0);
    }

    @Override
    String getSubtotalDescription(String prefix) {
      Account category = (this._isFeeCategory ? this._previousTxn.feeAcct : this._previousTxn.category);
      // A blank category uses a resource label that depends on whether fees or categories are
      // grouped. Otherwise it uses the full or short account name, depending on the path setting.
      return (category==null
              ? this._resources.getStr((this._isFeeCategory
                                        ? "report_blank_fee_category"
                                        : "report_blank_category"))+prefix
              : (this._showFullPath
                 ? category.getFullAccountName()+prefix
                 : category.getAccountName()+prefix));
    }

    @Override
    boolean setupNextTransition() {
      // reset our subtotals
      this._feeSum   = 0L;
      // The superclass state is reset too, so the inherited amount subtotal starts over.
      return super.setupNextTransition();
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      // create a new row item if we don't have one already
      if (this._previousTxn==null) {
        this._previousTxn = new InvestFields();
      }
      // update the values
      this._previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }

  /**
   * Orders transactions by the ranking in getActionSortOrder, then by date and check number. The
   * subtraction is safe because ranks are 0 to 12.
   */
  private class ActionComparator implements Comparator<Txn> {

    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean      _useTaxDate;

    private ActionComparator(boolean useTaxDate) {
      _useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {
      this._txn1.setFieldStatus(t1);
      this._txn2.setFieldStatus(t2);
      InvestTxnType a1 = this._txn1.txnType;
      InvestTxnType a2 = this._txn2.txnType;
      int a1Order = InvestTxnReport.getActionSortOrder(a1);
      int a2Order = InvestTxnReport.getActionSortOrder(a2);
      int result = a1Order-a2Order;
      return (result==0
              ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate)
              : result);
    }
  }

  /**
   * Holds state information that is used to run subtotals of different types
   */  
  
  protected class ActionSubtotalEngine extends AbstractSubtotalEngine {

    private InvestFields _previousTxn = null;
    private long _feeSum   = 0L;

    ActionSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      this._feeSum   -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, this._baseCurrency, item.getTxn().getDateInt());
      // now run the super call
      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      // perform the normal subtotal processing
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      // override the fee column
      final Account security = (this._previousTxn==null ? null : this._previousTxn.security);
      // The fee subtotal is only shown when the last row of the group has a security, even though
      // fees are summed for every row.
      if (security==null) { // no security, so leave the fee column alone
        return;
      }
      // set the color
      if (this._feeSum<0) {
        subtotalRow.color[8] = 2;
      }
      // set the text
      subtotalRow.labels[8] = this._baseCurrency.formatSemiFancy(this._feeSum, this._dec);
    }

    @Override
    boolean init() {
      this._previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      // this means we haven't even started yet, so don't do anything about this
      if (this._previousTxn==null) {
        return false;
      }
      // otherwise, report a subtotal if these are different
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      InvestTxnType s1 = this._previousTxn.txnType;
      InvestTxnType s2 = item.investFields.txnType;
      // Grouping uses equality of type. Types that share rank 12 in the sort may still interleave,
      // so each change starts a new subtotal.
      return (s1.equals(s2)==false);
    }

    @Override
    String getSubtotalDescription(String prefix) {
      // This assumes a row has already been seen. _previousTxn is null until setupNextReportRow
      // runs.
      return this._resources.getStr(this._previousTxn.txnType.getResourceKey())+prefix;
    }

    @Override
    boolean setupNextTransition() {
      // reset our subtotals
      this._feeSum   = 0L;
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      // create a new row item if we don't have one already
      if (this._previousTxn==null) {
        this._previousTxn = new InvestFields();
      }
      // update the values
      this._previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }
}
