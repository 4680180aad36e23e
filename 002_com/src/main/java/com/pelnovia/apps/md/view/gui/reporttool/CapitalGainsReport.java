/*
 * Builds a landscape capital gains report over a date range for the investment and security
 * accounts picked in the configuration panel. getConfigPanel creates the checkboxes and account
 * list that setParameters and generate later read, so it has to run before either (setParameters
 * calls it itself). generate gathers security transactions, optionally adds one synthesized
 * unrealized sale per selected security as of the range end, and sorts them by investment account,
 * security and date. It then walks the sales, inserting header and total rows as groups change and
 * computing cost basis against a per-security buy list. Security totals roll into a grand total
 * through a chained TotalValues.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AvailableSharesTracker;
import com.zaltaria.pelnovia.model.CapitalGainBuy;
import com.zaltaria.pelnovia.model.CapitalGainResult;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Reports on the capital gains situation of different securities */
public class CapitalGainsReport extends ReportGenerator {
  
  /**
   * Description that tags synthesized unrealized sales, so the comparator can sort them last on
   * their date and the row can take the unrealized action label.
   */
  private static final String UNREALIZED_MARKER = "|^Unreal^|";

  private AccountSelectList _accountList;
  
  /**
   * Stays null until getConfigPanel builds the checkbox; generate and setParameters dereference
   * both checkboxes without checks.
   */
  private JCheckBox _unrealizedCheckbox = null;
  private JCheckBox _extraInfoCheckbox = null;
  
  /**
   * Shared across rows: every addSaleTxnRowCapGain call overwrites its state from the current
   * parent transaction before reading txnType.
   */
  private final InvestFields fields = new InvestFields();  // reusable fields instance

  public String getName() {
    return mdGUI.getStr("report_capital_gains");
  }
  
