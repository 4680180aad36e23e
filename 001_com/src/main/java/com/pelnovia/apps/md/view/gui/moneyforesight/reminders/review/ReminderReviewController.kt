/*
 * Runs a review window that compares reminder totals with actual transaction totals for each
 * category over a chosen period. It shows two charts above an outline tree table with one row per
 * category. Each refresh reads the current AccountBook, rebuilds the tree nodes and a fresh tree
 * model, and recomputes the all-categories chart; selecting rows in the table feeds their category
 * ids into the second chart. A listener on the book's reminders triggers a refresh on every add,
 * change or removal, and it is detached around bulk changes, on close and when the book goes away.
 * The Tools menu starts a flow that builds suggested reminders from past transactions in
 * categories that have no reminder, adds them to the book at once, and later keeps them or removes
 * the unapplied ones. Review settings are saved as JSON on the root account and read back on
 * reset.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelectionDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.Objects
import java.util.function.Consumer
import java.util.stream.Collectors
import java.util.stream.Stream

import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.SwingWorker
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumn
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

import org.jfree.chart.JFreeChart
import org.netbeans.swing.outline.DefaultOutlineModel
import org.netbeans.swing.outline.Outline
import org.netbeans.swing.outline.OutlineModel
import org.netbeans.swing.outline.RowModel
import org.netbeans.swing.outline.TreePathSupport

/**
 * Needs non-null mdGUI and accountHelper, which are forced with !!. It also needs an open account
 * book at construction, because building the charts reads the base currency from the current book.
 */
