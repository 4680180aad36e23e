/*
 * Lets the user export a report to a file as HTML, tab-delimited text or comma-delimited text.
 * saveReport builds a one-use instance whose showUI pops up a format menu, and each menu item's
 * callback runs selectFile for its format. selectFile asks for a target file in a save dialog,
 * records the chosen directory in preferences, and hands the file to doExport. doExport sends the
 * delimited formats to ReportDelimitedExporter and builds HTML itself from the report's visible
 * columns, rows and cell styles. Any failure while writing is shown to the user as an error
 * message rather than thrown.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter.ExportFormat;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Holds the arguments of a single save request, and saveReport creates a fresh instance for each
 * one, so no state carries over between exports.
 */
public class SaveReportWindow {
	
	private PelnoviaGUI mdGUI;
	private Frame parent;
	private Report2 report;
	/**
	 * Component the format menu opens directly below; when null, the menu opens at the current
	 * mouse pointer position instead.
	 */
	private JComponent source;

	public SaveReportWindow(PelnoviaGUI mdGUI, Frame parent, Report2 report, JComponent source) {
		this.mdGUI = mdGUI;
    	this.parent = parent;
    	this.report = report;
		this.source = source;
	}

	/**
	 * Only shows the menu and returns; the export itself starts later, from whichever menu
	 * callback the user picks.
	 */
	private void showUI() {
		JPopupMenu menu = new JPopupMenu(mdGUI.strings().export_format);
		menu.add(MDAction.make(mdGUI.strings().format_html).callback((e) -> selectFile(ExportFormat.HTML)));
		menu.add(MDAction.make(mdGUI.strings().format_tabdel).callback((e) -> selectFile(ExportFormat.TABDEL)));
		menu.add(MDAction.make(mdGUI.strings().format_commadel).callback((e) -> selectFile(ExportFormat.COMMADEL)));
		if (source != null) {
			menu.show(source, 0, source.getHeight());
		} else {
			// With no invoker component, the pointer's screen coordinates are used as the menu
			// position.
			Point p = MouseInfo.getPointerInfo().getLocation();
			menu.show(null,p.x,p.y);
		}
	}
	
    public static void saveReport(PelnoviaGUI mdGUI, Frame parent, Report2 report, JComponent source) {
    	new SaveReportWindow(mdGUI, parent, report, source).showUI();
    }

	/**
	 * The default branch means any format outside these three still gets the "txt" extension.
	 */
	private String getExtension(ExportFormat format) {
		switch (format) {
		case HTML:
			return "html";
		case TABDEL:
			return "txt";
		case COMMADEL:
			return "csv";
		default:
			return "txt";
		}
	}
	
	private void selectFile(ExportFormat format) {
		// show the file dialog
    	UserPreferences prefs = mdGUI.getPreferences();
    	String ext = getExtension(format);
		FileDialog fwin = new MDFileDialog(parent, mdGUI.getStr("choose_report_file_title"), FileDialog.SAVE);
    	// Falls back to the data directory when no report directory has been saved yet; if neither
    	// setting exists, the dialog keeps its own starting directory.
    	String defaultDir = prefs.getSetting("gen.report_dir", prefs.getSetting("gen.data_dir", null));
    	if(defaultDir!=null) {
    		fwin.setDirectory(defaultDir);
    	}
    	// The suggested name is the title with filename-unsafe characters stripped, or the
    	// localized "untitled" text when nothing is left, plus the extension; for example, a title
    	// of Income exported as TABDEL suggests Income.txt.
    	String reportFilename = StringUtils.stripNonFilenameSafeCharacters(report.getTitle());
    	if (StringUtils.isEmpty(reportFilename)) {
    		reportFilename = mdGUI.strings().untitled;
    	}
    	reportFilename = reportFilename + "." + ext;
    	fwin.setFile(reportFilename);
    	// Lists only files whose names end in the chosen extension, compared case-insensitively.
    	fwin.setFilenameFilter(new ExtFilenameFilter(ext));
    	// An AWT FileDialog is modal, so this call blocks until the user confirms or cancels.
    	fwin.setVisible(true);
    	String fileName = fwin.getFile();
    	String dirName = fwin.getDirectory();
    	// Cancelling leaves the file name null, so nothing is saved, not even the report directory
    	// preference.
    	if(fileName==null || dirName==null) {
    		// we cancelled the file dialog
    		return;
    	}
    	
    	// save the report directory
    	prefs.setSetting("gen.report_dir", dirName);
    	
    	// do the actual saving
    	File f = new File(dirName, fileName);
    	doExport(format, f);
	}

