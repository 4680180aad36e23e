/*
 * Keeps a report's settings as named parameters of a syncable book item: the generator's short ID,
 * the report type, a display name, a nested parameter record and a memorized flag. The generator
 * is rebuilt from its stored short ID on each read, through a shared case-insensitive table that
 * each ReportGenerator constant fills with its long and short IDs. Only memorized specs are
 * syncable and use the superclass preference keys; unmemorized specs build preference keys from
 * the generator ID. memorizedCopy builds a memorized spec from any spec.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.nullIfBlank
import java.util.Locale

/**
 * A class for storing reports as syncable objects.
 */
class ReportSpec(book: AccountBook) : PelnoviaSyncableItem(book) {
    enum class Type {
        TEXT, GRAPH;

        /**
         * These lowercase strings are what the reportType setter stores under PARAM_TYPE, and
         * typeFromString parses them back.
         */
        fun asString(): String {
            return when (this) {
                GRAPH -> "graph"
                TEXT -> "text"
            }
        }

        companion object {
            @JvmStatic
            fun typeFromString(typeName: String?): Type? {
                if (typeName == null || typeName.nullIfBlank == null) {
                    // a missing or blank type name defaults to text
                    return TEXT
                }
                // Matching ignores case, so "Graph" or "TEXT" parse, while any other nonblank name
                // such as "chart" falls through to null.
                if (typeName.equals(TEXT.asString(), ignoreCase = true)) {
                    return TEXT
                }
                return if (typeName.equals(GRAPH.asString(), ignoreCase = true)) {
                    GRAPH
                } else null

            }
        }
    }

    /**
     * Enumeration of the report generators we know about!
     */
    enum class ReportGenerator(val longID: String?, val shortID: String?, val reportType: Type) {
        // GRAPH TYPES
        NETWORTH_G("com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph", "networthgraph", Type.GRAPH),
        /**
         * Each constant pairs a long ID, a short ID and the report type; the short ID is what
         * ReportSpec stores to name its generator.
         */
        ACCBALANCE_G(
            "com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph",
            "acctbalgraph", Type.GRAPH
        ),
        ASSETALLOCATE_G(
            "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph",
            "assetdistgraph", Type.GRAPH
        ),
        CURRENCY_G("com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph", "currgraph", Type.GRAPH),
        EXPENSES_G("com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph", "expensesgraph", Type.GRAPH),
        INCOME_EXPENSE_G(
            "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph",
            "incexpgraph", Type.GRAPH
        ),
        INCOME_G("com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph", "incomegraph", Type.GRAPH),
        SECPERF_G(
            "com.pelnovia.apps.md.view.gui.graphtool.SecurityPerformanceGraph",
            "secperfgraph", Type.GRAPH
        ),

        // TEXT TYPES
        NETWORTH_T("com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport", "networthrpt", Type.TEXT),
        ACCBALANCE_T("com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport", "acctbalrpt", Type.TEXT),
        ASSETALLOCATE_T(
            "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport",
            "assetdistrpt", Type.TEXT
        ),
        DETAILEDCASHFLOW_T(
            "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport", "detcashflowrpt",
            Type.TEXT
        ),
        CASHFLOW_T("com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport", "cashflowrpt", Type.TEXT),
        INCEXP_T("com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport", "incexprpt", Type.TEXT),
        DETAILEDINCEXP_T(
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport",
            "detincexprpt", Type.TEXT
        ),
        TXN_T("com.pelnovia.apps.md.view.gui.reporttool.TxnReport", "txnrpt", Type.TEXT),
        XFER_T("com.pelnovia.apps.md.view.gui.reporttool.TransferReport", "xfrrpt", Type.TEXT),
        DETAILEDXFER_T(
            "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport",
            "detxfrrpt", Type.TEXT
        ),
        SEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.SearchReport", "searchrpt", Type.TEXT),
        INVSEARCH_T("com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport", "invsearchrpt", Type.TEXT),
        BUDGET_T("com.pelnovia.apps.md.view.gui.reporttool.BudgetReport", "budgetrpt", Type.TEXT),
        MISSCHECKS_T(
            "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport",
            "misschecksrpt", Type.TEXT
        ),
        COSTBASIS_T("com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport", "costbasisrpt", Type.TEXT),
        CAPGAINS_T("com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport", "capgainsrpt", Type.TEXT),
        INVESTPERF_T(
            "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport",
            "investperfrpt", Type.TEXT
        ),
        PORTFOLIO_T("com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport", "portfoliorpt", Type.TEXT),
        VAT_T("com.pelnovia.apps.md.view.gui.reporttool.VATReport", "vatrpt", Type.TEXT),
        TAGTOTAL_T("com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport", "tagtotalrpt", Type.TEXT),
        RECONCILIATION_T(
            "com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport",
            "reconcilerpt", Type.TEXT
        ),
        SECURITY_HISTORY_T(
            "com.pelnovia.apps.md.view.gui.reporttool.PriceHistoryReport",
            "sec_price_history", Type.TEXT
        ),
        SECURITY_DETAILS_T(
            "com.pelnovia.apps.md.view.gui.reporttool.SecurityDetailsReport",
            "secdetsrpt", Type.TEXT
        ),
        CURRENCY_HISTORY_T(
            "com.pelnovia.apps.md.view.gui.reporttool.CurrencyHistoryReport",
            "curr_rate_history", Type.TEXT
        );

        /**
         * Registration uses put, so a constant whose lowercased ID equals an earlier one's
         * replaces that entry in the table.
         */
        init {
            // register this generator under both of its IDs for case-insensitive lookup
            if (longID != null) {
                reportGeneratorsByIDs[longID.lowercase(Locale.ROOT)] = this
            }
            if (shortID != null) {
                reportGeneratorsByIDs[shortID.lowercase(Locale.ROOT)] = this
            }
        }

