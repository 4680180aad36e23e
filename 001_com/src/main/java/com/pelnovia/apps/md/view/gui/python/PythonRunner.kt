/*
 * Provides a Swing panel where a user opens, creates, edits and runs Jython script files, runs
 * ad-hoc snippets, and reads their output in a read-only console area. Script and snippet code run
 * on their own background threads, using an interpreter taken from mdGUI.main. Their stdout and
 * stderr go through ConsoleWriter, which buffers text and appends it to the console on the event
 * thread. The current file, its last loaded timestamp and the dirty, editing and running flags are
 * shared state: a one-second timer calls updateScriptEditorStatus, which switches between the
 * editor and snippet panels and reloads the file whenever its timestamp is newer than the recorded
 * one. After a full script run, a script that defines pelnovia_extension is offered for runtime
 * installation through ExtensionPrompter, and owners should call goingAway before closing and
 * goneAway afterwards.
 */
package com.pelnovia.apps.md.view.gui.python

import com.zaltaria.util.AppDebug
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.pelnovia.admin.KeyAdmin
import com.pelnovia.apps.md.controller.PythonExtension
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDFileDialog
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.bot.PythonInterface
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.GridBagLayout
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.Writer
import java.net.MalformedURLException
import java.net.URL
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import org.python.core.PyObject
import org.python.core.PySystemState
import org.python.util.PythonInterpreter

/**
 * The whole layout and all actions are built in init. mdGUI supplies strings, fonts, preferences,
 * the undo manager, file dialogs and the interpreter source.
 */
class PythonRunner(private val mdGUI: PelnoviaGUI) : JPanel(GridBagLayout()) {
    /**
     * Initial snippet text, written as a Python 2 print statement as Jython expects.
     */
    private val basicScript = "print \"Hello world\""

    /**
     * Public so other code can print to the console too. Writes from background threads reach the
     * text area only via ConsoleWriter's event-thread hand-off.
     */
    val consoleWriter: PrintWriter
    private val pythonConsoleOutputArea: JTextArea
    private val editorArea: JTextArea
    private val editorScroller: JScrollPane
    private val snippetArea: JTextArea
    private val snippetScroller: JScrollPane
    private val snippetPanel: JPanel
    private val editorPanel: JPanel

    private val updateEditorTimer: Timer

    private val filenameLabel: JLabel

    private val newScriptButton: JButton
    private val newScriptAction: MDAction
    private val openScriptButton: JButton
    private val openScriptAction: MDAction
    private val editScriptAction: MDAction
    private val editScriptButton: JButton
    private val saveAction: MDAction
    private val clearConsoleAction: MDAction
    private val packageExtAction: MDAction
    private val runSnippetAction: MDAction
    private val clearSnippetAction: MDAction
    private val loadDevSite: MDAction
    private val loadSampleSnippetAction: MDAction
    private val runAction: MDAction

    /**
     * True once the editor document has changed since the last load or save. It drives the save
     * action and promptToSaveChanges.
     */
    private var dirty = false
    /**
     * The requested editor mode. updateScriptEditorStatus forces it back to false whenever there
     * is no file or the file no longer exists.
     */
    private var isEditing = false
    /**
     * Set by startScript and cleared in the run threads' finally blocks and in
     * ConsoleWriter.close. It gates the run, open and new actions.
     */
    private var isRunning = false

    /**
     * Null until the first script or snippet run. Snippets reuse it, startScript replaces it, and
     * stopScript closes and clears it.
     */
    private var python: PythonInterpreter? = null
    private var moneybotInterface: PythonInterface? = null

    private var file: File? = null
    /**
     * Timestamp of the file version shown in the editor. Setting it to 0 forces the next
     * updateScriptEditorStatus to read the file again.
     */
    private var lastFileModification: Long = 0

