/*
 * Builds a report that compares budgeted and actual amounts for one chosen budget over a date
 * range, optionally split into intervals. getConfigPanel creates the Swing controls and keeps them
 * in fields. setParameters fills those controls from a SyncRecord, and generate reads them back to
 * calculate and lay out a Report2. Each row has one category cell plus a budgeted, actual and
 * difference cell for each interval. Both setParameters and generate rely on the controls already
 * existing; setParameters makes sure of this by calling getConfigPanel first. When the user picks
 * a budget in the combo box, its key is saved on the root account as the default, except while
 * _suppressNotifications is set.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.BudgetItemDetail
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Color
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Style
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.util.ArrayList

import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class BudgetReport : ReportGenerator() {
    private var budgetChoice: JComboBox<Budget>? = null
    private var groupByChoice: IntervalChooser? = null
    private var allCategoriesBox: JCheckBox? = null
    private var subtotalCategoriesBox: JCheckBox? = null
    private var showZeroItemsBox: JCheckBox? = null
    /**
     * Set to true only while setParameters changes the combo selection itself, so that the action
     * listener does not overwrite the saved default budget with a value that was merely loaded.
     */
    private var _suppressNotifications = false

    override fun getName(): String {
        return mdGUI.strings().report_budget
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // Without a reset the cached panel and its controls are reused, so any state already in
        // the controls survives; a reset rebuilds every control and sets the date range back to
        // this month.
        if (!reset && configPanel != null) {
            return configPanel!!
        }
        setupConfigPanel(reset, true)
        dateRanger!!.setSelectedOption(DateRangeOption.DR_THIS_MONTH)
        val budgetList = book.budgets
        // The budgets are listed in the order the book returns them, so the first budget is
        // selected until setParameters chooses another.
        budgetChoice = JComboBox<Budget>(budgetList.allBudgets.toTypedArray()) // no sorting
        budgetChoice!!.addActionListener {
            if (!_suppressNotifications) {
                val selectedBudget = budgetChoice!!.selectedItem as? Budget
                // The safe cast gives null for an empty combo box or a non-Budget item, and in
                // that case no default is written.
                if (selectedBudget != null) {
                    // update the default
                    saveDefaultBudget(selectedBudget)
                }
            }
        }

        groupByChoice = IntervalChooser(
            mdGUI as MDResourceProvider, false, arrayOf(
                TimeInterval.NONE,
                TimeInterval.WEEK,
                TimeInterval.MONTH,
                TimeInterval.QUARTER,
                TimeInterval.FISCAL_QUARTER,
                TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR
            ), 0
        )

        // include all categories checkbox
        allCategoriesBox = JCheckBox(strings.report_include_allcats, false)

        // show categories with zeroes for all values
        showZeroItemsBox = JCheckBox(strings.report_budget_show_zeroes, false)

        subtotalCategoriesBox = JCheckBox(strings.report_subtotal_cats, false)

        // build the layout
        var y = 0
        // Labels go in grid column 1 and fields in column 2, and y counts the rows. The date
        // ranger reports how many rows it used, so the rows after it continue below those rows.
        configPanel!!.add(JLabel(UiUtil.getLabelText(mdGUI, "budget")), GridC.getc(1, y).label())
        configPanel!!.add(budgetChoice, GridC.getc(2, y++).field())

        y += dateRanger!!.addToPanel(configPanel!!, 1, y, true)
        configPanel!!.add(groupByChoice, GridC.getc(2, y++).field())

        configPanel!!.add(allCategoriesBox, GridC.getc(2, y++).field())

        configPanel!!.add(showZeroItemsBox, GridC.getc(2, y++).field())

        configPanel!!.add(subtotalCategoriesBox, GridC.getc(2, y++).field())

        // The strut is placed in the row after the last field and is given a y weight.
        configPanel!!.add(Box.createVerticalStrut(8), GridC.getc(1, y).wy(1f))

        return configPanel!!
    }

    override fun setParameters(settings: SyncRecord?) {
        // The panel is fetched, or rebuilt on reset, before anything is loaded, because every step
        // below writes into its controls.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)

        dateRanger!!.loadFromParameters(loadedSettings!!)

        // Budget GUID
        val b = book.budgets.getBudgetWithKey(loadedSettings.getStr("budget_key", null))
        if (b != null) {
            // The flag is raised around the programmatic selection so the listener does not treat
            // a loaded budget as a new user choice.
            _suppressNotifications = true
            budgetChoice!!.selectedItem = b
            _suppressNotifications = false
        } else {
            // check for default budget
            var currentBudget: Budget? = null
            val budgetKeyString = book.rootAccount!!.getParameter(DEFAULT_BUDGET_KEY, null)
            if (budgetKeyString != null) {
                currentBudget = book.budgets.getBudgetWithKey(budgetKeyString)
            }
            if (currentBudget == null) {
                currentBudget = book.budgets.findCurrentBudget()
            }
            if (currentBudget != null) {
                _suppressNotifications = true
                budgetChoice!!.selectedItem = currentBudget
                _suppressNotifications = false
            }
        }

        // group by
        if (loadedSettings.containsKey("group_by")) {
            var groupBy = loadedSettings.getStr("group_by", "")
            // A blank value is passed to selectFromParams as it is. A value that starts with a
            // digit is treated as an old numeric index and converted to a config key first.
            if (!StringUtils.isBlank(groupBy)) {
                // old style URLs stored the group by as an index
                if (groupBy!![0].isDigit()) {
                    groupBy = this.convertOldIndexURL(groupBy)
                }
            }
            groupByChoice!!.selectFromParams(groupBy)
        }

        // include all categories?
        allCategoriesBox!!.setSelected(loadedSettings.getBoolean("all_categories", false))
        subtotalCategoriesBox!!.setSelected(loadedSettings.getBoolean("subtotal_categories", false))

        // show zeroes?
        if (loadedSettings.size == 0) {
            // false by default if no default data
            showZeroItemsBox!!.setSelected(false)
        } else {
            showZeroItemsBox!!.setSelected(loadedSettings.getBoolean("show_zeroes", true))
        }
    }

    private fun saveDefaultBudget(selectedBudget: Budget) {
        // store the key in the root account
        book.rootAccount!!.setParameter(DEFAULT_BUDGET_KEY, selectedBudget.key)
        book.notifyAccountModified(book.rootAccount)
    }

    private fun convertOldIndexURL(groupBy: String): String
    {
        // The whole string must parse as an Int, or toInt throws. For example, "2" maps to MONTH's
        // key, and any value outside 0 to 4 maps to NONE's key.
        val i: Int = groupBy.toInt()

        val intervalLetter: String

        when (i) {
            0 -> intervalLetter = TimeInterval.NONE.configKey
            1 -> intervalLetter = TimeInterval.WEEK.configKey
            2 -> intervalLetter = TimeInterval.MONTH.configKey
            3 -> intervalLetter = TimeInterval.QUARTER.configKey
            4 -> intervalLetter = TimeInterval.YEAR.configKey
            else -> intervalLetter = TimeInterval.NONE.configKey
        }
        return intervalLetter
    }

    override fun generate(): Any? {
        var i: Int
        // config gathers the settings that produced this report. It is stored with the report only
        // when at least one item row is output.
        val config = SyncRecord()
        loadSettingsFromPreferences()
        // With no budget selected, the method stops before anything is built and returns null.
        val budget = budgetChoice!!.selectedItem as? Budget ?: return null
        config.put("budget_key", budget.key)

        // get the base currency and use it for subtotals
        val currencyTable = book.currencies
        val baseCurr = currencyTable.baseType
        val dateRange = dateRanger!!.dateRange
        dateRanger!!.storeToParameters(config)

        val groupBy = groupByChoice!!.selectedInterval

        config.put("group_by", groupBy.configKey)

        // include all categories in budget?
        val showAllCategories = allCategoriesBox!!.isSelected
        config.put("all_categories", showAllCategories)
        val subtotalCats = subtotalCategoriesBox!!.isSelected
        config.put("subtotal_categories", subtotalCats)
        // show 0 values for budget categories that appear as zero?
        val showZeroes = showZeroItemsBox!!.isSelected
        config.put("show_zeroes", showZeroes)

        // calculate the report
        val intervals = GraphInterval.getIntervalList(dateRange, groupBy, _dateFormat, true)

        val numIntervals = intervals.size

        // create the base Report2 object
        val rpt = Report2()
        rpt.title = UiUtil.addLabelSuffix(mdGUI as MDResourceProvider?, getName()) + budget.name
        rpt.subTitle = dateRange.format(_dateFormat)

        // build column headers
        val numHeaders = 1 + 3 * intervals.size
        rpt.addColumn("category").title(strings.category).defaultAlignment(CellStyle.Alignment.LEFT)
        i = 0
        while (rpt.allColumns.size < numHeaders) {
            rpt.addColumn()
                .title(strings.bdgt_amt_s + if (numIntervals > 1) ": " + (intervals[i++]).toTitleString(_locale) else "")
                .defaultAlignment(CellStyle.Alignment.RIGHT)
            rpt.addColumn().title(strings.bdgt_actual_s).defaultAlignment(CellStyle.Alignment.RIGHT)
            rpt.addColumn().title(strings.bdgt_diff_s).defaultAlignment(CellStyle.Alignment.RIGHT)
        }

        val report = budget.calculate(
            intervals.toTypedArray<DateRange?>(),
            showAllCategories,
            showZeroes,
            false
        )

        // This suffix is appended to the name of any item that has no budget items. The budgeted
        // cells of such a row show zero instead of the item's budgeted amounts.
        val uncatKey: String = String.format(" (%s)", strings.noBudget)
        val itemList: MutableList<BudgetItemDetail?> = ArrayList<BudgetItemDetail?>()
        var topCategory: Account? = null
        var itemsFound = 0

        // The running subtotals have one slot per entry of report.actualIncomeList. The
        // accumulation loop below adds exactly that many entries from each item's budgeted and
        // actual arrays.
        var intervalLength: Int = report.actualIncomeList.size
        var subtotalBudgeted: LongArray = LongArray(intervalLength)
        var subtotalActual: LongArray = LongArray(intervalLength)
        subtotalBudgeted.fill(0)
        subtotalActual.fill(0)

        var lastTopCategory: Account? = null
        // order by expense items then income
        for (pass in 0..1) {
            val isIncome = pass == 1
            var foundItem = false
            for (item in report.itemList) {
                if (isIncome && !item.isIncome || !isIncome && item.isIncome) {
                    continue
                }
                if (itemList.contains(item)) {
                    continue
                }
                if (item.hasNoData() && !showZeroes) {
                    continue
                }
                // The heading row is added only when the first shown item of a pass is reached. A
                // pass with no shown items therefore gets no heading, no total row and no
                // separator.
                if (!foundItem) {
                    val rIncExp = rpt.addRow()
                    rIncExp.addCell((if (isIncome) strings.report_incomes else strings.report_expenses))
                        .styleBold()
                    foundItem = true
                }

                // subtotals
                topCategory = item.category?.getParentAtDepth(1)
                // When the top-level parent changes, the previous group, if it has a top-level
                // parent, gets its subtotal row before this item's row is added, and the running
                // sums restart at zero. The sums restart even when subtotal rows are turned off.
                if (topCategory != lastTopCategory) {
                    // item.isIncome always equals isIncome at this point, because the filter above
                    // skips items of the other kind.
                    if (subtotalCats && lastTopCategory != null) {
                        this.addSubtotalRow(
                            item.isIncome,
                            lastTopCategory,
                            baseCurr,
                            subtotalBudgeted,
                            subtotalActual,
                            rpt
                        )
                    }
                    subtotalBudgeted = LongArray(intervalLength)
                    subtotalActual = LongArray(intervalLength)
                    subtotalBudgeted.fill(0)
                    subtotalActual.fill(0)
                }
                lastTopCategory = topCategory

                itemList.add(item)
                val actual = item.actualAmounts
                val budgeted = item.budgetedAmounts
                // An item with an empty budgetItems list has actual amounts but no budget entry.
                // It is labelled with uncatKey, and its row shows a zero budget.
                val notInBudget = if (item.budgetItems.isEmpty()) uncatKey else null
                this.addItemRow(item.isIncome, item.category, baseCurr, budgeted, actual, notInBudget, rpt)
                // These running sums feed the subtotal row of the current top-level group and are
                // independent of the totals in report.
                var j = 0
                val len = subtotalBudgeted.size
                while (j < len) {
                    subtotalBudgeted[j] += budgeted[j]
                    subtotalActual[j] += actual[j]
                    j++
                }
                ++itemsFound
            }

            // The last group of each pass is closed here, because no later category change will
            // trigger its subtotal. lastTopCategory is reset so that the income pass does not
            // compare its first item with the last expense group.
            if (lastTopCategory != null) {
                if (subtotalCats) {
                    this.addSubtotalRow(isIncome, lastTopCategory, baseCurr, subtotalBudgeted, subtotalActual, rpt)
                }
                subtotalBudgeted = LongArray(intervalLength)
                subtotalActual = LongArray(intervalLength)
                subtotalBudgeted.fill(0)
                subtotalActual.fill(0)
                lastTopCategory = null
            }
            // The total rows take their figures from the lists in report, not from the item
            // amounts summed in this method.
            if (foundItem) {
                // add total and separator
                when (pass) {
                    0 -> this.addTotalRow(
                        strings.total_expenses,
                        baseCurr,
                        report.actualExpensesList,
                        report.budgetedExpensesList,
                        false,
                        rpt
                    )

                    1 -> this.addTotalRow(
                        strings.total_income,
                        baseCurr,
                        report.actualIncomeList,
                        report.budgetedIncomeList,
                        true,
                        rpt
                    )
                }
                // add separator row
                rpt.addSeparatorRow()
            }
        }

        // When no item row was output the report is discarded and its settings are not stored, so
        // callers get null.
        if (itemsFound == 0) {
            return null
        }

        // store the report settings
        storeReportSettings(config, rpt)

        return rpt
    }

    /**
     * Every cell in this row is bold and uses the primary colour; only a negative difference is
     * recoloured. The row is marked as a subtotal row.
     */
    private fun addTotalRow(
        labelStr: String?,
        curr: CurrencyType,
        actual: LongArray,
        budgeted: LongArray,
        incomeColumns: Boolean,
        rpt: Report2
    ) {
        val numIntervals = actual.size
        val numCols = 1 + numIntervals * 3
        val elements: Array<String?>
        val colors: Array<Color?>
        val styles: Array<Style?>
        elements = arrayOfNulls<String>(numCols)
        colors = arrayOfNulls<Color>(numCols)
        styles = arrayOfNulls<Style>(numCols)
        elements[0] = labelStr
        colors[0] = CellStyle.Color.PRIMARY
        styles[0] = CellStyle.Style.BOLD

        for (i in 1..<numCols) {
            colors[i] = CellStyle.Color.PRIMARY
            styles[i] = CellStyle.Style.BOLD
        }

        // For example, an expense budget of 500 with 620 spent gives 500 - 620 = -120. An income
        // budget of 1000 with 900 received gives 900 - 1000 = -100. Both differences are shown in
        // the negative colour.
        for (i in 0..<numIntervals) {
            // for expenses, budgeted - actual
            // for income, actual - budgeted
            val diff =
                (if (incomeColumns) (actual[i] - budgeted[i]) else (budgeted[i] - actual[i]))

            // Interval i fills columns 1 + 3i, 2 + 3i and 3 + 3i; for example, i = 1 fills columns
            // 4, 5 and 6.
            elements[1 + i * 3] = curr.formatFancy(budgeted[i], dec)
            elements[2 + i * 3] = curr.formatFancy(actual[i], dec)
            elements[3 + i * 3] = curr.formatFancy(diff, dec)
            if (diff < 0) {
                colors[3 + i * 3] = CellStyle.Color.NEGATIVE
            }
        }
        val row = rpt.addRow()
        for (i in 0..<numCols) {
            row.addCell(elements[i], color = colors[i], style = styles[i])
        }
        row.defaultTotal = CellStyle.Total.SUBTOTAL
    }

    /**
     * Gives one plain row per budget item. A null category is shown with strings.any_category.
     * Only the first cell carries a style and a reference to the category; the other cells carry
     * null for both.
     */
    private fun addItemRow(
        isIncome: Boolean,
        category: Account?,
        curr: CurrencyType,
        budgeted: LongArray,
        actual: LongArray,
        uncatLabel: String?,
        rpt: Report2
    ) {
        val numIntervals = actual.size
        val numCols = 1 + numIntervals * 3

        val elements = arrayOfNulls<String>(numCols)
        val colors = arrayOfNulls<Color>(numCols)
        val styles = arrayOfNulls<Style>(numCols)
        var acctName = category?.fullAccountName ?: strings.any_category

        if (uncatLabel != null) {
            acctName += uncatLabel
        }

        elements[0] = acctName
        colors[0] = CellStyle.Color.PRIMARY
        styles[0] = CellStyle.Style.PLAIN

        for (i in 1..<numCols) {
            colors[i] = CellStyle.Color.PRIMARY
        }

        // This formatted zero stands in for the budgeted amount on rows labelled as not in the
        // budget. Their difference is still calculated from the real budgeted array.
        val emptyVal = curr.formatSemiFancy(0, dec)
        for (i in 0..<numIntervals) {
            // for expenses, budgeted - actual
            // for income, actual - budgeted
            val diff =
                (if (isIncome) (actual[i] - budgeted[i]) else (budgeted[i] - actual[i]))

            elements[1 + i * 3] =
                if (uncatLabel == null) curr.formatSemiFancy(budgeted[i], dec) else emptyVal
            elements[2 + i * 3] = curr.formatSemiFancy(actual[i], dec)
            elements[3 + i * 3] = curr.formatSemiFancy(diff, dec)
            if (diff < 0) {
                colors[3 + i * 3] = CellStyle.Color.NEGATIVE
            }
        }

        val row = rpt.addRow()
        for (i in 0..<numCols) {
            row.addCell(elements[i], color = colors[i], style = styles[i])
                .reference(if (i == 0) category else null)
        }
    }

    /**
     * The name cell is bold and the number cells are italic. The number cells have no colour
     * unless their difference is negative. Every subtotal row is followed by a separator row, so a
     * group ends with a separator even when the pass total follows straight after.
     */
    private fun addSubtotalRow(
        isIncome: Boolean,
        category: Account,
        curr: CurrencyType,
        budgeted: LongArray,
        actual: LongArray,
        rpt: Report2
    ) {
        val numIntervals = actual.size
        val numCols = 1 + numIntervals * 3

        val elements = arrayOfNulls<String>(numCols)
        val styles = arrayOfNulls<Style>(numCols)
        val colors = arrayOfNulls<Color>(numCols)

        // The label is the full name of the top-level parent account, followed by the subtotal
        // word.
        elements[0] = category.fullAccountName + " - " + strings.report_subtotallabel
        styles[0] = CellStyle.Style.BOLD
        colors[0] = CellStyle.Color.PRIMARY

        for (i in 1..<numCols) {
            styles[i] = CellStyle.Style.ITALIC
        }

        for (i in 0..<numIntervals) {
            // for expenses, budgeted - actual
            // for income, actual - budgeted
            val diff =
                (if (isIncome) (actual[i] - budgeted[i]) else (budgeted[i] - actual[i]))

            elements[1 + i * 3] = curr.formatSemiFancy(budgeted[i], dec)
            elements[2 + i * 3] = curr.formatSemiFancy(actual[i], dec)
            elements[3 + i * 3] = curr.formatSemiFancy(diff, dec)
            if (diff < 0) {
                colors[3 + i * 3] = CellStyle.Color.NEGATIVE
            }
        }

        val row = rpt.addRow()
        for (i in 0..<numCols) {
            row.addCell(elements[i], color = colors[i], style = styles[i])
        }

        rpt.addSeparatorRow()
    }

    companion object {
        // this sets the default budget for new budget reports
        private const val DEFAULT_BUDGET_KEY = "budgetReport.defaultBudget"
    }
}
