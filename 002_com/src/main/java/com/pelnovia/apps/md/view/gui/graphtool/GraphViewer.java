/*
 * Builds and shows the charts for one GraphSet: a main XY chart (stacked area, time series with an
 * optional difference-bar overlay, or a horizontal line chart) and an optional pie chart whose
 * slice colors follow the main series. setGraph must run first, because it creates the JFreeChart
 * objects and their ChartPanels, and every other method reads those fields. GraphLayoutManager
 * stacks the panels on screen with the pie on top, while renderGraphs draws the same charts again
 * below a title header for PNG export and printing. The inner formatter and tooltip classes format
 * axis ticks and hover text using the preferred decimal character and each series' currency.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * The main panel that contains the charts.
 */
public class GraphViewer extends JPanel implements MDPrintable {
  /**
   * Centered on the origin so each 5x5 point marker sits exactly over its data point instead of
   * hanging down and to the right of it.
   */
  private final static Shape circleShape = new Ellipse2D.Float(-2.5f, -2.5f, 5.0f, 5.0f);
  private final static float plotBGAlpha = 0.0f;
  private final static float chartBGAlpha = 0.0f;
  /**
   * Shared by the panel fill and the main plot background: light grey at the top fading to white
   * by y=250, and solid white below that.
   */
  private static Paint viewerBG = new GradientPaint(0.0f, 0.0f, new Color(240, 240, 240), 0.0f, 250.0f, Color.white);
  private static Paint graphGridColor = new Color(0, 0, 0, 125);
  private GraphSet graphSet = null;
  private ChartPanel pieChartPanel = null;
  private JFreeChart pieChart = null;
  private JFreeChart mainChart = null;
  private ChartPanel mainChartPanel = null;
  private final PelnoviaGUI mdGUI;
  /**
   * Decimal character from the user's preferences; rateFormat and every currency formatting call
   * in the inner classes use it.
   */
  private final char dec;
  private final CustomDateFormat dateFormat;

  private PieToolTipGenerator toolTipGenerator;
  private PieSectionLabelGenerator labelGenerator;
  private XYToolTipGenerator xyToolTipGenerator;
  private DecimalFormat rateFormat;

  public GraphViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.dec = mdGUI.getPreferences().getDecimalChar();
    this.dateFormat = mdGUI.getPreferences().getShortDateFormatter();
    setLayout(new GraphLayoutManager());
    setOpaque(true);
    setBackground(Color.white);
    
    // Rates show at most six fraction digits and no trailing zeros. For example 1.2345678 becomes
    // "1.234568", printed with the preferred decimal character in place of the default one.
    this.rateFormat = new DecimalFormat("#.######");
    DecimalFormatSymbols rateSymbols = this.rateFormat.getDecimalFormatSymbols();
    rateSymbols.setDecimalSeparator(dec);
    this.rateFormat.setDecimalFormatSymbols(rateSymbols);