        companion object {
            /**
             * @param shortIDOrClassname can be either the full class name, or the short ID.
             * @return the ReportGenerator type or null if none was found.
             */
            @JvmStatic
            fun reportTypeForID(shortIDOrClassname: String): ReportGenerator? {
                // Lowercasing with Locale.ROOT on both sides makes "TXNRPT" and "txnrpt" both
                // resolve to TXN_T; an ID in neither form gives null.
                return reportGeneratorsByIDs[shortIDOrClassname.lowercase(Locale.ROOT)]
            }

            @JvmStatic
            fun reportTypeForLegacyID(reportID: String): ReportGenerator? {
                // Legacy IDs are resolved through the same table as current long and short IDs.
                return reportTypeForID(reportID)
            }
        }
    }

    override fun getSyncItemType(): String = "mem_rpt"

    /**
     * The name is written as an empty string when null, and assigning the generator also records
     * its type through the reportGenerator setter.
     */
    constructor(book: AccountBook, name: String?, repgen: ReportGenerator?) : this(book) {
        setEditingMode()
        this.name = name ?: ""
        this.reportGenerator = repgen
    }

    /**
     * Changes to this item are not synced automatically.
     */
    override fun autoSyncsChanges(): Boolean {
        return false
    }

    /**
     * Return the internal report name if present, or the name of the report generator.
     */
    var name: String?
        get() = getParameter(PARAM_NAME) ?: this.reportGenerator?.name.nullIfBlank
        set(newName) {
            // The getter falls back to the generator constant's name, such as "TXN_T", only when
            // getParameter gives null for this key.
            setParameter(PARAM_NAME, newName)
        }

    var reportParameters: SyncRecord
        get() {
            // Report-specific settings sit as a nested record under the "params" key instead of as
            // top-level parameters.
            return getInfo().getSubset(PARAM_SRC)
        }
        set(params) {
            setParameter(PARAM_SRC, params)
        }

    var isMemorized: Boolean
        get() {
            // An absent flag reads as false, so a spec counts as unmemorized, and therefore
            // unsyncable, until the flag is set.
            return getInfo().getBoolean(PARAM_MEMORIZED, false)
        }
        set(isMemorized) {
            getInfo().put(PARAM_MEMORIZED, isMemorized)
        }

    val memorizedCopy: ReportSpec
        get() {
            // The copy uses the one-argument constructor, and the generator is set first so its
            // setter also stores the matching type; the source spec is left unchanged.
            val newInfo = ReportSpec(getBook())
            newInfo.reportGenerator = reportGenerator
            newInfo.name = name
            newInfo.reportParameters = reportParameters
            newInfo.isMemorized = true
            return newInfo
        }

    override fun getPrefKey(key: String): String {
        // Unmemorized specs share keys per generator: generator ID "txnrpt" and key "cols" give
        // "rpt:txnrpt.cols", while memorized specs use the superclass key.
        return if (isMemorized) super.getPrefKey(key) else "rpt:$reportGeneratorID.$key"
    }

    override fun isSyncable(): Boolean {
        // Syncability follows the memorized flag, so only memorized specs take part in syncing.
        return isMemorized
    }

    override fun toString(): String {
        // The display text uses the first of: a nonblank name, the generator's short ID, then a
        // fixed placeholder.
        return name.nullIfBlank ?: reportGenerator?.shortID ?: "<unknown report>"
    }

    var reportGenerator: ReportGenerator?
        get() {
            // The generator is not cached: each read looks up the stored ID, so an ID no constant
            // registered gives null.
            return reportGeneratorID?.let { ReportGenerator.reportTypeForID(it) }
        }
        set(repgen) {
            // Only the short ID is stored, and getters resolve it back through reportTypeForID.
            setParameter(PARAM_RPTGEN, repgen?.shortID)
            // A null generator leaves the stored type unchanged, so the type getter can still fall
            // back to it.
            if (repgen != null) {
                this.reportType = repgen.reportType
            }
        }

    val reportGeneratorID: String?
        get() {
            // A blank stored ID is treated as absent.
            return getParameter(PARAM_RPTGEN).nullIfBlank
        }

    var reportType: Type?
        get() {
            // The generator's own type wins over the stored type: with generator "txnrpt" and
            // stored type "graph" this gives TEXT; the stored type is read only when no generator
            // resolves.
            return this.reportGenerator?.reportType ?: Type.Companion.typeFromString(
                getParameter(
                    PARAM_TYPE
                ).nullIfBlank
            )
        }
        set(newType) {
            // A null type is ignored and the stored value stays.
            if (newType != null) {
                setParameter(PARAM_TYPE, newType.asString())
            }
        }

    companion object {
        /**
         * Same value that getSyncItemType returns.
         */
        const val SYNCABLE_TYPE_VALUE: String = "mem_rpt"

        /**
         * Maps lowercased long and short IDs to generators; it is filled only by ReportGenerator's
         * init block.
         */
        private val reportGeneratorsByIDs: HashMap<String, ReportGenerator> = HashMap()

        // report-specific parameters if we load a memorized report.
        private const val PARAM_SRC: String = "params"

        /**
         * Parameter keys under which the spec's fields are stored in its info record.
         */
        private const val PARAM_RPTGEN: String = "rpt_gen"
        private const val PARAM_TYPE: String = "type"
        private const val PARAM_NAME: String = "name"
        private const val PARAM_MEMORIZED: String = "memorized"
    }
}
