package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.tiksync.SyncRecord;

import java.lang.ref.WeakReference;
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
 * The data for all of the graphs.
 * <p>
 * Time series use a LineGraphSection as their key. It has nothing to do with Pelnovia classes other than holding the
 * CurrencyType for which the graph was created.
 * <p>
 * The pie sections are not based on a series and are keyed by PieGraphSection.
 */
public class GraphSet {

	private String graphTitle = "";
	private String subTitle = null;
	private DefaultPieDataset pieData = null;

	// XYData, these are for compatibility with Bar charts and Stacked Area graphs
	private TimeTableXYDataset stackedData = null; // for Stacked Area Graph
	private TimeSeriesCollection timeData = null; // for multi-series graph
	private TimeSeriesCollection barData = null; // for Bar graph
	// we have to keep track of these objects because we can't access them another way
	private XYSeries lastXYSeries = null;
	private TimeSeries lastTimeSeries = null;
	private LegendItemCopier _legendCopier = null;
	private boolean _show3D = true;
	private boolean _vertical = false;
	private CurrencyType _currency = null; // this is THE currency for
	// this graphSet, it applies to all
	// series integrated here
	private final Map<String, LineGraphSection> _sectionMap = new HashMap();
	private boolean showKey = true;
	private boolean showZero = true;
	private String graphURI = null;
	private String rateFormatString = null;

	protected SyncRecord settings = null;

	public GraphSet(String title) {
		graphTitle = title;
	}

	public CurrencyType getCurrency() { return _currency; }

	public void setSettings(SyncRecord settings) { this.settings = settings; }

	public SyncRecord getSettings() { return settings; }

	public boolean getShowBarChart() { return (barData != null); }

	public TimeSeriesCollection getBarData() { return this.barData; }

	public LineGraphSection getDetailsByName(String name) { return _sectionMap.get(name); }

	/**
	 * this is data for a stacked area graph, it's like a time series multi-series but it uses xydataset so it's a different series!
	 */
	public void addStackedTimeSeries(String name, String details[], CurrencyType curr, String uri) {
		if(stackedData == null)
			stackedData = new TimeTableXYDataset();
		LineGraphSection thsGS = new LineGraphSection(name, details, curr, uri);
		// The XYSeries is never added to stackedData; it only carries the LineGraphSection key so
		// addStackedTimeData can find the current series name.
		lastXYSeries = new XYSeries(thsGS);
		// Each new series overwrites the graph's currency, so the last series added decides it.
		_currency = curr;
		// note that since the sectionMap is applicable for ALL types of graphs,
		// we have to make TimeSeries and XYSeries keys that implement Comparable
		_sectionMap.put(name, thsGS);
	}

	/* Add data to one of the xy data series */
	public void addStackedTimeData(RegularTimePeriod period, double value) {
		// Only valid after addStackedTimeSeries; the value is stored under the name of the most
		// recent series, so data for one series must be added before the next series is started.
		stackedData.add(period, value, ((LineGraphSection) lastXYSeries.getKey()).name);
	}

	/**
	 * this is like a non-stacked area graph, and is used for multiple series
	 */
	public TimeSeries addTimeSeries(String name, String details[], CurrencyType curr, String uri) {
		if(timeData == null) {
			timeData = new TimeSeriesCollection();
		}
		lastTimeSeries = new TimeSeries(name);
		// we're using the series KEY (which is Comparable) to hold app-specific data
		LineGraphSection thsGS = new LineGraphSection(name, details, curr, uri);
		// The key is a LineGraphSection rather than the name string, so makePieDataFromXYData can
		// recover details and uri from the series key.
		lastTimeSeries.setKey(thsGS);
		timeData.addSeries(lastTimeSeries);
		_currency = curr;
		_sectionMap.put(name, thsGS);
		return lastTimeSeries;
	}

	/* Add data to one of the xy data series */
	public void addTimeData(RegularTimePeriod oneDay, double value) {
		try {
			// addOrUpdate replaces the value when the period already exists; a SeriesException is
			// only logged and the point is dropped.
			lastTimeSeries.addOrUpdate(oneDay, value);
		} catch(SeriesException se) {
			System.err.println("possibly duplicate interval: " + se);
		}
	}

	public TimeSeries getTimeSeries() { return lastTimeSeries; }

	/*
	 * e.g. subheader: the section's identifying heading, could be a category name value: the string amount to display, which may differ slightly from the precise amount in
	 * 'portion' uri: a string which locates the line's source data someplace within Pelnovia portion: the section's relative or absolute contribution to the graph in a
	 * relative-to-others sense it is used mainly to order the sections
	 */
	public void addPieSection(String subheader, String[] details, String value, String uri, double portion) {
		addPieSection(subheader, details, value, uri, portion, null);
	}