  /**  The custom configuration panel. */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Returns the cached panel unless a reset is asked for.
    if(!reset&&_configPanel!=null) {
      return _configPanel;
    }
    setupConfigPanel(reset);
    // A rebuild makes new unchecked boxes and a new account list, so earlier UI selections are
    // dropped.
    _unrealizedCheckbox = new JCheckBox(mdGUI.getStr("show_unrealized"), false);
    _extraInfoCheckbox = new JCheckBox(mdGUI.getStr("show_average_doublecat"), false);
    setupAccountSelector();
    // Row counter: labels go in column 0 and fields in column 1, and each y++ moves on to the next
    // grid row.
    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(1, y++).field());
    _configPanel.add(_unrealizedCheckbox, GridC.getc(1, y++).field());
    _configPanel.add(_extraInfoCheckbox, GridC.getc(1, y++).field());
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")),
                      GridC.getc(0, y).label());
    _accountList.layoutComponentUI();
    // Weights of 1.0 with fill both let the account list take up whatever space the panel has
    // left.
    _configPanel.add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f,1.0f).fillboth());
    return _configPanel;
  }

  public boolean isDefaultLandscape() {
    return true;
  }
  
  /**
   * The parameters passed in may have the following settings:
   * show_unrealized = true/[false]
   * show_extra = true/[false]
   * accounts = list of accts to include
   *
   * Without "accounts", the account numbers under the keys
   * "inv_acct" and "security" set the initial selected accts
   */
  public void setParameters(SyncRecord parameters) {

    // The panel must exist before the checkboxes and account list below are touched, so
    // getConfigPanel runs first.
    boolean reset = checkForResetSignal(parameters);
    getConfigPanel(reset);
    parameters = checkForDefaultSettings(parameters, reset);
    _dateRanger.loadFromParameters(parameters);

    // display the current parameter settings in the UI
    _unrealizedCheckbox.setSelected(parameters.getBoolean("show_unrealized", false));
    _extraInfoCheckbox.setSelected(parameters.getBoolean("show_extra", false));
    
    // An explicit "accounts" list wins outright; inv_acct and security are then ignored.
    if(parameters.containsKey("accounts")) {
      GraphReportUtil.selectIndices(this.book, parameters.getStr("accounts", ""), _accountList);
    } else {
      // prior default configuration of account list
      AccountFilter accountFilter = _accountList.getAccountFilter();
      // The default starts with every investment and security account included, and inv_acct and
      // security narrow it below.
      accountFilter.includeAllOfType(AccountType.INVESTMENT);
      accountFilter.includeAllOfType(AccountType.SECURITY);

      if (parameters.containsKey("inv_acct")) {
        int acctNum = parameters.getInt("inv_acct", -1);
        Account acct = book.getAccountByNum(acctNum);
        // A number that resolves to a non-investment account is treated like a missing one, so the
        // filter keeps all accounts.
        if (acct!=null && acct.getAccountType()!=AccountType.INVESTMENT) {
          acct = null;
        }
        if (acct!=null) {
          // Clears the all-accounts default, then includes the investment account and its direct
          // security subaccounts, one level deep only.
          accountFilter.reset();
          accountFilter.include(acct);
          for (int subIdx=0; subIdx<acct.getSubAccountCount(); subIdx++) {
            Account subAcct = acct.getSubAccount(subIdx);
            if (subAcct.getAccountType()==AccountType.SECURITY) {
              accountFilter.include(subAcct);
            }
          }
        }
      }
      // Runs after inv_acct, so with both keys set the investment account stays included and S,
      // the given security, becomes the only security included.
      if (parameters.containsKey("security")) {
        Account sec = book.getAccountByNum(parameters.getInt("security", -1));
        if (sec!=null) {
          accountFilter.excludeAllOfType(AccountType.SECURITY);
          accountFilter.include(sec);
        }
      }
      // The changed filter is set back on the list so the selection shows it.
      _accountList.setAccountFilter(accountFilter);
    }
  }

  private void setupAccountSelector() {
    // Limits the selector to investment and security accounts. The full list is built from the
    // book with this filter and then linked back to it.
    AccountFilter accountFilter = new AccountFilter("all_securities");
      accountFilter.addAllowedType(AccountType.INVESTMENT);
      accountFilter.addAllowedType(AccountType.SECURITY);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    this._accountList = new AccountSelectList(mdGUI);
    this._accountList.setAccountFilter(accountFilter);
    this._accountList.setAutoSelectChildAccounts(true);
  }

  /** Generates the actual report output in Swing components */
  public Object generate() {
    // Collects the settings used for this run; storeReportSettings saves them at the end.
    SyncRecord config = new SyncRecord();
    // set up the record class
    Report rpt = new Report(new String[]{
      mdGUI.getStr("table_column_account"), mdGUI.getStr("sec"),
      mdGUI.getStr("table_column_action"), mdGUI.getStr("table_column_date"),
      mdGUI.getStr("table_column_shares"),
      mdGUI.getStr("table_column_cost_basis"),
      mdGUI.getStr("table_column_sale_curr_value"),
      mdGUI.getStr("table_column_gains"), ""
    });
    // Nine columns: account, security, action, date, shares, cost basis, sale or current value,
    // gains, and an unlabelled notes column that holds cost-basis messages.
    rpt.setColumnWeight(0, 10);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 5);
    rpt.setColumnWeight(3, 5);
    rpt.setColumnWeight(4, 5);
    rpt.setColumnWeight(5, 5);
    rpt.setColumnWeight(6, 5);
    rpt.setColumnWeight(7, 5);
    rpt.setColumnWeight(8, 10);
    setColumnWeightsFromWidths(rpt);
    boolean showUnrealized = this._unrealizedCheckbox.isSelected();
    config.put("show_unrealized", showUnrealized);
    boolean showExtraCostInfo = this._extraInfoCheckbox.isSelected(); 
    config.put("show_extra", showExtraCostInfo);
    AccountFilter accountFilter = this._accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
    
    loadSettingsFromPreferences();  
    // get the selected date range
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    // build a sorted list of security txns for the selected acct filter
    List<AbstractTxn> txns = buildTransactionList(accountFilter, showUnrealized,
        dateRange.getEndDateInt());
    // iterate through the txns
    Account lastAcct = null;
    Account lastSec = null;
    TotalValues acctTotal = null;
    TotalValues secTotal = null;
    // Grand total in the book's base currency. Only the security totals chained to it ever add to
    // it.
    TotalValues total = new TotalValues(UiUtil.getLabelText(mdGUI, "total"),
                                        book.getCurrencies().getBaseType(), 0, null);
    // buyTxns holds the lots of the security now being reported. previousSales collects sales
    // dated before the range until the next security group applies them.
    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    List<SplitTxn> previousSales = new ArrayList<SplitTxn>();
    for (AbstractTxn txn : txns) {
      // Only negative values, shares leaving a security, are treated as sales.
      if (txn.getValue()>=0) {
        continue;  // only interested in withdrawals
      }
      Account invstAcct = txn.getParentTxn().getAccount();
      if (invstAcct==null) {
        continue;  // skip txns without a parent account
      }
      if (txn.getAccount().getAccountType()!=AccountType.SECURITY) {
        continue;
      }
      Account secAcct = txn.getAccount();
      if (!(txn instanceof SplitTxn)){
        System.err.println("Error:  encountered ParentTxn in security: "+txn);
        continue;
      }
      SplitTxn saleTxn = (SplitTxn) txn;
      int dateOfSale = saleTxn.getDateInt();
      // Sales after the range are dropped. Earlier ones are kept because they still consume lots
      // from the buy list.
      if (!dateRange.containsInt(dateOfSale)) {
        if (dateOfSale < dateRange.getStartDateInt()) {
          previousSales.add(saleTxn);
        }
        continue;
      }
      int totalRow = -1;
      boolean needAcctTotal = false;
      boolean buildNewBuyMap = false;
      // totalRow is the index where the new group's header goes, so the previous group's totals
      // are inserted just above it. Example: with rows 0–9 a new account puts its headers at 10
      // and 11. Then the account total and a blank row are inserted at 10, and the security total
      // at 10 again, giving security total, account total, blank, new headers.
      if (invstAcct!=lastAcct) {
        totalRow = rpt.getRowCount();
        addAccountRow(rpt, invstAcct);
        addSecurityRow(rpt, secAcct);
        buildNewBuyMap = true;
        needAcctTotal = true;
      } else if (!secAcct.equals(lastSec)) {
        totalRow = rpt.getRowCount();
        addSecurityRow(rpt, secAcct);
        buildNewBuyMap = true;
      }
      if (buildNewBuyMap) {
        // The buy list is rebuilt from the security account for each new group. Matching earlier
        // sales are then applied to it in date order.
        buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
        // apply sales before the date range to this security's buy list
        for (SplitTxn prevSaleTxn : previousSales) {
          if (secAcct.equals(prevSaleTxn.getAccount())) {
            // The return value is ignored; the call matters only through its effect on buyTxns.
            InvestUtil.getCostBasisCapGain(secAcct, buyTxns, prevSaleTxn);
          }
        }
        // Cleared on each rebuild, so only sales gathered since the previous group are applied.
        previousSales.clear();
        
      }
      // On the first sale both totals are still null, and the insert methods return without adding
      // rows.
      if (totalRow>=0) {
        if (needAcctTotal) {
          addAcctTotalRow(rpt, totalRow, acctTotal);
          acctTotal = null;
        }
        addSecurityTotalRow(rpt, totalRow, secTotal);
        secTotal = null;
      }
      if (acctTotal==null) {
        acctTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total")+invstAcct.getAccountName(),
                                    invstAcct.getCurrencyType(), 0, invstAcct);
      }
      if (secTotal==null) {
        // Security totals are kept in the investment account's currency and chain into the grand
        // total. Account totals are not chained, so each gain reaches the grand total only once.
        secTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total")+secAcct.getAccountName(),
                                    invstAcct.getCurrencyType(), 0, secAcct);
        secTotal.chainedVal = total;
      }
      addSaleTxnRowCapGain(rpt, secAcct, buyTxns, saleTxn, secTotal, acctTotal, showExtraCostInfo);
      lastAcct = invstAcct;
      lastSec = secAcct;
    }
    // The last group's totals have no following header to sit above, so they are appended at the
    // end, security total first.
    if (secTotal!=null) {
      addSecurityTotalRow(rpt, rpt.getRowCount(), secTotal);
    }
    if (acctTotal!=null) {
      addAcctTotalRow(rpt, rpt.getRowCount(), acctTotal);
    }
    // An empty report shows a message unless dialogs are suppressed, and returns null with no
    // settings stored.
    if (rpt.getRowCount()<=0) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    addTotalRow(rpt, total);
    
    // store the report settings
    storeReportSettings(config, rpt);
    
    return rpt;
    
  }
  
  /** 
   * Provides a sorted list of security transactions for reporting, filtered by the selected
   * accounts.  If showUnrealized is set, unrealizedAsOfDate is the "as of" date used for
   * generating unrealized gains/losses
   */
  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter,
                                                 boolean showUnrealized,
                                                 int unrealizedAsOfDate) {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
    TransactionSet txnSet = book.getTransactionSet();
    // Holds the transaction set's lock while iterating its transactions.
    synchronized(txnSet) {
      for(AbstractTxn txn:txnSet.iterableTxns()) {
        // Keeps only transactions in security accounts that the selected filter accepts.
        if(txn.getAccount().getAccountType()!=AccountType.SECURITY) continue;
        if(!accountFilter.filter(txn.getAccount())) continue;  // acct list
        // OK, it passes the filter
        txns.add(txn);
      }
    }
    // Adds one synthesized sale per selected security account, valued as of the given date.
    if(showUnrealized) {
      java.util.List<Account> selectedAccounts = accountFilter.buildIncludedAccountList(book);
      for(Account account:selectedAccounts) {
        if(account.getAccountType()!=AccountType.SECURITY) continue;
        Account secAcct = (Account)account;
        SplitTxn saleTxn;
        // two types of unrealized gains: one for accts using "average cost" and one for lots
        if(account.getUsesAverageCost()) {
          boolean outOfDateAsZero = true;
          long shares = AccountUtil.getBalanceAsOfDate
                          (book, account, unrealizedAsOfDate, outOfDateAsZero);
          saleTxn = InvestUtil.generateUnrealizedSaleTxn(account, shares, unrealizedAsOfDate);
        } else {
          Hashtable<String, AvailableSharesTracker> lotsRemaining =
            InvestUtil.getRemainingLots(book, account, unrealizedAsOfDate);
          saleTxn = InvestUtil.generateUnrealizedSaleTxn
                                  (account, lotsRemaining, unrealizedAsOfDate);
        }
        txns.add(saleTxn);
      }
    }
    // Sorting groups transactions by investment account and security, which generate relies on to
    // detect group changes.
    Comparator<AbstractTxn> comparator = new TxnSortComparator();
    Collections.sort(txns, comparator);
    return txns;
  }
  
  private byte[] getDefaultAlignment() {
    // Returns a new nine-entry array on each call, so callers can change one column's alignment
    // without touching other rows.
    return new byte[] {1, 1, 4,
        4, 2, 
        2, 2, 2,
        1, };
  }
  
  private void addTotalRow(Report rpt, TotalValues total) {
    if (total==null) { return; }
    RecordRow row = new RecordRow();
    // Total markers for the grand total row, one per column. The label sits in column 0 and the
    // gains total in column 7, followed by a blank row.
    row.total = new byte[] {1, 1, 1,
                            1, 1,
                            1, 1, 1,
                            0};
    row.labels = new String[] {total.label, null, null, null, null, null, null, 
                               total.getFormattedValue(), null};
    row.align = getDefaultAlignment();
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }
  
  private void addAcctTotalRow(Report rpt, int rowIdx, TotalValues total) {
    if (total==null) { return; }
    RecordRow row = new RecordRow();
    // Account total row, labelled in column 1. It is inserted at rowIdx with a blank row right
    // after it, shifting later rows down by two.
    row.total = new byte[] {0, 1, 1,
                            1, 1,
                            1, 1, 1,
                            0};
    row.labels = new String[] {null, total.label, null, null, null, null, null, 
                               total.getFormattedValue(), null};
    row.align = getDefaultAlignment();
    row.reference = total.account;
    rpt.insertRow(row, rowIdx);
    rpt.insertRow(RecordRow.BLANK_ROW, rowIdx+1);
  }
  
  private void addSecurityTotalRow(Report rpt, int rowIdx, TotalValues total) {
    if (total==null) { return; }
    RecordRow row = new RecordRow();
    // Security total row, labelled in column 2 with that column's alignment overridden. It is
    // inserted without a blank row.
    row.total = new byte[] {0, 0, 1,
                            1, 1, 
                            1, 1, 1,
                            0};
    row.labels = new String[] {null, null, total.label, null, null, null, null, 
                               total.getFormattedValue(), null};
    row.align = getDefaultAlignment();
    row.align[2] = 1;
    row.reference = total.account;
    rpt.insertRow(row, rowIdx);
  }
  
  
  private void addSaleTxnRowCapGain(Report rpt, Account secAcct, 
                                    List<CapitalGainBuy> buyTxns,
                                    SplitTxn saleTxn, 
                                    TotalValues secTotal, TotalValues acctTotal, 
                                    boolean showExtraCostInfo) {
    // Loads the parent transaction into the shared fields so txnType describes this sale.
    fields.setFieldStatus(saleTxn.getParentTxn());
    String action = mdGUI.getStr(fields.txnType.getResourceKey());
    if(UNREALIZED_MARKER.equals(saleTxn.getDescription())) {
      action = mdGUI.getStr("invst_txntype_unreal");
    }
    // Values are in the investment account's currency, and each total converts them at the sale
    // date.
    CurrencyType curr = saleTxn.getParentTxn().getAccount().getCurrencyType();
    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
    long saleValue = saleTxn.getParentAmount();
    // Gain is the proceeds minus basis: a 1500.00 sale against a 1000.00 basis gives 500.00.
    long gains = saleValue-costBasis.getBasis();
    // add to totals... convert in case of inter-currency transfers
    secTotal.addToTotal(gains, curr, saleTxn.getDateInt());
    acctTotal.addToTotal(gains, curr, saleTxn.getDateInt());
    // add the sale row plus any long-term and short-term rows
    addCostBasisRows(rpt, secAcct, saleTxn, action, costBasis, gains, showExtraCostInfo);
  }
  
  /**
   * Appends the sale row, then a long-term and a short-term row only when that part's basis is
   * non-zero. Returns the number of rows added, 1 to 3.
   */
  private int addCostBasisRows(Report rpt, Account secAcct, SplitTxn stxn, String action, 
                               CapitalGainResult costBasis, long gains,  
                               boolean showExtraCostInfo) {
    int rowsAdded = 0;
    CurrencyType curr = stxn.getParentTxn().getAccount().getCurrencyType();
    CurrencyType secCurr = secAcct.getCurrencyType();
    long saleValue = stxn.getParentAmount();
    long shares = Math.abs(stxn.getValue());
    // sale price per share
    double salePrice = curr.getDoubleValue(saleValue)/(double)secCurr.getDoubleValue(shares);
    // top row
    String notes = null;
    // A cost-basis error message takes the notes column ahead of the available-shares text. That
    // text appears only for average-cost securities with extra info checked and some shares
    // available.
    if (costBasis.getErrorMessageKey()!=null) {
      notes = mdGUI.getStr(costBasis.getErrorMessageKey());
    } else if (showExtraCostInfo && secAcct.getUsesAverageCost()
        && (costBasis.getLongTermAvailableShares()!=0
        || costBasis.getShortTermAvailableShares()!=0)) {
        String format = mdGUI.getStr("shares_available_fmt");
        notes = String.format(format,
            secCurr.formatSemiFancy(costBasis.getLongTermAvailableShares(), _dec),
            secCurr.formatSemiFancy(costBasis.getShortTermAvailableShares(), _dec));
        
    }
    RecordRow row = new RecordRow();
    row.labels = new String[] {null, null, action, _dateFormat.format(stxn.getDateInt()),
                               secCurr.formatSemiFancy(shares, _dec),
                               curr.formatSemiFancy(costBasis.getBasis(), _dec),
                               curr.formatSemiFancy(saleValue, _dec),
                               curr.formatSemiFancy(gains, _dec), 
                               notes};
    row.align = getDefaultAlignment();
    row.reference = stxn;
    rpt.addRow(row); rowsAdded++;

    // long-term capital gains
    if(costBasis.getLongTermBasis() != 0) {
      // Long-term proceeds are long-term shares times the per-share price: 6 shares at 150.00 give
      // 900.00, and a 500.00 basis leaves 400.00. The top row has already used the whole-sale
      // gains value before it is reused here.
      long sale = CurrencyUtil.convertValue(costBasis.getLongTermShares(), secCurr, curr,
                                            salePrice);
      gains = sale - costBasis.getLongTermBasis();
      row = new RecordRow();
      row.labels = new String[] {null, null, mdGUI.getStr("sell_long_term"),
                                 _dateFormat.format(stxn.getDateInt()),
                                 secCurr.formatSemiFancy(costBasis.getLongTermShares(), _dec),
                                 curr.formatSemiFancy(costBasis.getLongTermBasis(), _dec),
                                 curr.formatSemiFancy(sale, _dec),
                                 curr.formatSemiFancy(gains, _dec), null};
      row.align = getDefaultAlignment();
      row.align[2] = 2;
      row.reference = stxn;
      rpt.addRow(row); rowsAdded++;
    }
    // short-term
    if(costBasis.getShortTermBasis()!=0) {
      long sale = CurrencyUtil.convertValue(costBasis.getShortTermShares(), secCurr, curr,
                                            salePrice);
      gains = sale-costBasis.getShortTermBasis();
      row = new RecordRow();
      row.labels = new String[] {null, null, mdGUI.getStr("sell_short_term"),
                                 _dateFormat.format(stxn.getDateInt()),
                                 secCurr.formatSemiFancy(costBasis.getShortTermShares(), _dec),
                                 curr.formatSemiFancy(costBasis.getShortTermBasis(), _dec),
                                 curr.formatSemiFancy(sale, _dec),
                                 curr.formatSemiFancy(gains, _dec), null};
      row.align = getDefaultAlignment();
      row.align[2] = 2;
      row.reference = stxn;
      rpt.addRow(row); rowsAdded++;
    }
    return rowsAdded;
  }
  
  /** 
   * Adds an account header row
   * 
   */
  private void addAccountRow(Report rpt, Account acct) {
    // Header row with just the account name in the first column.
    RecordRow row = new RecordRow();
    row.labels = new String[] { acct.getAccountName() };
    row.style = new byte[] { 2 };
    row.reference = acct;
    rpt.addRow(row);
  }
  
  /** Records the running total for a set of sale transactions */
  private class TotalValues {
    final String label;
    final Account account;
    long total = 0;
    final CurrencyType curr;
    TotalValues chainedVal = null;
    TotalValues(String label, CurrencyType curr, long val, Account account) {
      this.label = label; this.account = account; total = val;
      this.curr = curr;
    }
    void addToTotal(long amount, CurrencyType curr, int date) {
      // Converts from the source currency at the given date. The chained total gets the original
      // amount and currency, so it converts once from the source and not from this total's
      // currency.
      total += CurrencyUtil.convertValue(amount, curr, this.curr, date);
      if (chainedVal!=null) {
        chainedVal.addToTotal(amount, curr, date);
      }
    }
    public String getFormattedValue() {
      return this.curr.formatFancy(this.total, _dec);
    }
  }
  
  /**
   * Adds an security header row
   */
  private void addSecurityRow(Report rpt, Account sec) {
    // Header row with column 0 blank and the security name in column 1.
    RecordRow row = new RecordRow();
    row.labels = new String[] { "", sec.getAccountName() };
    row.style = new byte[] { 1, 2 };
    row.reference = sec;
    rpt.addRow(row);
  }
  
  static class TxnSortComparator implements Comparator<AbstractTxn> {
    @Override
    public int compare(AbstractTxn t1, AbstractTxn t2) {
      // Sort order: investment account, then the security's currency type, then date. On the same
      // date unrealized sales come last, then values are compared.
      Account p1 = t1.getParentTxn().getAccount();
      Account p2 = t2.getParentTxn().getAccount();
      int cmp = p1.compareToAccount(p2);
      if (cmp!=0) { return cmp; }
      CurrencyType c1 = t1.getAccount().getCurrencyType();
      CurrencyType c2 = t2.getAccount().getCurrencyType();
      cmp = c1.compareToCurrency(c2);
      if (cmp!=0) { return cmp; }
      // same account and security...sort by date
      cmp = t1.getDateInt() - t2.getDateInt();
      if (cmp!=0) {
        return cmp;
      }
      // unrealized always sort last
      if (UNREALIZED_MARKER.equals(t1.getDescription())) {
        return 1;
      }
      if (UNREALIZED_MARKER.equals(t2.getDescription())) {
        return -1;
      }

      // then sort positive first, by value
      long v1 = t1.getValue();
      long v2 = t2.getValue();
      // Same sign: ascending by value, so -80 comes before -20.
      if ((v1<0&&v2<0) || (v1>=0&&v2>=0)) {
        long diff = t1.getValue()-t2.getValue();
        if (diff<0) {
          return -1;
        } else if (diff>0) {
          return 1;
        } else {
          return 0;
        }
      }
      // Mixed signs: the non-negative value comes first, so +100 sorts ahead of -50 on the same
      // date.
      if (v1<0&&v2>=0) {
        return 1;
      } else if (v1>=0&&v2<0) {
        return -1;
      }
      return 0;
    }
  }
  
}
