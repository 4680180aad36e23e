/*
 * Shows a window listing the book's transaction reminders that have not yet ended, each with its
 * account, dates and average amounts, and lets the user export that table to CSV. show or reset
 * attaches a single listener to the book's reminder set, and every add, remove or change of a
 * reminder rebuilds all rows from scratch. Each row's yearly average is the transaction's value
 * converted into the book's base currency, multiplied by an estimate of how many times the
 * reminder fires per year. The table model holds these rows, and its renderer converts amounts
 * back into each account's currency for display.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.util.CsvExporter

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.stream.Collectors

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.filechooser.FileFilter
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/**
 * The view is built once in init and can be shown again for another book; the frame is disposed on
 * close, not recreated.
 */
class ReminderSummaryView(private val pelnoviaDateFormatter: PelnoviaDateFormatter) {

    private val jframe = JFrame("Reminder Summary")
    /**
     * Gives the date part of the default export file name, as in
     * moneyforesight-reminder-summary-2024-03-01.csv.
     */
    private val dateTimeFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd")
    private val tableModel = ReminderSummaryTableModel()
    /**
     * One listener instance is reused, so the remove call in setAccountBook or
     * onAccountBookClosing detaches exactly what addReminderListener attached.
     */
    private val reminderListener: ReminderListener = ReminderListenerImpl()

    /**
     * Set by setAccountBook; reminders is the set the listener is currently attached to, or null
     * when there is none.
     */
    private var book: AccountBook? = null
    private var reminders: ReminderSet? = null

    init {
        jframe.jMenuBar = createMenuBar()
        jframe.add(createCentrePanel())
        jframe.add(createButtonPanel(), BorderLayout.SOUTH)
        // pack runs before setLocationRelativeTo(null), so the window's final size is known when
        // Swing centres it on the screen.
        jframe.pack()
        jframe.setLocationRelativeTo(null)
    }

    private fun createMenuBar(): JMenuBar {
        val menuBar = JMenuBar()
        menuBar.add(createFileMenu())
        return menuBar
    }

    private fun createFileMenu(): JMenu {
        val menu = JMenu("File")
        val exportToCsvMenuItem = JMenuItem(object : AbstractAction("Export to CSV...") {
            override fun actionPerformed(e: ActionEvent) {
                onExportForecastActionPerformed()
            }
        })
        menu.add(exportToCsvMenuItem)
        menu.addSeparator()
        val closeMenuItem = JMenuItem(object : AbstractAction("Close") {
            override fun actionPerformed(e: ActionEvent) {
                jframe.dispose()
            }
        })
        menu.add(closeMenuItem)
        return menu
    }

    private fun createCentrePanel(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        panel.add(createTable(), BorderLayout.CENTER)
        return panel
    }

    private fun createTable(): JScrollPane {
        val table = JTable(tableModel)
        table.fillsViewportHeight = true
        table.autoCreateRowSorter = true
        table.preferredScrollableViewportSize = Dimension(800, 600)
        // Must run after the JTable is built from the model, because it looks up each column in
        // the table's column model by index and sets that column's renderer.
        tableModel.configure(table)
        return JScrollPane(table)
    }

    private fun createButtonPanel(): JPanel {
        val closeAction: Action = object : AbstractAction("Close") {
            override fun actionPerformed(e: ActionEvent) {
                jframe.dispose()
            }
        }
        // The same close action backs the button and is also registered with the frame's layered
        // pane through UiComponentUtils.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, jframe.layeredPane)
        val closeButton = JButton(closeAction)
        val panel = JPanel(FlowLayout(FlowLayout.RIGHT))
        panel.add(closeButton)
        panel.border = BorderFactory.createEmptyBorder(5, 0, 5, 5)
        return panel
    }

    /**
     * Rows are rebuilt before the frame becomes visible, so it never shows rows left over from an
     * earlier book.
     */
    fun show(accountBook: AccountBook?) {
        reset(accountBook)
        jframe.isVisible = true
    }

    fun reset(accountBook: AccountBook?) {
        setAccountBook(accountBook)
        refresh()
    }