	/*
	 * same description as above linked series is a reference to the corresponding item in the series our Pie graph needs to know about the corresponding series (if any)
	 */
	private void addPieSection(String subheader, String[] details, String value, String uri, double portion, Comparable linkedSeries) {
		if(pieData == null)
			pieData = new DefaultPieDataset();

		PieGraphSection pgs = new PieGraphSection(subheader, details, value, uri, portion, linkedSeries);

		// Slices are keyed by the PieGraphSection, whose equality depends on portion and name, so
		// two slices with the same name and portion collapse into one.
		pieData.setValue(pgs, portion);
	}

	/*
	 * Adds up the y values in the currently active xy-style graph and makes them slices in a pie chart values should add up to the total of all the individual items in the xy
	 * graph if cumulativePie is true, then only the last data point in the series is used
	 */
	public long makePieDataFromXYData(final CurrencyType ct, final char dec) {
		return makePieDataFromXYData(ct, dec, false);
	}

	public long makePieDataFromXYData(final CurrencyType ct, final char dec, final boolean cumulativePie) {
		XYDataset currXY = null;
		// A time series collection takes precedence over stacked data when both exist; with
		// neither, no pie is made and 0 is returned.
		if(timeData != null)
			currXY = timeData;
		else if(stackedData != null)
			currXY = stackedData;
		else
			return 0;
		long grandTotal = 0;
		int numItems, numSeries = currXY.getSeriesCount();
		for(int i = 0; i < numSeries; i++) {
			numItems = currXY.getItemCount(i);
			double value, thisTotal = 0;
			// see comments above about cumulativePie
			if(cumulativePie) {
				// An empty series has no last data point, so it is treated as NaN and contributes zero.
				value = numItems > 0 ? currXY.getYValue(i, numItems - 1) : Double.NaN; // the last data point in the series
				if(!Double.isNaN(value))
					thisTotal = value;
			} else {
				// this one series holds all of the data for one pie section
				for(int j = 0; j < numItems; j++) {
					value = currXY.getYValue(i, j);
					if(!Double.isNaN(value)) // NaN means we have no data for this
						// point, e.g. a collection series has
						// asynchronous data
						thisTotal += value;
				}
			}
			Comparable seriesKey = currXY.getSeriesKey(i);
			if(seriesKey instanceof LineGraphSection) {
				LineGraphSection gs = (LineGraphSection) seriesKey;
				// The displayed value is the total rounded to a long, for example 1234.6 becomes
				// 1235, while the slice portion keeps the unrounded total.
				addPieSection(gs.name, gs.details, ct.formatFancy(Math.round(thisTotal), dec), gs.uri, thisTotal, seriesKey);
			} else {
				// XY & pie graph section keys could be Strings when used by graph set
				String name = String.valueOf(seriesKey);
				LineGraphSection gs = getDetailsByName(name); // try to get further info for this pie
				addPieSection(name, gs == null ? null : gs.details, ct.formatFancy(Math.round(thisTotal), dec), gs == null ? null : gs.uri, thisTotal, seriesKey);
			}
			// The grand total sums the unrounded doubles into a long, so fractions are truncated
			// on each addition.
			grandTotal += thisTotal;
		}
		return grandTotal;
	}

	/*
	 * Compute the difference of the second series less the first series, used in the incomes vs. expenses bar chart. The difference from income to expenses is
	 * shown as positive amounts (income greater than expenses) or negative amounts (expenses exceeding income)
	 */
	public long makeDifferenceBarDataFromXYData() {
		if(timeData == null)
			return 0;
		long grandTotal = 0;
		int numSeries = timeData.getSeriesCount();
		// we only want to do this if we have income vs expense data
		if(numSeries != 2)
			return 0;
		this.barData = new TimeSeriesCollection();
		TimeSeries barTimeSeries = new TimeSeries(new LineGraphSection("_diff_", null, _currency, null));
		barData.addSeries(barTimeSeries);
		// use a set to gather the union of all dates in all series
		Set<RegularTimePeriod> dates = new TreeSet<RegularTimePeriod>();
		// Index 0 is treated as expenses and index 1 as income, so the caller must add the series
		// in that order.
		TimeSeries expenseTS = timeData.getSeries(0);
		TimeSeriesDataItem dataItem;
		for(int i = 0; i < expenseTS.getItemCount(); i++) {
			dates.add(expenseTS.getDataItem(i).getPeriod());
		}
		TimeSeries incomeTS = timeData.getSeries(1);
		for(int i = 0; i < incomeTS.getItemCount(); i++) {
			dates.add(incomeTS.getDataItem(i).getPeriod());
		}
		// now compute the differences
		for(RegularTimePeriod nextDate : dates) {
			dataItem = incomeTS.getDataItem(nextDate);
			// A period missing from one series counts as zero there, for example income 500 with
			// no expense gives a bar of 500.
			double income = (dataItem == null) ? 0 : dataItem.getValue().doubleValue();
			dataItem = expenseTS.getDataItem(nextDate);
			double expenses = (dataItem == null) ? 0 : dataItem.getValue().doubleValue();
			double difference = income - expenses;
			barTimeSeries.addOrUpdate(nextDate, difference);
			grandTotal += difference;
		}
		return grandTotal;
	}