    this.toolTipGenerator = new PieChartToolTipGenerator();
    this.labelGenerator = new StandardPieSectionLabelGenerator();
    this.xyToolTipGenerator = new TimeSeriesToolTipGenerator();
  }

  /**
   * A single Rectangle reused on every paint, so getBounds fills it in place rather than creating
   * a new one each repaint.
   */
  private Rectangle paintBounds = new Rectangle(0, 0, 0, 0);
  /**
   * The gradient is painted only when the Graphics is a Graphics2D, and the original paint is
   * restored before the normal Swing painting runs.
   */
  public void paintComponent(Graphics grx) {
    if (grx instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D)grx;
      Paint oldPaint = g2.getPaint();
      g2.setPaint(viewerBG);
      g2.fill(getBounds(paintBounds));
      g2.setPaint(oldPaint);
    }
    super.paintComponent(grx);
  }

  public GraphSet getGraphSet() {
    return graphSet;
  }

  public ChartPanel getPieChart() {
    return pieChartPanel;
  }

  /** set the graph data to display */
  public void setGraph(GraphSet graphSet) {
    this.graphSet = graphSet;
    this.removeAll();
    ColorEnumerator colorEnum = new ColorEnumerator();
    Stroke stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    pieChartPanel = null;
    pieChart = null;
    mainChart = null;
    mainChartPanel = null;
    XYDataset mainModel = graphSet.getMainGraph();
    PieDataset pieModel = graphSet.getPieGraph();
    
    HashMap<Comparable, Paint> mainColors = null;
    
    if (mainModel != null) {
      // The main chart gets its own legend only when there is no pie and the GraphSet asks for a
      // key. When a pie is present, any key goes on the pie instead.
      boolean showLegend = (pieModel == null && graphSet.showKey());

      // first we set up the main graph
      if (mainModel instanceof org.jfree.data.time.TimeTableXYDataset) {
        // these datasets can be operated upon for stacked graphs
        this.mainChart = ChartFactory.createStackedXYAreaChart(null, null, null, 
                (org.jfree.data.time.TimeTableXYDataset)mainModel,
                PlotOrientation.VERTICAL,
                showLegend,
                true,
                true);
        // Swaps in a DateAxis with zero margins so the stacked areas run right to both edges of
        // the plot.
        org.jfree.chart.axis.DateAxis xAxis = new org.jfree.chart.axis.DateAxis(null);
        xAxis.setLowerMargin(0.0);
        xAxis.setUpperMargin(0.0);
        ((XYPlot) this.mainChart.getPlot()).setDomainAxis(xAxis);
      } else if (mainModel instanceof TimeSeriesCollection) {
        this.mainChart = ChartFactory.createTimeSeriesChart(null, null, null,
                mainModel, showLegend, true, true);
        // Overlays the difference bars as a second dataset (index 1) with its own renderer.
        // getBarData must therefore be a TimeSeriesCollection, as the DifferenceBarRenderer
        // constructor requires.
        if (graphSet.getShowBarChart()) {
          XYBarRenderer barRenderer = new DifferenceBarRenderer(graphSet.getBarData());
          ((XYBarRenderer)barRenderer).setBaseToolTipGenerator(new BarChartToolTipGenerator(mdGUI.getStr("bdgt_diff")));
          XYPlot plot = (XYPlot)this.mainChart.getPlot();
          plot.setDataset(1, graphSet.getBarData());
          plot.setRenderer(1, barRenderer);
        }
      } else {
        this.mainChart = ChartFactory.createXYLineChart(null, null, null,
                mainModel, PlotOrientation.HORIZONTAL,
                showLegend,
                true,
                true);
      }
      this.mainChart.setBackgroundPaint(Color.white);
      this.mainChart.setBackgroundImageAlpha(1.0f);
      XYPlot plot = (XYPlot) this.mainChart.getPlot();
      plot.setRangeZeroBaselineVisible(true);

      // make sure the range axis is formatted correctly
      CurrencyType curr = graphSet.getCurrency();
      // The axis currency comes from the GraphSet first. If that is null, it comes from the first
      // series key, and only that first series is checked. Without a currency the default number
      // labels stay, and zero is kept in the auto range.
      if (mainModel.getSeriesCount() > 0) {
        Comparable mainKey = mainModel.getSeriesKey(0);
        
        // determine the axis formatting
        if (curr==null && mainKey instanceof GraphSet.LineGraphSection) {
          // pull the currency from the series
          curr = ((GraphSet.LineGraphSection)mainKey).currency;
        }
        ValueAxis yAxis = plot.getRangeAxis();
        if (curr != null && yAxis instanceof NumberAxis) {
          ((NumberAxis)yAxis).setNumberFormatOverride(new CurrencyNumberFormat(curr));
          ((NumberAxis)yAxis).setAutoRangeIncludesZero(false);
        }
      }

      // transfer the colors we use for the main graph to the pie chart
      mainColors = new HashMap<Comparable, Paint>();
      XYItemRenderer existing = plot.getRenderer();
      if (existing instanceof AbstractXYItemRenderer) {
        AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) existing;
        renderer.setBaseToolTipGenerator(xyToolTipGenerator);
        // A new ColorEnumerator is made on each setGraph call, so series i gets the same color
        // every time the same data is shown. Each color is also recorded by series key for the
        // pie.
        for (int i=0; i < mainModel.getSeriesCount(); i++) {
           Paint seriesPaint = colorEnum.nextColor();
           renderer.setSeriesPaint(i, seriesPaint);
           renderer.setSeriesStroke(i, stroke);
           renderer.setSeriesShape(i, circleShape);
           
           
           
           mainColors.put(mainModel.getSeriesKey(i), seriesPaint);
        }
      }
      // Only line-and-shape renderers get filled point markers. Other renderers keep their default
      // look.
      if (existing instanceof XYLineAndShapeRenderer) {
        ((XYLineAndShapeRenderer)existing).setBaseShapesVisible(true);
        ((XYLineAndShapeRenderer)existing).setBaseShapesFilled(true);
      }
      plot.setDomainGridlinePaint(graphGridColor);
      plot.setRangeGridlinePaint(graphGridColor);

      plot.setOutlineVisible(false);
      this.mainChart.setPadding(new RectangleInsets(0,0,0,0));
      this.mainChart.setBorderVisible(false);

      // make sure the plot is visible
      plot.setBackgroundPaint(viewerBG);
      plot.setBackgroundImageAlpha(plotBGAlpha);

      // add crosshairs
      plot.setDomainCrosshairVisible(true);
      plot.setRangeCrosshairVisible(true);
      
      // need to format the domain axis
      ValueAxis domainAxis = plot.getDomainAxis();
      // Time axes show tick labels as a two-digit month and a four-digit year, and the axis line
      // is hidden.
      if (domainAxis instanceof DateAxis) {
        DateAxis axis = (DateAxis)domainAxis;
        axis.setAxisLineVisible(false);
        axis.setDateFormatOverride(new SimpleDateFormat("MM-yyyy"));
      }

      // The panel is created without an offscreen buffer. The zero delays and the
      // Integer.MAX_VALUE dismiss delay make tooltips appear at once and stay up while the mouse
      // is over the chart.
      this.mainChartPanel = new ChartPanel(this.mainChart, false);
      this.mainChartPanel.setInitialDelay(0);
      this.mainChartPanel.setReshowDelay(0);
      this.mainChartPanel.setDismissDelay(Integer.MAX_VALUE);
      this.mainChartPanel.setMouseZoomable(true);
      this.mainChartPanel.setOpaque(false);
    }

    // Runs whether or not a main chart exists. When there is no main chart, mainColors stays null
    // and the pie keeps the library's default section colors.
    if (pieModel != null) {
      // make the pie chart which displays supplemental information along with
      // the main graph.  this pie chart may also have a key and thus might
      // take up most of the graph area.
      boolean showKey = graphSet.showKey();
      // The 3D variant darkens the side walls and draws the slices at 60% opacity.
      if (graphSet.getShowIn3D()) {
        this.pieChart = ChartFactory.createPieChart3D(null, pieModel, false, true, true);
        PiePlot3D plot = (PiePlot3D)this.pieChart.getPlot();
        plot.setDarkerSides(true);
        plot.setForegroundAlpha(0.6f);
      } else {
        this.pieChart = ChartFactory.createPieChart(null, pieModel, false, true, true);
      }

      PiePlot plot = (PiePlot)this.pieChart.getPlot();
      plot.setCircular(true);

      String subTitle = graphSet.getSubTitle();
      if (subTitle != null && subTitle.length() > 0) {
        List<Title> subTitles = new ArrayList<Title>();
        subTitles.add(new TextTitle(subTitle));
        this.pieChart.setSubtitles(subTitles);
      }
      // Either a legend or on-slice labels is shown, never both. The labels show the section key
      // and its percentage ({0} and {2}).
      if (showKey) {
        addLegend(graphSet, plot, this.pieChart);
      } else {
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
      }

      this.pieChart.setPadding(new RectangleInsets(0,0,0,0));
      this.pieChart.setBorderVisible(false);

      // For each pie key that is a PieGraphSection, if its linked series key has a main-chart
      // color, that color is registered under the linked series key.
      if (mainColors != null) {
        // install the main colors so that the pie sections match the main graph
        for (int i=0; i < pieModel.getItemCount(); i++) {
          Comparable c = pieModel.getKey(i);
          if (c instanceof GraphSet.PieGraphSection) {
            Comparable linkedSeriesKey = ((GraphSet.PieGraphSection)c).linkedSeriesKey;
            if (linkedSeriesKey != null && mainColors.containsKey(linkedSeriesKey)) {
              plot.setSectionPaint(linkedSeriesKey, (Paint)mainColors.get(linkedSeriesKey));
            }
          }
        }
      }

      // style the plot
      plot.setBackgroundImageAlpha(plotBGAlpha);
      
      // The first slice starts at 135 degrees, measured counterclockwise from three o'clock, which
      // is the upper-left of the pie.
      plot.setStartAngle(135.0);
      plot.setInsets(new RectangleInsets(0,0,0,0));
      plot.setToolTipGenerator(this.toolTipGenerator);
      plot.setLegendLabelGenerator(this.labelGenerator);
      
      // Leaves 10% of the plot area as space around the pie.
      plot.setInteriorGap(0.1);
      plot.setOutlineStroke(null);
      
      plot.setBackgroundPaint(null); // no background
      this.pieChart.setBackgroundPaint(null);  // no background

      this.pieChartPanel = new ChartPanel(this.pieChart, false);
      this.pieChartPanel.setInitialDelay(0);
      this.pieChartPanel.setReshowDelay(0);
      this.pieChartPanel.setDismissDelay(Integer.MAX_VALUE);
      this.pieChartPanel.setBorder(null);
      this.pieChartPanel.setMouseZoomable(true);
      this.pieChartPanel.setBackground(mdGUI.getColors().homePageBG);
      this.pieChart.setBackgroundPaint(null);  // no background
      this.pieChart.setBackgroundImageAlpha(chartBGAlpha);
    }

    // The GridC constraints are passed to add, but GraphLayoutManager ignores them
    // (addLayoutComponent is empty). Final positions come only from layoutContainer.
    if (this.mainChartPanel != null) {
      add(this.mainChartPanel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());
    }
    if (this.pieChartPanel != null) {
      add(this.pieChartPanel, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
    }
    validate();
  }

  /**
   * Removes the on-slice labels and attaches a framed legend to the chart. In JFreeChart, a legend
   * at the top or bottom edge uses the first arrangement and one at the left or right edge uses
   * the second. A vertical GraphSet therefore gets a column list along the bottom, and any other
   * GraphSet gets the ColumnArrangement on the right.
   */
  private static void addLegend(GraphSet graphSet,
                                PiePlot plot, JFreeChart chart) {
    // add the legend
    plot.setLabelGenerator(null);
    Object o;
    RectangleEdge edge;
    if (graphSet.isVertical()) {
      o = new ColumnArrangement();
      edge = RectangleEdge.BOTTOM;
    } else {
      o = new FlowArrangement();
      edge = RectangleEdge.RIGHT;
    }
    LegendTitle legend = new LegendTitle(plot,
            (Arrangement) o,
            new ColumnArrangement());
    legend.setMargin(new RectangleInsets(4, 6, 4, 6));
    legend.setFrame(new LineBorder());
    legend.setItemLabelPadding(new RectangleInsets(4, 6, 4, 6));
    legend.setPosition(edge);
    legend.setBackgroundPaint(null);
    // see if we need to fake it out
    LegendItemSource[] sources = legend.getSources();
    // When the GraphSet supplies a copier, it takes a copy of the plot's items and becomes the
    // legend's only source. This code assumes at least one source exists, since it reads
    // sources[0].
    LegendItemCopier copier = graphSet.getLegendCopier();
    if (copier != null && sources != null) {
      copier.copyFrom(sources[0]);
      legend.setSources(new LegendItemSource[]{copier});
    }
    // Registers the chart as a listener so that changes to the legend trigger a chart redraw.
    legend.addChangeListener(chart);
    chart.addLegend(legend);
  }


  /**
   * Writes PNG bytes to the caller's stream and does not close it.
   */
  public void saveGraph(OutputStream outStream) throws IOException {
    BufferedImage img = getGraphAsImage();
    ChartUtilities.writeBufferedImageAsPNG(outStream, img);
  }

  /** get the graphic that is currently being displayed on screen */
  public BufferedImage getGraphAsImage() {
    Dimension sz = getSize();
    BufferedImage img = new BufferedImage(sz.width, sz.height,
            java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
    Graphics graphics = img.getGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, sz.width, sz.height);
    renderGraphs(graphics, sz.width, sz.height);
    return img;
  }

  public boolean usesWholePage() {
    return false;
  }

  /**
   * Portrait whenever a pie chart exists, because the pie and main chart are stacked vertically.
   * Landscape otherwise.
   */
  public boolean isLandscape() {
    if (pieChart != null) {
      return false;
    }
    return true;
  }

  public String getTitle() {
    return graphSet.getTitle();
  }

  /**
   * The page size is truncated to whole pixels, for example 612.9 becomes 612. The whole graph is
   * drawn on that one page, regardless of pageNum.
   */
  public boolean printPage(Graphics g, int pageNum, double width, double height, int resolution) {
    renderGraphs(g, (int) width, (int) height);
    return false;
  }

  public String getSettingsKey() {
    return "graphs";
  }



  /**
   * Draws a centered title header followed by the charts into a w by h area. Any failure,
   * including a non-Graphics2D context failing a cast, is caught at the end and reported as a save
   * error.
   */
  private void renderGraphs(Graphics g, int w, int h) {
    try {
      int fontSize = 10;
      // Font preferences are optional. If reading them fails, a warning is printed and the
      // context's current font is kept, with fontSize left at 10.
      try {
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        Font f = g.getFont();
        String fontName = prefs.getSetting("print.font_name", f.getName());
        fontSize = (int) prefs.getIntSetting("print.font_size", 10);
        g.setFont(new Font(fontName, Font.BOLD, fontSize + 2));
      } catch (Exception e) {
        System.err.println("Warning: unable to set preferred font: " + e);
      }

        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;

        // Derived from the bold font just set, at twice the preferred size. A size of 10 gives a
        // 20-point header.
        Font headerFont = g.getFont().deriveFont(Font.BOLD, fontSize * 2f);
        FontMetrics fmHeader = g.getFontMetrics(headerFont);

        // add padding to the header size
        int hdrHeight = fmHeader.getMaxAscent() + fmHeader.getMaxDescent() + 2 + 2;

        g.setColor(Color.black);
        // print the header
        int currentX = 5;
        String str = String.valueOf(graphSet.getTitle());
        if (!StringUtils.isBlank(str)) {
          Rectangle2D bounds = fmHeader.getStringBounds(str, g);
          // Centers the title when it fits. For example, w=600 and a title 200 wide gives x=200. A
          // title wider than the area stays at x=5.
          if (bounds.getWidth() < w) {
            currentX = (int) ((w - bounds.getWidth()) / 2);
          }
          // Sets the baseline so the title's descenders end exactly at the bottom of the header
          // band.
          int currentY = hdrHeight - fmHeader.getMaxDescent();
          Object oldHint = null;
          // Antialiasing is turned on only for the title, and the previous hint and font are
          // restored afterwards so the charts draw as before.
          if (g instanceof Graphics2D) {
            oldHint = ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          }
          Font oldFont = g.getFont();
          g.setFont(headerFont);
          g.drawString(str, currentX, currentY);
          g.setFont(oldFont);
          if (g instanceof Graphics2D) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
          }
        }

        // With both charts present, the space below the header is halved. For example, h=500 and
        // hdrHeight=30 give gh=470: the pie is drawn at y=30 and the main chart at y=265, each 235
        // high. An odd gh leaves the last pixel unused.
        int gh = h - hdrHeight;
        if (pieChart != null) {
          if (mainChart == null) {
            // just the pie
            if (pieChart != null) {
              pieChart.draw((Graphics2D)g, new Rectangle(0, hdrHeight, w, gh));
            }
          } else {
            // pie chart above the main chart
            pieChart.draw((Graphics2D)g, new Rectangle(0, hdrHeight, w, gh / 2));
            mainChart.draw((Graphics2D)g, new Rectangle(0, (gh / 2) + hdrHeight, w, gh / 2));
          }
        } else if (mainChart != null) {
          // just the main chart
          mainChart.draw((Graphics2D)g, new Rectangle(0, hdrHeight, w, gh));
        }
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("save_graph_err") + String.valueOf(e));
    }
  }

  /**
   * Formats axis tick values as amounts in the given currency. Double ticks are rounded to the
   * nearest long before formatting, so 1234.6 is formatted as 1235.
   */
  private class CurrencyNumberFormat extends NumberFormat {
    private CurrencyType curr;

    CurrencyNumberFormat(CurrencyType curr) {
      this.curr = curr;
    }

    public final Number parse(String text, ParsePosition pos) {
      // Delegates to the currency's parser with the preferred decimal character and wraps the
      // result as a Long. The ParsePosition is not used.
      return new Long(curr.parse(text, dec));
    }

    public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
      if (toAppendTo == null) {
        toAppendTo = new StringBuffer();
      }
      toAppendTo.append(curr.formatSemiFancy(number, dec));
      return toAppendTo;
    }

    public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
      if (toAppendTo == null) {
        toAppendTo = new StringBuffer();
      }
      toAppendTo.append(curr.formatSemiFancy(Math.round(number), dec));
      return toAppendTo;
    }
  }

  /**
   * Builds tooltips such as "name; period; amount". The series key is used directly when it is a
   * LineGraphSection; otherwise the GraphSet looks it up by the key's text. An unknown series gets
   * no tooltip, and datasets that are not AbstractSeriesDataset fall back to the standard
   * generator.
   */
  private class TimeSeriesToolTipGenerator extends StandardXYToolTipGenerator  {
    public String generateToolTip(XYDataset dataset, int series, int item) {
      if (dataset instanceof AbstractSeriesDataset) {
        AbstractSeriesDataset asData = (AbstractSeriesDataset)dataset;
        Comparable key = asData.getSeriesKey(series);
        GraphSet.LineGraphSection lgs;
        if (key instanceof GraphSet.LineGraphSection) {
          lgs = (GraphSet.LineGraphSection)key;
        } else {
          lgs = graphSet.getDetailsByName(String.valueOf(key));
        }
        
        if (lgs == null) {
          return null;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(lgs.name);
        
        if (dataset instanceof TimeSeriesCollection) {
          TimeSeries timeSeries = ((TimeSeriesCollection)dataset).getSeries(series);
          TimePeriod timePeriod = timeSeries.getTimePeriod(item);
          if (timePeriod != null) {
            sb.append("; ");
            sb.append(timePeriod);
          }
        }
        // Stacked datasets store the x value as milliseconds. It is turned into a Date and shown
        // in the user's short date format.
        if (dataset instanceof TimeTableXYDataset) {
          Double timeInMs = (Double)((TimeTableXYDataset)dataset).getX(series, item);
          if (timeInMs!=null) {
            sb.append("; ");
            sb.append(dateFormat.format(new Date(timeInMs.longValue())));
          }
        }


        sb.append("; ");
        // what currency do we use to format?
        CurrencyType currency = lgs.currency;
        // Values with a currency are rounded and formatted as money. Values without one use
        // rateFormat, so up to six decimals are shown.
        if (currency!=null) {
          sb.append(currency.formatFancy(Math.round(dataset.getYValue(series, item)), dec));
        } else {
          sb.append(rateFormat.format(dataset.getYValue(series, item)));
        }
        return sb.toString();
      }
      return super.generateToolTip(dataset, series, item);
    }
  }

  /**
   * Tooltips for the difference bars: the localized difference label, the period, and the amount
   * when the series has a currency. The series key is cast directly, so every series in a
   * TimeSeriesCollection bar dataset must be keyed by a LineGraphSection.
   */
  private class BarChartToolTipGenerator extends StandardXYToolTipGenerator {
    private final String _diffLabel;

    BarChartToolTipGenerator(String differenceLabel) {
      _diffLabel = differenceLabel;
    }

    public String generateToolTip(XYDataset dataSet, int series, int item) {
      if (!(dataSet instanceof TimeSeriesCollection)) {
        return super.generateToolTip(dataSet, series, item);
      }

      TimeSeriesCollection timeData = (TimeSeriesCollection)dataSet;
      TimeSeries timeSeries = timeData.getSeries(series);
      GraphSet.LineGraphSection lgs = (GraphSet.LineGraphSection)timeData.getSeriesKey(series);

      StringBuilder sb = new StringBuilder();
      sb.append(_diffLabel);
      TimePeriod timePeriod = timeSeries.getTimePeriod(item);
      if (timePeriod != null) {
        sb.append("; ");
        sb.append(timePeriod);
      }
      CurrencyType currency = lgs.currency;
      if (currency!=null) {
        sb.append("; ");
        sb.append(currency.formatFancy(Math.round(dataSet.getYValue(series, item)), dec));
      }
      return sb.toString();
    }
  }

  /**
   * Positions the two chart panels inside the insets. A lone panel fills the whole area. When both
   * exist, the pie takes the top half and the main chart the bottom half.
   */
  private class GraphLayoutManager implements LayoutManager {
    public void addLayoutComponent(String name, Component comp) {}
    public void removeLayoutComponent(Component comp) {}

    public void layoutContainer(Container container) {
      Dimension sz = container.getSize();
      Insets insets = container.getInsets();
      int usableWidth = sz.width - (insets.left + insets.right);
      int usableHeight = sz.height - (insets.top + insets.bottom);

      if (pieChartPanel == null) {
        if (mainChartPanel != null) {
          mainChartPanel.setBounds(insets.left,
                  insets.top,
                  usableWidth,
                  usableHeight);
        }
      } else {
        int graphHeight = usableHeight;
        if (mainChartPanel != null) {
          // the pie chart only gets the top half of the real estate
          graphHeight = usableHeight / 2;
          mainChartPanel.setBounds(insets.left,
                  insets.top + graphHeight,
                  usableWidth,
                  graphHeight);
        }
        pieChartPanel.setBounds(insets.left,
                insets.top,
                usableWidth,
                graphHeight);
      }
    }

    /**
     * These sizes are fixed and do not depend on the charts.
     */
    public Dimension minimumLayoutSize(Container container) {
      return new Dimension(20, 20);
    }

    public Dimension preferredLayoutSize(Container container) {
      return new Dimension(500, 450);
    }
  }

  /**
   * Shows a pie section's name in bold followed by one line per detail string, using Swing's HTML
   * tooltip rendering. Keys that are not PieGraphSection get the standard tooltip.
   */
  private static class PieChartToolTipGenerator extends StandardPieToolTipGenerator {
    public String generateToolTip(PieDataset dataset, Comparable key) {
      if (key instanceof GraphSet.PieGraphSection) {
        GraphSet.PieGraphSection item = (GraphSet.PieGraphSection)key;
        StringBuffer sb = new StringBuffer();
        sb.append("<html><b>");
        sb.append(item.name);
        sb.append("</b><br>");
        String [] details = item.details;
        // A null details array gives a tooltip that holds only the name.
        for (int i=0; details != null && i<details.length; i++) {
          sb.append(details[i]);
          sb.append("<br>");
        }
        sb.append("</html>");
        return sb.toString();
      }
      return super.generateToolTip(dataset, key);
    }
  }

  /**
   * Colors each bar by the sign of its value: blue when above zero, red otherwise, so a zero
   * difference is drawn red.
   */
  private static class DifferenceBarRenderer extends XYBarRenderer {
    private final Paint _negPaint = new Color(249, 70, 70);
    private final Paint _posPaint = new Color(24, 24, 146);
    private final TimeSeriesCollection _data;

    DifferenceBarRenderer(TimeSeriesCollection data) {
      // The bar margin is computed from the item count of series 0 only. Bars are centered on
      // their time period (alignment 0.5) and drawn flat with no shadow.
      super(calculateMargin(data.getItemCount(0)));
      _data = data;
      setShadowVisible(false);
      setBarAlignmentFactor(0.5);
      setBarPainter(new StandardXYBarPainter());
    }

    public Paint getItemPaint(int row, int column) {
      if (_data.getYValue(row, column) > 0) {
        return _posPaint;
      }
      return _negPaint;
    }

    /**
     * Clamps the count to 4..400 and maps it linearly from a 0.8 margin down to 0, so more bars
     * get thinner gaps. For example, 4 bars give 0.8, 100 bars give about 0.606, and 400 or more
     * give 0. The outer max keeps the result from going negative.
     */
    private static double calculateMargin(int numBars) {
      return Math.max(0, -0.00202020202020202d*Math.max(4, Math.min(400, numBars)) + 0.8080808080808082d);
    }
  }
}