    private fun refresh() {
        val reminderRows = createReminderRows()
        tableModel.setRows(reminderRows)
    }

    /**
     * The old set is detached before the fields change, so a previously shown book no longer
     * triggers refreshes; a null book leaves no listener attached and no rows.
     */
    private fun setAccountBook(accountBook: AccountBook?) {
        reminders?.let {
            removeReminderListener(it)
        }
        book = accountBook
        reminders = accountBook?.reminders
        reminders?.let {
            addReminderListener(it)
        }
    }

    private fun createReminderRows(): List<ReminderSummaryTableRow> {
        // With no reminder set, the table is emptied rather than left showing stale rows.
        val rs = reminders ?: return emptyList()
        val today = DateUtil.getStrippedDateInt()
        // Only TRANSACTION reminders are kept, and a lastDateInt of zero or below counts as having
        // no end; for example, a reminder whose last date is before today is dropped, while one
        // ending today is kept.
        return rs.getAllReminders().stream()
            .filter { it.reminderType == Reminder.Type.TRANSACTION }
            // Skip reminders that have already ended
            .filter { it.lastDateInt <= 0 || it.lastDateInt >= today }
            .map { createTableRow(it) }
            .collect(Collectors.toList())
    }


    /**
     * Only the yearly average is passed in; the weekly and monthly values shown in the table come
     * from ReminderSummaryTableRow itself.
     */
    private fun createTableRow(transactionReminder: Reminder): ReminderSummaryTableRow {
        val reminderDescription = transactionReminder.description
        val account = getAccount(transactionReminder)
        val yearlyAverageInBaseCurrency = getReminderYearlyAverage(transactionReminder)
        val initialDate = transactionReminder.getInitialDateInt()
        val lastDate = transactionReminder.lastDateInt
        return ReminderSummaryTableRow(
            reminderDescription,
            account,
            initialDate,
            lastDate,
            yearlyAverageInBaseCurrency
        )
    }

    /**
     * Worked example: a value of 100.00 in the base currency, repeating on one weekday with
     * repeatWeeklyModifier 0, gives 100.00 * 52 = 5200.00.
     */
    private fun getReminderYearlyAverage(transactionReminder: Reminder): Double {
        val parentTxn = transactionReminder.transaction
        val txnAmountInAccountCurrency = parentTxn.value
        val accountCurrencyType = parentTxn.account.currencyType
        val baseCurrency = transactionReminder.book.currencies.baseType
        // The stored long value is converted from the account's currency to the base currency
        // first and only then turned into a double, so every row is summed on the same currency
        // basis.
        val txnAmountInBaseCurrencyAsLong = CurrencyUtil.convertValue(
            txnAmountInAccountCurrency,
            accountCurrencyType, baseCurrency
        )
        val txnAmountInBaseCurrencyAsDouble = baseCurrency.getDoubleValue(txnAmountInBaseCurrencyAsLong)
        val yearlyOccurrences = getYearlyOccurrences(transactionReminder)
        return txnAmountInBaseCurrencyAsDouble * yearlyOccurrences
    }

    /**
     * The daily, weekly, monthly and yearly counts are simply added, so a reminder that sets
     * several repeat kinds counts all of them; an exception from an unknown modifier ends the
     * whole refresh.
     */
    private fun getYearlyOccurrences(transactionReminder: Reminder): Double {
        val monthOccurrencesPerYear = getMonthOccurrencesPerYear(transactionReminder)
        return getDayOccurrencesPerYear(transactionReminder) +
                getWeekOccurrencesPerYear(transactionReminder) +
                monthOccurrencesPerYear +
                getYearlyOccurrence(transactionReminder)
    }

    /**
     * A repeatDaily of 0 means no daily repeat; otherwise 365 is divided by the interval, so 14
     * gives about 26.07 per year.
     */
    private fun getDayOccurrencesPerYear(reminder: Reminder) =
        if (reminder.repeatDaily == 0)
            0.0
        else 365.0 / reminder.repeatDaily

