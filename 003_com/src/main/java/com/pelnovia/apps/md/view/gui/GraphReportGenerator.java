/*
 * Provides the shared base for every graph and report generator. It holds the account book,
 * currency table, GUI and report spec that a generator works on, and it names the parameter keys
 * that generators store in a SyncRecord. getGenerator picks a concrete subclass from the spec's
 * generator type, then calls setGUI before setInfo, so setParameters can already use the GUI, book
 * and currency table. Subclasses build their config panel through setupConfigPanel, which also
 * reloads locale preferences, and they produce output through generate. The static helpers turn a
 * pelnovia URL into a ReportSpec and open the built graph or report in its window.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph;
import com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph;
import com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport;
import com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport;
import com.pelnovia.apps.md.view.gui.reporttool.BudgetReport;
import com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport;
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport;
import com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport;
import com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport;
import com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport;
import com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport;
import com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport;
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport;
import com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.Report2;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport;
import com.pelnovia.apps.md.view.gui.reporttool.TransferReport;
import com.pelnovia.apps.md.view.gui.reporttool.TxnReport;
import com.pelnovia.apps.md.view.gui.reporttool.VATReport;

import java.awt.GridBagLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Base class for the generators of graphs and reports.
 */
abstract public class GraphReportGenerator {
	/**
	 * Fully qualified class names of the graph generators. The memorized entry names a class that
	 * no case in getGenerator's switch creates.
	 */
	public static final String GRFNAME_NETWORTH = "com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph";
	public static final String GRFNAME_ACCBALANCE = "com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph";
	public static final String GRFNAME_ASSETALLOCATE = "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph";
	public static final String GRFNAME_CURRENCY = "com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph";
	public static final String GRFNAME_EXPENSES = "com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph";	
	public static final String GRFNAME_INCOME_EXPENSE = "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph";
	public static final String GRFNAME_INCOME = "com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph";
	public static final String GRFNAME_MEMORIZED = "com.pelnovia.apps.md.view.gui.graphtool.MemorizedGraph";
	
	/**
	 * Fully qualified class names of the report generators. Some keys differ from their class
	 * names: the detailed cash flow and cash flow keys point at the Real... classes, while the
	 * income/expense keys point at CashFlowReport and DetailedCashFlowReport. These match the
	 * choices made in getGenerator.
	 */
	public static final String REPNAME_NETWORTH = "com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport";
	public static final String REPNAME_ACCBALANCE = "com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport";
	public static final String REPNAME_ASSETALLOCATE = "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport";
	public static final String REPNAME_DETAILEDCASHFLOW = "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport";   
	public static final String REPNAME_CASHFLOW = "com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport";   
	public static final String REPNAME_INCEXP = "com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport";
	public static final String REPNAME_DETAILEDINCEXP = "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport";   
	public static final String REPNAME_TXN = "com.pelnovia.apps.md.view.gui.reporttool.TxnReport";
	public static final String REPNAME_XFER = "com.pelnovia.apps.md.view.gui.reporttool.TransferReport";
	public static final String REPNAME_DETAILEDXFER = "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport";
	public static final String REPNAME_SEARCH = "com.pelnovia.apps.md.view.gui.reporttool.SearchReport";
	public static final String REPNAME_INVSEARCH = "com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport";
	public static final String REPNAME_BUDGET = "com.pelnovia.apps.md.view.gui.reporttool.BudgetReport";
	public static final String REPNAME_MISSCHECKS = "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport";
	public static final String REPNAME_MEMORIZED = "com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport";
	public static final String REPNAME_COSTBASIS = "com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport";
	public static final String REPNAME_CAPGAINS = "com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport";
	public static final String REPNAME_INVESTPERF = "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport";
	public static final String REPNAME_PORTFOLIO = "com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport";
	public static final String REPNAME_VAT = "com.pelnovia.apps.md.view.gui.reporttool.VATReport";
	public static final String REPNAME_TAGTOTAL = "com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport";
	public static final String REPNAME_RECONCILIATION = "com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport";
		
