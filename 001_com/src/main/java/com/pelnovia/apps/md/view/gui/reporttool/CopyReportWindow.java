/*
 * Copies a report to the system clipboard as text, in a format the user picks from a popup menu.
 * copyReport builds an instance and shows the menu. Each menu item calls copyClipboard with its
 * format. That method exports the report into a byte buffer using the preferred decimal character
 * and export charset, decodes it back into a string and puts it on the clipboard. Export failures
 * and clipboard failures each end in the GUI's error dialog instead of an exception.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class CopyReportWindow {

    /**
     * These are kept on the instance because the menu callbacks reach them only after showUI has
     * returned.
     */
    final PelnoviaGUI mdGUI;
    final Frame parent;
    final Report2 report;
    final JComponent source;

    public CopyReportWindow(final PelnoviaGUI mdGUI, final Frame frame, final Report2 report, final JComponent source) {
        this.mdGUI = mdGUI;
        this.parent = frame;
        this.report = report;
        this.source = source;
    }

    private void showUI() {
        final JPopupMenu menu = new JPopupMenu(this.mdGUI.strings().export_format);
        menu.add(MDAction.make(this.mdGUI.strings().format_tabdel).callback((e) -> copyClipboard(ReportDelimitedExporter.ExportFormat.TABDEL)));
        menu.add(MDAction.make(this.mdGUI.strings().format_tabdel_with_bom).callback((e) -> copyClipboard(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM)));
        menu.add(MDAction.make(this.mdGUI.strings().format_commadel).callback((e) -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMADEL)));
        menu.add(MDAction.make(this.mdGUI.strings().format_commadel_with_bom).callback((e) -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM)));
        menu.add(MDAction.make(this.mdGUI.strings().format_html).callback((e) -> copyClipboard(ReportDelimitedExporter.ExportFormat.HTML)));
        // With a source component, the menu drops down just below it; without one, it opens at the
        // mouse pointer's screen position.
        if (this.source!=null) {
            menu.show(this.source, 0, this.source.getHeight());
        } else {
            Point pointerLocation = MouseInfo.getPointerInfo().getLocation();
            menu.show(null, pointerLocation.x, pointerLocation.y);
        }
    }

    /**
     * Starts copying the report to the clipboard
     * @param mdGUI  Pelnovia GUI
     * @param frame the parent frame
     * @param report the report to copy
     * @param source the component to anchor the creating menu
     */
    public static void copyReport(final PelnoviaGUI mdGUI, final Frame frame, final Report2 report, final JComponent source) {
        new CopyReportWindow(mdGUI, frame, report, source).showUI();
    }

    private void copyClipboard(final ReportDelimitedExporter.ExportFormat exporter) {
        String result;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final ReportDelimitedExporter report_exporter = new ReportDelimitedExporter(exporter, this.mdGUI.getPreferences().getDecimalChar(), this.mdGUI.getPreferences().getExportCharset());
            report_exporter.export(this.report, baos);
            // Decodes with the same preferred export charset that the exporter was given.
            result = new String(baos.toByteArray(), this.mdGUI.getPreferences().getExportCharset());
        } catch (final Exception e) {
            // A null result makes the empty check below return early, so nothing reaches the
            // clipboard after an export error.
            result = null;
            this.mdGUI.showErrorMessage(this.parent, this.mdGUI.strings().err_copy_report_clipboard + ": " + e, e);
        }
        if( result==null || result.isEmpty() ) {
            return;
        }
        // The StringSelection is also the clipboard owner, because it implements ClipboardOwner.
        final StringSelection stringSelect = new StringSelection(result);
        try {
            // getSystemClipboard can throw, for example in a headless environment, and setContents
            // throws IllegalStateException while the clipboard is busy. Catching Throwable turns
            // any such failure into a message rather than letting it escape the menu callback.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
        } catch (final Throwable e) {
            e.printStackTrace(System.err);
            this.mdGUI.showErrorMessage(this.parent, this.mdGUI.strings().err_copy_report_clipboard + ": " + e);
        }
    }
}
