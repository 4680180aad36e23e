/*
 * Shows a window for managing extensions, with three tabs: available, installed and updateable.
 * The constructor builds the layout and starts a background download of the extension listing. The
 * finished table is handed to the Swing event thread, where updateFromInfo sorts each listed and
 * installed module into the tabs. Installs from a local file go through addFromFile and
 * installFromFile, which load the module, ask the user to confirm, install it and then reload the
 * listing. A companion object keeps at most one live window through a weak reference guarded by a
 * lock, and goneAway clears that reference.
 */
package com.pelnovia.apps.md.view.gui.extensions

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StreamVector
import com.pelnovia.apps.md.controller.FeatureModule
import com.pelnovia.apps.md.controller.MDException
import com.pelnovia.apps.md.controller.ModuleLoader
import com.pelnovia.apps.md.controller.ModuleMetaData
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDFileDialog
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.SecondaryFrame
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform

import java.awt.Dimension
import java.awt.FileDialog
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale

import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

class ExtensionsWindow(mdGUI: PelnoviaGUI) : SecondaryFrame(mdGUI, mdGUI.strings().manage_extensions) {

    /**
     * Each tab's panel list is replaced as a whole by updateFromInfo. A module can appear in more
     * than one of these lists at once.
     */
    private val availableList: ExtensionListView = ExtensionListView()
    private val updateableList: ExtensionListView = ExtensionListView()
    private val installedList: ExtensionListView = ExtensionListView()

    private val messageLabel: JLabel

    private val fromFileAction: MDAction
    private val updateAllAction: MDAction
    private val updateAllButton: JButton

    private val progressBar: JProgressBar

    /**
     * Lowercase IDs read once at construction. They are kept out of the downloaded listing and out
     * of the installed-only entries in updateFromInfo.
     */
    private val suppressedExtensions: List<String>

    /**
     * Holds the most recently downloaded listing. It starts empty and is only replaced inside the
     * invokeLater block in downloadExtensions, so it is read and written on the Swing event
     * thread.
     */
    private var availableExtensionInfo = StreamTable()

    init {
        // This window keeps no per-data-file state of its own.
        this.setUsesDataFile(false)

        this.suppressedExtensions = mdGUI.main.suppressedExtensionIDs

        progressBar = JProgressBar()
        progressBar.isIndeterminate = true

        val p = JPanel(GridBagLayout())
        val tabs = JTabbedPane()
        tabs.addTab(strings.available_extensions, null, availableList)
        tabs.addTab(strings.installed_extensions, null, installedList)
        tabs.addTab(strings.updateable_extensions, null, updateableList)
        p.add(tabs, GridC.getc(0, 0).wxy(1f, 1f).fillboth())

        updateAllAction = object : MDAction(mdGUI, "update_all") {
            override fun actionPerformed(evt: ActionEvent) {
                updateAll()
            }
        }
        // Stays disabled until updateFromInfo finds at least one updateable module.
        updateAllAction.isEnabled = false
        updateAllButton = JButton(updateAllAction)

        messageLabel = JLabel(" ")
        fromFileAction = MDAction.make(strings.add_from_file___).callback { addFromFile() }
        // The tabs stay in row zero and the message label is placed in row one; the rigid area in
        // the tabs' cell sets a minimum size for that cell.
        p.add(messageLabel, GridC.getc(0, 1).wx(1f))
        // some margin room
        p.add(Box.createRigidArea(Dimension(600, 500)), GridC.getc(0, 0))

        val buttons = JPanel(GridBagLayout())
        // The add-from-file button only exists when extensions are enabled. The update-all button
        // is always added.
        if (mdGUI.main.sourceInformation.extensionsEnabled) {
            buttons.add(JButton(fromFileAction), GridC.getc(0, 0))
        }
        buttons.add(Box.createHorizontalStrut(12), GridC.getc(1, 0).wx(1f))
        buttons.add(updateAllButton, GridC.getc(2, 0))
        p.add(buttons, GridC.getc(0, 2).insets(6, 10, 6, 10).fillx())

        setRememberSizeLocationKeys("ext_mgmt_winsz", "ext_mgmt_winloc", Dimension(800, 600))

        // Only starts a thread, so the window can finish building and appear before the listing
        // arrives.
        reloadExtensionInfo()
        contentPane = p
    }

    override fun goneAway() {
        // The shared reference is cleared only if it still points at this window, so a newer
        // window that has already been registered is left in place.
        synchronized(currentWindowLock) {
            val currWin = currentWindow
            if (currWin != null) {
                if (currWin.get() === this) {
                    currentWindow = null
                }
            }
        }
        super.goneAway()
    }

