/*
 * Builds an asset allocation pie chart. The chosen accounts are valued as of one date in one
 * currency, grouped by asset type label, and each group becomes a pie section with its value and
 * percentage. setParameters builds the config panel if needed, then loads the date, currency,
 * account selection and check boxes from a settings record. generate reads those controls, writes
 * them into a new settings record and calls the static generateGraph chain. That chain runs
 * buildTypeBalances, which passes each account through accumulateAccount into a sorted map, then
 * generateGraphSections computes shares, and generateGraph adds the sections, a total subtitle and
 * an optional custom legend.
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
 * Graphing class for producing a "asset" allocation graph, showing the types of
 * assets being held and the amount/value of each.
 * 
 */
public class AssetAllocationGraph extends GraphGenerator {
	/**
	 * Placed between a security type label and its non-empty sub-type to form a section key, such
	 * as "A : B" for type label A and sub-type B.
	 */
	public static final String SUBTYPE_DELIM = " : ";

	// the shape used for the boxes in the custom legend
	private static final Shape LEGEND_ITEM_BOX = new RoundRectangle2D.Double(-8, -16, 16, 32, 16, 16);

	/**
	 * The control fields stay null until getConfigPanel builds them, so setParameters and generate
	 * rely on the panel existing first.
	 */
	private JDateField _asofField = null;
	
	/**
	 * This combo box is only added to the panel when multi-currency is enabled, but generate
	 * always reads it, so otherwise its default selection sets the currency.
	 */
	private JComboBox _currencyChoice;
	
	private AccountSelectList _accountList;

	private JCheckBox _show3dBox;
	
	/**
	 * The legend box is created hidden and never added to the panel, so its state comes only from
	 * saved settings through setParameters.
	 */
	private JCheckBox _showLegendBox;

	@Override
	public String getName() {
		return mdGUI.getStr("graph_asset_alloc");
	}

