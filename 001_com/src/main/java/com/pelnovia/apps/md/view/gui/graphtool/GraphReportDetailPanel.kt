/*
 * Shows one graph or report for a ReportSpec, built on a background thread and displayed in a
 * CardLayout that switches among a graph viewer, a report viewer and a status card. The public
 * showGraphOrReport(spec) stores a duplicate of the spec and builds a generator for it. The
 * private showGraphOrReport() then shows a progress placeholder and submits a GenerateGraphTask or
 * GenerateReportTask to a single-thread executor. When a task finishes, its done() records the
 * result's settings and moves to the UI thread to show the graph or report, which also sets
 * isGraph. Print, save, copy, settings and memorize all branch on isGraph. Account changes and
 * confirmed settings edits rerun generation with the current generator.
 */
package com.pelnovia.apps.md.view.gui.graphtool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.getLabelify
import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.view.gui.AccountPanel
import com.pelnovia.apps.md.view.gui.FileExtensionFilter
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.OKButtonListener
import com.pelnovia.apps.md.view.gui.OKButtonPanel
import com.pelnovia.apps.md.view.gui.TitledDetailPanel
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil
import com.pelnovia.apps.md.view.gui.reporttool.Report
import com.pelnovia.apps.md.view.gui.reporttool.Report2
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter.ExportFormat
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil.runOnUIThread

import java.awt.CardLayout
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JProgressBar

/**
 * Registers itself as an account listener during init. cleanUp is the counterpart that unregisters
 * it and shuts down the executor.
 */
