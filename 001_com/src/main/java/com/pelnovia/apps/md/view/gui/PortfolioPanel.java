/*
 * Shows an investment account's holdings as a table, one row per security with a nonzero balance,
 * giving price, shares, cost basis, cost per share, gain percent, unrealized gain and value. Below
 * the rows come totals, and below the table sits an asset allocation pie chart. Book, currency and
 * preference events call rebuildPortfolioInfo, which hands the request to a CollapsibleRefresher
 * that runs reallyRefresh. That method rebuilds the rows with "..." placeholders for the cost
 * columns, then starts a separate thread that computes cost basis and writes the results back on
 * the Swing thread. The chart is built on a one-thread executor and installed on the UI thread.
 * The active flag, set in activate and cleared in goneAway, gates both the table rebuild and the
 * chart build.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.awt.graph.ColorEnumerator;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.general.PieDataset;

import static com.pelnovia.apps.md.view.gui.ViewUtilsKt.makePopupLink;
import static com.pelnovia.apps.md.view.gui.ViewUtilsKt.makePopupUnderlineLabel;

public class PortfolioPanel
  extends AccountDetailPanel
  implements TransactionListener, AccountListener, PreferencesListener, CurrencyListener, JLinkListener, ContextPopupable {

  /**
   * Cell borders: the first and last cells of a row get 6 pixels of horizontal padding so the
   * shaded stripe has margins at both ends; middle cells get vertical padding only.
   */
  public static final Border leftBorder = new EmptyBorder(3, 6, 3, 0);
  public static final Border midBorder = new EmptyBorder(3, 0, 3, 0);
  public static final Border rightBorder = new EmptyBorder(3, 0, 3, 6);

  private InvestAccountDetailPanel invstPanel;
  private Account account;
  private JPanel infoPanel;
  /**
   * The chart panel is created once, by the constructor's call to buildAllocationGraph, and later
   * calls only swap its chart.
   */
  private ChartPanel _allocationGraphPanel = null;
  /**
   * Written by createChart on the executor thread and read by buildAllocationGraph on the UI
   * thread; null means there is no allocation data and the panel stays hidden.
   */
  private JFreeChart _allocationGraph = null;
  private final PieToolTipGenerator _allocationToolTipGenerator;
  /**
   * The last preferred size given to the chart panel, so that setChartPanelProperties calls
   * validate only when the size changes.
   */
  private Dimension _lastChartSize = null;
  /**
   * Set when a chart build is submitted and cleared in GenerateGraphTask.done; requests made while
   * it is set are dropped, not queued.
   */
  private AtomicBoolean _buildingGraph = new AtomicBoolean(false);
  private Map<TextAttribute, Object> headerFontInfo;
  /**
   * One thread, so chart builds run one after another; goneAway shuts it down and activate creates
   * a new one.
   */
  private ExecutorService _executor = Executors.newFixedThreadPool(1);
  private boolean active = false;


  /**
   * Lays out infoPanel on row 0 and the chart on row 1, which takes all extra space, inside a
   * scroll pane that scrolls only vertically. Because active is still false here, the refresh that
   * preferencesUpdated requests at the end returns without building anything.
   */
  public PortfolioPanel(AccountPanel panel,
                        InvestAccountDetailPanel invstPanel)
  {
    super(panel);
    this.invstPanel = invstPanel;
    _allocationToolTipGenerator = new AllocationChartToolTipGenerator();
    headerFontInfo = new HashMap<>();
    headerFontInfo.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    infoPanel = new JPanel(new GridBagLayout());

    // _allocationGraph is still null at this point, so the chart panel starts out hidden.
    _allocationGraphPanel = buildAllocationGraph();
    JPanel p = new JPanel(new GridBagLayout());
    p.add(infoPanel, GridC.getc(0,0).fillboth().insets(16,16,0,16));
    p.add(_allocationGraphPanel, GridC.getc(0,1).wxy(1.0f, 1.0f).fillboth().insets(0,16,16,16));

    setLayout(new GridBagLayout());
    JScrollPane sp = new JScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.getVerticalScrollBar().setUnitIncrement(10);
    sp.setBorder(BorderFactory.createEmptyBorder());
    add(sp, GridC.getc(0,0).wxy(1.0f,1.0f).fillboth());

    preferencesUpdated();
  }

  /**
   * A currency table change can alter the rates used for the price and value columns, so the table
   * is rebuilt.
   */
  @Override
  public void currencyTableModified(CurrencyTable currTable) {
    rebuildPortfolioInfo();
  }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated();
    setOpaque(true);
    setBackground(mdGUI.getColors().homePageBG);
    infoPanel.setOpaque(true);
    infoPanel.setBackground(mdGUI.getColors().homePageBG);
    rebuildPortfolioInfo();
  }

  private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
    @Override
    public void run() {
      reallyRefresh();
    }
  });

  /**
   * While the GUI suspends refreshes, the request is dropped rather than deferred; a later event
   * or call must ask again.
   */
  void rebuildPortfolioInfo() {
    if(mdGUI.getSuspendRefreshes()) {
      return;
    }
    refresher.enqueueRefresh();
  }


  /**
   * Rebuilds every row of infoPanel from the current account and then schedules the pie chart.
   */
  private void reallyRefresh() {
    // This return comes before the try, so an inactive panel also skips rebuildDistGraph.
    if(!active) {
      return;
    }
    try {
      // A return here still passes through the finally block, so a chart build is requested even
      // when no table is built.
      if(account==null) return;
      char dec = prefs.getDecimalChar();
      // The whole table is rebuilt on each refresh; the old labels are discarded.
      infoPanel.removeAll();
      int x = 0;
      int y = 0;
      infoPanel.add(new JLabel(StringUtilsKt.getLabelify(mdGUI.getStrings().sec_portfolio_for)+account.getAccountName()),
        GridC.getc(x, y++).colspan(7).center().bottomInset(24));
      // A throwaway label supplies the default label font, from which the bold header font is
      // derived.
      JLabel tmpLabel = new JLabel(" ");
      Font headerFont = tmpLabel.getFont().deriveFont(headerFontInfo);

      // Header columns 0 to 7: name, price, shares, cost basis, cost per share, gain percent,
      // unrealized gains, value. The data rows below must place their labels in the same order.
      tmpLabel = new JLabel(mdGUI.getStr("sec_name"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x, y).wx(1.0f).bottomInset(10));
      tmpLabel = new JLabel(mdGUI.getStr("sec_price"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 1, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_num_shares"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 2, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("cost_basis"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 3, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("cost_per_share"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 4, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_gain_loss_pcnt"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 5, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStrings().invst_unrealised_gains);
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 6, y).center().insets(0,8,10,8));
      tmpLabel = new JLabel(mdGUI.getStr("sec_value"));
      tmpLabel.setFont(headerFont);
      infoPanel.add(tmpLabel, GridC.getc(x + 7, y).center().insets(0,8,10,8));
      y++;

      // Every value and total in the table is expressed in the parent account's currency.
      CurrencyType curr = account.getCurrencyType();
      long portfolioValue = 0;
      ArrayList<AsyncCostBasisInfo> asyncInfo = new ArrayList<>();

      ArrayList<Account> sortedSecAccounts = new ArrayList<>(account.getSubAccounts());
      sortedSecAccounts.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);
      for (Account secAcct : sortedSecAccounts) {
        // Zero-balance securities get no row and add nothing to the value or cost totals.
        if (secAcct.getBalance() == 0L) {
          continue;
        }
        CurrencyType secCurr = secAcct.getCurrencyType();
        // Builds the link text as the trimmed name, then " (TICKER)" when a ticker is set, then a
        // trailing space.
        StringBuilder secLabel = new StringBuilder(secCurr.getName().trim());
        String ticker = secCurr.getTickerSymbol();
        if (!StringUtils.isEmpty(ticker)) {
          secLabel.append(" (").append(ticker.trim()).append(")");
        }
        secLabel.append(" ");
        JLinkLabel acctNameLabel = makePopupLink(mdGUI, secLabel.toString(), secAcct, this, JLabel.LEFT);
        // The share count is the security account's balance, formatted in the security's own
        // currency.
        long shares = secAcct.getBalance();
        String bal = secCurr.formatSemiFancy(shares, dec);
        // Market value: the share balance converted into the parent currency; it is summed into
        // portfolioValue for the totals.
        long val = CurrencyUtil.convertValue(secAcct.getBalance(),
          secAcct.getCurrencyType(),
          account.getCurrencyType());
        portfolioValue += val;
        String valStr = curr.formatSemiFancy(val, dec);

        // Price is the user rate between the security and the parent currency, shown with the
        // security's own price decimal places.
        String price = StringUtils.formatRate(CurrencyUtil.getUserRate(secCurr, curr),
          dec,
          secCurr.getPriceDisplayDecimalPlaces(), false);
        JLinkLabel acctPriceLabel = makePopupLink(mdGUI, price+"  ", secAcct, this, JLabel.RIGHT);
        JLinkLabel acctBalLabel = makePopupLink(mdGUI, bal+"  ", secAcct, this, JLabel.RIGHT);
        // The four cost-derived cells start as "..." and are filled in by
        // AsyncCostBasisInfo.updateUI once the background thread has finished.
        JLinkLabel acctCostLabel = makePopupLink(mdGUI, "...  ", secAcct, this, JLabel.RIGHT);
        JLinkLabel acctGainLabel = makePopupLink(mdGUI, "...  ", secAcct, this, JLabel.RIGHT);
        JLinkLabel acctURGValLabel = makePopupLink(mdGUI, "... ", secAcct, this, JLabel.RIGHT);
        JLinkLabel acctValLabel = makePopupLink(mdGUI, valStr, secAcct, this, JLabel.RIGHT);
        JLinkLabel acctCostPSLabel = makePopupLink(mdGUI, "...  ", secAcct, this, JLabel.RIGHT);
        // Keeps this row's cost labels and value so the background thread can fill the row in
        // later.
        asyncInfo.add(new AsyncCostBasisInfo(account, secAcct, val, acctCostLabel, acctGainLabel, acctCostPSLabel, acctURGValLabel));
        // Rows are striped: the title uses y=0 and the header y=1, so the first security row (y=2)
        // is shaded, the second is not, and so on.
        if (y % 2 == 0) {
          MDColors colors = mdGUI.getColors();
          acctNameLabel.setOpaque(true);
          acctNameLabel.setBackground(colors.homepageSectionBG);
          acctPriceLabel.setOpaque(true);
          acctPriceLabel.setBackground(colors.homepageSectionBG);
          acctBalLabel.setOpaque(true);
          acctBalLabel.setBackground(colors.homepageSectionBG);
          acctCostLabel.setOpaque(true);
          acctCostLabel.setBackground(colors.homepageSectionBG);
          acctCostPSLabel.setOpaque(true);
          acctCostPSLabel.setBackground(colors.homepageSectionBG);
          acctGainLabel.setOpaque(true);
          acctGainLabel.setBackground(colors.homepageSectionBG);
          acctValLabel.setOpaque(true);
          acctValLabel.setBackground(colors.homepageSectionBG);
          acctURGValLabel.setOpaque(true);
          acctURGValLabel.setBackground(colors.homepageSectionBG);
        }
        acctNameLabel.setDrawUnderline(false);
        acctPriceLabel.setDrawUnderline(false);
        acctBalLabel.setDrawUnderline(false);
        acctCostLabel.setDrawUnderline(false);
        acctCostPSLabel.setDrawUnderline(false);
        acctGainLabel.setDrawUnderline(false);
        acctValLabel.setDrawUnderline(false);
        acctURGValLabel.setDrawUnderline(false);

        acctNameLabel.setBorder(leftBorder);
        acctPriceLabel.setBorder(midBorder);
        acctBalLabel.setBorder(midBorder);
        acctCostLabel.setBorder(midBorder);
        acctCostPSLabel.setBorder(midBorder);
        acctGainLabel.setBorder(midBorder);
        acctURGValLabel.setBorder(midBorder);
        acctValLabel.setBorder(rightBorder);

        infoPanel.add(acctNameLabel,
          GridC.getc(x, y).fillx());
        infoPanel.add(acctPriceLabel,
          GridC.getc(x + 1, y).fillx());
        infoPanel.add(acctBalLabel,
          GridC.getc(x + 2, y).fillx());
        infoPanel.add(acctCostLabel,
          GridC.getc(x + 3, y).fillx());
        infoPanel.add(acctCostPSLabel,
          GridC.getc(x + 4, y).fillx());
        infoPanel.add(acctGainLabel,
          GridC.getc(x + 5, y).fillx());
        infoPanel.add(acctURGValLabel,
          GridC.getc(x + 6, y).fillx());
        infoPanel.add(acctValLabel,
          GridC.getc(x + 7, y++).fillx());
      }

      // Total rows: the label spans from column 0, and the figure sits in value column 7.
      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_port_val")),
        GridC.getc(x, y).colspan(7).east().insets(20,0,0,0));
      infoPanel.add(makePopupUnderlineLabel(mdGUI, curr.formatSemiFancy(portfolioValue, dec), JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(20,0,0,0));

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("cost_basis")),
        GridC.getc(x, y).colspan(7).east().insets(10,0,0,0));
      JLabel totCostLabel;
      // The total cost basis, gain and unrealized gain figures also start as "..." and are set by
      // AsyncCostCalculator.
      infoPanel.add(totCostLabel = makePopupUnderlineLabel(mdGUI, "...", JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(10,0,0,0));

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_unrealised_gains")),
        GridC.getc(x, y).colspan(7).east().insets(10,0,0,0));
      JLabel totURGLabel;
      infoPanel.add(totURGLabel = makePopupUnderlineLabel(mdGUI, "...", JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(10,0,0,0));

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("sec_gain_loss_pcnt")),
        GridC.getc(x, y).colspan(7).east().insets(10,0,0,0));
      JLabel totGainLabel;
      infoPanel.add(totGainLabel = makePopupUnderlineLabel(mdGUI, "...", JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(10,0,0,0));

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_cash_balance")),
        GridC.getc(x, y).colspan(7).east().insets(10,0,0,0));
      // Cash is the parent account's own balance; the total row uses the recursive balance, which
      // also counts its sub-accounts.
      infoPanel.add(makePopupUnderlineLabel(mdGUI, curr.formatSemiFancy(account.getBalance(), dec), JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(10,0,0,0));

      infoPanel.add(new JUnderlineLabel(mdGUI.getStr("total")),
        GridC.getc(x, y).colspan(7).east().insets(10, 0, 20, 0));
      infoPanel.add(makePopupUnderlineLabel(mdGUI, curr.formatSemiFancy(account.getRecursiveBalance(), dec), JLabel.RIGHT),
        GridC.getc(x + 7, y++).fillx().insets(10, 0, 20, 0));

      infoPanel.validate();
      // A new thread per refresh. It keeps references to this build's labels, so a thread from an
      // earlier refresh writes only to labels that have since been removed from the table.
      new Thread(new AsyncCostCalculator(asyncInfo, portfolioValue, totCostLabel, totGainLabel, totURGLabel)).start();
    }
    finally {
      // The chart request sits in finally so that an exception while building the rows still
      // schedules the chart.
      rebuildDistGraph();
    }
  }

  @Override
  public void doubleClicked(@NotNull Component source, @NotNull Point atPoint) {
  }

  @Override
  @Nullable
  public List<Object> getContextMenuTargets(@NotNull Component source, @NotNull Point atPoint) {
    // A context menu offers the trimmed text of the clicked label or text component, and nothing
    // when that text is blank or the source is any other kind of component.
    if(source instanceof JLabel jlabel) {
      String text = jlabel.getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }
    if(source instanceof JTextComponent textComp) {
      String text = textComp.getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }
    return null;
  }

  /**
   * Holds one security row's inputs and labels. calculateCost runs on the background thread and
   * fills in the four strings; updateUI, run later on the Swing thread, copies them into the
   * labels.
   */
  class AsyncCostBasisInfo {
    Account account;
    Account secAcct;
    long val;
    String costStr;
    String costPSStr;
    String gainStr;
    String urgStr;
    JLabel acctCostLabel;
    JLabel acctGainLabel;
    JLabel acctCostPSLabel;
    JLabel acctURGValLabel;

    boolean validCost;

    AsyncCostBasisInfo(Account account, Account secAccount, long val, JLabel acctCostLabel, JLabel acctGainLabel, JLabel acctCostPSLabel,
                       JLabel acctURGValLabel) {
      this.account = account;
      this.secAcct = secAccount;
      this.val = val;
      this.validCost = true;
      this.acctCostLabel = acctCostLabel;
      this.acctGainLabel = acctGainLabel;
      this.acctCostPSLabel = acctCostPSLabel;
      this.acctURGValLabel = acctURGValLabel;
    }

    /**
     * Computes one row's figures and returns the raw cost. Example: cost 1,500.00, 10 shares and
     * value 1,800.00 give 150.00 per share, a gain of (1800-1500)/1500 = 20%, and an unrealized
     * gain of 300.00. When the cost basis is invalid, the cost cell shows the invalid marker in
     * angle brackets and the unrealized cell shows "?", but the gain percent is still computed
     * from the returned cost.
     */
    long calculateCost() {
      CurrencyType curr = account.getCurrencyType();
      long shares = secAcct.getBalance();
      long cost = InvestUtil.getCostBasis(secAcct);
      char dec = prefs.getDecimalChar();
      validCost = InvestUtil.isCostBasisValid(secAcct);
      costStr = validCost ? curr.formatSemiFancy(cost, dec) : String.format("<%s>", mdGUI.getStrings().cost_basis_invalid);
      // Cost is read in the parent currency and shares in the security currency; the ratio is
      // converted back to a long in the parent currency. Zero shares give 0 rather than a division
      // by zero.
      long costPS = (shares == 0) ? 0 : curr.getLongValue(curr.getDoubleValue(cost) / secAcct.getCurrencyType().getDoubleValue(shares));
      costPSStr = curr.formatSemiFancy(costPS, dec);
      // A zero cost leaves the gain blank; otherwise the float cast makes the division fractional
      // instead of a long division.
      gainStr = (cost == 0) ? " " : StringUtils.formatPercentage((val - cost) / (float) cost, dec);
      urgStr = validCost ? curr.formatSemiFancy(val - cost, dec) : " ? ";
      return cost;
    }

    /**
     * Must follow calculateCost; before it, the strings are null and the labels would read "null".
     */
    void updateUI() {
      acctCostLabel.setText(costStr+"  ");
      acctGainLabel.setText(gainStr+"  ");
      acctCostPSLabel.setText(costPSStr+"  ");
      acctURGValLabel.setText(urgStr+"  ");
    }
  }

  /**
   * Runs calculateCost for every row in order, adds up the costs and marks the totals invalid if
   * any row's cost basis is invalid, then pushes every label update in a single invokeLater.
   */
  private class AsyncCostCalculator implements Runnable {

    private JLabel totalCostLabel, totalGainLabel, totURGLabel;
    private List<AsyncCostBasisInfo> securitiesInfo;
    private long totalCost = 0, portfolioValue;
    private boolean validCost = true;

    AsyncCostCalculator(List<AsyncCostBasisInfo> securitiesInfo, long portfolioValue, JLabel totalCostLabel, JLabel totalGainLabel, JLabel totURGLabel) {
      this.securitiesInfo = securitiesInfo;
      this.portfolioValue = portfolioValue;
      this.totalCostLabel = totalCostLabel;
      this.totalGainLabel = totalGainLabel;
      this.totURGLabel = totURGLabel;
    }

    public void run() {
      long startTime = System.currentTimeMillis();
      for (AsyncCostBasisInfo i : securitiesInfo) {
        totalCost += i.calculateCost();
        if(!i.validCost) {
          validCost = false;
        }
      }
      // Reports the elapsed time on standard error, with a note when some costs were invalid.
      System.err.println("calculated portfolio cost basis in "+ ((System.currentTimeMillis()-startTime)/1000.0)+" seconds"+(validCost ? "" : " (note: some costs are invalid)"));
      SwingUtilities.invokeLater(
        () -> {
          for(AsyncCostBasisInfo i : securitiesInfo) {
            i.updateUI();
          }
          char dec = prefs.getDecimalChar();
          // Example: a portfolio value of 10,000 and a total cost of 8,000 give an unrealized gain
          // of 2,000 and a gain of 2000/8000 = 25%. A zero total cost leaves the gain blank; an
          // invalid cost shows "?" for the unrealized gain; an exact zero shows a blank.
          long urg = portfolioValue - totalCost;
          totalCostLabel.setText(account.getCurrencyType().formatSemiFancy(totalCost, dec));
          totalGainLabel.setText(totalCost == 0 ? " " : StringUtils.formatPercentage(urg / (float) totalCost, dec));
          totURGLabel.setText(!validCost ? " ? " : (urg == 0) ? " " : account.getCurrencyType().formatSemiFancy(urg, dec));
        }
      );
    }
  }

  /**
   * Creates the chart panel on the first call and only swaps in the current chart on later calls.
   * The panel is visible exactly when a chart exists, and validate runs only when the visibility
   * flips. After the first call it runs on the UI thread from GenerateGraphTask.done.
   */
  private ChartPanel buildAllocationGraph() {
    if (_allocationGraphPanel == null) {
      _allocationGraphPanel = new ChartPanel(_allocationGraph, false);
      _allocationGraphPanel.setMaximumDrawWidth(2048);
      _allocationGraphPanel.setMaximumDrawHeight(1536);
      _allocationGraphPanel.setMinimumDrawWidth(32);
      _allocationGraphPanel.setMinimumDrawHeight(32);
    }
    else {
      _allocationGraphPanel.setChart(_allocationGraph);
    }
    boolean visibleChanged;
    if (_allocationGraph == null) {
      visibleChanged = _allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(false);
    }
    else {
      visibleChanged = !_allocationGraphPanel.isVisible();
      _allocationGraphPanel.setVisible(true);
    }
    setChartPanelProperties();
    if (visibleChanged) {
      validate();
    }
    return _allocationGraphPanel;
  }

  /**
   * Schedules createChart on the executor unless the panel is inactive or a build is already
   * pending.
   */
  private void rebuildDistGraph() {
    if(!active) {
      return;
    }
    if (_buildingGraph.get()) {
      // only one allocation graph build runs at a time
      return;
    }
    _buildingGraph.set(true);
    _executor.submit(new GenerateGraphTask());
  }

  /**
   * A FutureTask whose work is createChart. FutureTask calls done() on any completion, including
   * an exception or cancellation, so the busy flag is always cleared; it is cleared before the UI
   * update so a new request can start at once.
   */
  private class GenerateGraphTask extends FutureTask<JFreeChart> {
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
        public void run() {
          buildAllocationGraph();
        }
      });
    }
  }

  /**
   * Builds the allocation pie for this account alone, as of today's date, and stores it in
   * _allocationGraph as well as returning it. A null dataset leaves the chart null, which hides
   * the panel.
   */
  private JFreeChart createChart() {
    List<Account> accountSet = new ArrayList<>();
    accountSet.add(account);
    final char decimal = prefs.getDecimalChar();
    final int asofDate = DateUtil.getStrippedDateInt();
    final CustomDateFormat dateFormat = prefs.getShortDateFormatter();
    final String dateText = dateFormat.format(asofDate);
    final PieDataset pieData = AssetAllocationGraph.getPieData(mdGUI.getResources(), book, account.getCurrencyType(), decimal, accountSet,
      asofDate, dateText, true, false);
    if (pieData == null) {
      _allocationGraph = null;
    }
    else {
      Font titleFont = mdGUI.getFonts().detailTitle;
      String title = mdGUI.strings().graph_asset_alloc;
      // No title in the chart itself and no legend; tooltips and URLs are on. The title is added
      // separately so it can use the detail title font and the theme's text color.
      _allocationGraph = ChartFactory.createPieChart(null, pieData, false, true, true);
      TextTitle graphTitle = new TextTitle(title, titleFont);
      graphTitle.setPaint(mdGUI.getColors().defaultTextForeground);
      _allocationGraph.setTitle(graphTitle);

      _allocationGraph.setPadding(new RectangleInsets(0, 0, 0, 0));
      _allocationGraph.setBorderVisible(false);
      _allocationGraph.setBackgroundPaint(null);
      _allocationGraph.setBackgroundImageAlpha(0);

      PiePlot plot = (PiePlot) _allocationGraph.getPlot();
      // The first slice starts at 135 degrees.
      plot.setStartAngle(135);
      plot.setInsets(new RectangleInsets(0, 0, 0, 0));

      plot.setToolTipGenerator(_allocationToolTipGenerator);
      // Each slice label shows the section key followed by its percentage in parentheses.
      plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
      plot.setInteriorGap(0.05);
      plot.setOutlineStroke(null);
      plot.setShadowPaint(null);
      plot.setBackgroundImageAlpha(0.0f);
      plot.setBackgroundPaint(null);
      plot.setOutlineVisible(false);
      plot.setLabelLinkPaint(mdGUI.getColors().defaultTextForeground);
      plot.setLabelLinkStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

      // get the colors for the entries
      ColorEnumerator colors = new ColorEnumerator();
      // A new ColorEnumerator per build, assigned in dataset order, so the same data gets the same
      // colors on every rebuild.
      for (int i = 0; i < pieData.getItemCount(); ++i) {
        Comparable c = pieData.getKey(i);
        plot.setSectionPaint(c, colors.nextColor());
      }
    }
    return _allocationGraph;
  }


  /**
   * Applies the panel settings and sizing once a chart with a plot exists. Tooltips appear at once
   * and are never dismissed. Height is the panel height minus the table height minus 32; below 180
   * it becomes 300. Example: 600 - 400 - 32 = 168, which becomes 300, while 800 - 400 - 32 = 368
   * is kept. The preferred width is fixed at 300.
   */
  void setChartPanelProperties() {
    if (_allocationGraphPanel == null || _allocationGraphPanel.getChart() == null || _allocationGraphPanel.getChart().getPlot() == null) {
      return;
    }

    _allocationGraphPanel.setInitialDelay(0);
    _allocationGraphPanel.setReshowDelay(0);
    _allocationGraphPanel.setDismissDelay(Integer.MAX_VALUE);

    _allocationGraphPanel.setMouseZoomable(true);
    _allocationGraphPanel.setBackground(mdGUI.getColors().defaultBackground);
    _allocationGraphPanel.setMaximumDrawWidth(2048);
    _allocationGraphPanel.setMaximumDrawHeight(1536);
    _allocationGraphPanel.setMinimumDrawWidth(32);
    _allocationGraphPanel.setMinimumDrawHeight(32);
    _allocationGraphPanel.setBorder(null);
    _allocationGraphPanel.setBackground(mdGUI.getColors().defaultBackground);


    int minHeight = 180;
    Dimension mainSize = getSize();
    Dimension infoSize = infoPanel.getSize();

    int width = infoSize.width;
    int height = mainSize.height - infoSize.height - 32; // padding
    if(height < minHeight) {
      height = 300;
    }

    Dimension newSize = new Dimension(300, height);
    _allocationGraphPanel.setPreferredSize(newSize);

    // revalidate only when the chart size actually changes
    if (!newSize.equals(_lastChartSize)) {
      _lastChartSize = new Dimension(newSize.width, newSize.height);
      // The validate is run on the UI thread because this method can be reached off it.
      UiUtil.runOnUIThread(new Runnable() {
        public void run() {
          validate();
        }
      });
    }
  }

  public boolean showOnlineTxns() {
    return invstPanel.showOnlineTxns();
  }

  /**
   * This view has no transaction register.
   */
  public TxnRegister getRegister() {
    return null;
  }

  public Account getAccount() {
    return account;
  }

  /**
   * Only stores the account; a refresh must be requested separately, for example through activate.
   */
  public synchronized void setAccount(Account newAccount) {
    account = newAccount;
  }

  /**
   * active is set before the refresh request, because reallyRefresh and rebuildDistGraph both
   * return early while it is false. Listeners are registered after it, so events arrive only while
   * the panel is active.
   */
  public void activate() {
    if (_executor.isShutdown()) {
      _executor = Executors.newFixedThreadPool(1);
    }
    active = true;
    rebuildPortfolioInfo();
    book.getTransactionSet().addTransactionListener(this);
    book.getCurrencies().addCurrencyListener(this);
    book.addAccountListener(this);
  }

  public void updateSearch(String search) {
  }

  public boolean goingAway() {
    return true;
  }

  /**
   * active is cleared first so that refreshes already queued return at once. shutdown lets an
   * already submitted chart build finish, but new submissions are refused until activate creates a
   * new executor.
   */
  public void goneAway() {
    active = false;
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    book.removeAccountListener(this);
    cleanUp();
    _executor.shutdown();
  }

  /**
   * Rebuilds only for accounts that account.isAncestorOf accepts, which keeps changes elsewhere in
   * the book from redrawing this panel.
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

  /**
   * A deleted account is tested with isDescendantOf, relative to this panel's account.
   */
  public void accountDeleted(Account par, Account acct) {
    if(!active) {
      return;
    }
    if (acct.isDescendantOf(account)) {
      rebuildPortfolioInfo();
    }
  }

  /**
   * Both the parent and the new account must fall under this account before the table is rebuilt.
   */
  public void accountAdded(Account par, Account acct) {
    if(!active) {
      return;
    }
    if (!account.isAncestorOf(par)) {
      return;
    }
    if (acct.isDescendantOf(account)) {
      rebuildPortfolioInfo();
    }
  }

  public void createNewTransaction() {
    invstPanel.createNewTransaction();
  }

  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }

  public void reconcileAccount() {
  }

  public void printRegister() {
  }

  /**
   * Transaction events rebuild only when the book is recalculating balances.
   */
  public void transactionRemoved(AbstractTxn tx) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  public void transactionAdded(AbstractTxn txn) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  public void transactionModified(AbstractTxn txn) {
    if (book.getRecalcBalances()) {
      rebuildPortfolioInfo();
    }
  }

  /**
   * Each row's link carries its security account, so a click on a security under this account
   * opens it in the investment panel; any other target beeps.
   */
  public void linkActivated(Object linkTargetObj, InputEvent evt) {
    if(linkTargetObj == null) {
      return;
    }
    if(linkTargetObj instanceof Account linkTarget) {
      if(linkTarget.isDescendantOf(account) && linkTarget.getAccountType() == Account.AccountType.SECURITY) {
        invstPanel.gotoSecurity(linkTarget);
      } else {
        mdGUI.beep();
      }
    } else {
      mdGUI.beep();
    }
  }

  /**
   * For allocation sections, the tooltip is HTML with the section name in bold and then each
   * non-null detail on its own line; any other key gets the standard pie tooltip.
   */
  private static class AllocationChartToolTipGenerator extends StandardPieToolTipGenerator {
    public AllocationChartToolTipGenerator() {
    }

    public String generateToolTip(PieDataset dataset, Comparable key) {
      if (key instanceof GraphSet.PieGraphSection) {
        GraphSet.PieGraphSection item = (GraphSet.PieGraphSection) key;
        StringBuffer sb = new StringBuffer("<html><b>");
        sb.append(item.toString()).append("</b><br>");
        String[] details = item.getDetails();
        for (String detail : details) {
          if(detail != null) {
            sb.append(detail).append("<br>");
          }
        }
        sb.append("</html>");
        return sb.toString();
      }
      return super.generateToolTip(dataset, key);
    }
  }
}
