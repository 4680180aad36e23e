/*
 * Shows an investment account's holdings as a table of its non-zero security sub-accounts,
 * followed by totals and an asset-allocation pie chart. Every refresh request goes through
 * rebuildPortfolioInfo and the CollapsibleRefresher to reallyRefresh, which does nothing until
 * activate has set the active flag. reallyRefresh rebuilds the table synchronously, with "..."
 * placeholders in the cost columns. A new AsyncCostCalculator thread then computes cost basis and
 * pushes the text back on the Swing thread. Finally rebuildDistGraph queues a GenerateGraphTask on
 * a single-thread executor, and its done() reinstalls the chart via buildAllocationGraph on the UI
 * thread. activate and goneAway toggle the active flag and register or remove the book listeners.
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
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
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
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;

/**
 * A panel that shows summary information for an investment account.
 */
@SuppressWarnings("serial")
public class PortfolioPanel extends AccountDetailPanel implements TransactionListener, AccountListener, PreferencesListener,
                                   CurrencyListener, JLinkListener {

  /**
   * Row padding: only the outermost cells get horizontal insets, so a shaded row looks like one
   * continuous band with 6 pixels of margin at each end.
   */
  public static final Border leftBorder  = new EmptyBorder(3, 6, 3, 0);
  public static final Border midBorder   = new EmptyBorder(3, 0, 3, 0);
  public static final Border rightBorder = new EmptyBorder(3, 0, 3, 6);

  private InvestAccountDetailPanel invstPanel;
  private Account account;
  private JPanel infoPanel;

  /**
   * Created once in the constructor and reused afterwards; later builds only swap the chart shown
   * in it.
   */
  private ChartPanel _allocationGraphPanel = null;
  /**
   * Written by createChart on the executor thread and read by buildAllocationGraph on the UI
   * thread; null means there was no pie data, which hides the chart panel.
   */
  private JFreeChart _allocationGraph = null;
  private final PieToolTipGenerator _allocationToolTipGenerator;
  /**
   * Last preferred size given to the chart panel, so a relayout is scheduled only when that size
   * actually changes.
   */
  private Dimension _lastChartSize = null;
  
  /**
   * True from the moment a graph task is submitted until its done() runs; graph requests arriving
   * in that window are dropped rather than queued.
   */
  private AtomicBoolean _buildingGraph = new AtomicBoolean(false);

  private Map<TextAttribute, Object> headerFontInfo;

  /**
   * One worker thread, so graph builds never overlap; it is not shut down in goneAway.
   */
  private final ExecutorService _executor = Executors.newFixedThreadPool(1);

  /**
   * Set by activate and cleared by goneAway; reallyRefresh, rebuildDistGraph and the account
   * callbacks return early while it is false.
   */
  private boolean active = false;

  /**
   * Builds a fixed layout: infoPanel at the top and the chart panel below it, both inside a
   * vertically scrolling pane. The table contents are filled in later by reallyRefresh.
   */
  public PortfolioPanel(AccountPanel parent, InvestAccountDetailPanel ivstPanel) {
    super(parent);
    invstPanel = ivstPanel;
    setOpaque(true);
    setBackground(mdGUI.getColors().homePageBG);

    // build graph thingy
    _allocationToolTipGenerator = new AllocationChartToolTipGenerator();

    // Bold weight only; reallyRefresh applies it to the default label font for the column headers.
    headerFontInfo = new HashMap<TextAttribute, Object>();
    headerFontInfo.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

    GridBagLayout gridbag = new GridBagLayout();
    infoPanel = new JPanel(gridbag);
    infoPanel.setOpaque(true);
    infoPanel.setBackground(mdGUI.getColors().homePageBG);
    
    // build dynamic part of graph and add it below details
    _allocationGraphPanel = buildAllocationGraph();
    // Because _allocationGraph is still null here, the chart panel returned above starts out
    // hidden.
    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(true);
    p.setBackground(mdGUI.getColors().homePageBG);
    p.add(infoPanel, BorderLayout.NORTH);
    // These borders replace the 10-pixel top border that buildAllocationGraph gave the chart
    // panel.
    infoPanel.setBorder(BorderFactory.createEmptyBorder(8, 20, 0, 20));
    p.add(_allocationGraphPanel, BorderLayout.CENTER);
    _allocationGraphPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 8, 20));
    setLayout(new GridBagLayout());

    // Horizontal scrolling is disabled so the content width follows the viewport;
    // setChartPanelProperties then sizes the chart to infoPanel's width.
    JScrollPane sp = new JScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.getVerticalScrollBar().setUnitIncrement(10);
    sp.setBorder(BorderFactory.createEmptyBorder());
    add(sp, GridC.getc(0,0).wxy(1,1).fillboth());
    
    // Runs the first refresh request, but reallyRefresh returns at once because active is still
    // false; nothing is drawn until activate.
    preferencesUpdated();
  }

  public void currencyTableModified(CurrencyTable currTable) {
    rebuildPortfolioInfo();
  }

  public void preferencesUpdated() {
    super.preferencesUpdated();
    rebuildPortfolioInfo();
  }

  private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
    @Override public void run() {
      reallyRefresh();
    }
  });
  
  /**
   * While the GUI suspends refreshes, the request is discarded rather than deferred, so a later
   * event must trigger the rebuild.
   */
  void rebuildPortfolioInfo() {
    if (mdGUI.getSuspendRefreshes()) {
      return;
    }
    refresher.enqueueRefresh();
  }
  
  /**
   * Rebuilds infoPanel from scratch each time. It shows a title, the seven column headers, one row
   * per security sub-account with a non-zero balance, then the portfolio value, cost basis,
   * gain/loss, cash balance and total. The finally block means the graph is rebuilt on every path
   * past the active check, including the early return when no account is set.
   */
  private void reallyRefresh() {
    if(!active) {
      return;
    }
    try {
      if (account == null) {
        return;
      }
  
      char dec = prefs.getDecimalChar();
      // Removes every row from the previous refresh; the labels still referenced by an earlier
      // cost thread are no longer displayed.
      infoPanel.removeAll();
      int x = 0;
      int y = 0;
      infoPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sec_portfolio_for") + account.getAccountName(),
                               SwingConstants.CENTER),
                    AwtUtil.getConstraints(x,y++,1f,0f, 7,1,true,true));
      infoPanel.add(new JLabel(" "),
                    AwtUtil.getConstraints(x,y++,0f,0f, 1,1,true,true));
      // -- Column header labels--
      // :security name
      JLabel tmpLabel;
      tmpLabel = new JLabel(mdGUI.getStr("sec_name"), SwingConstants.LEFT);
      // Derived once from the first header label and reused for the other six, so all headers
      // share one bold font.
      Font headerFont = tmpLabel.getFont().deriveFont(headerFontInfo);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x,y,1f,0f, 1,1,true,false, 0, 0, 10, 0));
      // :security price
      tmpLabel = new JLabel(mdGUI.getStr("sec_price"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+1,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      // :security # of shares
      tmpLabel = new JLabel(mdGUI.getStr("sec_num_shares"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+2,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      // :security cost basis
      tmpLabel = new JLabel(mdGUI.getStr("cost_basis"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+3,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      // :security cost per share
      tmpLabel = new JLabel(mdGUI.getStr("cost_per_share"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+4,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      // :security gain/loss percentage
      tmpLabel = new JLabel(mdGUI.getStr("sec_gain_loss_pcnt"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+5,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      // :security value
      tmpLabel = new JLabel(mdGUI.getStr("sec_value"), SwingConstants.CENTER);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, AwtUtil.getConstraints(x+6,y,0f,0f, 1,1,true,false, 0, 8, 10, 8));
      y++;
      
      CurrencyType curr = account.getCurrencyType();
  
      long portfolioValue = 0;
      
      // calculate portfolio value before we calculate costbasis so we can calculate gain/loss
      // foreach security..
      ArrayList<AsyncCostBasisInfo> asyncInfo = new ArrayList<AsyncCostBasisInfo>();
      // Price and value are computed here, synchronously; cost, cost per share and gain are
      // deferred because they need the cost-basis calculation.
      for (int i = 0; i < account.getSubAccountCount(); i++) {
  
        Account secAcct = account.getSubAccount(i);
        // Securities with no shares held get no row and add nothing to portfolioValue.
        if (secAcct.getBalance() == 0) {
          continue;
        }
  
        CurrencyType secCurr = secAcct.getCurrencyType();
        
        // the account/security label. We may need this several times
        StringBuilder secLabel = new StringBuilder(secCurr.getName().trim());
        String ticker = secCurr.getTickerSymbol();
        if (!StringUtils.isEmpty(ticker)) {
            secLabel.append(" (").append(ticker.trim()).append(")");
        }
        secLabel.append(" ");
  
        JLinkLabel acctNameLabel = new JLinkLabel(secLabel.toString(), secAcct, SwingConstants.LEFT);
        
        // :shares owned
        long shares = secAcct.getBalance();
        String bal = secCurr.formatSemiFancy(shares, dec);
        
        // current value
        long val = CurrencyTable.convertValue(secAcct.getBalance(),
                                              secAcct.getCurrencyType(),
                                              account.getCurrencyType());
        // portfolioValue adds only converted values, so it is in the account currency; the cost
        // thread later compares it against the summed cost.
        portfolioValue += val;

        String valStr = curr.formatSemiFancy(val, dec);
        // Price is the user rate between the security and the account currency.
        String price = StringUtils.formatShortRate(CurrencyTable.getUserRate(secCurr, curr), dec);
        
        JLinkLabel acctPriceLabel = new JLinkLabel(price+"  ", secAcct, SwingConstants.RIGHT);
        JLinkLabel acctBalLabel = new JLinkLabel(bal+"  ", secAcct, SwingConstants.RIGHT);
        // Cost-column placeholders; the trailing two spaces match the spacing updateUI writes
        // back.
        JLinkLabel acctCostLabel = new JLinkLabel("...  ", secAcct, SwingConstants.RIGHT);
        JLinkLabel acctGainLabel = new JLinkLabel("...  ", secAcct, SwingConstants.RIGHT);
        JLinkLabel acctValLabel = new JLinkLabel(valStr, secAcct, SwingConstants.RIGHT);
        JLinkLabel acctCostPSLabel = new JLinkLabel("...  ", secAcct, SwingConstants.RIGHT);
        // Keeps references to this row's three deferred labels so the cost thread can fill in
        // exactly these cells.
        asyncInfo.add(new AsyncCostBasisInfo(account, secAcct, val, acctCostLabel, acctGainLabel, acctCostPSLabel));
        
        // alternating background shading
        // odd rows are left alone
        // even rows get the alternate background
        if (y % 2 == 0) {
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
        
        // do some additional adjustment to the label appearance
        acctNameLabel.setDrawUnderline(false);
        acctPriceLabel.setDrawUnderline(false);
        acctBalLabel.setDrawUnderline(false);
        acctCostLabel.setDrawUnderline(false);
        acctCostPSLabel.setDrawUnderline(false);
        acctGainLabel.setDrawUnderline(false);
        acctValLabel.setDrawUnderline(false);
        
        // set outside borders
        acctNameLabel.setBorder(leftBorder);
        acctPriceLabel.setBorder(midBorder);
        acctBalLabel.setBorder(midBorder);
        acctCostLabel.setBorder(midBorder);
        acctCostPSLabel.setBorder(midBorder);
        acctGainLabel.setBorder(midBorder);
        acctValLabel.setBorder(rightBorder);
        
        // add labels to the panel and update y
        infoPanel.add(acctNameLabel,
                      AwtUtil.getConstraints(x,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctPriceLabel,
                      AwtUtil.getConstraints(x+1,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctBalLabel,
                      AwtUtil.getConstraints(x+2,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctCostLabel,
                      AwtUtil.getConstraints(x+3,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctCostPSLabel,
                      AwtUtil.getConstraints(x+4,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctGainLabel,
                      AwtUtil.getConstraints(x+5,y,0f,0f, 1,1,true,false));
        infoPanel.add(acctValLabel,
                      AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false));
        
        // add listeners
        acctNameLabel.addLinkListener(this);
        acctPriceLabel.addLinkListener(this);
        acctBalLabel.addLinkListener(this);
        acctValLabel.addLinkListener(this);
        acctGainLabel.addLinkListener(this);
        acctCostLabel.addLinkListener(this);
        acctCostPSLabel.addLinkListener(this);
      } // end for
  
      // :portfolio value label
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_port_val")),
                    AwtUtil.getConstraints(x,y,1f,0f, 6,1,true,false, 20, 0, 20, 0));
      // :portfolio value
      infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(portfolioValue, dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false, 20, 0, 20, 0));
      // :cost basis label
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("cost_basis")),
                    AwtUtil.getConstraints(x,y,1f,0f, 6,1,true,false, 0, 0, 20, 0));
      // :cost basis
      JLabel totCostLabel;
      // The total-cost and total-gain labels are kept so the cost thread can fill them in once
      // every row is summed.
      infoPanel.add(totCostLabel=new JUnderlineLabel("...", SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false, 0, 0, 20, 0));
      // :total gain/loss label
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("sec_gain_loss_pcnt")),
                    AwtUtil.getConstraints(x,y,1f,0f, 6,1,true,false, 0, 0, 20, 0));
      // :total gain/loss
      JLabel totGainLabel;
      infoPanel.add(totGainLabel=new JUnderlineLabel("...", SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false, 0, 0, 20, 0));
      // :cash balance label
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_cash_balance")),
                    AwtUtil.getConstraints(x,y,1f,0f, 6,1,true,false, 0, 0, 20, 0));
      // :cash balance
      infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(account.getBalance(),dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false, 0, 0, 20, 0));
      // :total label
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("total")),
                    AwtUtil.getConstraints(x,y,1f,0f, 6,1,true,false, 0, 0, 20, 0));
      // :total
      infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(account.getBalance() + portfolioValue,dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x+6,y++,0f,0f, 1,1,true,false, 0, 0, 20, 0));
      // :add the space
      infoPanel.add(Box.createVerticalStrut(1),
                    AwtUtil.getConstraints(x,y,0f,1f, 1,1,false,false));
  
      // Lays out infoPanel so its size reflects the new rows before the chart panel is sized
      // against it.
      infoPanel.validate();
      
      // Each refresh starts its own thread, which writes only to the labels passed to it from this
      // refresh.
      new Thread(new AsyncCostCalculator(asyncInfo, portfolioValue, totCostLabel, totGainLabel)).start();
  
    } finally {
      // rebuildDistGraph does nothing while a previous graph task is still running.
      rebuildDistGraph();
    }
  }

  /**
   * Carries one row from the UI thread to the cost thread and back. calculateCost fills the three
   * strings on the worker thread, and updateUI copies them into the labels on the Swing thread.
   */
  class AsyncCostBasisInfo {
    Account account;
    Account secAcct;
    long val;
    String costStr;
    String costPSStr;
    String gainStr;
    JLabel acctCostLabel;
    JLabel acctGainLabel;
    JLabel acctCostPSLabel;

    AsyncCostBasisInfo(Account account, Account secAccount, long val,
                       JLabel acctCostLabel, JLabel acctGainLabel, JLabel acctCostPSLabel) {
      this.account = account;
      this.secAcct = secAccount;
      this.val = val;
      this.acctCostLabel = acctCostLabel;
      this.acctGainLabel = acctGainLabel;
      this.acctCostPSLabel = acctCostPSLabel;
    }

    /**
     * Returns the cost basis in the account currency and prepares this row's display strings. Cost
     * per share divides cost (account currency) by the share count (security currency) as doubles,
     * then converts back; zero shares gives 0. Gain is (val - cost) / cost, so val 1200 and cost
     * 1000 gives 0.2; a zero cost yields a blank.
     */
    long calculateCost() {
      CurrencyType curr = account.getCurrencyType();
      long shares = secAcct.getBalance();
      long cost = InvestUtil.getCostBasis(secAcct);
      char dec = prefs.getDecimalChar();
      costStr = curr.formatSemiFancy(cost, dec);
      long costPS = shares == 0 ? 0 : curr.getLongValue(curr.getDoubleValue(cost)/secAcct.getCurrencyType().getDoubleValue(shares));
      costPSStr = curr.formatSemiFancy(costPS, dec);
      gainStr = cost == 0 ? " " : StringUtils.formatPercentage(
                                              (float)(val-cost)/(float)cost,
                                              dec);
      return cost;
    }

    /**
     * Must run after calculateCost; otherwise the strings are still null and string concatenation
     * would show "null".
     */
    void updateUI() {
      acctCostLabel.setText(costStr+"  ");
      acctGainLabel.setText(gainStr+"  ");
      acctCostPSLabel.setText(costPSStr+"  ");
    }
  }

  /**
   * Runs once per refresh on its own thread. It sums each row's cost in list order, then posts a
   * single Swing task that fills every row and the two totals together.
   */
  private class AsyncCostCalculator implements Runnable {
    private JLabel totalCostLabel;
    private JLabel totalGainLabel;
    private List<AsyncCostBasisInfo> securitiesInfo;
    private long totalCost = 0;
    private long portfolioValue;

    AsyncCostCalculator(List<AsyncCostBasisInfo> securitiesInfo,
                        long portfolioValue,
                        JLabel totalCostLabel,
                        JLabel totalGainLabel) {
      this.securitiesInfo = securitiesInfo;
      this.portfolioValue = portfolioValue;
      this.totalCostLabel = totalCostLabel;
      this.totalGainLabel = totalGainLabel;
    }

    @Override
    public void run() {
      // calculate cost basis
      long startTime = System.currentTimeMillis();
      for(AsyncCostBasisInfo info : securitiesInfo) {
        totalCost += info.calculateCost();
      }
      // Elapsed time goes to standard error as milliseconds divided by 1000, for example 2350 ms
      // prints 2.35 seconds.
      System.err.println("calculated portfolio cost basis in "
            +((double)(System.currentTimeMillis()-startTime))/1000.
            +" seconds");

      // update UI
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          for(AsyncCostBasisInfo info : securitiesInfo) {
            info.updateUI();
          }
          char dec = prefs.getDecimalChar();
          // Formats with the currency of the panel's account at the time this task runs.
          totalCostLabel.setText(account.getCurrencyType().formatSemiFancy(totalCost, dec));
          // Total gain is (portfolioValue - totalCost) / totalCost, so 1500 against 1200 gives
          // 0.25; a zero total cost shows a blank.
          totalGainLabel.setText(totalCost == 0 ? " " : StringUtils.formatPercentage(
                                  (float)(AsyncCostCalculator.this.portfolioValue-totalCost)/(float)totalCost,
                                  dec));
        }
      });
    
    }
  }

  /***** allocation graph stuff *****/
  private ChartPanel buildAllocationGraph() {
    // The first call (from the constructor) creates the chart panel, and later calls just install
    // the current _allocationGraph. The panel is hidden while that chart is null. validate runs
    // only when visibility actually flipped.
    if (_allocationGraphPanel == null) {
      _allocationGraphPanel = new ChartPanel(_allocationGraph, false);
      _allocationGraphPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    } else {
      _allocationGraphPanel.setChart(_allocationGraph);
    }
    
    // if the visibility of the graphpanel has changed, repack the panel
    boolean visibleChanged;
    if (_allocationGraph == null) {
      visibleChanged = _allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(false);
    } else {
      visibleChanged = !_allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(true);
    }
    // Sizes and configures the panel; it returns early if there is no chart or plot.
    setChartPanelProperties();
    if (visibleChanged)
      validate();
    return _allocationGraphPanel;
  }

  /**
   * Regenerates the graph and reposition and resize the graph chart.
   */
  private void rebuildDistGraph() {
    // Builds the chart off the UI thread. A call made while an earlier build is still running is
    // dropped, so changes in that window appear only after a later refresh.
    if(!active) {
      // not visible
      return;
    }
    // protect against constructing several graph processes
    if (_buildingGraph.get()) {
      return;
    }

    // run the graph task in the background
    _buildingGraph.set(true);
    _executor.submit(new GenerateGraphTask());
  }

  /**
   * Runs on the executor thread. It asks for pie data covering only this account, valued as of
   * today's date. The result is stored in _allocationGraph as well as returned, and null pie data
   * clears the chart.
   */
  private JFreeChart createChart() {
      // update chart object with new data
      List<Account> accountSet = new ArrayList<Account>();
      accountSet.add(account);
      char decimal = prefs.getDecimalChar();
      int asofDate = Util.getStrippedDateInt();
      CustomDateFormat dateFormat = prefs.getShortDateFormatter();
      String dateText = dateFormat.format(asofDate);
      PieDataset pieData =
                       AssetAllocationGraph.getPieData(mdGUI.getResources(), book, account.getCurrencyType(), decimal, accountSet, asofDate,
                           dateText, true, false);
      // With no pie data the chart becomes null, and buildAllocationGraph will hide the panel.
      if (pieData == null) {
        _allocationGraph = null;
      } else {
        PiePlot  plot = new PiePlot(pieData);
        plot.setCircular(true);
        Font titleFont = new JLabel().getFont();
        titleFont = titleFont.deriveFont(Font.BOLD);
        String title = mdGUI.getStr("graph_asset_alloc");
        // The final false tells JFreeChart not to create a legend, since the section labels carry
        // the names.
        _allocationGraph = new JFreeChart(title, titleFont, plot, false);
        setChartProperties(plot);
      }
      return _allocationGraph;
  }

  /**
   * Uses _allocationGraph as well as the plot, so it must be called only after the chart has been
   * assigned. The label pattern shows each section's key followed by its percentage.
   */
  private void setChartProperties(PiePlot plot) {
    // set up the properties of the plot object
    plot.setBackgroundImageAlpha(0f);
    plot.setStartAngle(135.0);
    plot.setInsets(new RectangleInsets(0,0,0,0));
    plot.setToolTipGenerator(_allocationToolTipGenerator);
    plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
    plot.setInteriorGap(0.1);

    // and the chart
    plot.setOutlineStroke(null);
    plot.setBackgroundPaint(null);
    _allocationGraph.setBackgroundPaint(null);
    _allocationGraph.setBackgroundImageAlpha(0f);
    _allocationGraph.setBorderVisible(false);
  }

  /**
   * Set the properties on the chartpanel
   */
  void setChartPanelProperties() {
      // Skips all configuration until a chart with a plot is installed. Tooltips appear
      // immediately and stay until the mouse leaves.
      if (_allocationGraphPanel == null || _allocationGraphPanel.getChart() == null
              || _allocationGraphPanel.getChart().getPlot() == null) {
          return;
      }
      // show the tooltips without delay
      _allocationGraphPanel.setInitialDelay(0);
      _allocationGraphPanel.setReshowDelay(0);
      _allocationGraphPanel.setDismissDelay(Integer.MAX_VALUE);
      _allocationGraphPanel.setMouseZoomable(true);
      _allocationGraphPanel.setOpaque(false);
      _allocationGraphPanel.setBackground(mdGUI.getColors().homePageBG);
      // make sure the pieplot is visible within the scroll pane
      int minHeight = 180;
      Dimension mainSize = getSize();
      Dimension infoSize = infoPanel.getSize();
      int width = infoSize.width;
      // The chart gets the height left below the table, minus 32 pixels. For example, a 700-pixel
      // panel with a 300-pixel table gives 368. A 500-pixel panel with a 400-pixel table leaves
      // 68, which is under 180, so 300 is used instead.
      int ht = mainSize.height - infoSize.height - 32;
      if (ht < minHeight)
          ht = minHeight + 120;
      Dimension newSize = new Dimension(width, ht);
      _allocationGraphPanel.setPreferredSize(newSize);
      // Only a real size change schedules a relayout, which avoids repeated validate calls on
      // every chart rebuild.
      if (!newSize.equals(_lastChartSize)) {
          _lastChartSize = new Dimension(newSize.width, newSize.height);
          UiUtil.runOnUIThread(new Runnable() {
            @Override public void run() {
              PortfolioPanel.this.validate();
            }
          });
          
      }
  } // setChartPanelProperties

  @Override
  public boolean showOnlineTxns() {
    return invstPanel.showOnlineTxns();
  }

  @Override
  public Account getAccount() {
    return account;
  }

  @Override
  public synchronized void setAccount(Account a) {
    account = a;
  }

  @Override
  public void activate() {
    active = true;
    rebuildPortfolioInfo();

    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
    book.addAccountListener(this);
  }

  @Override
  public void updateSearch(String par) { }
    
  @Override
  public boolean goingAway() {
    return true;
  }

  @Override
  public void goneAway() {
    active = false;
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    book.removeAccountListener(this);
  }

  /**
   * Only changes to accounts under this one cause a rebuild.
   */
  public void accountModified(Account acct) {
    if(!active) {
      return;
    }
    if (!account.isAncestorOf(acct)) {
      return;
    }
    rebuildPortfolioInfo();
  }

  public void accountBalanceChanged(Account acct) {
    if(!active) {
      return;
    }
    if (!account.isAncestorOf(acct)) {
      return;
    }
    rebuildPortfolioInfo();
  }

  public void accountDeleted(Account parent, Account acct) {
    // Only a deleted account under this one matters, judged with isDescendantOf against the
    // panel's account.
    if(!active) {
      return;
    }
    // if the deleted account is a descendant of this account it is removed
    if (!acct.isDescendantOf(account)) {
      return;
    }
    rebuildPortfolioInfo();
  }

  public void accountAdded(Account parent, Account acct) {
    // Rebuilds only when the new account's parent is under this account and the new account itself
    // is under it as well.
    if(!active) {
      return;
    }
    // if a new account is created under this account or one of it's sub
    // accounts
    if (!account.isAncestorOf(parent)) {
      return;
    }

    if (!acct.isDescendantOf(account)) {
      return;
    }
    rebuildPortfolioInfo();
  }

  public void createNewTransaction() {
    invstPanel.createNewTransaction();
  }

  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }

  public void transactionRemoved(AbstractTxn t) {
    // Transaction events cause a rebuild only while the book is recalculating balances.
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  public void transactionAdded(AbstractTxn t) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  public void transactionModified(AbstractTxn t) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  public void linkActivated(Object linkTargetObj, InputEvent evt) {
    // Jumps to the security only when the target is a SECURITY-type account under this account;
    // any other target, including a non-Account object, just beeps.
    if (linkTargetObj == null) {
      return;
    }
    if (linkTargetObj instanceof Account) {
      Account linkTarget = (Account)linkTargetObj;
      if (!linkTarget.isDescendantOf(account)
               || linkTarget.getAccountType() != Account.AccountType.SECURITY) {
        mdGUI.beep();
      } else {
        invstPanel.gotoSecurity(linkTarget);
      }
    } else {
        mdGUI.beep();
    }
  }

  // task for building the graph in a separate thread
  private class GenerateGraphTask extends FutureTask<JFreeChart> {

      /**
       * done() is called by FutureTask when the task completes normally, fails or is cancelled, so
       * the building flag is always cleared. The chart installed on the UI thread is whatever
       * _allocationGraph holds, and it keeps its previous value if createChart threw.
       */
      public GenerateGraphTask() {
          super(new Callable<JFreeChart>() {
              public JFreeChart call() throws Exception {
                  return createChart();
              }
          });
      }

      protected void done() {
          _buildingGraph.set(false);
          UiUtil.runOnUIThread(new Runnable() {
              @Override
              public void run() {
                  buildAllocationGraph();
              }
          });
     }

  }
  
  /**
   * For pie sections built by GraphSet, the tooltip is HTML: the section name in bold, then each
   * non-null detail on its own line. Other keys fall back to JFreeChart's standard tooltip.
   */
  private static class AllocationChartToolTipGenerator extends StandardPieToolTipGenerator {

      @Override
      public String generateToolTip(PieDataset dataset, Comparable key) {

          if (key instanceof GraphSet.PieGraphSection) {
              GraphSet.PieGraphSection item = (GraphSet.PieGraphSection) key;
              StringBuffer sb = new StringBuffer("<html><b>");

              sb.append(item.toString());
              sb.append("</b><br>");

              String[] details = item.getDetails();
              for (String detail : details) {
                  if (detail == null) {
                      continue;
                  }
                  sb.append(detail);
                  sb.append("<br>");
              }
              sb.append("</html>");
              return sb.toString();
          }

          return super.generateToolTip(dataset, key);
      }

  }
}
