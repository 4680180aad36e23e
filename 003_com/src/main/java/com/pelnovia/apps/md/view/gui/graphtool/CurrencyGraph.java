package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

/**
 * Generate a currency graph
 */
public class CurrencyGraph
  extends GraphGenerator
{
  private CurrencyModel firstCurrencyModel = null;
  private CurrencyModel secondCurrencyModel;

  private JComboBox firstCurrencyChoice;
  private JComboBox secondCurrencyChoice;

  private IntervalChooser intervalChoice;

  /**
   * Returns the name of this graph type for display purposes
   */
  public String getName() {
    return mdGUI.getStr("graph_currency");
  }


  /**
   * Sets the parameters on the configuration panel
   */
  public void setParameters(SyncRecord settings) {
    // Building the panel must come before reading settings, because the combo boxes and interval
    // chooser it creates are what the settings are applied to.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    // since we could've gotten default settings, get the settings again
    settings = checkForDefaultSettings(settings, reset);

    // set the date parameters
    dateRanger.loadFromParameters(settings);

    // get the group by
    if(settings.containsKey("group_by")) {
      intervalChoice.selectFromParams(settings.getStr("group_by", ""));
    }

    { // We accept 2 ways of loading the currency (ID string vs ticker symbol)
      if(settings.containsKey("fm_curr_id")) {
        CurrencyType ct = (CurrencyType) firstCurrencyChoice.getSelectedItem();
        String currIdString = settings.getStr("fm_curr_id", ct.getIDString());
        CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
        if (currencyType != null) {
          firstCurrencyChoice.setSelectedItem(currencyType);
        }
      } else if(settings.containsKey("currency")) {
        CurrencyType ct = (CurrencyType) firstCurrencyChoice.getSelectedItem();
        String currType = settings.getStr("currency", ct.getTickerSymbol());
        CurrencyType currencyType = ctable.getCurrencyByTickerSymbol(currType);
        if (currencyType != null) {
          firstCurrencyChoice.setSelectedItem(currencyType);
        }
      }
    }

    { // We accept 2 ways of loading the currency (ID string vs ticker symbol)
      if(settings.containsKey("to_curr_id")) {
        CurrencyType ct = (CurrencyType) secondCurrencyChoice.getSelectedItem();
        String currIdString = settings.getStr("to_curr_id", ct.getIDString());
        // The stored ID is looked up first; an unknown ID leaves the current selection unchanged
        // rather than clearing it.
        CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
        if (currencyType != null) {
          secondCurrencyChoice.setSelectedItem(currencyType);
        }
      } else if(settings.containsKey("relative_to")) {
        CurrencyType ct = (CurrencyType) secondCurrencyChoice.getSelectedItem();
        String currType = settings.getStr("relative_to", ct.getTickerSymbol());
        CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
        if (currencyType != null) {
          secondCurrencyChoice.setSelectedItem(currencyType);
        }
      }
    }
  }

  /**
   * Generate the configuration panel that contains all of the input
   * fields that the user will need to interact with.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if(reset || configPanel == null) {
      setupConfigPanel(reset);

      // create all of the widgets but wait to add them to the panel
      firstCurrencyModel = new CurrencyModel(book.getCurrencies());
      secondCurrencyModel = new CurrencyModel(book.getCurrencies());

      firstCurrencyChoice = new JComboBox(firstCurrencyModel);
      secondCurrencyChoice = new JComboBox(secondCurrencyModel);

      // The first currency starts on the first entry and the second on the book's base type, so
      // both choices are non-null before any saved settings are applied.
      firstCurrencyChoice.setSelectedIndex(0);
      secondCurrencyChoice.setSelectedItem(book.getCurrencies().getBaseType());

      intervalChoice = new IntervalChooser(mdGUI, true, 2);

      int y = 0;

      // add all of the components to the config panel
      configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());

      configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());

      configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_currency")), GridC.getc(1, y).label());
      configPanel.add(firstCurrencyChoice, GridC.getc(2, y++).field());

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_relative_to_currency")), GridC.getc(1, y).label());
      configPanel.add(secondCurrencyChoice, GridC.getc(2, y++).field());

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      configPanel.add(intervalChoice, GridC.getc(2, y++).field());

      configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1));
    }
    return configPanel;
  }

  /**
   * This is the main method that creates the actualy report ui object.
   */
  public Object generate() {
    // save the report parameters to memory...
    SyncRecord config = new SyncRecord();

    // interval grouping...
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    // load settings from preferences
    loadSettingsFromPreferences();

    // add the currencies as parameters for the report
    CurrencyType firstCurrency = (CurrencyType) firstCurrencyChoice.getSelectedItem();
    // Currencies are stored by ID string, so a later load takes the ID branch of setParameters in
    // preference to the ticker-symbol keys.
    config.put("fm_curr_id", firstCurrency.getIDString());

    CurrencyType secondCurrency = (CurrencyType) secondCurrencyChoice.getSelectedItem();
    config.put("to_curr_id", secondCurrency.getIDString());

    // resetColors
    GraphDataSet.resetColors();

    // get the date range...
    DateRange dateRange = dateRanger.getDateRange();

    // now we should try to save the memorable info for the report
    dateRanger.storeToParameters(config);

    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();

    // generate the report...
    GraphSet graphData = generateGraph(mdGUI, dec, firstCurrency, secondCurrency, intervalChoice.getSelectedInterval(), beginDate, endDate);

    // A null result means fewer than two snapshot dates or intervals in the range; nothing is
    // memorized or saved in that case.
    if(graphData == null) {
      if(!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    }


    if(_isDefaultSettings) {
      saveToDefaultSettings(config);
    }

    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;
  }


  public static TimeSeries getTimeSeries(MDResourceProvider resources, char dec, CurrencyType firstCurrency, CurrencyType secondCurrency, TimeInterval interval, int beginDate, int endDate) {
    // generate the report...
    GraphSet graphData = generateGraph(resources, dec, firstCurrency, secondCurrency, interval, beginDate, endDate);

    if(graphData == null) {
      return null;
    }

    return graphData.getTimeSeries();
  }

  /**
   * Generate the graph
   */
  private static GraphSet generateGraph(MDResourceProvider resources, char dec, CurrencyType firstCurrency, CurrencyType secondCurrency, TimeInterval interval, int beginDate, int endDate) {
    // plot the graph...
    // so the reason why we get the first start and last end dates is because
    // we will capture the start and end dates of when data matched up for the
    // instances we want to use...

    List<Integer> dates = getSnapshotDates(firstCurrency, secondCurrency, beginDate, endDate);
    // With zero or one snapshot date there is no span to plot, so the caller gets null instead of
    // an empty graph.
    if(dates.size() <= 1) {
      return null;
    }

    // sort the dates
    Collections.sort(dates);

    // get the first start
    beginDate = dates.get(0);

    // get the last end date
    endDate = dates.get(dates.size()-1);
      
    TimeIntervalUtil intervalUtil = new TimeIntervalUtil();
    // The span is widened to whole intervals: the start of the interval holding the first snapshot
    // through the end of the interval holding the last.
    int firstInterval = intervalUtil.getIntervalStart(beginDate, interval);
    int lastInterval = intervalUtil.getIntervalEnd(endDate, interval);
    int numIntervals = intervalUtil.getNumIntervals(firstInterval, lastInterval, interval);

    // Get the other intervals
    int[] intervals = intervalUtil.getIntervalPoints(numIntervals, firstInterval, interval);

    // If the number of intervals is < 2, then there is no data to plot...
    if(intervals.length < 2) {
      return null;
    }

    double[] yValues = new double[intervals.length];

    for(int i=0; i<yValues.length; i++) {
      // Each point is the split-adjusted price of the first currency relative to the second, taken
      // at the interval's start date.
      yValues[i] = CurrencyUtil.getSplitAdjustedRelativeUserPrice(firstCurrency, secondCurrency, intervals[i]);
    }

    // calculate the min, max, and avg of all the data in the series
    double minRate = yValues[0];
    double maxRate = yValues[0];
    double totalRate = 0D;
    double tmpVal;
    for(int i=yValues.length-1; i>=0; --i) {
      tmpVal = yValues[i];
      totalRate += tmpVal;
      if (tmpVal < minRate) {
        minRate = tmpVal;
      }
      if(tmpVal > maxRate) {
        maxRate = tmpVal;
      }
    }
    String minBalStr = resources.getStr("graph_min") + " " + StringUtils.formatRate(minRate, dec);
    String maxBalStr = resources.getStr("graph_max") + " " + StringUtils.formatRate(maxRate, dec);
    // Dividing by the number of points cannot be by zero here, since at least two intervals are
    // guaranteed above.
    String avgBalStr = resources.getStr("graph_avg") + " " + StringUtils.formatRate(totalRate/yValues.length, dec);

    // add data
    GraphSet graphData = new GraphSet(resources.getStr("graph_currency"));
    TimeSeries series = graphData.addTimeSeries(firstCurrency.getName(), new String[] {minBalStr, maxBalStr, avgBalStr}, null, null);
    for(int i=0; i<intervals.length; i++) {

      // addOrUpdate means two interval dates that map to the same time period keep only the later
      // value rather than failing.
      series.addOrUpdate(getIntervalObj(interval, intervals[i]), yValues[i]);
    }

    return graphData;
  }


  /**
   * This method will get a sorted list, without duplicates, of all snapshot dates
   * of either of these two currencies that fall within the given date range.
   */
  private static List<Integer> getSnapshotDates(CurrencyType firstCurrency, CurrencyType secondCurrency, int begin, int end) {
    ArrayList<Integer> dates = new ArrayList<Integer>();
    int date;
    CurrencySnapshot snap;
    Iterator<CurrencySnapshot> i = firstCurrency.getSnapshots().iterator();
    while(i.hasNext()) {
      snap = i.next();
      date = snap.getDateInt();
      if(date >= begin && date <= end) {
        dates.add(date);
      }
    }

    i = secondCurrency.getSnapshots().iterator();
    while(i.hasNext()) {
      snap = i.next();
      date = snap.getDateInt();
      if(date >= begin && date <= end) {
        dates.add(date);
      }
    }

    // sort
    Collections.sort(dates);

    // remove all duplicates (they're always next to each other after a sort!)
    for(int j=1; j<dates.size(); j++) {
      if(dates.get(j-1).equals(dates.get(j))) {
        dates.remove(j);
        j--;
      }
    }

    return dates;
  }

  public static final void sortLongArray(List<Integer> array) {
    // An empty list passes l = -1, which makes f < l false, so nothing is touched.
    quicksortAscending(array, 0, array.size()-1);
  }

  private static final void quicksortAscending(List<Integer> array, int f, int l) {
    int i;
    if(f < l) {
      i = partitionAscending(array, f, l);
      quicksortAscending(array, f, i - 1);
      // The right half starts at the partition point i itself rather than i + 1, because after the
      // Hoare-style scan the element at i is not guaranteed to be in its final place.
      quicksortAscending(array, i, l);
    }
  }

  private static final int partitionAscending(List<Integer> array, int f, int l) {
    // Values are compared as ints through intValue(), so equal Integers are treated as equal
    // regardless of object identity.
    int pivot = array.get((f + l) / 2).intValue();
    int temp;
    while(f <= l) {
      while(array.get(f).intValue() < pivot) f++;
      while(array.get(l).intValue() > pivot) l--;
      if(f <= l) {
        // swap
        temp = array.get(f).intValue();
        array.set(f, array.get(l));
        array.set(l, temp);
        f++;
        l--;
      }
    }
    return f;
  }

  public void goneAway() {
    // Either model may still be null if the config panel was never built.
    if(null!=firstCurrencyModel) {
      firstCurrencyModel.goneAway();
    }
    if(null!=secondCurrencyModel) {
      secondCurrencyModel.goneAway();
    }
    super.goneAway();
  }


}
