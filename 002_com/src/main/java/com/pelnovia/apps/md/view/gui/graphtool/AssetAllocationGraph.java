/*
 * Builds an asset allocation pie chart: the balances of chosen bank, asset and investment accounts
 * as of one date are converted into one currency and grouped by account type, or for securities by
 * security type and subtype. The instance side owns a Swing settings panel whose date field,
 * currency combo, account selector and two checkboxes are created by getConfigPanel and then read
 * by generate or filled by setParameters. generate records those choices in a SyncRecord and hands
 * them to a static pipeline: buildTypeBalances calls accumulateAccount for each account,
 * generateGraphSections turns the groups into percentages, and generateGraph fills a GraphSet with
 * slices, a subtitle and an optional custom legend.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.AssetTypeGroup;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.data.general.PieDataset;

/**
 * Asset Allocation Graph
 */
public class AssetAllocationGraph extends GraphGenerator
{

  /**
   * Joins a security type label and its subtype in a section key, giving "type : subtype".
   */
  public static final String SUBTYPE_DELIM = " : ";
  /**
   * Pill-shaped legend marker, 16 wide and 32 tall and centred on the origin, whose 16-unit arcs
   * fully round both ends; it replaces each copied legend item's shape.
   */
  private static final Shape LEGEND_ITEM_BOX = new RoundRectangle2D.Double(-8, -16, 16, 32, 16, 16);
  /**
   * Stays null until getConfigPanel builds the controls; every method that reads it relies on that
   * having happened.
   */
  private JDateField _asofField = null;
  private JComboBox _currencyChoice;
  private AccountSelectList _accountList;
  private JCheckBox _show3dBox;
  /**
   * Created hidden and not placed on the panel, so its state comes only from the "show_legend"
   * parameter.
   */
  private JCheckBox _showLegendBox;

  public String getName()
  {
    return mdGUI.getStr("graph_asset_alloc");
  }

  public void setParameters(SyncRecord params)
  {
    // getConfigPanel must run before any field access, and on a reset it builds fresh controls for
    // the values set below.
    boolean isReset = checkForResetSignal(params);
    getConfigPanel(isReset);
    // The returned record may differ from the one passed in, so params is reassigned before any
    // value is read.
    params = checkForDefaultSettings(params, isReset);

    // set the date
    String to_date = params.getString("as_of", "today");
    // The literal "today" keeps a saved setting tracking the current date, matching what generate
    // writes when the chosen date equals today.
    if ("today".equals(to_date)) {
      _asofField.setDateInt(Util.getStrippedDateInt());
    } else {
      _asofField.setDateInt(MDURLUtil.getDate(params, "as_of", _asofField.getDateInt()));
    }
    // set the currency selection
    if (params.containsKey("to_curr_id")) {
      CurrencyType ctDefault = (CurrencyType)_currencyChoice.getSelectedItem();
      String currIdString = params.getString("to_curr_id", ctDefault.getIDString());
      CurrencyType newCT = ctable.getCurrencyByIDString(currIdString);
      // An unknown currency ID yields null, and the combo then keeps its current selection.
      if (newCT != null) {
        _currencyChoice.setSelectedItem(newCT);
      }
    }

    // set the account selections
    if (params.containsKey("accounts")) {
      // Reads the same encoding that generate writes with GraphReportUtil.encodeAcctList.
      GraphReportUtil.selectIndices(book, params.getStr("accounts", ""), _accountList);
    }

    // Both checkboxes fall back to unchecked when the key is absent.
    _showLegendBox.setSelected(params.getBoolean("show_legend", false));
    _show3dBox.setSelected(params.getBoolean("show_3d", false));
  }