    private fun getWeekOccurrencesPerYear(reminder: Reminder): Double {
        val repeatWeeklyDays =
            reminder.repeatWeeklyDays
        // Each positive entry in repeatWeeklyDays counts as one occurrence per week, and a null
        // array counts as zero.
        val occurrencesPerWeek = repeatWeeklyDays?.count { it > 0 } ?: 0
        val multiplier = getWeeksPerYearMultiplier(reminder.repeatWeeklyModifier)
        return occurrencesPerWeek * multiplier
    }

    /**
     * Modifier 0 gives 52, modifiers 1, 2, 3, 4 and 6 give 12, and 5 gives 4; for example, two
     * weekdays with modifier 0 make 104 occurrences a year, and any other value throws
     * IllegalArgumentException.
     */
    private fun getWeeksPerYearMultiplier(repeatWeeklyModifier: Int) =
        when (repeatWeeklyModifier) {
            0 -> {
                52.0
            }
            1,
            2,
            3,
            4,
            6 -> {
                12.0
            }
            5 -> {
                4.0
            }
            else -> {
                throw IllegalArgumentException("Unknown repeatWeeklyModifier: $repeatWeeklyModifier")
            }
        }

    private fun getMonthOccurrencesPerYear(transactionReminder: Reminder): Double {
        val repeatMonthly = transactionReminder.repeatMonthly
        // Each positive entry in repeatMonthly is one occurrence per repeated month, and a null
        // array counts as zero; for example, two entries with modifier 1 give 2 * 6 = 12 a year.
        val occurrencesPerMonth = repeatMonthly?.count { it > 0 } ?: 0
        return occurrencesPerMonth * getMonthsPerYearMultiplier(transactionReminder)
    }


    private fun getYearlyOccurrence(reminder: Reminder): Int {
        return if (reminder.repeatYearly) 1 else 0
    }

    /**
     * The multiplier is the number of months per year in which the reminder fires: modifier 0
     * gives 12, and 1 to 4 give 6, 4, 3 and 2, while any other value throws
     * IllegalArgumentException.
     */
    private fun getMonthsPerYearMultiplier(reminder: Reminder) =
        when (reminder.repeatMonthlyModifier) {
            0 ->
                // Every month of the Year.
                12.0

            // "Every other month."
            1 ->
                6.0


            2 -> {
                4.0
            }

            3 ->
                3.0

            4 -> {
                2.0
            }

            else -> {
                throw IllegalArgumentException("Unknown repeatMonthlyModifier: " + reminder.repeatMonthlyModifier)
            }
        }

    private fun getAccount(reminder: Reminder): Account {
        val parentTxn: ParentTxn = reminder.transaction
        return parentTxn.account
    }

    private fun getBaseCurrency(): CurrencyType? {
        return book?.currencies?.baseType
    }


    /**
     * Detaches the listener and empties the table so the view drops every reference to the closing
     * book's reminders; the book field itself keeps its value.
     */
    fun onAccountBookClosing() {
        reminders?.let {
            removeReminderListener(it)
        }
        reminders = null
        refresh()
    }

    private fun removeReminderListener(reminderSet: ReminderSet) {
        reminderSet.removeReminderListener(reminderListener)
    }


    private fun addReminderListener(reminderSet: ReminderSet) {
        reminderSet.addReminderListener(reminderListener)
    }

    /**
     * The file filter only controls which files the chooser lists; the file saved is whatever the
     * user approves.
     */
    private fun onExportForecastActionPerformed() {
        val fileChooser = JFileChooser()
        fileChooser.fileFilter = object : FileFilter() {
            override fun accept(f: File): Boolean {
                return f.isDirectory || f.name.lowercase().endsWith(".csv")
            }

            override fun getDescription(): String {
                return "CSV files (*.csv)"
            }
        }
        val formattedDate = dateTimeFormatter.format(Date())
        // The preselected file sits in the chooser's current directory and carries today's date,
        // so the dialog opens with a suggested name.
        val dummyFile =
            File(fileChooser.currentDirectory, "moneyforesight-reminder-summary-" + formattedDate + ".csv")
        fileChooser.selectedFile = dummyFile
        val response = fileChooser.showSaveDialog(jframe)
        if (response == JFileChooser.APPROVE_OPTION) {
            val selectedFile = fileChooser.selectedFile
            val csvExporter = CsvExporter()
            // The exporter is given the table model, so it sees the model's rows in model order,
            // not the on-screen sort order.
            csvExporter.export(selectedFile, tableModel)
        }
    }