    init {
        val lang = mdGUI.strings()

        val topPanel = JPanel(GridBagLayout())  // file operations panel in top
        val botPanel = JPanel(GridBagLayout())  // console output are in the bottom
        val scriptOrSnippetPnl = JPanel(GridBagLayout())

        this.filenameLabel = JLabel("...")

        this.snippetArea = JTextArea(basicScript)
        this.snippetArea.tabSize = 2
        this.snippetArea.lineWrap = false
        this.snippetArea.font = mdGUI.fonts.mono
        this.snippetArea.document.addUndoableEditListener(mdGUI.undoManager)
        this.snippetScroller = JScrollPane(this.snippetArea)

        // display the console
        val pyVersion = PySystemState.version_info
        // Placeholders are filled in order: app version and build, Java version, Jython
        // major.minor.micro and release level, OS name and version, then OS arch and
        // Platform.architecture.
        val welcomeMessage = java.lang.String.format("""---------------------------------------------------------------------------------------------------
Welcome to the interactive development console for Pelnovia %s(%s)
Java version: %s, Jython version: %s.%s.%s(%s), running on %s(%s) %s(%s)
Use the variable 'pelnovia' to access Pelnovia's API...
example: 'pelnovia.getUI()' for the GUI, and 'pelnovia.getCurrentAccountBook()' for the dataset
---------------------------------------------------------------------------------------------------
""",
                mdGUI.main.getVersion(),
                mdGUI.main.getBuild(),
                System.getProperty("java.version"),
                pyVersion.major,
                pyVersion.minor,
                pyVersion.micro,
                pyVersion.releaselevel,
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                Platform.architecture)

        this.pythonConsoleOutputArea = JTextArea(welcomeMessage)
        this.pythonConsoleOutputArea.isEditable = false
        this.pythonConsoleOutputArea.font = mdGUI.fonts.mono

        // a PrintWriter for printing to the console output window.
        this.consoleWriter = PrintWriter(ConsoleWriter(pythonConsoleOutputArea))

        // setup listeners
        this.openScriptAction = MDAction
                .make(lang.open_script)
                .callback { openScript() }
        this.openScriptButton = JButton(this.openScriptAction)

        this.newScriptAction = MDAction
                .make(lang.new_script)
                .callback { createScript() }
        this.newScriptButton = JButton(this.newScriptAction)

        this.editScriptAction = MDAction
                .make(lang.edit_script)
                .callback { editScript() }
        this.editScriptButton = JButton(this.editScriptAction)

        this.saveAction = MDAction
                .make(lang.save)
                .callback { saveScript() }

        this.runAction = MDAction
                .make(lang.run_script)
                .callback { toggleScriptExecution() }

        this.packageExtAction = MDAction
                .make(lang.create_extension)
                .callback { packageScriptAsExtension() }

        this.runSnippetAction = MDAction
                .make(lang.run_snippet)
                .callback { this.runSnippet(snippetArea.text) }

        this.clearConsoleAction = MDAction
                .make(lang.clear_console_output)
                .callback { pythonConsoleOutputArea.text = "" }

        this.loadSampleSnippetAction = MDAction
                .make(lang.load_sample_snippet)
                .callback {
                    // If the bundled sample can't be loaded, getSampleScriptAsString returns a
                    // fallback print statement, so the area is never left empty by a failure.
                    snippetArea.text = getSampleScriptAsString("simple_developer_console_snippet_code.py")
                    snippetArea.grabFocus()
                }

        this.clearSnippetAction = MDAction
                .make(lang.clear_snippet)
                .callback {
                    snippetArea.text = ""
                    snippetArea.grabFocus()
                }

        this.loadDevSite = MDAction
                .make(lang.load_dev_api)
                .callback { mdGUI.main.showURL(lang.load_dev_api_site) }

        this.editorArea = JTextArea()
        this.editorArea.tabSize = 2
        this.editorArea.lineWrap = false
        this.editorArea.font = mdGUI.fonts.mono
        this.editorArea.document.addUndoableEditListener(mdGUI.undoManager)
        this.editorScroller = JScrollPane(this.editorArea)
        this.snippetPanel = JPanel(GridBagLayout())
        // Row 0 holds the label and four buttons. Row 1 holds the scroller, spanning all five
        // columns, and a strut in the same cell that sets a 100-pixel minimum height and takes the
        // spare weight.
        this.snippetPanel.add(JLabel(mdGUI.strings().python_snippet + ":"), GridC.getc(0, 0).wx(1f).west().leftInset(8))
        this.snippetPanel.add(JButton(this.runSnippetAction), GridC.getc(1, 0))
        this.snippetPanel.add(JButton(this.loadSampleSnippetAction), GridC.getc(2, 0))
        this.snippetPanel.add(JButton(this.clearSnippetAction), GridC.getc(3, 0))
        this.snippetPanel.add(JButton(this.loadDevSite), GridC.getc(4, 0))
        this.snippetPanel.add(this.snippetScroller, GridC.getc(0, 1).fillboth().colspan(5))
        this.snippetPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 1).wxy(1f, 1f))  // stretch to fill

        topPanel.add(this.openScriptButton, GridC.getc(0, 0))
        topPanel.add(this.newScriptButton, GridC.getc(1, 0))
        // The label and the horizontal strut share column 2, so the strut's weight absorbs extra
        // width and pushes the edit and run buttons to the right.
        topPanel.add(this.filenameLabel, GridC.getc(2, 0).fillx().insets(4, 12, 4, 12))
        topPanel.add(Box.createHorizontalStrut(16), GridC.getc(2, 0).wx(1f))
        topPanel.add(this.editScriptButton, GridC.getc(3, 0))
        topPanel.add(JButton(this.runAction), GridC.getc(4, 0))

        this.editorPanel = JPanel(GridBagLayout())  // File panels in middle
        this.editorPanel.add(this.editorScroller, GridC.getc(0, 0).fillboth())
        this.editorPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 0).wxy(1f, 1f))  // stretch to fill
        this.editorPanel.add(JButton(this.saveAction), GridC.getc(0, 1).east())

        scriptOrSnippetPnl.add(this.editorPanel, GridC.getc(0, 0).wxy(1f, 1f).fillboth())
        scriptOrSnippetPnl.add(this.snippetPanel, GridC.getc(0, 1).wxy(1f, 1f).fillboth().topInset(12))

        botPanel.add(JScrollPane(this.pythonConsoleOutputArea), GridC.getc(0, 2).fillboth())  // console in bottom
        botPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 2).wxy(1f, 1f))  // stretch to fill

        this.add(topPanel, GridC.getc(0, 0).wx(1f).wy(0f).fillx().north())
        // A resize weight of 0.5 splits extra height evenly between the script/snippet area and
        // the console.
        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT)
        splitPane.isOneTouchExpandable = false
        splitPane.putClientProperty("JSplitPane.style", "thick")
        splitPane.isContinuousLayout = true
        splitPane.setTopComponent(scriptOrSnippetPnl)
        splitPane.setBottomComponent(botPanel)
        splitPane.setResizeWeight(0.5)
        this.add(splitPane, GridC.getc(0, 1).wxy(1f, 1f).fillboth())
        // at the bottom of the script runner there are extra buttons
        val bottomBar = JPanel(GridBagLayout())
        bottomBar.add(JButton(this.clearConsoleAction), GridC.getc(0, 0).east())
        this.add(bottomBar, GridC.getc(0, 2).wxy(0f, 0f).fillboth())

        // start it off...
        val helloSize = this.filenameLabel.preferredSize
        // A minimum width of 16 lets the label shrink below the width of a long absolute path, so
        // the split pane and window can still narrow.
        this.filenameLabel.minimumSize = Dimension(16, helloSize.height)  // important for JSplitPane...

        // Restores the last used script only if it still exists and is readable. A timestamp of 0
        // makes the editor read its content the first time editing is turned on.
        val defaultScript = mdGUI.preferences.getSetting("gen.python_default_file", null)
        if (!StringUtils.isEmpty(defaultScript)) {
            val f = File(defaultScript)
            if (f.exists() && f.canRead()) {
                this.lastFileModification = 0L
                this.file = f
            }
        }

        // Both run before the document listener is attached, so setting up the initial state can't
        // mark the editor dirty.
        filenameWasUpdated()
        updateScriptEditorStatus()

        // Every insert, remove or attribute change marks the script dirty, including the setText
        // done on a reload. updateScriptEditorStatus calls resetDirty right after that setText to
        // undo it.
        this.editorArea.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                setDirty()
            }

            override fun removeUpdate(e: DocumentEvent) {
                setDirty()
            }

            override fun changedUpdate(e: DocumentEvent) {
                setDirty()
            }
        })
        // Fires on the event thread every 1000 ms to pick up external edits or deletion of the
        // file. It keeps running until goneAway stops it.
        this.updateEditorTimer = Timer(1000, MDAction.make().callback { this.updateScriptEditorStatus() })
        this.updateEditorTimer.start()
    }

    /**
     * Deferred with invokeLater so it runs after pending events, such as the panel being shown.
     * The caret moves to the end of the existing snippet text.
     */
    fun focusOnSnippetArea() {
        SwingUtilities.invokeLater {
            snippetArea.caretPosition = snippetArea.document.length
            snippetArea.grabFocus()
        }
    }

    /**
     * Stores the object and binds it as the Python variable moneybot on the current interpreter,
     * if there is one. runSnippet also binds it when it creates an interpreter. Passing null only
     * clears the field and leaves an existing binding in place.
     */
    @Deprecated(message = "")
    fun setMoneybotInterface(moneybotInterface: PythonInterface?) {
        this.moneybotInterface = moneybotInterface
        if (moneybotInterface != null) {
            this.python?.set("moneybot", moneybotInterface)
        }
    }

    /**
     * Publishes the flag on the root pane as Window.documentModified. It also disables saving,
     * since nothing is unsaved.
     */
    private fun resetDirty() {
        this.dirty = false
        this.rootPane.putClientProperty("Window.documentModified", this.dirty)
        this.saveAction.isEnabled = false
    }

    private fun setDirty() {
        this.dirty = true
        this.rootPane.putClientProperty("Window.documentModified", this.dirty)
        this.saveAction.isEnabled = true
    }

    /**
     * Returns true when closing may continue: there are no unsaved edits, the user declined to
     * save, or the save succeeded.
     */
    fun goingAway(): Boolean {
        return this.promptToSaveChanges()
    }

    /**
     * With no file, it clears the label and, on macOS, the root pane's Window.documentFile, then
     * leaves editor mode. With a file, it shows the absolute path and refreshes the editor state.
     */
    fun filenameWasUpdated() {
        val f = this.file
        if (f == null) {
            this.filenameLabel.text = ""
            if (Platform.isOSX && this.rootPane != null) {
                this.rootPane.putClientProperty("Window.documentFile", null)
            }
            this.setScriptEditorMode(false)
            this.editScriptAction.isEnabled = false
        } else {
            this.filenameLabel.text = f.absolutePath
            this.editScriptAction.isEnabled = true
            this.updateScriptEditorStatus()
        }
    }

    /**
     * The dialog filters to names ending in .py and starts in the directory stored under
     * gen.python_dir.
     */
    private fun openScript() {
        val fWin: MDFileDialog = mdGUI.getFileChooser(AwtUtil.getFrame(this),
                mdGUI.strings().open_script_title, FileDialog.LOAD,
                { _,
                  name ->
                    name?.endsWith(".py") == true
                }, listOf<String>("gen.python_dir"))
        fWin.file = "pelnovia_script.py"
        fWin.isVisible = true

        val fileName = fWin.file
        val dirName = fWin.directory

        if (fileName == null || dirName == null) {
            return  // user cancelled
        }

        // The save prompt comes after the file is chosen, so cancelling it keeps the current
        // script and drops the new choice.
        if (!this.promptToSaveChanges()) {
            return
        }

        val f = File(dirName, fileName)
        // Resetting the timestamp to 0 makes the following updateScriptEditorStatus load the new
        // file if editing is on. The console is cleared so old output isn't mixed with the new
        // script's.
        this.lastFileModification = 0
        this.file = f
        this.pythonConsoleOutputArea.text = ""
        this.filenameWasUpdated()
        this.updateScriptEditorStatus()

        val prefs = mdGUI.preferences
        // Remembers both the directory and the file, so the next dialog starts there and the next
        // panel construction reopens this script.
        prefs.setSetting("gen.python_dir", dirName)
        prefs.setSetting("gen.python_default_file", f.absolutePath)

        this.updateButtons()
    }

    /**
     * Recomputes the label and action states from file, isRunning, isEditing and dirty. It is
     * called from both the event thread and the run threads.
     */
    private fun updateButtons() {
        val f = this.file
        this.filenameLabel.text = if (f != null) f.absolutePath else mdGUI.strings().select_or_create_script

        val fileExists = f != null && f.canRead()
        // Running needs a readable file and no run already in progress.
        this.runAction.isEnabled = !this.isRunning && fileExists

        // open and create are disabled while running
        this.openScriptAction.isEnabled = !this.isRunning
        this.newScriptAction.isEnabled = !this.isRunning

        // save is simply unavailable if we're not editing
        this.saveAction.isEnabled = this.isEditing && f != null && f.canWrite() && this.dirty

        this.updateScriptEditorStatus()
    }

    /**
     * Beeps and does nothing without a readable current script.
     */
    private fun packageScriptAsExtension() {
        val scriptFile = this.file
        if (scriptFile == null || !scriptFile.canRead()) {
            mdGUI.beep()
            return
        }

        // the moduleID will be the file name without the extension
        var moduleID = scriptFile.name
        // Cuts at the first dot: "report.v2.py" gives "report". A name starting with a dot, such
        // as ".hidden", has dotIdx 0 and is kept whole.
        val dotIdx = moduleID.indexOf('.')
        if (dotIdx > 0) {
            moduleID = moduleID.substring(0, dotIdx)
        }

        val st = StreamTable()
        val filesToSign: MutableList<String> = ArrayList()

        // Any exception from creating the temporary location, copying or signing is shown to the
        // user through showErrorMessage.
        try {
            // make a temporary folder to put the few bits needed for the module
            val tmpDir = File.createTempFile("moneydanceext", "")
            tmpDir.mkdirs()

            // copy
            IOUtils.copyFile(scriptFile, File(""))

            KeyAdmin.signModule(null, "0", moduleID, filesToSign.toTypedArray(), st, mdGUI)
        } catch (e: Exception) {
            mdGUI.showErrorMessage(e)
        }
    }

    /**
     * A press while a script is running only beeps.
     */
    private fun toggleScriptExecution() {
        if (this.isRunning) {
            mdGUI.beep()
        } else {
            this.startScript()
        }
    }

    /**
     * Closes the interpreter and drops the reference, so the next snippet fetches a new one. The
     * finally block clears isRunning and refreshes buttons even if close throws.
     */
    private fun stopScript() {
        try {
            if (this.python != null) {
                this.python!!.close()
                this.python = null
            }
        } catch (t: Exception) {
            AppDebug.ALL.log(t)
        } finally {
            this.isRunning = false
            this.updateButtons()
        }
    }

    /**
     * Returns whether the caller may go on and discard the editor state. It prompts only when
     * editing with unsaved changes; Cancel or closing the dialog returns false.
     */
    private fun promptToSaveChanges(): Boolean {
        if (this.isEditing && this.dirty) {
            val result = JOptionPane.showConfirmDialog(this.editorPanel,
                    mdGUI.strings().save_changes_question,
                    mdGUI.strings().please_confirm,
                    JOptionPane.YES_NO_CANCEL_OPTION)
            when (result) {
                JOptionPane.NO_OPTION -> return true
                JOptionPane.YES_OPTION -> {
                    this.saveScript()
                    // If the save fails, dirty stays true, so this returns false and the caller
                    // aborts instead of losing the edits.
                    return !this.dirty
                }

                else -> return false
            }
        }
        return true
    }

    /**
     * Executes the code on a new thread named "Python Snippet Runner". It shares the interpreter,
     * and so the globals, with earlier snippets and the last script run.
     */
    private fun runSnippet(scriptCode: String) {
        try {
            val t: Thread = object : Thread("Python Snippet Runner") {
                override fun run() {
                    try {
                        var python = this@PythonRunner.python
                        // Only a newly fetched interpreter gets its output streams and the
                        // moneybot binding. A reused one keeps its streams and has its Pelnovia
                        // variables refreshed.
                        if (python == null) {
                            python = mdGUI.main.pythonInterpreter
                            this@PythonRunner.python = python

                            python.setErr(this@PythonRunner.consoleWriter)   // write errors to the console Area
                            python.setOut(this@PythonRunner.consoleWriter)   // send normal output to the console Area
                            if (this@PythonRunner.moneybotInterface != null) {
                                python["moneybot"] = this@PythonRunner.moneybotInterface as Any
                            }
                        } else {
                            // On a reused interpreter the output streams are already set, so only
                            // the Pelnovia variables are refreshed.
                            mdGUI.main.initializePythonPelnoviaVariables(python)
                        }

                        this@PythonRunner.consoleWriter.println("Beginning snippet at " + Date() + "\n")
                        // Overwrites any __file__ a previous script run set, so the snippet
                        // doesn't appear to come from that file.
                        python["__file__"] = null
                        python.exec(scriptCode)

                        // trimIndent drops the blank first and last lines and the two-space
                        // indent, leaving "\nFinished running snippet normally at ..." with one
                        // empty line before it.
                        this@PythonRunner.consoleWriter.println(("\n  \n  Finished running snippet normally at " + Date() + "\n  ").trimIndent())
                        this@PythonRunner.consoleWriter.flush()
                    } catch (t: Throwable) {
                        AppDebug.ALL.log("Error running script: $t", t)
                        this@PythonRunner.consoleWriter.println("-------------------------")
                        this@PythonRunner.consoleWriter.println("Error running snippet...: $t")
                        this@PythonRunner.consoleWriter.println("-------------------------\n")
                    } finally {
                        // always make sure that those print statements get through to the console PrintWriter
                        try {
                            this@PythonRunner.consoleWriter.flush()
                        } catch (t: Throwable) {
                        }
                        // Runs whether the snippet finished or threw, so the buttons never stay in
                        // the running state.
                        this@PythonRunner.isRunning = false
                        this@PythonRunner.updateButtons()
                    }
                }
            }
            // run the python script on a separate thread.
            t.start()
        } finally {
            // Runs on the calling thread right after start, before the snippet has finished. The
            // worker's own finally does the final refresh.
            this.updateButtons()
        }
    }

    /**
     * Asks about unsaved edits first; declining returns with the console untouched. A missing file
     * beeps only after the console has been cleared.
     */
    private fun startScript() {
        if (!this.promptToSaveChanges()) {
            return
        }
        this.pythonConsoleOutputArea.text = ""
        if (this.file == null) {
            mdGUI.beep()
            return
        }

        try {
            // Set before the thread starts, so the run, open and new actions are disabled at once
            // and a second press only beeps.
            this.isRunning = true
            this.updateButtons()

            // set up a new Jython interpreter
            val t: Thread = object : Thread("Python Runner") {
                override fun run() {
                    try {
                        // Fetches an interpreter and keeps it, so later snippets run in this
                        // script's globals.
                        val python = mdGUI.main.pythonInterpreter
                        this@PythonRunner.python = python

                        python.setErr(this@PythonRunner.consoleWriter)   // write errors to the console Area
                        python.setOut(this@PythonRunner.consoleWriter)   // send normal output to the console Area

                        val theFile = this@PythonRunner.file
                        if (theFile != null) {
                            // Gives the script its own absolute path as __file__, so it can find
                            // files next to itself.
                            python["__file__"] = theFile.absolutePath
                            this@PythonRunner.consoleWriter.println("Beginning file " + theFile.absolutePath + " at " + Date() + "\n")
                            python.execfile(theFile.absolutePath)
                        }

                        // trimIndent removes the blank first line, so the leading newline is
                        // dropped and the message starts on its own line only through println.
                        this@PythonRunner.consoleWriter.println("\nFinished running normally at ${Date()}".trimIndent())
                        this@PythonRunner.consoleWriter.flush()

                        // A script that defines pelnovia_extension is offered for installation;
                        // the prompt is posted to the event thread because it shows a dialog.
                        val extensionObj = python["pelnovia_extension"]
                        // A missing name comes back as null, so scripts without pelnovia_extension
                        // skip the install prompt.
                        if (extensionObj != null) {
                            val scriptFile = this@PythonRunner.file
                            if (scriptFile != null) {
                                // The ID is the lowercased file name without a trailing .py, using
                                // the default locale: "MyTool.PY" becomes "mytool.py" and then
                                // "mytool". Other extensions are kept, so "tool.txt" stays
                                // "tool.txt".
                                val extensionID = scriptFile.name.lowercase(Locale.getDefault()).let {
                                    if (it.endsWith(".py")) {
                                        it.substring(0, it.length - 3)
                                    } else {
                                        it
                                    }
                                }
                                this@PythonRunner.consoleWriter.write("Script contained an extension object: $extensionObj")
                                // Posted to the event thread because the prompt shows a dialog and
                                // installation touches the GUI.
                                SwingUtilities.invokeLater(ExtensionPrompter(python, extensionObj, extensionID, scriptFile))
                            }
                        }
                        this@PythonRunner.isRunning = false
                    } catch (t: Throwable) {
                        this@PythonRunner.consoleWriter.println("---------------------")
                        this@PythonRunner.consoleWriter.println("Error running script: $t")
                        this@PythonRunner.consoleWriter.println("---------------------")
                        AppDebug.ALL.log("Error running script: $t", t)
                    } finally {
                        // always make sure that those print statements get through to the console PrintWriter
                        try {
                            this@PythonRunner.consoleWriter.flush()
                        } catch (t: Throwable) {
                        }
                        // Clears the running flag and refreshes buttons after success or failure.
                        // Any error has already been printed to the console and logged.
                        this@PythonRunner.isRunning = false
                        this@PythonRunner.updateButtons()
                    }
                }
            }
            // run the python script on a separate thread.
            t.start()
        } finally {
            this.updateButtons()
        }
    }

    /**
     * Runs on the event thread once a script defines pelnovia_extension. It asks the user, then
     * installs the live extension object under the ID taken from the script's file name.
     */
    private inner class ExtensionPrompter(
            private val python: PythonInterpreter,
            private val extensionObject: PyObject,
            private val extensionID: String,
            private val scriptFile: File) : Runnable {

        override fun run() {
            // ask the user whether the extension should be installed
            if (!mdGUI.askQuestion(this@PythonRunner.rootPane, mdGUI.strings().install_extension_from_script_q)) {
                return
            }

            // Starts with this class's loader. That loader remains the parent, or is used on its
            // own if building the folder URL fails.
            var classloader = javaClass.classLoader
            // for scripts, the classloader for other modules is the file's parent folder aka extension folder

            try {
                // Adding the script's parent folder lets the extension load modules and classes
                // placed next to the script.
                val urls = arrayOf<URL>(scriptFile.parentFile.toURI().toURL())
                classloader = URLClassLoader(urls, classloader)
            } catch (t: MalformedURLException) {
                AppDebug.ALL.log("Error creating classloader for extension folder: " + t + "; script: " + scriptFile.absolutePath)
            }

            // parent classloader for extension code
            python.systemState.classLoader = classloader

            // create a StreamTable "hash" of values relating to the installed Python extension module
            val metadata = StreamTable()
            // Only id and module_name vary. The rest are fixed values describing an extension
            // loaded at runtime from the runner.
            metadata.put("id", extensionID)
            metadata.put("extension_type", "python")
            metadata.put("module_build", "1")
            metadata.put("minbuild", "3069")
            metadata.put("vendor", "Pelnovia Extension Developer")
            metadata.put("module_name", "Runtime Extension: '$extensionObject'")
            metadata.put("module_desc", "This extension was loaded in the Python Runner")

            // the full instance will be "installed"
            val pythonExtension = PythonExtension(classloader, metadata, python)

            val main = mdGUI.main
            // Passes the same interpreter the script ran in, so the extension object keeps its
            // globals after installation.
            pythonExtension.installRuntimeExtension(main, extensionID, metadata, classloader, extensionObject)
        }
    }

    /**
     * Only records the request. updateScriptEditorStatus decides whether editing is possible and
     * updates the panels.
     */
    private fun setScriptEditorMode(enableEditing: Boolean) {
        isEditing = enableEditing
        updateScriptEditorStatus()
    }

    /**
     * Synchronized because it is called from the timer, actions and constructor. It switches
     * between the editor and snippet panels and then reloads the file if it changed on disk.
     */
    @Synchronized private fun updateScriptEditorStatus() {
        val f = this.file
        // Editing can be toggled only while the file exists; if it is deleted, the next timer tick
        // disables the action.
        this.editScriptAction.isEnabled = f != null && f.exists()

        // validate runs only when visibility actually flips, so the once-a-second timer calls
        // don't relayout the panel each time.
        val enableEditing = (f != null && f.exists() && this.isEditing)
        if (enableEditing && !this.editorPanel.isVisible) {
            this.editorPanel.isVisible = true
            this.snippetPanel.isVisible = false
            this.validate()
        } else if (!enableEditing && this.editorPanel.isVisible) {
            this.editorPanel.isVisible = false
            this.snippetPanel.isVisible = true
            this.validate()
        }
        // Writes the effective mode back, so a missing file turns editing off and the action label
        // shows "edit" again.
        this.isEditing = enableEditing
        this.editScriptAction.setLabelString(if (this.isEditing)
            mdGUI.strings().close_edit_script
        else
            mdGUI.strings().edit_script)

        if (!enableEditing) {
            return
        }

        if (f != null) {
            val currentTimestamp = f.lastModified()
            // Reloads only on a newer timestamp. After opening, the recorded value is 0, so a file
            // stamped 5000 is read and 5000 is stored. The next tick finds 5000 is not greater
            // than 5000 and skips the read, until an outside edit or a save raises the stamp.
            if (currentTimestamp > this.lastFileModification) {
                // read the file in
                try {
                    val scriptBytes = IOUtils.readFully(FileInputStream(f))
                    val scriptString = String(scriptBytes, StandardCharsets.UTF_8)
                    this.editorArea.text = scriptString
                    // Must come after setText, because the document listener marks the replaced
                    // text dirty. On a read error the timestamp isn't updated, so the next tick
                    // retries.
                    this.resetDirty()
                    this.lastFileModification = currentTimestamp
                } catch (e: IOException) {
                    mdGUI.showErrorMessage(e)
                    AppDebug.ALL.log("error reading script from file: " + e, e)
                }
            }
        }
    }

    /**
     * Toggles editor mode. Turning it off doesn't prompt about unsaved changes, which stay in the
     * hidden editor.
     */
    private fun editScript() {
        this.setScriptEditorMode(!this.isEditing)
    }

    /**
     * Beeps unless editing a file. The text is written as UTF-8, the same charset used for
     * reading.
     */
    @Synchronized  private fun saveScript() {
        val f: File? = this.file
        if (f == null || !this.isEditing) {
            mdGUI.beep()
            return
        }

        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(f)
            val writer = OutputStreamWriter(out, StandardCharsets.UTF_8)
            writer.write(this.editorArea.text)
            writer.flush()
            writer.close()
            // Recording the new timestamp after writing keeps the timer from reloading the file
            // this method just wrote.
            this.lastFileModification = f.lastModified()
            this.resetDirty()
        } catch (e: IOException) {
            if (out != null) {
                try {
                    out.close()
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }
            }

            mdGUI.showErrorMessage(e)
        }

        // Runs after success or failure to refresh the panels and the edit action state.
        this.updateScriptEditorStatus()
    }

    /**
     * Must be called when the panel is discarded. The Swing timer otherwise keeps firing every
     * second and keeps this panel reachable.
     */
    fun goneAway() {
        this.updateEditorTimer.stop()
    }

    /**
     * Reads a bundled resource from /python/ and joins its lines with "\n". A missing resource
     * fails on the null check and falls into the catch. Any failure is logged, echoed with its
     * stack trace to the console, and replaced by a one-line print statement.
     */
    private fun getSampleScriptAsString(scriptName: String): String? {
        var scriptAsString: String? = null
        try {
            val fis = javaClass.getResourceAsStream("/python/$scriptName")
            scriptAsString = IOUtils.readlines(fis!!).joinToString("\n")
        } catch (e: Exception) {
            val errMsg = "Error: unable to load bundled sample script: $e"
            AppDebug.ALL.log(errMsg, e)
            this.consoleWriter.println(errMsg)
            // if it didn't load for some reason, default to a warning message print statement
            scriptAsString = "print \"Sorry - could not load sample script (review console)\""
            e.printStackTrace(this.consoleWriter)
        }

        return scriptAsString
    }

    /**
     * Writes the bundled template to the file chosen in a save dialog and makes it the current
     * script. It returns early, changing nothing, if the dialog is cancelled.
     */
    private fun createScript() {
        // load up the default script text
        val newScript: String? = getSampleScriptAsString("new_script_template.py")

        val fWin: MDFileDialog = mdGUI.getFileChooser(
                AwtUtil.getFrame(this),
                mdGUI.strings().open_script_title,
                FileDialog.SAVE,
                { _, name -> name?.endsWith(".py") == true },
                listOf<String>("gen.python_dir"))
        fWin.file = "pelnovia_script.py"
        fWin.isVisible = true

        val fileName = fWin.file
        val dirName = fWin.directory
        if (fileName == null || dirName == null) {
            return  // user cancelled
        }

        val f = File(dirName, fileName)

        // write to file
        try {
            // FileWriter replaces any existing content of the chosen file with the template. On a
            // write error the current file stays unchanged.
            val fw = FileWriter(f)
            fw.write(newScript)
            fw.close()
        } catch (e: IOException) {
            mdGUI.reportError("Error writing script template to file " + f.absolutePath, e)
            return
        }

        // A timestamp of 0 ensures the editor shows the new template once editing is turned on.
        this.lastFileModification = 0L
        this.file = f
        this.updateScriptEditorStatus()

        this.filenameWasUpdated()
        val prefs = mdGUI.preferences
        // Stores the same directory and path preferences as openScript, so the new script is
        // reopened next time.
        prefs.setSetting("gen.python_dir", fWin.directory)
        prefs.setSetting("gen.python_default_file", f.absolutePath)
    }

    /**
     * A Writer than can be connected to the Python console, a JTextArea, that the user can see and scroll around...
     */
    private inner class ConsoleWriter(
            // we won't write anything if this is null
            private var textArea: JTextArea?) : Writer(), Runnable {
        // keep the data in this buffer, and then run on the EDT later to append to JTextArea
        private val sb: StringBuilder = StringBuilder()

        /**
         * Appends the characters to the buffer under its lock and queues run() on the event
         * thread. After close clears textArea, writes are silently dropped.
         */
        override fun write(cbuf: CharArray, off: Int, len: Int) {
            if (this.textArea == null) {
                return
            }

            // The third argument works out to len, so this appends len characters starting at off.
            synchronized(sb) { sb.append(cbuf, off, off + len - off) }
            SwingUtilities.invokeLater(this)
        }

        /**
         * Output becomes visible only once the event thread runs run(). flush queues that drain
         * without blocking the caller.
         */
        override fun flush() {
            SwingUtilities.invokeLater(this)
        }

        /**
         * Detaches the text area so later writes are dropped. It also clears the running flag and
         * refreshes buttons.
         */
        override fun close() {
            this.textArea = null
            isRunning = false
            updateButtons()
        }

        /**
         * Drains whatever has built up: if "ab" and "cd" are written before the event thread runs,
         * the first run appends "abcd" and the second finds an empty buffer and returns.
         */
        override fun run() {
            synchronized(sb) {
                if (sb.isEmpty()) {
                    return
                }
                // append the data that has accumulated to the JTextArea
                this.textArea?.append(sb.toString())
                sb.setLength(0)  // reset for more later...
            }
        }
    }
}
