package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import java.io.File
import javax.swing.filechooser.FileFilter

/**
 * File chooser filter for the forecast export: folders and CSV files.
 */
internal class ForecastWindowControllerOnExportForecastActionPerformedClosure : FileFilter() {
    override fun accept(f: File): Boolean {
        // Folders are accepted so the chooser can still move into them; the extension check
        // ignores case, so "DATA.CSV" passes.
        return f.isDirectory || f.name.lowercase().endsWith(".csv")
    }

    override fun getDescription(): String {
        return "CSV files (*.csv)"
    }
}
