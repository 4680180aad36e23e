package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.tiksync.SyncRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * a somewhat generic data set for use with jfreechart.  it can
 * compose dataset objects from multiple jfreechart generators,
 * and data can be transformed (pushed) from one type of dataset
 * to another (e.g. xy data can be aggregated/reduced to pie data)
 */
public class GraphSet {

  private String graphTitle = ""; // required
  private String subTitle = null; // optional

  // optional components:
  private DefaultPieDataset pieData = null;         // pie data or...
  private TimeTableXYDataset stackedData = null; // xy data or...
  private TimeSeriesCollection timeData = null;
  private TimeSeriesCollection barData = null; // xy agg data for bar chart

  private XYSeries lastXYSeries = null;
  private TimeSeries lastTimeSeries = null;
  private LegendItemCopier _legendCopier = null;
  private boolean _show3D = true; // default to 3D
  private boolean _vertical = false; // default to horizontal
  private CurrencyType _currency = null;
  private final Map<String, LineGraphSection> _sectionMap = new HashMap<String, LineGraphSection>();

  // key of a line series, carrying the series' details and drilldown uri
  class LineGraphSection implements Comparable<LineGraphSection> {
		String name = "";
		String[] details = null;
		String uri = null;
		CurrencyType currency = null;

		LineGraphSection(final String name, final String[] details, final CurrencyType currency, final String uri) {
      this.name = name;
			this.details = details;
			this.uri = uri;
			this.currency = currency;
    }

		public String toString() { return name; }

		/**
		 * Ordering and equality depend only on the name, so two sections with the same name but
		 * different details are equal.
		 */
		public int compareTo(final LineGraphSection psc) {
		  return this.toString().compareTo(psc.toString());
		}

		public boolean equals(final Object o) {
      if (o == this)
        return true;
      if (o instanceof LineGraphSection)
        return this.compareTo((LineGraphSection)o) == 0;
      return false;
    }

    public int hashCode() {
			return this.name.hashCode();
		}
	}; // LineGraphSection

	public class PieGraphSection implements Comparable<PieGraphSection> {
		String name = "";
		String[] details = null;
    String value = null;
		String uri = null;
		double portion = 0;
		Comparable linkedSeriesKey = null;

		PieGraphSection(final String name, final String[] details, final String value, final String uri, final double portion, final Comparable seriesKey) {
			this.name = name;
			this.details = details;
      this.value = value;
			this.uri = uri;
			this.portion = portion;
			this.linkedSeriesKey = seriesKey;
		}

		public String[] getDetails() {
			return details;
		}

		public String toString() { return name; }

		/**
		 * Sections order by portion first and by name only on ties. Because equals uses this
		 * comparison, two slices with the same name but different portions are not equal, while
		 * hashCode uses the name alone.
		 */
		public int compareTo(final PieGraphSection psc) {
			if (this == psc)
        return 0;

			if (this.portion < psc.portion)
				return -1;
			else if (this.portion > psc.portion)
				return 1;

      return this.toString().compareTo(psc.toString());
		}

		public boolean equals(final Object o) {
      if (o == this)
        return true;
      else if (o instanceof PieGraphSection)
        return this.compareTo((PieGraphSection)o) == 0;
      else if (o instanceof LineGraphSection)
        return this.toString().compareTo(o.toString()) == 0;
      else if (o instanceof String)
        return this.toString().compareTo((String)o) == 0;
      return false;
    }

    public int hashCode() {
			return this.name.hashCode();
		}
	}; // PieGraphSection

	/* if true the legend (using LegendItemCopier if it's been set) will be visible,
   * and this is the default setting */
  private boolean showKey = true;

  private String graphURI = null; // default to navigating nowhere

  /**
   * Settings that were used to make this graph
   */
  protected SyncRecord settings = null;

  /**
   * constructor for the GraphSet
   * @param title the graph's title
   */
  public GraphSet(final String title) {
    graphTitle = title;
  }

  /**
   * what currency does this graph use?
   * @return the currency for the graph
   */
  public CurrencyType getCurrency() { return _currency; }