class GraphReportDetailPanel(mdGUI: PelnoviaGUI, mainPanel: AccountPanel?) : TitledDetailPanel(mdGUI, mainPanel), AccountListener {
    private val graphViewer = GraphViewer(mdGUI)
    private val reportViewer = ReportViewer(mdGUI)
    private val nothingLabel = JLabel(mdGUI.strings.nothing_to_graph)
    /**
     * Indeterminate bar under the status label. setProgressMessage shows it only while a
     * generation is still in progress.
     */
    private val emptyStateSpinner = JProgressBar().apply {
        isIndeterminate = true
    }
    /**
     * Set by showGraph (true) and showReport (false), so it reflects the last result actually
     * shown. It starts false, so actions take the report branch until a graph has appeared.
     */
    private var isGraph = false
    /**
     * For reports, writes the viewer's common settings into the generator without overriding
     * before the dialog opens, so the dialog starts from what is on screen.
     */
    private val editSettingsAction = MDAction.make(mdGUI.strings.settings).callback { e ->
        if (!isGraph) {
            saveCommonReportSettings(false)
        }
        editSettings()
    }
    /**
     * Reports save their viewer settings with override set to true before printing. Graphs print
     * straight from the graph viewer.
     */
    private val printAction = MDAction.make(mdGUI.strings.report_print).callback { e: ActionEvent ->
        if (isGraph) {
            GraphReportUtil.printGraph(mdGUI, graphViewer)
        } else {
            saveCommonReportSettings(true)
            GraphReportUtil.printReport(mdGUI, reportViewer)
        }
    }
    /**
     * Needs a spec to be shown, because info!! throws otherwise. Only a spec that has a generator,
     * a blank name and is not yet memorized gets a default name from the resources before
     * memorizing.
     */
    private val memorizeAction = MDAction.make(mdGUI.strings.report_memorize).callback { e ->
        val spec = info!!
        val generator = spec.reportGenerator
        if (!isGraph) {
            saveCommonReportSettings(true)
        }
        if (generator != null) {
            if (StringUtils.isBlank(spec.name)) {
                if (!spec.isMemorized) {
                    spec.name = mdGUI.resources.getString(spec)
                }
            }
        }

        val newInfo = GraphReportUtil.memorize(mdGUI, this, spec)
        // The returned spec replaces the shown one and gives the title. A null result leaves the
        // label as it was.
        if (newInfo != null) {
            info = newInfo
            titleLabel.text = newInfo.name
        }
    }
    /**
     * Null until the private showGraphOrReport builds it. The public showGraphOrReport(spec) and
     * goneAway reset it to null. updateButtons enables every action exactly when it is non-null.
     */
    private var generator: GraphReportGenerator? = null
    /**
     * Read and written only inside synchronized(this), in setCurrentTask and cleanUpTask, because
     * tasks finish on the executor thread.
     */
    private var currentTask: FutureTask<*>? = null
    /**
     * A single worker thread, so generation jobs run one at a time in submission order.
     */
    private val executor = Executors.newFixedThreadPool(1)
    /**
     * The duplicate made by the public showGraphOrReport. setCurrentSettings writes its
     * reportParameters, and ReportCalculateTask reads its name on the worker thread.
     */
    private var info: ReportSpec? = null
    /**
     * Replaced by the record that updateCommonReportSettingsInUri returns each time common report
     * settings are saved.
     */
    private var settings = SyncRecord()
    /**
     * A graph is saved directly. A report opens a popup with one entry per export format, placed
     * just below the button when the event source is a component.
     */
    private val saveButtonAction: MDAction = MDAction.make(mdGUI.strings.report_save).callback { evt: ActionEvent ->
        if (isGraph) {
            GraphReportUtil.saveGraph(mdGUI, graphViewer)
        } else {
            val popupMenu = JPopupMenu()
            for (it in getSaveActions()) {
                popupMenu.add(it)
            }
            val source = evt.source
            val component = source as? JComponent
            if (component != null) {
                popupMenu.show(component, 0, component.height)
            } else {
                popupMenu.isVisible = true
            }
        }
    }
    /**
     * Same pattern as the save action, but each report entry copies text to the clipboard instead
     * of writing a file.
     */
    private val copyButtonAction: MDAction = MDAction.make(mdGUI.strings.edit_copy).callback { evt ->
        if (isGraph) {
            GraphReportUtil.copyGraph(mdGUI, graphViewer)
        } else {
            val popupMenu = JPopupMenu()
            for (it in getCopyActions()) {
                popupMenu.add(it)
            }
            val source = evt.source
            val component = source as? JComponent
            if (component != null) {
                popupMenu.show(component, 0, component.height)
            } else {
                popupMenu.isVisible = true
            }
        }
    }
    private var currentReportSettings: SyncRecord? = null
    private val cardLayout = CardLayout()
    private val mainDetailView = JPanel(cardLayout)
    /**
     * Starts on the status card. The label sits above the spinner, anchored south and north so the
     * two meet in the middle.
     */
    init {
        val statusPanel = JPanel(GridBagLayout())
        statusPanel.add(nothingLabel, GridC.getc(0, 0).fillx().south())
        statusPanel.add(emptyStateSpinner, GridC.getc(0, 1).fillx().north())
        val currentFont = nothingLabel.font
        // Bold, and three points larger than the label's default font.
        nothingLabel.font = currentFont.deriveFont(Font.BOLD, currentFont.size + 3.0f)
        nothingLabel.isOpaque = false
        this.isOpaque = false
        mainDetailView.add(graphViewer, CARD_GRAPH)
        mainDetailView.add(reportViewer, CARD_REPORT)
        mainDetailView.add(statusPanel, CARD_NOTHING)
        cardLayout.show(mainDetailView, CARD_NOTHING)
        val actions = arrayOf<MDAction>(editSettingsAction, memorizeAction, printAction, saveButtonAction, copyButtonAction)
        setActionsList(actions.toList())
        addListeners(mdGUI)
    }

    /**
     * Uses the title label's text, which showGraphOrReport, showGraph, showReport and memorize
     * keep up to date. Falls back to an empty string when the label is null.
     */
    override fun getName(): String {
        return if (titleLabel != null) {
            titleLabel.text
        } else ""
    }

    override fun getURI(): String? {
            return null
        }

    /**
     * Works on the duplicate rather than the caller's spec. Clearing generator forces a new
     * generator to be built for this spec instead of reusing the previous one.
     */
    fun showGraphOrReport(info: ReportSpec) {
        val item = info.duplicate()
        this.info = item as ReportSpec
        generator = null
        showGraphOrReport()
    }

