package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>Generate the security performance graph, showing either prices or values. <p>
 *
 */
public class SecurityPerformanceGraph extends GraphGenerator {
  private static String resourceKey = "graph_security_performance"; //$NON-NLS-1$

  private JComboBox currencyChoice = null;
  private AccountSelectList accountList;
  private IntervalChooser intervalChoice;
  private DisplayChooser displayChoice;
  private TimeInterval interval;
  private int numIntervals;
  private int[] intervals;

  @Override
  public String getName() {
    return mdGUI.getStr(resourceKey);
  }

  /**
   * Initialize with parameters.
   *
   * @param params the graph settings to load
   */
  @Override
  public void setParameters(SyncRecord params) {
    // if the config panel does not yet exist, create it
    boolean reset = checkForResetSignal(params);
    getConfigPanel(reset);

    // make any changed necessary to the default settings values, and set the
    // values of the dialog controls to those values
    SyncRecord loadedSettings = checkForDefaultSettings(params, reset);
    dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }

    // to_curr_id is checked first. The currency ticker key is used only when no ID is stored, and
    // an ID or ticker that cannot be resolved leaves the current selection as it is.
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }	else if (loadedSettings.containsKey("currency")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());  //get ticker symbol of the currency
      CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }

    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""),
        accountList);
    }

    if (loadedSettings.containsKey("display_price")) {
      String selectedDisplay = loadedSettings.getStr("display_price", "price");
      // Any stored value other than "price" selects the value display.
      displayChoice.setIsPrice(selectedDisplay.equals("price"));
      displayChoice.setIsValue(!selectedDisplay.equals("price"));
    }
  }


  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // if we have a good config panel, return it
    if (!reset && configPanel != null)
      return configPanel;

    // clear config panel and set up new components
    setupConfigPanel(reset);

    // create all the components for this panel
    intervalChoice = new IntervalChooser(mdGUI, true, 2);
    CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    setupAccountSelector();
    displayChoice = new DisplayChooser(true);

    // create the config panel and return it
    int y=0;

    configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());

    configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());

    configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
    configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"graph_groupby")), GridC.getc(1, y).label());
    configPanel.add(intervalChoice, GridC.getc(2, y++).field());

    // The currency chooser is shown only when multiple currencies are enabled. It is created in
    // any case, because generate always reads its selection.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"currency")), GridC.getc(1, y).label());
      configPanel.add(currencyChoice, GridC.getc(2, y++).field());
    }

    configPanel.add(new JLabel("Display:"), GridC.getc(1, y).label());
    configPanel.add(displayChoice, GridC.getc(2, y++).west());

    accountList.layoutComponentUI();
    configPanel.add(accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());

    return configPanel;
  }


  @Override
  public Object generate() {
    // load the latest settings from the preferences
    loadSettingsFromPreferences();

    // copy latest settings to the report parameters
    SyncRecord config = new SyncRecord();

    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
    config.put("to_curr_id", ctype.getIDString());
    config.put("display_price", displayChoice.getSelectedItem());
    // Colors are reset before any series is added, so each generated graph assigns colors in the
    // same order.
    GraphDataSet.resetColors();
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);

    AccountFilter accountFilter = accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(accountList));

    // create a blank graph set
    String title = mdGUI.getStr(resourceKey);
    GraphSet graphData = new GraphSet(title);
    boolean success = false;
    if (displayChoice.isPrice()) {
      success = generatePriceGraph(graphData, dateRange, accountFilter, ctype);
    } else {
      success = generateValueGraph(graphData, dateRange, accountFilter, ctype);
    }
    // Returns null before the settings are saved or stored, so a failed generation leaves the
    // saved parameters unchanged.
    if (!success) return null;

    // check if the user has just edited the settings for the default report,
    // in that case, save our updated settings
    if (_isDefaultSettings)
      saveToDefaultSettings(config);

    // store the report parameters in a memorized copy of the report spec
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    // add the report parameters to the graph set
    graphData.setSettings(config);

    return graphData;
  }



  private boolean generatePriceGraph(GraphSet graphData, DateRange dateRange,
                                     AccountFilter accountFilter, CurrencyType ctype) {
    int beginDate = dateRange.getStartDateInt();
    int endDate = dateRange.getEndDateInt();

    // loop through each security and find the average price for that security in
    // the given time interval
    HashMap<String, CurrencyType> securities = new HashMap<>();
    for (Account acct : accountFilter.buildIncludedAccountList(book)) {
      if (acct != null && acct.getAccountType() == Account.AccountType.SECURITY) {
        String acctName = acct.getAccountName();
        System.err.println(acctName);
        // Securities are keyed by account name, so two security accounts with the same name are
        // graphed once, using the currency of the first one found.
        if (!securities.containsKey(acctName)) {
          CurrencyType acctCurrency = acct.getCurrencyType();
          securities.put(acctName, acctCurrency);
          // With "all dates" selected, the range is widened to cover every price snapshot of the
          // selected securities.
          if (dateRanger.getAllDatesSelected()) {
            // Scan the security's prices for beginning/ending dates.
            List<CurrencySnapshot> snapshots = acctCurrency.getSnapshots();
            for (CurrencySnapshot snap : snapshots) {
              int date = snap.getDateInt();
              beginDate = Integer.min(beginDate, date);
              endDate = Integer.max(endDate, date);
            }
          }
        }
      }
    }

    // see if there is anything to graph - if no securities were selected,
    // there is nothing to show
    if (securities.isEmpty())
      return false;

    // find the intervals in the time period, collect data for each interval,
    // and add it to the graph
    if (! computeIntervals(beginDate, endDate)) return false;
    // Starts at MAX_VALUE so that any used interval lowers it; if it is still MAX_VALUE after the
    // loop, no snapshot fell in range and the graph is abandoned.
    int firstUsedInterval = Integer.MAX_VALUE;
    int lastUsedInterval = 0;

    // loop across all the securities in the map.
    for (Map.Entry<String, CurrencyType> entry : securities.entrySet()) {
      String securityName = entry.getKey();
      CurrencyType securityCurrency = entry.getValue();
      double[] priceTotal = new double[numIntervals];
      int[] priceCount = new int[numIntervals];
      double[] priceAvg = new double[numIntervals];
      for (int i = 0; i < numIntervals; i++) {
        priceTotal[i] = 0.0;
        priceCount[i] = 0;
      }

      int currInterval = 0;
      for (CurrencySnapshot snap : securityCurrency.getSnapshots()) {
        int date = snap.getDateInt();
        // The end date is exclusive here, while the value graph keeps transactions dated on the
        // end date itself.
        if ((date < beginDate) || (date >= endDate)) {
          continue;
        }
        // Snapshots are walked in the order getSnapshots returns them, and currInterval only moves
        // forward, so a snapshot dated earlier than one already seen is counted in the later
        // interval.
        while ((currInterval < numIntervals) && (date > intervals[currInterval])) {
          ++currInterval;
        }
        if (currInterval >= numIntervals) {
          break;
        }
        double rate = snap.getRate(ctype);
        priceTotal[currInterval] += rate;
        priceCount[currInterval]++;
        firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
        lastUsedInterval = Integer.max(lastUsedInterval, currInterval);
      }

      // Finished collecting the data.  Compute the average price for each interval.
      double minPrice = Double.MAX_VALUE;
      double maxPrice = 0.0;
      // firstUsedInterval and lastUsedInterval are shared by every security, so this range can
      // include intervals where this security has no data; those intervals get priceCount zero and
      // a price of 0.
      for (int i = firstUsedInterval; i < (lastUsedInterval + 1); ++i) {
        if (priceCount[i] > 0) {
          double avg = priceTotal[i]/priceCount[i];
          // The average is split-adjusted to the interval's boundary date, so prices on either
          // side of a split line up on one scale.
          double splitAdjusted = securityCurrency.adjustRateForSplitsInt(intervals[i], avg);
          // Invert the split-adjusted rate into a price, scaled by 100.
          double avgPrice = (1.0/splitAdjusted)*100;
          priceAvg[i] = avgPrice;
          minPrice = Double.min(minPrice, avgPrice);
          maxPrice = Double.max(maxPrice, avgPrice);
        } else {
          priceAvg[i] = 0;
        }
      }

      // if we have some data, add it to the graph
      if (maxPrice != 0) {
        String minBalStr = mdGUI.getStr("graph_min") + " " + minPrice;
        String maxBalStr = mdGUI.getStr("graph_max") + " " + maxPrice;
        graphData.addTimeSeries(securityName,
                            new String[] {minBalStr, maxBalStr, securityName},
                            ctype, null);
        for (int i = firstUsedInterval; i < (lastUsedInterval + 1); ++i) {
          if (priceCount[i] == 0) {
            continue;
          }
          graphData.addTimeData(getIntervalObj(interval, intervals[i]), priceAvg[i]);
        }
      }
    }
    if (firstUsedInterval == Integer.MAX_VALUE) {
      return false;  // No interesting data!
    }

    ensureFullXAxis(graphData, ctype, firstUsedInterval, lastUsedInterval);
    return true;
  }

  private boolean generateValueGraph(GraphSet graphData, DateRange dateRange,
                                    AccountFilter accountFilter, CurrencyType ctype) {
    int beginDate = dateRange.getStartDateInt();
    int endDate = dateRange.getEndDateInt();
    // Get the list of accounts for which we're going to graph values.
    List<Account> accounts = accountFilter.buildIncludedAccountList(book);

    // To avoid having to sort all the transactions in the book for each security,
    // put all the security transactions in per-account Transaction Sets.
    TxnSet allTxns = book.getTransactionSet().getAllTxns();
    // All book transactions are scanned once and grouped by security account, so each account's
    // set is sorted on its own rather than sorting the whole book for every security.
    int sz = allTxns.getSize();
    HashMap<Account, TxnSet> txnSets =  new HashMap<>();
    for (int i = 0; i < sz; ++i) {
      AbstractTxn txn = allTxns.getTxnAt(i);
      Account acct = txn.getAccount();
      int txnDate = txn.getDateInt();
      // Only transactions dated before endDate are collected, and they must be in a security
      // account that the filter included. This check uses the original endDate, because the "all
      // dates" widening happens after a transaction has passed it.
      if (     (txnDate < endDate)
            && (txn.getAccount().getAccountType() == Account.AccountType.SECURITY)
            && accounts.contains(acct)) {
        if (!txnSets.containsKey(acct)) {
          txnSets.put(acct, new TxnSet());
        }
        TxnSet acctSet = txnSets.get(acct);
        acctSet.addTxn(txn);
        if (dateRanger.getAllDatesSelected()) {
          // Adjust the beginning/ending dates if the graph date range is "ALL"
          beginDate = Integer.min(beginDate, txnDate);
          endDate = Integer.max(endDate, txnDate);
        }
      }
    }

    // Find the number of intervals in the time period and collect data for
    // each interval.
    if (! computeIntervals(beginDate, endDate)) return false;
    int firstUsedInterval = Integer.MAX_VALUE;
    int lastUsedInterval = 0;

    // Handle the account(s).
    for (Account acct : accounts) {
      if (acct == null || acct.getAccountType() != Account.AccountType.SECURITY) {
        continue;
      }
      long[] totals = new long[numIntervals];

      // Initialize the account structures for computing the total asset balance.
      // Accounts without transactions are skipped.
      HashMap<Account, AmountObj> acctTable = new HashMap<>();
      // Built before the empty-transaction check, so this account's sub-accounts that pass the
      // filter are still summed into its totals when it has any transactions.
      AmountObj amtObj = getAccountStructure(acct, accountFilter, acctTable);
      TxnSet acctTxns = txnSets.get(acct);
      if ((acctTxns == null) || (acctTxns.getSize() == 0)) {
        continue;
      }
      // applyTxn and the interval walk below rely on the transactions being in date order.
      AccountUtil.sortTransactions(acctTxns, 0);
      int numTxns = acctTxns.getSize();
      int currInterval = 0;
      for (int i = 0; i < numTxns; ++i) {
        AbstractTxn txn = acctTxns.getTxn(i);
        int date = txn.getDateInt();
        if (date > endDate) {
          break;
        }
        // Each interval boundary the transaction date passes is closed by storing the running
        // balance as of that boundary; boundaries after the last transaction are closed below.
        while ((currInterval < numIntervals) && (date > intervals[currInterval])) {
          totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
          ++currInterval;
        }
        if (currInterval >= numIntervals) {
          break;
        }
        // Balances are kept as of the current interval's boundary date, so later split adjustments
        // go from that date.
        amtObj.applyTxn(txn, intervals[currInterval]);
        firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
        lastUsedInterval = Integer.max(lastUsedInterval, currInterval);
      }
      while (currInterval < numIntervals) {
        totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
        ++currInterval;
      }

      // Finished collecting the data.
      long minValue = totals[0];
      long maxValue = totals[0];
      // Zero totals are treated as "no data" and do not count toward the min and max.
      for (int i = firstUsedInterval; i < (lastUsedInterval + 1); ++i) {
        long tmpVal = totals[i];
        if (tmpVal == 0L) {
          continue;
        }
        minValue = Long.min(minValue, tmpVal);
        maxValue = Long.max(maxValue, tmpVal);
      }

      // if we have some data, add it to the graph
      if (maxValue != 0L) {
        String minBalStr = mdGUI.getStr("graph_min") + " " + minValue;
        String maxBalStr = mdGUI.getStr("graph_max") + " " + maxValue;

        graphData.addTimeSeries(acct.getFullAccountName(),
                                new String[] {minBalStr, maxBalStr, acct.getFullAccountName()},
                                ctype, null);

        for (int i = firstUsedInterval; i < (lastUsedInterval + 1); ++i) {
          long amt = totals[i];
          // Intervals whose total is exactly zero are not plotted, so a real zero balance looks
          // the same as a gap.
          if (amt == 0) {
            continue;
          }
          graphData.addTimeData(getIntervalObj(interval, intervals[i]), totals[i]);
        }
      }
    }

    if (firstUsedInterval == Integer.MAX_VALUE) {
      return false;
    }
    ensureFullXAxis(graphData, ctype, firstUsedInterval, lastUsedInterval);
    return true;
  }

  /**
   * Sets the interval, numIntervals and intervals fields that both graph generators and
   * ensureFullXAxis read afterwards.
   */
  private boolean computeIntervals(int beginDate, int endDate) {
    interval = intervalChoice.getSelectedInterval();
    int firstInterval = getIntervalStart(beginDate, interval);
    int lastInterval = getIntervalEnd(endDate, interval);
    numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
    intervals = getIntervalPoints(numIntervals, firstInterval, interval);
    // At least two boundary points are needed to form one interval; with fewer, the graph reports
    // nothing to graph.
    if (intervals.length < 2) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      return false;
    }
    return true;
  }

  /**
   * Adds an unnamed series with zero points at the first and last used intervals, so the X axis
   * spans the whole used range even when no single security covers all of it.
   */
  private void ensureFullXAxis(GraphSet graphData, CurrencyType ctype,
                               int firstUsedInterval, int lastUsedInterval) {
    //  Make sure the X axis covers the full canonical interval.
    graphData.addTimeSeries("", new String[] {}, ctype, null);
    graphData.addTimeData(getIntervalObj(interval, intervals[firstUsedInterval]), 0.0);
    graphData.addTimeData(getIntervalObj(interval, intervals[lastUsedInterval]), 0.0);
  }

  @Override
  public void goneAway() {
    super.goneAway();
    accountList.cleanUp();
  }

  private void setupAccountSelector() {
    // specify the full list of the accounts that are allowed to appear in the
    // field
    AccountFilter accountFilter = new AccountFilter("all_accounts"); //$NON-NLS-1$

    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    // Inactive accounts are excluded from the choices, and choosing an account also selects its
    // child accounts.
    accountFilter.excludeFromFilter(book,AcctFilter.INACTIVE_ACCOUNTS_FILTER);

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter,
                                                          true);
    accountFilter.setFullList(fullAccountList);

    // create the account selection object
    accountList = new AccountSelectList(mdGUI);
    accountList.setAccountFilter(accountFilter);
    accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    accountList.setAutoSelectChildAccounts(true);

  }

  /**
   * Gives the balance of this account and all its filtered sub-accounts, split-adjusted to the
   * date and converted into curr. The account's own balance is left out when its last update falls
   * after the date.
   */
  private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
    long amt = 0;
    if (amtObj.dateOfAmt <= date) {
      amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt,
                                                                  amtObj.amt,
                                                                  date);
      amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
    }
    // Recursion follows the structure from getAccountStructure, which is a tree built from
    // getSubAccount, so each sub-account is counted once.
    for (int i = amtObj.subAmts.size() - 1; i >= 0; --i) {
      amt += addAmounts(amtObj.subAmts.get(i), curr, date);
    }
    return amt;
  }

  private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter,
                                        HashMap<Account, AmountObj> acctTable) {
    AmountObj amtObj = new AmountObj(acct);
    acctTable.put(acct, amtObj);
    for (int i = 0; i < acct.getSubAccountCount(); ++i) {
      Account subAcct = acct.getSubAccount(i);
      if (accountFilter.filter(subAcct)) {
        amtObj.addSubAmt(getAccountStructure(subAcct, accountFilter, acctTable));
      }
    }
    return amtObj;
  }

  /**
   * Running balance for one account, with its value as of dateOfAmt in the account's own currency,
   * plus its child nodes.
   */
  private class AmountObj {
    private Account acct = null;
    private long amt = 0L;
    private int dateOfAmt = 0;
    private ArrayList<AmountObj> subAmts = new ArrayList<>();
    private CurrencyType curr;

    AmountObj(Account acct) {
      this.acct = acct;
      curr = acct.getCurrencyType();
      // Starts from the account's start balance dated at its creation date, so splits after
      // creation are applied to it.
      amt = acct.getStartBalance();
      dateOfAmt = acct.getCreationDateInt();
    }

    void applyTxn(AbstractTxn txn, int asOfDate) {
      // The existing amount is first moved to the new reference date, so that the amount and the
      // split-adjusted transaction value are on the same basis before they are added.
      if (dateOfAmt != asOfDate) {
        amt = curr.adjustValueForSplitsInt(dateOfAmt, amt, asOfDate);
      }
      //  Now, apply the transaction.
      amt += curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue(), asOfDate);
      dateOfAmt = asOfDate;
    }

    void addSubAmt(AmountObj amtObj) {
      subAmts.add(amtObj);
    }
  }

  private class DisplayChooser extends JPanel {
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButton priceButton;
    private JRadioButton valueButton;

    DisplayChooser(boolean isPrice) {
      priceButton = new JRadioButton("Price", isPrice);
      valueButton = new JRadioButton("Value", !isPrice);
      buttonGroup.add(priceButton);
      add(priceButton);
      buttonGroup.add(valueButton);
      add(valueButton);
    }

    String getSelectedItem() {
      return (priceButton.isSelected() ? "price" : "value");
    }

    public boolean isPrice() {
      return priceButton.isSelected();
    }

    public boolean isValue() {
      return valueButton.isSelected();
    }

    public void setIsPrice(boolean val) {
      priceButton.setSelected(val);
    }

    public void setIsValue(boolean val) {
      valueButton.setSelected(val);
    }
  }
}
