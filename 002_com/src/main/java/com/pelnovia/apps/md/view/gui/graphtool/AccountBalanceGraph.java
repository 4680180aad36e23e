package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AccountBalanceGraph extends GraphGenerator {

  private AccountSelector accountChoice = null;
  private IntervalChooser intervalChoice;
  private JCheckBox includeSubAccountsCheckbox;

  @Override
  public String getName() { return mdGUI.getStr("graph_account_balance"); }

  @Override
  public void setParameters(final SyncRecord settings) {
    // see if we need to reload panel (false on initial load, true after context reset)
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    // confirm everything we have loaded is fine
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    // load the date range
    _dateRanger.loadFromParameters(loadedSettings);
    // load the interval to group by
    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getString("group_by", ""));
    }
    // A missing setting unchecks the box, so subaccounts are off by default.
    this.includeSubAccountsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
    // get the account from the settings
    if (loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getString("account", "");
      accountChoice.setSelectedAccountByName(acctName);
    }
  }

  protected synchronized JPanel getConfigPanel (boolean reset) {
    // The cached panel is reused unless a reset was signalled, which rebuilds every control.
    if ((!reset) && (_configPanel != null)) {
      return(_configPanel);
    }
    setupConfigPanel(reset);
    // create the account drop down selector
    accountChoice = new AccountSelector(mdGUI, book, new AcctFilter() {
      @Override
      public boolean matches(final Account acct) {
        switch (acct.getAccountType()) {
          case BANK :
          case CREDIT_CARD :
          case LOAN :
          case LIABILITY :
          case ASSET :
          case SECURITY :
          case INVESTMENT :
            return true;
          default :
            return false;
        }
      }
      @Override
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
    });
    // The selector is pick-only, since an account name typed freely could match no account.
    accountChoice.setTypeable(false);
    accountChoice.selectDefaultAccount();
    // create the interval to group by chooser
    intervalChoice = new IntervalChooser(mdGUI, true, 2);

    // include subaccounts?
    this.includeSubAccountsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), false);

    // layout the panel
    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

    // the account to graph
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_account")), GridC.getc(1, y).label());
    _configPanel.add(accountChoice, GridC.getc(2, y++).field());

    // the subaccount checkbox
    _configPanel.add(this.includeSubAccountsCheckbox, GridC.getc(2, y++).field());

    // the time interval to group by
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    _configPanel.add(intervalChoice, GridC.getc(2, y++).field());

    _configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(1));
    return _configPanel;
  }

  @Override
  public Object generate() {
    SyncRecord config = new SyncRecord();

    TimeInterval interval = intervalChoice.getSelectedInterval();

    // store the group by field
    config.put("group_by", interval.getConfigKey());
    boolean includeSubAccts = this.includeSubAccountsCheckbox.isSelected();
    config.put("include_subaccounts", includeSubAccts);

    loadSettingsFromPreferences();

    // get the account to graph
    Account account = accountChoice.getSelectedAccount();
    config.put("account", account);

    // Color assignment restarts so each generated graph gets the same series colors.
    GraphDataSet.resetColors();
    _dateRanger.storeToParameters(config);
    DateRange dateRange = _dateRanger.getDateRange();
    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();

    // get the transactions for the account to process
    TxnSet acctTxns = new TxnSet();
    TransactionSet txns = book.getTransactionSet();
    // Holding the transaction set lock keeps it from changing during the scan.
    synchronized (txns) {
      for (AbstractTxn txn : txns.iterableTxns()) {
        // isAncestorOf is taken to include the account itself, so transactions of subaccounts are
        // collected too; addTxnValue later ignores those of subaccounts absent from the table when
        // subaccounts are excluded.
        if (account.isAncestorOf(txn.getAccount())) {
          acctTxns.addTxn(txn);
        }
      }
    }
    // sort the transactions by date
    AccountUtil.sortTransactions(acctTxns, 7);
    // The starting date is the earlier of the creation date and the day before the first
    // transaction, so balances on or after it include the start balance.
    int initialDate = getInitialDate(account, acctTxns);
    // create the account balance table
    Hashtable<Account, AccountValue> acctValTable = new Hashtable<Account, AccountValue>();
    AccountValue acctVal = new AccountValue(account, initialDate, acctValTable, includeSubAccts);

    // determine the initial balance by processing transactions prior to the start date
    int sz = acctTxns.getSize();
    int intIdx;
    for (intIdx=0; intIdx < sz; intIdx++) {
      AbstractTxn txn = acctTxns.getTxnAt(intIdx);
      int txnDate = txn.getDateInt();
      // A transaction dated exactly on the start date is folded into the starting balance rather
      // than graphed, so the first interval begins from the balance at the end of that day.
      if (txnDate > beginDate) {
        break; // this transactions is beyond the date range
      }
      addTxnValue(acctValTable, txn);
    }
    // get the transactions we're going to graph
    TxnSet graphTxns = new TxnSet();
    // Continues from where the starting-balance loop stopped; it relies on acctTxns being sorted
    // by date, otherwise transactions would be split between the two loops incorrectly.
    for (;intIdx < sz; intIdx++) {
      AbstractTxn txn = acctTxns.getTxnAt(intIdx);
      int txnDate = txn.getDateInt();
      if (txnDate > endDate) {
        break; // this transactions is beyond the date range
      }
      graphTxns.addTxn(txn);
    }
    // determine the start and end dates for the graph
    int maxDate = 0;
    int minDate = 0;
    if (graphTxns.getSize() > 0) {
      minDate = graphTxns.getTxnAt(0).getDateInt();
      maxDate = graphTxns.getTxnAt(graphTxns.getSize()-1).getDateInt();
    }
    // With all dates selected the transactions on the first date are added before the daily walk,
    // because the range then starts on that date and the walk begins on the following day.
    boolean addFirstTxn = false;
    if (_dateRanger.getAllDatesSelected()) {
      addFirstTxn = true;
      // A zero minDate or maxDate means no transactions fell in the range, so the range falls back
      // to the initial date and today.
      if (minDate != 0) {
        beginDate = minDate;
      } else {
        beginDate = initialDate;
      }
      if (maxDate != 0) {
        endDate = maxDate;
      } else {
        endDate = Util.getStrippedDateInt();
      }
    }

    // determine the interval boundaries
    int firstInterval = getIntervalStart(beginDate, interval);
    int lastInterval = getIntervalEnd(endDate, interval);

    // get the number of intervals
    int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);

    // this array holds the dates of each interval
    int intervals[] = getIntervalPoints(numIntervals, firstInterval, interval);
    // Fewer than two interval points gives no line to draw, so the user is told there is nothing
    // to graph.
    if (intervals.length < 2) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    }
    double yValues[] = new double[intervals.length];
    int txnIdx = 0;
    CurrencyType currency = account.getCurrencyType();
    // for the initial balance display
    yValues[0] = acctVal.getTotalValue(currency, intervals[0]);
    if (Main.DEBUG)
      System.err.println("starting balance: " + yValues[0]);
    long minDailyBal = 0, maxDailyBal = 0, minAvgBal = 0, maxAvgBal = 0;
    boolean haveDailyBal = false, haveAvgBal = false;
    for (int i = 0; i < numIntervals; i++) {
      yValues[i] = acctVal.getTotalValue(currency, intervals[i]);
      long dailyBalanceTotal = 0;
      int numDailyBalances = 0;
      // Each interval covers the days after the previous boundary up to and including its own
      // boundary; the first starts the day after beginDate, matching the starting-balance loop's
      // inclusive cutoff.
      int curDate = Util.incrementDate(i == 0 ? beginDate : intervals[i - 1]);
      if (addFirstTxn) {
        AbstractTxn txn = graphTxns.getTxnAt(txnIdx);
        if (txn != null) {
          int firstDate = txn.getDateInt();
          while (txnIdx < graphTxns.getSize() &&
              (txn = graphTxns.getTxnAt(txnIdx)).getDateInt() == firstDate) {
            addTxnValue(acctValTable, txn);
            txnIdx++;
          }
          addFirstTxn = false;
        }
      }
      while (curDate <= intervals[i]) {
        // determine whether we have a transaction in this day
        AbstractTxn txn;
        // Applies every transaction dated on the current day before taking that day's balance; any
        // dated between days visited in the walk would stay unapplied, as the index only advances
        // on an exact date match.
        while (txnIdx < graphTxns.getSize() &&
            (txn = graphTxns.getTxnAt(txnIdx)).getDateInt() == curDate) {
          addTxnValue(acctValTable, txn);
          txnIdx++;
        }
        long dailyBalance = acctVal.getTotalValue(currency, curDate);
        // keep track of the min and max daily balances
        if (!haveDailyBal) {
          minDailyBal = dailyBalance;
          maxDailyBal = dailyBalance;
          haveDailyBal = true;
        } else {
          minDailyBal = Math.min(minDailyBal, dailyBalance);
          maxDailyBal = Math.max(maxDailyBal, dailyBalance);
        }
        dailyBalanceTotal += dailyBalance;
        numDailyBalances += 1;
        curDate = Util.incrementDate(curDate);
      }
      // keep track of the min and max average balances
      long avgBal;
      if (numDailyBalances > 0) {
        // The y value is the average of the daily balances in the interval, e.g. balances 100, 100
        // and 400 over three days give 200.
        avgBal = Math.round(dailyBalanceTotal / (float) numDailyBalances);
      } else {
        // With no days walked, the balance of the day before curDate stands in for the average.
        avgBal = acctVal.getTotalValue(currency, Util
            .incrementDate(curDate, 0, 0, -1));
      }
      if (!haveAvgBal) {
        minAvgBal = avgBal;
        maxAvgBal = avgBal;
        haveAvgBal = true;
      } else {
        minAvgBal = Math.min(minAvgBal, avgBal);
        maxAvgBal = Math.max(maxAvgBal, avgBal);
      }
      // set the average balance for the y value
      yValues[i] = avgBal;
    }
    // build the minimum and maximum strings
    String minBalStr = mdGUI.getStr("graph_min") + ' '
        + currency.formatSemiFancy(minDailyBal, _dec);
    String maxBalStr = mdGUI.getStr("graph_max") + ' '
        + currency.formatSemiFancy(maxDailyBal, _dec);
    // build the graph data set
    GraphSet graphData = new GraphSet(mdGUI.getStr("graph_account_balance"));
    graphData
        .addTimeSeries(account.getFullAccountName(), new String[] {minBalStr,
            maxBalStr, ""}, currency, null);
    // populate the time series with the y-values calculated
    for (int i = 0; i < numIntervals; i++) {
      graphData.addTimeData(getIntervalObj(interval, intervals[i]), yValues[i]);
    }

    if (_isDefaultSettings)
      saveToDefaultSettings(config);

    // update the settings for saving the graph to a file
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    // set the configuration
    graphData.setSettings(config);

    return graphData;

  }

  private int getInitialDate (Account account, TxnSet acctTxns) {

    int createDate = account.getCreationDateInt();
    // determine if there are transactions prior to the creation date
    int firstTxnDate;
    if (acctTxns.getSize() > 0) {
      firstTxnDate = Util
      .incrementDate(acctTxns.getTxn(0).getDateInt(), 0, 0, -1);
      // An account with no recorded creation date takes the day before its first transaction as
      // its creation date.
      if (account.getCreationDate() == 0) {
        createDate = firstTxnDate;
      }
    } else {
      // With no transactions, MAX_VALUE keeps Math.min returning the creation date.
      firstTxnDate = Integer.MAX_VALUE;
    }
    return Math.min(createDate, firstTxnDate);
  }


  @Override
  public void goneAway() {
    if (accountChoice != null)
      accountChoice.goneAway();
    super.goneAway();
  }

  // adds the transaction to the account hashtable
  private static void addTxnValue(Hashtable<Account, AccountValue > acctTable, AbstractTxn txn) {
    // Only accounts registered in the table by AccountValue are updated; transactions of other
    // accounts are silently skipped.
    AccountValue val = acctTable.get(txn.getAccount());
    if (val != null) {
      val.addTxnValue(txn);
    }
  }

  // keeps track of the running total of an account and its subaccounts
  private class AccountValue
  {
    Account acct;
    int initialDate;
    AccountValue subAccounts[]; // subaccounts of this one
    long value; // value of this on the last update

    // Constructor. Loads the initial value and initial date
    // for the account. If recursive, it loads the subaccounts
    AccountValue(Account acct, int initialDate, Hashtable<Account, AccountValue> acctTable, boolean recursive)
    {
      this.acct = acct;
      this.initialDate = initialDate;

      // get the initial value from the account's start balance
      value = acct.getStartBalance();
      // The start balance is adjusted for splits as of the initial date so it is in the same units
      // as transaction values adjusted by their own dates.
      value = acct.getCurrencyType().adjustValueForSplitsInt(initialDate, value);
      if (recursive) {
        int len = acct.getSubAccountCount();
        subAccounts = new AccountValue[len];
        for (int i = 0; i < len; ++i) {
          subAccounts[i] = new AccountValue(acct.getSubAccount(i), initialDate, acctTable, recursive);
        }
      } else {
        subAccounts = new AccountValue[0];
      }

      // Registers this node so addTxnValue can find it by account; the whole subtree is registered
      // before the caller gets the root.
      acctTable.put(acct, this);
    }

    public void addTxnValue(AbstractTxn txn) {
      value += acct.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
      if (Main.DEBUG) {
        System.err.println("add "+ txn.getDateInt() +" " + txn.getValue() + " -> " + value);
      }
    }

    // Returns the total value of the account, including subaccounts as a long integer
    long getTotalValue (CurrencyType curr, int date) {
      CurrencyType acctCurr = acct.getCurrencyType();
      if (curr == null) {
        curr = acctCurr;
      }

      // the split-adjusted price of the account currency relative to the target currency
      double splitAdjustedPrice = CurrencyUtil.getSplitAdjustedRelativeUserPrice(acctCurr, curr, date);

      // set the total account value to the account's value
      long totalVal = this.initialDate <= date ? this.value : 0;

      // Conversion uses this.value, not totalVal, so the zero set for dates before the initial
      // date is replaced by the converted value.
      if (!acctCurr.equals(curr)) {
        // convert the account value into the requested currency
        // using the price at the specified date
        totalVal = curr.getLongValue(acctCurr.getDoubleValue(this.value)
            * splitAdjustedPrice);
      }
      // add each of the subaccounts to it
      for (int i = this.subAccounts.length - 1; i >= 0; i--) {
        totalVal += this.subAccounts[i].getTotalValue(curr, date);
      }
      return totalVal;
    }
  }

}
