/*
 * Describes one report or graph that can be stored and synced with an account book. Its name,
 * generator, parameters and memorized flag are kept as parameters of the synced record. The nested
 * ReportGenerator enum lists each report kind with a long ID, a short ID and a Type. Each
 * constant's constructor registers both IDs, lowercased, in a shared static map. This lets a spec
 * store only the long ID under "rpt_gen" and resolve it back to the enum constant when read. The
 * Type enum splits generators into text and graph kinds, which callers use to filter specs.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;

import java.util.HashMap;

public class ReportSpec extends PelnoviaSyncableItem {
	
	// HASHMAP OF REPORT IDS TO ENUMS
	private static HashMap<String, ReportGenerator> reportGeneratorsByIDs = new HashMap();
	
	/** The sync item type for report specs */
	public static final String SYNCABLE_TYPE_VALUE = "mem_rpt";
	
	// REPORTSPEC OPTIONS
	public static final String MD_SHOWGRAPH = "showgraph";
	public static final String MD_SHOWREPORT = "showreport";
	
	public enum Type {
		  TEXT, GRAPH;
		  
		  public String asString() {
		    switch (this) {
		    case GRAPH:
		    	return "graph";
		    default:
		      return "text";
		    }
		  }
		  
		  /**
		   * Any name other than "graph" (case ignored), including null, falls back to TEXT, so an
		   * unknown string never fails here.
		   */
		  public static Type typeFromString(String typeName) {
			if(typeName!= null && typeName.equalsIgnoreCase(GRAPH.asString())) {
		      return GRAPH;
		    }
		    return TEXT;
		  }
		}
	
	/**
	 Each ReportSpec has a ReportGenerator.  This is essentially the classname of the
	 report needed to generate this memorized report.
	 <p>
	   Each ReportGenerator has a report type (graph or text).
	 */
	public enum ReportGenerator {
		/**
		 * Each constant gives a long ID, a short ID and a type. The graph constants are declared
		 * before the text ones, and ReportSpecManager sorts by enum order, so this declaration
		 * order decides list order.
		 */
		NETWORTH_G("com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph", "networthgraph", Type.GRAPH),
		ACCBALANCE_G("com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph", "acctbalgraph", Type.GRAPH),
		ASSETALLOCATE_G("com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph", "assetdistgraph", Type.GRAPH),
		CURRENCY_G("com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph", "currgraph", Type.GRAPH),
		EXPENSES_G("com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph", "expensesgraph", Type.GRAPH),
		INCOME_EXPENSE_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph", "incexpgraph", Type.GRAPH),
		INCOME_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph", "incomegraph", Type.GRAPH),
		SECPERF_G("com.pelnovia.apps.md.view.gui.graphtool.SecurityPerformanceGraph", "secperfgraph", Type.GRAPH),

		NETWORTH_T("com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport", "networthrpt", Type.TEXT),
		ACCBALANCE_T("com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport", "acctbalrpt", Type.TEXT),
		ASSETALLOCATE_T("com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport", "assetdistrpt", Type.TEXT),
		DETAILEDCASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport", "detcashflowrpt", Type.TEXT),
		CASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport", "cashflowrpt", Type.TEXT),
		INCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport", "incexprpt", Type.TEXT),
		DETAILEDINCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport", "detincexprpt", Type.TEXT),
		TXN_T("com.pelnovia.apps.md.view.gui.reporttool.TxnReport", "txnrpt", Type.TEXT),
		XFER_T("com.pelnovia.apps.md.view.gui.reporttool.TransferReport", "xfrrpt", Type.TEXT),
		DETAILEDXFER_T("com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport", "detxfrrpt", Type.TEXT),
		SEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.SearchReport", "searchrpt", Type.TEXT),
		INVSEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport", "invsearchrpt", Type.TEXT),
		BUDGET_T("com.pelnovia.apps.md.view.gui.reporttool.BudgetReport", "budgetrpt", Type.TEXT),
		MISSCHECKS_T("com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport", "misschecksrpt", Type.TEXT),
		COSTBASIS_T("com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport", "costbasisrpt", Type.TEXT),
		CAPGAINS_T("com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport", "capgainsrpt", Type.TEXT),
		INVESTPERF_T("com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport", "investperfrpt", Type.TEXT),
		PORTFOLIO_T("com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport", "portfoliorpt", Type.TEXT),
		VAT_T("com.pelnovia.apps.md.view.gui.reporttool.VATReport", "vatrpt", Type.TEXT),
		TAGTOTAL_T("com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport", "tagtotalrpt", Type.TEXT),

		RECONCILIATION_T("com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport", "reconcilerpt", Type.TEXT),

		SECURITY_HISTORY_T("com.pelnovia.apps.md.view.gui.reporttool.PriceHistoryReport", "sec_price_history", Type.TEXT),
		;

		private String reportID;
		private String shortID;
		private Type reportType;

		ReportGenerator(String reportID, String shortID, Type reportType) {
			this.reportID = reportID;
			this.shortID = shortID;
			this.reportType = reportType;
			// Registering in the constructor means the map is complete once the enum class has
			// initialized. If two constants shared a lowercased key, the later one would overwrite
			// the earlier.
			if(reportID!= null)
				reportGeneratorsByIDs.put(reportID.toLowerCase(), this);
			if(shortID!= null)
				reportGeneratorsByIDs.put(shortID.toLowerCase(), this);
		}

		public Type getReportType() {
			return reportType;
		}

		public String getLongID() {
			return reportID;
		}

		public String getShortID() {
			return shortID;
		}

		/** Attempts to find a ReportGenerator for a specified ID (short or long). Returns null if none found.*/
		public static ReportGenerator reportTypeForID(String shortIDOrClassname) {
			if(shortIDOrClassname == null)
				return null;
			// Lowercasing here matches the lowercased keys, so lookups ignore case: "NetWorthRpt"
			// and "networthrpt" both find NETWORTH_T.
			return reportGeneratorsByIDs.get(shortIDOrClassname.toLowerCase());
		}

		/** Attempts to find a ReportGenerator for a specified ID (short or long). Returns null if none found.*/
		public static ReportGenerator reportTypeForLegacyID(String reportID) {
			// Same lookup as reportTypeForID, so a legacy ID is found only if it equals a
			// registered long or short ID.
			return reportTypeForID(reportID);
		}
	}
	
	public ReportSpec(AccountBook book) {
		super(book);
	}
	
	public ReportSpec(AccountBook book, String name, ReportGenerator repgen) {
		this(book);
		this.setEditingMode();
		this.setName(name);
		this.setReportGenerator(repgen);
	}

	@Override protected boolean autoSyncsChanges() {
		return false;
	}
	
	@Override public final String getSyncItemType() {
		return SYNCABLE_TYPE_VALUE;
	}
	
	// ==============================================================================
	// ===																		  ===
	// === PUBLIC ACCESSORS AND HELPERS											  ===
	// ===																		  ===
	// ==============================================================================
	
	public String getName() {
		// Returns "" rather than null when no name is stored.
		return getParameter("name", "");
	}

	public void setName(String newName) {
		setParameter("name", newName);
	}

	/** A long or alternative ID for a report, stored under "rpt_name" */
	public String getReportID() {
		return getParameter("rpt_name", "");
	}
	/** A long or alternative ID for a report, stored under "rpt_name" */
	public void setReportID(String newName) {
		setParameter("rpt_name", newName);
	}
	
	public SyncRecord getReportParameters() {
		// Parameters live as a nested record under "params" in the item's info.
		return info.getSubset("params");
	}

	public void setReportParameters(SyncRecord params) {
		setParameter("params", params);
	}
	
	/**
   Returns true if this is a memorized report or graph, or false if it is not.
	*/
	public boolean isMemorized() {
		// Defaults to false, so specs that never had the flag set, such as the built-ins made by
		// ReportSpecManager, count as not memorized.
		return info.getBoolean("memorized", false);
	}
	public void setMemorized(boolean isMemorized) {
		info.put("memorized", isMemorized);
	}
	
	/** Creates a new memorized ReportSpec with this one's generator, name and parameters. */
	public ReportSpec getMemorizedCopy() {
		// The copy is a new spec in the same book. The "rpt_name" report ID is not set on it, and
		// the parameters record is passed on exactly as getReportParameters returns it.
		ReportSpec newInfo = new ReportSpec(book);
		newInfo.setReportGenerator(getReportGenerator());
		newInfo.setName(getName());
		newInfo.setReportParameters(getReportParameters());
		newInfo.setMemorized(true);
		return newInfo;
	}

	@Override public String toString() {
		return getName();
	}

	public ReportGenerator getReportGenerator() {
		// Reads the stored long ID and resolves it through the shared map. The result is null when
		// "rpt_gen" is absent or names no registered generator.
		return ReportGenerator.reportTypeForID(getParameter("rpt_gen", null));
	}
	public void setReportGenerator(ReportGenerator repgen) {
		// repgen must be non-null, since its field is read directly. The long ID, not the short
		// one, is what gets stored.
		setParameter("rpt_gen", repgen.reportID);
	}


	private static final CustomDateFormat dateFmt = new CustomDateFormat("m/d/y");
	
}
