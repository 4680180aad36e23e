/*
 * Builds and shows charts for one GraphSet: setGraph turns its main XY dataset into a stacked
 * area, time series (with an optional difference bar overlay) or XY line chart, and its pie
 * dataset into a pie chart, then adds a ChartPanel for each. The layout manager stacks the two
 * panels, with the pie on top, and reads the same chart fields that setGraph fills. Those fields
 * also drive image export and printing, which draw the title and then the charts into a given
 * Graphics. Colors given to main series are stored by series key so that pie sections linked to
 * those series can reuse them. setGraph must run before any export or print, since those read
 * graphSet and the charts.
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
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.BlockBorder;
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
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

/**
 * The meat of it all: actually display the graphs.
 */
@SuppressWarnings({"serial","rawtypes"})
public class GraphViewer extends JPanel implements MDPrintable {
  
  /** The shape of the series points */
  private static final Shape circleShape = new Ellipse2D.Float(-2.5f, -2.5f, 5.0f, 5.0f);  
  // Used as the background image alpha of both plots, so any background image is fully
  // transparent.
  private static final float PLOT_BG_ALPHA = 0.0f;
  private static final float CHART_BG_ALPHA = 0.0f;
  // Static but set by each constructor, so every viewer uses the gradient built by the one
  // constructed last; its height of 700 sets where the gradient ends.
  private static Paint GRAPH_GRID_COLOR;

  // Each of these is null until setGraph runs and is reset to null by goneAway; the layout manager
  // and renderGraphs treat null as "no such chart".
  private GraphSet graphSet = null;
  private ChartPanel pieChartPanel = null;
  private JFreeChart pieChart = null;
  private JFreeChart mainChart = null;
  private ChartPanel mainChartPanel = null;
  private final PelnoviaGUI mdGUI;
  // The user's decimal separator, passed to every currency parse and format call in the inner
  // classes.
  private final char dec;
  private final CustomDateFormat dateFormat;
  private PieToolTipGenerator toolTipGenerator;
  private PieSectionLabelGenerator labelGenerator;
  private XYToolTipGenerator xyToolTipGenerator;
  private DecimalFormat rateFormat;

  // Reads the decimal char and short date format once, so later preference changes do not reach
  // this viewer.
  public GraphViewer(PelnoviaGUI md) {
	mdGUI = md;
	dec = md.getPreferences().getDecimalChar();
	dateFormat = md.getPreferences().getShortDateFormatter();
	  
    setLayout(new GraphLayoutManager());
    setOpaque(true);
    setBackground(md.getColors().defaultBackground);
    // Rebuilt here because it depends on this GUI's color scheme.
    GRAPH_GRID_COLOR = new GradientPaint(0f, 0f, md.getColors().homePageBG, 0f, 700f, md.getColors().homePageAltBG);

  	// The user's decimal character is set as the separator symbol, so rates show up to six
  	// fractional digits using that separator.
  	rateFormat = new DecimalFormat("#.######");
  	// The symbols object is changed and then set back, because a DecimalFormat does not pick up
  	// edits to a symbols object it has already handed out.
  	DecimalFormatSymbols rateSymbols = rateFormat.getDecimalFormatSymbols();
  	rateSymbols.setDecimalSeparator(dec);
  	rateFormat.setDecimalFormatSymbols(rateSymbols);
    toolTipGenerator = new PieChartToolTipGenerator();
    labelGenerator = new StandardPieSectionLabelGenerator("{0} ({2})");
    xyToolTipGenerator = new TimeSeriesToolTipGenerator();
  }
  
  // One rectangle is filled in by getBounds on each paint, so painting allocates no new Rectangle.
  private Rectangle paintBounds = new Rectangle(0,0,0,0); // reusable because no concurrency
  
  public void paintComponent(Graphics g) {
	  // if paint the bg, we must crop to our bounds
	  if(g instanceof Graphics2D) {
		  Graphics2D g2 = (Graphics2D)g;
		  // The old paint is restored so that super.paintComponent and child painting do not
		  // inherit the gradient.
		  Paint oldPaint = g2.getPaint();
		  g2.setPaint(mdGUI.getColors().graphBGGradient);
		  g2.fill(getBounds(paintBounds));
		  g2.setPaint(oldPaint);
	  }
	  // then paint as normal
	  super.paintComponent(g);
  }
  
