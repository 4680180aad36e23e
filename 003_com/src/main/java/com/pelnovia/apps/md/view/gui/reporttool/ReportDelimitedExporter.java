/*
 * Writes a report to an output stream either as delimited text, one line per row, or as an HTML
 * table. The Report2 overload follows the chosen ExportFormat: it sets the charset, writes a
 * leading byte order mark when asked, and branches to HTML. The Report overload always writes
 * delimited text in the default charset. Both overloads first flatten each column title to one
 * line with singleLineHeader. They then pass every delimited field through escape, whose behaviour
 * depends on how the delimiter compares with the decimal and thousands characters fixed in the
 * constructor.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Export a Report as a delimited text file.
 */
public class ReportDelimitedExporter {
  /**
   * The formats a report can be saved or copied in, with the file name extension of each.
   */
  public enum ExportFormat {
    HTML("html", (char) 0, false),
    TABDEL("txt", '\t', false),
    TAB_DELIMITED_WITH_BOM("txt", '\t', true),
    COMMADEL("csv", ',', false),
    COMMA_DELIMITED_WITH_BOM("csv", ',', true);

    private final String saveFilenameExtension;
    private final char delimiter;
    private final boolean withBOM;

    ExportFormat(String saveFilenameExtension, char delimiter, boolean withBOM) {
      this.saveFilenameExtension = saveFilenameExtension;
      this.delimiter = delimiter;
      this.withBOM = withBOM;
    }

    public String getSaveFilenameExtension() { return saveFilenameExtension; }
  }

  private ExportFormat format = null;
  private String charset = null;
  private final char decimalChar;
  private final char thousandsSeparator;
  private final char delimiter;
  private final String thousandsSeparatorString;

  public ReportDelimitedExporter(char delimiterChar, char decimalChar) {
    this.delimiter = delimiterChar;
    this.decimalChar = decimalChar;
    // The thousands separator is ',' only for a '.' decimal; a ',' or any other decimal character
    // gives '.'.
    this.thousandsSeparator = (decimalChar == '.') ? ',' : '.';
    this.thousandsSeparatorString = "" + thousandsSeparator;
  }

  /**
   * An exporter for the given format that writes its text in the given charset (the default
   * charset when it is null).
   */
  public ReportDelimitedExporter(ExportFormat format, char decimalChar, String charset) {
    // The format's delimiter becomes the exporter's delimiter; for HTML that is character 0, which
    // the HTML path never writes.
    this(format.delimiter, decimalChar);
    this.format = format;
    this.charset = charset;
  }

  public void export(Report2 reportToExport, OutputStream outStream) throws Exception {
    // An unknown charset name makes newPrintStream throw UnsupportedEncodingException before
    // anything is written.
    PrintStream out = charset == null ? new PrintStream(outStream) : newPrintStream(outStream, charset);
    // U+FEFF is printed first and encoded in the stream's charset, so it leads the file as a byte
    // order mark.
    if (format != null && format.withBOM) {
      out.print('\uFEFF');
    }
    List<ReportColumn> columns = reportToExport.getVisibleColumns();
    // HTML returns early, so the title lines and delimited rows below are never written for it.
    if (format == ExportFormat.HTML) {
      exportHtml(reportToExport, columns, out);
      out.flush();
      return;
    }
    out.println(reportToExport.getTitle());
    out.println(reportToExport.getSubTitle());
    out.println("");
    for (int c = 0; c < columns.size(); c++) {
      // Delimiters go only between fields, so a row of n columns has n-1 delimiters and none at
      // the end.
      if (c != 0) out.print(delimiter);
      out.print(escape(singleLineHeader(columns.get(c).getTitle())));
    }
    out.println("");
    for (ReportRow row : reportToExport.getAllRows()) {
      for (int c = 0; c < columns.size(); c++) {
        if (c != 0) out.print(delimiter);
        ReportCell cell = row.cell(columns.get(c));
        // A missing cell or null text gives an empty field, which keeps later fields under their
        // own headers.
        String text = cell == null ? null : cell.getText();
        out.print(escape(text == null ? "" : text));
      }
      out.println("");
    }
    out.flush();
  }

  private static PrintStream newPrintStream(OutputStream outStream, String charset) throws UnsupportedEncodingException {
    return new PrintStream(outStream, false, charset);
  }

