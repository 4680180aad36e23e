/*
 * Shows an investment account's holdings as a table with one row per security (price, shares, cost
 * basis, cost per share, gain or loss, value), followed by totals and an asset allocation pie
 * chart. Transaction, account, currency and preference callbacks all funnel into
 * rebuildPortfolioInfo, which queues a refresh. reallyRefresh then rebuilds the table at once and
 * hands the slow cost-basis work to a background thread, which fills the "..." placeholders later
 * on the Swing thread. The chart is built on a one-thread executor by GenerateGraphTask and
 * installed by buildAllocationGraph on the UI thread. Refreshes only draw while `active` is set:
 * activate() sets it and registers listeners, and goneAway() clears it and removes them.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.awt.graph.ColorEnumerator;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;

public class PortfolioPanel extends AccountDetailPanel
  implements TransactionListener, AccountListener, PreferencesListener,
             CurrencyListener, JLinkListener
{  
  /**
   * The first column gets padding only on its left and the last column only on its right, so
   * striped rows keep a 6-pixel margin at each end while inner cells keep just 3 pixels of
   * vertical padding.
   */
  public static final Border leftBorder = new EmptyBorder(3, 6, 3, 0);
  public static final Border midBorder = new EmptyBorder(3, 0, 3, 0);
  public static final Border rightBorder = new EmptyBorder(3, 0, 3, 6);

  private InvestAccountDetailPanel invstPanel;
  private Account account;
  private JPanel infoPanel;
  /**
   * The panel is created once and reused; each rebuild swaps in a new chart with setChart.
   * _allocationGraph holds the chart the background task last produced, or null when there was no
   * data.
   */
  private ChartPanel _allocationGraphPanel = null;
  private JFreeChart _allocationGraph = null;
  private final PieToolTipGenerator _allocationToolTipGenerator;
  /**
   * The preferred size last applied by setChartPanelProperties, so the panel is revalidated only
   * when that size actually changes.
   */
  private Dimension _lastChartSize = null;
  /**
   * True while a chart task is queued or running. rebuildDistGraph ignores requests while it is
   * set, and GenerateGraphTask.done clears it.
   */
  private AtomicBoolean _buildingGraph = new AtomicBoolean(false);
  private Map<TextAttribute, Object> headerFontInfo;
  /**
   * A single worker thread, so chart builds run one at a time and off the UI thread.
   */
  private final ExecutorService _executor = Executors.newFixedThreadPool(1);
  /**
   * While false, reallyRefresh and rebuildDistGraph return without doing anything.
   */
  private boolean active = false; // track visible state
  
  /** Creates a new instance of PortfolioPanel */
  public PortfolioPanel(AccountPanel panel, 
                        InvestAccountDetailPanel invstPanel)
  { 
    super(panel);
    this.invstPanel = invstPanel;
    
    setOpaque(true);
    setBackground(mdGUI.getColors().homePageBG);

    // set up tooltips for allocation graph
    _allocationToolTipGenerator = new AllocationChartToolTipGenerator();

    // Bold-weight attribute map; reallyRefresh derives the column header font from the default
    // label font with it.
    headerFontInfo = new HashMap<TextAttribute, Object>();
    headerFontInfo.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    
    infoPanel = new JPanel(new GridBagLayout());
    infoPanel.setOpaque(true);
    infoPanel.setBackground(mdGUI.getColors().homePageBG);
    
    // add our allocation graph
    _allocationGraphPanel = buildAllocationGraph();
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(true);
    p.setBackground(mdGUI.getColors().homePageBG);
    p.add(infoPanel, GridC.getc(0, 0).fillboth().insets(16, 16, 0, 16));

    // The info table takes the top row at its natural height, and the chart below gets all extra
    // space (weights 1.0), so only the chart grows with the panel.
    p.add(_allocationGraphPanel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().insets(0, 16, 16, 16));
    
    setLayout(new GridBagLayout());
    // Horizontal scrolling is turned off, so the content is fitted to the viewport width and
    // scrolls only vertically.
    JScrollPane sp = new JScrollPane(p, 
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.getVerticalScrollBar().setUnitIncrement(10); // adjust scroll speed
    sp.setBorder(BorderFactory.createEmptyBorder()); // no border
    add(sp, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
    
    // This queues a refresh, but `active` is still false here, so nothing is drawn; the table
    // first appears when activate() runs.
    preferencesUpdated();
  }
  
  /**
   * Rate changes alter both prices and converted values, so the whole table is rebuilt.
   */
  @Override
  public void currencyTableModified(CurrencyTable currTable)
  { rebuildPortfolioInfo(); }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated();
    rebuildPortfolioInfo();
  }
  
  // Collapses repeated refresh requests into a single refresh so the
  // portfolio panel stays updated with live data without redundant work.
  private CollapsibleRefresher refresher = 
    new CollapsibleRefresher(
      new Runnable() 
      { public void run() {               
          reallyRefresh();
        }
      }
    );
  
  /**
   * Every refresh request goes through here. While the GUI suspends refreshes, the request is
   * dropped, not deferred.
   */
  void rebuildPortfolioInfo() {
    if (mdGUI.getSuspendRefreshes()) return;
    refresher.enqueueRefresh();
  }

  /**
   * Rebuilds the table from scratch: row 0 holds the title, row 1 the headers, then one row per
   * held security, then five total rows. The cost columns start as "..." and are filled in by
   * AsyncCostCalculator. The finally block requests a chart rebuild even when this returns early
   * for a null account or throws.
   */
  private void reallyRefresh() {
    // don't refresh if panel isn't active - we'll be called from activate()
    if (!active) return;
    try {
      if(account == null)
        return;
      char dec = prefs.getDecimalChar();

      infoPanel.removeAll();
      int x = 0;
      int y = 0;

      infoPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sec_portfolio_for") +
          account.getAccountName()), GridC.getc(x, y++).colspan(7).center().bottomInset(24));

      // This throwaway label only supplies the default label font, from which the bold header font
      // is derived.
      JLabel tmpLabel = new JLabel(" ");
      Font headerFont = tmpLabel.getFont().deriveFont(headerFontInfo);
      tmpLabel = new JLabel(mdGUI.getStr("sec_name"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x,y).wx(1.0f).bottomInset(10));
      tmpLabel = new JLabel(mdGUI.getStr("sec_price"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+1,y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_num_shares"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+2,y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("cost_basis"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+3,y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("cost_per_share"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+4,y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_gain_loss_pcnt"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+5,y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_value"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x+6,y).center().insets(0,8,10,8));

      // Security rows start at y = 2.
      y++;
      CurrencyType curr = account.getCurrencyType();
     
      // track the total portfolio value as we iterate over the securities
      long portfolioValue = 0;
      
      // One entry per displayed row, handed to the background cost calculator once the table is
      // built.
      ArrayList<AsyncCostBasisInfo> asyncInfo = new ArrayList<AsyncCostBasisInfo>();
      for(int i = 0; i < account.getSubAccountCount(); i++) {
        Account secAcct = account.getSubAccount(i);
        // Securities with a zero share balance are skipped, so they appear neither in the rows nor
        // in any total.
        if(secAcct.getBalance() == 0)
          continue;
        CurrencyType secCurr = secAcct.getCurrencyType();
        // Produces text such as "Name (TICKER) ". The ticker part is added only when a ticker is
        // set.
        StringBuilder secLabel = new StringBuilder(secCurr.getName().trim());
        String ticker = secCurr.getTickerSymbol();
        if(!StringUtils.isEmpty(ticker))
          secLabel.append(" (").append(ticker.trim()).append(")");
        secLabel.append(" ");

        // Every cell is a link targeting the security's account, so clicking anywhere on the row
        // reaches linkActivated.
        JLinkLabel acctNameLabel = new JLinkLabel(secLabel.toString(), secAcct, JLabel.LEFT);
        long shares = secAcct.getBalance();
        String bal = secCurr.formatSemiFancy(shares, dec);
        // The security balance is a share count in the security's own currency; converting it into
        // the account currency gives the holding's value.
        long val =
          CurrencyTable.convertValue(secAcct.getBalance(),
                                     secAcct.getCurrencyType(),
                                     account.getCurrencyType());
        portfolioValue += val;
        String valStr = curr.formatSemiFancy(val, dec);
        // The price shown is the user rate between the security currency and the account currency.
        String price =
          StringUtils.formatShortRate(CurrencyTable.getUserRate(secCurr, curr),
                                      dec);
        JLinkLabel acctPriceLabel = new JLinkLabel(price + "  ", secAcct, JLabel.RIGHT);
        JLinkLabel acctBalLabel = new JLinkLabel(bal + "  ", secAcct, JLabel.RIGHT);
        // These "..." placeholders are replaced by AsyncCostBasisInfo.updateUI once the cost basis
        // is known.
        JLinkLabel acctCostLabel = new JLinkLabel("...  ", secAcct, JLabel.RIGHT);
        JLinkLabel acctGainLabel = new JLinkLabel("...  ", secAcct, JLabel.RIGHT);
        JLinkLabel acctValLabel = new JLinkLabel(valStr, secAcct, JLabel.RIGHT);
        JLinkLabel acctCostPSLabel = new JLinkLabel("...  ", secAcct, JLabel.RIGHT);
        asyncInfo.add(new AsyncCostBasisInfo(account, secAcct, val, acctCostLabel, acctGainLabel, acctCostPSLabel));
        // Striping: the first security row (y = 2) is even, so it and every second row after it
        // get the alternate background, while rows 3, 5 and so on keep the panel background.
        if(y % 2 == 0) {
          MDColors colors = mdGUI.getColors();

          acctNameLabel.setOpaque(true);
          acctNameLabel.setBackground(colors.homePageAltBG);

          acctPriceLabel.setOpaque(true);
          acctPriceLabel.setBackground(colors.homePageAltBG);

          acctBalLabel.setOpaque(true);
          acctBalLabel.setBackground(colors.homePageAltBG);
         
          acctCostLabel.setOpaque(true);
          acctCostLabel.setBackground(colors.homePageAltBG);
          
          acctCostPSLabel.setOpaque(true);
          acctCostPSLabel.setBackground(colors.homePageAltBG);

          acctGainLabel.setOpaque(true);
          acctGainLabel.setBackground(colors.homePageAltBG);

          acctValLabel.setOpaque(true);
          acctValLabel.setBackground(colors.homePageAltBG);
        }
        
        // Underlines are off so the links read as plain table cells.
        acctNameLabel.setDrawUnderline(false);
        acctPriceLabel.setDrawUnderline(false);
        acctBalLabel.setDrawUnderline(false);
        acctCostLabel.setDrawUnderline(false);
        acctCostPSLabel.setDrawUnderline(false);
        acctGainLabel.setDrawUnderline(false);
        acctValLabel.setDrawUnderline(false);

        acctNameLabel.setBorder(leftBorder);
        acctPriceLabel.setBorder(midBorder);
        acctBalLabel.setBorder(midBorder);
        acctCostLabel.setBorder(midBorder);
        acctCostPSLabel.setBorder(midBorder);
        acctGainLabel.setBorder(midBorder);
        acctValLabel.setBorder(rightBorder);
        
        infoPanel.add(acctNameLabel, GridC.getc(x,y).fillx());
        infoPanel.add(acctPriceLabel, GridC.getc(x+1,y).fillx());
        infoPanel.add(acctBalLabel, GridC.getc(x+2,y).fillx());
        infoPanel.add(acctCostLabel, GridC.getc(x+3,y).fillx());
        infoPanel.add(acctCostPSLabel, GridC.getc(x+4,y).fillx());
        infoPanel.add(acctGainLabel, GridC.getc(x+5,y).fillx());
        // Only the last cell advances y, so all seven cells share one row.
        infoPanel.add(acctValLabel, GridC.getc(x+6,y++).fillx());
        acctNameLabel.addLinkListener(this);
        acctPriceLabel.addLinkListener(this);
        acctBalLabel.addLinkListener(this);
        acctValLabel.addLinkListener(this);
        acctGainLabel.addLinkListener(this);
        acctCostLabel.addLinkListener(this);
        acctCostPSLabel.addLinkListener(this);
      }
      
      // Total captions span columns 0 to 5, right-aligned against their values in column 6.
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_port_val")),
          GridC.getc(x, y).colspan(6).east().insets(20, 0, 0, 0));
      
      infoPanel.add(new JUnderlineLabel(                     
                    curr.formatSemiFancy(portfolioValue, dec),
                        JLabel.RIGHT),
          GridC.getc(x+6, y++).fillx().insets(20, 0, 0, 0));
     
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("cost_basis")),
          GridC.getc(x, y).colspan(6).east().insets(10, 0, 0, 0));

      // Kept so the background calculator can fill in the totals later.
      JLabel totCostLabel;
      infoPanel.add(totCostLabel = new JUnderlineLabel("...", JLabel.RIGHT),
          GridC.getc(x+6, y++).fillx().insets(10, 0, 0, 0));
      
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("sec_gain_loss_pcnt")),
          GridC.getc(x, y).colspan(6).east().insets(10, 0, 0, 0));
      
      JLabel totGainLabel;
      infoPanel.add(totGainLabel = new JUnderlineLabel("...", JLabel.RIGHT),
          GridC.getc(x+6, y++).fillx().insets(10, 0, 0, 0));
      
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_cash_balance")),
          GridC.getc(x, y).colspan(6).east().insets(10, 0, 0, 0));
          
      // The cash balance is the investment account's own balance, apart from its security
      // sub-accounts.
      infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(account.getBalance(), dec),
                                      JLabel.RIGHT),
          GridC.getc(x+6, y++).fillx().insets(10, 0, 0, 0));      

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("total")), 
          GridC.getc(x, y).colspan(6).east().insets(10, 0, 20, 0));
      
      // Total = cash + securities. For example, a cash balance of 500 and a portfolioValue of
      // 1,200 (same units) shows 1,700.
      infoPanel.add(new JUnderlineLabel(                     
          curr.formatSemiFancy(account.getBalance() + portfolioValue, dec),
          JLabel.RIGHT),
              GridC.getc(x+6, y++).fillx().insets(10, 0, 20, 0));      
    
      // Lays out the new components now rather than waiting for a later layout pass.
      infoPanel.validate();
      
      // Each refresh starts a new thread for the cost basis, so the table shows immediately.
      // portfolioValue is passed along so the total gain uses the same value shown on screen.
      new Thread(new AsyncCostCalculator(asyncInfo, portfolioValue, totCostLabel, totGainLabel)).start();
    } finally {
      rebuildDistGraph();
    }
  }

  /**
   * Carries one row's data between threads. calculateCost fills the three strings on the
   * background thread, and updateUI copies them into the labels on the UI thread, so updateUI must
   * run after calculateCost.
   */
  class AsyncCostBasisInfo {
    Account account;
    Account secAcct;
    /**
     * The holding's converted value captured at refresh time; the gain compares the cost basis
     * against it.
     */
    long val;
    String costStr;
    String costPSStr;
    String gainStr;
    JLabel acctCostLabel;
    JLabel acctGainLabel;
    JLabel acctCostPSLabel;
    

    AsyncCostBasisInfo(Account account, Account secAcct, long val, JLabel acctCostLabel, JLabel acctGainLabel, JLabel acctCostPSLabel) {
      this.account = account;
      this.secAcct = secAcct;
      this.val = val;
      this.acctCostLabel = acctCostLabel;
      this.acctGainLabel = acctGainLabel;
      this.acctCostPSLabel = acctCostPSLabel;
    }

    /**
     * Call from background thread to fill in cost basis fields for this security
     * @return cost basis in (long) portfolio currency
     */
    long calculateCost() {
      CurrencyType curr = account.getCurrencyType();
      long shares = secAcct.getBalance();

      // The cost basis is treated as an amount in the account currency, since curr formats it.
      long cost = InvestUtil.getCostBasis(secAcct);

      char dec = prefs.getDecimalChar();
      costStr = curr.formatSemiFancy(cost, dec);
      // Cost per share: both amounts become doubles in their own currencies, are divided, and the
      // result is converted back to a long. For example, a cost of 1,000.00 over 40 shares gives
      // 25.00. Zero shares yields 0 instead of a division.
      long costPS = (shares == 0) ? 0 :
        curr.getLongValue(curr.getDoubleValue(cost)/
            secAcct.getCurrencyType().getDoubleValue(shares));

      costPSStr = curr.formatSemiFancy(costPS, dec);
      // Gain ratio = (val - cost) / cost. For example, val 1,200 and cost 1,000 give 0.2, shown as
      // a percentage. A zero cost shows a blank instead of dividing by zero.
      gainStr = (cost == 0) ? " " :
        StringUtils.formatPercentage((float) (val-cost) / cost, dec);
      return cost;
    }

    /**
     * Call from UI thread to update cost basis fields for this security
     */
    void updateUI() {
      // The two trailing spaces match the padding of the other right-aligned cells.
      acctCostLabel.setText(costStr + "  ");
      acctGainLabel.setText(gainStr + "  ");

      acctCostPSLabel.setText(costPSStr + "  ");
    }
  }
  /**
   * Sums every row's cost basis on its own thread, then posts a single UI task that updates all
   * rows and both totals.
   */
  private class AsyncCostCalculator implements Runnable {
    private JLabel totalCostLabel;
    private JLabel totalGainLabel;
    private List<AsyncCostBasisInfo> securitiesInfo;
    /**
     * Accumulated on the worker thread and read by the invokeLater task, which is queued only
     * after the loop ends.
     */
    private long totalCost = 0;
    private long portfolioValue;

    AsyncCostCalculator(List<AsyncCostBasisInfo> securitiesInfo, long portfolioValue, JLabel totalCostLabel, JLabel totalGainLabel) {
      this.securitiesInfo = securitiesInfo;
      this.portfolioValue = portfolioValue;
      this.totalCostLabel = totalCostLabel;
      this.totalGainLabel = totalGainLabel;
    }
    @Override
    public void run() {
      long startTime = System.currentTimeMillis();
      for (AsyncCostBasisInfo info : securitiesInfo) {
        totalCost += info.calculateCost();
      }
      System.err.println("calculated portfolio cost basis in " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");

      // Label updates run on the Swing event thread.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          for (AsyncCostBasisInfo info : securitiesInfo) {
            info.updateUI();
          }

          char dec = prefs.getDecimalChar();
          totalCostLabel.setText(account.getCurrencyType().formatSemiFancy(
            totalCost, dec));

          // Total gain = (portfolioValue - totalCost) / totalCost. For example, 1,500 against a
          // cost of 1,200 gives 0.25. A zero total cost shows a blank.
          totalGainLabel.setText((totalCost == 0) ? " " :
            StringUtils.formatPercentage((float) (portfolioValue-totalCost) /
               totalCost, dec));

        }
      });
    }
  }

  /**
   * Creates the ChartPanel on the first call (the chart may still be null) and afterwards just
   * swaps in the current chart. The panel is hidden when there is no chart and shown otherwise,
   * and the layout is revalidated only when visibility flips. Called from the constructor and, on
   * the UI thread, from GenerateGraphTask.done.
   */
  private ChartPanel buildAllocationGraph()
  {
    if (_allocationGraphPanel == null) {
      _allocationGraphPanel = new ChartPanel(_allocationGraph, false);
      _allocationGraphPanel.setMaximumDrawWidth(2048);
      _allocationGraphPanel.setMaximumDrawHeight(1536);
      _allocationGraphPanel.setMinimumDrawWidth(32);
      _allocationGraphPanel.setMinimumDrawHeight(32);
    } else {
      _allocationGraphPanel.setChart(_allocationGraph);
    }

    boolean visibleChanged;
    if (_allocationGraph == null) {
      visibleChanged = _allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(false);
    } else {
      visibleChanged = !_allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(true);
    }
    
    // Returns early when there is no chart or plot, so the sizing is applied only once a chart
    // exists.
    setChartPanelProperties();
    
    if (visibleChanged) {
      validate();
    }
    return _allocationGraphPanel;
  }
    
  /**
   * At most one chart task is in flight. Requests made while one runs are ignored, not queued, so
   * the chart reflects the data read when the running task's createChart executed.
   */
  private void rebuildDistGraph()
  {
    if (!active) return; // no graph when inactive
    if (_buildingGraph.get()) return;
    _buildingGraph.set(true);
    _executor.submit(new GenerateGraphTask());
  }
  
  /**
   * Runs on the executor thread. It builds pie data for this single account as of today's date and
   * stores the result in _allocationGraph as well as returning it; the field is null when there is
   * no pie data.
   */
  private JFreeChart createChart()
  {
    List<Account> accountSet = new ArrayList<Account>();
    accountSet.add(account);

    char decimal = prefs.getDecimalChar();
    int asofDate = Util.getStrippedDateInt();
    CustomDateFormat dateFormat = prefs.getShortDateFormatter();
    String dateText = dateFormat.format(asofDate);

    PieDataset pieData =
      AssetAllocationGraph.getPieData(
        mdGUI.getResources(), book, account.getCurrencyType(), decimal, accountSet,
        asofDate, dateText, true, false);
    
    if (pieData == null) {
      _allocationGraph = null;

    } else {
      Font titleFont = mdGUI.getFonts().detailTitle;
      String title = mdGUI.getStr("graph_asset_alloc");
      _allocationGraph =
        ChartFactory.createPieChart(null, pieData, false, true, true);
      TextTitle graphTitle = new TextTitle(title, titleFont);
      graphTitle.setPaint(mdGUI.getColors().defaultTextForeground);
      _allocationGraph.setTitle(graphTitle);
      _allocationGraph.setPadding(new RectangleInsets(0, 0, 0, 0));
      _allocationGraph.setBorderVisible(false);
      _allocationGraph.setBackgroundPaint(null);
      _allocationGraph.setBackgroundImageAlpha(0.0f);

      PiePlot plot = (PiePlot) _allocationGraph.getPlot();
      plot.setStartAngle(135);
      plot.setInsets(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
      plot.setToolTipGenerator(_allocationToolTipGenerator);
      // JFreeChart label format: {0} is the section key and {2} its percentage of the pie.
      plot.setLabelGenerator(
        new StandardPieSectionLabelGenerator("{0} ({2})"));
      plot.setInteriorGap(0.05);
      plot.setOutlineStroke(null);
      plot.setShadowPaint(null);
      plot.setBackgroundImageAlpha(0.0f);
      // these two lines set the pie background - empty
      plot.setBackgroundPaint(null);
      plot.setOutlineVisible(false);

      plot.setLabelLinkPaint(mdGUI.getColors().defaultTextForeground);
      plot.setLabelLinkStroke(
        new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

      // Each section gets the next color from the enumerator, in dataset order.
      ColorEnumerator colors = new ColorEnumerator();
      for (int i = 0; i < pieData.getItemCount(); i++) {
        Comparable c = pieData.getKey(i);
        plot.setSectionPaint(c, colors.nextColor());
      }
    }

    return _allocationGraph;
  }

  /**
   * Sets instant, long-lived tooltips and sizes the chart: width is fixed at 300, height is the
   * panel height minus the info table height minus 32, or 300 when that is under 180. For example,
   * with a main height of 800 and a table height of 400, the height is 368; with 500 and 400 it is
   * 68, so 300 is used.
   */
  void setChartPanelProperties(){
    if (_allocationGraphPanel == null ||
        _allocationGraphPanel.getChart() == null ||
        _allocationGraphPanel.getChart().getPlot() == null) return;
    _allocationGraphPanel.setInitialDelay(0);
    _allocationGraphPanel.setReshowDelay(0);
    _allocationGraphPanel.setDismissDelay(Integer.MAX_VALUE);
    _allocationGraphPanel.setMouseZoomable(true);
    _allocationGraphPanel.setBackground(mdGUI.getColors().defaultBackground);
    _allocationGraphPanel.setMaximumDrawWidth(2048);
    _allocationGraphPanel.setMaximumDrawHeight(1536);
    _allocationGraphPanel.setMinimumDrawWidth(32);
    _allocationGraphPanel.setMinimumDrawHeight(32);
    _allocationGraphPanel.setBorder(null);// no border
    _allocationGraphPanel.setBackground(mdGUI.getColors().defaultBackground);
    final int minHeight = 180;
    // These sizes come from the last layout pass, so the result depends on when this runs.
    final Dimension mainSize = getSize();
    final Dimension infoSize = infoPanel.getSize();
    final int width = infoSize.width;
    int heightDiff = mainSize.height - infoSize.height - 32 ;
    
    if (heightDiff < minHeight) heightDiff = 300; // default height when there isn't enough room
    
    // note that we limit the graph width so it does not crowd the infoPanel
    Dimension newSize = new Dimension(300, heightDiff);
    _allocationGraphPanel.setPreferredSize(newSize);
    // Revalidates only when the size changed, always on the UI thread, because this can be reached
    // from buildAllocationGraph.
    if (!newSize.equals(_lastChartSize)){
      _lastChartSize = new Dimension( newSize.width, newSize.height );
      UiUtil.runOnUIThread(new Runnable(){
          @Override
          public void run(){
            validate();
          }
       });
      }     

  }   
  
  //------------------------------------------------------------------
  // Methods required by AccountDetailPanel
  
  @Override 
  public boolean showOnlineTxns() {
    // Transaction-related requests are forwarded to the investment detail panel.
    return invstPanel.showOnlineTxns();
  }
  
  @Override
  public Account getAccount() {
    return account;
  }

  /**
   * Only stores the account and triggers no refresh; the next activate or listener event redraws.
   */
  @Override
  public synchronized void setAccount(Account newAccount) {       
    this.account = newAccount;
  }

  @Override
  public void activate() {
    // `active` must be set before the refresh, because reallyRefresh and rebuildDistGraph return
    // while it is false. Listeners are registered afterwards so later changes trigger refreshes.
    active = true;
    rebuildPortfolioInfo(); // need to refresh totals
    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
    book.addAccountListener(this);
  }
  
  @Override
  public void updateSearch(String searchText) {
    // do nothing
  }

  @Override
  public boolean goingAway() {
    return true;
  }

  @Override
  public void goneAway() {
    // called when an account is no longer being displayed after being displayed
    active = false;
    // Removes exactly the three listeners activate added; the two methods must stay paired.
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    book.removeAccountListener(this);
  }

  @Override
  public void accountModified(Account account) {
    if (!active) return;
    // Refreshes only for accounts within the displayed one, as decided by isAncestorOf.
    if (this.account.isAncestorOf(account)) {
      rebuildPortfolioInfo();
    }
  }
  
  @Override
  public void accountBalanceChanged(Account account) {
    if (!active) return;
    if (this.account.isAncestorOf(account)) {
      rebuildPortfolioInfo();
    }
  }

  @Override
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    if (!active) return;
    if (deletedAccount.isDescendantOf(this.account)) {
      rebuildPortfolioInfo();
    }
  }
  
  @Override
  public void accountAdded(Account parentAccount, Account newAccount) {
    if (!active) return;
    // Requires both that the parent is within the displayed account and that the new account is a
    // descendant of it.
    if (!this.account.isAncestorOf(parentAccount)) return;
    if (newAccount.isDescendantOf(this.account)) {
      rebuildPortfolioInfo();
    }
  }
  
  @Override
  public void createNewTransaction() {
    invstPanel.createNewTransaction();
  }
  
  @Override
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }
  
  @Override
  public void transactionRemoved(AbstractTxn t) {
    // Transaction events refresh only while the book is recalculating balances.
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  @Override
  public void transactionAdded(AbstractTxn t) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  @Override
  public void transactionModified(AbstractTxn t) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  @Override
  public void linkActivated(Object linkTargetObj,
                            InputEvent evt) {
    if (linkTargetObj == null) {
      return;
    }
    // Navigates only to security accounts below the displayed account; every other target beeps.
    // Because row cells target their security's account, a normal row click navigates.
    if (linkTargetObj instanceof Account) {
      Account linkTarget = (Account)linkTargetObj;
      if ((linkTarget.isDescendantOf(account)) &&
          (linkTarget.getAccountType() == Account.AccountType.SECURITY)) {
        invstPanel.gotoSecurity(linkTarget);
      } else {
        mdGUI.beep();
      }
    } else {
      mdGUI.beep();
    }
  }



  /**
   * Wraps createChart in a FutureTask. done() runs however the task completes, so the building
   * flag is cleared, and the chart is installed on the UI thread.
   */
  private class GenerateGraphTask extends FutureTask<JFreeChart>
    { public GenerateGraphTask()
      { super(
          new Callable<JFreeChart>()
          { public JFreeChart call() throws Exception { return createChart(); }
          }
        );
      }
    @Override
    protected void done()
      { _buildingGraph.set(false);
        UiUtil.runOnUIThread(
          new Runnable()
          { @Override
            public void run() { buildAllocationGraph(); }
          }
        );
      }
    }
    
  /**
   * For the app's pie section keys, the tooltip is HTML with the bold section name followed by
   * each non-null detail line. Any other key gets the standard JFreeChart tooltip.
   */
  private static class AllocationChartToolTipGenerator
    extends StandardPieToolTipGenerator 
  {  
    @Override
    public String generateToolTip(PieDataset dataset, Comparable key) {
      if (key instanceof GraphSet.PieGraphSection) {
        GraphSet.PieGraphSection item = (GraphSet.PieGraphSection)key;
        StringBuffer sb = new StringBuffer("<html><b>");
        sb.append(item.toString());
        sb.append("</b><br>");
        String[] details = item.getDetails();
        for (String detail : details) {
          if (detail != null) {
            sb.append(detail);
            sb.append("<br>");
          }
        }
        sb.append("</html>");
        return sb.toString();
      }
      return super.generateToolTip(dataset, key);
    }
  }
}