    @Synchronized
    fun showExtensionsManager() {
        // Unlike showYourself, this centres the window before showing it.
        AwtUtil.centerWindow(this)
        this.isVisible = true
    }

    fun addFromFile() {
        val prefs = mdGUI.main.preferences
        val fwin = MDFileDialog(AwtUtil.getFrame(this), strings.choose_ext_file, FileDialog.LOAD)
        // The last directory used is restored so repeated installs start in the same folder.
        val lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null)
        if (lastDirectory != null) fwin.directory = lastDirectory

        // The file dialog is modal. A null file or directory afterwards means the user cancelled,
        // and nothing else happens.
        fwin.isVisible = true
        val fileName = fwin.file
        val dirName = fwin.directory
        if (fileName == null || dirName == null) return

        // The directory is remembered before the file is checked, so it is saved even when the
        // chosen file turns out to be unreadable.
        prefs.setSetting("gen.last_ext_file_dir", dirName)
        val moduleFile = File(dirName, fileName)
        try {
            if (!moduleFile.exists() || !moduleFile.canRead()) {
                mdGUI.showErrorMessage(strings.unable_to_read_file + ": " + moduleFile.path)
                return
            }
        } catch (ex: Exception) {
            mdGUI.reportError(ex)
            return
        }
        // No extension ID is given by the user; it is guessed from the file itself.
        installFromFile(moduleFile, ModuleLoader.guessModuleIDFromFile(moduleFile))
    }

    fun installFromFile(moduleFile:File, extensionID:String) {
        val excludedExtensions = mdGUI.main.sourceInformation.excludedExtensions
        // The exclusion list is matched against the lowercase ID, so "MyExt" and "myext" are
        // treated the same.
        val lowercaseID = extensionID.lowercase(Locale.getDefault())
        if (excludedExtensions.contains(lowercaseID)) {
            mdGUI.showErrorMessage(this, strings.excluded_extension_message)
            return
        }

        // Becomes false only on the path where the user accepts a module with a bad signature. It
        // is passed to installModule so the install step matches how the module was loaded.
        var verifyModule = true
        val module = try {
            mdGUI.main.getExternalFeatureModule(extensionID, moduleFile, true)
        } catch (ex: MDException) {
            // BAD_SIGNATURE is the one failure that can still lead to an install: the user is asked
            // whether to load the file without verification. Every other MDException ends the
            // install here.
            if (ex.code != MDException.BAD_SIGNATURE) {
                AppDebug.ALL.log("${strings.error_loading_ext_file} for module: '$extensionID' file: $moduleFile", ex)
                mdGUI.reportError("${strings.error_loading_ext_file} for module: '$extensionID'", ex)
                return
            }
            // allow the user to install/update anyway
            val win = SignatureWarningWindow(mdGUI, this)
            // The warning window is expected to block until the user answers, because its answer
            // is read right after.
            win.isVisible = true
            if (!win.shouldLoadAnyway()) return
            try {
                AppDebug.ALL.log("LOADING EXTENSION WITH INVALID SIGNATURE!")
                // The same load is retried with the final argument false. This is the only place
                // the module is loaded that way.
                val invalidModule = mdGUI.main.getExternalFeatureModule(extensionID, moduleFile, false)
                verifyModule = false
                AppDebug.ALL.log("DONE LOADING EXTENSION WITH INVALID SIGNATURE!")
                invalidModule
                // if we have a module, then we can go ahead and install it
            } catch (subEx: Exception) {
                AppDebug.ALL.log("${strings.error_loading_ext_file} for module: '$extensionID' file: $moduleFile", subEx)
                mdGUI.reportError("${strings.error_loading_ext_file} for module: '$extensionID'", subEx)
                return
            }
        } catch (exc: Exception) {
            AppDebug.ALL.log("${strings.error_loading_ext_file} for module: '$extensionID' file: $moduleFile", exc)
            mdGUI.reportError("${strings.error_loading_ext_file} for module: '$extensionID'", exc)
            return
        }

        // All load paths that fail return early, so this check only covers a successful call that
        // returned no module.
        if (module == null) {
            AppDebug.ALL.log("${strings.error_loading_ext_file} for module: '$extensionID' file: $moduleFile - module is null?!")
            mdGUI.showErrorMessage("${strings.error_loading_ext_file} for module: '$extensionID - module is null?!")
            return
        }
        // ask the user to confirm the installation
        val infoPanel = ModuleInfoPanel(this)
        infoPanel.setConfirmationInfo(module, strings.update_ext_msg)

        val positiveAnswer = strings.install_extension
        val cancelAnswer = strings.cancel
        // Custom option objects replace the standard yes/no buttons. getValue later returns the
        // chosen object itself.
        val os = arrayOf<Any>(positiveAnswer, cancelAnswer)

        val confirmWindow = JOptionPane(infoPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, os)
        val window = confirmWindow.createDialog(this, strings.add_module)
        window.isVisible = true
        // Identity comparison works because the dialog returns the same String instance passed in
        // os. Closing the dialog, or choosing cancel, leaves the install undone.
        if (confirmWindow.value === positiveAnswer) {
            try {
                mdGUI.main.installModule(moduleFile, extensionID, verifyModule)
                // The lists are rebuilt only after a successful install. A failure is reported and
                // the tabs keep their old contents.
                reloadExtensionInfo()
            } catch (ex: Exception) {
                mdGUI.reportError(strings.install_ext_error, ex)
            }
        }
    }

    fun extensionWasUninstalled(extInfo:ModuleMetaData?, existingMod:FeatureModule?) {
        // The arguments do not affect the result: the whole listing is downloaded and rebuilt
        // again.
        reloadExtensionInfo()
    }

    fun reloadExtensionInfo() {
        messageLabel.text = strings.downloading_extension_list
        progressBar.isIndeterminate = true

        // Each call starts a new thread. If calls overlap, each thread posts its own result, and
        // whichever result reaches the event thread last is shown.
        Thread(
            { downloadExtensions() },
            "Load Extension Info Thread"
        ).start()
    }

    private fun downloadExtensions() {
        // A fresh table is filled on each run. When extensions are disabled it stays empty, so
        // updateFromInfo shows only installed modules.
        val downloadInfo = StreamTable()

        if (mdGUI.main.sourceInformation.extensionsEnabled) {
            var inputStream: BufferedReader? = null
            try {
                // A system property with this name, when set, replaces the default listing
                // location.
                val url = URI(
                            System.getProperty(
                                "pelnovia.extension_list_url",
                                "https://vendor.example/app/md/extensions.dct"
                            )
                        ).toURL()
                inputStream = BufferedReader(InputStreamReader(url.openStream(), StandardCharsets.UTF_8))
                downloadInfo.readFrom(inputStream)
                // An empty status clears the label, which updateDownloadStatus turns into a single
                // space.
                updateDownloadStatus("", false)
            } catch (e: Exception) {
                updateDownloadStatus(strings.unable_to_update_extension_info, true)
                AppDebug.ALL.log(e)
            } finally {
                try {
                    inputStream?.close()
                } catch (ignored: Throwable) { }
            }
        }

        // Both the swap and the rebuild run on the event thread, because updateFromInfo changes
        // Swing components. This block runs even after a failed download.
        SwingUtilities.invokeLater {
            availableExtensionInfo = downloadInfo
            updateFromInfo()
        }
    }

    internal fun updateAll() {
        // Disabled first so the button cannot start a second round. It stays off until the next
        // updateFromInfo turns it back on, if updates remain.
        updateAllAction.isEnabled = false
        for (infoPanel in updateableList.extensions) {
            infoPanel.install()
        }
    }

    private fun updateFromInfo() {
        val installed = mdGUI.main.getLoadedModules()
        // accumulate a list of excluded modules
        val excluded = ArrayList(suppressedExtensions)
        // Bundled module IDs are added to this copy only. The second loop below checks
        // suppressedExtensions directly, so bundled modules can still appear in the installed tab.
        val excludedIDs = ArrayList(excluded)
        // add in the bundled extensions to the excluded list
        for (installedMod in installed) {
            if (installedMod.isBundled) {
                val idStr = installedMod.idStr
                val s = idStr.lowercase(Locale.getDefault())
                excludedIDs.add(s)
            }
        }

        val downloadablePanels = ArrayList<ModuleInfoPanel>()
        val updatePanels = ArrayList<ModuleInfoPanel>()
        val installedPanels = ArrayList<ModuleInfoPanel>()
        val panelMap = HashMap<String, ModuleInfoPanel>()
        try {
            // A missing feature_modules entry leaves all three listing-based lists empty. Only the
            // installed-only loop below adds panels then.
            val moduleList = availableExtensionInfo["feature_modules"] as StreamVector?
            if (moduleList != null) {
                for (obj in moduleList) {
                    if (obj is StreamTable) {
                        val extInfo = ModuleMetaData(obj)
                        val moduleID = extInfo.moduleID

                        var s = moduleID.lowercase(Locale.getDefault())
                        // Matching uses the lowercase ID, so suppressed or bundled modules never
                        // get a listing-based panel.
                        if (!excludedIDs.contains(s))
                        {
                            // The constant 5253 must lie within the entry's supported range, and
                            // the minimum must be at least 1000. For example, min 5000 and max
                            // 6000 passes; min 900 fails whatever the max; max 5000 fails.
                            if ((5253 in extInfo.minimumSupportedBuild..extInfo.maximumSupportedBuild)
                                && extInfo.minimumSupportedBuild >= 1000
                            ) {
                                // An entry is skipped only when all three hold: it is not
                                // sandbox-friendly, the platform is Mac, and the app is confined
                                // to the sandbox.
                                if (extInfo.isMacSandboxFriendly
                                    || !Platform.isMac
                                    || !mdGUI.main.platformHelper.isConstrainedToSandbox
                                ) {
                                    // now figure out if it is installed/updateable
                                    var existingMod: FeatureModule? = null
                                    for (mod in installed) {
                                        // IDs are matched ignoring case, and the first installed
                                        // match wins.
                                        if (mod.idStr.equals(extInfo.moduleID, true)) {
                                            existingMod = mod
                                            break
                                        }
                                    }

                                    val isInstalled = existingMod != null
                                    // Example: installed build 10 and listed build 12 puts the
                                    // module in all three tabs. Listed build 10 puts it in
                                    // available and installed only. Not installed puts it in
                                    // available only.
                                    val isUpdateable =
                                        (existingMod != null) && (existingMod.build < extInfo.build)

                                    if (isUpdateable) {
                                        val updatePanel = ModuleInfoPanel(this)
                                        updatePanel.setModuleInfo(extInfo, existingMod, true)
                                        updatePanels.add(updatePanel)
                                        // it is still added to the available list as well
                                    }
                                    if (isInstalled) {
                                        val infoPanel = ModuleInfoPanel(this)
                                        infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable)
                                        installedPanels.add(infoPanel)
                                    }
                                    val infoPanel = ModuleInfoPanel(this)
                                    infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable)
                                    downloadablePanels.add(infoPanel)
                                    s = extInfo.moduleID.lowercase(Locale.getDefault())
                                    // Only the available panel is recorded here. The map is used
                                    // to tell which installed modules were already covered by the
                                    // listing.
                                    panelMap[s] = infoPanel
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Parsing stops at the failing entry, but the panels built before it are still shown
            // below.
            mdGUI.reportError(strings.error_getting_ext_list, ex)
        }

        // now add any installed extensions that we didn't find in the list
        for (mod in installed) {
            val moduleID = mod.idStr.lowercase(Locale.ROOT)
            val s = mod.idStr.lowercase(Locale.getDefault())
            if (!panelMap.containsKey(s) && !suppressedExtensions.contains(moduleID)) {
                val infoPanel = ModuleInfoPanel(this)
                infoPanel.setModuleInfo(null, mod, false)
                val s = mod.idStr.lowercase(Locale.getDefault())
                panelMap[s] = infoPanel
                installedPanels.add(infoPanel)
            }
        }

        // All three lists are sorted by module name, so tab order does not depend on the order of
        // the listing.
        val comparator = compareBy(ModuleInfoPanel::moduleName)
        downloadablePanels.sortWith(comparator)
        updatePanels.sortWith(comparator)
        installedPanels.sortWith(comparator)

        availableList.extensions = downloadablePanels
        updateableList.extensions = updatePanels
        installedList.extensions = installedPanels

        // Recomputed on every rebuild. This re-enables the button after updateAll only if some
        // module still has a newer listed build.
        updateAllAction.isEnabled = updatePanels.isNotEmpty()
        this@ExtensionsWindow.validate()
    }

    private fun updateDownloadStatus(status: String?, error: Boolean) {
        // Called from the download thread as well, so any call off the event thread is re-posted
        // to it before touching the label.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { updateDownloadStatus(status, error) }
            return
        }
        messageLabel.text = status ?: " "
        messageLabel.foreground = if (error) colors.errorMessageForeground else colors.defaultTextForeground
    }

    companion object {
        private val currentWindowLock = Any()
        /**
         * Weak, so a closed window can be garbage-collected; getExtensionsWindow then builds a new
         * one.
         */
        private var currentWindow: WeakReference<ExtensionsWindow>? = null

        @JvmStatic
        fun showYourself(mdGUI: PelnoviaGUI) {
            getExtensionsWindow(mdGUI).isVisible = true
        }

        @JvmStatic
        fun getExtensionsWindow(mdGUI: PelnoviaGUI): ExtensionsWindow {
            // The lock makes the check and the creation happen together, so two callers cannot
            // each build a window.
            synchronized(currentWindowLock) {
                var extWin = currentWindow?.get()
                if (extWin == null) {
                    extWin = ExtensionsWindow(mdGUI)
                    currentWindow = WeakReference(extWin)
                }
                return extWin
            }
        }
    }
}