  private static void exportHtml(Report2 report, List<ReportColumn> columns, PrintStream out) {
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
    out.println("<html><head><title>" + htmlify(report.getTitle()) + "</title></head><body>");
    out.println("<CENTER>\n  <H1>" + htmlify(report.getTitle()) + "</H1>\n  <H3>" + htmlify(report.getSubTitle()) + "</H3>\n</CENTER>");
    out.println("<table width=\"100%\" cellspacing=\"0\" border=\"0\">");
    out.print("<tr>");
    for (ReportColumn column : columns) {
      out.print("<th align=\"CENTER\">" + htmlify(singleLineHeader(column.getTitle())) + "</th>");
    }
    out.println("</tr>");
    for (ReportRow row : report.getAllRows()) {
      out.print("<tr>");
      for (ReportColumn column : columns) {
        ReportCell cell = row.cell(column);
        String text = cell == null || cell.getText() == null ? "" : cell.getText();
        // The alignment enum's name becomes the align attribute, for example "RIGHT"; cells that
        // are absent fall back to LEFT.
        String align = cell == null ? "LEFT" : cell.getAlignment().name();
        boolean bold = cell != null && cell.getStyle() == CellStyle.Style.BOLD;
        out.print("<td align=\"" + align + "\">" + (bold ? "<b>" : "") + htmlify(text) + (bold ? "</b>" : "") + "</td>");
      }
      out.println("</tr>");
    }
    out.println("</table></body></html>");
  }

  /**
   * Escapes text for HTML: markup characters and anything outside printable ASCII become
   * references.
   */
  private static String htmlify(String str) {
    StringBuilder sb = new StringBuilder();
    for (char ch : (str == null ? "" : str).toCharArray()) {
      if (ch == '<') sb.append("&lt;");
      else if (ch == '>') sb.append("&gt;");
      else if (ch == '&') sb.append("&amp;");
      else if (ch < ' ' || ch > '~') sb.append("&#").append((int) ch).append(';');
      else sb.append(ch);
    }
    return sb.toString();
  }

  public void export(Report reportToExport, OutputStream outStream) throws Exception {
    PrintStream out = new PrintStream(outStream);
    out.println(reportToExport.getTitle() != null ? reportToExport.getTitle() : "");
    out.println(reportToExport.getSubTitle() != null ? reportToExport.getSubTitle() : "");
    out.println("");

    for (int ii = 0; ii < reportToExport.getColumnCount(); ii++) {
      if(ii != 0) {
        out.print(delimiter);
      }
      String tmp = reportToExport.getColumnName(ii);
      if (tmp == null) {
        tmp = "";
      }
      out.print(escape(singleLineHeader(tmp)));
    }
    out.println("");

    for (int r = 0; r < reportToExport.getRowCount(); r++) {
      RecordRow row = reportToExport.getRow(r);

      for (int c = 0; c < reportToExport.getColumnCount(); c++) {
        if (c != 0) {
          out.print(delimiter);
        }
        // getLabel returns "" for columns beyond the row's labels, so short rows still produce one
        // field per report column.
        String tmp = row.getLabel(c);
        if (tmp == null) {
          tmp = "";
        }
        out.print(escape(tmp));
      }

      out.println("");
    }
  }

  private static String singleLineHeader(String tmp) {
    if (tmp == null) {
      return "";
    }
    String headerResult = tmp;
    if (tmp.contains("\n")) {
      // Only the first two lines are used. For example, "Total\nAmount" becomes "Total_Amount",
      // while a blank first line keeps just the second. When the split yields a single line, the
      // text is returned unchanged.
      String[] lines = tmp.split(ResizingTextArea.LINEEND_REGEX);
      if (lines.length > 1) {
        if (StringUtils.isBlank(lines[0]) && !StringUtils.isBlank(lines[1])) {
          headerResult = lines[1];
        } else if (!StringUtils.isBlank(lines[0]) && StringUtils.isBlank(lines[1])) {
          headerResult = lines[0];
        } else {
          headerResult = lines[0] + "_" + lines[1];
        }
      }
    }
    return headerResult;
  }

  private String escape(final String str) {

    if (decimalChar == delimiter) {
      // The delimiter is the decimal mark here, so thousands separators are dropped and decimals
      // switched. With ',' as both, "1.234,56" becomes "1234,56" and then "1234.56". This applies
      // to every field, not just numbers, and newlines stay as they are.
      return str.replace(thousandsSeparatorString, "").replace(decimalChar, thousandsSeparator);
    } else if (thousandsSeparator == delimiter) {
      // The delimiter is the thousands separator here, so removing it turns "1,234.56" into
      // "1234.56" and leaves no delimiter inside the field.
      return str.replace(thousandsSeparatorString, "");
    } else if (str.indexOf(delimiter) >= 0) {

      // here we replace both the delimiters and also embedded newlines with spaces or escaped
      // indications that there were newlines here
      StringBuilder sb = new StringBuilder(str);

      // Newlines are turned into escapes, whether or not the text also contains the delimiter.
      for (int i = 0; i < sb.length(); i++) {
        char ch = sb.charAt(i);
        // Each delimiter becomes a space, so the field cannot split. Each newline or carriage
        // return becomes a backslash followed by the inserted letter.
        if (ch == delimiter) {
          sb.setCharAt(i, ' ');
        } else if (ch == '\n') {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "n");
          // The index skips the inserted letter so it is not scanned again.
          i += "n".length();
        } else if (ch == '\r') {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "r");
          i += "r".length();
        }
      }

      return sb.toString();
    } else {
      // With no delimiter present, only line breaks are escaped, as the two-character sequences \n
      // and \r.
      return str.replace("\n", "\\n").replace("\r", "\\r");
    }
  }

}