  /**
   * set the saved settings for this graph set
   * @param rec the SyncRecord containing settings for this graph
   */
  public void setSettings(final SyncRecord rec) {
    settings = rec;
  }

  /**
   * @return settings used to create this graph set, possibly null
   */
  public SyncRecord getSettings() { return settings; }

  /**
   * if the graph has an income/expense bar chart, it'll show up here
   * @return true if this GraphSet has an income/expenses bar chart
   */
  public boolean getShowBarChart() {
    return barData != null;
  }

  /**
   * get the underlying xy series data for a bar chart
   * @return the bar chart data, null if no data or not enabled
   */
  public TimeSeriesCollection getBarData() { return barData; }

  /**
   * retrieve the details of a line graph section by its name.
   * @param name the name of the line
   * @return the details associated with the line, or null if details not
   *   found or available
   */
  public LineGraphSection getDetailsByName(final String name) {
    return _sectionMap.get(name);
  }

  /**
   * add an xy-stacked data series to this generated graph.  once the xy
   * data series has been added, data can be added with addStackedTimeData()
   */
  public void addStackedTimeSeries(final String name, final String[] details, final CurrencyType currency, final String uri) {
    if (stackedData == null)
      stackedData = new TimeTableXYDataset();
    LineGraphSection section = new LineGraphSection(name, details, currency, uri);
    lastXYSeries = new XYSeries(section);
    _currency = currency;
    // A later series with the same name replaces the earlier entry in the map, while both series
    // stay in the dataset.
    _sectionMap.put(name, section);
  }

  /**
   * add time/value data point to an xy graph's series.
   */
  public void addStackedTimeData(final RegularTimePeriod period, final double value) {
    // Only valid after addStackedTimeSeries(); lastXYSeries is null until then and this would
    // throw. The row is keyed by the section name, not the LineGraphSection itself.
    stackedData.add(period, value, ((LineGraphSection)lastXYSeries.getKey()).name);
  }

  /**
   * add a time series for use with this generated graph.  once the series is added,
   * data can be added with addTimeData() or directly with the returned TimeSeries object.
   * @param name the name of the series
   * @param details sub-details for this series
   * @param currency the currency for the series
   * @param uri the drilldown uri
   * @return the time series
   */
  public TimeSeries addTimeSeries(final String name, final String[] details, final CurrencyType currency, final String uri) {
    if (timeData == null)
      timeData = new TimeSeriesCollection();
    lastTimeSeries = new TimeSeries(name);
    LineGraphSection section = new LineGraphSection(name, details, currency, uri);
    lastTimeSeries.setKey(section);
    timeData.addSeries(lastTimeSeries);
    _currency = currency;
    _sectionMap.put(name, section);

    return lastTimeSeries;
  }

  /**
   * add time/value data point to a non-stacked xy graph's series.
   */
  public void addTimeData(final RegularTimePeriod period, final double value) {
    try {
      // addOrUpdate overwrites an existing period; the catch only logs, so a rejected point is
      // silently dropped.
      lastTimeSeries.addOrUpdate(period, value);
    }
    catch (SeriesException se) {
      System.err.println("possibly duplicate interval: "+se);
    }
  }

  /**
   * get current time series.
   * @return time series added via addTimeSeries(), possibly null
   */
  public TimeSeries getTimeSeries() {
    return lastTimeSeries;
  }

  /**
   * add a section/value data point to a pie graph
   */
  public void addPieSection(final String name, final String[] details, final String value, final String uri, final double portion) {
    addPieSection(name, details, value, uri, portion, null);
  }

  private void addPieSection(
    final String name, final String[] details, final String value,
    final String uri, final double portion, final Comparable seriesKey
  ) {
    if (pieData == null)
      pieData = new DefaultPieDataset();
    PieGraphSection pgs = new PieGraphSection(name, details, value, uri, portion, seriesKey);
    // setValue replaces the value when an equal key already exists, and keys compare by portion
    // and then name.
    pieData.setValue(pgs, portion);
  }

