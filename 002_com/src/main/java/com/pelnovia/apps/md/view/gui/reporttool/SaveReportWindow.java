/*
 * Builds and runs a small dialog that exports a Report to a file chosen by the user, as HTML,
 * tab-delimited text or comma-delimited text. The Browse button opens a save dialog whose filter
 * and default name follow the selected format, and the chosen path is written into the file field.
 * When the OK panel reports button 0, exportFile opens that path, writes the report with the
 * selected writer and closes the dialog only if writing succeeded. Every writer emits columns in
 * the order given by _columnOrder, whose entries are report column indexes.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SaveReportWindow extends SecondaryDialog implements OKButtonListener, ActionListener {
	public static final int FORMAT_HTML = 0;
	public static final int FORMAT_TABDEL = 1;
	public static final int FORMAT_COMMADEL = 2;

	private JComboBox formatChoice;
	private JTextField fileField;
	private JButton browseButton;

	private Report 		report = null;
	private final int[] _columnOrder;

	/**
	 * Lays out a four-row grid: format label and combo box, file label with field and Browse
	 * button, a stretchable vertical strut, then the OK panel spanning three columns. y is
	 * advanced after the last widget of each row.
	 */
	public SaveReportWindow(PelnoviaGUI mdGUI, Frame parent, Report report, int[] columnOrder) {
		super(mdGUI, parent, mdGUI.getStr("export_data..."), false);
		this.report = report;
		this._columnOrder = columnOrder;
	
		// Create a form with our assorted widgets
		formatChoice = new JComboBox(new String[] {mdGUI.getStr("format_html"), mdGUI.getStr("format_tabdel"),
						mdGUI.getStr("format_commadel")});
		fileField = new JTextField("", 20);
		browseButton = new JButton(mdGUI.getStr("browse_files"));
		JPanel p = new JPanel(new GridBagLayout());
		int y = 0;
		p.add(new JLabel(mdGUI.getStr("export_format")+": ", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		p.add(formatChoice, AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, true));
		p.add(new JLabel(mdGUI.getStr("file")+": ", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
		p.add(fileField, AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, true));
		p.add(browseButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
		p.add(Box.createVerticalStrut(18), AwtUtil.getConstraints(0, y++, 0, 1, 1, 1, true, true));
		p.add(new OKButtonPanel(mdGUI, this, 3), AwtUtil.getConstraints(0, y, 1, 0, 3, 1, true, false));
		p.setBorder(new EmptyBorder(16, 16, 16, 16));

		// Add the action listeners
		browseButton.addActionListener(this);

		getContentPane().add(p);
		pack();
		this.setSize(getPreferredSize());
		AwtUtil.centerWindow(this);
	}

	/* ActionListener method */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == formatChoice) {
			updateFileExtension();
		} else if (src == browseButton) {
			browseForFile();
		}
	}
	
	private void updateFileExtension() {
		// Currently does nothing.
	}

	/**
	 * An index of -1, meaning no selection, is clamped to 0, so HTML is used by default.
	 */
	private int getSelectedFormat() {
		return Math.max(0, formatChoice.getSelectedIndex());
	}

	/**
	 * Maps the format index to the extension used by the file filter, for example FORMAT_COMMADEL
	 * (2) to "csv"; any other index falls back to "txt".
	 */
	private String getExtension() {
		int idx = getSelectedFormat();
		switch (idx) {
			case FORMAT_HTML: return "html";
			case FORMAT_TABDEL: return "txt";
			case FORMAT_COMMADEL: return "csv";
		}
		return "txt";
	}

	/** Called when the user presses the "browse" button. */
	private void browseForFile() {
		// pop open a File dialog
		FileDialog fwin = new FileDialog((Frame)getParent(), mdGUI.getStr("choose_report_file_title"), FileDialog.SAVE);
		// Uses the last report directory if one was stored, otherwise the general data directory,
		// otherwise leaves the dialog's own default.
		String defaultDir = prefs.getSetting("gen.report_dir", prefs.getSetting("gen.data_dir",null));
		if (defaultDir != null)
			fwin.setDirectory(defaultDir);

		String ext = getExtension();
		ExtFilenameFilter filter = new ExtFilenameFilter(ext);
		fwin.setFilenameFilter((FilenameFilter)filter);

		try {
			// set the current file and directory
			String fileStr = fileField.getText().trim();
			// With an empty field the suggested name is "Untitled" plus the format's extension.
			// Otherwise the typed path is split so its name and parent directory seed the dialog,
			// and the parent overrides the default directory chosen above.
			if (fileStr.length() <= 0) {
				switch (formatChoice.getSelectedIndex()) {
					case FORMAT_HTML: fwin.setFile("Untitled.html"); break;
					case FORMAT_TABDEL: fwin.setFile("Untitled.txt"); break;
					case FORMAT_COMMADEL: fwin.setFile("Untitled.csv"); break;
				}
			} else {
				File oldFile = new File(fileField.getText());
				fwin.setFile(oldFile.getName());
				String parent = oldFile.getParent();
				if (parent != null)
					fwin.setDirectory(parent);
			}
		} catch (Exception e) {}

		// show the window
		fwin.setVisible(true);
		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// check if user canceled the dialog
		if ((fileName == null) || (dirName == null)) {
			return;
		}

		// Remembering the directory makes the next browse start where this one ended.
		prefs.setSetting("gen.report_dir", dirName);
		try {
			File f = new File(dirName, fileName);
			fileField.setText(f.getAbsolutePath());
		} catch (Exception e) {
			// If building the File fails, the raw concatenation is used instead, which relies on
			// dirName ending in a separator.
			fileField.setText(dirName+fileName);
		}
	}

	/** Called when the user presses the OK button.
	  * @return true if the file was written successfully. */
	private boolean exportFile() {
		try {
			// first, get the file
			File f = new File(fileField.getText());
			// Declining the overwrite prompt returns false, so buttonPressed keeps the dialog
			// open.
			if (f.exists() && !mdGUI.askQuestion(mdGUI.getStr("file_exists_q")))
				return false;

			FileOutputStream fout = new FileOutputStream(f);
			BufferedOutputStream bout = new BufferedOutputStream(fout);

			// An index outside the three formats writes nothing, but the file is still created and
			// true is returned.
			switch (getSelectedFormat()) {
				case FORMAT_HTML: exportHtml(bout); break;
				case FORMAT_TABDEL: GraphReportUtil.exportDelimited(bout, '\t', report, _columnOrder); break;
				case FORMAT_COMMADEL: GraphReportUtil.exportDelimited(bout, ',', report, _columnOrder); break;
			}

			// Closing the buffered stream flushes its buffer into fout; without it, the end of the
			// report could be lost.
			bout.close();
			try {
				fout.close();
			} catch (Exception e) {}
			return true;

		} catch (Throwable e) {
			// Any failure, including one raised by a writer, is reported with the exception text
			// appended, and the dialog stays open.
			mdGUI.showErrorMessage(this, mdGUI.getStr("err_save_report")+": "+e);
			return false;
		}
	}

	/** Replaces spaces, angle brackets and non-printable or non-ASCII chars
	  * with HTML entities. */
	private String htmlify(String str) {
		// A null argument throws here. Example: "a<b é" becomes "a&lt;b&nbsp;&#233;". Since é is
		// 233, which is above 126, it is written as a numeric entity.
		StringBuffer sb = new StringBuffer(str);
		// After each replacement, i is moved to the last character inserted so that the loop's i++
		// lands on the next original character. For "a b": at i=1 the space becomes "&nbsp;", i
		// becomes 6, and i++ reaches 'b' at index 7.
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if (ch == ' ') {
				// replace the space with "&nbsp;"
				sb.setCharAt(i, '&');
				sb.insert(i+1, "nbsp;");
				i += "nbsp;".length();
			} else if (ch == '<') {
				// replace the < sign with "&lt;"
				sb.setCharAt(i, '&');
				sb.insert(i+1, "lt;");
				i += "lt;".length();
			} else if (ch == '>') {
				// replace the > sign with "&gt;"
				sb.setCharAt(i, '&');
				sb.insert(i+1, "gt;");
				i += "gt;".length();
			} else if ((ch < 32) || (ch > 126)) {
				sb.setCharAt(i, '&');
				String encoded = "#"+ ((int)ch) +";";
				sb.insert(i+1, encoded);
				i += encoded.length();
			}
		}
		return sb.toString();
	}

	/** Writes the report's contents to a file as HTML.
	  * @param outStream is any kind of OutputStream, file, zip, gzip, etc.
	  */
	private void exportHtml(OutputStream outStream) throws Exception {
		// The PrintStream is not closed here, so the caller still owns and closes outStream.
		PrintStream out = new PrintStream(outStream);
		out.println("");
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
		out.println("<HTML><HEAD>");
		out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
		out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
		out.println("   <TITLE>Pelnovia Report</TITLE>");
		out.println("</HEAD>");		
		out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
		out.println("&nbsp;");		
		out.println("<CENTER>");
		out.println("  <H1>"+htmlify(report.getTitle())+"</H1>");
		out.println("  <H3>"+htmlify(report.getSubTitle())+"</H3>");
		out.println("</CENTER>\n<P>");
		
		// Write the Table header
		out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");
		out.println(" <TR>");
		// Header cells are written in display order: position ii shows report column
		// _columnOrder[ii].
		for (int ii = 0; ii < _columnOrder.length; ii++) {
			out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">"+htmlify(report.getColumnName(_columnOrder[ii]))+"</TH>");
		}
		out.println(" </TR>");		
		
		// Write the Table body
		for (int r = 0; r < report.getRowCount(); r++) {
			out.println(" <TR>");
			RecordRow row = report.getRow(r);
			for (int c = 0; c < _columnOrder.length; c++) {
				// get the string
				String sval = row.getLabel(_columnOrder[c]);
				// align the text
				String alignment;
				// Alignment code 2 gives RIGHT, 4 gives CENTER, and any other value gives LEFT.
				switch (row.getAlignment(_columnOrder[c])) {
					case 2: alignment = "RIGHT"; break;
					case 4: alignment = "CENTER"; break;
					default:
						alignment = "LEFT";
						break;
				}
				// get the color
				String color = null;
				// Color code 2 gives red, 4 gives blue, 5 gives gray; other codes emit no FONT
				// tag.
				switch (row.getColor(_columnOrder[c])) {
					case 2: color = "#FF0000"; break;
					case 4: color = "#0000FF"; break;
					case 5: color = "#888888"; break;
					default:
						color = null;
						break;
				}
				// check if bold
				boolean bold = (row.getStyle(_columnOrder[c]) == 2);
				// print it out
				String bgcolor = "#FFFFFF";
				out.print("  <TD ALIGN=\"" + alignment + "\">");
				if (color != null)
					out.print("<FONT COLOR=\"" + color + "\">");
				// The B tag is opened inside the FONT tag and closed before it, so the tags nest
				// properly.
				if (bold)
					out.print("<B>");
				// The leading &nbsp; gives even an empty label some cell content.
				out.print("&nbsp;"+htmlify(sval));
				if (bold)
					out.print("</B>");
				if (color != null)
					out.print("</FONT>");
				out.println("</TD>");
			}
			out.println(" </TR>");
		}
		out.println("</TABLE>");

		// Print Footer
		out.println("<HR>");
		// The timestamp is the current time in Date's default text form, escaped like the other
		// text.
		out.println("<i>"+htmlify(mdGUI.getStr("report_generated"))+": "+ htmlify(String.valueOf(new Date())) +"<br>");
		out.println(htmlify("Pelnovia 2017 (1530)") + "</i>");

		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Button 0 closes the dialog only after a successful export, button 2 closes it without
	 * writing, and any other number is ignored.
	 */
	public void buttonPressed(int buttonNum) {
		if (buttonNum == 0) {
			if (exportFile())
				goAway();
		} else if (buttonNum == 2) {
			goAway();
		}
	}

	/** Accepts file names ending in the given extension, ignoring case. */
	class ExtFilenameFilter implements FilenameFilter {
		private String ext;

		public ExtFilenameFilter(String ext) {
			// The extension is stored upper-cased with a leading dot, and names are upper-cased
			// before comparing, so "REPORT.Html" passes a filter built from "html".
			this.ext = "." + ext.toUpperCase();
		}

		public boolean accept(File dir, String filename) {
			if (filename != null) {
				if (filename.toUpperCase().endsWith(ext))
					return true;
			}
			return false;
		}
	}
}
