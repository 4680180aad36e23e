/*
 * Builds a currency rate history report for the currencies chosen in a configuration panel,
 * limited to a date range. The panel holds a date range picker, a currency selector and a rounding
 * combo box; setParameters restores them from saved settings, and generate reads them back. For
 * each currency, generate lists every snapshot in range, then adds an average row. It saves the
 * settings with the report only when at least one rate was found.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class CurrencyHistoryReport : ReportGenerator() {
    /**
     * Key under which the chosen rounding is saved; a null value means automatic.
     */
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"

    private var currencyList: CurrencySelectList? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    override fun getName(): String {
        return MDStrings.getSingleton().currency_rate_history
    }

    override fun setParameters(settings: SyncRecord?) {
        // The panel is built, or rebuilt on reset, before anything is restored, so that the
        // selector and combo box exist when their saved values are applied.
        val reset = super.checkForResetSignal(settings)
        this.getConfigPanel(reset)

        val loadedSettings = super.checkForDefaultSettings(settings, reset)
        this.dateRanger.loadFromParameters(loadedSettings!!)

        // Older settings may store the selection under "accounts", so that key is used when
        // "currencies" is absent.
        currencyList?.restoreSelection(loadedSettings.getString("currencies", loadedSettings.getString("accounts")))

        // A missing or automatic setting reads as null here, which selects the automatic entry.
        val roundingVal = loadedSettings.getInt(PARAM_DEFAULT_ROUNDING)
        this.getDecimalsPlacesChoice(roundingVal, strings.automatic, this.displayDecimalsChoice)
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The panel is built once and reused unless a reset is asked for; the method is
        // synchronized so two callers cannot build it at once.
        val currentPanel = this.configPanel
        if (reset || currentPanel == null) {
            this.setupConfigPanel(reset)
            val newPanel = this.configPanel // local variable to work around potentially nullable member variable
            // Must run before the non-null assertion below, which reads the selector it creates.
            this.setupCurrencySelector()

            this.displayDecimalsChoice = this.getDecimalsPlacesChoice(null, strings.automatic)
            val currencyList = this.currencyList!!
            val displayDecimalsChoice = this.displayDecimalsChoice!!

            var y = 0
            // addToPanel returns the number of grid rows it used, so the next components start
            // below the date controls.
            y += dateRanger.addToPanel(newPanel, 1, y, true)

            currencyList.layoutComponentUI()
            // Weight 1.0 in both directions lets the currency list take up all the spare space in
            // the panel.
            newPanel.add(currencyList.view as Component, GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth())

            newPanel.add(JLabel(getLabelify(strings.default_price_rounding)), GridC.getc(1, y).label())
            newPanel.add(displayDecimalsChoice, GridC.getc(2, y++).field())

            return newPanel
        }
        return currentPanel
    }

    override fun generate(): Any? {
        this.loadSettingsFromPreferences()

        val config = SyncRecord()
        val currencyList = currencyList!!
        val displayDecimalsChoice = displayDecimalsChoice!!

        val decimalPlaces = displayDecimalsChoice.selectedItem!!
        val dateRange = dateRanger.dateRange

        dateRanger.storeToParameters(config)
        config["currencies"] = currencyList.encodeSelection()

        // Null when the automatic entry is chosen; it is saved as null and passed through to rate
        // formatting.
        val defaultRounding = (displayDecimalsChoice.selectedItem as IntDisplayChoice).value
        config.put(this.PARAM_DEFAULT_ROUNDING, defaultRounding)


        val report = Report2()
        report.title = this.name
        report.subTitle = dateRange.format(_dateFormat)

        val currencyColumn = report.addColumn(ColumnType.currency.getID())
        currencyColumn.title(ColumnType.currency.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.RIGHT)

        val rateColumn = report.addColumn(ColumnType.rate.getID())
        rateColumn.title(ColumnType.rate.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.RIGHT)

        val rateInverseColumn = report.addColumn(ColumnType.rate_inverted.getID())
        rateInverseColumn.title(ColumnType.rate_inverted.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.RIGHT)


        // A false result means no rate fell in the range, so null is returned and no settings are
        // stored.
        val success = this.generateRateReport(report, dateRange, currencyList.selectedCurrencies, defaultRounding)
        if (!success) { // nothing to report
            return null
        }

        super.storeReportSettings(config, report)

        return report
    }


    private fun generateRateReport(report: Report2, dateRange: DateRange, selectedCurrencies: List<CurrencyType>, defaultRounding: Int?): Boolean {
        // Keeps only plain currencies and drops duplicates by equality, keeping the first
        // occurrence; an empty result yields false.
        val currencies: MutableList<CurrencyType> = ArrayList()
        for (curr in selectedCurrencies) {
            if (curr.getCurrencyType() == CurrencyType.Type.CURRENCY && !currencies.contains(curr)) {
                currencies.add(curr)
            }
        }
        if (currencies.isEmpty()) {
            return false
        }
        currencies.sortWith { obj, curr -> obj.compareToCurrency(curr) }

        var overallNumRates = 0
        for (currency in currencies) {

            var totRates = 0.0
            var numRates = 0

            var lastCurrencyHidden = false

            var row: ReportRow? = null

            // Snapshots outside the range are skipped, so a currency with no snapshot in range
            // adds no rows at all.
            for (snap in currency.getSnapshots()) {
                val snapDate = snap.dateInt
                if (!dateRange.containsInt(snapDate)) {
                    continue
                }

                lastCurrencyHidden = currency.hideInUI

                // The header row is added only for the first snapshot in range, so currencies with
                // no data get no header.
                if (numRates == 0) {
                    // begin new currency row set
                    val idString = currency.idString
                    // Trailing blanks are stripped, e.g. id EUR, prefix "€" and empty suffix give
                    // " €" and the suffix " (EUR €)".
                    val prefix = " " + currency.prefix + " " + currency.suffix
                    val prefixTrimmed = prefix.replace("\\s+$".toRegex(), "")
                    val currNameSuffix = " (" + idString + prefixTrimmed + ")"

                    row = report.addRow()
                    row.addCell(currency.name + " " + currNameSuffix).alignLeft().styleBold()
                        .colorInactive(lastCurrencyHidden).reference(currency)
                }

                // The rate column shows the reciprocal of the stored rate and the inverted column
                // shows the stored rate, e.g. a stored 0.8 shows as 1.25 and 0.8.
                val rate = invertRate(snap.rate)
                val rateInverted = snap.rate

                row = report.addRow()
                row.addCell(_dateFormat.format(snapDate)).colorInactive(lastCurrencyHidden)
                row.addCell(this.formatRate(currency, rate, dec, defaultRounding, false))
                    .colorInactive(lastCurrencyHidden)
                row.addCell(this.formatRate(currency, rateInverted, dec, defaultRounding, false))
                    .colorInactive(lastCurrencyHidden)
                row.defaultReference = currency

                // Only the reciprocal values are summed, so the average row's second column is the
                // reciprocal of their mean: stored rates 0.5 and 0.25 give 2 and 4, a mean of 3
                // and 0.333 in the second column.
                totRates += rate
                numRates++
            }

            overallNumRates += numRates
            if (numRates > 0) {
                row = report.addRow()
                row.addCell(strings.graph_avg)
                row.addCell(this.formatRate(currency, (totRates / numRates), dec, defaultRounding, false))
                row.addCell(this.formatRate(currency, invertRate(totRates / numRates), dec, defaultRounding, false))
                row.defaultStyle = CellStyle.Style.BOLD
                row.defaultTotal = CellStyle.Total.SUBTOTAL
                // Applied to the visible cells after they are added, so a hidden currency's
                // average row is greyed out like its detail rows.
                row.visibleCells.forEach { cell -> cell.colorInactive(lastCurrencyHidden) }
                row.defaultReference = currency
                report.addSeparatorRow()
            }
        }
        return overallNumRates > 0
    }

    override fun goneAway() {
        super.goneAway()

        this.currencyList?.cleanUp()
    }


    private fun setupCurrencySelector() {
        currencyList = CurrencySelectList(mdGUI, book, object : CurrencySearch() {
            override fun matches(curr: CurrencyType?): Boolean {
                // Offers only visible plain currencies and leaves out the base currency of the
                // currency's own table.
                return curr != null && !curr.hideInUI && curr.currencyType == CurrencyType.Type.CURRENCY && curr != curr.table.baseType
            }
        })
    }

    /**
     * The combo box shows the text from toString; a null value stands for automatic rounding.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }

    private fun getDecimalsPlacesChoice(
        initialSelection: Int?,
        defaultLabel: String,
        comboChoice: JComboBox<IntDisplayChoice>? = null
    ): JComboBox<IntDisplayChoice> {
        var comboBox = comboChoice
        if (comboBox == null) {
            // Holds 22 entries: index 0 is automatic (null), and indexes 1 to 21 are 0 to 20
            // places.
            comboBox = JComboBox()
            // first entry (null) stands for the automatic setting
            for (i in listOf(null) + (0..20)) {
                val display = i?.toString() ?: defaultLabel
                comboBox.addItem(IntDisplayChoice(i, display))
            }
        }
        // Resetting to automatic first means a null or unmatched selection ends up on automatic.
        comboBox.selectedIndex = 0

        if (initialSelection == null) {
            return comboBox
        }

        // Picks the entry with an equal value, e.g. 4 selects index 5; a value above 20 finds no
        // match and stays automatic.
        for (i in 0 until comboBox.itemCount) {
            if (comboBox.getItemAt(i).value == initialSelection) {
                comboBox.selectedIndex = i
                break
            }
        }
        return comboBox
    }

    private fun formatRate(
        currency: CurrencyType,
        rate: Double,
        decimalChar: Char,
        defaultMaxDecPlaces: Int?,
        fillZeroes: Boolean
    ): String {
        val pddp = currency.priceDisplayDecimalPlaces
        // The currency's own display precision wins; the report default applies only when that is
        // null, and both may be null.
        val maxDecimals: Int? = pddp ?: defaultMaxDecPlaces
        return StringUtils.formatRate(rate, decimalChar, maxDecimals, fillZeroes)
    }


    enum class ColumnType {
        currency,
        rate,
        rate_inverted,
        ;

        fun getID(): String {
            // The enum constant's name, e.g. "rate_inverted", serves as the report column id.
            return this.toString()
        }

        fun getTitle(strings: MDStrings): String {
            return when (this) {
                currency -> {
                    strings.currency
                }

                rate -> {
                    strings.table_column_rate
                }

                rate_inverted -> {
                    strings.table_column_rate_inverted
                }
            }
        }
    }

    companion object {
        /**
         * A zero rate maps to zero instead of producing infinity.
         */
        private fun invertRate(rate: Double): Double {
            return if (rate == 0.0) 0.0 else 1 / rate
        }
    }
}