  /**
   * suck all the data from an xy graph and transform it into pie-graph data.
   * this is useful if you've generated xy stacked data and just because the mood
   * strikes you, you decide that you'd rather show a pie with summary data.
   * @return total amount as a long
   */
  public long makePieDataFromXYData(final CurrencyType currency, final char decimal) {
    return makePieDataFromXYData(currency, decimal, false);
  }

  /**
   * suck all the data from an xy graph and transform it into pie-graph data.
   * this is useful if you've generated xy stacked data and just because the mood
   * strikes you, you decide that you'd rather show a pie with summary data.
   *
   * this method also lets you take the above data and aggregate just the
   * value from the last time period, instead of summing every series.
   * this is useful for a balance graph, where running totals display on
   * the line graph.
   * @return total amount as a long
   */
  public long makePieDataFromXYData(final CurrencyType currency, final char decimal, final boolean cumulative) {
    // Time series data takes precedence when both kinds exist; with neither, nothing is added and
    // the total is 0.
    Object o = timeData != null ? timeData : stackedData;
    if (o == null)
      return 0;
    XYDataset xyData = (XYDataset)o;

    long grandTotal = 0;
    int numSeries = xyData.getSeriesCount();
    for (int i = 0; i < numSeries; i++) {
      int numItems = xyData.getItemCount(i);
      double total = 0;
      // Cumulative mode takes only the last item, because a balance series already holds running
      // totals. An empty series is left at 0.
      if (cumulative && numItems > 0) {
        double value = xyData.getYValue(i, numItems-1);
        if (!Double.isNaN(value))
          total = value;
      } else {
        for (int j = 0; j < numItems; j++) {
          double value = xyData.getYValue(i, j);
          // NaN marks a period with no value in the stacked table, so it is skipped rather than
          // poisoning the sum.
          if (!Double.isNaN(value))
            total += value;
        }
      }

      Comparable seriesKey = xyData.getSeriesKey(i);
      // Time series carry their LineGraphSection as key, so details and uri come straight from it;
      // stacked rows are keyed by name and are looked up in _sectionMap instead.
      if (seriesKey instanceof LineGraphSection) {
        LineGraphSection lgs = (LineGraphSection)seriesKey;
        // The label rounds the double total to a long, e.g. 1234.6 becomes 1235 before formatting.
        // The slice size keeps the unrounded value.
        addPieSection(lgs.name, lgs.details, currency.formatFancy(Math.round(total), decimal), lgs.uri, total, seriesKey);
      }
      else {
        String seriesName = String.valueOf(seriesKey);
        LineGraphSection lgs = getDetailsByName(seriesName);
        addPieSection(seriesName, lgs == null ? null : lgs.details, currency.formatFancy(Math.round(total), decimal), lgs == null ? null : lgs.uri, total, seriesKey);
      }
      // Adding a double to the long truncates toward zero each time, so the grand total can differ
      // from the sum of the rounded labels.
      grandTotal += total;
    }

    return grandTotal;
  }

  /**
   * suck all the data from an xy graph and transform it into bar-graph
   * data.  it should only be used on a graph with two series in total
   *
   * @return total amount as a long
   */
  public long makeDifferenceBarDataFromXYData(){
    if (timeData == null)
      return 0;

    long grandTotal = 0;
    final int numSeries = timeData.getSeriesCount();
    // The difference only makes sense for exactly two series; any other count returns 0 and leaves
    // barData null, so getShowBarChart() stays false.
    if (numSeries != 2) return 0;

    barData = new TimeSeriesCollection();
    TimeSeries barSeries = new TimeSeries(new LineGraphSection("_diff_", null, _currency, null));
    barData.addSeries(barSeries);

    // The TreeSet unions the periods of both series in time order, so a period that is present in
    // only one series still gets a bar.
    Set<RegularTimePeriod> dates = new TreeSet<RegularTimePeriod>();

    // add all dates together
    TimeSeries expenseSeries = timeData.getSeries(0);
    for (int index = 0; index < expenseSeries.getItemCount(); index++) {
      // Series 0 is treated as expenses and series 1 as income. The caller must add them in that
      // order, or the sign of every bar flips.
      dates.add(((TimeSeriesDataItem)expenseSeries.getDataItem(index)).getPeriod());
    }

    // add all dates together
    TimeSeries incomeSeries = timeData.getSeries(1);
    for (int index = 0; index < incomeSeries.getItemCount(); index++) {
      dates.add(((TimeSeriesDataItem)incomeSeries.getDataItem(index)).getPeriod());
    }

    for (RegularTimePeriod period : dates) {
      TimeSeriesDataItem dataItem = incomeSeries.getDataItem(period);
      // A period missing from a series counts as 0. For example, income 500 with no expense gives
      // a bar of 500.
      double minuend = (dataItem==null) ? 0 : ((Number)dataItem.getValue()).doubleValue();
      dataItem = (expenseSeries.getDataItem(period));
      double subtrahend = (dataItem==null) ? 0 : ((Number)dataItem.getValue()).doubleValue();
      double difference = minuend - subtrahend;
      barSeries.addOrUpdate(period, difference);
      // Each double difference is truncated into the long total.
      grandTotal += difference;
    }

    return grandTotal;
  }

