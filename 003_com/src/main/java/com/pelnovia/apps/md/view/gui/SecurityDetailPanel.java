/*
 * Shows one security held in an investment account: a selector of the account's sub-accounts
 * drives a transaction register filtered to that security, a column of summary figures (shares,
 * price, value, cost basis, gain, coupon, splits) and a price chart with volume bars and buy/sell
 * markers. Account, transaction and currency callbacks do not redraw directly; they queue summary
 * or chart refreshes through two CollapsibleRefresher instances, and the queued work does nothing
 * unless the panel is active. setAccount chooses the investment account, activate sets the active
 * flag and loads the current selection, and goneAway clears the flag and removes the listeners.
 * Button and register actions arrive through actionPerformed and go either to the owning
 * investment panel or to dialogs for splits, price history and lots.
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
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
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

import java.awt.BasicStroke;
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
import java.util.Formatter;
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
import org.jfree.chart.annotations.XYDrawableAnnotation;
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
import org.jfree.data.time.Day;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * This panel displays details of a stock and a register for all
 * the transactions in that stock.
 */
public class SecurityDetailPanel extends AccountDetailPanel
        implements TransactionListener,
                   PreferencesListener,
                   CurrencyListener,
                   ActionListener,
                   AccountListener,
                    Runnable {

  /**
   * Key under which the register's settings are loaded and saved for the current investment
   * account.
   */
  private static final String preferencesKey = "secdetail";
  /**
   * True between activate and goneAway; account callbacks return early and the deferred summary
   * and chart work does nothing while it is false.
   */
  private boolean active=false;
  /**
   * Set by run and cleared in the finally block of updateSummaryInfoNow.
   */
  private boolean updating=false;

  /**
   * Owning investment panel; transaction editing, security creation and deletion, and the
   * online-status setting are delegated to it.
   */
  private InvestAccountDetailPanel invstPanel;
  /**
   * The investment (cash) account. Securities are its descendant accounts, and its currency is the
   * one in which value and cost basis are shown.
   */
  private Account account;

  private TxnRegister reg;
  /**
   * Lists only descendants of account, not account itself. Its selection decides what the
   * register, the summary labels and the chart show.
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
   * Created once by the constructor; later chart rebuilds swap a new JFreeChart into this same
   * panel.
   */
  private ChartPanel _perfChartPanel = null;
  private JFreeChart _perfChart = null;
  
  private CustomDateFormat dateFmt;

  /**
   * Register filter used when no security is selected: it matches transactions whose account's
   * direct parent is the investment account.
   */
  private TxnSearch allTxnSearch;

  private final ExecutorService _executor = Executors.newFixedThreadPool(1);
  
  public SecurityDetailPanel(AccountPanel panel, 
                             InvestAccountDetailPanel invstPanel) {
    super(panel);

    this.invstPanel = invstPanel;

    setOpaque(true);
    setBackground(colors.defaultBackground);
    setLayout(new GridBagLayout());

    // The register uses the security register type and gets one detail panel. It is placed on the
    // left half of the upper area below.
    SecurityRegisterType registerType = new SecurityRegisterType(mdGUI);
    reg = new TxnRegister(mdGUI, book, registerType);
    reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[]{new TxnDetailsPanel(mdGUI, reg)}));

    // matches reads the account field on every call, so this search follows whatever setAccount
    // stored last and rejects everything while it is null.
    allTxnSearch = new TxnSearch() {

      public boolean matches (Txn txn) {
        if (txn == null ||
            account == null) {
          return false;
        }
        Account acct = txn.getAccount();
        if (acct == null) {
          return false;
        }
        return (acct.getParentAccount() == account);
      }

      public boolean matchesAll() {
        return false;
      }
    };

    // Initial selector filter: descendants of the current investment account, excluding the
    // account itself. setAccount installs an equivalent filter whenever the account changes.
    AcctFilter search = new AcctFilter () {
      public boolean matches (Account acct) {
        if (account == null) {
          return false;
        }
        if (acct == account) {
          return false;
        }
        return acct.isDescendantOf (account);
      }

      public String format (Account acct) {
        if (acct == null) {
          return "null";
        }
        return acct.getAccountName();
      }
    };

    MDFonts fonts = mdGUI.getFonts();

    securityChoice = new AccountSelector(mdGUI, book.getRootAccount(),
                                         search, null);
    // The selector cannot be typed into; a security can only be picked from its list.
    securityChoice.setTypeable(false);
    // All caption texts start as placeholders. setLabels fills them, and it runs through
    // preferencesUpdated at the end of this constructor.
    priceLabel = new JLabel("?", SwingConstants.RIGHT);
    priceValLabel = new JLabel("?", SwingConstants.LEFT);
    priceValLabel.setFont(fonts.mono);
    sharesLabel = new JLabel("?",SwingConstants.RIGHT);
    sharesValLabel = new JLabel("?",SwingConstants.LEFT);
    sharesValLabel.setFont(fonts.mono);
    costBasisLabel = new JLabel("?",SwingConstants.RIGHT);
    costBasisValLabel = new JLabel("?",SwingConstants.LEFT);
    costBasisValLabel.setFont(fonts.mono);
    costBasisPerShareLabel = new JLabel("?",SwingConstants.RIGHT);
    costBasisPerShareValLabel = new JLabel("?",SwingConstants.LEFT);
    costBasisPerShareValLabel.setFont(fonts.mono);
    gainLabel = new JLabel("?",SwingConstants.RIGHT);
    gainValLabel = new JLabel("?",SwingConstants.LEFT);
    gainValLabel.setFont(fonts.mono);
    valueLabel = new JLabel("?",SwingConstants.RIGHT);
    valueValLabel = new JLabel("?",SwingConstants.LEFT);
    valueValLabel.setFont(fonts.mono);
    couponLabel = new JLabel("?",SwingConstants.RIGHT);
    couponRateLabel = new JLabel("?",SwingConstants.LEFT);
    couponRateLabel.setFont(fonts.mono);
    // Holds the one-line list of stock splits, or stays empty when the security has none.
    splitListLabel = new JLabel(" ",SwingConstants.CENTER);    

    // _perfChart is still null here, so this creates an empty ChartPanel that later rebuilds fill.
    _perfChartPanel = buildPerformanceGraph();

    // Button texts come from the resource bundle in setLabels.
    newSecurityButton = new JButton(" ");
    editSecurityButton = new JButton(" ");
    delSecurityButton = new JButton(" ");
    splitButton = new JButton(" ");
    lotsButton = new JButton(" ");
    histButton = new JButton(" ");

    // build a panel so that everything lines up
    JPanel secDetailPanel = new JPanel(new GridBagLayout());
    secDetailPanel.setOpaque(true);
    secDetailPanel.setBorder(new EmptyBorder(4, 10, 10, 10));
    int x = 0;
    int y = 0;
    // The selector spans four columns across the top. Each row after it pairs a right-aligned
    // caption in column x with a left-aligned value in column x+1.
    secDetailPanel.add(securityChoice, GridC.getc(x,y++).insets(10,10,6,10).colspan(4));
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x,y++,1,1,4,1,true,true));
    secDetailPanel.add(sharesLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(sharesValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(priceLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(priceValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(couponLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(couponRateLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    // The coupon row stays hidden until a bond or CD security is shown in updateSummaryInfoNow.
    couponLabel.setVisible(false);
    couponRateLabel.setVisible(false);
    secDetailPanel.add(valueLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(valueValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(costBasisLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(costBasisValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(costBasisPerShareLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(costBasisPerShareValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(gainLabel, AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(gainValLabel, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x,y++,1,1,2,1,true,true));
    secDetailPanel.add(splitListLabel, AwtUtil.getConstraints(x,y++,1,1,2,1,true,true));
    secDetailPanel.add(new JLabel("   "), AwtUtil.getConstraints(x,y++,1,0,1,1,true,false));
    // Two rows of three buttons: split, lots and history on top, then new, edit and delete
    // security.
    JPanel btnPanel = new JPanel(new GridLayout(2,3));
    btnPanel.setOpaque(false);
    btnPanel.add(splitButton);
    btnPanel.add(lotsButton);
    btnPanel.add(histButton);
    btnPanel.add(newSecurityButton);
    btnPanel.add(editSecurityButton);
    btnPanel.add(delSecurityButton);
    secDetailPanel.add(btnPanel, AwtUtil.getConstraints(x,y,1,0,2,1,true,false));


    // The register and the details column share the upper half side by side. The chart fills the
    // lower half of mainPanel.
    JPanel midPanel = new JPanel(new GridLayout(1, 2));
    midPanel.setOpaque(false);
    midPanel.add(reg);
    midPanel.add(secDetailPanel);

    JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    mainPanel.setOpaque(true);
    mainPanel.setBackground(colors.defaultBackground);
    mainPanel.add(midPanel);
    mainPanel.add(_perfChartPanel);

    add(mainPanel, AwtUtil.getConstraints(0,1,1,1,1,1,true,true));

    // Split, history and lots act on the selected security, so they stay disabled until
    // securitySelected finds one.
    splitButton.setEnabled(false);
    histButton.setEnabled(false);
    lotsButton.setEnabled(false);

    newSecurityButton.addActionListener(this);
    editSecurityButton.addActionListener(this);
    delSecurityButton.addActionListener(this);
    splitButton.addActionListener(this);
    histButton.addActionListener(this);
    lotsButton.addActionListener(this);

    // Every selection change reloads the register filter, the summary and the chart.
    securityChoice.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent evt) {
          securitySelected();
        }
      });
  
    // Run before registering as a listener so that dateFmt and every label text exist before any
    // refresh or marker code reads them.
    preferencesUpdated();
    prefs.addListener(this);
    // The register reports its own actions here; actionPerformed recognises them by source == reg.
    reg.addActionListener(this);
  }
  
  /**
   * Create the chart panel on first use, otherwise put the current chart into it.
   */
  private ChartPanel buildPerformanceGraph() {
    // Tooltip and zoom settings are applied only when a chart with a plot is present. Without a
    // chart the panel shows nothing.
    if (_perfChartPanel==null) {
      _perfChartPanel = new ChartPanel(_perfChart, /* properties */ false);
      // NOTE: ChartPanel properties have not be set; these are set later
      _perfChartPanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
      // When the panel is larger than 2048x1536 or smaller than 32x32, JFreeChart draws the chart
      // at the limit size and scales the image to fit.
      _perfChartPanel.setMaximumDrawWidth(2048);
      _perfChartPanel.setMaximumDrawHeight(1536);
      _perfChartPanel.setMinimumDrawWidth(32);
      _perfChartPanel.setMinimumDrawHeight(32);
    } else {
      // entries already created; modify
      _perfChartPanel.setChart(_perfChart);
    }
    if (_perfChartPanel.getChart()!=null && _perfChartPanel.getChart().getPlot()!=null) {
      _perfChartPanel.setInitialDelay(0);
      _perfChartPanel.setReshowDelay(0);
      // Zero show delays and a maximum dismiss delay let marker tooltips appear at once and stay
      // up while the mouse rests on them.
      _perfChartPanel.setDismissDelay(Integer.MAX_VALUE);
      _perfChartPanel.setMouseZoomable(true);
      _perfChartPanel.setOpaque(false);
      _perfChartPanel.setBackground(colors.homePageBG);
    }    
    return _perfChartPanel;
  }
  
  /**
   * Builds a new chart for the selected security and also stores it in _perfChart. With no
   * selection it clears _perfChart and returns null, so the panel shows no chart.
   */
  private JFreeChart createChart() {
    Account secAccount = getSelectedSecurity();
    if (secAccount!=null) {
    }
    else {
      _perfChart = null;
      return null;
    }
    XYPlot plot = null;
    DateAxis dAxis = new DateAxis();
    NumberAxis numberAxis = new NumberAxis(mdGUI.getStr("sec_price"));
    dAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    // Date ticks are labelled by month and year only.
    dAxis.setDateFormatOverride(new SimpleDateFormat("MM-yyyy"));
    // Prices usually sit far from zero, so the axis scales to the data range instead.
    numberAxis.setAutoRangeIncludesZero(false);
    CurrencyType baseCurrency = getRelativeToCurrency(secAccount);
    NumberFormat formatter = NumberFormat.getNumberInstance();
    // Price ticks show exactly as many decimals as the relative-to currency, e.g. two decimals
    // give "12.50".
    formatter.setMinimumFractionDigits(baseCurrency.getDecimalPlaces());
    formatter.setMaximumFractionDigits(baseCurrency.getDecimalPlaces());
    numberAxis.setNumberFormatOverride(formatter);
    String title;
    if (secAccount!=null) {
      IntervalXYDataset data1 = createVolumeData(mdGUI, secAccount.getCurrencyType());
      if (data1!=null) {
        // Volume bars come first as dataset 0. The margin of 0.2 trims a fifth off each bar's
        // width.
        XYBarRenderer customDrawer = new XYBarRenderer(0.2);
        customDrawer.setBaseToolTipGenerator(new StandardXYToolTipGenerator
        ("{0}: ({1}, {2})",
          new SimpleDateFormat(prefs.getShortDateFormat()),
          new DecimalFormat("0.00")));    
        plot = new XYPlot(data1, dAxis, numberAxis, customDrawer);
        ValueAxis rangeAxis = new NumberAxis(mdGUI.getStr("sec_vol"));
        // Volume is mapped to a second range axis so that its scale does not squash the price line
        // on axis 0.
        plot.setRangeAxis(1, rangeAxis);
        plot.mapDatasetToRangeAxis(0, 1);
        rangeAxis.setTickLabelPaint(colors.defaultTextForeground);
        rangeAxis.setLabelPaint(colors.defaultTextForeground);
        customDrawer.setSeriesPaint(0, colors.graphData1);
        customDrawer.setShadowVisible(false);
        customDrawer.setBaseLegendTextPaint(colors.defaultTextForeground);
      }
      TimeSeriesCollection perfData = createPerformanceData(mdGUI, baseCurrency, secAccount);
      if (perfData!=null) {
        XYItemRenderer customDrawer = new StandardXYItemRenderer();
        customDrawer.setBaseToolTipGenerator(new StandardXYToolTipGenerator
          ("{0}: ({1}, {2})",
            new SimpleDateFormat(prefs.getShortDateFormat()),
            new DecimalFormat("0.00")));  
        // Without volume data the price series becomes dataset 0 of a new plot. Otherwise it is
        // added as dataset 1 with its own renderer and kept on the price axis.
        if (plot==null) {
          plot = new XYPlot(perfData, dAxis, numberAxis, customDrawer);
        } else {
          plot.setDataset(1, perfData);
          plot.setRenderer(1, customDrawer);
          plot.mapDatasetToRangeAxis(1, 0); 
        }
        customDrawer.setSeriesPaint(0, colors.graphData2);
        customDrawer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      }
      title = secAccount.getCurrencyType().getName();
    } else {
      title = mdGUI.getStr("none");
    }
    // Even with no data a plot is needed, so the chart still shows empty axes and a title.
    if (plot==null) {
      plot = new XYPlot(null, dAxis, numberAxis, new StandardXYItemRenderer());
    }
    // FORWARD draws dataset 0 first, so the price line is painted over the volume bars.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    plot.setOrientation(PlotOrientation.VERTICAL);
    plot.getDomainAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getDomainAxis().setLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setLabelPaint(colors.defaultTextForeground);
    plot.setBackgroundPaint(colors.defaultBackground);
    
    Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
    // The legend flag must stay true because setChartProperties reads getLegend() without a null
    // check.
    _perfChart = new JFreeChart(title, titleFont, plot, true);
    plot.getDomainAxis().setLabelFont(mdGUI.getFonts().mono);
    plot.getRangeAxis().setLabelFont(mdGUI.getFonts().mono);
    setChartProperties();
    // Markers are added last so they land on the plot that is actually shown.
    addBuySellMarkers(plot);    
    return _perfChart;
  }
  
  /**
   * Adds a circle annotation on the plot for each buy and sell
   * transaction in the register.
   */
  private void addBuySellMarkers(XYPlot plot) {
    // Called only from createChart after a security has been found. It walks the register's
    // current transaction model, so the markers follow the register's filter.
    Account secAccount = getSelectedSecurity();
    CurrencyType sec = secAccount.getCurrencyType();
    InvestFields txnFields = new InvestFields();
    char dec = prefs.getDecimalChar();
    for (AbstractTxn txn : reg.getTxnModel()) {
      ParentTxn pTxn = txn.getParentTxn();
      txnFields.setFieldStatus(pTxn);
      int dateInt = txnFields.date;      
      // txnFields.date is read as a YYYYMMDD integer: the last two digits give the day, the next
      // two the month, and the remaining leading digits the year.
      Day day = new Day((dateInt) % 100, (dateInt / 100) % 100, dateInt / 10000);
      String op = mdGUI.getResources().getString(txnFields.txnType);
      Color color = colors.graphData5;
      boolean includeMarker = false;
      // Buys, buy transfers and reinvested dividends get one colour, sells and sell transfers
      // another. Every other type gets no marker.
      switch (txnFields.txnType) {
        case BUY:
        case BUY_XFER:
        case DIVIDEND_REINVEST:
          color = colors.graphData3;
          includeMarker = true;
          break;
        case SELL: case SELL_XFER:
          color = colors.graphData4;
          includeMarker = true;
          break;        
        default:
          op = "?";
          break;
      }      
      // Zero shares or a zero price rule out a marker; the zero-price check also guards the 1.0 /
      // price division below.
      if (txnFields.shares == 0 || txnFields.price == 0) {
        includeMarker = false;
      }
      if (includeMarker) {
        // determine price at day
        CurrencyType curr = pTxn.getAccount().getCurrencyType();
        // get amount of security in terms of currency
        double basePrice = CurrencyUtil.getUserRate(sec, curr,  1.0 / txnFields.price);
        basePrice /= sec.adjustRateForSplitsInt(dateInt, 1.0);
        Formatter formatter = new Formatter();
        // The tooltip reads as the operation name, the formatted share count, "@", the price with
        // two decimals and the currency prefix and suffix, then the date on a second line.
        String label = formatter.format("%s %s @ %s%.2f%s\n%s", op, sec.format(txnFields.shares, dec),
          curr.getPrefix(), basePrice, curr.getSuffix(), dateFmt.format(dateInt)).toString();
        CircleDrawer cd = new CircleDrawer(color, new BasicStroke(1.0F), null); 

        // The 9-by-9 circle sits at the first millisecond of the transaction day, at basePrice on
        // the price axis.
        XYDrawableAnnotation mark = new XYDrawableAnnotation(day.getFirstMillisecond(), 
                                                             basePrice, 
                                                             9.0, 9.0, cd);
        mark.setToolTipText(label);
        plot.addAnnotation(mark);
      }
    }
  }

  /**
   * Needs a non-null _perfChart with a title and a legend; createChart always builds one with both
   * before calling this.
   */
  private void setChartProperties() {
    _perfChart.setBackgroundPaint(colors.defaultBackground);
    _perfChart.setBackgroundImageAlpha(0.0f);
    _perfChart.setBorderVisible(false);
    
    _perfChart.getTitle().setPaint(colors.defaultTextForeground);
    _perfChart.getLegend().setBackgroundPaint(colors.defaultBackground);
    _perfChart.getLegend().setItemPaint(colors.defaultTextForeground);
  }
  
  /**
   * Return volume data, or null if the security has no volume data.
   */
  private static IntervalXYDataset createVolumeData(MDResourceProvider resources, CurrencyType security) {
    // Returns null both for a security with no snapshots and for one whose snapshots all have zero
    // volume, so no volume axis is added.
    List<CurrencySnapshot> snapshots = security.getSnapshots();
    if (snapshots.size()<1) {
      return null;
    }
    boolean hasVolumeData = false;
    for (CurrencySnapshot snap : snapshots) {
      if (snap.getDailyVolume()!=0) {
        hasVolumeData = true;
        break;
      }
    }
    if (!hasVolumeData) {
      return null;
    }
    TimeSeries series1 = new TimeSeries(resources.getStr("sec_vol"));
    for (CurrencySnapshot snap : snapshots) {
      // addOrUpdate keys points by day, so two snapshots on the same day leave only the later one
      // in the series.
      series1.addOrUpdate(GraphGenerator.getIntervalObj(TimeInterval.DAY, snap.getDateInt()),
        snap.getDailyVolume());
    }
    TimeSeriesCollection result = new TimeSeriesCollection(series1);
    // Places each daily point in the middle of its day, which lines bars up with ticks set to
    // MIDDLE.
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }
    
  /**
   * Builds a daily price series over the full date range, converted from the security into
   * baseCurrency. Returns null when CurrencyGraph has no series.
   */
  private static TimeSeriesCollection createPerformanceData(PelnoviaGUI mdGui, CurrencyType baseCurrency, Account secAccount) {
    DateRange drAll = DateRangeOption.DR_ALL_DATES.getDateRange();
    int beginDate = drAll.getStartDateInt();
    int endDate = drAll.getEndDateInt();
    CurrencyType firstCurrency = secAccount.getCurrencyType();
    char dec = mdGui.getPreferences().getDecimalChar();
    TimeSeries perfSeries = CurrencyGraph.getTimeSeries(mdGui, dec,
      firstCurrency, baseCurrency, TimeInterval.DAY, beginDate, endDate);
    if (perfSeries==null) {
      return null;
    }
    // Renames the series so the legend and tooltips show the localised price caption.
    perfSeries.setKey(mdGui.getStr("sec_price"));
    TimeSeriesCollection result = new TimeSeriesCollection(perfSeries);
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  /**
   * Show status info for transactions in this register?
   */
  public boolean showOnlineTxns() {
    return invstPanel.showOnlineTxns();
  }

  /**
   * Changes to the investment account itself are ignored. Changes to any other account queue a
   * summary refresh.
   */
  public void accountModified(Account account) {
    if (!active) {
      return;
    }
    if (account == this.account) {
      return;
    }
    updateSummaryInfo();
  }

  public void accountBalanceChanged(Account account) {
    if (!active) {
      return;
    }
    if (account == this.account) {
      return;
    }
    updateSummaryInfo();
  }

  /**
   * Only the deletion of the currently selected security triggers a refresh.
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    if (!active) {
      return;
    }
    if (deletedAccount == this.getSelectedSecurity()) {
      updateSummaryInfo();
    }
  }
  
  public void accountAdded(Account parentAccount, Account newAccount) { 
  }

  /**
   * Not gated on active here; both queued jobs check the flag themselves when they run.
   */
  public void currencyTableModified(CurrencyTable currTable) {
    updateSummaryInfo();
    rebuildPerfGraph();
  }

  public void preferencesUpdated() {
    // Refreshes the date formatter first, because the split list and marker tooltips use it.
    dateFmt = prefs.getShortDateFormatter();
    setLabels();
    reg.preferencesUpdated();
  }

  /**
   * Set the texts of the buttons and field labels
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
    // New texts can change label widths, so the layout is recomputed.
    validate();
  }

  /**
   * Remembers the security chosen in securitySelected. The listener itself is registered on the
   * whole book.
   */
  private Account listenAcct = null;

  /**
   * Removing before adding in listen keeps this panel from being registered on the book more than
   * once through these two methods.
   */
  private void unlisten() {
    if (book!=null) {
      book.removeAccountListener(this);
      listenAcct = null;
    }
  }

  private void listen(Account acct) {
    unlisten();
    if (book!=null) {
      listenAcct = acct;
      book.addAccountListener(this);
    }
  }
  
  /**
   * Chart rebuild requests are handed to this refresher; it later runs reallyRebuildPerfGraph.
   */
  private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {  
    public void run() {
      reallyRebuildPerfGraph();
    }
  });
  
  /**
   * While the GUI suspends refreshes the request is dropped, not queued.
   */
  void rebuildPerfGraph() {
    if (mdGUI.getSuspendRefreshes()) {
      return;
    }
    refresher.enqueueRefresh();
  }
  
  /**
   * createChart must run first because buildPerformanceGraph puts whatever _perfChart now holds
   * into the panel.
   */
  void reallyRebuildPerfGraph() {
    if (!active) {
      return;
    }
    createChart();
    buildPerformanceGraph();
  }


  public Account getAccount() {
    return account;
  }
  
  /**
   * Switches to a new investment account. It re-registers with the book, loads the register
   * settings for that account, and points the selector at that account's descendants with the
   * first match as default. A null account installs a filter that matches nothing, so no security
   * can be selected.
   */
  public synchronized void setAccount(Account newAccount) {
    if (book!=null) {
      book.removeAccountListener(this);
    }
    account = newAccount;
    if (account!=null) {
      book.addAccountListener(this);
      reg.loadPreferences(newAccount, preferencesKey);
      AcctFilter search = new AcctFilter() {
        public boolean matches (Account acct) {
          if (account == null) {
            return false;
          }
          if (acct == account) {
            return false;
          }
          return acct.isDescendantOf (account);
        }

        public String format (Account acct) {
          if (acct == null) {
            return "null";
          }
          return acct.getAccountName();
        }
      };
      securityChoice.setAccountFilter
        (search, AccountUtil.firstMatchForSearch(newAccount, search));
      securityChoice.selectDefaultAccount();
    }
    else {
      securityChoice.setAccountFilter(new AcctFilter () {
          public boolean matches (Account acct) {
            return false;
          }
  
          public String format (Account acct) {
            return "";
          }
        }, null);
      securityChoice.selectDefaultAccount();
    }
    // Queued even for a null account so the old chart can be cleared.
    rebuildPerfGraph();
  }
  
  // lifecycle==============================================================

  public void activate() {
    // Set before securitySelected because the refreshes it queues do nothing while active is
    // false.
    active = true;
    securitySelected();
    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
  }
  
  /**
   * Picks the currency prices are shown in. It starts from the investment account's currency and
   * switches to the security's "relative_to_currid" parameter when that names a currency other
   * than the security. It falls back to the book's base currency if the result is still null.
   */
  private CurrencyType getRelativeToCurrency(Account secAccount) {
    CurrencyType invstCurr = account.getCurrencyType();
    CurrencyType security = secAccount.getCurrencyType();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType tmpCurr = security.getCurrencyParameter(null,
                                                         null,
                                                         "relative_to_currid",
                                                         invstCurr);
    if ((tmpCurr!=null) && (tmpCurr!=security)){
      invstCurr = tmpCurr;
    }
    if (invstCurr == null) {
      invstCurr = ctable.getBaseType();
    }
    return invstCurr;
  }

  /**
   * With a security selected, the register shows that security's transactions with its start
   * balance. Otherwise it falls back to allTxnSearch. Lots stay disabled for securities that use
   * average cost.
   */
  private void securitySelected() {
    Account secAcct = securityChoice.getSelectedAccount();
    unlisten();
    splitButton.setEnabled(secAcct != null);
    histButton.setEnabled(secAcct != null);
    lotsButton.setEnabled(secAcct != null && !secAcct.getUsesAverageCost());
    if (secAcct != null) {
      listen(secAcct);
      reg.setTxnSearch(new TxnAccountSearch(secAcct));
      reg.setStartBalance(secAcct.getStartBalance(),
                          secAcct.balanceIsNegated());
    }
    else {
      reg.setTxnSearch(allTxnSearch);
    }
    updateSummaryInfo();
    rebuildPerfGraph();
  }
  
  /**
   * Does nothing without a selected security. Otherwise it builds a parent transaction dated today
   * in the cash account, with one zero-value split into the security account, and hands it to the
   * investment panel for editing.
   */
  public void createNewTransaction() {
    Account secAcct = securityChoice.getSelectedAccount();
    if (secAcct == null) {
      return;
    }
    int today = Util.getStrippedDateInt();
    ParentTxn ptxn = ParentTxn.makeParentTxn(book,
                                             today,
                                             today,
                                             System.currentTimeMillis(),
                                             "",
                                             account, // the cash account
                                             "",
                                             "",
                                             -1L,
                                             (byte) 40);
    ptxn.addSplit(
        SplitTxn.makeSplitTxn(ptxn,
                              0L, // value
                              0L, // tax
                              1.0, // multiplier
                              secAcct, // the security account
                              "",
                              -1L,
                              (byte) 40));
    invstPanel.editTxn(ptxn);
  }

  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }

  public void updateSearch(String searchText) {
  }

  /**
   * Update the summary data for an account when changes are made to it.
   */
  private void updateSummaryInfo() {
    // Like the chart rebuild, the request is dropped while refreshes are suspended.
    if (mdGUI.getSuspendRefreshes()) {
      return;
    }
    summaryRefresher.enqueueRefresh();
  }
  
  private CollapsibleRefresher summaryRefresher = new CollapsibleRefresher(new Runnable() {  
    public void run() {
      updateSummaryInfoNow();
    }
  });

  /**
   * Recomputes every summary label for the selected security. Every money figure is in the
   * investment account's currency.
   */
  private void updateSummaryInfoNow() {
    if (!active) 
      return;

    try {
      Account secAcct = getSelectedSecurity();
      if (secAcct == null) {
        priceValLabel.setText(" - ");    
        sharesValLabel.setText(" - ");
        costBasisValLabel.setText(" - ");
        gainValLabel.setText(" - ");
        valueValLabel.setText(" - ");     
        
        // need to reset filter back to an account
        // after the user may have selected an internal
        // account from the SecurityRegisterType in the 
        // past (e.g. FEE, INT, REALIZED GAIN, ETC)
        reg.setTxnSearch(allTxnSearch);
      }
      else {
        lotsButton.setEnabled(!secAcct.getUsesAverageCost());
  
        char dec = prefs.getDecimalChar();
        CurrencyType sec = secAcct.getCurrencyType();
        CurrencyType costBasisCurr = account.getCurrencyType();
        // The balance is in the security's own units; sec.format turns it into a share count.
        long shares = secAcct.getBalance(); // security
        // getUserRate returns a rate whose inverse is shown as the price, e.g. a rate of 0.04 is
        // shown as 25 per share.
        double stockPrice = CurrencyUtil.getUserRate(costBasisCurr, sec); // security in terms of costBasisCurr
        long value = CurrencyUtil.convertValue(shares, sec, costBasisCurr);
        // Only bonds and CDs show the coupon row, filled with the account's APR and a "%" sign.
        if (SecurityType.BOND.equals(secAcct.getSecurityType()) ||
            SecurityType.CD.equals(secAcct.getSecurityType())) {
          couponLabel.setVisible(true);
          couponRateLabel.setVisible(true);
          couponRateLabel.setText(secAcct.getAPR()+"%");
        } else {
          couponLabel.setVisible(false);
          couponRateLabel.setVisible(false);
        }
        priceValLabel.setText(StringUtils.formatShortRate(1.0/stockPrice, dec)+
                              " "+costBasisCurr.getIDString());
        sharesValLabel.setText(sec.format(shares, dec));        
        valueValLabel.setText(costBasisCurr.formatSemiFancy(value, dec));
  
        long costBasis = InvestUtil.getCostBasis(secAcct); // costBasisCurr
        
        // When the cost basis is not valid, showLotPanel may open the lot dialog, and the basis is
        // read again afterwards so any lot changes are shown.
        if (InvestUtil.isCostBasisValid(secAcct)) {
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          // Basis per share divides the basis by the share count as doubles, e.g. 1000.00 over 40
          // shares gives 25.00. Zero shares give 0 so nothing divides by zero.
          long basisPerShare = (shares == 0) ? 0 :
            (costBasisCurr.getLongValue(costBasisCurr.getDoubleValue(costBasis)/sec.getDoubleValue(shares)));
          costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
        }
        else {
          showLotPanel();
          costBasis = InvestUtil.getCostBasis(secAcct);
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          long basisPerShare = (shares == 0) ? 0 :
            (costBasisCurr.getLongValue(costBasisCurr.getDoubleValue(costBasis)/sec.getDoubleValue(shares)));
          costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
        }
        // Gain is (value - costBasis) / costBasis as a float, e.g. value 1200 against basis 1000
        // gives 0.2, shown as a percentage. A zero basis shows 0%.
        if (costBasis != 0) {
          gainValLabel.setText(StringUtils.formatPercentage(
                (float) (value-costBasis) / costBasis, dec));
        }
        else {
          gainValLabel.setText(StringUtils.formatPercentage(0.0, dec));
        }
        
        String splitTxt = null; 
        // Builds "Splits: date: ratio, date: ratio" with one entry per split. With no splits the
        // label is set to empty text.
        for (CurrencySplit split:sec.getSplits()) {       
          if (splitTxt==null) {
            splitTxt = "Splits: ";
          }
          else {
            splitTxt += ", ";
          }
          splitTxt += dateFmt.format(new Date(split.getDate()));
          splitTxt += ": ";
          splitTxt += StringUtils.formatRate(split.getSplitRatio(), dec);
        }
        if (splitTxt==null) {
          splitListLabel.setText("");
        }
        else {
          splitListLabel.setText(splitTxt);
        }
      }
    } finally {
      // Clears the flag that run sets, even if a label update throws.
      updating=false;
    }
  }

  /**
   * Saves the register settings before asking it whether the panel may close, and returns its
   * answer.
   */
  public boolean goingAway() {
    reg.savePreferences();
    return reg.goingAway();
  }

  public void goneAway() {
    // Cleared first so callbacks arriving during teardown return early or make queued work do
    // nothing.
    active = false;
    reg.goneAway();
    book.removeAccountListener(this);
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    unlisten();
    prefs.removeListener(this);
  }

  /**
   * Opens the lot editor only when the security has a buy- or sell-type transaction whose security
   * part has a negative value. Otherwise it shows a no-sells message, or a no-transactions message
   * when there is no transaction set.
   */
  private void showLotPanel() {
    Account secAcct = getSelectedSecurity();
    TransactionSet tset = secAcct.getBook().getTransactionSet();
    TxnSet tSet = tset.getTransactionsForAccount(secAcct);
    if (tSet!=null) {
      boolean sellCheck = false;
      AbstractTxn absTxn;
      for (int i = 0; i < tSet.getSize(); ++i) {
        absTxn = tSet.getTxn(i);
        InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
        if (type.isBuy() || type.isSell()) {
          SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
          if (split.getValue()<0) {
            sellCheck = true;
            break;
          }
        }
      }
      if (sellCheck) {
        HeavyLotIDPanel hlp = new HeavyLotIDPanel(secAcct, mdGUI);
        hlp.setVisible(true);
      }
      else {
        mdGUI.showInfoMessage(mdGUI.getStr("no_sells"));
      }
    }
    else {
      mdGUI.showInfoMessage(mdGUI.getStr("no_txns"));
    }
  }

  Account getSelectedSecurity() {
    return securityChoice.getSelectedAccount();
  }
  
  /**
   * Ignores null and any account outside the investment account's subtree, so the selector keeps
   * its current choice.
   */
  void setSelectedSecurity(Account secAccount) {
    if (secAccount==null || !(secAccount.isDescendantOf(account))) {
      return;
    }
    securityChoice.setSelectedAccount(secAccount);
  }

  private void editHistory() {
    Account securityAcct = securityChoice.getSelectedAccount();
    if (securityAcct == null) {
      return;
    }
    CurrencyType security = securityAcct.getCurrencyType();
    CurrencyTable currTable = book.getCurrencies();
    // Once setVisible returns, the chart is queued for a rebuild and the book's balances are
    // refreshed so price edits are picked up.
    CurrHistoryWindow chw = new CurrHistoryWindow(currTable,
                                                  security,
                                                  mdGUI,
                                                  mainPanel.mainFrame);
    chw.setVisible(true);
    rebuildPerfGraph();
    book.refreshAccountBalances();
  }

  /**
   * Records a split from the dialog's shares-in and shares-out, e.g. 1 in and 2 out give a ratio
   * of 2.0. The counts are rounded to int when stored.
   */
  private void newStockSplit() {
    Account secAccount = securityChoice.getSelectedAccount();
    if (secAccount == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }
    NewStockSplitWin splitWin = new NewStockSplitWin(mdGUI, this);
    splitWin.setVisible(true);
    if (splitWin.wasCancelled()) {
      return;
    }
    double in = splitWin.getSharesIn();
    double out = splitWin.getSharesOut();
    double ratio = out / in;
    int newDate = splitWin.getDate();
    int oldDate = 0;

    CurrencyType curr = secAccount.getCurrencyType();
    curr.addStockSplitInt(newDate, ratio, (int)Math.round(out), (int)Math.round(in)).syncItem();
    // A positive post-split price adds a snapshot on the split date unless one already exists. The
    // price is stored as the rate 1.0 / price, so a price of 50 becomes 0.02.
    if (splitWin.getPrice() > 0) {
      boolean makeNewSnapshot = true;
      for (CurrencySnapshot snap : curr.getSnapshots()) {
        if (snap.getDateInt() == newDate) {
          makeNewSnapshot = false;
          break;
        }
      }
      if (makeNewSnapshot) {
        curr.setSnapshotInt(newDate, 1.0 / splitWin.getPrice()).syncItem();
      }
      // Reads the date of the last stored price; if it is older than the split date, the current
      // price is replaced with the post-split one.
      oldDate = DateUtil.convertLongDateToInt(
          curr.getLongParameter("price_date", oldDate));
      if(oldDate < newDate) {
        // replacing old price with post split price
        // will this is not proper if there are multiple price entries
        // between pre- and post-split dates,
        // it will rarely be needed
        double secPrice = splitWin.getPrice();
        // When the investment account's currency differs from the root account's, the price is
        // multiplied by the rate between the two before being stored.
        if(!account.getCurrencyType().equals(book.getRootAccount().getCurrencyType())) {
          double newRate = CurrencyTable.getUserRate(account.getCurrencyType(),
              book.getRootAccount().getCurrencyType());
          secPrice *= newRate;  // split price converted from new price in currency to value in $
        }
        curr.setBaseRate(1.0/secPrice);
        curr.setParameter("price_date", DateUtil.convertIntDateToLong(newDate).getTime());
      }
    }
    curr.syncItem();
    // Firing the table change triggers currencyTableModified, which queues both the summary and
    // chart refreshes.
    book.getCurrencies().fireCurrencyTableModified();
    book.refreshAccountBalances();
  }

  // action listener

  public void actionPerformed(ActionEvent evt) {

    // Each action is dispatched by its source: a button, or the register itself.
    Object obj = evt.getSource();
    if (obj == splitButton) {
      newStockSplit();
    }
    else if (obj == reg) {
      AbstractTxn[] txns = reg.getSelectedTxns();
      // A register action needs exactly one selected transaction; none or several only beep.
      if (txns == null ||
          txns.length <= 0 ||
          txns.length > 1) {
        this.getToolkit().beep();
        return;
      }
      invstPanel.setCurrentTransaction(txns[0].getParentTxn());
    }
    else if (obj == histButton) {
      editHistory();
    }
    else if (obj == newSecurityButton) {
      // The new security is selected only if it lies under the investment account; a null result
      // changes nothing.
      setSelectedSecurity(invstPanel.createNewSecurity());
    }
    else if (obj == editSecurityButton) {
      Account securityAcct = securityChoice.getSelectedAccount();
      if (securityAcct == null) {
        mdGUI.beep();
        return;
      }
      mdGUI.editAccount(securityAcct, this);
    }
    else if (obj == delSecurityButton) {
      invstPanel.deleteSecurity();
    }
    else if (obj == lotsButton) {
      showLotPanel();
    }
  }

  public void requestFocus() {
    // The register takes focus after the panel, so typing goes straight to it.
    super.requestFocus();
    reg.requestFocus();
  }

  /**
   * Every transaction change in the book queues a summary refresh, whatever account it touches.
   */
  public void transactionRemoved(AbstractTxn t) {
    updateSummaryInfo();
  }

  public void transactionAdded(AbstractTxn t) {
    updateSummaryInfo();
  }

  public void transactionModified(AbstractTxn t) {
    updateSummaryInfo();
  }

  
  /**
   * Runnable entry point that runs the summary update directly; the updating flag it sets is
   * cleared in updateSummaryInfoNow's finally block.
   */
  @Override
  public void run() {
    updating=true;
    updateSummaryInfoNow();    
  }
}