    /**
     * Every callback ignores which reminder changed and rebuilds the full list of rows.
     */
    private inner class ReminderListenerImpl : ReminderListener {
        override fun reminderRemoved(r: Reminder) {
            refresh()
        }

        override fun reminderAdded(r: Reminder) {
            refresh()
        }

        override fun reminderModified(r: Reminder) {
            refresh()
        }
    }


    /**
     * The columns are declared in init, and getValueAt maps column indexes to row fields in the
     * same order, so the two must be changed together.
     */
    inner class ReminderSummaryTableModel : AbstractTableModel() {
        private val columnDescriptors: MutableList<TableColumnDescriptor> = ArrayList()
        private val rows: MutableList<ReminderSummaryTableRow> = ArrayList()

        init {
            val renderer: TableCellRenderer = Renderer()
            addColumn(NAME_COLUMN_NAME, String::class.java, renderer)
            addColumn(ACCOUNT_COLUMN_NAME, String::class.java, renderer)
            // The boxed classes are reported by getColumnClass for these columns.
            addColumn(INITIAL_DATE_COLUMN_NAME, Int::class.javaObjectType, renderer)
            addColumn(LAST_DATE_COLUMN_NAME, Int::class.javaObjectType, renderer)
            addColumn(WEEKLY_COLUMN_NAME, Double::class.javaObjectType, renderer)
            addColumn(MONTHLY_COLUMN_NAME, Double::class.javaObjectType, renderer)
            addColumn(YEARLY_COLUMN_NAME, Double::class.javaObjectType, renderer)
        }

        /**
         * Both the column's key and its label are taken from the column name, and the renderer
         * later looks up that label to choose a format.
         */
        private fun addColumn(columnName: String, columnClass: Class<*>, columnCellRenderer: TableCellRenderer?) {
            val builder = TableColumnDescriptor.Builder(columnName, columnName)
            builder.columnClass(columnClass)
            if (columnCellRenderer != null) {
                builder.cellRenderer(columnCellRenderer)
            }
            columnDescriptors.add(builder.build())
        }

        override fun getColumnName(column: Int): String {
            return columnDescriptors[column].columnLabel
        }

        override fun getRowCount(): Int {
            return rows.size
        }

        override fun getColumnCount(): Int {
            return columnDescriptors.size
        }

        override fun getColumnClass(columnIndex: Int): Class<*> {
            return columnDescriptors[columnIndex].columnClass
        }

        /**
         * Dates come back as Int and averages as Double, matching the classes declared for those
         * columns and the casts in Renderer; any index past 6 yields an empty string.
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val row = rows[rowIndex]
            return when (columnIndex) {
                0 -> {
                    row.reminderName
                }

                1 -> {
                    row.accountName
                }

                2 -> {
                    row.initialDate
                }

                3 -> {
                    row.lastDate
                }

                4 -> {
                    row.weeklyAverage
                }

                5 -> {
                    row.monthlyAverage
                }

                6 -> {
                    row.yearlyAverage
                }

                else -> {
                    ""
                }
            }
        }

        /**
         * Every cell is read-only.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
            return false
        }

        fun clear() {
            rows.clear()
            fireTableDataChanged()
        }

        fun configure(table: JTable) {
            val size = columnDescriptors.size
            for (columnIndex in 0 until size) {
                val columnDescriptor = columnDescriptors[columnIndex]
                val tableColumn = table.columnModel.getColumn(columnIndex)
                columnDescriptor.cellRenderer?.let {
                    tableColumn.cellRenderer = it
                }
                val cellEditor = columnDescriptor.cellEditor
                cellEditor?.let {
                    tableColumn.cellEditor = it
                }
            }
        }

        /**
         * Replaces all rows and fires a full data change, which also makes any active row sorter
         * re-sort; a null list throws at the !! assertion.
         */
        fun setRows(tableRows: List<ReminderSummaryTableRow>?) {
            rows.clear()
            rows.addAll(tableRows!!)
            fireTableDataChanged()
        }

        /**
         * Shared by all columns; it picks the formatting by column name, so it keeps working after
         * the user drags columns into a new order.
         */
        private inner class Renderer : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable,
                value: Any,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                val tableCellRendererComponent =
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                val label = tableCellRendererComponent as JLabel
                // The view column index is converted to the model index first, because the columns
                // on screen may have been reordered.
                val columnName = getColumnName(table.convertColumnIndexToModel(column))
                when (columnName) {
                    INITIAL_DATE_COLUMN_NAME, LAST_DATE_COLUMN_NAME -> {
                        // Date columns hold ints, which pelnoviaDateFormatter turns into display
                        // text.
                        label.text = pelnoviaDateFormatter.format(value as Int)
                    }

                    WEEKLY_COLUMN_NAME,
                    MONTHLY_COLUMN_NAME,
                    YEARLY_COLUMN_NAME
                    -> {
                        // The view row is passed in, and the account is looked up from it
                        // afterwards, because sorting means view rows differ from model rows.
                        val formattedAmount = getFormattedAmount(table, row, value as Double)
                        label.text = formattedAmount
                        label.horizontalAlignment = SwingConstants.RIGHT
                    }

                    else -> {
                        // Only the name and account columns reach this branch, so the text stays
                        // as DefaultTableCellRenderer set it.
                        label.horizontalAlignment = SwingConstants.LEFT
                    }
                }
                return label
            }