  /**
   * set the key (legend) visibility
   * @param showKey set to false for no key
   */
  void setShowKey(final boolean showKey) {
    this.showKey = showKey;
  }

  String getTitle() {
    return graphTitle;
  }

  /**
   * set a new title for the graph
   */
  void setTitle(final String title) {
    graphTitle = title;
  }

  String getSubTitle() {
    return subTitle;
  }

  /**
   * set a new sub-title for the graph
   */
  void setSubTitle(final String title) {
    subTitle = title;
  }

  /**
   * specify the uri for the URIChooser's drilldown
   */
  public void setURI(final String graphURI) {
    this.graphURI = graphURI;
  }

  /**
   * specify the item copier for the legend
   * @param copier the item copier for the legend
   */
  public void setLegendCopier(final LegendItemCopier copier) {
    _legendCopier = copier;
  }

  /**
   * get the legend copier.  it should have a name which matches
   * the one passed to the pie or xy dataset.
   * @return the legend copier
   */
  public LegendItemCopier getLegendCopier() {
    return _legendCopier;
  }

  /**
   * specify whether the graph should be shown in 3D or not.  the
   * default is true
   * @param show3D true for 3D or false for not
   */
  public void setShowIn3D(final boolean show3D) {
    _show3D = show3D;
  }

  /**
   * are we 3d?
   * @return true if the chart is in 3D or false if not
   */
  public boolean getShowIn3D() {
    return _show3D;
  }

  /**
   * sets whether the chart should be vertical or horizontal.  the default is false for horizontal
   * @param vertical pass in true for a vertical graph
   */
  public void setIsVertical(final boolean vertical) {
    _vertical = vertical;
  }

  /**
   * chart layed out vertically?
   * @return true if the chart is laid out vertically or false for horizontal
   */
  public boolean isVertical() {
    return _vertical;
  }

  /**
   * retrieve the uri for the URIChooser drilldown
   */
  public String getURI() {
    return graphURI;
  }

  /**
   * should we show the key (aka "legend", although we like "key" better)?
   */
  boolean showKey() {
    return showKey;
  }

  /**
   * the graph counts as compact when there is no pie data, or when there
   * is no line data.
   */
  public boolean isCompact() {
    // && binds tighter than ||, so this reads: no pie data, or neither kind of line data.
    return pieData == null || stackedData == null && timeData == null;
  }

  /**
   * retrieve pie data.
   * @return pie data, null if not available
   */
  PieDataset getPieGraph() {
    return pieData;
  }

  /**
   * retrieve xy stacked data or time series.  either one works for most things in
   * the gui toolkit, and it makes it simpler to retrieve the data when we don't
   * have to type cast it ourselves to a particular xydataset.
   * @return xy stacked data or time series data, null if not available
   */
  XYDataset getMainGraph() {
    // Stacked data wins when both exist, which is the opposite precedence to
    // makePieDataFromXYData.
    return stackedData != null ? stackedData : timeData;
  }
}