  /**
   * Called when the viewer is no longer shown: drops the charts and the graph it holds.
   */
  public void goneAway() {
    // Drops the child chart panels as well as the references, so the charts and their datasets can
    // be freed.
    removeAll();
    graphSet = null;
    mainChart = null;
    mainChartPanel = null;
    pieChart = null;
    pieChartPanel = null;
  }

  public GraphSet getGraphSet() {
    return graphSet;
  }
  
  public ChartPanel getPieChart() {
    return pieChartPanel;
  }
  
  // Rebuilds every chart from scratch for the new set: old panels are removed, each dataset picks
  // a chart type, styles and tooltips are applied, and the new panels are added and laid out.
  public void setGraph(GraphSet theGraphSet) {
    graphSet = theGraphSet;
    
    removeAll();
    
    // define a color enumerator that we can use to generate different colors for our 
    // different charts
    ColorEnumerator colorEnum = new ColorEnumerator();
    
    // define the stroke for all graph lines
    final Stroke stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    
    // Cleared before building so that a dataset left null in the new set leaves no chart from the
    // previous one for layout or printing.
    pieChartPanel = null;
    pieChart = null;
    mainChart = null;
    mainChartPanel = null;
    
    final XYDataset mainModel = theGraphSet.getMainGraph();
    final PieDataset pieModel = theGraphSet.getPieGraph();

    // Stays null when there is no main chart, which turns off the pie color linking further down.
    HashMap<Comparable, Paint> mainColors = null;
    
    // Create the main graph, if we have one
    if (mainModel != null) {
      // The main chart shows its own legend only when no pie is present and the set asks for a
      // key; with a pie, any key goes on the pie.
      boolean showLegend = (pieModel==null && theGraphSet.showKey() ? true : false);

      // If the main model is a TimeTableXYDataset, then we'll create a
      // stacked area chart.
      if (mainModel instanceof TimeTableXYDataset) {
        mainChart = ChartFactory.createStackedXYAreaChart
          (null, // title
           null, // domain axis label
           null, // value axis label
           (TimeTableXYDataset) mainModel,
           PlotOrientation.VERTICAL, // orientation
           showLegend, // legend
           true, // tooltips
           true  // urls
          );
           
        // Replaces the factory's number axis with a date axis, and zero margins let the first and
        // last periods touch the plot edges.
        DateAxis xAxis = new DateAxis(null);
        xAxis.setLowerMargin(0.0);
        xAxis.setUpperMargin(0.0);
        ((XYPlot) mainChart.getPlot()).setDomainAxis(xAxis);
      }
      // otherwise, if it's a TimeSeries, then we'll create a line graph
      // for each

      else if (mainModel instanceof TimeSeriesCollection) {
        mainChart = ChartFactory.createTimeSeriesChart
          (null, // title
           null, // x label
           null, // y label
           mainModel,
           showLegend, // show legend
           true, // tooltips
           true  // urls
          );
        
        // The bar overlay goes in as dataset and renderer index 1, so the line series at index 0
        // keep their own renderer and the styling loop below never touches the bars.
        if(theGraphSet.getShowBarChart()) {
	        // add bar chart if we have info
	        XYBarRenderer barRenderer = new DifferenceBarRenderer(theGraphSet.getBarData());
	        barRenderer.setDefaultToolTipGenerator(new BarChartToolTipGenerator(mdGUI.getStr("bdgt_diff")));
	        
	        // get existing plot
	        XYPlot plot = (XYPlot) mainChart.getPlot();
	        // add new dataset
	        plot.setDataset(1, theGraphSet.getBarData());
	        // set bar renderer to secondary dataset
	        plot.setRenderer(1, barRenderer);
        }
      }

      // otherwise, it's a dataset of some kind ... so whatever, just create
      // a nice XY line chart for it
      else {
        // Note the HORIZONTAL orientation: this fallback chart puts the domain on the vertical
        // axis.
        mainChart = ChartFactory.createXYLineChart
          (null, // title
           null, // x label
           null, // y label
           mainModel,
           PlotOrientation.HORIZONTAL,
           showLegend, // show legend
           true, // tooltips
           true  // urls
          );
      }
      
      mainChart.setBackgroundPaint(mdGUI.getColors().defaultBackground);
      mainChart.setBackgroundImageAlpha(1.0f);
      
      XYPlot plot = (XYPlot) mainChart.getPlot();
      // A visible zero line separates gains from losses when the range crosses zero.
      plot.setRangeZeroBaselineVisible(true);
      
      // only (try to) set the currency formatter if there are series, and
      // if there are, we'll trust that the first series is the type we need
      CurrencyType curr = theGraphSet.getCurrency();
      // The set's own currency wins; only when it has none does the first series key supply one,
      // if that key is a LineGraphSection. With no currency, the axis keeps JFreeChart's default
      // number format.
      if (mainModel.getSeriesCount() > 0) {
       	Comparable mainKey = mainModel.getSeriesKey(0);
       	if((curr==null) && mainKey instanceof GraphSet.LineGraphSection) {
       		curr = ((GraphSet.LineGraphSection) mainKey).getCurrencyType();
       	}
	    ValueAxis yAxis = plot.getRangeAxis();
	    if (curr != null && yAxis instanceof NumberAxis) {
	      ((NumberAxis) yAxis).setNumberFormatOverride(new CurrencyNumberFormat(curr));
	      ((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
	    }
      }
      
      // Series key to paint, filled while series are colored and read later by the pie chart.
      mainColors = new HashMap<Comparable, Paint>();
      XYItemRenderer existing = plot.getRenderer();
      if (existing instanceof AbstractXYItemRenderer) {      
        AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) existing;
        renderer.setDefaultToolTipGenerator(xyToolTipGenerator);
        renderer.setDefaultLegendTextPaint(mdGUI.getColors().defaultTextForeground);
        // Each series index gets the next color from a shared enumerator, the round 2 pixel stroke
        // and the small circle marker; a renderer that is not an AbstractXYItemRenderer gets no
        // colors, leaving mainColors empty.
        for (int i=0; i<mainModel.getSeriesCount(); i++) {
          Paint seriesPaint = colorEnum.nextColor();
          renderer.setSeriesPaint(i, seriesPaint);
          renderer.setSeriesStroke(i, stroke);
          renderer.setSeriesShape(i, circleShape);
          mainColors.put(mainModel.getSeriesKey(i), seriesPaint);
        }
      }
      // Shapes are turned on only for line renderers, so each data point shows as a filled circle
      // on the line.
      if (existing instanceof XYLineAndShapeRenderer) {
          ((XYLineAndShapeRenderer) existing).setDefaultShapesVisible(true);
          ((XYLineAndShapeRenderer) existing).setDefaultShapesFilled(true);
      }

      plot.setDomainGridlinePaint(GRAPH_GRID_COLOR);
      plot.setRangeGridlinePaint(GRAPH_GRID_COLOR);
      plot.setOutlineVisible(false);
      plot.setBackgroundPaint(mdGUI.getColors().graphBGGradient);
      plot.setBackgroundImageAlpha(PLOT_BG_ALPHA);
      plot.setDomainCrosshairVisible(true);
      plot.setRangeCrosshairVisible(true);
      plot.getDomainAxis().setTickLabelPaint(mdGUI.getColors().defaultTextForeground);
      plot.getRangeAxis().setTickLabelPaint(mdGUI.getColors().defaultTextForeground); 
      
      // Only date axes get the month and year format, for example a point in March 2023 is labeled
      // 03-2023; the number axis of the plain XY chart keeps its default labels.
      ValueAxis domainAxis = plot.getDomainAxis();
	  if (domainAxis instanceof DateAxis) {
	      DateAxis axis = (DateAxis) domainAxis;
	      axis.setAxisLineVisible(false);
	      SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy"); //$NON-NLS-1$
	      axis.setDateFormatOverride(sdf);
	  }
      
      mainChart.setPadding(new RectangleInsets(0, 0, 0, 0));
      mainChart.setBorderVisible(false);
      // getLegend returns a legend only when the chart was created with one, so it is styled only
      // under the same condition.
      if (showLegend) {
      	mainChart.getLegend().setBackgroundPaint(mdGUI.getColors().defaultBackground);
      	mainChart.getLegend().setFrame(new BlockBorder(mdGUI.getColors().headerBorder));
      }
      
      // The false argument turns off the off-screen buffer, so the chart is drawn straight to the
      // screen on each paint.
      mainChartPanel = new ChartPanel(mainChart, false);
      // Zero delays with an unlimited dismiss delay make tooltips appear at once and stay while
      // the mouse rests on a point.
      mainChartPanel.setInitialDelay(0);
      mainChartPanel.setReshowDelay(0);
      mainChartPanel.setDismissDelay(Integer.MAX_VALUE);
      // Outside these draw sizes ChartPanel draws at the limit and scales the result, which bounds
      // the cost of drawing very large or tiny panels.
      mainChartPanel.setMaximumDrawWidth(2048);
      mainChartPanel.setMaximumDrawHeight(1536);
      mainChartPanel.setMinimumDrawWidth(32);
      mainChartPanel.setMinimumDrawHeight(32);
      mainChartPanel.setMouseZoomable(true);
      mainChartPanel.setOpaque(false);
    }
    
    // Draw the pie chart, if present
    if (pieModel != null) {
      // With a key, the section labels are replaced by a legend; without one, each section is
      // labeled with its name and percentage.
      final boolean showKey = (theGraphSet.showKey());;
    
      // The factory legend is always off, because addLegend builds its own legend when a key is
      // wanted.
      pieChart = ChartFactory.createPieChart(
        null, // title
        pieModel,
        false, // always hide legend for pie chart
        true,  // tooltips
        true   // urls
      );
      final PiePlot plot = (PiePlot) pieChart.getPlot();
      plot.setCircular(true);
      plot.setDefaultSectionOutlinePaint(mdGUI.getColors().defaultBackground);
      plot.setDefaultSectionOutlineStroke(new BasicStroke(1.0f));
      
      // A null or empty subtitle leaves the chart with no subtitles.
      String subTitle = theGraphSet.getSubTitle();
      if (subTitle != null && subTitle.length() > 0) {
        List<Title> subTitles = new ArrayList<Title>();
        TextTitle sub = new TextTitle(subTitle);
        sub.setPaint(mdGUI.getColors().defaultTextForeground);
        subTitles.add(sub);
        pieChart.setSubtitles(subTitles);
      }
      
      if (showKey) {
        addLegend(theGraphSet, plot, pieChart);
        pieChart.getLegend().setItemPaint(mdGUI.getColors().defaultTextForeground);
        pieChart.getLegend().setFrame(new BlockBorder(mdGUI.getColors().headerBorder));
      } else {
        // {0} is the section key and {2} its percentage, for example "Food (25%)".
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})")); //$NON-NLS-1$
      }
      
      // if we have colors corresponding to our main graph, try to apply them
      // here, too
      if(mainColors!=null) {
          for (int i=0; i<pieModel.getItemCount(); i++) {
        	  Comparable c = pieModel.getKey(i);
        	  if(c instanceof GraphSet.PieGraphSection) {
        		  Comparable linkedSeriesKey = ((GraphSet.PieGraphSection)c).linkedSeriesKey;
        		  if(linkedSeriesKey!=null) {
        			  if(mainColors.containsKey(linkedSeriesKey)) {
        				  plot.setSectionPaint(linkedSeriesKey, mainColors.get(linkedSeriesKey));
        			  }
        		  }
        	  }
          } 
      }
      
      plot.setBackgroundImageAlpha(PLOT_BG_ALPHA);
      // Starts the first section at 135 degrees, measured counterclockwise from three o'clock,
      // which puts it at the upper left.
      plot.setStartAngle(135);
      plot.setInsets(new RectangleInsets(4.0,4.0,4.0,4.0));
      
      plot.setToolTipGenerator(toolTipGenerator);
      plot.setLegendLabelGenerator(labelGenerator);
      // Leaves 5% of the plot area around the pie for labels.
      plot.setInteriorGap(0.05);
      // Null outline, shadow and background paints keep the pie free of a frame, a shadow and a
      // fill, so the panel background shows through.
      plot.setOutlineStroke(null);
      plot.setShadowPaint(null);
      plot.setBackgroundPaint(null);
      plot.setLabelLinkPaint(mdGUI.getColors().defaultTextForeground);
      plot.setLabelLinkStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      pieChart.setBackgroundPaint(null);
      pieChart.setPadding(new RectangleInsets(4.0, 4.0, 4.0, 4.0));
      pieChart.setBorderVisible(false);
      pieChart.setBackgroundPaint(null);
      pieChart.setBackgroundImageAlpha(CHART_BG_ALPHA);
      
      pieChartPanel = new ChartPanel(pieChart, false);
      pieChartPanel.setInitialDelay(0);
      pieChartPanel.setReshowDelay(0);
      pieChartPanel.setDismissDelay(Integer.MAX_VALUE);
      pieChartPanel.setBorder(null);
      pieChartPanel.setMouseZoomable(true);
      pieChartPanel.setMaximumDrawWidth(2048);
      pieChartPanel.setMaximumDrawHeight(1536);
      pieChartPanel.setMinimumDrawWidth(32);
      pieChartPanel.setMinimumDrawHeight(32);
      pieChartPanel.setBackground(mdGUI.getColors().defaultBackground);
    }
    