	/**
	 * show the key box on this graph
	 */
	void setShowKey(boolean value) {
		showKey = value;
	}

	/**
	 * get this graph's title
	 */
	String getTitle() {
		return graphTitle;
	}

	/**
	 * set this graph's title
	 */
	void setTitle(String t) {
		graphTitle = t;
	}

	/**
	 * get this graph's sub title
	 */
	String getSubTitle() {
		return subTitle;
	}

	/**
	 * set this graph's sub title
	 */
	void setSubTitle(String t) {
		subTitle = t;
	}

	public void setURI(String uri) {
		graphURI = uri;
	}

	public void setLegendCopier(LegendItemCopier copier) { _legendCopier = copier; }

	public LegendItemCopier getLegendCopier() { return _legendCopier; }

	public void setShowIn3D(boolean value) { _show3D = value; }

	public boolean getShowIn3D() { return _show3D; }

	public void setIsVertical(boolean value) { _vertical = value; }

	public boolean getShowZero() { return showZero; }

	public void setShowZero(boolean showZero) { this.showZero = showZero; }

	public boolean isVertical() { return _vertical; }

	public String getURI() { return graphURI; }

	boolean showKey() {
		return showKey;
	}

	public boolean isCompact() {
		// redundant for now but allows future non-time series types
		return pieData == null || stackedData == null && timeData == null;
	}

	PieDataset getPieGraph() {
		return pieData;
	}

	XYDataset getMainGraph() {
		// Stacked data wins over time data when both are set.
		return (stackedData != null) ? stackedData : timeData;
	}

	public void setRateFormatString(String string) {
		rateFormatString = string;
	}

	/**
	 * The dec argument is not used; the stored string is returned as set.
	 */
	public String getRateFormatString(char dec) {
		return rateFormatString;
	}

	/**
	 * class to hold data for one section of a graph
	 */
	public class PieGraphSection implements Comparable<PieGraphSection> {

		String name = "", value = null, uri = null;
		String details[] = null;
		double portion = 0;
		Comparable linkedSeriesKey = null;

		PieGraphSection(String subheading, String[] details, String val, String sectionURI, double port, Comparable ser) {
			name = subheading;
			this.details = details;
			value = val;
			uri = sectionURI;
			portion = port;
			linkedSeriesKey = ser;
		}

		public String[] getDetails() { return details; }

		public String toString() {
			return name;
		}

		/**
		 * Orders slices by portion first and uses the name only to break ties.
		 */
		public int compareTo(PieGraphSection t) {
			if(this == t) {
				return 0;
			}
			if(portion < t.portion)
				return -1;
			if(portion > t.portion)
				return 1;
			return toString().compareTo(t.toString());
		}

		public boolean equals(Object o) {
			if(o == this)
				return true;
			if(o instanceof PieGraphSection) {
				return compareTo((PieGraphSection) o) == 0;
			}
			// A pie section equals a LineGraphSection or String with the same name, but those
			// types do not return equal in the other direction.
			if(o instanceof LineGraphSection) {
				return toString().compareTo(o.toString()) == 0;
			}
			if(o instanceof String) {
				return toString().compareTo((String) o) == 0;
			}
			return false;
		}

		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * class to hold data for one section of a graph
	 */
	class LineGraphSection implements Comparable<LineGraphSection> {

		String name = "", uri = null;
		String[] details = null;
		/**
		 * Held weakly, so getCurrencyType can return null once the currency is no longer strongly
		 * referenced.
		 */
		java.lang.ref.WeakReference<CurrencyType> currency = null;

		LineGraphSection(String subheading, String[] details, CurrencyType ct, String sectionURI) {
			name = subheading;
			this.details = details;
			uri = sectionURI;
			currency = new java.lang.ref.WeakReference<>(ct);
		}

		public CurrencyType getCurrencyType() {
			return currency == null ? null : currency.get();
		}

		public String toString() {
			return name;
		}

		/**
		 * Ordering and equality use only the name; details, uri and currency are ignored.
		 */
		public int compareTo(LineGraphSection t) {
			return toString().compareTo(t.toString());
		}

		public boolean equals(Object o) {
			if(o == this)
				return true;
			if(o instanceof LineGraphSection) {
				return compareTo((LineGraphSection) o) == 0;
			}
			return false;
		}

		public int hashCode() {
			return name.hashCode();
		}
	}
}