  /** Create and returns JPanel with the configuration controls */
  protected synchronized JPanel getConfigPanel(boolean isReset)
  {
    // Builds the controls once and rebuilds them only on reset; synchronized so two callers cannot
    // build them at the same time.
    if (isReset || _configPanel == null) {
      // Must leave _configPanel non-null, since every add below uses it.
      setupConfigPanel(isReset);

      UserPreferences prefs = this.mdGUI.getMain().getPreferences();
      _asofField = new JDateField(prefs.getShortDateFormatter());
      CurrencyModel cm = new CurrencyModel(this.book.getCurrencies(), CurrencyType.Type.CURRENCY);
      _currencyChoice = new JComboBox(cm);
      setupAccountSelector();
      // y is the grid row: date on row 0, the 3D box on row 1, currency on row 2 only with
      // multi-currency, then the account list on the last row.
      int y = 0;
      _configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI.getResources(), "report_asofdate")), GridC.getc(1, y).label());
      _configPanel.add(_asofField, GridC.getc(2, y++).field());
      _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
      _configPanel.add(_show3dBox, GridC.getc(2, y++).field());
      _showLegendBox = new JCheckBox(mdGUI.getStr("show_legend"), false);
      _showLegendBox.setVisible(false);
      // Without multi-currency the combo is still created and its default selection is still used
      // by generate.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        _configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI.getResources(), "currency")), GridC.getc(1, y).label());
        _configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
      }
      _configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI.getResources(), "graph_account")), GridC.getc(1, y).label());
      this._accountList.layoutComponentUI();

      // The account list takes all spare space (weights 1.0, filling both ways), so it grows with
      // the panel.
      _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0F, 1.0F).fillboth());

    }
    return this._configPanel;
  }

  public Object generate()
  {

    // Collects the current control values so they can be stored in the report spec and attached to
    // the result.
    SyncRecord params = new SyncRecord();
    loadSettingsFromPreferences();

    int asofReportDate = _asofField.getDateInt();

    GraphDataSet.resetColors();
    // A date equal to today is stored as "today" rather than a fixed date, so a reopened graph
    // follows the calendar.
    if (asofReportDate == Util.getStrippedDateInt()) {
      params.put("as_of", "today");
    } else {
      MDURLUtil.putDate(params, "as_of", asofReportDate);
    }
    //store the currency type to be reported in
    CurrencyType baseCurrency = (CurrencyType)_currencyChoice.getSelectedItem();
    params.put("to_curr_id", baseCurrency.getIDString());

    // gather the selected accounts
    List<Account> included_accts = this._accountList.getAccountFilter().buildIncludedAccountList(this.book);
    params.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    boolean showLegend = _showLegendBox.isSelected();
    params.put("show_legend", showLegend);
    boolean show3d = _show3dBox.isSelected();
    params.put("show_3d", show3d);

    GraphSet graphData = generateGraph(mdGUI.getResources(), this.book, baseCurrency, this._dec, included_accts, asofReportDate, _asofField.getText(), showLegend, show3d);

    // Null means no section had a positive balance or the total was zero.
    if (graphData == null) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(AwtUtil.getFrame(_configPanel), mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    }
    // Defaults are overwritten only when this graph is editing the default settings.
    if (_isDefaultSettings) {
      saveToDefaultSettings(params);
    }
    // The parameters go onto a memorized copy of the spec, which then replaces the current spec.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(params);
    setInfo(newInfo);

    graphData.setSettings(params);
    return graphData;
  }

  public void goneAway()
  {
    super.goneAway();
    this._accountList.cleanUp();
  }

  /**
   * Static entry for callers that need only the pie dataset; it runs the same pipeline and returns
   * null when there is nothing to graph.
   */
  public static PieDataset getPieData(Resources resources, AccountBook book, CurrencyType baseCurrency, char decimal, List<Account> included_accts, int asofReportDate, String dateStr, boolean showLegend, boolean show3d)
  {
    GraphSet graphData = generateGraph(resources, book, baseCurrency, decimal, included_accts, asofReportDate, dateStr, showLegend, show3d);

    if (graphData == null) {
      return null;
    }
    return graphData.getPieGraph();
  }
  
  private static GraphSet generateGraph(
          Resources resources, AccountBook book,
          CurrencyType baseCurrency, char decimal,
          List<Account> included_accts, int asofReportDate, String dateStr, boolean showLegend, boolean show3d)
  {
    GraphSet graphData = new GraphSet(resources.getString("graph_asset_alloc"));
    graphData.setShowKey(showLegend);

    List <AssetAllocPieGraphSection> sections = generateGraphSections(resources, book, baseCurrency, decimal, included_accts, asofReportDate);

    // An empty list means no group had a positive balance; the caller shows "nothing_to_graph".
    if (sections.isEmpty()) {
      return null;
    }
    // total adds each section's raw amount, so the subtitle total is the sum of the slices; every
    // slice gets a null link.
    long total = 0;
    for (AssetAllocPieGraphSection section : sections) {
      graphData.addPieSection(section._name, section._details, section._displayValue, section._uri, section._portion );
      total += section._sectionTotal;
    }
    // Subtitle is the as-of label and date, a blank line, then the total label and the formatted
    // total.
    StringBuilder buf = new StringBuilder(UiUtil.getLabelText(resources, "as_of"));
    buf.append(dateStr);
    buf.append("\n \n"); // gap between date and total
    buf.append(UiUtil.getLabelText(resources, "report_total"));
    buf.append(baseCurrency.formatFancy(total, decimal));
    graphData.setSubTitle(buf.toString());

    // A null copier leaves the chart's own legend in place; otherwise the legend is rebuilt with
    // multi-line labels.
    if (showLegend) {
      graphData.setLegendCopier(new AssetAllocationLegend(graphData));
    } else {
      graphData.setLegendCopier(null);
    }
    graphData.setShowIn3D(show3d);
    return graphData;
  }

  /**
   * Immutable data for one slice: its label key, detail lines, formatted value, link, raw amount
   * and percentage rounded to two places.
   */
  private static class AssetAllocPieGraphSection
  {
    final String _name;
    final String[] _details;
    final String _displayValue;
    final String _uri;
    final long _sectionTotal;
    final double _portion;
    AssetAllocPieGraphSection(String name, String details[], String displayValue, String uri, long sectionTotal, double portion)
    {
      _name = name;
      _details = details;
      _displayValue = displayValue;
      _uri = uri;
      _sectionTotal = sectionTotal;
      _portion = portion;
    }
  }

  /**
   * Only investment, asset and bank accounts can be picked; the filter and the full list each hold
   * a reference to the other.
   */
  private void setupAccountSelector()
  {
    // create and initialise account selector
    // allow only investment, asset and bank accounts
    AccountFilter filter = new AccountFilter("all_accounts");
    filter.addAllowedType(Account.AccountType.INVESTMENT);
    filter.addAllowedType(Account.AccountType.ASSET);
    filter.addAllowedType(Account.AccountType.BANK);
    FullAccountList fullList = new FullAccountList(
            this.book, filter, true);
    filter.setFullList(fullList);
    this._accountList = new AccountSelectList(mdGUI);
    this._accountList.setAccountFilter(filter);
  }


  private static List<AssetAllocPieGraphSection> generateGraphSections(Resources resources, AccountBook book, CurrencyType baseCurrency, char decimal, Collection<Account> included_accts, int asofReportDate)
  {
    // The map is a TreeMap, so the sections come out in sorted label order.
    Map<String, AssetTypeGroup> sectionMap = buildTypeBalances(resources, book, included_accts, baseCurrency, asofReportDate);
    // sum up the total balances
    long totalValue = 0;
    for (AssetTypeGroup sectionValue : sectionMap.values())
    {
      totalValue += sectionValue.getTotalBalance();
    }
    int sectionCount = sectionMap.size();
    // A zero total returns an empty list, which also keeps the percentage below from dividing by
    // zero.
    if ((totalValue == 0)||(sectionCount < 1))
    {
      return Collections.emptyList();
    }
    String valPrefix = UiUtil.getLabelText(resources, "sec_value");
    List<AssetAllocPieGraphSection> result  = new ArrayList<AssetAllocPieGraphSection>(sectionCount);
    for (String key : sectionMap.keySet())
    {
      long value = sectionMap.get(key).getTotalBalance();
      // Example: value 2500 of total 10000 gives 25.0; value 1 of 3 gives 33.333…, then rounding
      // at two places makes 33.33.
      double percent = 100.0d * value / totalValue;
      percent =  Math.round(percent * 100.0d) / 100.0d;
      String displayValue = baseCurrency.formatFancy(value, decimal);
      AssetAllocPieGraphSection section =
              new AssetAllocPieGraphSection(
                  key,
                  new String[] {
                      valPrefix + displayValue ,
                      StringUtils.formatShortRate(percent, decimal) + " %" },
                  displayValue,
                  null,
                  value,
                  percent);
      result.add(section);
    }
    return result;
  }


  /**
   * Scan the accounts and assign them to the right account type. If it is an investment account
   * (e.g., Brokerage), group the security balances: bonds, stocks, etc.
   * @param included_accts - restrict the summation to accounts in the list
   * @return map of type label to the group of accounts of that type
   */
  public static Map<String, AssetTypeGroup> buildTypeBalances(Resources resources, AccountBook book, Collection<Account> included_accts, CurrencyType baseCurrency, int asOfDate) {
    Map<String, AssetTypeGroup> sectionMap = new TreeMap<String, AssetTypeGroup>(); // keep them in sorted order
    for (Account account : included_accts) {
      // For an investment account each sub-account is counted on its own, then the parent's own
      // balance is counted as well, which getTypeKeyGeneral files under "cash"; sub-accounts of
      // other account types are not visited.
      if (account.getAccountType() == Account.AccountType.INVESTMENT) {
        // use the components of the brokerage account
        for (int subIndex = 0; subIndex < account.getSubAccountCount(); subIndex++) {
          Account acct = account.getSubAccount(subIndex);
          accumulateAccount(resources, book, acct, asOfDate, baseCurrency, sectionMap);
        }
        // handle cash in a Brokerage as "Cash"
        accumulateAccount(resources, book, account, asOfDate, baseCurrency, sectionMap);
      } else {
        accumulateAccount(resources, book, account, asOfDate, baseCurrency, sectionMap);
      }
    }
    return sectionMap;
  }

  private static void accumulateAccount(Resources resources, AccountBook book, final Account account, int asOfDate, CurrencyType parentCurrency, Map<String, AssetTypeGroup> sectionMap)
  {
    // The converted balance is only used for the positivity test; addAccount receives the
    // unconverted balance, and the group was created with the base currency and date.
    long accountBalance = AccountUtil.getBalanceAsOfDate(book, account, asOfDate, true);
    long balance = CurrencyTable.convertValue(accountBalance, account.getCurrencyType(), parentCurrency, asOfDate);
    // Zero or negative balances are skipped, so they create no group and add nothing to the total.
    if (balance > 0) {

      String typeKey;
      if (account.getAccountType() != Account.AccountType.SECURITY) {
        typeKey = getTypeKeyGeneral(resources, account);
      } else {
        typeKey = getTypeKeySecurity(resources, account);
      }
      AssetTypeGroup typeBalance = sectionMap.get(typeKey);
      // The first positive account of a type creates its group; later accounts of that type join
      // it.
      if (typeBalance == null) {
        typeBalance = new AssetTypeGroup(typeKey, parentCurrency, asOfDate);
        sectionMap.put(typeKey, typeBalance);
      }
      typeBalance.addAccount(account, accountBalance);
    }
  }

  /**
   * Return a String to represent the type of the securities account. If its Pelnovia subType
   * is available, e.g., Stock, Bond, Mutual Fund, return a string composed of localized Pelnovia type
   * plus the subtype, e.g., Mutual Fund : Aggressive Growth
   * @param secAcct security account to get the type keyname for tracking
   * @return String label for the security account
   */
  public static String getTypeKeySecurity(Resources resources, Account secAcct)
  {
    // The security type is used as a resource key, and a non-empty subtype is appended after
    // SUBTYPE_DELIM; a null or empty subtype leaves just the type label.
    StringBuilder key = new StringBuilder(resources.getString(secAcct.getSecurityType()));

    String subType = secAcct.getSecuritySubType();
    if ((subType != null) && (subType.length() > 0)) {
      key.append(SUBTYPE_DELIM);
      key.append(subType);
    }
    return key.toString();
  }


  public static String getTypeKeyGeneral(Resources resources, Account account)
  {
    Account.AccountType accountType = account.getAccountType();
    switch (accountType)
    {
      // Bank accounts and the cash part of investment accounts share the "cash" label, so they
      // fall into one slice; other types use their short account type name.
      case BANK :
      case INVESTMENT :
        return resources.getString("cash");
      default :
        return resources.getShortAccountType(accountType);
    }
  }
  
  /**
   * Rebuilds legend items from the chart's legend source with the slice labels and
   * LEGEND_ITEM_BOX; getLegendItems returns null until copyFrom has run.
   */
  private static class AssetAllocationLegend implements LegendItemCopier
  {
    private final GraphSet _graphData;
    private LegendItemCollection _legendItems;
    
    public AssetAllocationLegend(GraphSet graphData)
    {
      _graphData = graphData;
      _legendItems = null;
    }
    
    @Override
    public LegendItemCollection getLegendItems()
    {
      return _legendItems;
    }

    @Override
    public void copyFrom(LegendItemSource source)
    {
      // A fresh collection on each copy, so repeated copies never pile up items.
      _legendItems = new LegendItemCollection();
      LegendItemCollection sourceList = source.getLegendItems();
      for (int itemIndex = 0; itemIndex < sourceList.getItemCount(); itemIndex++) {
        LegendItem sourceItem = sourceList.get(itemIndex);
        // Everything is copied from the source item except the label and the shape.
        LegendItem targetItem = new LegendItem(
            getItemLabel(itemIndex),
            sourceItem.getDescription(),
            sourceItem.getToolTipText(),
            sourceItem.getURLText(),
            sourceItem.isShapeVisible(),
            LEGEND_ITEM_BOX,
            sourceItem.isShapeFilled(),
            sourceItem.getFillPaint(),
            sourceItem.isShapeOutlineVisible(),
            sourceItem.getOutlinePaint(),
            sourceItem.getOutlineStroke(),
            sourceItem.isLineVisible(),
            sourceItem.getLine(),
            sourceItem.getLineStroke(),
            sourceItem.getLinePaint()
        );
        _legendItems.add(targetItem);
      }
    }
    
    private String getItemLabel(int itemIndex)
    {
      StringBuilder result = new StringBuilder();
      // The item index is used as the pie key index, so legend order must follow dataset order; a
      // null key yields an empty label, otherwise the name followed by each detail on its own
      // line.
      GraphSet.PieGraphSection key = (GraphSet.PieGraphSection)_graphData.getPieGraph().getKey(itemIndex);
      if (key != null) {
        result.append(key.name);
        for (String detail : key.details) {
          result.append(ResizingTextArea.NEWLINE);
          result.append(detail);
        }
      }
      return result.toString();
    }
  }
  
  
}
