/*
 * Builds a net worth graph over time. A config panel holds the date range, grouping interval,
 * currency, account selection and a flag to ignore per-account net worth settings. generate()
 * reads those controls and keeps every transaction up to the end date whose account the net worth
 * calculator's filter accepts. It walks them in date order, updating a tree of running balances
 * that mirrors the account hierarchy. At each interval point it sums that tree, converted to the
 * chosen currency, into one time series. setParameters and generate both need the controls that
 * getConfigPanel creates; setParameters builds them itself before applying stored settings.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.NetWorthCalculator;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetWorthGraph extends GraphGenerator {
  private JComboBox currencyChoice = null;
  private AccountSelectList _accountList;
  private CustomDateFormat    shortDateFormat;
  private JCheckBox ignoreAcctNetworthFlagsCheckBox;
  /**
   * Key under which the checkbox state is written by generate and read back by setParameters.
   */
  private final String PARAM_IGNORE_ACCT_NETWORTH_FLAGS = "ignore_account_networth_flags";
  private IntervalChooser intervalChoice;

  /**
   * Uses the net worth calculator's logger, so the debug dump in generate is written only when
   * that logger is enabled.
   */
  private final AppLogger LOG = NetWorthCalculator.LOG;
  
  public String getName() {
    return mdGUI.strings().graph_net_worth;
  }  
  
  /**
   * Only keys present in the settings change a control; absent keys leave the control at its
   * current or default value.
   */
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    // Must run first so that the controls exist, or are rebuilt on reset, before selections are
    // applied to them.
    getConfigPanel(reset);

    //figure out which the right settings to use are
    // -> use defaults if no settings supplied
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    
    dateRanger.loadFromParameters(loadedSettings);
    
    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }

    // A stored currency ID takes precedence over a ticker symbol; an ID or ticker that matches no
    // currency leaves the current selection unchanged.
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }
    else if (loadedSettings.containsKey("currency")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
      CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }
    if (loadedSettings.containsKey("accounts")) {
      // Decodes the account string that generate writes with GraphReportUtil.encodeAcctList.
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts",""), _accountList);
    }

    // A missing key leaves the checkbox unchecked.
    ignoreAcctNetworthFlagsCheckBox.setSelected(loadedSettings.getBoolean(PARAM_IGNORE_ACCT_NETWORTH_FLAGS,false));

  }

  /**
   * Builds the components only on the first call or on reset; a rebuild replaces every control
   * field, so references to the old components stop being used.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || configPanel ==null) {
      setupConfigPanel(reset, true);

      intervalChoice = new IntervalChooser(mdGUI, true, 2);

      CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
      currencyChoice = new JComboBox(currencyModel);
      ignoreAcctNetworthFlagsCheckBox = new JCheckBox(mdGUI.strings().ignore_acct_spec_nw_incl_setting);

      setupAccountSelector();

      int y = 0;

      // addToPanel returns how many rows the date range controls used, so the next rows go below
      // them.
      y += dateRanger.addToPanel(configPanel, 1, y, true);

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"graph_groupby")),      GridC.getc(1, y).label());
      configPanel.add(intervalChoice, GridC.getc(2, y++).field());
      // The currency row is shown only when multi-currency is enabled, but currencyChoice is
      // always created and its model selection is still read by generate.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
        configPanel.add(currencyChoice, GridC.getc(2, y++).field());
      }
      configPanel.add(ignoreAcctNetworthFlagsCheckBox, GridC.getc(2, y++).field());
      _accountList.layoutComponentUI();

      configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());

    }

    return configPanel;
  }


  /**
   * Returns null when no currency is selected or fewer than two interval points remain; otherwise
   * returns a GraphSet carrying the settings that were used.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    
    // Stored under the same keys that setParameters reads, so a saved graph reopens with the same
    // choices.
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
    
    CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
    if (ctype == null) return null;

    config.put("to_curr_id", ctype.getIDString());
    
    boolean ignoreAcctNetworthFlags = ignoreAcctNetworthFlagsCheckBox.isSelected();
    config.put(PARAM_IGNORE_ACCT_NETWORTH_FLAGS, ignoreAcctNetworthFlags);

    String title = strings.graph_net_worth;
    GraphDataSet.resetColors();
    
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    
    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();
    
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    
    shortDateFormat = mdGUI.getPreferences().getShortDateFormatter();
    
    TxnSet allTxns = book.getTransactionSet().getAllTxns();
    // The collection loop below stops at the first transaction after the end date, so it depends
    // on this ordering by date.
    AccountUtil.sortTransactions(allTxns, 0);

    long today = DateUtil.getStrippedDateInt();
    // NORMAL is used when all dates are selected or the range ends after today; a range ending
    // today or earlier uses CURRENT.
    Account.BalanceType netWorthBalanceType = (dateRanger.getAllDatesSelected() || endDate > today) ?
            Account.BalanceType.NORMAL : Account.BalanceType.CURRENT;
    NetWorthCalculator nwCalculator = new NetWorthCalculator(book, ctype);
    nwCalculator.setBalanceType(netWorthBalanceType);
    nwCalculator.setIgnoreAccountSpecificNetWorthFlags(ignoreAcctNetworthFlags);
    AcctFilter nwFilter = nwCalculator.getAccountFilter();

    ArrayList<AbstractTxn> graphTxns = new ArrayList<AbstractTxn>();
    // Transactions before the begin date are kept too, so balances build up from the start of the
    // history rather than from the range start.
    for (Iterator<AbstractTxn> it = allTxns.forwardIterator(); it.hasNext();) {
      AbstractTxn txn = it.next();
      int txnDate = txn.getDateInt();
      if(txnDate > endDate) break;
      Account txnAccount = txn.getAccount();
      if(nwFilter.matches(txnAccount)) {
        graphTxns.add(txn);      
      }
    }
    
    // Take the first transaction as the starting point for all balances
    if(dateRanger.getAllDatesSelected() || (beginDate == new DateRange().getStartDateInt())) {
      // With all dates or the default start date, the range shrinks to the first and last kept
      // transaction dates; with no transactions both become 0. The reduced endDate also caps the
      // later loop and the split and currency dates.
      int maxDate = 0;
      int minDate = 0;
      if (!graphTxns.isEmpty()) {
        minDate = graphTxns.get(0).getDateInt();
        maxDate = graphTxns.get(graphTxns.size() - 1).getDateInt();
      }
      
      // Set the range to only capture transactions we've got..
      beginDate = minDate;
      endDate = maxDate;
    }

    // Get our grouping interval and collect the intervals to graph
    TimeInterval interval = intervalChoice.getSelectedInterval();
    int firstInterval = getIntervalStart(beginDate, interval);
    int intervalEnd = getIntervalEnd(endDate, interval);
    int numIntervals = getNumIntervals(firstInterval, intervalEnd, interval);
    // Start of the interval that follows the one containing the end date; it becomes the last
    // point kept.
    int endingBalanceIntervalStart = getIntervalStart(DateUtil.incrementDate(intervalEnd, 0, 0, 1), interval);

    // Keep only the interval points up to the start of the interval following the end date
    ArrayList<Integer> tmpIntervals = new ArrayList<Integer>();
    // Interval points later than that following-interval start are dropped.
    Arrays.stream(getIntervalPoints(numIntervals, firstInterval, interval)).forEach(item -> {
      if(item <= endingBalanceIntervalStart) {
        tmpIntervals.add(item);
      }
    });
    int[] intervals = tmpIntervals.stream().mapToInt(i -> i).toArray();
    numIntervals = intervals.length;

    // Return null if there are fewer than two intervals
    if(intervals.length < 2) return null;
    
    // Setup a table with our Accounts and a structure containing their
    // amounts over the time period we're interested in
  
    long totals[] = new long[numIntervals];
    // Only accounts that are selected (or the root) and pass the net worth filter get an entry;
    // transactions on any other account are skipped below.
    HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();
    AmountObj rootAmt = getAccountStructure(book.getRootAccount(), accountFilter, acctTable, ignoreAcctNetworthFlags, netWorthBalanceType, nwFilter);

    // OK.. now we've got an account table and the totals to work off.. iterate across the transactions
    // and update the account amounts as we go.. then calculate the totals after each interval
  
    int currInterval = 0;
    // Before a transaction is applied, each point strictly earlier than its date is recorded. A
    // transaction dated exactly on a point is therefore included in that point. With points Jan 1
    // and Feb 1, a Jan 15 transaction first records totals[0] for Jan 1 and is then applied toward
    // Feb 1.
    for (AbstractTxn txn : graphTxns) {
      int txnDate = txn.getDateInt();
      if (txnDate > endDate) break;
      
      // Add a datapoint to our totals at each interval we've passed into the array
      while(currInterval < numIntervals && txnDate > intervals[currInterval]) {
        totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval++], endDate);
      }
      
      // Reached only when a transaction is later than the last kept point; the loop logs it and
      // stops adding transactions.
      if(currInterval >= numIntervals) {
          // TBD: If we get here, has the report made a logicl error?  Is the net worth for
          //      this interval forever wrong?
          AppDebug.ALL.log("NetworthGraph - logic error.. found txn dated: "+shortDateFormat.format(txnDate)+
                           " (end date: "+shortDateFormat.format(endDate)+") but currInterval: "+currInterval+
                           " >= numIntervals: "+numIntervals);
          break;
      }

      // Now, add the transaction into the running total for later calculations
      AmountObj amtObj = acctTable.get(txn.getAccount());
      if(amtObj == null) continue; // couldn't find its account, skip.. 
      // The balance is stated as of the next pending point, which is where this transaction first
      // counts.
      amtObj.applyTxn(txn, intervals[currInterval], endDate);
    }
    
    // add totals for remaining intervals..caused by reaching the end of the txn list
    while(currInterval < numIntervals) totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval++], endDate);
  
      // Now, go across the list of summary amounts and see that we:
      //  a) summarize the min, max and average amounts
      //  b) set up the DateSeries object with the set of datapoints we found
      //     along the way
    long minBalance = totals[0];
    // Min, max and average are taken over all points, including the ones filled after the
    // transactions ran out.
    long maxBalance = totals[0];
    long totalBal = 0;
    for (int i = 0; i < numIntervals; i++) {
      long tmpVal = totals[i];
      totalBal += tmpVal;
      if (tmpVal < minBalance)
        minBalance = tmpVal;
      if (tmpVal > maxBalance)
        maxBalance = tmpVal;
    }
 
    // Set up the labels
    String minBalStr = mdGUI.strings().graph_min + " " + ctype.formatSemiFancy(minBalance, dec);
    String maxBalStr = mdGUI.strings().graph_max + " " + ctype.formatSemiFancy(maxBalance, dec);
    // Integer division truncates the average; numIntervals is at least two here, so it is never
    // zero.
    String avgBalStr = mdGUI.strings().graph_avg + " " + ctype.formatSemiFancy(totalBal/numIntervals, dec);
        
    // Generate our data set
    GraphSet graphData = new GraphSet(title);
    // A single series whose legend lines show the min, max and average balances.
    graphData.addTimeSeries(mdGUI.strings().graph_net_worth, new String[] {minBalStr, maxBalStr, avgBalStr}, ctype, null);
    for (int j = 0; j < numIntervals; j++) {
      graphData.addTimeData(getIntervalObj(interval, intervals[j]), totals[j]);
    }

    // The string is built only when logging is enabled, to avoid the formatting work otherwise.
    if(LOG.isEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("\nNetworthGraph (debugging):\n");
      sb.append("--------------------------\n");
      sb.append("Option: "+dateRanger.getSelectedOption()+
                " (date range: "+shortDateFormat.format(beginDate)+
                " - "+shortDateFormat.format(endDate)+"\n");
      sb.append("firstInt: "+shortDateFormat.format(firstInterval)+
                " endInt: "+shortDateFormat.format(intervalEnd)+
                " numInts: "+numIntervals+"\n");
      sb.append("Interval based NetWorth: "+ctype.format(totals[numIntervals-1], dec)+"\n");
      sb.append(" ---- calculated interval data:\n");
      sb.append("interval type: '"+interval+"' first: "+shortDateFormat.format(intervals[0])+
                    " last: "+shortDateFormat.format(intervals[intervals.length-1])+"\n");
      for(int iter=0; iter<numIntervals; iter++)
        sb.append("   interval: "+shortDateFormat.format(intervals[iter])+" amount:"+
                  ctype.format(totals[iter], '.')+"\n");
      sb.append("---\n");
      LOG.log(sb.toString());
    }
      
    // When editing the default graph, the settings just used become the new defaults.
    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }
    // Stores the parameters on a memorized copy of the report spec, which then replaces the
    // current spec.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;
  }
  

  /**
   * Releases the account list along with the rest of the generator.
   */
  public void goneAway() {
    super.goneAway();
    _accountList.cleanUp();       
  }
  
  /**
   * Handles setup of the account filter, involving sub-account relationships
   */
  private void setupAccountSelector() {
    // Offers only asset, bank, credit card, investment, liability, loan and security accounts, and
    // leaves out those matched by the inactive accounts filter.
    AccountFilter accountFilter = new AccountFilter("all_accounts");

    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);
    
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    // Selecting a parent account also selects its children.
    _accountList.setAutoSelectChildAccounts(true);
  }

  /**
   * Recursively totals a node and all its descendants as of a point. A node's own amount counts
   * only when its dateOfAmt is on or before the point. It is adjusted for splits from dateOfAmt to
   * the earlier of the point and the end date, then converted to the target currency as of that
   * same date. Children are still summed when the parent's amount is excluded. For example, a node
   * whose 100 is dated Feb 10 adds nothing at a Feb 1 point.
   */
  private long addAmounts(AmountObj amtObj, CurrencyType curr, int date, int maxEndDate) {
    long amt = 0;
    if(amtObj.dateOfAmt <= date) {
      amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, Math.min(date,maxEndDate));
      amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, Math.min(date, maxEndDate));
    }
    for(int i = amtObj.subAmts.size()-1; i>=0; i--) {
      amt += addAmounts(amtObj.subAmts.get(i), curr, date, maxEndDate);
    }
    return amt;
  }

  /**
   * Every account gets a node, so the tree always matches the full hierarchy and totals roll up
   * through accounts that are not selected.
   */
  private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter, HashMap<Account,AmountObj> acctTable, boolean ignoreAcctNetworthFlags, Account.BalanceType netWorthBalanceType, AcctFilter nwFilter) {
    AmountObj amtObj = new AmountObj(acct);

    if((accountFilter.filter(acct) ||
            acct.getAccountType() == Account.AccountType.ROOT) && nwFilter.matches(acct)) {
      acctTable.put(acct,amtObj);
    }

    for(Account subAcct : acct.getSubAccounts()) {
      AmountObj subAmtObj = getAccountStructure(subAcct, accountFilter, acctTable, ignoreAcctNetworthFlags, netWorthBalanceType, nwFilter);
      // A sub-account that is not selected or fails the net worth filter keeps its node but loses
      // its start balance. Such an account has no table entry, so its transactions never reach it
      // and it contributes 0.
      if(!accountFilter.filter(subAcct) || !nwFilter.matches(subAcct)) subAmtObj.amt = 0;
      amtObj.addSubAmt(subAmtObj);
    }

    return amtObj;
  }

  /** Running balance of an account together with the amounts of its sub-accounts */
  private class AmountObj {
    Account acct;
    /**
     * Running balance in the account's own currency, valid as of dateOfAmt.
     */
    long amt = 0;
    int dateOfAmt = 0;
  
    ArrayList<AmountObj> subAmts = new ArrayList<AmountObj>();
    CurrencyType curr;
  
    AmountObj(Account acct) {
      this.acct = acct;
      curr = acct.getCurrencyType();
      amt = acct.getStartBalance();
      // A non-zero start balance is dated at the account's creation date, so it is not counted at
      // earlier points. A zero start balance gets date 0, so any point counts it.
      dateOfAmt = (amt != 0 ? acct.getCreationDateInt() : 0);
    }
  
    /**
     * First brings the stored balance forward to the as-of point by adjusting it for splits from
     * dateOfAmt. Then it adds the transaction value, adjusted for splits from the transaction
     * date. Afterwards the balance is stated as of asOfDate, so addAmounts counts it from that
     * point on.
     */
    void applyTxn(AbstractTxn txn, int asOfDate, int maxEndDate) {      
      if (dateOfAmt != asOfDate) {
        amt = curr.adjustValueForSplitsInt(dateOfAmt, amt, Math.min(asOfDate, maxEndDate));
        // A non-zero balance dated after the point it is being applied to is only logged;
        // processing continues with the adjusted amount.
        if (dateOfAmt > asOfDate && (amt != 0)) {
            AppDebug.ALL.log("NetworthGraph >> Warning - Account: '"+acct+"' start date: "+
                             shortDateFormat.format(dateOfAmt)+
                             " appears to be later than asof date: "+
                             shortDateFormat.format(asOfDate)+
                             " (transaction dated: "+shortDateFormat.format(txn.getDateInt())+
                             " txnAmount: "+txn.getAccount().getCurrencyType().formatFancy(txn.getValue(),'.')+") "+
                             "(amount: "+curr.formatFancy(amt,'.')+")!");
        }
      }

      amt += curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue(), Math.min(asOfDate, maxEndDate));
      dateOfAmt = asOfDate; 
    }

    void addSubAmt(AmountObj amtObj) {
      subAmts.add(amtObj);
    }
  }
}
