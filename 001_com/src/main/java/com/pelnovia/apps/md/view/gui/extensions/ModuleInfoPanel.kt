package com.pelnovia.apps.md.view.gui.extensions

import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.controller.Common
import com.pelnovia.apps.md.controller.FeatureModule
import com.pelnovia.apps.md.controller.MDException
import com.pelnovia.apps.md.controller.ModuleMetaData
import com.pelnovia.awt.GridC
import com.pelnovia.awt.atZero
import com.pelnovia.awt.insetBy
import com.pelnovia.awt.leftSubrect
import com.pelnovia.awt.rightSubrect
import com.pelnovia.awt.topSubrect
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTextArea
import javax.swing.SwingUtilities

private const val BUTTONS_WIDTH = 100

/**
 * The panel for displaying the General Info for this module
 * @param extensionsManager The parent ExtensionsWindow instance
 */
class ModuleInfoPanel(private val extensionsManager: ExtensionsWindow) : JPanel() {
    private val mdGUI = extensionsManager.pelnoviaGUI
    private val strings = mdGUI.strings

    private enum class PresentationType { WINDOW, LIST_ITEM }

    private var presentationType: PresentationType = PresentationType.LIST_ITEM

    /**
     * The header is hidden in list form and shown only by setConfirmationInfo.
     */
    private val headerLabel = JLabel(" ")    // Used for the confirmation before install
    private val titleLabel = JLabel(" ")     // The Name of the Module
    private val infoLabel = JLabel(" ")      // General information about the Module
    private val descriptionArea = JTextArea(3, 30)
    private val installButton: JButton
    private val uninstallButton: JButton
    private val progressBar: JProgressBar
    private val buttonPanel: JPanel

    private var extInfo: ModuleMetaData? = null
    private var existingMod: FeatureModule? = null
    var isUpgrade = false
        private set
    private var isInstalled = false

    private var installButtonLabel = "..."

    /**
     * This is the displayed title. It is "Unknown" when setModuleInfo had neither metadata nor an
     * existing module.
     */
    val moduleName: String
        get() = titleLabel.text

    init {
        descriptionArea.apply {
            isEditable = false; border = null
            lineWrap = true; wrapStyleWord = true
            isOpaque = false  // Transparent
            isFocusable = false
        }
        installButton = JButton(" ").apply { addActionListener { install() } }
        uninstallButton = JButton(strings.ext_uninstall).apply { addActionListener { uninstall() } }
        progressBar = JProgressBar()

        buttonPanel = JPanel(GridBagLayout()).apply {
            add(installButton, GridC.getc(0, 0).topInset(8).fillx())
            add(uninstallButton, GridC.getc(0, 1).topInset(8).fillx())
            add(progressBar, GridC.getc(0, 2).fillx())
            add(Box.createVerticalStrut(8), GridC.getc(0, 3).wy(1f)) // takes up remaining space
            background = null  // transparent background
            isOpaque = false
        }

        // Add the components to the panel; they get positioned by our LayoutManager
        add(headerLabel)
        add(titleLabel)
        add(infoLabel)
        add(descriptionArea)
        add(buttonPanel)

        // Some formatting
        border = BorderFactory.createMatteBorder(0, 0, 1, 0, mdGUI.colors.mainPanelBorderColor)
        installButton.putClientProperty("JButton.buttonType", "textured")
        uninstallButton.putClientProperty("JButton.buttonType", "textured")
        progressBar.isIndeterminate = true
        progressBar.isVisible = false
        headerLabel.isVisible = false
        // Title and info sizes are scaled from the plain font: with a 13pt base, the
        // title is about 15.6pt and the info about 10.4pt.
        val baseFont = titleLabel.font.deriveFont(Font.PLAIN)
        val baseSize = baseFont.size2D
        titleLabel.font = baseFont.deriveFont(Font.BOLD).deriveFont(baseSize * 1.2f)
        infoLabel.font = baseFont.deriveFont(Font.ITALIC).deriveFont(baseSize * 0.8f)
        infoLabel.foreground = mdGUI.colors.defaultTextForeground
        descriptionArea.font = baseFont
        descriptionArea.foreground = mdGUI.colors.defaultTextForeground
        progressBar.setPreferredSize(Dimension(90, progressBar.preferredSize.height))
        background = null
        isOpaque = false
        layout = ExtensionInfoLayoutManager()
    }

    private inner class ExtensionInfoLayoutManager : LayoutManager {
        override fun addLayoutComponent(name: String, comp: Component) {}
        override fun removeLayoutComponent(comp: Component) {}

        override fun preferredLayoutSize(parent: Container): Dimension {
            return when (presentationType) {
                PresentationType.WINDOW -> Dimension(400, 150)
                PresentationType.LIST_ITEM -> Dimension(200, 110)
            }
        }

        /**
         * The minimum equals the preferred size, a fixed size that depends only on the
         * presentation type.
         */
        override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)