    /**
     * Reuses an existing generator, which is the regenerate path, and builds one only when it is
     * null. Returns silently if no generator can be made or no spec is set. The title is the spec
     * name unless blank, otherwise the generator name. For example, a blank name with generator
     * name "Income" gives "Income", and if the spec has no reportGenerator, the unknown label is
     * appended in parentheses.
     */
    private fun showGraphOrReport() {
        if (generator == null) {
            generator = GraphReportGenerator.getGenerator(info, mdGUI)
        }
        val gen = generator ?: return
        val info = this.info ?: return
        var title = getNullIfBlank(info.name) ?: gen.getName()
        if (info.reportGenerator == null) {
            title = "$title (${mdGUI.strings.unknown_graph_report})"
        }
        titleLabel.text = title

        val generating = mdGUI.strings.generating
        val genString = "${getLabelify(generating)} $title"
        setProgressMessage(genString, true, true)
        // Only the GRAPH type gets a graph task. Every other type is cast to ReportGenerator and
        // run as a report.
        if (gen.getType() == ReportSpec.Type.GRAPH) {
            val task = GenerateGraphTask(title, gen)
            setCurrentTask(task)
            executor.execute(task)
        } else {
            val generator1 = generator!!
            val task = GenerateReportTask(title, generator1 as ReportGenerator)
            setCurrentTask(task)
            executor.execute(task)
        }
    }

    /**
     * Drops the generator after letting it release its resources. A later regenerate therefore
     * builds a fresh one from info.
     */
    override fun goneAway() {
        super.goneAway()
        graphViewer.goneAway()
        val gen = generator
        gen?.goneAway()
        generator = null
    }

    /**
     * shutdown stops the executor from accepting new tasks but lets a queued or running task
     * finish.
     */
    fun cleanUp() {
        executor.shutdown()
        removeListeners(mdGUI)
    }

    override fun getMainViewComponent(): JComponent {
        return mainDetailView
    }

    private fun updateButtons() {
        editSettingsAction.isEnabled = generator != null
        printAction.isEnabled = generator != null
        saveButtonAction.isEnabled = generator != null
        memorizeAction.isEnabled = generator != null
        copyButtonAction.isEnabled = generator != null
    }

    /**
     * Settings comes first, then a separator, memorize, print, and the save and copy entries.
     */
    override fun buildActionsMenu(): JPopupMenu {
        val actionMenu = JPopupMenu()
        actionMenu.add(editSettingsAction)
        actionMenu.addSeparator()
        actionMenu.add(memorizeAction)
        actionMenu.add(printAction)
        addSaveMenu(actionMenu)
        addCopyMenu(actionMenu)
        return actionMenu
    }