	/**
	 * Writes the report through a buffered stream; any format other than the two delimited ones
	 * falls to the default branch and produces HTML.
	 */
	private void doExport(ExportFormat format, File f) {
		// write out the report file
    	try {
        	FileOutputStream fout = new FileOutputStream(f);
        	BufferedOutputStream bout = new BufferedOutputStream(fout);
        	switch (format) {
            case TABDEL:
            case COMMADEL:
            	new ReportDelimitedExporter(format, mdGUI.getPreferences().getDecimalChar(), mdGUI.getPreferences().getExportCharset()).export(report, bout);
            	break;
            default:
            	exportHtml(bout);
			}
        	// Closing the buffered stream flushes its remaining bytes into fout before fout is
        	// closed; a failure in the extra close of fout is ignored.
        	bout.close();
        	try { 
        		fout.close(); 
        	} catch (Exception e) {
        		// do nothing
        	}
    	} catch(Throwable e) {
    		// Catches any Throwable, including a failure to open the file, and shows it as the
    		// localized save error followed by the exception's text.
    		mdGUI.showErrorMessage(parent, mdGUI.getStr("err_save_report")+": "+e);
    	}
        
	}

	/**
	 * Escapes a label for HTML. Spaces become &nbsp; so runs of spaces keep their width. Anything
	 * outside printable ASCII becomes a numeric reference, e.g. "a<é" gives "a&lt;&#233;".
	 */
	private String htmlify(String str) {
		StringBuffer sb = new StringBuffer(str);
		for(int i=0; i<sb.length(); i++) {
			char ch = sb.charAt(i);
			if(ch==' ') {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "nbsp;");
				// Moves i past the inserted text, so the loop's i++ resumes at the next character
				// from the original string.
				i += "nbsp;".length();
			} else if(ch=='<') {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "lt;");
				i += "lt;".length();
			} else if(ch=='>') {
				sb.setCharAt(i, '&');
				sb.insert(i+1, "gt;");
				i += "gt;".length();
			} else if(ch<' ' || ch>'~') {
				// escape these and use the numeric representation
				sb.setCharAt(i, '&');
				// The character's code becomes a decimal reference; a tab (code 9), for example,
				// becomes "&#9;".
				String encoded = "#"+((int)ch)+";";
				sb.insert(i+1, encoded);
				i += encoded.length();
			}
		}
		return sb.toString();
	}
	
	/**
	 * PrintStream converts the text with the platform default charset, and the output starts with
	 * a blank line and an HTML 4.0 Transitional doctype.
	 */
	private void exportHtml(OutputStream out) throws Exception {
		PrintStream p = new PrintStream(out);  
		p.println("");
		p.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
        p.print(stringFromReport());
	}
	
	/**
	 * Builds the whole document in memory, using the printable colour set for all colours and the
	 * screen report fonts for the base size.
	 */
	private String stringFromReport() {
		MDColors colors = MDColors.getPrintableColors();
		ReportFonts reportFonts = ReportFonts.getScreenFonts();
		StringBuilder sb = new StringBuilder();
		String fgColor = AwtUtil.hexStringForColor(colors.defaultTextForeground);
		String bgColor = AwtUtil.hexStringForColor(colors.defaultBackground);
		sb.append("<html><head>\n");
		sb.append("   <meta name=\"GENERATOR\" CONTENT=\"Pelnovia\">\n");
	    sb.append("   <title>Pelnovia Report</title>\n");
	    sb.append("<style type=\"text/css\">\n");
	    sb.append("  body {\n");
	    sb.append("    background-color: #").append(bgColor).append(";\n");
	    sb.append("    color: #").append(fgColor).append(";\n");
	    sb.append("    padding: 0pt 0pt;");
	    sb.append("    border: 0px solid black;\n");
	    sb.append("    font-family: sans-serif;\n");
	    // Body text is 90% of the normal report font, rounded; a 12pt font gives 10.8, which
	    // becomes 11pt.
	    sb.append("    font-size: " + Math.round(reportFonts.getNormalFont().getSize2D() * 0.9) + "pt;\n");
	    sb.append("    margin: 0px;\n");
	    sb.append("  }\n");
	    sb.append("  table {\n");
	    sb.append("    padding: 0px 0px;\n");
	    sb.append("    border: 0px solid black;\n");
	    sb.append("    margin: 0px;\n");
	    sb.append("  }\n");
	    sb.append("  tr {\n");
	    sb.append("    padding: 0px 0px;\n");
	    sb.append("    border: 0px solid black;\n");
	    sb.append("    margin: 0px;\n");
	    sb.append("  }\n");
	    sb.append("  th {\n");
	    sb.append("    padding: 4px 8px;\n");
	    sb.append("    border: 0px solid black;\n");
	    // A sticky header at top 0 keeps the column titles visible while the rows scroll in a
	    // browser.
	    sb.append("    position: sticky;\n");
	    sb.append("    top: 0;");
	    sb.append("    margin: 0px;\n");
	    sb.append("  }\n");
	    sb.append("  td {\n");
	    sb.append("    padding: 4px 8px;\n");
	    sb.append("    border: 0px solid black;\n");
	    sb.append("    margin: 0px;\n");
	    sb.append("  }\n");
	    sb.append("  a {\n");
	    sb.append("    text-decoration: none;\n");
	    sb.append("    color: #").append(fgColor).append(";\n");
	    sb.append("  }\n");
	    sb.append("</style>\n");
	    sb.append("</head>\n");
	    sb.append("<body>");
	    sb.append("<CENTER>\n");
	    sb.append("  <H1>").append(htmlify(report.getTitle())).append("</H1>\n");
	    sb.append("  <H3>").append(htmlify(report.getSubTitle())).append("</H3>\n");
	    sb.append("</CENTER>\n<br/>\n");
	    sb.append("<table width=\"100%\" cellspacing=\"0\" border=\"0\">");
	    sb.append("<tr border=\"0\">\n");
	    // One header cell is written per visible column, so the header and the data cells below
	    // share the same column count.
	    for (ReportColumn column : report.getVisibleColumns()) {
	        sb.append(" <th bgcolor=\"#").append(AwtUtil.hexStringForColor(colors.headerBG)).append("\" ");
	        sb.append(" border=\"0\" align=\"CENTER\">").append(htmlify(column.getTitle())).append("</th>\n");
	    }
	    sb.append(" </tr>\n");
	    // now give the data for each row
	    for (int r = 0; r < report.getRowCount(); r++) {
	    	// Row backgrounds alternate: even rows, starting with row 0, use registerBG1 and odd
	    	// rows use registerBG2.
	    	sb.append(" <tr bgcolor=\"#").append(AwtUtil.hexStringForColor(r%2==0?colors.registerBG1:colors.registerBG2)).append("\">");
	    	ReportRow row = report.getRow(r);
	    	for (int c = 0; c < report.getVisibleColumnCount(); c++) {
	    	    ReportCell cell = row.cell(c);
	    	    // A missing cell becomes an empty cell tied to that column, so every visible
	    	    // column still gets its own td.
	    	    if (cell == null) cell = new ReportCell(row, "", null, null, null, null, null, null, report.getVisibleColumns().get(c));
	    	    String sval = cell.getText() == null ? "" : cell.getText();
	    	    String referenceURL = urlForReferencedObject(cell.getReference());
	    	    String styleAttribute = "";
	    	    // The alignment enum's name is written directly as the td align attribute.
	    	    String alignment = cell.getAlignment().name();
	    	    String color;
	        	// single or double line above totals
	        	if (cell.getTotal() == CellStyle.Total.SUBTOTAL) {
	        		styleAttribute = " style='border-top: 0.5pt black solid;'";
	        	} else if (cell.getTotal() == CellStyle.Total.GRAND) {
	        		// A grand total gets a 1pt rule above it, twice as thick as the 0.5pt subtotal
	        		// rule.
	        		styleAttribute = " style='border-top: 1pt black solid;'";
	        	}
	        	// Negative amounts are red and positive ones blue. Anything else uses the default
	        	// text colour.
	        	if (cell.getColor() == CellStyle.Color.NEGATIVE) {
	        		color = AwtUtil.hexStringForColor(colors.reportRedFG);
	        	} else if (cell.getColor() == CellStyle.Color.POSITIVE) {
	        		color = AwtUtil.hexStringForColor(colors.reportBlueFG);
	        	} else {
		        	color = AwtUtil.hexStringForColor(colors.defaultTextForeground);
		    }
		    // Tags open in the order font, b, a and close in reverse, so they nest properly around
		    // the escaped text.
		    sb.append("  <td").append(styleAttribute).append(" align=\"").append(alignment).append("\">");
		    if (color != null) {
		        sb.append("<font color=\"#").append(color).append("\">");
		    }
		    boolean bold = (cell.getStyle() == CellStyle.Style.BOLD);
		    if (bold) {
		        sb.append("<b>");
		    }
		    if (referenceURL != null) {
		        sb.append("<a href=\"").append(referenceURL).append("\">");
		    }
		    sb.append(htmlify(sval));
		    if (referenceURL != null) {
		        sb.append("</a>");
		    }
		    if (bold) {
		        sb.append("</b>");
		    }
		    if (color != null) {
		        sb.append("</font>");
		    }
		    sb.append("</td>\n");
	    	}
	    	sb.append(" </tr>\n");
	    }
	    sb.append("</table>");
	    sb.append("</body>");
	    sb.append("</html>");
	    return sb.toString();
	}
	
	/**
	 * Turns a cell's reference into a link target: strings are used as they are, a split is
	 * replaced by its parent transaction, syncable items get a "showobj" URL keyed by their UUID,
	 * and anything else uses toString. A null reference gives null, which means no link is
	 * written.
	 */
	private String urlForReferencedObject(Object reference) {
		if (reference == null) {
			return null;
		}
		if (reference instanceof String) {
			return (String) reference;
		}
		if (reference instanceof SplitTxn) {
			reference = ((SplitTxn)reference).getParentTxn();
		}
		if (reference instanceof PelnoviaSyncableItem) {
			String refID = ((PelnoviaSyncableItem)reference).getUUID();
			return URLUtil.getPelnoviaURL("showobj", Map.of("id", refID));
		} else {
			return reference.toString();
		}
	}
	

    /**
     * Stores the extension upper-cased with a leading dot; for example, "html" becomes ".HTML",
     * which accepts "Report.Html" but rejects "report.htm".
     */
    static class ExtFilenameFilter implements FilenameFilter {
        private String ext;
        public ExtFilenameFilter(String ext) {
            this.ext = "." + ext.toUpperCase();
        }
        @Override
        public boolean accept(File dir, String filename) {
            if(filename!=null && filename.toUpperCase().endsWith(this.ext)) {
                return true;
            }
            return false;
        }
    }
}