	@Override
	public void setParameters(SyncRecord settings) {
		// The panel is built before any setting is read, so the control fields below are non-null
		// even on the first call.
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		settings = checkForDefaultSettings(settings, reset);

		// The literal "today" keeps a saved graph following the current date; any other value is
		// parsed, with the field's current date as the fallback.
		String dateStr = settings.getString("as_of", "today");
		if ("today".equals(dateStr)) {
			_asofField.setDateInt(Util.getStrippedDateInt());
		} else {
			_asofField.setDateInt(MDURLUtil.getDate(settings, "as_of", _asofField.getDateInt()));
		}
		// The selection changes only when the key is present and the ID resolves to a known
		// currency; an unknown ID keeps the current choice.
		if (settings.containsKey("to_curr_id")) {
			CurrencyType ctDefault = (CurrencyType) _currencyChoice.getSelectedItem();
			String currIdString = settings.getString("to_curr_id", ctDefault.getIDString());
			CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
			if (currencyType != null) {
				_currencyChoice.setSelectedItem(currencyType);
			}
		}
		if (settings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
		}
		// Both boxes default to unchecked when the key is missing.
		_showLegendBox.setSelected(settings.getBoolean("show_legend", false));
		_show3dBox.setSelected(settings.getBoolean("show_3d", false));
	}

	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		// The panel is built once and rebuilt only on reset; construction runs while holding this
		// object's lock.
		if (reset || configPanel == null) {
			setupConfigPanel(reset);
			UserPreferences p = mdGUI.getMain().getPreferences();

			_asofField = new JDateField(p.getShortDateFormatter());

			CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
			_currencyChoice = new JComboBox(currencyModel);
			
			setupAccountSelector();
			
			// Row counter: a label and its field share row y, and y advances after each field.
			// With multi-currency off the account list lands in row 2, otherwise in row 3.
			int y = 0;
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "report_asofdate")), GridC.getc(1,
										y).label());
			configPanel.add(_asofField, GridC.getc(2, y++).field());
			
			// create and add the 3d box
			_show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
			configPanel.add(_show3dBox, GridC.getc(2, y++).field());
			
			_showLegendBox = new JCheckBox(mdGUI.getStr("show_legend"), false);
			_showLegendBox.setVisible(false);

			// only add the currency if enabled
			if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
				configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "currency")), 
										GridC.getc(1, y).label());
				configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
			}
			
			configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "graph_account")), 
									GridC.getc(1, y).label());

			_accountList.layoutComponentUI();
			// The account list takes the leftover space (weight 1,1) and fills both directions.
			configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());
		}

		return configPanel;
	}

	@Override
	public Object generate() {
		// Collects this run's parameters; it is saved as default settings and report parameters
		// only when there is something to graph.
		SyncRecord config = new SyncRecord();
		loadSettingsFromPreferences();

		GraphDataSet.resetColors();

		// get the as-of date
		int asofDate = _asofField.getDateInt();
		// Today's date is stored as "today", not as a fixed date int, so the saved graph moves
		// forward with the calendar.
		if (asofDate == Util.getStrippedDateInt()) {
			// if today, save a "today" indicator
			config.put("as_of", "today");
		} else {
			// otherwise use a date/int value
			MDURLUtil.putDate(config, "as_of", asofDate);
		}

		CurrencyType parentCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
		config.put("to_curr_id", parentCurrency.getIDString());
		
		List<Account> accountSet = _accountList.getAccountFilter().buildIncludedAccountList(book);
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		
		boolean showLegend = _showLegendBox.isSelected();
		config.put("show_legend", showLegend);
		
		boolean show3d = _show3dBox.isSelected();
        config.put("show_3d", show3d);
		
		GraphSet graphData = generateGraph(mdGUI.getResources(), book, parentCurrency, dec, accountSet, asofDate, 
								_asofField.getText(), showLegend, show3d);
		
		
		// A null result means no account had a positive balance. Nothing is saved, and the report
		// info is left unchanged.
		if(graphData == null) {
			// display a message, but only if this is not operating in the background
			if (!_suppressMessageDialogs) {
				mdGUI.showErrorMessage(AwtUtil.getFrame(configPanel), mdGUI.getStr("nothing_to_graph"));
			}
			return null;
		}
		
		if(_isDefaultSettings) {
			saveToDefaultSettings(config);
		}
		
		// The report info is replaced by a memorized copy carrying the new parameters, rather than
		// by changing the current spec.
		ReportSpec newInfo = getInfo().getMemorizedCopy();
		newInfo.setReportParameters(config);
		setInfo(newInfo);

		graphData.setSettings(config);
		return graphData;
	}

	@Override
	public void goneAway() {
		super.goneAway();
		_accountList.cleanUp();
	}
	
	/**
	 * Generates the pie chart data for the given accounts.
	 * 
	 * @param book - The <code>AccountBook</code> with the data to graph
	 * @param baseCurrency - The <code>CurrencyType</code> to base calculations and totals on
	 * @param decimal - The optional decimal character to use
	 * @return <code>PieDataset</code> - The comparison pie dataset, or <code>null</code> if there's no data
	 */
	public static PieDataset getPieData(Resources resources, AccountBook book, CurrencyType baseCurrency, char decimal,
										List<Account> accountSet, int asofDate, String dateText, boolean showLegend, 
										boolean show3d) {
		// Runs the same build as generate without any panel and returns only the pie part; null
		// when nothing is positive.
		GraphSet graphData = generateGraph(resources, book, baseCurrency, decimal, accountSet, asofDate, dateText, 
								showLegend, show3d);
		
		if(graphData == null) return null;
		return graphData.getPieGraph();
	}

	// a helper method
	private static GraphSet generateGraph(Resources resources, AccountBook book, CurrencyType baseCurrency, 
								char decimal, List<Account> accountSet, int asofDate, String dateText, 
								boolean showLegend, boolean show3d) {
		GraphSet graphData = new GraphSet(resources.strings().graph_asset_alloc);
        graphData.setShowKey(showLegend);
		
		List<AssetAllocPieGraphSection> sections = generateGraphSections(resources, book, baseCurrency, decimal, 
												accountSet, asofDate);
		
		// An empty list becomes null, which callers treat as "nothing to graph".
		if(sections.isEmpty()) {
			return null;
		}
		
		// Adds up the same section values the pie is drawn from, so the subtitle total matches the
		// slices.
		long total = 0;
		for (AssetAllocPieGraphSection ps : sections) {
			graphData.addPieSection(ps._name, ps._details, ps._displayValue, ps._uri, ps._portion);
			total += ps._sectionTotal;
		}

		// put the total in the subtitle line of the overall data
		StringBuilder sb = new StringBuilder(UiUtil.getLabelText(resources, "as_of"));
		sb.append(dateText);
		// Leaves a blank line between the as-of date and the total in the subtitle.
		sb.append("\n \n");
		sb.append(UiUtil.getLabelText(resources, "report_total"));
		sb.append(baseCurrency.formatFancy(total, decimal));
		graphData.setSubTitle(sb.toString());
		
		// The custom legend is attached only when requested; passing null clears any copier set
		// earlier.
		if(showLegend) {
			graphData.setLegendCopier(new AssetAllocationLegend(graphData));
		}
		else {
			graphData.setLegendCopier(null);
		}
		
		graphData.setShowIn3D(show3d);
		
		return graphData;
	}
	
	private void setupAccountSelector() {
		// build the allowed accounts list
		AccountFilter filter = new AccountFilter("all_accounts");
		// Security accounts are not listed directly; buildTypeBalances reaches them as
		// sub-accounts of investment accounts.
		filter.addAllowedType(Account.AccountType.INVESTMENT);
		filter.addAllowedType(Account.AccountType.ASSET);
		filter.addAllowedType(Account.AccountType.BANK);
		
		FullAccountList fullList = new FullAccountList(book, filter, true);
		filter.setFullList(fullList);
		
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(filter);
	}
	
	private static List<AssetAllocPieGraphSection> generateGraphSections(Resources resources, AccountBook book, 
									CurrencyType baseCurrency, char decimal, Collection<Account> accounts, int asofDate) {
		// get data (as a "total" long value) for the pie chart
		Map<String, AssetTypeGroup> sectionMap = buildTypeBalances(resources, book, accounts, baseCurrency, asofDate);
		
		long totalValue = 0;
		for (AssetTypeGroup sectionValue : sectionMap.values()) {
			totalValue += sectionValue.getTotalBalance();
		}

		int sectionCount = sectionMap.size();
		
		// A zero total is checked first to avoid dividing by zero in the percentage step.
		if(totalValue == 0 || sectionCount < 1) {
			return Collections.emptyList();
		}

		String valPrefix = UiUtil.getLabelText(resources, "sec_value");

		List<AssetAllocPieGraphSection> result = new ArrayList<AssetAllocPieGraphSection>(sectionCount);
		// TreeMap keys come out sorted, so sections appear in string order of their type labels.
		for (String key : sectionMap.keySet()) {
			long value = sectionMap.get(key).getTotalBalance();
			// Share of the whole. For groups of 300 and 100 the total is 400, giving 75.0 and
			// 25.0. A one-third share, 33.333…, becomes 3333.33, rounds to 3333, then 33.33.
			double percent = (100D * value) / ((double) (totalValue));
			// round to 2-decimal places for the graph
			percent = Math.round(percent * 100.0) / 100.0;

			final String displayValue = baseCurrency.formatFancy(value, decimal);
			result.add(new AssetAllocPieGraphSection(
					// the section names	
					key,
					new String[] { 
						valPrefix + displayValue, 
						StringUtils.formatShortRate(percent, decimal) + " %" 
					},
					displayValue, 
					null, 
					// the values, as cents, useful for meaning parts of the whole
					value, 
					// the percentage, as a decimal value
					percent));
		}
		return result;
	}
	
	public static Map<String, AssetTypeGroup> buildTypeBalances(Resources resources, AccountBook book, 
										Collection<Account> accountList, CurrencyType baseCurrency, int asofDate) {
		// One group per type label; the TreeMap keeps the labels in natural string order.
		Map<String, AssetTypeGroup> sectionMap = new TreeMap<String, AssetTypeGroup>();

		for (Account account : accountList) {
			// Each direct sub-account of an investment account is handled first, then the
			// brokerage account itself, whose own balance counts as cash under getTypeKeyGeneral.
			if(account.getAccountType() == Account.AccountType.INVESTMENT) {
				for(int i=0; i<account.getSubAccountCount(); i++) {
					Account acct = account.getSubAccount(i);
					accumulateAccount(resources, book, acct, asofDate, baseCurrency, sectionMap);
				}
				// after that, process the brokerage account
				accumulateAccount(resources, book, account, asofDate, baseCurrency, sectionMap);
			}
			else {
				accumulateAccount(resources, book, account, asofDate, baseCurrency, sectionMap);
			}
		}
		return sectionMap;
	}
	
	private static void accumulateAccount(Resources resources, AccountBook book, Account account, 
											int asofDate, CurrencyType parentCurrency, 
											Map<String, AssetTypeGroup> sectionMap) {
		// get the balance
		final long accountBalance = AccountUtil.getBalanceAsOfDate(book, account, asofDate, true);
		
		// The converted value is used only for the sign check. The group receives the unconverted
		// balance, together with the target currency and date it was created with.
		final long balance = CurrencyTable.convertValue(accountBalance, account.getCurrencyType(), 
				parentCurrency, asofDate);

		// let's not graph zero or -ve amounts
		if(balance <= 0L) {
			return;
		}

		final String typeKey;
		// Security accounts are keyed by security type and sub-type; all other types use the
		// general account-type label.
		if (account.getAccountType() != Account.AccountType.SECURITY) {
			typeKey = getTypeKeyGeneral(resources, account);
		} else {
			typeKey = getTypeKeySecurity(resources, account);
		}
		
		// A group is created the first time a type key is seen; later accounts with the same key
		// join it.
		AssetTypeGroup typeBalance = sectionMap.get(typeKey);
		if (typeBalance == null) {
			typeBalance = new AssetTypeGroup(typeKey, parentCurrency, asofDate);
			sectionMap.put(typeKey, typeBalance);
		}
		typeBalance.addAccount(account, accountBalance);
	}

	public static String getTypeKeySecurity(Resources resources, Account secAcct) {
		StringBuilder key = new StringBuilder(resources.getString(secAcct.getSecurityType()));

		String subType = secAcct.getSecuritySubType();
		// A null or empty sub-type leaves just the type label, so such securities share one
		// section.
		if (subType != null && subType.length() > 0) {
			key.append(SUBTYPE_DELIM);
			key.append(subType);
		}

		return key.toString();
	}

	public static String getTypeKeyGeneral(Resources resources, Account account) {
		final Account.AccountType accountType = account.getAccountType();
		// Bank and investment accounts map to the same cash label, so brokerage cash and bank
		// balances merge into one slice.
		switch(accountType) {
		case BANK:
		case INVESTMENT:
			return resources.strings().cash;
		default: 
			return resources.getShortAccountType(accountType);	
		}
	}
	
	/**
	 * Carries one slice from generateGraphSections to generateGraph. _sectionTotal feeds the
	 * subtitle total, _portion is the percentage rounded to two places, and _uri is always null
	 * here.
	 */
	private static class AssetAllocPieGraphSection {
		final String _name;
		final String[] _details;
		final String _displayValue;
		final String _uri;
		final long _sectionTotal;
		final double _portion;

		AssetAllocPieGraphSection(String name, String[] details, String displayValue, String uri, 
									long sectionTotal, double portion) {
			_name = name;
			_details = details;
			_displayValue = displayValue;
			_uri = uri;
			_sectionTotal = sectionTotal;
			_portion = portion;
		}
	}

	/**
	 * Copies a chart's legend items, swapping each label for the section name plus its detail
	 * lines and each shape for the rounded box.
	 */
	private static class AssetAllocationLegend implements LegendItemCopier {
		private final GraphSet _graphData;
		/**
		 * Stays null until copyFrom runs, so getLegendItems returns null before any copy.
		 */
		private LegendItemCollection _legendItems;

		public AssetAllocationLegend(GraphSet graphData) {
			_graphData = graphData;
			_legendItems = null;
		}
		
		public LegendItemCollection getLegendItems() {
			return _legendItems;
		}

		public void copyFrom(LegendItemSource source) {
			// A fresh collection on each call keeps repeated copies from adding duplicate items.
			_legendItems = new LegendItemCollection();
			LegendItemCollection sourceList = source.getLegendItems();
			String label;
			for (int i = 0; i < sourceList.getItemCount(); i++) {
				LegendItem sourceItem = sourceList.get(i);
				// Item index i is matched to the pie key at the same index, so the legend order
				// must follow the dataset order.
				label = getItemLabel(i);
				LegendItem targetItem = new LegendItem(
						label, 
						sourceItem.getDescription(),
						sourceItem.getToolTipText(), 
						sourceItem.getURLText(),
						sourceItem.isShapeVisible(),
						LEGEND_ITEM_BOX, // replaces the source item's shape
						sourceItem.isShapeFilled(),
						sourceItem.getFillPaint(),
						sourceItem.isShapeOutlineVisible(),
						sourceItem.getOutlinePaint(), 
						sourceItem.getOutlineStroke(),
						sourceItem.isLineVisible(), 
						sourceItem.getLine(), 
						sourceItem.getLineStroke(),
						sourceItem.getLinePaint());
				_legendItems.add(targetItem);
			}
		}

		private String getItemLabel(int i) {
			StringBuilder result = new StringBuilder();
			// A null key yields an empty label; otherwise the name and each detail go on separate
			// lines.
			GraphSet.PieGraphSection key = (GraphSet.PieGraphSection) _graphData.getPieGraph().getKey(i);
			if(key != null) {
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
