/*
 * Shows one investment account's securities in a Swing panel: a selector of its security
 * sub-accounts, a transaction register, a summary of price, shares, value, cost basis and gains,
 * and a price-and-volume chart built with JFreeChart. setAccount fixes the investment account, and
 * each selection change runs securitySelected, which points the register at that security and asks
 * for a summary refresh and a chart rebuild. Both refreshes go through CollapsibleRefresher
 * objects and do nothing unless activate has set the active flag, which goneAway clears before it
 * detaches the listeners. Account, transaction, currency and preference events all feed back into
 * those same two refresh paths.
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
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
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
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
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

public class SecurityDetailPanel
  extends AccountDetailPanel
  implements TransactionListener, PreferencesListener,
  CurrencyListener,
  ActionListener,
  AccountListener, Runnable,
  ContextPopupable
{
  /**
   * Key under which the register loads its per-account preferences in setAccount and saves them in
   * goingAway.
   */
  static private final String preferencesKey = "secdetail";
  /**
   * Gate for both refresh paths: updateSummaryInfoNow and reallyRebuildPerfGraph return at once
   * while it is false, so refresh requests made before activate or after goneAway draw nothing.
   */
  private boolean active = false;
  /**
   * Set to true by run and cleared in the finally block of updateSummaryInfoNow.
   */
  private boolean updating = false;

  // summary panel
  private InvestAccountDetailPanel invstPanel;
  /**
   * The investment account whose descendants are the securities; the security filters, the
   * relative-to currency and the cost-basis currency all read it, so most summary and chart code
   * needs it to be non-null.
   */
  private Account account;
  private TxnRegister reg;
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
  private JLabel urgLabel;
  private JLabel urgValLabel;
  private JLabel valueLabel;
  private JLabel valueValLabel;
  private JLabel couponLabel;
  private JLabel couponRateLabel;
  private JLabel splitListLabel;
  private JButton newSecurityButton;
  private JButton editSecurityButton;
  private MDAction delSecurityAction;
  private JButton        splitButton;
  private JButton        histButton;
  private JButton        lotsButton;

  /**
   * Built once by the constructor; later rebuilds only swap the chart shown in it.
   */
  private ChartPanel _perfChartPanel = null;
  /**
   * Replaced on every createChart call; null until the first rebuild.
   */
  private JFreeChart _perfChart = null;
  /**
   * Short date formatter used for marker tooltips and the split list; it is assigned in
   * preferencesUpdated, which the constructor calls before any of those uses.
   */
  private CustomDateFormat dateFmt;
  private TxnSearch allTxnSearch;

  private final ExecutorService _executor = Executors.newFixedThreadPool(1);
  
  
  /**
   * Builds the whole layout first and only then wires the listeners and applies the preferences,
   * so no event handler runs against a half-built panel.
   */
  public SecurityDetailPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel)
  {
    super(panel);
    this.invstPanel = invstPanel;
    setOpaque(true);

    setBackground(colors.defaultBackground);
    setLayout(new GridBagLayout());

    // create register
    SecurityRegisterType registerType = new SecurityRegisterType(mdGUI);
    reg = new TxnRegister(mdGUI, book, registerType);
    reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[] {new TxnDetailsPanel(mdGUI, reg)}));

    // With no security selected the register uses this search, which matches transactions whose
    // account is a direct child of the investment account; deeper descendants and the investment
    // account itself do not match.
    allTxnSearch = new TxnSearch()
    {
      public boolean matches(Txn mainTxn)
      {
        if (mainTxn == null) { return false; }
        if (account == null) { return false; }
        Account acct = mainTxn.getAccount();
        if (acct == null) { return false; }
        return acct.getParentAccount() == account;
      }
      public boolean matchesAll()
      {
        return false;
      }
    };

    // create the security choice
    AcctFilter search =
      new AcctFilter() {
      // A security is listed if it lies strictly below the investment account and is either active
      // or has a non-zero balance; the current selection is always kept so it does not vanish from
      // the list when it becomes inactive with a zero balance.
      public boolean matches(Account acct)
      {
        if (account == null) { return false; }
        if (acct == account) { return false; }
        if (!acct.isDescendantOf(account)) { return false; }
        // securityChoice is still null while the constructor builds the selector, so the filter
        // has to allow for that.
        Account selectedAccount = securityChoice == null ? null : securityChoice.getSelectedAccount();
        if (acct == selectedAccount) { return true; }
        return acct.getBalance() != 0 || ! acct.getAccountIsInactive();
      }

      public String format(Account acct) {
        if (acct == null) return "null";
        return acct.getAccountName();
      }
    };

    MDFonts fonts = mdGUI.getFonts();
    securityChoice = new AccountSelector(mdGUI, book.getRootAccount(), search, null);
    securityChoice.setTypeable(false);
    securityChoice.setNullSelectionAllowed(true);
    // Every caption and value label starts as "?" until setLabels and updateSummaryInfoNow fill it
    // in.
    priceLabel = new JLabel("?", JLabel.RIGHT);
    priceValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    priceValLabel.setFont(fonts.mono);
    sharesLabel = new JLabel("?", JLabel.RIGHT);
    sharesValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    sharesValLabel.setFont(fonts.mono);
    costBasisLabel = new JLabel("?", JLabel.RIGHT);
    costBasisValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    costBasisValLabel.setFont(fonts.mono);
    costBasisPerShareLabel = new JLabel("?", JLabel.RIGHT);
    costBasisPerShareValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    costBasisPerShareValLabel.setFont(fonts.mono);
    gainLabel = new JLabel("?", JLabel.RIGHT);
    gainValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    gainValLabel.setFont(fonts.mono);
    urgLabel = new JLabel("?", JLabel.RIGHT);
    urgValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    urgValLabel.setFont(fonts.mono);
    valueLabel = new JLabel("?", JLabel.RIGHT);
    valueValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    valueValLabel.setFont(fonts.mono);
    couponLabel = new JLabel("?", JLabel.RIGHT);
    couponRateLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    couponRateLabel.setFont(fonts.mono);

    splitListLabel = ViewUtilsKt.makePopupLabel(mdGUI, " ", SwingConstants.CENTER);
    // _perfChart is still null here, so this creates an empty chart panel and skips the tooltip
    // setup meant for a real plot.
    _perfChartPanel = buildPerformanceGraph();
    newSecurityButton = new JButton(" ");
    editSecurityButton = new JButton(" ");
    delSecurityAction = new MDAction(mdGUI,"sec_del_security").callback((e) -> deleteSecurity());
    splitButton = new JButton(" ");
    lotsButton  = new JButton(" ");
    histButton = new JButton(" ");

    // init summary panel
    JPanel secDetailPanel = new JPanel(new GridBagLayout());
    secDetailPanel.setOpaque(true);
    secDetailPanel.setBorder(new EmptyBorder(4, 10, 10, 10));
    // y moves down one row for each label and value pair, so the summary rows appear in the order
    // they are added; the filler rows with a weight of 1.0 take up the spare vertical space.
    int x = 0, y = 0;
    secDetailPanel.add(securityChoice,
                       GridC.getc(x, y++).insets(10, 10, 6, 10).colspan(4));
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 4, 1, true, true));
    secDetailPanel.add(sharesLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(sharesValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(priceLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(priceValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(couponLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(couponRateLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    // The coupon row is only shown for bonds and CDs; updateSummaryInfoNow switches it on or off
    // on each refresh.
    couponLabel.setVisible(false);
    couponRateLabel.setVisible(false);
    secDetailPanel.add(valueLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(valueValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisPerShareLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(costBasisPerShareValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(urgLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(urgValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(gainLabel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(gainValLabel, AwtUtil.getConstraints(x+1, y++, 1.0f, 0.0f, 1, 1, true, true));
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 2, 1, true, true));
    secDetailPanel.add(splitListLabel, AwtUtil.getConstraints(x, y++, 1.0f, 1.0f, 2, 1, true, true));
    secDetailPanel.add(new JLabel("   "), AwtUtil.getConstraints(x, y++, 1.0f, 0.0f, 1, 1, true, false));
    // Two rows of three buttons, filled row by row: split, lots and history on top, then new, edit
    // and delete.
    JPanel btnPanel = new JPanel(new GridLayout(2, 3));
    btnPanel.setOpaque(false);
    btnPanel.add(splitButton);
    btnPanel.add(lotsButton);
    btnPanel.add(histButton);
    btnPanel.add(newSecurityButton);
    btnPanel.add(editSecurityButton);
    btnPanel.add(new JButton(delSecurityAction));
    secDetailPanel.add(btnPanel, AwtUtil.getConstraints(x, y, 1.0f, 0.0f, 2, 1, true, false));

    // assemble panel
    JPanel midPanel = new JPanel(new GridLayout(1,2));
    midPanel.setOpaque(false);
    midPanel.add(reg);
    midPanel.add(secDetailPanel);
    // Register and summary share the top half side by side, and the chart takes the bottom half.
    JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    mainPanel.setOpaque(true);
    mainPanel.setBackground(colors.defaultBackground);
    mainPanel.add(midPanel);
    mainPanel.add(_perfChartPanel);

    add(mainPanel, AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));

    // These three act on the selected security and stay disabled until securitySelected finds one.
    splitButton.setEnabled(false);
    histButton.setEnabled(false);
    lotsButton.setEnabled(false);

    // add listeners
    newSecurityButton.addActionListener(this);
    editSecurityButton.addActionListener(this);
    splitButton.addActionListener(this);
    histButton.addActionListener(this);
    lotsButton.addActionListener(this);
    // Every change of selection, including a change to none, goes through securitySelected.
    securityChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt)
      {
        securitySelected();
      }
    });

    // Runs once before the listener is added so that the date formatter and every caption text are
    // set from the start.
    preferencesUpdated();
    prefs.addListener(this);
    reg.addActionListener(this);
  }
  
  
  /**
   * On the first call it creates the panel with size limits; later calls only swap in the current
   * _perfChart. The zero tooltip delays, mouse zoom and background are applied only when the chart
   * has a plot, which is false on the constructor's call where the chart is still null.
   */
  private ChartPanel buildPerformanceGraph()
  {
    if (_perfChartPanel == null) {
      _perfChartPanel = new ChartPanel(_perfChart, false);
      _perfChartPanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
      _perfChartPanel.setMaximumDrawWidth(2048);
      _perfChartPanel.setMaximumDrawHeight(1536);
      _perfChartPanel.setMinimumDrawWidth(32);
      _perfChartPanel.setMinimumDrawHeight(32);
    }
    else {
      _perfChartPanel.setChart(_perfChart);
    }

    if (_perfChartPanel.getChart() != null
      && _perfChartPanel.getChart().getPlot() != null) {
      _perfChartPanel.setInitialDelay(0);
      _perfChartPanel.setReshowDelay(0);
      _perfChartPanel.setDismissDelay(Integer.MAX_VALUE);
      _perfChartPanel.setMouseZoomable(true);
      _perfChartPanel.setOpaque(false);
      _perfChartPanel.setBackground(colors.homePageBG);
    }
    return _perfChartPanel;
  }

  
  /**
   * Builds a new chart for the selected security and stores it in _perfChart. Volume bars, when
   * there is any volume, become dataset 0 on a second range axis; the price line then becomes
   * dataset 1 on the main axis, or dataset 0 if there is no volume. With neither, an empty plot is
   * made so the chart can still show axes and a title.
   */
  private JFreeChart createChart()
  {
    Account             secAccount = getSelectedSecurity();
    XYPlot              plot = null;
    
    DateAxis dateAxis = new DateAxis();
    NumberAxis rangeAxis = new NumberAxis(mdGUI.getStr("sec_price"));
    String                  title;
    
    dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    rangeAxis.setAutoRangeIncludesZero(false);

    // Prices are shown against the security's relative-to currency, or against the book's base
    // currency when no security is selected; the axis uses as many decimals as that currency has.
    CurrencyType baseCurrency =
      (secAccount == null) ? book.getCurrencies().getBaseType() :
      getRelativeToCurrency(secAccount);
      
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMinimumFractionDigits(baseCurrency.getDecimalPlaces());
    formatter.setMaximumFractionDigits(baseCurrency.getDecimalPlaces());
    rangeAxis.setNumberFormatOverride(formatter);
    if (secAccount != null) {
      IntervalXYDataset volumeData = createVolumeData(mdGUI, secAccount.getCurrencyType());
      if (volumeData != null) {
        XYBarRenderer volumeRenderer = new XYBarRenderer(0.2);
        volumeRenderer.setDefaultToolTipGenerator(
          new StandardXYToolTipGenerator(
            "{0}: ({1}, {2})",
            new SimpleDateFormat(prefs.getShortDateFormat()),
            new DecimalFormat("0.00")
          )
        );
        plot = new XYPlot(volumeData, dateAxis, rangeAxis, volumeRenderer);
        ValueAxis volumeAxis = new NumberAxis(mdGUI.getStr("sec_vol"));
        plot.setRangeAxis(1, volumeAxis);
        // Maps dataset 0, the volume, onto range axis 1 so the volume scale does not flatten the
        // price line on axis 0.
        plot.mapDatasetToRangeAxis(0, 1);
        volumeAxis.setTickLabelPaint(colors.defaultTextForeground);
        volumeAxis.setLabelPaint(colors.defaultTextForeground);
        volumeRenderer.setSeriesPaint(0, colors.graphData1);
        volumeRenderer.setShadowVisible(false);
        volumeRenderer.setDefaultLegendTextPaint(colors.defaultTextForeground);
      }
      TimeSeriesCollection perfData = 
        createPerformanceData(mdGUI,
                              baseCurrency,
                              secAccount);
      if (perfData != null) {
        XYItemRenderer priceRenderer = new StandardXYItemRenderer();
      
        priceRenderer.setDefaultToolTipGenerator(
          new StandardXYToolTipGenerator(
            "{0}: ({1}, {2})",
            new SimpleDateFormat(prefs.getShortDateFormat()),
            new DecimalFormat("0.00")
          )
        );
        if (plot == null) {
          plot = new XYPlot(perfData, dateAxis, rangeAxis, priceRenderer);
        }
        else {
          // the first dataset is the volume data
          plot.setDataset(1, perfData);
          plot.setRenderer(1, priceRenderer);
          plot.mapDatasetToRangeAxis(1, 0);
        }
        priceRenderer.setSeriesPaint(0, colors.graphData2);
        priceRenderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      }
      title = secAccount.getCurrencyType().getName();
    }
    else {
      title = mdGUI.getStr("none");
    }
    // If no bar or time series data, create empty plot
    if (plot == null) {
      plot = new XYPlot(null, dateAxis, rangeAxis, new StandardXYItemRenderer());
    }
    // FORWARD draws dataset 0 first, so the price line is drawn over the volume bars.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    plot.setOrientation(PlotOrientation.VERTICAL);
    plot.getDomainAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getDomainAxis().setLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setLabelPaint(colors.defaultTextForeground);
    plot.setBackgroundPaint(colors.defaultBackground);
    Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
    _perfChart = new JFreeChart(title, titleFont, plot, true);
    plot.getDomainAxis().setLabelFont(mdGUI.getFonts().mono);
    plot.getRangeAxis().setLabelFont(mdGUI.getFonts().mono);
    // setChartProperties reads _perfChart, so the field has to be assigned on the line above
    // first.
    setChartProperties();
    addBuySellMarkers(plot);
    return _perfChart;
  }

  /**
   * Adds a circle for each buy, buy transfer, dividend reinvestment and sell or sell transfer in
   * the register's current model; other transaction types and entries with zero shares or a zero
   * price get no marker.
   */
  private void addBuySellMarkers(XYPlot plot) {
    Account secAccount = getSelectedSecurity();
    if(secAccount == null) {
      return;
    }

    CurrencyType sec = secAccount.getCurrencyType();
    InvestFields txnFields = new InvestFields();
    char dec = prefs.getDecimalChar();

    for (AbstractTxn txn : reg.getTxnModel()) {
      ParentTxn pTxn = txn.getParentTxn();
      // One InvestFields object is reused; setFieldStatus refills its date, type, shares and price
      // from each parent transaction in turn.
      txnFields.setFieldStatus(pTxn);

      // max(19000101, min(99990101, date) )
      int dateInt = Math.max(19000101, Math.min(99990101,txnFields.date));

      // Splits the yyyymmdd integer into parts: for the upper bound 99990101, dateInt % 100 is 1
      // (day), (dateInt / 100) % 100 is 1 (month) and dateInt / 10000 is 9999 (year).
      Day day = new Day((dateInt % 100), ((dateInt/100) % 100), (dateInt / 10000));
      String op = mdGUI.getResources().getString(txnFields.txnType);

      // only buys and sells get a marker
      Color color = colors.graphData5;
      boolean includeMarker = false;
      switch (txnFields.txnType) {
        case BUY:
        case BUY_XFER:
        case DIVIDEND_REINVEST:
          color = colors.graphData3;
          includeMarker = true;
          break;
        case SELL:
        case SELL_XFER:
          color = colors.graphData4;
          includeMarker = true;
          break;
        default: op = "?";
          break;
      }

      // This check also protects the 1 / txnFields.price step below from dividing by zero.
      if (txnFields.shares == 0 || txnFields.price == 0) {
        // without shares or a price there is nothing to plot
        includeMarker = false;
      }

      if (includeMarker) {
        CurrencyType curr = pTxn.getAccount().getCurrencyType();

        // convert the transaction price relative to the security
        double basePrice = CurrencyUtil.getUserRate(sec, curr, 1 / txnFields.price);

        //adjust the price to account for the stock splits, so we can plot it correctly on our graph
        basePrice = basePrice / sec.adjustRateForSplitsInt(dateInt, 1.0);

        Formatter formatter = new Formatter();
        String label=formatter.format(
          "%s %s @ %s%.2f%s %s",
          op,
          sec.format(txnFields.shares, dec),
          curr.getPrefix(),
          basePrice,
          curr.getSuffix(),
          dateFmt.format(dateInt)
        ).toString();

        CircleDrawer cd = new  CircleDrawer(
          color,
          new BasicStroke(1.0f),
          null
        );

        // The marker is placed at the middle of the trade's day, which matches the MIDDLE anchor
        // used by both datasets, and is 9 by 9 units in size.
        XYDrawableAnnotation mark = new XYDrawableAnnotation(day.getMiddleMillisecond(), basePrice, 9.0, 9.0, cd);
        mark.setToolTipText(label);
        plot.addAnnotation(mark);
      }
    }
  }

  /**
   * Must run after _perfChart has been assigned; the legend calls expect a legend to exist, which
   * createChart asks for by passing true to the JFreeChart constructor.
   */
  private void setChartProperties()
  {
    _perfChart.setBackgroundPaint(colors.defaultBackground);
    _perfChart.setBackgroundImageAlpha(0f);
    _perfChart.setBorderVisible(false);
    _perfChart.getTitle().setPaint(colors.defaultTextForeground);
    _perfChart.getLegend().setBackgroundPaint(colors.defaultBackground);
    _perfChart.getLegend().setItemPaint(colors.defaultTextForeground);
  }

  /**
   * Returns null when there are no snapshots or when every snapshot has a daily volume of zero, so
   * createChart leaves out the volume axis. addOrUpdate keeps the last value when two snapshots
   * fall on the same day.
   */
  private static IntervalXYDataset createVolumeData(MDResourceProvider resources, CurrencyType security)
  {
    List<CurrencySnapshot> snapshots = security.getSnapshots();
    if(snapshots.size() < 1) {
      // Bail out if we have no snapshots
      return null;
    }
    // Otherwise look for volume data
    boolean hasVolumeData = false;
    for (CurrencySnapshot snap : snapshots) {
      if (snap.getDailyVolume() != 0) {
        hasVolumeData = true;
        break;
      }
    }
    // If no volume data, also bail out
    if(!hasVolumeData) {
      return null;
    }
    
    TimeSeries volumeSeries = new TimeSeries(resources.getStr("sec_vol"));
    for (CurrencySnapshot snap : snapshots) {
      volumeSeries.addOrUpdate(GraphGenerator.getIntervalObj(TimeInterval.DAY, snap.getDateInt()),
                          snap.getDailyVolume());
    }
    TimeSeriesCollection result = new TimeSeriesCollection(volumeSeries);
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  /**
   * Asks CurrencyGraph for a daily price series of the security against baseCurrency, over the
   * start and end of a default DateRange; returns null when no series comes back, and the chart
   * then has no price line.
   */
  private static TimeSeriesCollection createPerformanceData(PelnoviaGUI mdGui,
                                                     CurrencyType baseCurrency,
                                                     Account secAccount)
  {
    DateRange drAll = new DateRange();
    int beginDate = drAll.getStartDateInt();
    int endDate = drAll.getEndDateInt();
    CurrencyType firstCurrency = secAccount.getCurrencyType();
    
    char dec = mdGui.getPreferences().getDecimalChar();
    
    TimeSeries perfSeries =
      CurrencyGraph.getTimeSeries(mdGui, dec, firstCurrency, baseCurrency, TimeInterval.DAY, beginDate, endDate);
    if(perfSeries == null) {
      return null;
    }
    perfSeries.setKey(mdGui.strings().sec_price);
    TimeSeriesCollection result = new TimeSeriesCollection(perfSeries);
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  
  public boolean showOnlineTxns()
  {
    return invstPanel.showOnlineTxns();
  }


  /**
   * Returns null rather than the reg field.
   */
  public TxnRegister getRegister() {
    return null;
  }


  /**
   * Changes to the investment account itself are ignored here; only changes to other accounts lead
   * to a summary refresh.
   */
  public void accountModified(Account account) 
  {
    // don't call updateSummaryInfo() if account modified is the current account
    if (!active)
      return; // ignore if not active
    if (account == this.account)
      return;
    updateSummaryInfo();
  }

  public void accountBalanceChanged(Account account)
  {
    if (!active)
      return; // ignore if not active
    if (account == this.account)
      return;
    updateSummaryInfo();
  }

  /**
   * Refreshes only when the account deleted is the security now selected.
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount)
  {
    if (!active)
      return; // ignore if not active

    // only refresh when the selected security was deleted
    if (deletedAccount == getSelectedSecurity())
      updateSummaryInfo();
  }

  public void accountAdded(Account parentAccount, Account newAccount)
  {
  }
  

  //
  // CurrencyListener interface
  //

  public void currencyTableModified(CurrencyTable currTable) {
    updateSummaryInfo();
    rebuildPerfGraph();
  }



  //
  // PreferencesListener interface
  //

  public void preferencesUpdated()
  {
    // Must come before setLabels and before any refresh, because the marker tooltips and the split
    // list format dates with it.
    dateFmt = prefs.getShortDateFormatter();

    setLabels();
    reg.preferencesUpdated();
  }

  /**
   * Fills the captions from the resource bundle; each one gets a trailing space so it does not
   * touch its value label. validate makes the layout pick up the new text widths.
   */
  private void setLabels()
  {
    ResourceBundle res = mdGUI.getResources();
    
    delSecurityAction.preferencesUpdated();
    newSecurityButton.setText(res.getString("sec_new_security"));
    editSecurityButton.setText(res.getString("sec_edit_security"));
    splitButton.setText(res.getString("sec_split"));
    histButton.setText(res.getString("sec_hist"));
    lotsButton.setText(res.getString("edit_lots"));
    priceLabel.setText(UiUtil.getLabelText(mdGUI, "sec_price")+" ");
    sharesLabel.setText(UiUtil.getLabelText(mdGUI, "sec_shares")+" ");
    couponLabel.setText(UiUtil.getLabelText(mdGUI, "bond_coupon")+" ");
    costBasisLabel.setText(UiUtil.getLabelText(mdGUI, "sec_cost_basis")+" ");
    costBasisPerShareLabel.setText(UiUtil.getLabelText(mdGUI, "cost_per_share")+" ");
    urgLabel.setText(UiUtil.getLabelText(mdGUI, "invst_unrealised_gains")+" ");
    gainLabel.setText(UiUtil.getLabelText(mdGUI, "sec_gain_loss_pcnt")+" ");
    valueLabel.setText(UiUtil.getLabelText(mdGUI,"sec_value")+" ");
    validate();
  }


  // summary panel

  private Account listenAcct = null;

  /**
   * Removes this panel as a book-wide account listener and forgets listenAcct; with no book it
   * does nothing.
   */
  private void unlisten()
  {
    if(book != null) {
      book.removeAccountListener(this);
      listenAcct = null;
    }
  }

  /**
   * Always unlistens first, so the panel is never added to the book twice through this path.
   */
  private void listen(Account acct)
  {
    unlisten();
    if(book != null) {
      listenAcct = acct;
      book.addAccountListener(this);
    }
  }

  private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRebuildPerfGraph);
  /**
   * While the GUI has refreshes suspended the request is dropped, not deferred; otherwise the
   * refresher later calls reallyRebuildPerfGraph.
   */
  void rebuildPerfGraph() {
    if (mdGUI.getSuspendRefreshes()) {
      return;
    }
    refresher.enqueueRefresh();
  }

  void reallyRebuildPerfGraph() 
  {
    // don't create chart if not active
    if (!active) { return; }
    // createChart stores its result in _perfChart, so buildPerformanceGraph only has to put that
    // chart into the existing panel.
    if(createChart() != null) {
      buildPerformanceGraph();
    }
  }

  // public methods ----------------------------------------------------------

  public Account getAccount()
  {
    return account;
  }

  /**
   * Swaps the investment account: it reattaches the account listener, loads the register's saved
   * preferences for the new account, and installs a filter that selects the first matching
   * security by default. With null, the selector gets a filter that matches nothing. Either way
   * the chart is rebuilt.
   */
  public synchronized void setAccount(Account newAccount)
  {
    if (book != null) {
      book.removeAccountListener(this);
    }

    account = newAccount;

    if (account != null) {
      book.addAccountListener(this);
      reg.loadPreferences(newAccount, preferencesKey);
      // The same rule as the constructor's filter: a strict descendant that is active or has a
      // non-zero balance, with the current selection always kept.
      AcctFilter search =
        new AcctFilter() {
        public boolean matches(Account acct)
        {
          if (account == null) { return false; }
          if (acct == account) { return false; }
          if (!acct.isDescendantOf(account)) { return false; }
          Account selectedAccount = securityChoice == null ? null : securityChoice.getSelectedAccount();
          if (acct == selectedAccount) { return true; }
          return acct.getBalance() != 0 || ! acct.getAccountIsInactive();
        }

        public String format(Account acct) {
          if (acct == null) return "null";
          return acct.getAccountName();
        }
      };
      securityChoice.setAccountFilter(
        search,
        AccountUtil.firstMatchForSearch(newAccount, search)
      );
      // In the non-null branch securitySelected is called directly after the selector is reset, so
      // the register and summary follow the new default even if no item event is fired.
      securityChoice.selectDefaultAccount();
      securitySelected();
    }
    else {
      securityChoice.setAccountFilter(
        new AcctFilter() {
          public boolean matches(Account acct) { return false; }
          public String format(Account acct) { return ""; }
        },
        null
      );
      securityChoice.selectDefaultAccount();
    }

    // update performance graph
    rebuildPerfGraph();
  }

  /**
   * Activation comes before securitySelected so that the refreshes it asks for are not dropped by
   * the active check; the transaction and currency listeners are added only here and removed in
   * goneAway.
   */
  public void activate()
  {
    active = true;
    securitySelected();
    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
  }
  
  /**
   * Uses the security's relative_to_currid parameter, defaulting to the investment account's
   * currency; a value that points back to the security itself is ignored, and if no currency is
   * left the book's base currency is used. Needs account to be non-null.
   */
  private CurrencyType getRelativeToCurrency(Account secAccount) {
    CurrencyType invstCurr = account.getCurrencyType();
    CurrencyType security = secAccount.getCurrencyType();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType tmpCurr = security.getCurrencyParameter(null, 
                                                         null, 
                                                         "relative_to_currid",
                                                         invstCurr);
    if (tmpCurr != null && tmpCurr != security) { invstCurr = tmpCurr; }
    if(invstCurr == null) {
      // fall back to the base currency
      invstCurr = ctable.getBaseType();
    }
    return invstCurr;
  }

  // private methods ---------------------------------------------------------

  private void securitySelected()
  {
    Account secAcct = securityChoice.getSelectedAccount();
    unlisten();
    splitButton.setEnabled(secAcct != null);
    histButton.setEnabled(secAcct != null);
    // Lots are only editable for securities that do not use average cost.
    lotsButton.setEnabled(secAcct != null && !secAcct.getUsesAverageCost());
    if(secAcct != null) {
      listen(secAcct);
      reg.setTxnSearch(new TxnAccountSearch(secAcct));
      // The register's running balance starts from the security's starting share balance, with its
      // sign convention.
      reg.setStartBalance(secAcct.getStartBalance(), secAcct.balanceIsNegated());
    } else {
      reg.setTxnSearch(allTxnSearch);
    }
    updateSummaryInfo();
    rebuildPerfGraph();
  }

  /**
   * Starts an empty transaction dated today in the investment account, with one split for the
   * selected security at amount 0 and rate 1.0, and hands it to the investment panel to edit; with
   * no security selected it does nothing.
   */
  public void createNewTransaction()
  {
    Account secAcct = securityChoice.getSelectedAccount();
    if(secAcct == null) {
      return;
    }
    int today = DateUtil.getStrippedDateInt();
    ParentTxn ptxn = ParentTxn.makeParentTxn(
      book, today, today, System.currentTimeMillis(), "",
      account, "", "", -1, (byte) 40
    );
    ptxn.addSplit(SplitTxn.makeSplitTxn(
      ptxn, 0, 0, 1.0, secAcct, "", -1, (byte) 40
    ));
    invstPanel.editTxn(ptxn);
  }

  public boolean setCurrentTransaction(AbstractTxn txn)
  {
    return invstPanel.setCurrentTransaction(txn);
  }

  public void reconcileAccount()
  {
    return;
  }

  public void printRegister()
  {
    Account sec = getSelectedSecurity();
    if (sec != null)
      reg.printRegister(sec.getFullAccountName());
  }

  public void updateSearch(String searchText)
  {
    return;
  }

  /**
   * Dropped while refreshes are suspended; otherwise the summaryRefresher later runs
   * updateSummaryInfoNow.
   */
  private void updateSummaryInfo()
  {
    if (mdGUI.getSuspendRefreshes()) {
      return;
    }
    summaryRefresher.enqueueRefresh();
  }

  private CollapsibleRefresher summaryRefresher =
    new CollapsibleRefresher(new Runnable() {
      public void run() {
        updateSummaryInfoNow();
      }
    });

  /**
   * Fills the summary labels for the selected security, or dashes when there is none. Amounts are
   * in the investment account's currency, which is used as the cost-basis currency.
   */
  private void updateSummaryInfoNow()
  {
    // don't update if not active
    if (!active) { return; }

    try {
      final Account secAcct = getSelectedSecurity();
      if (secAcct == null) {
        priceValLabel.setText(" - ");
        sharesValLabel.setText(" - ");
        costBasisValLabel.setText(" - ");
        urgValLabel.setText(" - ");
        gainValLabel.setText(" - ");
        valueValLabel.setText(" - ");
        costBasisPerShareValLabel.setText(" - ");
        reg.setTxnSearch(allTxnSearch);
      } else {
        lotsButton.setEnabled(!secAcct.getUsesAverageCost());

        char dec = prefs.getDecimalChar();
        CurrencyType sec = secAcct.getCurrencyType();
        CurrencyType costBasisCurr = account.getCurrencyType();
        long shares = secAcct.getBalance();
        // getUserRate gives the rate between the two currencies; the price shown below is its
        // reciprocal, so a rate of 0.02 is shown as a price of 50.
        double stockPrice = CurrencyUtil.getUserRate(costBasisCurr, sec);

        // Market value is the share balance converted from the security into the investment
        // account's currency.
        long value = CurrencyUtil.convertValue(shares, sec, costBasisCurr);
        if(SecurityType.BOND.equals(secAcct.getSecurityType()) || SecurityType.CD.equals(secAcct.getSecurityType())) {
          couponLabel.setVisible(true);
          couponRateLabel.setVisible(true);
          couponRateLabel.setText(secAcct.getAPR()+"%");
        } else {
          couponLabel.setVisible(false);
          couponRateLabel.setVisible(false);
        }

        priceValLabel.setText(StringUtils.formatRate(1 / stockPrice, dec, sec.getPriceDisplayDecimalPlaces(), false) + " " + costBasisCurr.getIDString());
        sharesValLabel.setText(sec.format(shares, dec));
        valueValLabel.setText(costBasisCurr.formatSemiFancy(value, dec));
        long costBasis = InvestUtil.getCostBasis(secAcct);
        boolean validCostBasis = InvestUtil.isCostBasisValid(secAcct);
        if(validCostBasis) {
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          // Cost per share is the basis divided by the share count, both as doubles; a basis of
          // 1500.00 over 30 shares gives 50.00. Zero shares gives 0, which avoids a division by
          // zero.
          long basisPerShare = shares == 0 ? 0 :
              costBasisCurr.getLongValue(costBasisCurr.getDoubleValue(costBasis) /
                                         sec.getDoubleValue(shares));
          costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
        } else {
          // With an invalid basis, the per-share label gets the invalid-basis text wrapped in
          // angle brackets and is not updated again after the lot panel below.
          costBasisPerShareValLabel.setText(String.format("<%s>",mdGUI.getStrings().cost_basis_invalid));
          // An invalid cost basis opens the lot panel so the user can assign lots, and validity is
          // then rechecked.
          showLotPanel();
          // check the cost basis again after the lot panel
          costBasis = InvestUtil.getCostBasis(secAcct);
          validCostBasis = InvestUtil.isCostBasisValid(secAcct);
          costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
        }
        // Unrealised gain is market value minus cost basis; with value 1200 and basis 1000 it is
        // 200, and the percentage below is 200 / 1000 = 0.2.
        long urg = value - costBasis;
        if(!validCostBasis) {
          gainValLabel.setText(" ? ");
        } else if(costBasis != 0) {
          gainValLabel.setText(StringUtils.formatPercentage(((float) urg / costBasis), dec));
        } else {
          gainValLabel.setText(StringUtils.formatPercentage(0.0, dec));
        }
        if(validCostBasis) {
          urgValLabel.setText(costBasisCurr.formatSemiFancy(urg, dec));
        } else {
          urgValLabel.setText(" ? ");
        }
        // Builds "Splits: " followed by "date: ratio" entries separated by ", "; with no splits
        // the label is set to an empty string.
        String splitTxt = null;
        for(CurrencySplit split:sec.getSplits()) {
          if(splitTxt == null) {
            splitTxt = "Splits: ";
          } else {
            splitTxt += ", ";
          }
          splitTxt += dateFmt.format(new Date(split.getDate()));
          splitTxt += ": ";
          splitTxt += StringUtils.formatRate(split.getSplitRatio(), dec);
        }
        if(splitTxt == null) {
          splitListLabel.setText("");
        } else {
          splitListLabel.setText(splitTxt);
        }
      }

    } finally {
      // Runs on every return path, including the early one when the panel is inactive.
      updating = false;
    }
  }

  /**
   * Saves the register's preferences before asking whether it can close, and returns the
   * register's answer.
   */
  public boolean goingAway()
  {
    reg.savePreferences();
    return reg.goingAway();
  }

  /**
   * Clears active first so any refresh still queued returns at once, then detaches every listener
   * added in the constructor, setAccount, listen and activate before cleanUp.
   */
  public void goneAway()
  {
    active = false;
    reg.goneAway();
    book.removeAccountListener(this);
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    unlisten();
    prefs.removeListener(this);
    cleanUp();
  }

  /**
   * Opens the lot panel only if the security has at least one buy or sell whose security split has
   * a negative value; otherwise it shows a message saying there are no sales, or no transactions
   * when the set is null. Needs a selected security, which both of its callers ensure.
   */
  private void showLotPanel() {
    Account secAcct = getSelectedSecurity();
    TransactionSet tset = secAcct.getBook().getTransactionSet();
    TxnSet tSet = tset.getTransactionsForAccount(secAcct);

    if (tSet != null) {
      // look for any sale of this security
      boolean sellCheck = false;
      for (int i = 0; i < tSet.getSize(); i++) {
        AbstractTxn absTxn = tSet.getTxn(i);
        InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
        if(type.isBuy() || type.isSell()) {
          SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
          if (split.getValue() < 0) {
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
    } else {
      mdGUI.showInfoMessage(mdGUI.getStr("no_txns"));
    }
  }

  Account getSelectedSecurity()
  {
    return securityChoice.getSelectedAccount();
  }

  /**
   * Ignores null and any account outside the investment account, so the selector is never set to a
   * security it does not list.
   */
  void setSelectedSecurity(Account secAccount)
  {
    if ((secAccount != null) && secAccount.isDescendantOf(account)) {
      securityChoice.setSelectedAccount(secAccount);
    }
  }

  void deleteSecurity() {
    Account security = getSelectedSecurity();
    if (security == null) {
      return;
    }
    // The delete window receives the investment account and the preselected security; this panel
    // does not refresh itself here and relies on account events that follow.
    DeleteSecurityWindow dsw = new DeleteSecurityWindow(AwtUtil.getFrame(this), account, mdGUI);
    dsw.setSelectedSecurityAccount(security);
    dsw.setVisible(true);
  }

  private void editHistory()
  {
    Account securityAcct = securityChoice.getSelectedAccount();
    if (securityAcct == null) {
      return;
    }
    CurrencyType security = securityAcct.getCurrencyType();
    CurrencyTable currTable = book.getCurrencies();

    CurrHistoryWindow chw =
      new CurrHistoryWindow(currTable, security, mdGUI, mainPanel.mainFrame);
    chw.setVisible(true);
    // After the price history window, the chart is rebuilt and the account balances are recomputed
    // from the prices.
    rebuildPerfGraph();
    book.refreshAccountBalances();
  }

  /**
   * Records a split of out shares for every in shares, so a 3-for-2 split gives a ratio of 1.5,
   * with the counts stored rounded as 3 and 2. If a post-split price is given, a snapshot is added
   * unless one already exists on that date, and the current price is only replaced when the stored
   * price date is older than the split.
   */
  private void newStockSplit()
  {
    Account secAccount = securityChoice.getSelectedAccount();
    if (secAccount == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    NewStockSplitWin splitWin = new NewStockSplitWin(mdGUI, this);
    splitWin.setVisible(true);
    if (splitWin.wasCancelled())
      return;

    double in = splitWin.getSharesIn();
    double out = splitWin.getSharesOut();
    double ratio = out / in;
    int newDate = splitWin.getDate();
    int oldDate = 0;
    CurrencyType curr = secAccount.getCurrencyType();
    // record the split
    curr.addStockSplitInt(newDate, ratio, (int) Math.round(out), (int) Math.round(in)).syncItem();
    // Now, see if the user also updated the price
    if (splitWin.getPrice() > 0) {      // yes
      boolean makeNewSnapshot = true;
      List<CurrencySnapshot> snapshots = curr.getSnapshots();
      for(CurrencySnapshot snapshot: snapshots) {
        if(snapshot.getDateInt() == newDate) {
          makeNewSnapshot = false;
          break;
        }
      }
      if(makeNewSnapshot) {
        curr.setSnapshotInt(newDate,
          (1 / splitWin.getPrice())).syncItem();
      }
      // oldDate is 0 here, so a security with no price_date parameter counts as older than any
      // split date and gets the new price.
      oldDate = DateUtil.convertLongDateToInt(curr.getLongParameter("price_date", oldDate));
      if (oldDate < newDate) {
        double secPrice = splitWin.getPrice();
        // Update base rate
        if (!account.getCurrencyType().equals(book.getRootAccount().getCurrencyType())) {
          double newRate = CurrencyUtil.getUserRate(account.getCurrencyType(),
            book.getRootAccount().getCurrencyType());
          secPrice = secPrice * newRate;
        }
        curr.setBaseRate(1 / secPrice);
        curr.setParameter("price_date",
          DateUtil.convertIntDateToLong(newDate).getTime());
      }
    }
    curr.syncItem();
    // Firing this makes currencyTableModified run on the listeners, including this panel, which
    // refreshes both the summary and the chart.
    book.getCurrencies().fireCurrencyTableModified();
    book.refreshAccountBalances();
  }
  
  //
  // ActionListener interface
  //
  
  public void actionPerformed(ActionEvent evt)
  {
    Object obj = evt.getSource();
    if (obj == splitButton) {
      newStockSplit();
    } else if (obj == reg) {
      AbstractTxn[] txns = reg.getSelectedTxns();
      // A register action is only acted on when exactly one transaction is selected; none or
      // several give a beep.
      if (txns == null || txns.length <= 0 || txns.length > 1) {
        getToolkit().beep();
        return;
      }
      invstPanel.setCurrentTransaction(txns[0].getParentTxn());
    } else if (obj == histButton) {
      editHistory();
    } else if(obj == newSecurityButton) {
      // createNewSecurity's result goes through setSelectedSecurity, which ignores null.
      setSelectedSecurity(invstPanel.createNewSecurity());
    } else if (obj == editSecurityButton) {
      Account securityAcct = securityChoice.getSelectedAccount();
      if (securityAcct == null) {
        mdGUI.beep();
      } else {
        mdGUI.editAccount(securityAcct, this);
      }
    } else if (obj == lotsButton) {
      showLotPanel();
    }
  }
  
  public void requestFocus()
  {
    super.requestFocus();
    reg.requestFocus();
  }

  // TransactionListener interface
  
  public void transactionRemoved(AbstractTxn t)
  {
    updateSummaryInfo();
  }

  public void transactionAdded(AbstractTxn t)
  {
    updateSummaryInfo();
  }

  public void transactionModified(AbstractTxn t)
  {
    updateSummaryInfo();
  }

  /**
   * Runs the summary update directly, without the suspend check or the refresher, though
   * updateSummaryInfoNow still returns if the panel is inactive.
   */
  public void run()
  {
    updating = true;
    updateSummaryInfoNow();
  }

  public void doubleClicked(final @NotNull Component source, final @NotNull Point atPoint) { }

  /**
   * Offers the trimmed text of a label or text component as the only context-menu target; blank
   * text or any other component gives null, meaning no targets.
   */
  @Nullable @Override public List<Object> getContextMenuTargets(@NotNull final Component source, @NotNull final Point atPoint) {
    if (source instanceof JLabel) {
      final JLabel label = (JLabel) source;
      final String text = label.getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }
    if (source instanceof JTextComponent) {
      final String text = ((JTextComponent) source).getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }

    return null;
  }
}