            private fun getFormattedAmount(
                table: JTable,
                row: Int,
                amountInBaseCurrencyAsDouble: Double
            ): String {
                // Amounts are held in the base currency of the book but are shown converted to, and formatted in,
                // the currency of the account.
                val accountCurrencyType = getAccountCurrencyType(table, row)
                val amountInAccountCurrencyAsDouble =
                    convertToAccountCurrency(amountInBaseCurrencyAsDouble, accountCurrencyType)
                return AmountFormatter.getFormattedAmount(amountInAccountCurrencyAsDouble, accountCurrencyType)
            }

            private fun getAccountCurrencyType(table: JTable, row: Int): CurrencyType {
                // The row index is converted from sorted view order to model order before indexing
                // into rows; without this step, a sorted table would pick another row's currency.
                val modelRowIndex = table.convertRowIndexToModel(row)
                val tableRow = rows[modelRowIndex]
                val account = tableRow.account
                return account.currencyType
            }

            private fun convertToAccountCurrency(
                amountInBaseCurrencyAsDouble: Double,
                accountCurrencyType: CurrencyType,
            ): Double {
                // The base currency is taken from the account currency's own book, and the amount
                // passes through long values in both currencies before it is turned back into a
                // double.
                val baseCurrency = accountCurrencyType.book.currencies.baseType
                val amountInBaseCurrencyAsLong: Long = baseCurrency.getLongValue(amountInBaseCurrencyAsDouble)
                val amountInAccountCurrencyAsLong: Long = CurrencyUtil.convertValue(
                    amountInBaseCurrencyAsLong,
                    baseCurrency,
                    accountCurrencyType
                )
                return accountCurrencyType.getDoubleValue(amountInAccountCurrencyAsLong)
            }
        }
    }


    /**
     * These names are both the column headers and the keys the renderer switches on, so renaming
     * one changes the header and the matching formatting together.
     */
    companion object {
        private const val NAME_COLUMN_NAME = "Name"
        private const val ACCOUNT_COLUMN_NAME = "Account"
        private const val INITIAL_DATE_COLUMN_NAME = "Initial Date"
        private const val LAST_DATE_COLUMN_NAME = "Last Date"
        private const val WEEKLY_COLUMN_NAME = "Weekly"
        private const val MONTHLY_COLUMN_NAME = "Monthly"
        private const val YEARLY_COLUMN_NAME = "Yearly"
    }
}