    // Add the two charts to the panel using the pie, or whatever chart,
    // on top, and the main chart, if present, below...
    // If there are two graphs, then the pie chart is allocated a height of 1/2
    if (mainChartPanel != null) {
      // The grid constraints are kept with the panels, but GraphLayoutManager places them from the
      // chart fields and does not read the constraints.
      add(mainChartPanel, GridC.getc(0,1).wxy(1,1).fillboth());
    }
    if (pieChartPanel != null) {
      add(pieChartPanel, GridC.getc(0,0).wxy(1,1).fillboth());
    }
    
    // validate makes the layout manager place the new panels at once.
    validate();
  }

  /* create a legend for the pie chart w/ wrapping columns */
  private static void addLegend(GraphSet graph, PiePlot plot, JFreeChart pieChart) {
    // The legend takes the place of the section labels, so labels are turned off.
    plot.setLabelGenerator(null);

    Arrangement container = null;
    RectangleEdge edge = null;
    if (graph.isVertical()) {
      container = new ColumnArrangement();
      edge = RectangleEdge.BOTTOM;
    } else {
      container = new FlowArrangement();
      edge = RectangleEdge.RIGHT;
    }
    
    // JFreeChart uses the first arrangement when the legend sits on the top or bottom edge and the
    // second when it sits on the left or right.
    LegendTitle legend = new LegendTitle(plot, container, new ColumnArrangement());
    legend.setMargin(0, 0, 0, 12);
    legend.setPadding(8, 12, 8, 12);
    legend.setFrame(new LineBorder());
    legend.setItemLabelPadding(new RectangleInsets(6F,6F,6F,6F));
    legend.setPosition(edge);
    legend.setBackgroundPaint(null);
    
    LegendItemSource[] sources = legend.getSources();
    
    // add a legend copier, if we have one
    LegendItemCopier copier = graph.getLegendCopier();
    // When the set supplies a copier, it copies the plot's legend items and then serves as the
    // only source, so the legend shows its items in place of the plot's own.
    if (copier != null && sources != null) {
      copier.copyFrom(sources[0]);
      legend.setSources(new LegendItemSource[]{copier});
    }
    // Lets changes to the legend trigger a chart redraw.
    legend.addChangeListener(pieChart);
    
    pieChart.addLegend(legend);
  }
  
  /**
   * Save the current graph to an output stream.
   */
  public void saveGraph(OutputStream outStream) throws IOException {
    // The PNG has the panel's current size, so it matches what is on screen.
    BufferedImage img = getGraphAsImage();
    ChartUtils.writeBufferedImageAsPNG(outStream, img);    
  }
  
  /**
   * Get an image of the current graph.
   */
  public BufferedImage getGraphAsImage() {
    // A viewer not yet laid out has a width or height of zero, and BufferedImage throws
    // IllegalArgumentException for that size.
    Dimension sz = getSize();
    BufferedImage img = new BufferedImage(sz.width, sz.height, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics graphics = img.getGraphics();
    // The ABGR image starts fully transparent, so the background is filled first to keep the PNG
    // from having see-through gaps.
    graphics.setColor(mdGUI.getColors().defaultBackground);
    graphics.fillRect(0, 0, sz.width, sz.height);
    
    renderGraphs(graphics, sz.width, sz.height);
    return img;
  }
  
////////////////////////////////////////////////////////////
// MDPrintable interface
////////////////////////////////////////////////////////////

	public boolean usesWholePage() {
		return false;
	}
	
	public boolean isLandscape() {
		// Landscape only when there is no pie chart; any page with a pie is printed in portrait.
		if(pieChart==null)
			return true;
		return false;
	}
	
	public String getTitle() {
		return graphSet.getTitle();
	}
	
	public boolean printPage(Graphics2D g, int pageIndex, double w, double h, int dpi) {
		renderGraphs(g, (int)w, (int)h);
		return false;
	}
	
	public String getSettingsKey() {
		return "graphs";
	}
  
	// Draws the centered title in a header band at the top, then the charts below it split the way
	// the layout manager splits the panel; any exception along the way is shown to the user as an
	// error message.
	private void renderGraphs(Graphics g, int w, int h) {
	  try {
   		// Stays 10 if reading the preferences fails, so the header is still sized from a known
   		// value.
   		int fontSize = 10;
		try {
			UserPreferences prefs = mdGUI.getMain().getPreferences();
			Font f = g.getFont();
			// set our preferred default font size for this render
			String fontName = prefs.getSetting("print.font_name", f.getName());
			fontSize = prefs.getIntSetting("print.font_size", 10);
			// The body font is the preferred size plus 2, bold; for size 10 that is 12 point.
			g.setFont(new Font(fontName, Font.BOLD, (fontSize+2)));
		}
		catch(Exception e) {
			System.err.println("Warning: unable to set preferred font: "+e);
		}
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;
          
        // figure out the header height 
     	Font headerFont = g.getFont().deriveFont(Font.BOLD, (float)fontSize*2);
    	FontMetrics fmHeader = g.getFontMetrics(headerFont);
    	// Ascent plus descent plus 4: 2 pixels of padding before the text and 2 after it.
    	int hdrHeight = fmHeader.getMaxAscent() + fmHeader.getMaxDescent() + 2 + 2; // 2 pixels of padding before and after bottom line

	    // print the title
        g.setColor(mdGUI.getColors().defaultTextForeground);
        int currentX = 5;
        String str = String.valueOf(graphSet.getTitle());
        if(!StringUtils.isBlank(str)) {
        	Rectangle2D bounds = fmHeader.getStringBounds(str, g);
        	// A title wider than the page keeps the left margin of 5; otherwise it is centered,
        	// for example width 600 and a 200 wide title start at x 200.
        	if(bounds.getWidth()<w) {
        		// center horizontally if possible
        		currentX = (int)((w-bounds.getWidth())/2.0);
        	}
		    // The baseline is set so the descent ends at the bottom of the header band and the
		    // padding sits above the text.
		    int currentY = hdrHeight - fmHeader.getMaxDescent();
		    
		    Object oldHint = null;
		    // turn on HQ fonts when possible
		    if(g instanceof Graphics2D) {
		    	// The previous antialiasing hint is saved so that turning it on for the title does
		    	// not change how the charts are drawn afterwards.
		    	oldHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		    	((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	    	
		    }
		    // print the title
		    Font oldFont = g.getFont();
		    g.setFont(headerFont);
	        g.drawString(str, currentX, currentY);
	        g.setFont(oldFont);
		    
		    // restore previous rendering hints
		    if(g instanceof Graphics2D) {
		    	((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);	    	
		    }
        }
      
        // figure out how tall the graph can be (below the title)
        final int gh = h-hdrHeight;
        
        // figure out the layout
          if (pieChart != null) {
            if (mainChart == null) {
              if (pieChart!=null) {
                // The charts are drawn through a Graphics2D cast, so any other Graphics throws
                // here and lands in the catch below.
                pieChart.draw((Graphics2D)g, new Rectangle(0,hdrHeight,w,gh));
              }
            } else {
              // split the height evenly between the pie and the main graph
              pieChart.draw((Graphics2D)g, new Rectangle(0,hdrHeight,w,gh/2));
              mainChart.draw((Graphics2D)g, new Rectangle(0,gh/2+hdrHeight,w,gh/2));
            }
          } else if (mainChart != null) {
            mainChart.draw((Graphics2D)g, new Rectangle(0,hdrHeight,w,gh));
          }
      } catch (Exception e) {
        // Shows the localized error text followed by the exception, for both exporting and
        // printing.
        mdGUI.showErrorMessage(mdGUI.getStr("save_graph_err") + e);
      } 
  }
  
  /**
   * A number format that formats and parses values using a currency.
   */
  private class CurrencyNumberFormat extends NumberFormat {
    
    private CurrencyType curr;
    
    CurrencyNumberFormat(CurrencyType curr) {
      super();
      this.curr = curr;
    }

    /**
     * Parses the text as an amount in the currency.
     */
    @Override
	public final Number parse(String text, ParsePosition pos) {
      // The whole text is handed to the currency, and its parsed amount is returned as a Long.
      return new Long(curr.parse(text,dec));
    }

    @Override
	public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
    	// A null buffer is replaced with a new one, so callers may pass null and use the returned
    	// buffer.
    	if(toAppendTo==null)
    		toAppendTo = new StringBuffer();
    	toAppendTo.append(curr.formatSemiFancy(number, dec));
    	return toAppendTo;
    }
    
    @Override
	public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
    	if(toAppendTo==null)
    		toAppendTo = new StringBuffer();
    	// Axis tick values are doubles and are rounded to the nearest long first, for example
    	// 1234.6 becomes 1235, before the currency formats them.
    	toAppendTo.append(curr.formatSemiFancy(Math.round(number), dec));
    	return toAppendTo;
    }
  }
  
  /**
   * A layout manager for the GraphViewer that stacks the pie chart above
   * the main chart.
   */
  private class GraphLayoutManager implements LayoutManager {
    
    public void addLayoutComponent(String name, Component comp) { }
    
    /**
     * Reads the two panel fields rather than the component list: the pie alone or the main chart
     * alone fills the area inside the insets, and with both the pie takes the top half and the
     * main chart the bottom half.
     */
    public void layoutContainer(Container container) {
      Dimension sz = container.getSize();
      Insets insets = container.getInsets();
      int usableWidth = sz.width - (insets.left + insets.right);
      int usableHeight = sz.height - (insets.top + insets.bottom);
      
      if (pieChartPanel == null) {
        if (mainChartPanel != null) {
          mainChartPanel.setBounds(insets.left, insets.top, usableWidth, usableHeight);
        }
      } else {
        int graphHeight = usableHeight;
        if (mainChartPanel != null) {
          // Integer halving, so for a usable height of 451 each chart gets 225 and the bottom
          // pixel row stays empty.
          graphHeight = usableHeight/2;
          mainChartPanel.setBounds(insets.left, insets.top+graphHeight, usableWidth, graphHeight);
        }
        
        pieChartPanel.setBounds(insets.left, insets.top, usableWidth, graphHeight);
      }
    }
    
    /**
     * These fixed sizes ignore what the charts contain; 500 by 450 is the size the viewer asks
     * for.
     */
    public Dimension minimumLayoutSize(Container container) {
      return new Dimension(20, 20);
    }
    
    public Dimension preferredLayoutSize(Container container) {
      return new Dimension(500, 450);
    }
    
    public void removeLayoutComponent(Component comp) {
    }
    
  }
  
  /**
   * A tool tip generator for pie charts.
   */
  private static class PieChartToolTipGenerator extends StandardPieToolTipGenerator {
    
    /**
     * Tool tip generator for pie sections.
     *
     * @param dataset  the dataset (<code>null</code> not permitted).
     * @param key  the section key (<code>null</code> not permitted).
     *
     * @return The tooltip text (possibly <code>null</code>). 
     */
    @Override
	public String generateToolTip(PieDataset dataset, Comparable key) {
      // Sections keyed by PieGraphSection get an HTML tooltip with the bold name and then one line
      // for each detail; null details leave just the name, and any other key falls back to the
      // standard tooltip.
      if (key instanceof GraphSet.PieGraphSection) {
    	GraphSet.PieGraphSection item = (GraphSet.PieGraphSection) key;
        StringBuffer sb = new StringBuffer("<html><b>");
        sb.append(item.name);
        sb.append("</b><br>");
        
        String[] details = item.details;
        for (int i=0; details!=null && i<details.length; i++) {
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
   * A tool tip generator for time series and XY charts.
   */
  private class TimeSeriesToolTipGenerator extends StandardXYToolTipGenerator {
    
    /**
     * Tool tip generator for series items.
     *
     * @param dataset  the dataset (<code>null</code> not permitted).
     * @param series   the series index
     * @param item     the item index
     *
     * @return The tooltip text (possibly <code>null</code>). 
     */
    @Override
	public String generateToolTip(XYDataset dataset, int series, int item) {
      // Only series datasets can give up a key; other datasets get the standard tooltip.
      if (dataset instanceof AbstractSeriesDataset) {
        AbstractSeriesDataset asData = (AbstractSeriesDataset) dataset;
        Comparable key = asData.getSeriesKey(series);
        // Keys that are not LineGraphSections are looked up by their text in the current graph
        // set, and no match means no tooltip at all.
        GraphSet.LineGraphSection lgs;
        if (key instanceof GraphSet.LineGraphSection) {
          lgs = (GraphSet.LineGraphSection) key;
        } else {
          lgs = graphSet.getDetailsByName(String.valueOf(key));        
        }
        
        if (lgs == null) {
          return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(lgs.name);
        
        // The result reads name; period; value for time series, or name; date; value for stacked
        // data, using the short date format.
        if (dataset instanceof TimeSeriesCollection) {
          TimeSeries timeSeries = 
            ((TimeSeriesCollection) dataset).getSeries(series);
          
          TimePeriod timePeriod = timeSeries.getTimePeriod(item);
          if (timePeriod != null) {
            sb.append("; ");
            sb.append(timePeriod);
          }
        }
        
        if (dataset instanceof TimeTableXYDataset) {
          // The stacked dataset returns the x value as a Double of epoch milliseconds, which
          // becomes a Date for formatting.
          Double timeInMs = (Double)((TimeTableXYDataset) dataset).getX(series, item);
          if (timeInMs != null) {
            sb.append("; ");
            sb.append(dateFormat.format(new Date(timeInMs.longValue())));
          }
        }
        sb.append("; ");

        // Currency series round the y value to a long amount and use the currency's fancy format;
        // other series show up to six decimals with the user's separator, for example 1.2345678
        // shows as 1.234568.
        CurrencyType currency = lgs.getCurrencyType();
        if (currency != null) {
          sb.append(currency.formatFancy(Math.round(dataset.getYValue(series, item)), dec));
        } else {
          sb.append(rateFormat.format(dataset.getYValue(series, item)));
        }
        return sb.toString();
      } 
    
      return super.generateToolTip(dataset, series, item);
    }
  }

  // Draws the bar overlay, with bars above zero in one paint and all others, zero included, in
  // another.
  private static class DifferenceBarRenderer extends XYBarRenderer  {
	  private final Paint _negPaint = new Color(0xDC322F);
	  private final Paint _posPaint = new Color(0x268BD2);
	  private final TimeSeriesCollection _data;
	  
	  DifferenceBarRenderer(final TimeSeriesCollection data) {
		  // getItemCount(0) reads the first series, so the bar dataset needs at least one series
		  // or this constructor throws.
		  super(calculateMargin(data.getItemCount(0)));
		  _data = data;
		  setShadowVisible(false);
		  // 0.5 centers each bar on its x value rather than starting it there.
		  setBarAlignmentFactor(0.5d);
		  setBarPainter(new StandardXYBarPainter());
	  }

	  /**
	   * Reads values from the dataset given to the constructor, which setGraph also sets as plot
	   * dataset 1, so colors track the bars being drawn.
	   */
	  public Paint getItemPaint(int row, int column) {
		  if(_data.getYValue(row, column)>0D) {
			  return _posPaint;
		  }
		  else {
			  return _negPaint;
		  }
	  }
	  
	  /** clamps number of bars to min/max 4-400.  calculates margin of .8 at 4 values, 0 at 400 */
	  private static double calculateMargin(final int numBars) {
		  return Math.max(0.0, (-.8D / (400D-4D) * Math.max(4, Math.min(400, numBars)) + (.8D + (.8D / (400D-4D)*4))));
	  }
  }

  private class BarChartToolTipGenerator extends StandardXYToolTipGenerator  {
	  private final String _diffLabel;
	  
	  BarChartToolTipGenerator(final String differenceLabel) {
		  _diffLabel = differenceLabel;
	  }
	  
	  /**
	   * For time series the tooltip reads label; period; amount, and the amount is left out when
	   * the series has no currency.
	   */
	  @Override
	  public String generateToolTip(XYDataset dataSet, int series, int item) {
        if (!(dataSet instanceof TimeSeriesCollection)) {
        	return super.generateToolTip(dataSet, series, item);
        }

        final TimeSeriesCollection timeData = (TimeSeriesCollection) dataSet;
        final TimeSeries timeSeries = timeData.getSeries(series);
        // The cast needs every series key in the bar dataset to be a LineGraphSection; any other
        // key throws ClassCastException when the tooltip is built.
        final GraphSet.LineGraphSection lgs = (GraphSet.LineGraphSection) timeData.getSeriesKey(series);
        
        StringBuilder sb = new StringBuilder();
        sb.append(_diffLabel);
       
        final TimePeriod timePeriod = timeSeries.getTimePeriod(item);
        if (timePeriod != null) {
        	sb.append("; ");
        	sb.append(timePeriod);
        }
        
       	final CurrencyType currency = lgs.getCurrencyType();
    	if (currency != null) {
    		sb.append("; ");
    		sb.append(currency.formatFancy(Math.round(dataSet.getYValue(series, item)), dec));
    	}

        return sb.toString();
      }
  }
}
