package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Export a Report as a delimited text file.
 */
public class ReportDelimitedExporter {
  private final char decimalChar;
  private final char thousandsSeparator;
  private final char delimiter;
  private final String thousandsSeparatorString;

  public ReportDelimitedExporter(char delimiterChar, char decimalChar) {
    this.delimiter = delimiterChar;
    this.decimalChar = decimalChar;
    // The thousands separator is taken to be the other of '.' and ','. For example, a decimal ','
    // gives a separator of '.'.
    this.thousandsSeparator = (decimalChar == '.') ? ',' : '.';
    this.thousandsSeparatorString = "" + thousandsSeparator;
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
      String headerResult = tmp;
      // A multi-line header is reduced to one line from its first two lines. The blank one is
      // dropped, or both are joined with '_' when both or neither are blank.
      if (tmp.contains("\n")) {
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
      out.print(escape(headerResult));
    }
    out.println("");

    // Only getColumnCount() cells are written for each row. Extra labels are ignored, and missing
    // ones become empty cells.
    for (int r = 0; r < reportToExport.getRowCount(); r++) {
      RecordRow row = reportToExport.getRow(r);

      for (int c = 0; c < reportToExport.getColumnCount(); c++) {
        if (c != 0) {
          out.print(delimiter);
        }
        String tmp = row.getLabel(c);
        if (tmp == null) {
          tmp = "";
        }
        out.print(escape(tmp));
      }

      out.println("");
    }
  }

  private String escape(final String str) {

    // When the delimiter equals the decimal character, grouping separators are removed and the
    // decimal point is swapped. For example, "1,234.5" with a '.' delimiter becomes "1234,5".
    if (decimalChar == delimiter) {
      return str.replace(thousandsSeparatorString, "").replace(decimalChar, thousandsSeparator);
    } else if (thousandsSeparator == delimiter) {
      return str.replace(thousandsSeparatorString, "");
    } else if (str.indexOf(delimiter) >= 0) {

      // here we replace both the delimiters and also embedded newlines with spaces or escaped
      // indications that there were newlines here
      StringBuilder sb = new StringBuilder(str);

      // Newlines are turned into escapes only when the text also contains the delimiter. Otherwise
      // a newline passes through unchanged.
      for (int i = 0; i < sb.length(); i++) {
        char ch = sb.charAt(i);
        if (ch == delimiter) {
          sb.setCharAt(i, ' ');
        } else if (ch == '\n') {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "n");
          // This skips over the inserted character so it is not examined again.
          i += "n".length();
        } else if (ch == '\r') {
          sb.setCharAt(i, '\\');
          sb.insert(i + 1, "r");
          i += "r".length();
        }
      }

      return sb.toString();
    } else {
      return str;
    }
  }

}
