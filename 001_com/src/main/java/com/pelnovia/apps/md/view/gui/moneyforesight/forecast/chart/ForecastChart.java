/*
 * Builds and drives a JFreeChart time-series chart of forecast balances, wrapped in a Swing
 * ChartPanel. The constructor sets up axes, renderer and a plot with no dataset, then registers a
 * calculation listener; each finished calculation installs its dataset, series colours and a fresh
 * plot-change listener. A click on the chart moves the domain crosshair, and the resulting plot
 * change redraws a date label plus one balance label per series at that day. Per-account range
 * markers are kept in a map keyed by account UUID and added to or removed from the plot according
 * to the markers-visible flag.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.moneyforesight.AccountTimeSeries;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightCalculationListener;
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightDates;
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightForecastCalculation;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class ForecastChart {

  private final PelnoviaGUI mdGUI;
  private final MDColors colors;
  private final JFreeChart chart;
  private final ChartPanel chartPanel;

  /**
   * Holds every account marker created, shown or not, so hidden markers can be re-added later and
   * an account's markers can be replaced as a group.
   */
  private final Map<String, List<Marker>> currentAccountMarkersByAccountUUID =
    new HashMap<>();

  /**
   * A single shared instance, so the remove call in setZeroBalanceMarkerVisible finds the same
   * object that was added.
   */
  private final Marker zeroBalanceMarker = new ValueMarker(0.0, Color.RED, new BasicStroke(1));

  private XYPlot plot;
  private PlotChangeListener crosshairListener;
  private final PelnoviaDateFormatter pelnoviaDateFormatter;
  private final DataSetManager dataSetManager;
  private final XYLineAndShapeRenderer lineRenderer;
  private final NumberAxis balanceAxis;
  private final DateAxis dateAxis;

  /**
   * When false, new account markers are only recorded in the map, not added to the plot.
   */
  private boolean showMarkers;
  private boolean zeroBalanceMarkerVisible;
  /**
   * Used to format balance annotations for series that are not account-currency series;
   * updateDisplayCurrency replaces it.
   */
  private CurrencyType displayCurrencyType;
  private final AccountHelper accountHelper;

  public ForecastChart(
      PelnoviaGUI mdGUI,
      CurrencyType baseCurrencyType,
      DataSetManager dataSetManager,
      PelnoviaDateFormatter pelnoviaDateFormatter,
      int axisFontSizeIncreaseInPixels,
      Dimension preferredSize,
      AccountHelper accountHelper) {

    this.mdGUI = mdGUI;

    this.colors = MDColors.getSingleton();

    this.displayCurrencyType = baseCurrencyType;
    this.accountHelper = accountHelper;
    // number of decimal places follows the base currency

    NumberFormat numberFormat2dp = NumberFormat.getNumberInstance();
    numberFormat2dp.setMinimumFractionDigits(baseCurrencyType.getDecimalPlaces());
    numberFormat2dp.setMaximumFractionDigits(baseCurrencyType.getDecimalPlaces());
    lineRenderer = createLineRenderer(baseCurrencyType.getPrefix());

    this.pelnoviaDateFormatter = pelnoviaDateFormatter;
    this.dataSetManager = dataSetManager;

    balanceAxis = new NumberAxis("Balance (" + baseCurrencyType.getIDString() + ")");
    dateAxis = new DateAxis("Date");

    customiseAxis(balanceAxis, axisFontSizeIncreaseInPixels);
    customiseAxis(dateAxis, axisFontSizeIncreaseInPixels);

    // The plot starts with no dataset; createXYPlot installs one when a forecast calculation
    // finishes.
    plot = new XYPlot(null, dateAxis, balanceAxis, lineRenderer);

    chart = new JFreeChart(plot);
    chart.setBackgroundPaint(colors.homepageSectionBG);

    // Must run after the chart exists, because it reads the chart's legend and wires clicks to the
    // chart.
    chartPanel = createChartPanel(preferredSize);

    // Registered last, so a finished calculation can rely on plot, renderer and panel already
    // being built.
    this.dataSetManager.addCalculationListener(new ForesightCalculationListener() {
      @Override
      public void foresightCalculationFinished(@NotNull ForesightForecastCalculation data) {
        createXYPlot(data);
      }

      @Override
      public void foresightCalculationReset(@NotNull ForesightForecastCalculation data) {
        onDataSetReset(data);
      }
    });
  }

  private void onDataSetReset(@NotNull ForesightForecastCalculation data) {
    // nothing to do on reset
  }

  /**
   * Draws lines without point shapes; with stroke auto-population off, every series uses the
   * 3-pixel default stroke.
   */
  private XYLineAndShapeRenderer createLineRenderer(String currencyPrefix) {
    XYToolTipGenerator toolTipGenerator = createToolTipGenerator(currencyPrefix);
    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
    renderer.setAutoPopulateSeriesStroke(false);
    renderer.setDefaultStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
    renderer.setDefaultToolTipGenerator(toolTipGenerator);
    return renderer;
  }

  /**
   * The format gives the series key, the x value as a short date, and the y value with exactly two
   * decimals after the currency prefix.
   */
  private XYToolTipGenerator createToolTipGenerator(String currencyPrefix) {
    // tooltip shows the value with the currency prefix
    String tooltipFormatString = "{0}: ({1}, " + currencyPrefix + " {2})";
    DateFormat tooltipDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    NumberFormat numberFormatter = NumberFormat.getInstance();
    numberFormatter.setMinimumFractionDigits(2);
    numberFormatter.setMaximumFractionDigits(2);
    return new StandardXYToolTipGenerator(tooltipFormatString, tooltipDateFormat, numberFormatter);
  }

  /**
   * Called for each finished calculation; it reuses the same plot object and only swaps its
   * contents.
   */
  private XYPlot createXYPlot(@NotNull ForesightForecastCalculation data) {
    plot.setDataset(data.getDataSet());

    // A new supplier restarts the paint cycle, so series without an account colour get paints from
    // the start of the filtered cycle on each recalculation.
    plot.setDrawingSupplier(new CustomDrawingSupplier());

    plot.setDomainCrosshairLockedOnData(false);
    plot.setDomainCrosshairVisible(true);
    plot.setBackgroundPaint(colors.graphBGGradient);

    // refresh the crosshair annotations whenever the plot changes
    if (crosshairListener != null) {
      plot.removeChangeListener(crosshairListener);
    }
    // The old listener is removed first so only one listener exists, and it always refers to the
    // latest calculation's data.
    crosshairListener = event -> displayAnnotationsForCrosshair(data);
    plot.addChangeListener(crosshairListener);

    // When a total line is shown it is series 0 and gets a fixed colour; account series are
    // coloured below by their own indices.
    if (data.isShowingTotalPlot()) {
      lineRenderer.setSeriesPaint(0, Colors.CHART_TOTAL_PLOT_LINE);
    }

    Map<String, Integer> seriesIndexByAccountUUID = data.getSeriesIndexByAccountUUID();
    // Accounts with no configured colour keep whatever paint the drawing supplier assigns.
    seriesIndexByAccountUUID.forEach((accountUuid, seriesIndex) -> {
      Color accountColor = accountHelper.getColorForAccountUuid(accountUuid);
      if (accountColor != null) {
        lineRenderer.setSeriesPaint(seriesIndex, accountColor);
      }
    });

    return plot;
  }

  /**
   * Runs on every plot change; a crosshair move from a click lands here and rebuilds all text
   * annotations for that day.
   */
  private void displayAnnotationsForCrosshair(ForesightForecastCalculation data) {
    double crosshairXValue = plot.getDomainCrosshairValue();

    // A crosshair value of 0.0 is treated as no position yet, leaving existing annotations alone.
    if (crosshairXValue == 0.0) {
      return;
    }

    // Annotations are added and removed with notify false, so these changes fire no plot change
    // event and do not re-enter this listener.
    removeAllAnnotations();

    // The crosshair x value is milliseconds since the epoch, cast down to a Date.
    Date date = new Date((long) crosshairXValue);
    displayDateAnnotation(crosshairXValue, date);

    // at this point, we have to force start of day since we will have set the date to be
    // accurate down to the second, so if we do Day.equals(Date) this will return false
    Day day = new Day(date);
    data.forEachTimeSeries(timeSeries -> {
      TimeSeriesDataItem dataItem = timeSeries.getDataItem(day);
      if (dataItem != null) {
        Number balance = dataItem.getValue();
        String balanceText = getAnnotationText(timeSeries, (Double) balance);

        // The label sits 30 balance units above the point, e.g. a balance of 1000.0 puts the label
        // baseline at 1030.0.
        XYTextAnnotation xyTextAnnotation = new XYTextAnnotation(
            balanceText, crosshairXValue, (Double) balance + 30);
        xyTextAnnotation.setTextAnchor(TextAnchor.BASELINE_LEFT);
        xyTextAnnotation.setPaint(colors.defaultTextForeground);

        plot.addAnnotation(xyTextAnnotation, false);
      }
    });
  }

  /**
   * Places the formatted date at the crosshair x, at the top of the balance data range.
   */
  private void displayDateAnnotation(double crosshairXValue, Date date) {
    String dateLabel = pelnoviaDateFormatter.format(date);

    // we want click on the date range regardless of what account is selected, so pass
    // balance axis here (we only use one balance axis)
    Range dataRange = plot.getDataRange(balanceAxis);
    // With no data in the plot there is no range, and no date label is drawn.
    if (dataRange != null) {
      double upperBound = dataRange.getUpperBound();

      XYTextAnnotation dateAnnotation = new XYTextAnnotation(dateLabel, crosshairXValue,
          upperBound);
      dateAnnotation.setPaint(colors.defaultTextForeground);
      plot.addAnnotation(dateAnnotation, false);
    }
  }

  /**
   * Account-currency series store reference-currency values; these are converted back to the
   * account's own currency before formatting, while other series are formatted in the display
   * currency.
   */
  private String getAnnotationText(TimeSeries timeSeries, double balance) {
    if (timeSeries instanceof AccountTimeSeries.AccountCurrencyTimeSeries) {
      AccountTimeSeries.AccountCurrencyTimeSeries accountTimeSeries =
          (AccountTimeSeries.AccountCurrencyTimeSeries) timeSeries;
      double currencyValue = accountTimeSeries.convertRefToAccountCurrencyValue(balance);
      return formatCurrency(currencyValue, accountTimeSeries.getCurrencyType());
    }
    return formatCurrency(balance, displayCurrencyType);
  }

  /**
   * Converts the double to the currency's long amount, then formats it using the user's decimal
   * character preference.
   */
  private String formatCurrency(double amount, CurrencyType currencyType) {
    long longAmt = currencyType.getLongValue(amount);
    return currencyType.formatFancy(longAmt, mdGUI.getPreferences().getDecimalChar(), true);
  }

  private void removeAllAnnotations() {
    for (XYAnnotation annotation : plot.getAnnotations()) {
      // Removing with notify false keeps the clearing silent, matching how the annotations were
      // added.
      plot.removeAnnotation(annotation, false);
    }
  }

  /**
   * Styles the chart's legend, if any, and creates the panel with a click listener.
   */
  private ChartPanel createChartPanel(Dimension preferredSize) {
    LegendTitle legend = chart.getLegend();
    if (legend != null) {
      legend.setBackgroundPaint(colors.defaultBackground);
      legend.setFrame(new BlockBorder(colors.headerBorder));
      legend.setItemPaint(colors.defaultTextForeground);
    }

    //
    // Create the Panel to hold Chart
    //
    ChartPanel chartPanel = new ChartPanel(chart);
    chartPanel.setBackground(colors.homePageAltBG);
    chartPanel.setForeground(colors.defaultTextForeground);
    chartPanel.setPreferredSize(preferredSize);

    // handle domain and range axis clicks
    ChartMouseListener listener = new ChartMouseListener() {

      @Override
      public void chartMouseClicked(ChartMouseEvent event) {
        // The panel's anchor is the clicked point; passing it to the chart lets the XY plot set
        // its crosshair there, which triggers the annotation listener.
        Point2D anchor = chartPanel.getAnchor();
        chart.handleClick((int) anchor.getX(), (int) anchor.getY(), chartPanel.getChartRenderingInfo());
      }

      @Override
      public void chartMouseMoved(ChartMouseEvent event) {
      }

    };
    chartPanel.addChartMouseListener(listener);

    return chartPanel;
  }

  /**
   * Derives a bold label font from the axis's current one, enlarged by the given pixel count, and
   * applies the shared text colour to labels and tick labels.
   */
  private void customiseAxis(Axis axis, int sizeIncreaseInPixels) {
    Font labelFont = axis.getLabelFont();
    int labelFontSize = labelFont.getSize();
    Font newLabelFont = labelFont.deriveFont(Font.BOLD, labelFontSize + sizeIncreaseInPixels);

    axis.setLabelFont(newLabelFont);

    axis.setTickLabelPaint(colors.defaultTextForeground);
    axis.setLabelPaint(colors.defaultTextForeground);
  }

  /**
   * Component containing chart
   *
   * @return chart as a Swing Component
   */
  public ChartPanel getChartPanel() {
    return this.chartPanel;
  }

  /**
   * Tooltips keep two decimals whatever the new currency's decimal places.
   */
  public void updateDisplayCurrency(CurrencyType displayCurrencyType) {
    this.displayCurrencyType = displayCurrencyType;

    String balanceAxisLabel = "Balance (" + displayCurrencyType.getIDString() + ")";
    balanceAxis.setLabel(balanceAxisLabel);

    // tooltip shows the value with the currency prefix
    String currencyPrefix = displayCurrencyType.getPrefix();
    lineRenderer.setDefaultToolTipGenerator(createToolTipGenerator(currencyPrefix));
  }

  /**
   * Widens the date axis on both sides by a fifteenth of the forecast span, using integer
   * division: 365 days gives 365 / 15 = 24 days each side, and spans under 15 days get no padding.
   */
  public void setFutureDate(int futureDate) {
    int now = DateUtil.getStrippedDateInt();

    // calculate how far in the future the forecast goes and get
    // back a few days for beauty
    int numberOfDays = DateUtil.calculateDaysBetween(now, futureDate);
    int buffer = numberOfDays / 15; // ~24 days for 1 year
    int minimumLocalDate = DateUtil.incrementDate(now, 0, 0, -buffer);
    int maximumLocalDate = DateUtil.incrementDate(futureDate, 0, 0, buffer);

    dateAxis.setMinimumDate(ForesightDates.getDateFor(minimumLocalDate));
    dateAxis.setMaximumDate(ForesightDates.getDateFor(maximumLocalDate));
  }

  /**
   * Drops every recorded marker from the plot and the map, then records and possibly shows the new
   * set.
   */
  public void resetAccountMarkers(List<AccountMarkers> markers) {
    removeAllAccountMarkers();

    displayMarkers(markers);
  }

  /**
   * Each marker takes the series index of its account group, so its colour follows that series.
   */
  private void displayMarkers(List<AccountMarkers> markers) {
    for (AccountMarkers accountMarkers : markers) {
      for (AccountMarkerInfo markerInfo : accountMarkers.getMarkerInfos()) {
        displayMarker(markerInfo, accountMarkers.getSeriesIndex());
      }
    }
  }

  /**
   * Unlike hideAllAccountMarkers, this also forgets the markers, so they cannot be shown again
   * later.
   */
  private void removeAllAccountMarkers() {
    hideAllAccountMarkers();

    currentAccountMarkersByAccountUUID.clear();
  }

  /**
   * Removes markers from the plot only; the map keeps them for setMarkersVisible(true).
   */
  private void hideAllAccountMarkers() {
    currentAccountMarkersByAccountUUID.values().forEach(this::removeMarkers);
  }

  private void removeMarkers(List<Marker> markers) {
    markers.forEach(plot::removeRangeMarker);
  }

  /**
   * Creates a horizontal range marker at the account amount, labelled with the marker name at the
   * right edge of the plot.
   */
  private void displayMarker(AccountMarkerInfo markerInfo, int seriesIndex) {
    String accountUUID = markerInfo.getAccountUUID();
    double amount = markerInfo.getAmount();

    ValueMarker marker = new ValueMarker(amount);
    marker.setLabel(markerInfo.getName());

    marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
    marker.setLabelAnchor(RectangleAnchor.RIGHT);
    marker.setStroke(new BasicStroke(1.0f));
    // The renderer's paint for the series, which is null for a series with no paint yet, leaves
    // the marker's default paint in place.
    Paint paint = lineRenderer.lookupSeriesPaint(seriesIndex);
    if (paint != null) {
      marker.setPaint(paint);
    }

    // The marker is recorded below even when hidden, so turning markers on later shows it.
    if (showMarkers) {
      plot.addRangeMarker(marker);
    }

    List<Marker> accountMarkers = getMarkersForAccount(accountUUID);
    accountMarkers.add(marker);
  }

  /**
   * Creates the account's list on first use, so callers can always add to the result.
   */
  private List<Marker> getMarkersForAccount(String accountUUID) {
    return currentAccountMarkersByAccountUUID.computeIfAbsent(accountUUID, k -> new ArrayList<>());
  }

  /**
   * The account's old markers are taken out of both the plot and the map before its new markers
   * are recorded, so they do not pile up.
   */
  public void updateMarkersForAccount(Account account, AccountMarkers markers) {
    String accountUUID = account.getUUID();
    List<Marker> existingMarkers = currentAccountMarkersByAccountUUID.remove(accountUUID);
    if (existingMarkers != null) {
      removeMarkers(existingMarkers);
    }

    displayMarkers(Collections.singletonList(markers));
  }

  /**
   * Adds or removes the one shared red line at a balance of zero.
   */
  public void setZeroBalanceMarkerVisible(boolean visible) {
    this.zeroBalanceMarkerVisible = visible;
    if (visible) {
      plot.addRangeMarker(zeroBalanceMarker);
    } else {
      plot.removeRangeMarker(zeroBalanceMarker);
    }
  }

  public boolean isZeroBalanceMarkerVisible() {
    return this.zeroBalanceMarkerVisible;
  }

  public void setMarkersVisible(boolean visible) {
    // Returning early when the state is unchanged keeps already-shown markers from being added to
    // the plot a second time.
    if (showMarkers == visible) {
      return;
    }

    showMarkers = visible;
    if (showMarkers) {
      for (List<Marker> markers : currentAccountMarkersByAccountUUID.values()) {
        markers.forEach(plot::addRangeMarker);
      }
    } else {
      hideAllAccountMarkers();
    }
  }

  public boolean isMarkersVisible() {
    return showMarkers;
  }

}