    /**
     * A graph has a single save path, the button's own action. A report has five, one per export
     * format with its label set via name().
     */
    private fun getSaveActions(): List<MDAction> {
        return if (isGraph) {
            listOf(saveButtonAction)
        } else {
            listOf(
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.HTML).name(mdGUI.strings.format_html),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL).name(mdGUI.strings.format_commadel),
                makeSaveReportAction(ExportFormat.COMMA_DELIMITED_WITH_BOM).name(mdGUI.strings.format_commadel_with_bom),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.TABDEL).name(mdGUI.strings.format_tabdel),
                makeSaveReportAction(ExportFormat.TAB_DELIMITED_WITH_BOM).name(mdGUI.strings.format_tabdel_with_bom)
            )
        }
    }

    private fun getCopyActions(): List<MDAction> {
        return if (isGraph) {
            listOf(copyButtonAction)
        } else {
            listOf(
                makeCopyReportAction(ExportFormat.HTML).name(mdGUI.strings.format_html),
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL).name(mdGUI.strings.format_commadel),
                makeCopyReportAction(ExportFormat.COMMA_DELIMITED_WITH_BOM).name(mdGUI.strings.format_commadel_with_bom),
                makeCopyReportAction(ExportFormat.TABDEL).name(mdGUI.strings.format_tabdel),
                makeCopyReportAction(ExportFormat.TAB_DELIMITED_WITH_BOM).name(mdGUI.strings.format_tabdel_with_bom)
            )
        }
    }

    /**
     * Reads reportViewer.report when the action fires, not when the action is built, so it exports
     * whatever report is shown at that moment.
     */
    private fun makeSaveReportAction(format: ExportFormat): MDAction {
        return MDAction.make().callback {
            saveReportToFile(mdGUI, format, reportViewer.report)
        }
    }

    private fun makeCopyReportAction(format: ExportFormat): MDAction {
        return MDAction.make().callback {
            copyReportToClipboard(mdGUI, format, reportViewer.report)
        }
    }

    /**
     * Exports into memory first, so the clipboard is touched only when the export succeeds. On
     * failure an error dialog appears and the method returns before copying.
     */
    private fun copyReportToClipboard(mdGUI: PelnoviaGUI, format: ExportFormat, report: Report2) {
        val byteOut = ByteArrayOutputStream()
        val bufOut = BufferedOutputStream(byteOut)

        try {
            exportReport(report, format, bufOut)
            bufOut.flush()
        } catch (e: Throwable) {
            mdGUI.showErrorMessage(mainPanel.mainFrame, mdGUI.strings.err_save_report, e)
            return
        } finally {
            bufOut.flush()
            bufOut.close()
        }

        // Decodes with the same export charset preference that exportReport hands to the exporter,
        // so the bytes turn back into the same text.
        val s = byteOut.toString(mdGUI.preferences.exportCharset)
        s.copyToClipboard()
    }

    /**
     * Without a file argument, asks the user for one, filtered to and defaulting to the format's
     * extension and named after the report title. A cancelled chooser returns null and the method
     * does nothing.
     */
    private fun saveReportToFile(mdGUI: PelnoviaGUI, format: ExportFormat, report: Report2, file: File? = null) {
        val exportFile = file ?: mdGUI.getFileChooser(
            mainPanel.mainFrame, mdGUI.strings.choose_report_file_title, 
            1, FileExtensionFilter(
                listOf(format.saveFilenameExtension), 
                format.saveFilenameExtension
            ), 
            listOf("gen.report_dir")).showAndReturnFile(report.title, format.saveFilenameExtension) ?: return

        // Opening the FileOutputStream creates or truncates the chosen file before the export
        // begins.
        val bout = BufferedOutputStream(FileOutputStream(exportFile))
        try {
            exportReport(report, format, bout)
        } catch (e: Throwable) {
            mdGUI.showErrorMessage(mainPanel.mainFrame, mdGUI.strings.err_save_report, e)
            return
        } finally {
            bout.flush()
            bout.close()
        }
    }

    /**
     * Encodes with the user's decimal character and export charset preferences. It closes the
     * stream it is given, so callers get back a closed stream.
     */
    private fun exportReport(report: Report2, format: ExportFormat, bout: BufferedOutputStream) {
        val decimalChar = mdGUI.preferences.decimalChar
        val exportCharset = mdGUI.preferences.exportCharset

        val exporter = ReportDelimitedExporter(format, decimalChar, exportCharset)
        exporter.export(report, bout)
        bout.close()
    }

    /**
     * A single action goes straight into the menu. Several are grouped under a Save submenu. An
     * empty list adds nothing.
     */
    fun addSaveMenu(menu: JPopupMenu) {
        val actions = getSaveActions()
        if (actions.size == 1) {
            menu.add(actions[0])
        } else if (actions.size > 1) {
            val saveMenu = JMenu(mdGUI.strings.report_save)
            for (it in actions) {
                saveMenu.add(it)
            }
            menu.add(saveMenu)
        }
    }

    /**
     * Same single-versus-submenu rule as addSaveMenu, using the copy actions and a Copy submenu.
     */
    fun addCopyMenu(menu: JPopupMenu) {
        val actions = getCopyActions()
        if (actions.size == 1) {
            menu.add(actions[0])
        } else if (actions.size > 1) {
            val copyMenu = JMenu(mdGUI.strings.edit_copy)
            for (it in actions) {
                copyMenu.add(it)
            }
            menu.add(copyMenu)
        }
    }

    /**
     * Does nothing unless the generator is a ReportGenerator. The URI settings record is updated
     * only when GraphReportUtil returns true and the spec is memorized. isMemorized throws if no
     * spec is set.
     */
    private fun saveCommonReportSettings(override: Boolean) {
        if (generator !is ReportGenerator) {
            return
        }

        if (GraphReportUtil.saveCommonReportSettings(reportViewer, generator as ReportGenerator, override)) {
            if (isMemorized()) {
                val record = (generator as ReportGenerator).updateCommonReportSettingsInUri(
                    settings, 
                    override
                )
                settings = record
            }
        }
    }

    /**
     * Plain account edits are ignored. Balance changes, deletions and additions each rerun
     * generation through regenerate.
     */
    override fun accountModified(account: Account?) {}
    override fun accountBalanceChanged(account: Account?) {
        regenerate()
    }

    override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {
        regenerate()
    }

    override fun accountAdded(parentAccount: Account?, newAccount: Account?) {
        regenerate()
    }

    /**
     * Runs on the worker thread. Any built result that is not a GraphSet becomes null, which
     * GenerateGraphTask.done reports as nothing to graph.
     */
    private inner class GraphCalculateTask(private val generator: GraphReportGenerator) : Callable<GraphSet?> {
        override fun call(): GraphSet? {
            val o = generator.buildIt()
            return o as? GraphSet
        }
    }

    private inner class EditSettingsListener : OKButtonListener {
        override fun buttonPressed(answerCode: Int) {
            // ANSWER_OK counts as confirming the dialog. Any other code re-shows the
            // stored spec, which rebuilds the generator from scratch and so drops settings changed
            // on it in the dialog.
            if (answerCode == OKButtonPanel.ANSWER_OK) {
                if (generator is ReportGenerator) {
                    val record = (generator as ReportGenerator).updateCommonReportSettingsInUri(
                        settings, 
                        true
                    )
                    settings = record
                }
                regenerate()
            } else {
                val spec = info
                if (spec != null) {
                    showGraphOrReport(spec)
                }
            }
        }
    }

    /**
     * done() returns early when cancelled and skips cleanUpTask. Cancellation only comes from
     * setCurrentTask, which has already replaced the reference, so the stale result never reaches
     * the viewers.
     */
    private inner class GenerateGraphTask(
        private val title: String, 
        generator: GraphReportGenerator
    ) : FutureTask<GraphSet?>(GraphCalculateTask(generator)) {
        override fun done() {
            if (isCancelled) {
                return
            }

            try {
                // get() returns at once because the task has completed. updateButtons runs before
                // setCurrentSettings, so memorize ends up enabled only when there are settings.
                // The generator passed to getNullResultMessage below is the panel's field, because
                // the constructor parameter is not a property.
                val result = get() as GraphSet?
                updateButtons()
                if (result == null) {
                    setProgressMessage(getNullResultMessage(generator), true, false)
                    setCurrentSettings(null)
                } else {
                    setCurrentSettings(result.settings)
                    runOnUIThread {
                        showGraph(title, result)
                        setProgressMessage("", false, false)
                    }
                }
            } catch (e: InterruptedException) {
            } catch (e: CancellationException) {
            } catch (exex: ExecutionException) {
                // Interruption and cancellation are dropped silently. A failure inside buildIt
                // arrives as an ExecutionException, which is logged and shown as the graph error
                // message.
                AppDebug.ALL.log(exex)
                setProgressMessage(mdGUI.strings.gen_graph_error, true, false)
            }

            cleanUpTask(this)
        }
    }

    /**
     * Same flow as GenerateGraphTask but for reports. title may be null, in which case showReport
     * falls back to the generator name.
     */
    private inner class GenerateReportTask(private val title: String?, generator: ReportGenerator) : FutureTask<Report2?>(ReportCalculateTask(generator)) {
        override fun done() {
            if (isCancelled) {
                return
            }

            try {
                val result = get() as Report2?
                updateButtons()

                if (result == null) {
                    setCurrentSettings(null)
                    setProgressMessage(getNullResultMessage(generator), true, false)
                } else {
                    setCurrentSettings(result.settings)
                    runOnUIThread {
                        showReport(title, result)
                    }
                    setProgressMessage("", false, false)
                }
            } catch (e: InterruptedException) {
            } catch (e: CancellationException) {
            } catch (exex: ExecutionException) {
                AppDebug.ALL.log(exex)
                setProgressMessage(mdGUI.strings.gen_report_error, true, false)
            }

            cleanUpTask(this)
        }
    }

    /**
     * Takes a Report2 as it is and converts a Report to the newer form. Any other result returns
     * null.
     */
    private inner class ReportCalculateTask(private val generator: GraphReportGenerator) : Callable<Report2?> {
        override fun call(): Report2? {
            val resultObj = generator.buildIt()
            var report = resultObj as? Report2
            if (report == null) {
                report = (resultObj as? Report)?.convertToNewReport() ?: return null
            }
            val result = report
            val spec = info
            if (spec != null) {
                // memorized reports are titled with their saved name
                val reportName = spec.name
                // Only a memorized spec with a non-null name overrides the report's own title.
                if (spec.isMemorized && reportName != null) {
                    result.title = reportName
                }
            }
            return result
        }
    }

    /**
     * Cancels the previous task with interruption before storing the new one. Starting a
     * generation therefore abandons any earlier one still queued or running.
     */
    private fun setCurrentTask(task: FutureTask<*>?) {
        synchronized(this) {
            if (currentTask != null) {
                currentTask!!.cancel(true)
            }
            currentTask = task
        }
    }

    /**
     * Only clears the reference, and only while it still holds this task, never a newer one. By
     * this point the task has already finished.
     */
    private fun cleanUpTask(task: FutureTask<*>) {
        synchronized(this) {
            if (currentTask === task) currentTask = null
        }
    }

    /**
     * A null title falls back to the graph's own title. isGraph flips only here, after the graph
     * card is shown.
     */
    private fun showGraph(title: String?, graph: GraphSet) {
        if (title == null) {
            titleLabel.text = graph.title
        } else {
            titleLabel.text = title
        }
        
        graphViewer.setGraph(graph)
        cardLayout.show(mainDetailView, CARD_GRAPH)
        isGraph = true
        refresh()
    }

    /**
     * The title falls back from the passed title to the generator name and then to "--". Landscape
     * orientation is taken from the report's generator when that is a ReportGenerator.
     */
    private fun showReport(title: String?, report: Report2) {
        titleLabel.text = title ?: generator?.name ?: "--"

        val generator = report.generator
        if (generator is ReportGenerator) {
            reportViewer.setLandscape(generator.isLandscape)
        }
        reportViewer.setReport(report)
        cardLayout.show(mainDetailView, CARD_REPORT)
        isGraph = false
        refresh()
    }

    /**
     * Hops to the UI thread and keeps the current generator, so settings already applied to it
     * survive the rebuild.
     */
    private fun regenerate() {
        runOnUIThread {
            showGraphOrReport()
        }
    }

    private fun refresh() {
        runOnUIThread {
            validate()
            repaint()
        }
    }

    /**
     * Does nothing when showPlaceholder is false. Otherwise it shows the message on the status
     * card, with the spinner visible only while processing is true.
     */
    private fun setProgressMessage(message: String, showPlaceholder: Boolean, processing: Boolean) {
        runOnUIThread {
            if (showPlaceholder) {
                nothingLabel.text = message
                cardLayout.show(mainDetailView, CARD_NOTHING)
                emptyStateSpinner.isVisible = processing
                validate()
                repaint()
            }
        }
    }

    /**
     * The dialog edits the live generator. What happens on close is decided by
     * EditSettingsListener.
     */
    private fun editSettings() {
        val gen = generator
        if (gen == null) {
            AppDebug.ALL.log("editSettings called when no graph/report generator is available!")
            return
        }
        val win = BuildOneReportWindow(mdGUI, mainPanel.mainFrame, gen, EditSettingsListener())
        win.isVisible = true
    }

    /**
     * Registers with whichever book is open at construction. If no book is open, nothing is
     * registered.
     */
    private fun addListeners(mdGui: PelnoviaGUI) {
        val book = mdGui.currentBook
        if (book != null) {
            book.addAccountListener(this)
        }
    }

    private fun removeListeners(mdGui: PelnoviaGUI) {
        val book = mdGui.currentBook
        if (book != null) {
            book.removeAccountListener(this)
        }
    }

    private fun isMemorized(): Boolean {
        return info!!.isMemorized
    }

    /**
     * Passing null disables memorize and gives the spec an empty SyncRecord instead of null
     * parameters.
     */
    private fun setCurrentSettings(newSettings: SyncRecord?) {
        currentReportSettings = newSettings
        memorizeAction.isEnabled = newSettings != null
        val spec = info
        if (spec != null) {
            spec.reportParameters = newSettings ?: SyncRecord()
        }
    }

    /**
     * A null generator means not available. TEXT maps to nothing to report, GRAPH to nothing to
     * graph, and any other type to not available.
     */
    private fun getNullResultMessage(gen: GraphReportGenerator?): String {
        if (gen == null) {
            return mdGUI.strings.nothing_to_graph_report_not_available
        }
        return when (gen.getType()) {
            ReportSpec.Type.TEXT -> mdGUI.strings.nothing_to_report
            ReportSpec.Type.GRAPH -> mdGUI.strings.nothing_to_graph
            else -> mdGUI.strings.nothing_to_graph_report_not_available
        }
    }

    /**
     * Keys under which the three views are added to the CardLayout and later shown by name.
     */
    companion object {
        private const val CARD_GRAPH = "graph"
        private const val CARD_REPORT = "report"
        private const val CARD_NOTHING = "nothing"
    }
}
