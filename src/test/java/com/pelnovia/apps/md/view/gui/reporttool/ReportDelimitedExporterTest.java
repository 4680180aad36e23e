/*
 * Checks the report exporter's comma-delimited, tab-delimited and HTML output on one small report
 * built by report(). That report has a title, a subtitle, four columns (one hidden, one with a
 * two-line title), a data row whose payee cell holds a comma, a tab and a newline, and a bold
 * total row. export() writes the output to memory as UTF-8 and splits it on the platform line
 * separator. Each test then reads lines by index: title, subtitle, a blank line, the header, then
 * the rows. Tests that change a cell build their own report and exporter the same way.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Saving a report as comma-, tab-delimited and HTML text (J27). */
class ReportDelimitedExporterTest {

  /**
   * The second row fills only its first cell, so every format shows how short rows are padded. The
   * payee cell's comma, tab and newline each clash with some format's separators.
   */
  private static Report2 report() {
    Report2 rpt = new Report2().title("Spending").subTitle("1/1/2024 - 12/31/2024");
    rpt.addColumn("date").title("Date");
    rpt.addColumn("payee").title("Payee\nName");
    // The hidden column's cell "secret" sits between payee and amount, so a header or row that
    // skipped hiding would show an extra field in the middle.
    rpt.addColumn("hidden").title("Internal").hidden(true);
    rpt.addColumn("amount").title("Amount");
    ReportRow row = rpt.addRow();
    row.addCell("2024-01-02");
    row.addCell("Shop, Inc.\tDowntown\nBranch");
    row.addCell("secret");
    row.addCell("1,234.50");
    rpt.addRow().addCell("Total").styleBold();
    return rpt;
  }

  /**
   * The limit -1 keeps trailing empty strings, so text ending in a line separator yields an empty
   * last element instead of dropping it. The dec character is passed to the exporter unchanged.
   */
  private static List<String> export(ReportDelimitedExporter.ExportFormat format, char dec) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ReportDelimitedExporter(format, dec, "UTF-8").export(report(), out);
    return List.of(out.toString(StandardCharsets.UTF_8).split(System.lineSeparator(), -1));
  }

  @Test
  void commaDelimitedDropsHiddenColumnsAndSeparatorsThatClashWithTheDelimiter() throws Exception {
    List<String> lines = export(ReportDelimitedExporter.ExportFormat.COMMADEL, '.');
    assertEquals("Spending", lines.get(0));
    assertEquals("1/1/2024 - 12/31/2024", lines.get(1));
    assertEquals("", lines.get(2));
    // a two-line header is joined with '_'; the hidden column is left out
    assertEquals("Date,Payee_Name,Amount", lines.get(3));
    // with ',' as thousands separator and delimiter, the commas are taken out of the text
    assertEquals("2024-01-02,Shop Inc.\tDowntown\nBranch,1234.50", lines.get(4) + "\n" + lines.get(5));
    // Three columns are visible, so the total row is "Total" followed by two empty fields.
    assertEquals("Total,,", lines.get(6));
  }

  @Test
  void tabDelimitedEscapesTabsAndNewlinesInsideCellsAndWritesTheBom() throws Exception {
    List<String> lines = export(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, ',');
    // The byte order mark is only at the start of the output, so it shows up at the front of the
    // first line.
    assertEquals("\uFEFFSpending", lines.get(0));
    assertEquals("Date\tPayee_Name\tAmount", lines.get(3));
    // Inside a cell the tab becomes a space and the newline becomes a backslash followed by n, so
    // the row stays on one line. The amount keeps its thousands comma because a comma does not
    // clash with the tab delimiter.
    assertEquals("2024-01-02\tShop, Inc. Downtown\\nBranch\t1,234.50", lines.get(4));
  }

  @Test
  void tabDelimitedEscapesANewlineInACellWithoutTabs() throws Exception {
    Report2 rpt = report();
    // The payee now has a newline but no tab, which shows that the newline is escaped even when
    // there is no tab to replace.
    rpt.getRow(0).cell(1).text("Downtown\nBranch");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ReportDelimitedExporter(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, ',', "UTF-8").export(rpt, out);
    List<String> lines = List.of(out.toString(StandardCharsets.UTF_8).split(System.lineSeparator(), -1));
    assertEquals("2024-01-02\tDowntown\\nBranch\t1,234.50", lines.get(4));
  }

  @Test
  void legacyReportExportEscapesANewlineInACellWithoutTheDelimiter() throws Exception {
    Report rpt = new Report(new String[] {"Payee", "Amount"});
    RecordRow row = new RecordRow();
    row.labels = new String[] {"Downtown\nBranch", "12.00"};
    rpt.addRow(row);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The older Report and RecordRow types go through a separate export path; its first data row
    // also lands at index 4.
    GraphReportUtil.exportDelimited(out, '\t', rpt);
    // This decodes with the platform's default charset, unlike the UTF-8 decoding used for the
    // newer exporter.
    List<String> lines = List.of(out.toString().split(System.lineSeparator(), -1));
    assertEquals("Downtown\\nBranch\t12.00", lines.get(4));
  }

  @Test
  void htmlEscapesMarkupAndBoldsBoldCells() throws Exception {
    Report2 rpt = report();
    rpt.getRow(0).cell(0).text("<b>&");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ReportDelimitedExporter(ReportDelimitedExporter.ExportFormat.HTML, '.', "UTF-8").export(rpt, out);
    String html = out.toString(StandardCharsets.UTF_8);
    // Header cells are centred, and the two-line title is joined with '_' here as well.
    assertTrue(html.contains("<th align=\"CENTER\">Payee_Name</th>"), html);
    // Markup characters in a cell become entities, so the cell text cannot add tags to the page.
    assertTrue(html.contains("<td align=\"LEFT\">&lt;b&gt;&amp;</td>"), html);
    // A cell styled bold is wrapped in b tags inside its left-aligned td.
    assertTrue(html.contains("<td align=\"LEFT\"><b>Total</b></td>"), html);
    assertEquals("html", ReportDelimitedExporter.ExportFormat.HTML.getSaveFilenameExtension());
  }
}