	// common settings
	public static final String PARAM_SELECTED_ACCOUNTS = "selected_accounts";
	/**
	 * Keys under which parameters are stored in a generator's SyncRecord. Changing a value means
	 * settings saved under the old string are no longer found by that key.
	 */
	public static final String PARAM_BUDGET_KEY = "budget_key";
	public static final String PARAM_BALANCE_TYPE = "balance";
	public static final String PARAM_ACCOUNT = "account";
	public static final String PARAM_GROUP_BY = "group_by";
	public static final String PARAM_ALL_ACCOUNTS = "all_accounts";
	public static final String PARAM_SOURCE_ACCOUNTS = "source_accts";
	public static final String PARAM_ALL_CATEGORIES = "all_categories";
	public static final String PARAM_SUBTOTAL_CATEGORIES = "subtotal_categories";
	public static final String PARAM_INCLUDE_SUBACCOUNTS = "include_subaccounts";
	public static final String PARAM_AS_OF = "as_of";
	public static final String PARAM_CURRENCY = "currency";
	public static final String PARAM_CURRENCY_FROM = "fm_curr_id";
	public static final String PARAM_CURRENCY_TO = "to_curr_id";
	public static final String PARAM_BY_INV_ACCT = "inv_acct";
	public static final String PARAM_BY_SECURITY = "security";
    public static final String PARAM_TAX_RELATED = "tax_related";
	/**
	 * use_tax_date is a different string from PARAM_TAX_DATE's useTaxDate further down, so a
	 * setting stored under one is not found under the other.
	 */
	public static final String PARAM_USE_TAX_DATE = "use_tax_date";
    public static final String PARAM_INC_LIABILITIES = "include_liabilities";
    public static final String PARAM_SHOW_MEMOS = "show_memos";
	public static final String PARAM_DESC_MEMO_SAME_LINE = "desc_memo_same_line";
	public static final String PARAM_SHOW_LEGEND = "show_legend";
	public static final String PARAM_SHOW_UNREALIZED = "show_unrealized";
	public static final String PARAM_SHOW_EXTRAINFO = "show_extra";
	public static final String PARAM_INCLUDE_ZERO_BAL_ACCTS = "inc_zero_balances";
	public static final String PARAM_SHOW_TOP = "show_top";
	public static final String PARAM_RELATIVE_TO = "relative_to";
	public static final String PARAM_INCLUDE_SECURITIES = "include_securities";
	/**
	 * The legacy tag filter and the current one use separate keys, tags and tags2, so both can sit
	 * in the same record.
	 */
	public static final String PARAM_FILTER_LEGACY_TAGS = "tags";
	public static final String PARAM_FILTER_TAGS = "tags2";
	public static final String PARAM_FILTER_TAGLOGIC = "taglogic";
	
	// graph-specific
	public static final String PARAM_ACCTS = "accounts";
	public static final String PARAM_SHOW_3D = "show_3d";
	
	// report-specific
	public static final String PARAM_SHOW_ZEROES = "show_zeroes";
	public static final String PARAM_SHOW_TRANSFERS = "show_xfers";
	public static final String PARAM_COL_WIDTHS = "colWidths";
	public static final String PARAM_ORIENTATION = "landscape";
	public static final String PARAM_CUMULATIVE = "cumulative";
	public static final String PARAM_STACKED = "stacked";
	public static final String PARAM_COMBINE_TYPE = "combine";
	public static final String PARAM_AMOUNT = "amount";
	public static final String PARAM_DESC = "desc";
	public static final String PARAM_MEMO = "memo";
	public static final String PARAM_CHECKNUM = "cknum";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_CLEARED = "cleared";
	public static final String PARAM_TWO_LINES = "twolines";
	public static final String PARAM_SHOW_SPLITS = "show_splits";
	public static final String PARAM_FULL_ACCT_PATH = "fullpath";
	public static final String PARAM_TAX_DATE = "useTaxDate";

	protected static final String TODAY = "today";
	protected static final String DEFAULT = "default";
	
	static final String GRF_REP_DEFAULT_PARAMS = "grfRepDefaultParams";
	
	/**
	 * Assigned by setInfo from the spec, and dereferenced by the default-settings helpers, so
	 * those need setInfo to have run first.
	 */
	protected AccountBook book;
	/**
	 * Currency table of book, fetched again each time setInfo is called.
	 */
	protected CurrencyTable ctable;
	/**
	 * Assigned by setGUI, together with strings and res, which are taken from it at that moment.
	 */
	protected PelnoviaGUI mdGUI;
	protected MDStrings strings;
	protected Resources res;
	
