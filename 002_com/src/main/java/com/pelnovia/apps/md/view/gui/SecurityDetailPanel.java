/*
 * Shows one security held inside an investment account, with a transaction register, a summary of
 * holdings, a price and volume chart, and buttons for splits, price history, lots and security
 * maintenance. setAccount picks the investment account and fills the selector with its descendant
 * accounts; choosing an entry in the selector runs securitySelected, which retargets the register
 * and asks for a summary refresh and a chart rebuild. Those refreshes go through
 * CollapsibleRefresher objects and do nothing unless the panel is active, which is true between
 * activate and goneAway. Account, transaction, currency and preference listeners all feed the same
 * two refresh paths.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphGenerator;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.SecurityRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * This panel provides a detailed view of one security.
 */
public class SecurityDetailPanel extends AccountDetailPanel
                                 implements TransactionListener, PreferencesListener, CurrencyListener,ActionListener, AccountListener, Runnable {
  /**
   * Set by activate and cleared by goneAway; the account listener callbacks, updateSummaryInfoNow
   * and reallyRebuildPerfGraph all return early while it is false.
   */
  private boolean active = false;
  /**
   * Set to true by run and reset to false in the finally block of updateSummaryInfoNow.
   */
  private boolean updating = false;
  private InvestAccountDetailPanel invstPanel;

  /**
   * The investment account whose descendants are offered as securities; set by setAccount and used
   * as the currency for cost basis, value and price display.
   */
  private Account account;
  /**
   * Register listing either one security's transactions or, with no security selected, the
   * transactions of every direct child of the investment account.
   */
  private TxnRegister reg;
  /**
   * Not typeable, so the user can only pick from the accounts the current AcctFilter admits.
   */
  private AccountSelector securityChoice;
  private JLabel priceLabel;
  private JLabel priceValLabel;
  private JLabel sharesLabel;
  private JLabel sharesValLabel;
  private JLabel costBasisLabel;
  private JLabel costBasisValLabel;
  private JLabel costBasisPerShareLabel;
  private JLabel costBasisPerShareValLabel;
  private JLabel gainLabel;
  private JLabel gainValLabel;
  private JLabel valueLabel;
  private JLabel valueValLabel;
  private JLabel couponLabel;
  private JLabel couponRateLabel;
  private JLabel splitListLabel;
  private JButton newSecurityButton;
  private JButton editSecurityButton;
  private JButton delSecurityButton;
  private JButton splitButton;
  private JButton histButton;
  private JButton lotsButton;
  
  /**
   * Holds the chart panel and its current chart; the panel is created once and later has new
   * charts swapped into it by buildPerformanceGraph.
   */
  private ChartPanel _perfChartPanel = null;
  private JFreeChart _perfChart = null;
  
  /** The date formatter for security splits. */
  private CustomDateFormat dateFmt;
  
  /**
   * Used by the register whenever no single security is selected.
   */
  private TxnSearch allTxnSearch;

  private final ExecutorService _executor = Executors.newFixedThreadPool(1);

  /**
   * Builds every component and lays it out, then registers for preferences and register actions;
   * book, transaction and currency listeners are added later by setAccount and activate.
   */
  public SecurityDetailPanel(AccountPanel panel, final InvestAccountDetailPanel invstPanel)
  {
    super(panel);
    this.invstPanel = invstPanel;
    setOpaque(true);
    setBackground(Color.white);
    setLayout(new GridBagLayout());


    // The register gets its own type plus a single details panel, given as a one-element list of
    // TxnInfoPanel.
    SecurityRegisterType registerType =
      new SecurityRegisterType(mdGUI);
    reg = new TxnRegister(mdGUI, book, registerType);
    reg.setDetailPanels(Arrays.asList((TxnInfoPanel) new TxnDetailsPanel(mdGUI, reg)));

    // create a txn search that matches only those transactions whose account is a
    // direct child of the investment account
    allTxnSearch = new TxnSearch() {
      // Requires a parent exact match: a transaction in a grandchild of the investment account
      // does not match, and nothing matches before an account is set.
      public boolean matches(Txn txn) {
        if (txn == null || account == null) {
          return false;
        }
        Account acct = txn.getAccount();
        if (acct == null) {
          return false;
        }
        return acct.getParentAccount() == account;
      }
      // Returning false means the register has to test each transaction through matches.
      public boolean matchesAll() {
        return false;
      }
    };
    
    // Admits every descendant of the investment account except the account itself; it reads the
    // field when called, so it follows later account changes.
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        if (account == null) {
          return false;
        }
        return acct != account && acct.isDescendantOf(account);
      }
      public String format(Account acct) {
        if (acct == null) {
          return "null";
        }
        return acct.getAccountName();
      }
    };

    MDFonts fonts = mdGUI.getFonts();
    // Starts at the book's root with the filter above and no preselected account.
    securityChoice = new AccountSelector(mdGUI, book.getRootAccount(), search, null);
    securityChoice.setTypeable(false);
    priceLabel = new JLabel("?", SwingConstants.RIGHT);
    priceValLabel = new JLabel("?", SwingConstants.LEFT);
    priceValLabel.setFont(fonts.mono);
    sharesLabel = new JLabel("?", SwingConstants.RIGHT);
    sharesValLabel = new JLabel("?", SwingConstants.LEFT);
    sharesValLabel.setFont(fonts.mono);
    costBasisLabel = new JLabel("?", SwingConstants.RIGHT);
    costBasisValLabel = new JLabel("?", SwingConstants.LEFT);
    costBasisValLabel.setFont(fonts.mono);
    costBasisPerShareLabel = new JLabel("?", SwingConstants.RIGHT);
    costBasisPerShareValLabel = new JLabel("?", SwingConstants.LEFT);
    costBasisPerShareValLabel.setFont(fonts.mono);
    gainLabel = new JLabel("?", SwingConstants.RIGHT);
    gainValLabel = new JLabel("?", SwingConstants.LEFT);
    gainValLabel.setFont(fonts.mono);
    valueLabel = new JLabel("?", SwingConstants.RIGHT);
    valueValLabel = new JLabel("?", SwingConstants.LEFT);
    valueValLabel.setFont(fonts.mono);
    couponLabel = new JLabel("?", SwingConstants.RIGHT);
    couponRateLabel = new JLabel("?", SwingConstants.LEFT);
    couponRateLabel.setFont(fonts.mono);
    splitListLabel = new JLabel(" ", SwingConstants.CENTER);
    
    // No chart exists yet here, so this only builds an empty, bordered panel that later rebuilds
    // fill.
    _perfChartPanel = buildPerformanceGraph();
    newSecurityButton = new JButton(" ");
    editSecurityButton = new JButton(" ");
    delSecurityButton = new JButton(" ");
    splitButton = new JButton(" ");
    lotsButton = new JButton(" ");
    histButton = new JButton(" ");
    
    // Details panel on the right.
    JPanel secDetailPanel = new JPanel(new GridBagLayout());
    secDetailPanel.setOpaque(true);
    secDetailPanel.setBorder(new EmptyBorder(4, 10, 10, 10));
    secDetailPanel.setBackground(Color.white);
  
    int x = 0;
    int y = 0;
    // The selector takes the first row across four columns; the layout below then goes down one
    // row per label pair.
    secDetailPanel.add(securityChoice,GridC.getc(x, y++).insets(10,10,6,10).colspan(4));
  
    // Blank filler with vertical weight 1.0, pushing the value rows below it away from the
    // selector.
    secDetailPanel.add(new JLabel(" "),
                 AwtUtil.getConstraints(x,   y++, 1.0f, 1.0f, 4, 1, true, true));

    secDetailPanel.add(sharesLabel,
                 AwtUtil.getConstraints(x,    y,  1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(sharesValLabel,
                 AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(priceLabel,
                  AwtUtil.getConstraints(x,    y,   1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(priceValLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(couponLabel,
                  AwtUtil.getConstraints(x,    y,   1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(couponRateLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    // The coupon row is laid out but hidden until a bond or CD is selected in
    // updateSummaryInfoNow.
    couponLabel.setVisible(false);
    couponRateLabel.setVisible(false);
    secDetailPanel.add(valueLabel,
                  AwtUtil.getConstraints(x,    y,   1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(valueValLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisLabel,
                  AwtUtil.getConstraints(x,    y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisValLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisPerShareLabel,
                  AwtUtil.getConstraints(x,    y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisPerShareValLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(gainLabel,
          AwtUtil.getConstraints(x,    y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(gainValLabel,
          AwtUtil.getConstraints(x+1,  y++, 1.0f, 0.0f, 1, 1, true, true));
    
    // A second weighted filler and the split list take the extra vertical space, keeping the
    // buttons near the bottom.
    secDetailPanel.add(new JLabel(" "),
          AwtUtil.getConstraints(x,   y++, 1.0f, 1.0f, 2, 1, true, true));
    secDetailPanel.add(splitListLabel,
                  AwtUtil.getConstraints(x,    y++, 1.0f, 1.0f, 2, 1, true, true));
    secDetailPanel.add(new JLabel("   "),
                        AwtUtil.getConstraints(x,   y++, 1.0f, 0.0f, 1, 1, true, false));
    
    // Two rows of three buttons: split, lots, history on top; new, edit, delete below.
    JPanel btnPanel = new JPanel(new GridLayout(2, 3));
    btnPanel.setOpaque(false);

    btnPanel.add(splitButton);
    btnPanel.add(lotsButton);
    btnPanel.add(histButton);
    btnPanel.add(newSecurityButton);
    btnPanel.add(editSecurityButton);
    btnPanel.add(delSecurityButton);
    secDetailPanel.add(btnPanel,
                  AwtUtil.getConstraints(x,    y,  1.0f, 0.0f, 2, 1, true, false));

    // Register on the left, details on the right, each getting half the width.
    JPanel midPanel = new JPanel(new GridLayout(1,2));
    midPanel.setOpaque(false);
    midPanel.add(reg);
    midPanel.add(secDetailPanel);
    
    // The register and details share the upper half; the chart fills the lower half.
    JPanel mainPanel = new JPanel(new GridLayout(2,1));
    mainPanel.setOpaque(false);
    mainPanel.add(midPanel);
    mainPanel.add(_perfChartPanel);
    
    add(mainPanel,  AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));
    
    // These three need a selected security; securitySelected enables them later.
    splitButton.setEnabled(false);
    histButton.setEnabled(false);
    lotsButton.setEnabled(false);
    newSecurityButton.addActionListener(this);
    editSecurityButton.addActionListener(this);
    delSecurityButton.addActionListener(this);
    splitButton.addActionListener(this);
    histButton.addActionListener(this);
    lotsButton.addActionListener(this);
    // Any selection change in the selector, including those made by setAccount or
    // setSelectedSecurity, goes through securitySelected.
    securityChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        securitySelected();
      }
    });
    // Called here once so the button and label texts and the date format exist before the panel is
    // first shown.
    preferencesUpdated();
    prefs.addListener(this);
    reg.addActionListener(this);
  }
  
  /**
   * Creates the panel the first time and afterwards only swaps the current _perfChart into it, so
   * the same component stays in the layout across rebuilds.
   */
  private ChartPanel buildPerformanceGraph() {
    if (null ==_perfChartPanel) {
      // False turns off the off-screen buffer.
      _perfChartPanel = new ChartPanel(_perfChart, false); // do not use buffer
      // this sets a border so a thin line can be drawn above perf graph
      _perfChartPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

    } else {
      _perfChartPanel.setChart(_perfChart);
    }
    
    // On the first call, and whenever createChart has cleared _perfChart, the tooltip and zoom
    // setup below is skipped.
    if (_perfChartPanel.getChart() == null || _perfChartPanel.getChart().getPlot() == null) {
      // no chart or plot yet, so leave the panel as it is
      return _perfChartPanel;
    }

    // the initial delay before the tooltip is displayed
    _perfChartPanel.setInitialDelay(0);
    // the delay before the tooltip is shown again
    _perfChartPanel.setReshowDelay(0);
    // With zero initial and reshow delays and an effectively endless dismiss delay, tooltips show
    // at once and stay while the mouse stays.
    _perfChartPanel.setDismissDelay(Integer.MAX_VALUE);
    _perfChartPanel.setMouseZoomable(true);
    _perfChartPanel.setOpaque(false);
    _perfChartPanel.setBackground(mdGUI.getColors().homePageBG); 
    
    return _perfChartPanel;
  }
  
  /**
   * Builds a new chart for the selected security, with red daily volume bars on a secondary axis
   * and a blue price line on the primary axis, stores it in _perfChart and returns it.
   */
  private JFreeChart createChart() {
    Account secAccount = getSelectedSecurity();
      // With no selection the stored chart is cleared so buildPerformanceGraph leaves the panel
      // empty.
      if (secAccount == null) {
      _perfChart = null;
      return null;
      }
    XYPlot plot = null;
    DateAxis domainAxis = new DateAxis();
    NumberAxis rangeAxis = new NumberAxis(mdGUI.getStr("sec_price"));
    domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    domainAxis.setDateFormatOverride(new SimpleDateFormat("MM-yyyy"));
    rangeAxis.setAutoRangeIncludesZero(false);
    // The price axis shows as many decimal places as the currency the price is quoted in, so a
    // currency with 2 places gives labels like 12.50.
    CurrencyType baseCurrency = getRelativeToCurrency(secAccount);
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMinimumFractionDigits(baseCurrency.getDecimalPlaces());
    formatter.setMaximumFractionDigits(baseCurrency.getDecimalPlaces());
    rangeAxis.setNumberFormatOverride(formatter);
    
    String title;

    if (secAccount != null) {
      // Null when the security has no snapshots or none with a nonzero volume; then no volume axis
      // is added.
      IntervalXYDataset data1 = createVolumeData(mdGUI, secAccount.getCurrencyType());
      
      if (data1 != null) {
        XYBarRenderer volumeRenderer = new XYBarRenderer(0.2);
        volumeRenderer.setBaseToolTipGenerator(
          new StandardXYToolTipGenerator(
          "{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        // Volume is dataset 0 but is mapped to range axis 1, the secondary volume axis, leaving
        // axis 0 for price.
        plot = new XYPlot(data1, domainAxis, rangeAxis, volumeRenderer);
        ValueAxis volumeAxis = new NumberAxis(mdGUI.getStr("sec_vol"));
        plot.setRangeAxis(1, volumeAxis);
        plot.mapDatasetToRangeAxis(0, 1);
        // so the bars in the volume graph are red
        volumeRenderer.setSeriesPaint(0, Color.RED);
        // turn off the shadow
        volumeRenderer.setShadowVisible(false);
      }

      TimeSeriesCollection perfData = createPerformanceData(mdGUI, baseCurrency, secAccount);
      if (perfData != null) {
        XYItemRenderer priceRenderer;
        priceRenderer = new StandardXYItemRenderer();
        priceRenderer.setBaseToolTipGenerator(
          new StandardXYToolTipGenerator(
          "{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        // Without volume data the price series becomes dataset 0 on the only axis; otherwise it is
        // added as dataset 1 and mapped to the price axis 0.
        if (plot == null) {
          plot = new XYPlot(perfData, domainAxis, rangeAxis, priceRenderer);
        } else {
          plot.setDataset(1, perfData);
          plot.setRenderer(1, priceRenderer);
          plot.mapDatasetToRangeAxis(1, 0);
        }
        // the price line is blue
        priceRenderer.setSeriesPaint(0, Color.BLUE);
      }
      title = secAccount.getCurrencyType().getName();
    } else {
      title = mdGUI.getStr("none");
    }
    // Axes are still shown with no data, so the chart area keeps its shape.
    if (plot == null) {
      // no data available to create the plot -- but we want to create an empty plot with the axes shown
      plot = new XYPlot(null, domainAxis, rangeAxis, new StandardXYItemRenderer());
    }
    // FORWARD draws dataset 0 first, so the price line is drawn over the volume bars.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    plot.setOrientation(PlotOrientation.VERTICAL);
    Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
    _perfChart = new JFreeChart(
      title, 
      titleFont,
      plot, 
      true
    );
    plot.getDomainAxis().setLabelFont(mdGUI.getFonts().mono);
    plot.getRangeAxis().setLabelFont(mdGUI.getFonts().mono);
    
    // Runs only after _perfChart is assigned, as it dereferences that field.
    setChartProperties();
    return this._perfChart;
  }


  /**
   * Leaves the chart with no background paint, a transparent background image and no border.
   */
  private void setChartProperties() {
  _perfChart.setBackgroundPaint(null);
  _perfChart.setBackgroundImageAlpha(0.0f);
  _perfChart.setBorderVisible(false);
  }

  ////////////////////
  // Helper Functions
  ////////////////////

  /**
   * Creates a data set for a volume data of a CurrencyType.
   * @param security  The security for the data to be retrieved from.
   * @return  The data set.
   */
  private static IntervalXYDataset createVolumeData(MDResourceProvider resources, CurrencyType security) {
    // Returns null, meaning no volume dataset, in two cases: no snapshots, or every snapshot has a
    // daily volume of 0.
    List<CurrencySnapshot> snapshots = security.getSnapshots();
    if (snapshots.size() < 1) {
      // bomb out if no snapshots available
      return null;
    }
    // we need to know here if volume data exists
    boolean hasVolumeData = false;
    // Stops at the first nonzero volume; a single one is enough to draw the series.
    for (CurrencySnapshot snap : snapshots) {
      if (snap.getDailyVolume() != 0L) {
        hasVolumeData = true;
        break;
      }
    }
    if (!hasVolumeData) {
      // if no snapshots have volume data, pull out and skip this stuff
      return null;
    }
    TimeSeries series1 = new TimeSeries(resources.getStr("sec_vol")); 
        
    // one entry per day
    for (CurrencySnapshot snap : snapshots) {
      // Each snapshot maps to its day period; addOrUpdate makes a later snapshot on the same day
      // replace the earlier value instead of throwing.
      series1.addOrUpdate(GraphGenerator.getIntervalObj(TimeInterval.DAY, snap.getDateInt()), snap.getDailyVolume());
    }

    TimeSeriesCollection result = new TimeSeriesCollection(series1);
    // this sets it to plot the series at the middle of the range, rather than at the beginning
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
    
  } // private static IntervalXYDataset createVolumeData(
  
  /**
   * Builds a daily price series of the security in baseCurrency over the full date range, or
   * returns null when CurrencyGraph yields no series.
   */
  private static TimeSeriesCollection createPerformanceData(PelnoviaGUI mdGui, CurrencyType baseCurrency, Account secAccount) {
    // Uses the all-dates range, so the chart always starts at the earliest date and cannot be
    // narrowed here.
    DateRange drAll = DateRangeOption.DR_ALL_DATES.getDateRange();
    int beginDate = drAll.getStartDateInt();
    int endDate = drAll.getEndDateInt();
    CurrencyType firstCurrency = secAccount.getCurrencyType();
    char dec = mdGui.getPreferences().getDecimalChar();
    TimeSeries perfSeries = CurrencyGraph.getTimeSeries(mdGui, dec, firstCurrency, baseCurrency, TimeInterval.DAY, beginDate, endDate);
    if (perfSeries == null) {
      return null;
    }
    // Renamed so the legend shows the price label rather than the key CurrencyGraph gave the
    // series.
    perfSeries.setKey(mdGui.getStr("sec_price")); // name for chart legend   
    TimeSeriesCollection result = new TimeSeriesCollection(perfSeries);
    // this sets it to plot the series at the middle of the range, rather than at the beginning
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  } // private static TimeSeriesCollection createPerformanceData(PelnoviaGUI mdGui, CurrencyType baseCurrency, Account secAccount)
  
  
  /**
   * Delegates to the enclosing investment panel, so both views follow the same online transaction
   * setting.
   */
  public boolean showOnlineTxns() {
     return invstPanel.showOnlineTxns();
   }  
  
  /**
  * Handle an account modification event.
  */
  public void accountModified(Account account) {
    // The parameter hides the field of the same name; the comparison below uses this.account for
    // the field.
    if (!active)
      return;
    // Changes to the investment account itself are ignored; changes to any other account in the
    // book trigger a summary refresh.
    if (account==this.account)
      return;
    updateSummaryInfo();
  }
  /**
   * Handle an account balance changed event.  Changes to the investment account itself are ignored.
   */
   public void accountBalanceChanged(Account account) {
     if (!active)
       return;
     if (account==this.account)
       return;
     updateSummaryInfo();
   }

  /**
  * An account has been deleted.
  */
  public void accountDeleted(Account parentAcct, Account deletedAcct) {
    // Only deletion of the selected security refreshes the summary; other deletions are ignored.
    if (!active)
      return;
    // If the account being deleted is the selected security, refresh the summary
    if (deletedAcct==getSelectedSecurity()) {
      updateSummaryInfo();
    }
  }
  /**
  * A new account has been added.
  */
  public void accountAdded(Account parentAcct, Account newAcct) {
  }  



  /**
   * The currency table changed.
   */
  public void currencyTableModified(CurrencyTable currTable) {
    // Prices or splits may have changed, so both the summary and the chart are queued for refresh.
    updateSummaryInfo();
    rebuildPerfGraph();
  }

  /**
  * Handle a preference change.
  */
  public void preferencesUpdated() {
    // The formatter is reread on every preference change so the split dates in the summary follow
    // the user's format.
    dateFmt = prefs.getShortDateFormatter();
    setLabels();
    reg.preferencesUpdated();
  }
  /**
   * Resource keys are read again each time, so a language change in preferences updates the texts.
   */
  private void setLabels() {
    ResourceBundle res = mdGUI.getResources();
    newSecurityButton.setText(res.getString("sec_new_security"));
    editSecurityButton.setText(res.getString("sec_edit_security"));
    delSecurityButton.setText(res.getString("sec_del_security"));
    splitButton.setText(res.getString("sec_split"));
    histButton.setText(res.getString("sec_hist"));
    lotsButton.setText(res.getString("edit_lots"));

    priceLabel.setText(UiUtil.getLabelText(mdGUI, "sec_price"));
    sharesLabel.setText(UiUtil.getLabelText(mdGUI, "sec_shares"));
    couponLabel.setText(UiUtil.getLabelText(mdGUI, "bond_coupon"));
    costBasisLabel.setText(UiUtil.getLabelText(mdGUI, "sec_cost_basis"));
    costBasisPerShareLabel.setText(UiUtil.getLabelText(mdGUI, "cost_per_share"));
    gainLabel.setText(UiUtil.getLabelText(mdGUI, "sec_gain_loss_pcnt"));
    valueLabel.setText(UiUtil.getLabelText(mdGUI, "sec_value"));

    // Revalidates because longer or shorter texts change component sizes.
    validate();
  }

  /**
   * Remembers the security being watched; cleared by unlisten.
   */
  private Account listenAcct = null;
  /**
   * Removes this panel's account listener from the whole book, not just for one account, so it
   * also stops the events setAccount subscribed to.
   */
  private void unlisten() {
    if (book!=null) {
      book.removeAccountListener(this);
      listenAcct = null;
    }
  }
  /**
   * Always removes first, so calling it repeatedly does not register this panel twice with the
   * book.
   */
  private void listen(Account acct) {
    unlisten();
    if (book!=null) {
      listenAcct = acct;
      book.addAccountListener(this);
    }
  }

  /**
   * Chart rebuilds run through this refresher's Runnable instead of directly inside the caller.
   */
  private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
    public void run() {
      reallyRebuildPerfGraph();
    }
  });
  
  /**
   * Does nothing while the GUI has refreshes suspended; otherwise the rebuild is left to the
   * refresher.
   */
  void rebuildPerfGraph() {
    if (mdGUI.getSuspendRefreshes())
      return;    
    refresher.enqueueRefresh();
  }
  
  /**
   * Skipped when the panel is not in view; activate calls securitySelected, which queues a rebuild
   * again.
   */
  void reallyRebuildPerfGraph() {
    if (!active) {
      return;
    }
    // createChart() must run first because it replaces _perfChart, which buildPerformanceGraph()
    // then installs in the panel. With no security selected it returns null and clears _perfChart.
    createChart();
    buildPerformanceGraph();
  }

  public Account getAccount() { return account; }

  /**
   * Sets which account to view.
   */
  public synchronized void setAccount(Account newAccount) {
    // The investment account is synchronized with other callers; the old registration is dropped
    // before a new account is set.
    if (book != null) {
      book.removeAccountListener( this );
    }
    this.account = newAccount;

    // With an account, the selector lists that account's descendants and preselects the first one
    // that matches.
    if (this.account!=null) {
      book.addAccountListener( this );

      // Update the security account selector.
      AcctFilter search = new AcctFilter() {
        // Same rule as the constructor's filter: any descendant, never the investment account
        // itself.
        public boolean matches(Account acct) {
          if (account == null) {
            return false;
          }
          return acct != account && acct.isDescendantOf(account);
        }
        public String format(Account acct) {
          if (acct == null) {
            return "null";
          }
          return acct.getAccountName();
        }
      };

      // firstMatchForSearch gives the default account, which selectDefaultAccount then chooses.
      securityChoice.setAccountFilter(search, AccountUtil.firstMatchForSearch(newAccount, search));
      securityChoice.selectDefaultAccount();
    }
    else {
      // clear the filter
      securityChoice.setAccountFilter(new AcctFilter() {
        // With no account the filter admits nothing, which leaves the selector empty.
        public boolean matches(Account acct) {
          return false;
        }
        public String format(Account acct) {
          return "";
        }                    
      }, null);
      securityChoice.selectDefaultAccount();
    }
    // securitySelected also queues a rebuild when the selection changes; this call covers the case
    // where it does not.
    rebuildPerfGraph();
  }
  
  /**
  * Mark that we are now in view.
  */
  public void activate() {
    // Set before securitySelected so its summary and chart refreshes are not discarded by the
    // active checks.
    active = true;
    securitySelected();
    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
  }
  /**
   * Picks the currency a security's price is expressed in: the one named by its relative_to_currid
   * parameter if it can be found and is not the security itself, else the investment account's
   * currency, else the book's base currency.
   */
  private CurrencyType getRelativeToCurrency(Account securityAcct) {
    CurrencyType invstCurr = account.getCurrencyType();
    CurrencyType security = securityAcct.getCurrencyType();
    CurrencyTable ctable = book.getCurrencies();
    String relativeID = security.getParameter("relative_to_currid");
    // A parameter naming an unknown currency gives null here, and the check below then keeps the
    // investment account's currency.
    CurrencyType tmpCurr = (relativeID == null)
                                ? invstCurr 
                                : ctable.getCurrencyByIDString(relativeID);
    // Refusing the security itself keeps its price from being quoted in its own units, which would
    // always be 1.
    if (tmpCurr != null && tmpCurr != security) {
      invstCurr = tmpCurr;
    }
    if (null == invstCurr) {
      invstCurr = ctable.getBaseType();
    }
    return invstCurr;
  } // getRelativeToCurrency(Account securityAcct)

  /**
   * Brings the buttons, register and listener in line with the selector's current entry and queues
   * summary and chart refreshes.
   */
  private void securitySelected() {
    Account secAcct = securityChoice.getSelectedAccount();

    // Clearing first leaves no listener registered when the selection is empty.
    unlisten();
    splitButton.setEnabled(secAcct != null);
    histButton.setEnabled(secAcct != null);
    // Lots are edited only for securities that do not use average cost.
    lotsButton.setEnabled(secAcct != null && !secAcct.getUsesAverageCost());
    if (secAcct!=null) {
      listen(secAcct);
      // The register shows just this security's transactions and starts from its opening balance.
      reg.setTxnSearch(new TxnAccountSearch(secAcct));
      reg.setStartBalance(secAcct.getStartBalance(), secAcct.balanceIsNegated());
    } else {
      // With no selection the register falls back to all direct children of the investment
      // account.
      reg.setTxnSearch(allTxnSearch);
    }
    updateSummaryInfo();
    rebuildPerfGraph();
  }  
  
  /**
   * Starts a new transaction for the selected security: a parent dated today in the investment
   * account with one zero-amount split at rate 1.0 to the security, passed to the investment panel
   * for editing; does nothing if no security is selected.
   */
  public void createNewTransaction() {
    // Get the security to use.
    Account secAcct = securityChoice.getSelectedAccount();
    if (secAcct == null)
      return;
    // Create the parent transaction.
    int today = Util.getStrippedDateInt();
    ParentTxn ptxn = ParentTxn.makeParentTxn(book,
                                             today,
                                             today,
                                             System.currentTimeMillis(),
                                             "",
                                             account,
                                             "",
                                             "",
                                             -1L,
                                             (byte) 40);
    // Create the split transaction.
    ptxn.addSplit(SplitTxn.makeSplitTxn(ptxn,
                                        0L,
                                        0L,
                                        1.0,
                                        secAcct,
                                        "",
                                        -1L,
                                        (byte) 40));
    invstPanel.editTxn(ptxn);
  }
  
  /**
   * Delegates to the enclosing investment panel.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }  
  
  /**
   * Intentionally empty; searching text has no effect in this view.
   */
  public void updateSearch(String text) {
  }  
  

  /**
   * Updates the summary information.
   */
  private void updateSummaryInfo() {
    // Like rebuildPerfGraph, it drops the request while refreshes are suspended and otherwise
    // leaves the work to the refresher.
    if (mdGUI.getSuspendRefreshes())
      return;    
    summaryRefresher.enqueueRefresh();    
  }

  // Helper object that re-calculates summary info
  private CollapsibleRefresher summaryRefresher = new CollapsibleRefresher(new Runnable() {
    public void run() {
      updateSummaryInfoNow();
    }
  });

  
  /**
   * Fills the summary labels from the selected security; values are in the investment account's
   * currency.
   */
  private void updateSummaryInfoNow() {
    if (!active)
      return;
    try {
      Account secAcct = getSelectedSecurity();
      // With no selection every value label shows a dash, and the register goes back to the
      // all-children search.
      if (secAcct==null) {
        priceValLabel.setText(" - ");
        sharesValLabel.setText(" - ");
        costBasisValLabel.setText(" - ");
        costBasisPerShareValLabel.setText(" - ");
        gainValLabel.setText(" - ");
        valueValLabel.setText(" - ");
        reg.setTxnSearch(allTxnSearch);
      }
      else {
        // Refreshed here too, since the average-cost setting may have changed since the security
        // was selected.
        lotsButton.setEnabled(!secAcct.getUsesAverageCost());
        char dec = prefs.getDecimalChar();
        CurrencyType sec = secAcct.getCurrencyType();
        CurrencyType costBasisCurr = account.getCurrencyType();
        long shares = secAcct.getBalance();
        // The rate is the inverse of the price: a rate of 0.02 is shown below as a price of 1/0.02
        // = 50 in the investment account's currency.
        double stockPrice = CurrencyUtil.getUserRate(costBasisCurr, sec);
        long value = CurrencyUtil.convertValue(shares, sec, costBasisCurr);
        // Bonds and CDs also show their APR as a coupon rate, for example 4.5%.
        if (SecurityType.BOND.equals(secAcct.getSecurityType()) || SecurityType.CD.equals(secAcct.getSecurityType())) {
          couponLabel.setVisible(true);
          couponRateLabel.setVisible(true);
          couponRateLabel.setText(secAcct.getAPR()+"%");
        } else {
          couponLabel.setVisible(false);
          couponRateLabel.setVisible(false);
        }
        priceValLabel.setText(StringUtils.formatShortRate(1/stockPrice, dec)+" "+costBasisCurr.getIDString());
        sharesValLabel.setText(sec.format(shares, dec));
        valueValLabel.setText(costBasisCurr.formatSemiFancy(value, dec));

        // When the cost basis is not valid, the lot identification window is opened first and the
        // basis is read again afterwards, so it reflects any lots assigned there.
        long costBasis = InvestUtil.getCostBasis(secAcct);
        if (InvestUtil.isCostBasisValid(secAcct)) {
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          // Uses decimal values, so 1000.00 over 40 shares gives 25.00 per share; zero shares
          // gives 0 instead of dividing by zero.
          long basisPerShare = (shares == 0) ? 0 : costBasisCurr.getLongValue( costBasisCurr.getDoubleValue(costBasis) / sec.getDoubleValue(shares) );
          costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
        } else {
          // show heavy lot panel
          showLotPanel();
          // recalculate costbasis after possible changes
          costBasis = InvestUtil.getCostBasis(secAcct);
          // Same display as the valid branch, using the basis recomputed after the lot window.
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          long basisPerShare = (shares == 0) ? 0 : costBasisCurr.getLongValue( costBasisCurr.getDoubleValue(costBasis) / sec.getDoubleValue(shares) );
          costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
        }
        // Gain is (value - basis) / basis, so a value of 1200 on a basis of 1000 shows 20%; a zero
        // basis shows 0% to avoid dividing by zero.
        if (costBasis != 0) {
          gainValLabel.setText(StringUtils.formatPercentage(((float)(value-costBasis))/costBasis, dec));
        } else {
          gainValLabel.setText(StringUtils.formatPercentage(0.0, dec));
        }
        
        // Builds text like "Splits: date: ratio, date: ratio"; splitTxt stays null when the
        // security has no splits.
        String splitTxt = null;
        for (CurrencySplit split : sec.getSplits()) {
          if (splitTxt == null) {
            splitTxt = "Splits: ";
          }
          else {
            splitTxt += ", ";
          }
          splitTxt += dateFmt.format(new Date(split.getDate()));
          splitTxt += ": ";
          splitTxt += StringUtils.formatRate(split.getSplitRatio(), dec);
        }
        // An empty label, rather than a prefix alone, when there are no splits.
        if (splitTxt == null) {
          splitListLabel.setText("");
        }
        else {
          splitListLabel.setText(splitTxt);
        }
      }
    } finally {
      // Reset even if formatting throws, so the flag never stays set.
      updating = false;
    }
  } // private void updateSummaryInfoNow()
    

  /**
   * Asks if it is ok to go away.
   */
  public boolean goingAway() {
    // The register decides whether leaving is allowed.
    return reg.goingAway();
  }
  /**
   * Mark that we are now gone from view.
   */
  public void goneAway() {
    // Removes the book, transaction, currency, account and preference listeners added while the
    // panel was in use.
    active = false;
    reg.goneAway();
    book.removeAccountListener( this );
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this); 
    unlisten();
    prefs.removeListener(this);
  }

  /**
   * Opens the lot identification window only when the selected security has at least one buy/sell
   * transaction that sells shares; otherwise it shows an information message. A security must be
   * selected.
   */
  private void showLotPanel() {
    Account secAcct = getSelectedSecurity();
    // getTransactionsForAccount can return null, which leads to the no-transactions message below.
    TransactionSet tset = secAcct.getBook().getTransactionSet();
    TxnSet tSet = tset.getTransactionsForAccount(secAcct);
    if (tSet != null) {
      boolean sellCheck = false; 
      for(int i = 0; i < tSet.getSize(); i++) {
        AbstractTxn absTxn = tSet.getTxn(i);
        // Only the two buy/sell transfer types are checked; other transaction types never open the
        // window.
        String type = absTxn.getParentTxn().getTransferType();
        if (type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")) {
          SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
          // A negative value on the security part marks a sale, and the first sale found ends the
          // scan.
          if (split.getValue() < 0) {
            sellCheck = true;
            break;
          }
        }
      }
      if (sellCheck) {
        HeavyLotIDPanel hlp = new HeavyLotIDPanel(secAcct, mdGUI);
        hlp.setVisible(true);
      } else {
        mdGUI.showInfoMessage(mdGUI.getStr("no_sells"));
      }
    } else {
      mdGUI.showInfoMessage(mdGUI.getStr("no_txns"));
    }
  }
  
  /**
   * Reads straight from the selector, so it is null whenever no security is chosen.
   */
  Account getSelectedSecurity() {
    return securityChoice.getSelectedAccount();
  }
  
  void setSelectedSecurity(Account secAccount) {
    // Ignores null and any account outside the current investment account, such as a new security
    // that createNewSecurity returned null for.
    if (secAccount==null || !secAccount.isDescendantOf(account))
      return;
    securityChoice.setSelectedAccount(secAccount);
  }
  
  /**
   * Opens the price history window for the selected security, then queues a chart rebuild and
   * refreshes all account balances.
   */
  private void editHistory() {
    Account securityAcct = securityChoice.getSelectedAccount();
    if (securityAcct == null)
      return;
    CurrencyType security = securityAcct.getCurrencyType();
    CurrencyTable currTable = book.getCurrencies();
    // The window edits the currency that stands for the security.
    CurrHistoryWindow chw = new CurrHistoryWindow(currTable, security, mdGUI, mainPanel.mainFrame);
    chw.setVisible(true);
    rebuildPerfGraph();
    book.refreshAccountBalances();
  }

  /**
   * Records a stock split from the dialog's share counts, adds a price snapshot on the split date
   * if none exists there, and updates the current price when the split is newer than the last
   * recorded price date.
   */
  private void newStockSplit() {
    Account secAccount = securityChoice.getSelectedAccount();
    if (secAccount == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    // Passes this panel to the dialog; the steps below run after setVisible returns.
    NewStockSplitWin splitWin = new NewStockSplitWin(mdGUI, this);
    splitWin.setVisible(true);
      
    if (splitWin.wasCancelled()) {
      return;
    }

    double in = splitWin.getSharesIn();
    double out = splitWin.getSharesOut();
    // Split ratio is shares out over shares in: 1 in and 2 out gives 2.0 for a two-for-one split.
    double ratio = out / in;
    
    int newDate = splitWin.getDate();
    int oldDate = 0;
    
    
    CurrencyType curr = secAccount.getCurrencyType();

    // The share counts are stored rounded to whole numbers, so 1.5 becomes 2.
    curr.addStockSplitInt(newDate, ratio, (int)Math.round(out), (int)Math.round(in))
        .syncItem();

    // A price of zero or less skips all of the price updates below.
    if (splitWin.getPrice() > 0) {
      boolean makeNewSnapshot = true;
      // An existing snapshot on the split date is left unchanged.
      for (CurrencySnapshot snap : curr.getSnapshots()) {
        if (snap.getDateInt() == newDate) {
          makeNewSnapshot = false;
          break;
        }
      }
      if (makeNewSnapshot) {
        // Rates are stored as inverse prices, so a price of 50 is stored as 0.02.
        curr.setSnapshotInt(newDate, 1 / splitWin.getPrice()).syncItem();
      }
      
      // A missing price_date yields the default of 0, so a security with no recorded price date
      // always gets the new price.
      oldDate = DateUtil.convertLongDateToInt(
                    curr.getLongParameter("price_date", oldDate));
      if (oldDate < newDate) {
        double secPrice = splitWin.getPrice();

        if (!account.getCurrencyType().equals(book.getRootAccount().getCurrencyType())) {
          // The price was entered in terms of the investment account currency;
          // convert it to a price in terms of the root account currency for the
          // setUserRate() call.
          double newRate = CurrencyTable.getUserRate(account.getCurrencyType(), book.getRootAccount().getCurrencyType());
          secPrice *= newRate;
        }
        
        // Stores the inverse of the possibly converted price and records the split date as the new
        // price date, so an older split entered later will not overwrite it.
        curr.setUserRate(1 / secPrice);
        curr.setParameter("price_date", DateUtil.convertIntDateToLong(newDate).getTime());
      }
    }
        
    // Syncs the currency, then fires the table event, which also reaches this panel's
    // currencyTableModified, and refreshes balances so share counts reflect the split.
    curr.syncItem();
    book.getCurrencies().fireCurrencyTableModified();
    book.refreshAccountBalances();
  }
 
  /**
   * Dispatches on the event source: the six buttons and the register, which this panel listens to.
   */
  public void actionPerformed(ActionEvent evt) {
      Object obj = evt.getSource();
      if (obj == splitButton) {
        newStockSplit();
      } else if (obj == reg) {
        // Beeps unless exactly one transaction is selected, and only then edits that transaction's
        // parent in the investment panel.
        AbstractTxn[] txns = reg.getSelectedTxns();
        //Don't allow more than 1 transaction to be edited
        if (txns == null || txns.length <= 0 || txns.length > 1)
          getToolkit().beep();
        else
          invstPanel.setCurrentTransaction(txns[0].getParentTxn());
      } else if (obj == histButton) {
        editHistory();
      } else if (obj == newSecurityButton) {
        // Whatever account createNewSecurity returns is selected, subject to the checks in
        // setSelectedSecurity.
        setSelectedSecurity(invstPanel.createNewSecurity());
      } else if (obj == editSecurityButton) {
        Account securityAcct = securityChoice.getSelectedAccount();
        if (securityAcct==null) {
          mdGUI.beep();
        } else {
          mdGUI.editAccount(securityAcct, this);
        }
      } else if (obj == delSecurityButton) {
        // The investment panel handles deletion; this panel hears about it through accountDeleted.
        invstPanel.deleteSecurity();
      } else if (obj == lotsButton) {
        showLotPanel();
      }
    } // actionPerformed

  /**
   * Gives focus to the register after the panel has taken it.
   */
  public void requestFocus () {
    super.requestFocus();
    reg.requestFocus();
  }


  /**
   * Any transaction change in the book queues a summary refresh, whichever account it belongs to.
   */
  public void transactionRemoved(AbstractTxn txn) { updateSummaryInfo();}
  public void transactionAdded(AbstractTxn txn) { updateSummaryInfo(); }
  public void transactionModified(AbstractTxn txn) { updateSummaryInfo(); }
  
  /**
   * Sets the flag, then recomputes the summary at once on the calling thread without using the
   * refresher.
   */
  public void run() {
    updating = true;
    updateSummaryInfoNow();
  }
}