        override fun layoutContainer(parent: Container) {
            var r = parent.bounds

            // Layout the button panel on the right first
            buttonPanel.validate()
            // The button column is never narrower than BUTTONS_WIDTH. It takes no width when
            // hidden, as it is in the confirmation form.
            val buttonsWidth = if (buttonPanel.isVisible) Math.max(BUTTONS_WIDTH, buttonPanel.minimumSize.width) else 0
            // Coordinates are made relative to this panel, and 1px is trimmed at the bottom to
            // leave room for the matte bottom border.
            r = r.atZero.insetBy(0, 0, 0, 1)
            if (buttonsWidth > 0) {
                buttonPanel.bounds = r.rightSubrect(buttonsWidth)  // take space from the right side
                r = r.leftSubrect(r.width - buttonsWidth)  // reduce size of remaining area
            }
            // Text areas are stacked top-down. Each visible label takes its preferred height plus
            // a 4px gap, and the description fills what is left, minus 10px at the bottom.
            r = r.insetBy(10, 8, 10, 0)

            if (headerLabel.isVisible) {
                headerLabel.bounds = r.topSubrect(headerLabel.preferredSize.height).also { r = r.insetBy(0, it.height + 4, 0, 0) }
            }
            if (titleLabel.isVisible) {
                titleLabel.bounds = r.topSubrect(titleLabel.preferredSize.height).also { r = r.insetBy(0, it.height + 4, 0, 0) }
            }
            if (infoLabel.isVisible) {
                infoLabel.bounds = r.topSubrect(infoLabel.preferredSize.height).also { r = r.insetBy(0, it.height + 4, 0, 0) }
            }
            descriptionArea.bounds = r.insetBy(0, 0, 0, 10)
        }
    }

    /** Sets the [extInfo] and Module to describe/install and validates */
    fun setModuleInfo(extInfo: ModuleMetaData?, existingMod: FeatureModule?, isUpdate: Boolean) {
        this.extInfo = extInfo
        this.existingMod = existingMod

        isInstalled = existingMod != null
        // set our "isUpgrade" if the [extInfo] has a higher build or this is explicitly an update
        if (extInfo != null && existingMod?.build?.let { it < extInfo.build } == true || isUpdate) {
            this.isUpgrade = true
        }

        if (this.isUpgrade) {
            installButtonLabel = strings.ext_upgrade
            installButton.text = installButtonLabel
            installButton.isEnabled = true
        } else if (isInstalled) {
            installButtonLabel = strings.ext_installed
            installButton.text = installButtonLabel
            installButton.isEnabled = false
        } else {  // Not Installed
            installButtonLabel = strings.ext_install
            installButton.text = installButtonLabel
            installButton.isEnabled = true
        }

        // Now set our description and other labels
        uninstallButton.isVisible = isInstalled
        var titleString = "Unknown"
        if (extInfo != null) {
            titleString = extInfo.moduleName
            val sb = StringBuilder()
            sb.append("v").append(extInfo.build)
            existingMod?.let { fm ->
                if (fm.build != extInfo.build) sb.append(" (${strings.ext_installed}: v${fm.build})")
            }
            // Vendor text is added only if it is non-blank. sb always holds the version by this
            // point, so the " - " separator is always added before it.
            extInfo.vendor.trim().let { v -> if (v.isNotEmpty()) { if (sb.isNotEmpty()) sb.append(" - "); sb.append(v) } }
            infoLabel.text = sb.toString()
            setDescriptionText(extInfo.description)
        } else if (existingMod != null) {
            titleString = existingMod.getName()
            val sb = StringBuilder()
            sb.append("v").append(existingMod.build)
            existingMod.vendor.let { v -> if (v.trim().isNotEmpty()) { if (sb.isNotEmpty()) sb.append(" - "); sb.append(v) } }
            infoLabel.text = sb.toString()
            setDescriptionText(existingMod.description)
        }

        titleLabel.text = titleString
        validate()
    }

    private fun htmlify(str: String): String {
        if (str.trim().isEmpty()) return "&nbsp;"
        val sb = StringBuilder(str)
        var i = 0
        while (i < sb.length) {
            when (sb[i]) {
                ' ' -> { sb.setCharAt(i, '&'); sb.insert(i + 1, "nbsp;"); i += 5 }// 5 for the extra chars added
                '<' -> { sb.setCharAt(i, '&'); sb.insert(i + 1, "lt;"); i += 3 }
                '>' -> { sb.setCharAt(i, '&'); sb.insert(i + 1, "gt;"); i += 3 }
            }
            ++i
        }
        return sb.toString()
    }

    /** Set the info in the form used for the confirmation to install a Module */
    fun setConfirmationInfo(newModule: FeatureModule, confirmationText: String?) {
        // Switches the layout to the larger fixed WINDOW size and removes the list separator
        // border. There is no way back to LIST_ITEM shown here.
        presentationType = PresentationType.WINDOW
        border = BorderFactory.createEmptyBorder()
        headerLabel.text = confirmationText
        headerLabel.isVisible = true
        installButton.isVisible = false
        uninstallButton.isVisible = false
        buttonPanel.isVisible = false
        titleLabel.text = newModule.getName()
        val sb = StringBuilder()
        sb.append("v").append(newModule.build)
        newModule.vendor.let { v -> if (v.isNotBlank()) { if (sb.isNotEmpty()) sb.append(" - "); sb.append(v) } }
        infoLabel.text = sb.toString()
        setDescriptionText(newModule.description)
    }

    private fun setDescriptionText(description: String?) {
        descriptionArea.text = description  // null ok
    }

    /** Called when the "Install" button is clicked */
    fun install() {
        installButton.text = strings.ext_downloading
        installButton.isEnabled = false
        progressBar.isVisible = true
        progressBar.isIndeterminate = true
        // If there is no background thread, nothing runs, and the button stays disabled with the
        // progress bar showing.
        mdGUI.main.backgroundThread?.runOnBackgroundThread { downloadAndInstall() }
    }

    private fun uninstall() {
        try { mdGUI.main.uninstallModule(existingMod) }
        catch (e: Exception) { mdGUI.reportError(e) }
        extensionsManager.extensionWasUninstalled(extInfo, existingMod)
    }

    /** called on the Background Thread to actually download the extension **/
    private fun downloadAndInstall() {
        // Nothing is downloaded when no metadata is set. In that case the finally block is skipped
        // too, so the button stays disabled with the downloading text.
        val extInfo = this.extInfo ?: return
        var fileToInstall: File? = null
        try {
            val url = URI(extInfo.moduleDownloadURL)
            var fileName = url.path  // get just the filename
            // Keeps the last path segment, then cuts at the first dot, so ".../my.ext.zip" gives
            // "my". This is only a prefix for createTempFile, which needs at least three
            // characters, so a shorter prefix is padded with underscores.
            fileName.lastIndexOf('/').let { if (it >= 0) fileName = fileName.substring(it+1) }
            fileName.indexOf('.').let { if (it >= 0) fileName = fileName.substring(0, it) }
            if (fileName.length < 3) fileName = fileName.padEnd(3, '_')
            val conn = url.toURL().openConnection() as HttpURLConnection
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw MDException("download_ext_error")
            val netIn = conn.inputStream

            var totalLen = conn.contentLength
            var r = 0
            val buf = ByteArray(1024)
            val tempFile = File.createTempFile(fileName, ".tmp", Common.getTemporaryDirectory())
            // The temp file is only removed when the JVM exits, so it stays available while
            // installFromFile runs later on the EDT.
            tempFile.deleteOnExit()
            val tempOut = FileOutputStream(tempFile)
            run {
                var n = 0
                // The loop ends on whichever comes first, end of stream or totalLen bytes read. If
                // contentLength is -1 (unknown), it reads until end of stream. If it is 0, nothing is
                // written, leaving an empty temp file that is still handed to installFromFile.
                while ((totalLen < 0 || n < totalLen) && netIn.read(buf, 0, buf.size).also { r = it } >= 0) {
                    tempOut.write(buf, 0, r)
                    n += r
                }
            }
            // The data is flushed to disk before closing. A sync failure is only logged, not
            // treated as a failed download.
            try { tempOut.fd.sync() } catch (e: Exception) { AppDebug.DEBUG.log(e) }
            tempOut.close()
            // fileToInstall is set whether or not closing the network stream fails. A close error
            // is only logged and does not stop the install.
            try { netIn.close(); fileToInstall = tempFile } catch (e: Exception) { AppDebug.DEBUG.log(e); fileToInstall = tempFile }
        } catch (t: Throwable) {
            // This runs on the background thread, so the error dialog is posted to the EDT.
            SwingUtilities.invokeLater { mdGUI.reportError(t) }
            return
        } finally {
            // The finally block runs on success and on failure, so the button always gets back its
            // label from setModuleInfo. These Swing calls are made from the background thread, not
            // the EDT.
            progressBar.isVisible = false
            installButton.isEnabled = true
            installButton.text = installButtonLabel
        }
        // Install the downloaded Module on the AWT EDT
        fileToInstall?.let { file -> SwingUtilities.invokeLater { extensionsManager.installFromFile(file, extInfo.moduleID) } }
    }
}