	/**
	 * Created by setupConfigPanel and null until a subclass first builds its panel.
	 */
	protected JPanel configPanel = null;
	
	/**
	 * Replaced by a new chooser on every setupConfigPanel call, even when the panel itself is
	 * kept.
	 */
	protected DateRangeChooser dateRanger;
	/**
	 * Decimal separator. It stays '.' only until loadSettingsFromPreferences copies the user's
	 * choice, together with the date format and locale below.
	 */
	protected char dec = '.';
	protected CustomDateFormat _dateFormat;
	protected Locale _locale;

	/**
	 * Set by checkForDefaultSettings: true when the settings came from stored defaults, false when
	 * non-empty current settings were supplied. The reset and memorized paths leave it unchanged.
	 */
	protected boolean _isDefaultSettings = false;
	/**
	 * Set through setSuppressMessageDialogs; this class itself never reads it.
	 */
	protected boolean _suppressMessageDialogs = false;

	/** Sets the GUI object */
	final public void setGUI(PelnoviaGUI mdGUI) {
		// strings and res are fetched once here rather than on each use.
		this.mdGUI = mdGUI;
		this.strings = mdGUI.strings();
		this.res = mdGUI.getResources();
	}
	
    /**
     * Private, so subclasses reach it through getInfo(). checkForDefaultSettings and the
     * default-settings helpers dereference it, so they need setInfo to have run first.
     */
    private ReportSpec info;

	/** 
	 * Sets the ReportSpec describing how to generate the report.
	 * @param newInfo Report spec describing this report.
	 */
	final public void setInfo(ReportSpec newInfo) {
		// Order matters: book and ctable are assigned before setParameters runs, so a subclass's
		// setParameters can read them.
		info = newInfo;
		book = newInfo.getBook();
		ctable = book.getCurrencies();
		setParameters(newInfo.getReportParameters());
	}
	
	/**
	 * Sets whether this report generator will display a message dialog if
	 * configuration or generation problems arise.
	 */
	public void setSuppressMessageDialogs(boolean suppress) {
		_suppressMessageDialogs = suppress;
	}
	
	/** Gets the name of the report. */
	abstract public String getName();
	
	/** Returns the ReportSpec describing the report */
	public ReportSpec getInfo() {
		return info;
	}
	
	/**
	 * Gets the name of the report for toString().
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Returns the runtime subclass name. For a NetWorthGraph instance it equals GRFNAME_NETWORTH,
	 * since those constants hold the same fully qualified names.
	 */
	public final String getClassName() {
		return this.getClass().getName();
	}
	
	/**
	 * Gets a JPanel that will be used to configure the report.
	 */
	final public JPanel getConfigPanel() {
		// Uses reset=false; the protected overload that subclasses implement decides what a reset
		// does.
		return getConfigPanel(false);
	}
	
	protected abstract JPanel getConfigPanel(boolean reset);

	/**
	 * Sets parameters of the report.
	 */
	abstract public void setParameters(SyncRecord params);
	
	/**
	 * This is called by subclasses in their getConfigPanel() method.
	 * This just sets up the panel and initializes the date range
	 * control and settings of the generator.
	 */
	protected void setupConfigPanel(boolean reset) {
		setupConfigPanel(reset, false);
	}

	/**
	 * As setupConfigPanel(reset), with a date range control that offers the period offset and
	 * multiplier controls when enablePeriodParameters is true.
	 */
	protected void setupConfigPanel(boolean reset, boolean enablePeriodParameters) {
		// With reset set and an existing panel, the same JPanel is cleared and reused, so any
		// container already holding it keeps showing it. Otherwise, including a reset with no
		// panel yet, a fresh GridBagLayout panel with a 4/6-pixel empty border replaces it.
		if (reset && configPanel != null)
			configPanel.removeAll();
		else {
			configPanel = new JPanel(new GridBagLayout());
			configPanel.setBorder(
				BorderFactory.createEmptyBorder(4,6,4,6));
		}
		
		// The date chooser is recreated every time. Preferences are then reloaded so that dec, the
		// date format and the locale match the user's current settings.
		dateRanger = new DateRangeChooser(mdGUI, enablePeriodParameters);
		loadSettingsFromPreferences();
	}
	