class ReminderReviewController(
    mdGUI: PelnoviaGUI?,
    featureModuleContext: FeatureModuleContext,
    pelnoviaDateFormatter: PelnoviaDateFormatter,
    accountHelper: AccountHelper?,
    shutdownCallback: ShutdownCallback
) {

    /**
     * Called once the window has been disposed in onCloseActionPerformed, so the owner can release
     * this controller.
     */
    interface ShutdownCallback {
        fun onShutdown()
    }

    private val jframe: JFrame
    private val featureModuleContext: FeatureModuleContext
    private val shutdownCallback: ShutdownCallback
    /**
     * Series for every included category. It drives the left chart and is the collection the
     * no-argument refresh() recomputes.
     */
    private val allCategoriesTimeSeriesCollection: ReminderReviewTimeSeriesCollection
    /**
     * Series limited to categoriesSelectedInTable. It is recomputed only when the table selection
     * changes or the book changes the chart data, and it feeds the chart in the right-hand card.
     */
    private val categoriesSelectedInTableTimeSeriesCollection: ReminderReviewTimeSeriesCollection
    /**
     * A single listener instance, so that add and remove calls on the book's reminders pair up.
     */
    private val reminderListener: ReminderListener
    private val categorySelectionDialog: CategorySelectionDialog
    private val categorySelection: CategorySelection
    /**
     * Holds two cards keyed by CARD_WITH_PROMPT and CARD_WITH_CHART; updateCardLayout switches
     * between them.
     */
    private val topRightCardsPanel: JPanel
    private val treeTable: Outline
    private val reviewPeriodSelectionComponents: ReviewPeriodSelectionComponents
    private val categoryCentricSelectionComponents: CategoryCentricSelectionComponents
    private val reminderRowModel: ReminderRowModel
    private val reminderReviewTreeNodes: ReminderReviewTreeNodes
    /**
     * Compared with the fresh selection before each chart refresh, so an unchanged selection does
     * no work.
     */
    private val categoriesSelectedInTable: MutableSet<String> // account IDs (uuids) of the categories selected in the table
    private val pelnoviaDateFormatter: PelnoviaDateFormatter

    /**
     * The book the listener is attached to and the charts read from. It is null after
     * onAccountBookClosing until reset() reloads it.
     */
    private var accountBook: AccountBook? = null
    /**
     * Both dialogs are created on first use and then reused.
     */
    private var generateRemindersDialog: GenerateRemindersDialog? = null
    private var suggestedRemindersDialog: SuggestedRemindersDialog? = null


    companion object {
        /**
         * Key of the root-account parameter that holds the saved review settings as JSON.
         */
        private const val MEMENTO_KEY: String = "com.pelnovia.apps.md.view.gui.com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight.reminderreviewchart.memento"
        /**
         * CardLayout names; the same strings are used both to add and to show each card.
         */
        private const val CARD_WITH_CHART = "Card with selected categories chart"
        private const val CARD_WITH_PROMPT = "Card with prompt to select categories"

        /**
         * Indices into PROMPT_USER_TO_APPLY_OPTIONS as returned by showOptionDialog. Index 2
         * (Cancel) and a dismissed prompt match neither constant.
         */
        private const val PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY = 0
        private const val PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING = 1

        private val PROMPT_USER_TO_APPLY_OPTIONS = arrayOf<Any>("Apply", "Close without applying", "Cancel")
        /**
         * Shared by both charts.
         */
        private val chartPreferredSize = Dimension(500, 400)
        private val chartMinimumSize = Dimension(100, 100)
    }


    init {
        // The fields the panel builders below read are all set before createMenuBar and
        // createCentrePanel run: the table, the cards panel, the selection components and the time
        // series.
        this.featureModuleContext = Objects.requireNonNull(featureModuleContext, "featureModuleContext")
        jframe = JFrame("Foresight Review")
        this.reminderListener = ReminderListenerImpl()

        this.topRightCardsPanel = JPanel(CardLayout())
        this.treeTable = Outline()
        this.categoryCentricSelectionComponents = CategoryCentricSelectionComponents()

        this.reminderRowModel = ReminderRowModel()
        this.reminderReviewTreeNodes = ReminderReviewTreeNodes()
        this.categoriesSelectedInTable = HashSet()

        this.shutdownCallback = Objects.requireNonNull(shutdownCallback, "shutdownCallback")
        this.pelnoviaDateFormatter = Objects.requireNonNull(pelnoviaDateFormatter, "moneydaneDateFormatter")
        this.allCategoriesTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
        this.categoriesSelectedInTableTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
        // A null accountHelper throws here.
        this.categorySelection = CategorySelection(accountHelper!!)
        this.reviewPeriodSelectionComponents = ReviewPeriodSelectionComponents(pelnoviaDateFormatter)

        jframe.jMenuBar = createMenuBar()
        jframe.add(createCentrePanel())
        jframe.add(createCriteriaPanel(), BorderLayout.SOUTH)
        // Closing the window takes the same path as the Close button, so the listener is detached
        // and settings are saved either way.
        jframe.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                onCloseActionPerformed()
            }
        })

        // Sizes the frame before pack(); setLocationRelativeTo(null) centres it on screen.
        jframe.preferredSize = Dimension(1500, 1000)
        jframe.pack()
        jframe.setLocationRelativeTo(null)

        // Built after pack(). Its OK and Apply actions both push the dialog's chosen ids into
        // categorySelection and refresh.
        categorySelectionDialog = CategorySelectionDialog(
                mdGUI!!,
                jframe,
                CategorySelectionOkAction(),
                CategorySelectionApplyAction()
        )
    }

    private fun createMenuBar(): JMenuBar? {
        val menuBar = JMenuBar()
        menuBar.add(createToolsMenu())
        return menuBar
    }

    private fun createToolsMenu(): JMenu? {
        val menu = JMenu("Tools")
        val showGenerateRemindersDialogAction: JMenuItem = JMenuItem(ShowGenerateRemindersDialogAction())
        menu.add(showGenerateRemindersDialogAction)
        return menu
    }

    private fun createCentrePanel(): JComponent? {
        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, createTopPanelSplitPane(), createTreeTableScrollPane())
        splitPane.isOneTouchExpandable = true
        // Charts sit on top and the table below. The divider starts 300 pixels down, and
        // resizeWeight 0.5 shares any extra height equally.
        splitPane.dividerLocation = 300
        splitPane.resizeWeight = 0.5
        return splitPane
    }

    private fun createTreeTableScrollPane(): JScrollPane {
        treeTable.isColumnHidingAllowed = false
        treeTable.isRootVisible = true

        treeTable.selectionModel.addListSelectionListener { event: ListSelectionEvent ->
            if (event.valueIsAdjusting) {
                return@addListSelectionListener
            }

            val selectedCategoryIds: Set<String> = getSelectedCategoryIds()
            // Only a changed set triggers the card switch and the chart recompute; reselecting the
            // same rows does nothing.
            if (categoriesSelectedInTable != selectedCategoryIds) {
                categoriesSelectedInTable.clear()
                categoriesSelectedInTable.addAll(selectedCategoryIds)
                // Switches the card first, so an empty selection shows the prompt instead of an
                // empty chart.
                updateCardLayout()
                refresh(categoriesSelectedInTableTimeSeriesCollection,
                        categoriesSelectedInTable)
            }
        }

        val scrollPane = JScrollPane()
        scrollPane.setViewportView(treeTable)
        scrollPane.preferredSize = Dimension(1500, 1000)
        scrollPane.minimumSize = Dimension(100, 50)
        return scrollPane
    }

    private fun updateCardLayout() {
        // An empty selection shows the prompt card; one or more ids show the chart card.
        val cardName = if (categoriesSelectedInTable.isEmpty()) CARD_WITH_PROMPT else CARD_WITH_CHART
        val layout: LayoutManager = topRightCardsPanel.getLayout()
        val cardLayout: CardLayout = layout as CardLayout
        cardLayout.show(topRightCardsPanel, cardName)
    }

    /**
     * Reads column 0 of each selected row, the tree column whose values are ReminderReviewTreeNode
     * objects. Each node goes to ReminderReviewControllerSelectedCategoryIdsSubtreeIdsClosure, and
     * the resulting id streams are merged into one set, so duplicates collapse.
     */
    private fun getSelectedCategoryIds(): Set<String> {
        return Arrays.stream(treeTable.getSelectedRows())
                .mapToObj { row: Int ->
                    treeTable.getValueAt(
                            row,
                            0
                    )
                }
                .map { value: Any -> value as ReminderReviewTreeNode }
                .flatMap(ReminderReviewControllerSelectedCategoryIdsSubtreeIdsClosure)
                .collect(Collectors.toSet())
    }

    private fun createTopPanelSplitPane(): JSplitPane? {
        // Left chart over allCategoriesTimeSeriesCollection. The getBaseCurrency call means an
        // account book must already be open when the controller is built.
        val reminderReviewChart =
                ReminderReviewChart(
                        "All Selected Categories",
                        getBaseCurrency(),
                        allCategoriesTimeSeriesCollection,
                        pelnoviaDateFormatter,
                        JFreeChart.DEFAULT_TITLE_FONT,
                        5,
                        chartPreferredSize,
                        chartMinimumSize
                )
        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, reminderReviewChart.chartPanel, createTopRightPanel())
        splitPane.isOneTouchExpandable = true
        splitPane.resizeWeight = 0.5
        return splitPane
    }

    private fun createTopRightPanel(): JPanel? {
        // The prompt card is added first, so CardLayout shows it until a row is selected.
        val cardWithPrompt = createCardWithPromptPanel()
        topRightCardsPanel.add(cardWithPrompt, CARD_WITH_PROMPT)

        val reminderReviewChart =
                ReminderReviewChart(
                        "Categories Selected in Table",
                        getBaseCurrency(),
                        categoriesSelectedInTableTimeSeriesCollection,
                        pelnoviaDateFormatter,
                        JFreeChart.DEFAULT_TITLE_FONT,
                        5,
                        chartPreferredSize,
                        chartMinimumSize
                )
        val chartPanel = reminderReviewChart.chartPanel
        topRightCardsPanel.add(chartPanel, CARD_WITH_CHART)
        return topRightCardsPanel
    }

    private fun createCardWithPromptPanel(): JPanel {
        val cardWithPrompt = JPanel(GridBagLayout())
        cardWithPrompt.background = Color.WHITE

        val promptLabel = JLabel("Click on one or more categories in the table below")
        promptLabel.foreground = Color.GRAY
        promptLabel.font = promptLabel.font.deriveFont(Font.BOLD, 16.0f)
        cardWithPrompt.add(promptLabel, GridC.getc(0, 0).center())

        return cardWithPrompt
    }

    private fun createCriteriaPanel(): JPanel {
        // Bottom strip holding the period controls, the category-centric option and the Select
        // Categories, Refresh and Close buttons. Refresh recomputes with whatever the controls
        // hold at that moment.
        val criteriaPanel = JPanel(FlowLayout(FlowLayout.CENTER))
        criteriaPanel.add(JLabel("Review Period:"))
        criteriaPanel.add(reviewPeriodSelectionComponents.reviewPeriodCombo)
        criteriaPanel.add(reviewPeriodSelectionComponents.startDateField)
        criteriaPanel.add(reviewPeriodSelectionComponents.endDateField)
        criteriaPanel.add(JButton(object : AbstractAction("Select Categories...") {
            override fun actionPerformed(e: ActionEvent) {
                displayCategorySelectionDialog()
            }
        }))

        criteriaPanel.add(categoryCentricSelectionComponents.panel)
        criteriaPanel.add(JButton(object : AbstractAction("Refresh") {
            override fun actionPerformed(e: ActionEvent) {
                refresh()
            }
        }))
        criteriaPanel.add(JButton(object : AbstractAction("Close") {
            override fun actionPerformed(e: ActionEvent) {
                onCloseActionPerformed()
            }
        }))
        return criteriaPanel
    }

    private fun displayCategorySelectionDialog() {
        // Passes the current excluded and included sets, so the dialog opens showing the present
        // choice.
        categorySelectionDialog.show(categorySelection.excluded(), categorySelection.included())
    }

    private fun onShowGenerateRemindersDialogActionPerformed() {
        // Created once and reused; its Next action runs
        // onGenerateRemindersDialogNextActionPerformed.
        if (generateRemindersDialog == null) {
            generateRemindersDialog =
                    GenerateRemindersDialog(jframe, MDAction.make("Next").callback {
                        this.onGenerateRemindersDialogNextActionPerformed()
                    })
        }

        generateRemindersDialog!!.show()
    }

    private fun showSuggestRemindersDialog(suggestedReminders: MutableList<out SuggestedReminderTableRow?>?) {
        // Created on first use with the base currency of the book at that moment. Later calls
        // reuse the dialog and only pass new rows to show().
        if (suggestedRemindersDialog == null) {
            suggestedRemindersDialog = SuggestedRemindersDialog(
                    jframe,
                    object : WindowAdapter() {
                        override fun windowClosing(e: WindowEvent) {
                            onSuggestedRemindersDialogClosing()
                        }
                    },
                    object : AbstractAction("Close") {
                        override fun actionPerformed(e: ActionEvent) {
                            onSuggestedRemindersDialogClosing()
                        }
                    },
                    pelnoviaDateFormatter,
                    accountBook!!.currencies.baseType,
                    { categoryIds: Set<String?> -> onSuggestedReminderCategoriesSelected(categoryIds) },
                    { reminder: Reminder -> onReminderDeleted(reminder) },
                    featureModuleContext
            )
        }

        // The rows passed here are the same ones that addSuggestedRemindersToReminderSet adds to
        // the book right after.
        suggestedRemindersDialog!!.show(suggestedReminders)
    }

    private fun onReminderDeleted(reminder: Reminder) {
        // The listener's reminderRemoved then drops the reminder from the suggestions dialog and
        // refreshes.
        accountBook!!.reminders.removeReminder(reminder)
    }

    /**
     * Suggestions are added to the book as soon as they are generated. Apply therefore only closes
     * the dialog, while Close without applying first removes the reminders still unapplied.
     * Cancel, or dismissing the prompt, leaves the dialog open.
     */
    private fun onSuggestedRemindersDialogClosing() {
        if (anySuggestedRemindersAreUncommitted()) {
            val response = promptUserToApplySuggestedReminders()
            when (response) {
                PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY -> closeSuggestedRemindersDialog()
                PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING -> {
                    deleteUnappliedSuggestedReminders()
                    closeSuggestedRemindersDialog()
                }

                else -> {
                }
            }
        } else {
            closeSuggestedRemindersDialog()
        }
    }

    private fun anySuggestedRemindersAreUncommitted(): Boolean {
        return suggestedRemindersDialog!!.anyUnappliedSuggestions()
    }

    private fun deleteUnappliedSuggestedReminders() {
        // Each removal fires reminderRemoved, so the matching dialog row is dropped and a refresh
        // runs once per reminder.
        suggestedRemindersDialog!!.unappliedReminders.forEach(Consumer { reminder: Reminder? ->
            accountBook!!.reminders.removeReminder(
                    reminder
            )
        })
    }

    private fun closeSuggestedRemindersDialog() {
        // Does nothing when the dialog was never created.
        if (suggestedRemindersDialog != null) {
            suggestedRemindersDialog!!.close()
        }
    }

    private fun promptUserToApplySuggestedReminders(): Int {
        // Parented to the suggestions dialog's frame. Returns the chosen option index, with Apply
        // preselected.
        return JOptionPane.showOptionDialog(
                suggestedRemindersDialog!!.frame,
                "Some suggestions have not been applied. Would you like to apply them?",
                "Apply Suggested Reminders?",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                PROMPT_USER_TO_APPLY_OPTIONS,
                PROMPT_USER_TO_APPLY_OPTIONS[0]
        )
    }

    private fun onSuggestedReminderCategoriesSelected(categoryIds: Set<String?>) {
        // Clearing also fires the selection listener, so an empty id set leaves nothing selected
        // and the prompt card showing.
        treeTable.selectionModel.clearSelection()

        if (categoryIds.isEmpty()) {
            return
        }

        // Expanding must come before selecting. selectRowsFor walks only the rows the table
        // currently shows, and collapsed children have no row.
        expandNodesFor(categoryIds)
        selectRowsFor(categoryIds)
    }

    private fun expandNodesFor(categoryIds: Set<String?>) {
        // Starts at the root of the current outline model, so it reflects the tree built by the
        // last refresh.
        val rootNode = treeTable.outlineModel.root as ReminderReviewTreeNode
        val rootTreePath = TreePath(rootNode)

        val treePaths: MutableList<TreePath?> = ArrayList()

        getPaths(rootTreePath, treePaths, categoryIds)
        val treePathSupport: TreePathSupport = treeTable.outlineModel.treePathSupport
        treePaths.forEach(Consumer { v: TreePath? -> treePathSupport.expandPath(v) })
    }

    private fun selectRowsFor(categoryIds: Set<String?>) {
        // Adds each visible row whose node's account uuid is in categoryIds as its own single-row
        // interval; for example, matches at rows 2 and 5 give two intervals.
        for (i in 0..<treeTable.rowCount) {
            val value = treeTable.getValueAt(i, 0)
            val node = value as ReminderReviewTreeNode
            val accountId = node.getAccountUuid()

            if (categoryIds.contains(accountId)) {
                treeTable.selectionModel.addSelectionInterval(i, i)
            }
        }
    }

    /**
     * Depth-first walk that recurses into every child whether or not it matches, so a matching
     * node below a non-matching parent is still found. Each match adds its full path from the
     * root.
     */
    private fun getPaths(
            parent: TreePath,
            treePaths: MutableList<TreePath?>,
            categoryIds: Set<String?>
    ) {
        val node = parent.lastPathComponent as ReminderReviewTreeNode
        val children = node.getChildren()

        children.forEach(Consumer { childNode: ReminderReviewTreeNode? ->
            val childTreePath = parent.pathByAddingChild(childNode)
            if (categoryIds.contains(childNode!!.getAccountUuid())) treePaths.add(childTreePath)
            getPaths(childTreePath, treePaths, categoryIds)
        })
    }

    private fun onGenerateRemindersDialogNextActionPerformed() {
        // Closes the prompt and widens the review to every category over
        // ReminderReviewPeriod.TWELVE_MONTHS_AGO. It then refreshes so the tree nodes are rebuilt
        // for that period, since the suggestion search reads their sums.
        generateRemindersDialog!!.close()
        categorySelection.includeEverything()
        reviewPeriodSelectionComponents.setPeriod(ReminderReviewPeriod.TWELVE_MONTHS_AGO)
        refresh()

        // Suggestions are computed on a worker thread. done() runs on the event thread, where it
        // shows the dialog and then adds every suggested reminder to the book.
        object : SwingWorker<MutableList<SuggestedReminderTableRow?>, Void?>() {
            override fun doInBackground(): MutableList<SuggestedReminderTableRow?> {
                return generateSuggestedReminders()
            }

            override fun done() {
                try {
                    val suggestedReminders: MutableList<SuggestedReminderTableRow?> = get()
                    showSuggestRemindersDialog(suggestedReminders)
                    addSuggestedRemindersToReminderSet(
                            suggestedReminders
                    )
                } catch (ignored: Exception) {
                }
            }
        }.execute()
    }

    /**
     * Pairs each category node that has transactions but no reminder with the transactions of the
     * selected date range. The rows each node yields are flattened into one list.
     */
    private fun generateSuggestedReminders(): MutableList<SuggestedReminderTableRow?> {
        val categoriesNeedingReminderSuggestions: MutableSet<ReminderReviewTreeNode> =
                findAllCategoriesThatHavePastTransactionsButNoReminder()
        val allTransactionsForSelectedDateRange: MutableList<out Txn> =
                getAllTransactionsForSelectedDateRange()

        return categoriesNeedingReminderSuggestions
                .stream()
                .flatMap<SuggestedReminderTableRow?> { node: ReminderReviewTreeNode ->
                    createSuggesterRemindersFor(
                            node,
                            allTransactionsForSelectedDateRange
                    )
                }
                .collect(Collectors.toList())
    }

    /**
     * Detaching the listener keeps each addReminder from causing its own refresh; done()
     * reattaches it and refreshes once. Reminders go into the book featureModuleContext returns at
     * that time, and nothing is added if that book is null.
     */
    private fun addSuggestedRemindersToReminderSet(suggestedReminders: MutableList<out SuggestedReminderTableRow?>) {
        object : SwingWorker<Void?, Void?>() {
            override fun doInBackground(): Void? {
                detachReminderListener()

                val currentAccountBook = featureModuleContext.getCurrentAccountBook()
                if (currentAccountBook != null) {
                    val accountBook: AccountBook = currentAccountBook
                    suggestedReminders.forEach(Consumer { row: SuggestedReminderTableRow? ->
                        accountBook.reminders.addReminder(
                                row!!.reminder
                        )
                    })
                }

                return null
            }

            override fun done() {
                attachReminderListener()
                refresh()
            }
        }.execute()
    }

    /**
     * Keeps the transactions that the filter built from categoryId accepts. It groups them by the
     * key from ReminderReviewControllerCreateSuggesterRemindersForParentAccountClosure and turns
     * each group into rows according to its size.
     */
    private fun createSuggesterRemindersFor(
            reminderReviewTreeNode: ReminderReviewTreeNode,
            allTransactionsForSelectedDateRange: MutableList<out Txn>
    ): Stream<SuggestedReminderTableRow?> {
        val categoryId = reminderReviewTreeNode.getAccountUuid()

        return allTransactionsForSelectedDateRange
                .stream()
                .filter(ReminderReviewControllerCreateSuggesterRemindersForClosure(categoryId))
                .collect(Collectors.groupingBy(ReminderReviewControllerCreateSuggesterRemindersForParentAccountClosure))
                .entries
                .stream()
                .flatMap { entry -> createSuggestedRemindersFor(entry.value) }
    }

    /**
     * Picks a pattern from the group size alone. Three or fewer transactions give one yearly
     * one-off reminder each, and four give one reminder at the average amount. More than four
     * spread the group's total over a yearly count of payments, truncated by Long division.
     */
    private fun createSuggestedRemindersFor(txns: MutableList<out Txn>): Stream<SuggestedReminderTableRow?> {
        val txnCount = txns.size
        // For example, two transactions give two rows, each dated on its own transaction.
        if (txnCount <= 3) {
            return txns
                    .stream()
                    .map { txn ->
                        val reminder = createReminderForOneOffTxn(txn)
                        // Makes each one-off repeat once a year from the transaction's own date.
                        reminder.repeatYearly = true
                        return@map SuggestedReminderTableRow(reminder, "One-off", accountBook!!.currencies.baseType)
                    }
        }

        // For example, amounts of 100, 200, 300 and 400 give a reminder of 250 through
        // createReminderFor.
        if (txnCount == 4) {
            val reminder = createMonthlyReminder(2, "Every third month", txns)
            return Stream.of(reminder)
        }

        // Groups of 5 to 10 divide the total by 6; for example, eight transactions totalling 1200
        // give 200.
        if (txnCount <= 10) {
            val reminder = createMonthlyReminder(1, "Every other month", txns, 6)
            return Stream.of(reminder)
        }

        // Groups of 11 to 19 divide the total by 12; for example, fifteen transactions totalling
        // 2400 give 200.
        if (txnCount <= 19) {
            val reminder = createMonthlyReminder(0, "Every month", txns, 12)
            return Stream.of(reminder)
        }

        // Twenty to thirty transactions are treated as fortnightly, with the total spread over 26
        // payments. A weekly modifier picks a week of the month, so every second week repeats
        // every 14 days.
        if (txnCount <= 30) {
            // For example, 26 transactions totalling 2600 give 100 every 14 days, while a total of
            // 1000 truncates to 38.
            val reminder = createReminder(txns[0], getTxnTotalDividedBy(txns, 26))
            reminder.repeatDaily = 14
            return Stream.of(SuggestedReminderTableRow(reminder, "Every second week", getBaseCurrency()))
        }

        // Groups of 31 or more divide the total by 52; for example, forty transactions totalling
        // 5200 give 100 a week.
        val reminder = createWeeklyReminder(0, "Weekly", txns, 52)
        return Stream.of(reminder)
    }

    /**
     * Integer division drops the remainder, so the repeated amounts can add up to slightly less
     * than the total.
     */
    private fun getTxnTotalDividedBy(txns: MutableList<out Txn>, dividedBy: Int): Long {
        return getTotalAmount(txns) / dividedBy
    }

    private fun createWeeklyReminder(
            frequency: Int, frequencyDescription: String, txns: MutableList<out Txn>,
            dividedBy: Int
    ): SuggestedReminderTableRow? {
        val reminderTxnAmount = getTxnTotalDividedBy(txns, dividedBy)

        val reminder = createReminder(txns[0], reminderTxnAmount)
        reminder.setRepeatWeekly(frequency, intArrayOf(1))

        return SuggestedReminderTableRow(reminder, frequencyDescription, getBaseCurrency())
    }

    private fun createMonthlyReminder(
            frequency: Int,
            frequencyDescription: String,
            txns: MutableList<out Txn>
    ): SuggestedReminderTableRow? {
        // Uses the average of all the group's amounts, not a share of the total.
        val reminder = createReminderFor(txns)
        reminder.setRepeatMonthly(frequency, intArrayOf(1))

        return SuggestedReminderTableRow(reminder, frequencyDescription, getBaseCurrency())
    }

    private fun createMonthlyReminder(
            frequency: Int, frequencyDescription: String, txns: MutableList<out Txn>,
            dividedBy: Int
    ): SuggestedReminderTableRow? {
        val reminderTxnAmount = getTxnTotalDividedBy(txns, dividedBy)

        // Only the first transaction's first split is copied; the amount comes from the divided
        // total.
        val reminder = createReminder(txns[0], reminderTxnAmount)
        reminder.setRepeatMonthly(frequency, intArrayOf(1))

        return SuggestedReminderTableRow(reminder, frequencyDescription, getBaseCurrency())
    }

    private fun getBaseCurrency(): CurrencyType {
        // Throws if no account book is open. It reads the context on every call, not the
        // accountBook field.
        val currentAccountBook: AccountBook = featureModuleContext.getCurrentAccountBook()!!
        return currentAccountBook.currencies.baseType
    }

    private fun createReminderFor(txns: MutableList<out Txn>): Reminder {
        val averageTxnAmount = getAverageAmount(txns)
        val firstTxn = txns[0]
        return createReminder(firstTxn, averageTxnAmount)
    }

    /**
     * Copies the transaction down to one split and overwrites that split's amount. The reminder is
     * named after the split's account, starts twelve months before today, and is acknowledged as
     * of today.
     */
    private fun createReminder(txn: Txn, txnAmount: Long): Reminder {
        val newParentTxn = duplicateNewParentTxn(txn)
        // After duplicateNewParentTxn, index 0 is the only split left.
        val split = newParentTxn.getSplit(0)!!
        split.setAmount(txnAmount)

        val fullAccountName = split.account.getFullAccountName()
        val reminder = newTransactionReminder(fullAccountName)
        reminder.transaction = newParentTxn
        val today = DateUtil.getStrippedDateInt()
        val oneYearAgo = DateUtil.incrementDate(today, 0, -12, 0)
        reminder.setInitialDateInt(oneYearAgo)
        reminder.setAcknowledgedInt(DateUtil.getStrippedDateInt())
        return reminder
    }

    private fun getAverageAmount(txns: MutableList<out Txn>): Long {
        // Each group comes from groupingBy and so holds at least one transaction, which keeps the
        // divisor above zero here. The result is truncated.
        val sum = txns
                .stream()
                .mapToLong(ReminderReviewControllerGetAverageAmountSumClosure)
                .sum()

        return sum / txns.size
    }

    private fun getTotalAmount(txns: MutableList<out Txn>): Long {
        return txns
                .stream()
                .mapToLong(ReminderReviewControllerGetTotalAmountClosure)
                .sum()
    }

    /**
     * Unlike createReminder, keeps the copied amount. Both the initial date and the acknowledged
     * date are anchored on the original transaction's date.
     */
    private fun createReminderForOneOffTxn(txn: Txn): Reminder {
        val newParentTxn = duplicateNewParentTxn(txn)
        val split = newParentTxn.getSplit(0)!!

        val fullAccountName: String = split.account.getFullAccountName()
        val reminder: Reminder = newTransactionReminder(fullAccountName)
        reminder.transaction = newParentTxn

        val txnDateInt: Int = txn.dateInt
        reminder.setInitialDateInt(txnDateInt)
        reminder.setAcknowledgedInt(txnDateInt)

        return reminder
    }

    /**
     * Every suggestion starts from a new, unreconciled copy of the source transaction's parent,
     * with placeholder text as its description.
     */
    private fun duplicateNewParentTxn(txn: Txn): ParentTxn {
        val newParentTxn = txn.parentTxn.duplicateAsNew()
        newParentTxn.description = "This is a placeholder. Edit me."
        newParentTxn.clearedStatus = AbstractTxn.ClearedStatus.UNRECONCILED

        // keep only the first split; remove from the end so indices stay valid
        if (newParentTxn.splitCount > 1) {
            // For example, three splits remove index 2 and then index 1, leaving split 0.
            for (i in newParentTxn.splitCount - 1 downTo 1) {
                newParentTxn.removeSplit(i)
            }
        }

        return newParentTxn
    }

    /**
     * Needs a non-null accountBook, which is forced with !!.
     */
    private fun newTransactionReminder(description: String): Reminder {
        val reminder = Reminder(accountBook!!)
        reminder.description = "$description [Suggested by Foresight]"
        reminder.reminderType = Reminder.Type.TRANSACTION

        return reminder
    }

    /**
     * Searches the book's transactions between the start and end dates currently set in the period
     * controls.
     */
    private fun getAllTransactionsForSelectedDateRange(): MutableList<out Txn> {
        val transactionSet = accountBook!!.transactionSet
        val dateRange = DateRange(
                reviewPeriodSelectionComponents.startDate, reviewPeriodSelectionComponents.endDate
        )
        val search = TxnUtil.getSearch(dateRange)
        return transactionSet.getListOfTxnNodes(search)
    }

    /**
     * Uses the sums from the last rebuild of reminderReviewTreeNodes. A node qualifies when its
     * own reminder sum is exactly 0.0 and its own transaction sum is not.
     */
    private fun findAllCategoriesThatHavePastTransactionsButNoReminder(): MutableSet<ReminderReviewTreeNode> {
        val categoryIdsNeedingReminderSuggestions = HashSet<ReminderReviewTreeNode>()
        reminderReviewTreeNodes.rootNode.visitChildren { reminderReviewTreeNode: ReminderReviewTreeNode? ->
            if (reminderReviewTreeNode!!.reminderSumInBaseCurrency == 0.0 && reminderReviewTreeNode.txnSumInBaseCurrency != 0.0) {
                categoryIdsNeedingReminderSuggestions.add(reminderReviewTreeNode)
            }
        }

        return categoryIdsNeedingReminderSuggestions
    }

    /**
     * OK applies the choice and then disposes the dialog; Apply only applies it, leaving the
     * dialog open.
     */
    private fun onCategorySelectionOkActionPerformed() {
        refreshFromCategorySelection()
        categorySelectionDialog.dispose()
    }

    private fun onCategorySelectionApplyActionPerformed() {
        refreshFromCategorySelection()
    }

    /**
     * Replaces the included ids with the dialog's choice before refresh(), which copies them for
     * the tree and the chart.
     */
    private fun refreshFromCategorySelection() {
        val includedCategoryIds = categorySelectionDialog.getSelectedCategoryIds()
        categorySelection.setIncludedCategoryIds(includedCategoryIds)
        refresh()
    }

    /**
     * Combines the tree of review nodes with the six amount columns. The tree column, labelled
     * Category, comes first.
     */
    private fun createTreeModel(): OutlineModel {
        val treeModel: TreeModel = ExpenseAccountTreeModel(reminderReviewTreeNodes)
        return DefaultOutlineModel.createOutlineModel(treeModel, reminderRowModel, true, "Category")
    }

    /**
     * Detaching before saving and disposing leaves no listener on the book once the window is
     * gone; the callback runs last.
     */
    private fun onCloseActionPerformed() {
        detachReminderListener()
        savePreferences()

        jframe.dispose()
        shutdownCallback.onShutdown()
    }

    @SuppressWarnings("SameParameterValue")
    private fun setPeriodEnabled(enabled: Boolean) {
        reviewPeriodSelectionComponents.setEnabled(enabled)
    }

    fun show() {
        reset()
        jframe.isVisible = true
    }

    /**
     * Shows the window, brings it to the front, and opens the generate dialog if the URI asks for
     * it.
     */
    fun show(commandUri: String) {
        show()
        toFront(commandUri)
    }

    private fun shouldWeShowTheGenerateRemindersDialog(commandUri: String) {
        // A plain substring test on the whole URI.
        if (commandUri.contains("showGenerateReminders=true")) {
            onShowGenerateRemindersDialogActionPerformed()
        }
    }

    /**
     * Rebinds to the current book, reapplies its saved settings and redraws.
     */
    fun reset() {
        resetAccountBook()
        reviewPeriodSelectionComponents.resetDateFormatter()
        refresh()
    }

    private fun resetAccountBook() {
        // Detaching uses the old book, so it must run before the field is replaced; attaching then
        // binds to the new one.
        detachReminderListener()
        accountBook = featureModuleContext.getCurrentAccountBook()
        applyMementoFromCurrentAccountBook()
        attachReminderListener()
    }

    private fun attachReminderListener() {
        // Both attach and detach do nothing while no book is loaded.
        if (accountBook != null) {
            accountBook!!.reminders.addReminderListener(reminderListener)
        }
    }

    private fun detachReminderListener() {
        if (accountBook != null) {
            accountBook!!.reminders.removeReminderListener(reminderListener)
        }
    }

    private fun applyMementoFromCurrentAccountBook() {
        if (accountBook == null) {
            return
        }

        // A missing or blank parameter leaves the controls as they are.
        val mementoJson = accountBook!!.getRootAccount().getParameter(MEMENTO_KEY)

        if (StringUtil.isNullOrBlank(mementoJson)) {
            return
        }

        try {
            // Decoded with the shared Gson instance and converted to SavedReminderReviewInfo. Its
            // period, dates and category-centric choice reset the controls, while the included ids
            // come straight from the memento.
            val memento = ForesightGson.GSON.fromJson(
                mementoJson,
                SavedReminderReviewInfoMemento::class.java
            )
            val reminderReviewInfo = SavedReminderReviewInfo.createFromMemento(memento)
            val period = reminderReviewInfo.reviewPeriod
            val startDate = reminderReviewInfo.startDateForReview
            val endDate = reminderReviewInfo.endDateForReview
            val categoryCentric = reminderReviewInfo.categoryCentric

            reviewPeriodSelectionComponents.reset(period, startDate, endDate)
            categoryCentricSelectionComponents.setCategoryCentric(categoryCentric)

            val includedCategoryIds = memento.includedCategoryIds
            categorySelection.setIncludedCategoryIds(HashSet<String>(includedCategoryIds))
        } catch (ignored: Exception) {
        }
//        This means we don't have a memento to read from
    }

    private fun refresh() {
        // Targets the all-categories collection and does all the work on the UI thread. The
        // included ids are copied into a new set, so this pass uses a fixed snapshot.
        val timeSeriesCollection = allCategoriesTimeSeriesCollection
        UiUtil.runOnUIThread(Runnable {
            val includedCategoryIds: MutableSet<String> =
                    HashSet<String>(categorySelection.getIncludedCategoryIds())
            val startDate: Int = reviewPeriodSelectionComponents.startDate
            val endDate: Int = reviewPeriodSelectionComponents.endDate

            // The chart uses the same period and ids as the tree below.
            refresh(timeSeriesCollection, includedCategoryIds)

            reminderReviewTreeNodes.reset(
                    accountBook,
                    startDate,
                    endDate,
                    includedCategoryIds
            )

            // A new model is built each time because ExpenseAccountTreeModel never reports
            // changes. configure runs after setModel so the renderers land on the columns built
            // for the new model.
            treeTable.setModel(createTreeModel())
            reminderRowModel.configure(treeTable)
            treeTable.repaint()
        })
    }

    private fun refresh(
            timeSeriesCollection: ReminderReviewTimeSeriesCollection,
            includedCategoryIds: MutableSet<String>
    ) {
        // Reads the period controls directly, so the selected-categories chart follows the current
        // dates too.
        val startDate: Int = reviewPeriodSelectionComponents.startDate
        val endDate: Int = reviewPeriodSelectionComponents.endDate
        // Without an accountBook there is nothing to chart. refresh() is still called after
        // onAccountBookClosing sets it to null.
        if (accountBook == null) {
            return
        }
        val reminders = accountBook!!.reminders
        val transactionSet = accountBook!!.transactionSet
        val currencyType = accountBook!!.currencies.baseType
        val selectedCategoryCentric: CategoryCentric =
                categoryCentricSelectionComponents.selectedCategoryCentric

        timeSeriesCollection.refresh(
                startDate,
                endDate,
                reminders,
                transactionSet,
                currencyType,
                includedCategoryIds,
                selectedCategoryCentric
        )
    }

    /**
     * Saves settings while the book is still set, then clears the field before refreshing.
     */
    fun onAccountBookClosing() {
        detachReminderListener()
        savePreferences()

        accountBook = null
        refresh()
    }

    private fun savePreferences() {
        // Nothing is saved without a book. The memento stores the period, both dates, the included
        // ids and the category-centric choice.
        if (accountBook != null) {
            val memento = SavedReminderReviewInfoMemento(
                "last_visible_reminder_review",
                reviewPeriodSelectionComponents.selectedPeriod,
                reviewPeriodSelectionComponents.startDate,
                reviewPeriodSelectionComponents.endDate,
                categorySelection.getIncludedCategoryIds(),
                categoryCentricSelectionComponents.selectedCategoryCentric
            )
            // This JSON string is what applyMementoFromCurrentAccountBook parses back.
            val jsonMemento = ForesightGson.GSON.toJson(memento)

            val rootAccount: Account = accountBook!!.getRootAccount()
            rootAccount.setParameterNoNotify(MEMENTO_KEY, jsonMemento!!)
        }
    }

    /**
     * Also where a showGenerateReminders flag in the URI opens the generate dialog.
     */
    fun toFront(commandUri: String) {
        jframe.toFront()
        shouldWeShowTheGenerateRemindersDialog(commandUri)
    }

    /**
     * Ends the same way as the Close button, so settings are saved and shutdownCallback runs.
     */
    fun cleanup() {
        detachReminderListener()
        onCloseActionPerformed()
    }


    private inner class ShowGenerateRemindersDialogAction : AbstractAction("Generate Reminders (beta)...") {
        override fun actionPerformed(e: ActionEvent) {
            onShowGenerateRemindersDialogActionPerformed()
        }
    }


    /**
     * Passed to CategorySelectionDialog by the constructor, as is CategorySelectionApplyAction.
     */
    private inner class CategorySelectionOkAction : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) {
            onCategorySelectionOkActionPerformed()
        }
    }


    private inner class CategorySelectionApplyAction : AbstractAction("Apply") {
        override fun actionPerformed(e: ActionEvent) {
            onCategorySelectionApplyActionPerformed()
        }
    }


    // Exposes the review tree nodes as the tree part of the outline table
    private class ExpenseAccountTreeModel(private val reminderReviewTreeNodes: ReminderReviewTreeNodes) :
            TreeModel {
        /**
         * Listeners are ignored because the model never fires events; refresh() swaps in a whole
         * new model instead.
         */
        override fun addTreeModelListener(l: TreeModelListener) {
        }

        override fun getChild(parent: Any, index: Int): Any {
            val reminderReviewTreeNode = parent as ReminderReviewTreeNode
            // Forces a non-null child for the index the table asks for.
            return reminderReviewTreeNode.getChild(index)!!
        }

        override fun getChildCount(parent: Any): Int {
            val reminderReviewTreeNode = parent as ReminderReviewTreeNode
            return reminderReviewTreeNode.childCount
        }

        override fun getIndexOfChild(parent: Any, child: Any): Int {
            return (parent as ReminderReviewTreeNode).getIndexOfChild(child as ReminderReviewTreeNode)
        }

        override fun getRoot(): Any {
            return reminderReviewTreeNodes.rootNode
        }

        /**
         * Any node without children is a leaf, so a category with no subcategories shows no
         * expander.
         */
        override fun isLeaf(node: Any): Boolean {
            val reminderReviewTreeNode = node as ReminderReviewTreeNode
            return reminderReviewTreeNode.childCount == 0
        }

        override fun removeTreeModelListener(l: TreeModelListener) {
        }

        override fun valueForPathChanged(path: TreePath, newValue: Any) {
        }
    }


    /**
     * Supplies the six amount columns to the right of the tree column. The order in which columns
     * are added must match the indices in getValueFor.
     */
    private inner class ReminderRowModel : RowModel {
        private val COLUMN_NAME_REMINDER = "Reminder"
        private val COLUMN_NAME_REMINDER_WITH_SUBS = "Reminder (inc. subs)"
        private val COLUMN_NAME_DIFF = "Diff"
        private val COLUMN_NAME_ACTUAL = "Actual"
        private val COLUMN_NAME_ACTUAL_WITH_SUBS = "Actual (inc. subs)"
        private val COLUMN_NAME_DIFF_WITH_SUBS = "Diff (inc. subs)"

        private val columnDescriptors = ArrayList<TableColumnDescriptor>()

        init {
            // One renderer instance serves all six columns.
            val renderer: TableCellRenderer = MyRenderer()
            addColumn(COLUMN_NAME_REMINDER, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_ACTUAL, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_DIFF, Double::class.javaPrimitiveType!!, renderer)
            addColumn(
                    COLUMN_NAME_REMINDER_WITH_SUBS,
                    Double::class.javaPrimitiveType!!,
                    renderer
            )
            addColumn(
                    COLUMN_NAME_ACTUAL_WITH_SUBS,
                    Double::class.javaPrimitiveType!!,
                    renderer
            )
            addColumn(
                    COLUMN_NAME_DIFF_WITH_SUBS,
                    Double::class.javaPrimitiveType!!,
                    renderer
            )
        }

        /**
         * The column name serves as both key and label; the renderer is optional.
         */
        private fun addColumn(
                columnName: String,
                columnClass: Class<*>?,
                columnCellRenderer: TableCellRenderer?
        ) {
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

        override fun getColumnCount(): Int {
            return columnDescriptors.size
        }

        override fun getColumnClass(columnIndex: Int): Class<*> {
            return columnDescriptors[columnIndex].columnClass
        }

        /**
         * Indices 0 to 2 give the node's own reminder, actual and diff sums, and 3 to 5 give the
         * same three including subaccounts, all as Double values in base currency.
         */
        override fun getValueFor(node: Any, column: Int): Any {
            val reminderReviewTreeNode = node as ReminderReviewTreeNode

            return when (column) {
                0 -> reminderReviewTreeNode.reminderSumInBaseCurrency // reminder
                1 -> reminderReviewTreeNode.txnSumInBaseCurrency // actual
                2 -> reminderReviewTreeNode.diffInBaseCurrency // diff
                3 -> reminderReviewTreeNode.reminderSumWithSubAccountsInBaseCurrency // reminder_inc_subs
                4 -> reminderReviewTreeNode.txnSumWithSubAccountsInBaseCurrency // actual_inc_subs
                5 -> reminderReviewTreeNode.diffWithSubAccountsInBaseCurrency // diff_inc_subs
                else -> {
                    assert(false)
                    ""
                }
            }
        }

        /**
         * Every cell is read-only, which is why setValueFor does nothing.
         */
        override fun isCellEditable(node: Any, column: Int): Boolean {
            return false
        }

        override fun setValueFor(node: Any, column: Int, value: Any) {
        }

        /**
         * Table column i+1 pairs with descriptor i because column 0 of the Outline is the tree
         * column.
         */
        fun configure(treeTable: Outline) {
            for (i in columnDescriptors.indices) {
                val columnDescriptor = columnDescriptors[i]
                val tableColumn: TableColumn = treeTable.columnModel.getColumn(i + 1)

                val cellRenderer = columnDescriptor.cellRenderer

                if (cellRenderer != null) {
                    tableColumn.cellRenderer = cellRenderer
                }

                val cellEditor = columnDescriptor.cellEditor
                if (cellEditor != null) {
                    tableColumn.cellEditor = cellEditor
                }
            }
        }

        /**
         * Formats each amount in the base currency of the current tree nodes and right-aligns it.
         * Only the two Diff columns are tinted.
         */
        private inner class MyRenderer : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                    table: JTable,
                    value: Any,
                    isSelected: Boolean,
                    hasFocus: Boolean,
                    row: Int,
                    column: Int
            ): Component {
                val label = super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column
                ) as JLabel
                // Values arrive as Double from getValueFor, so the cast holds for these columns.
                val txnAmount = value as Double
                label.text = getFormattedAmount(txnAmount)
                label.horizontalAlignment = SwingConstants.RIGHT

                // Converts the table column index back to the row model's index by skipping the
                // tree column.
                val columnName = getColumnName(column - 1)

                if (isSelected) {
                    // A selected cell always takes the selection background, overriding any tint.
                    label.background = table.selectionBackground
                } else {
                    // A negative diff shows GREEN_FOR_INCOME, a positive one RED_FOR_EXPENSE and
                    // zero white; for example, -25.0 in Diff (inc. subs) is green.
                    if (COLUMN_NAME_DIFF == columnName || COLUMN_NAME_DIFF_WITH_SUBS == columnName) {
                        if (txnAmount < 0.0) {
                            label.background = Colors.GREEN_FOR_INCOME
                        } else if (txnAmount > 0.0) {
                            label.background = Colors.RED_FOR_EXPENSE
                        } else {
                            label.background = Color.WHITE
                        }
                    } else {
                        label.background = Color.WHITE
                    }
                }

                return label
            }

            private fun getFormattedAmount(amountInBaseCurrencyAsDouble: Double): String {
                // Taken from reminderReviewTreeNodes, so it follows the book used in the last
                // refresh.
                val baseCurrency = reminderReviewTreeNodes.baseCurrency
                return AmountFormatter.getFormattedAmount(amountInBaseCurrencyAsDouble, baseCurrency)
            }
        }
    }


    /**
     * Every reminder change in the book, including those made by this window, leads to a full
     * refresh().
     */
    private inner class ReminderListenerImpl : ReminderListener {
        override fun reminderRemoved(r: Reminder) {
            // Drops the row from the suggestions dialog first, so a reminder deleted elsewhere
            // disappears there too.
            removeSuggestedReminder(r)
            refresh()
        }

        override fun reminderAdded(r: Reminder) {
            refresh()
        }

        override fun reminderModified(r: Reminder) {
            refresh()
        }
    }

    private fun removeSuggestedReminder(reminder: Reminder) {
        // Does nothing until the suggestions dialog exists.
        if (suggestedRemindersDialog != null) {
            suggestedRemindersDialog!!.removeReminder(reminder)
        }
    }
}