	protected void loadSettingsFromPreferences() {
		// Needs setGUI to have run, because mdGUI is dereferenced here.
		UserPreferences preferences = mdGUI.getMain().getPreferences();
		dec = preferences.getDecimalChar();
		_dateFormat = preferences.getShortDateFormatter();
		_locale = preferences.getLocale();
	}
	
	/** 
	 * Tells the generator that it will no longer be used.
	 */
	public void goneAway() { }
	
	/**
	 * Says whether the generator creates a graph or a report
	 * @return True for graph, False for report.
	 */
	public boolean isGraph() {
		return getType() == ReportSpec.Type.GRAPH;
	}

	/**
	 * Says whether the generator creates a graph or a text report.
	 */
	public ReportSpec.Type getType() {
		return isGraph() ? ReportSpec.Type.GRAPH : ReportSpec.Type.TEXT;
	}
	
	/** 
	 * Generates the report and returns it, typically a GraphSet or a Report.
	 */
	abstract protected Object generate();

	/**
	 * Generates the graph or report, typically a GraphSet, a Report2 or a Report.
	 */
	public Object buildIt() {
		// Public entry point for building. It adds nothing to generate, which subclasses implement
		// as protected.
		return generate();
	}

	/** Gets the report generator based on the info's ReportGenerator id. */
	public static GraphReportGenerator getGenerator(
		ReportSpec info,
		PelnoviaGUI mdGUI)
	{
		GraphReportGenerator repgen = null;
		// A null generator type is reported on stderr and yields null without trying any lookup.
		ReportSpec.ReportGenerator reportType = info.getReportGenerator(); 
		if (reportType == null) {
		    System.err.println("Unknown report type in info: "+info.getSyncInfo());
		    return null;
		}
		// Built-in types map straight to their classes. Any other value falls to default and goes
		// on to the reflective lookup below.
		switch (reportType) {
			// Graphs
			case NETWORTH_G: 			repgen = new NetWorthGraph(); break; 
			case ACCBALANCE_G: 			repgen = new AccountBalanceGraph(); break;
			case ASSETALLOCATE_G: 		repgen = new AssetAllocationGraph(); break;
			case CURRENCY_G: 			repgen = new CurrencyGraph(); break;
			case EXPENSES_G: 			repgen = new ExpensesGraph(); break;
			case INCOME_EXPENSE_G : 	repgen = new IncomeExpenseGraph(); break;
			case INCOME_G: 				repgen = new IncomeGraph(); break;
				
				// Reports
			case NETWORTH_T : 			repgen = new NetWorthReport(); break;
			case ACCBALANCE_T :			repgen = new AccountBalanceReport(); break;
			case ASSETALLOCATE_T:		repgen = new AssetAllocationReport(); break;
			case DETAILEDCASHFLOW_T : 	repgen = new RealDetailedCashFlowReport(); break;
			case CASHFLOW_T : 			repgen = new RealCashFlowReport(); break;
			case INCEXP_T : 			repgen = new CashFlowReport(); break;
			case DETAILEDINCEXP_T : 	repgen = new DetailedCashFlowReport(); break;
			case TXN_T:					repgen = new TxnReport(); break;
			case XFER_T:				repgen = new TransferReport(); break;
			case DETAILEDXFER_T: 		repgen = new DetailedTransferReport(); break;
			case SEARCH_T: 				repgen = new SearchReport(); break;
			case INVSEARCH_T: 			repgen = new InvestTxnReport(); break;
			case BUDGET_T: 		        repgen = new BudgetReport(); break;
			case MISSCHECKS_T: 			repgen = new MissingChecksReport(); break;

			case COSTBASIS_T: 			repgen = new CostBasisReport(); break;
			case CAPGAINS_T: 			repgen = new CapitalGainsReport(); break;
			case INVESTPERF_T: 			repgen = new InvestmentPerformanceReport(); break;
			case PORTFOLIO_T: 			repgen = new PortfolioReport(); break;
			case VAT_T:					repgen = new VATReport(); break;
			case TAGTOTAL_T:			repgen = new TagTotalReport(); break;
			case RECONCILIATION_T:      repgen = new ReconciliationReport(); break;

			default: 					repgen = null; break;
		}
		
		 // otherwise look the generator class up by its ID
		if (repgen == null) {
			// get classes
			Class reportClass = null; try {
				// The first attempt treats the long ID as a fully qualified class name. Any
				// failure, such as ClassNotFoundException, is ignored and leaves reportClass null.
				reportClass = Class.forName(reportType.getLongID());
			} catch (Exception e) { }
			
			// try remapping the package
			if (reportClass == null) {
				// The second attempt prefixes the graphtool or reporttool package, chosen by the
				// type's kind, so a long ID holding only the bare class name also resolves. Any
				// other kind just logs a message.
				switch (reportType.getReportType()) {
					case GRAPH : { try {
							reportClass = Class.forName("com.pelnovia.apps.md.view.gui.graphtool."+reportType.getLongID());
						} catch (Exception e) { } }
						break;
					case TEXT : { try {
							reportClass = Class.forName("com.pelnovia.apps.md.view.gui.reporttool."+reportType.getLongID());
						} catch (Exception e) { } }
						break;
					default : System.err.println("Encountered unknown kind of report: "+reportType.getReportType());
				}
			}
			
			// The class must be a GraphReportGenerator subtype, or it is ignored. newInstance
			// needs an accessible no-argument constructor; a failure there is printed and leaves
			// repgen null.
			if (reportClass != null && GraphReportGenerator.class.isAssignableFrom(reportClass)) {
				try {
					Class generatorClass = reportClass;
					repgen = (GraphReportGenerator) generatorClass.newInstance();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
		// setGUI runs before setInfo because setInfo calls setParameters, which may use the GUI,
		// strings or resources. Swapping the two calls would leave those null during
		// setParameters.
		if (repgen != null) {
			repgen.setGUI(mdGUI);
			repgen.setInfo(info);
			return repgen;
		}
		return null;
	}
	
	protected boolean checkForResetSignal(SyncRecord currentSettings) {
		// A null settings record is the reset signal; an empty but non-null record is not.
		return currentSettings == null; 
	}
	
	protected SyncRecord checkForDefaultSettings(SyncRecord currentSettings, boolean reset) {
		// Precedence: reset gives a new empty record, then a memorized spec gets its own
		// parameters, then non-empty current settings are used, and only after that the stored
		// defaults. For example, a memorized spec with empty currentSettings still returns its
		// stored parameters, not the book defaults.
		if (reset) return new SyncRecord();
		
		if (info.isMemorized())
			return info.getReportParameters();
		
		if (currentSettings != null && !currentSettings.isEmpty()) {
			_isDefaultSettings = false;
			return currentSettings;
		}	
		
		_isDefaultSettings = true;
		return loadDefaultReportSettings();
	}
	
	protected SyncRecord loadDefaultReportSettings() {
		// Defaults live in the book's local storage under report_params. plus the generator's
		// short ID, the same key that saveToDefaultSettings writes. For a short ID of nw the key
		// is report_params.nw.
		return book.getLocalStorage().getSubset("report_params."+info.getReportGenerator().getShortID());
	}

	protected void saveToDefaultSettings(SyncRecord settings) {
		LocalStorage localStorage = book.getLocalStorage();
		localStorage.put("report_params."+info.getReportGenerator().getShortID(), settings);
		// The storage is saved right after the put, so each call writes the defaults out at once.
		localStorage.save();
	}
		
	private static String getReportNameFromURI(String url) {
		if (StringUtils.isBlank(url)) return null;
		
		// The query is stripped first, then everything up to the last colon. For example,
		// "pelnovia:showreport:abc?x=1" gives "abc". A blank input gives null.
		int parIdx = url.indexOf('?');
		String reportName = url;
		if (parIdx >= 0)
			reportName = url.substring(0,parIdx);
		parIdx = reportName.lastIndexOf(':');
		if (parIdx >= 0)
			return reportName.substring(parIdx+1);
		return reportName;
	}

	public static final ReportSpec reportInfoFromURI(AccountBook book, String urlStr) {
		// The query after '?' is passed to MDURLUtil.parseParams with a leading '&'. For example,
		// "a:b?x=1&y=2" passes "&x=1&y=2". Without a '?', params stays null and the whole string
		// is the label.
		int parIdx = urlStr.indexOf('?');
		String params = null;
		String label = urlStr;
		if (parIdx >= 0) {
			params = "&"+urlStr.substring(parIdx+1);
			label = urlStr.substring(0,parIdx);
		}
		SyncRecord record = MDURLUtil.parseParams(params);
		
		// Prefixes are removed once each and only in this order. "pelnovia:showgraph:abc"
		// becomes "abc", but "showreport:pelnovia:abc" keeps "pelnovia:".
		if (label.startsWith("pelnovia:")) label = label.substring("pelnovia:".length());
		if (label.startsWith("showreport:")) label = label.substring("showreport:".length());
		if (label.startsWith("showgraph:")) label = label.substring("showgraph:".length());
		
		// The stripped label is looked up as a generator ID. The spec is created with an empty
		// name, which findOrMakeReportInfo replaces for non-memorized specs.
		ReportSpec.ReportGenerator reportType = ReportSpec.ReportGenerator.reportTypeForID(label);
		ReportSpec newInfo = new ReportSpec(book, "", reportType);
		newInfo.setReportParameters(record);
		return newInfo;
	}
	
	public static void showReport(ReportSpec info, PelnoviaGUI mdGUI) {
		// Nothing is shown when no generator can be made.
		GraphReportGenerator report = GraphReportGenerator.getGenerator(info, mdGUI);
		if (report == null) return;
		Object graphReportObj = report.buildIt();
		if (graphReportObj instanceof Report) {
			// Older Report results are converted to the newer form first, so only GraphSet and
			// Report2 need display paths below. Any other result, null included, opens no window.
			graphReportObj = ((Report) graphReportObj).convertToNewReport();
		}
		String reportLabel = info.getName();
		
		if (graphReportObj instanceof GraphSet) {
			ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, null, info);
			graphWin.setGraph((GraphSet) graphReportObj);
			graphWin.setVisible(true);
			
		}
		else if (graphReportObj instanceof Report2) {
			Report2 rpt = (Report2) graphReportObj;
			// The spec's name becomes the title only when it is non-null; otherwise the report
			// keeps its own title.
			if (reportLabel != null) rpt.setTitle(reportLabel);
			ReportGenerator reportGenerator = (ReportGenerator) report;
			ShowReportWindow reportWin = new ShowReportWindow(mdGUI, null, info, rpt);
			reportWin.setVisible(true);
		}
	}

	public static ReportSpec findOrMakeReportInfo(AccountBook book, String name, String urlStr, boolean isMemorized) {
		// The memorized path parses the URL the same way as reportInfoFromURI. Unlike it, this
		// path logs an unknown ID and returns null, and it gives the spec its name at
		// construction.
		if (isMemorized) {
			int parIdx = urlStr.indexOf('?');
			String params = null;
			String label = urlStr;
			if (parIdx >= 0) {
				params = "&"+urlStr.substring(parIdx+1);
				label = urlStr.substring(0,parIdx);
			}
			SyncRecord record = MDURLUtil.parseParams(params);
			
			if (label.startsWith("pelnovia:")) label = label.substring("pelnovia:".length());
			if (label.startsWith("showreport:")) label = label.substring("showreport:".length());
			if (label.startsWith("showgraph:")) label = label.substring("showgraph:".length());
			
			ReportSpec.ReportGenerator reportType = ReportSpec.ReportGenerator.reportTypeForID(label);
			if (reportType == null) {
				System.err.println("received a null reportType for report/graph ID '"+label+"'; name='"+name+"'; memorized='"+isMemorized+"'; url:"+urlStr);
				return null;
			}
			ReportSpec newInfo = new ReportSpec(book, name, reportType);
			newInfo.setReportParameters(record);
			return newInfo;
		}
		else {
			// Non-memorized specs are built by reportInfoFromURI and then renamed, replacing the
			// empty name it sets.
			ReportSpec info = reportInfoFromURI(book, urlStr);
			info.setName(name);
			return info;
		}
	}

}
