/*
 * Shows a Report2 as a striped, styled Swing table under an editable title and subtitle, and can
 * also write the same content out as an HTML page. The viewer holds one current report. The table
 * model, the shared cell renderer and the HTML export all read that report through cellAt and
 * labelAt, so replacing it in setReport and firing the model events is what refreshes the screen.
 * Edits in the title and subtitle fields are copied back into the report by the document
 * listeners. A double click opens the object a cell, or else its row, refers to, and a preference
 * change rebuilds the fonts, the renderer and the row height.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableReportViewer
  extends JPanel
  implements DocumentListener, MouseListener, PreferencesListener
{
  private PelnoviaGUI mdGUI;
  private MDColors colors;
  private MDFonts fonts;
  private JTextField titleLabel;
  private JTextField dateLabel;
  private JTable reportTable;
  private ReportTableModel tableModel;
  private ReportCellRenderer reportCellRenderer;
  /**
   * The one report that every read goes through; it is replaced as a whole by setReport, never
   * edited here except for its title and subtitle.
   */
  private Report2 report;
  /**
   * Stripe colours for the cell renderer: odd table rows are painted with color1 and even rows,
   * including row 0, with color2.
   */
  private Color color1;
  private Color color2;
  /**
   * Screen fonts reloaded by updateFonts; the cell renderer's constructor reads this field, so it
   * must be set before a renderer is created.
   */
  private ReportFonts reportFonts;
  private boolean _isLandscape = false;

  public TableReportViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    colors = mdGUI.getColors();
    fonts = mdGUI.getFonts();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);

    color1 = colors.registerBG1;
    color2 = colors.registerBG2;

    setBackground(colors.defaultBackground);
    GridBagLayout gridbag;

    // A placeholder report with one column exists before the model is built, so the table has rows
    // and columns to ask about before any setReport call.
    report = new Report2();
    report.addColumn();
    tableModel = new ReportTableModel();
    reportTable = new JTable(tableModel);
    // Because columns are created from the model, every fireTableStructureChanged rebuilds the
    // TableColumn objects and drops their renderers; setReport reapplies them afterwards.
    reportTable.setAutoCreateColumnsFromModel(true);
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    reportTable.setRowSelectionAllowed(false);
    reportTable.setShowGrid(false);
    reportTable.setOpaque(false);

    gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel headerPanel = new JPanel(gridbag);
    headerPanel.setBackground(colors.headerBG);
    JPanel reportPanel = new JPanel(gridbag);
    reportPanel.setBackground(colors.defaultBackground);

    add(headerPanel, AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 1, 1, true, true));
    add(reportPanel, AwtUtil.getConstraints(0, 1, 1.0F, 1.0F, 2, 1, true, true));

    titleLabel = new JTextField("");
    titleLabel.setBorder(null);
    titleLabel.setOpaque(false);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setBackground(null);
    // The document listeners are attached before any text is set, so every later setText on these
    // fields also rewrites the report's title or subtitle.
    titleLabel.getDocument().addDocumentListener(this);

    dateLabel = new JTextField("");
    dateLabel.setBorder(null);
    dateLabel.setOpaque(false);
    dateLabel.setHorizontalAlignment(SwingConstants.CENTER);
    dateLabel.getDocument().addDocumentListener(this);
    dateLabel.setBackground(null);

    reportTable.addMouseListener(this);

    // Creates the cell renderer and the fonts; it must run after both text fields exist, because
    // it sets their fonts and reads the subtitle field's height.
    preferencesUpdated();

    headerPanel.add(titleLabel, GridC.getc(0, 0).wx(1.0F).fillx().insets(6, 10, 0, 10));

    headerPanel.add(dateLabel, GridC.getc(0, 1).wx(1.0F).fillx().insets(4, 10, 10, 10));

    JScrollPane scrollPane = new JScrollPane(reportTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    // A block increment of 2 makes a click in the horizontal scroll track move the view only 2
    // pixels.
    scrollPane.getHorizontalScrollBar().setBlockIncrement(2);
    reportPanel.add(scrollPane, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());

    // Column widths depend on the panel width, so they are recomputed each time the viewer is
    // resized or shown.
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        setColumnWidthsByContent();
      }
      public void componentShown(ComponentEvent e) {
        setColumnWidthsByContent();
      }
    });
  }

  /**
   * Opens the object behind a double-clicked cell. The view row is used directly as the report row
   * index, since no sorter is installed. The column is mapped to its model index so that dragged
   * columns still find the right cell. A cell's own reference wins over the row's default
   * reference, and a split is swapped for its parent transaction before it is handed to the GUI.
   */
  public void mousePressed(MouseEvent evt) {
    if (evt.getClickCount() > 1) {
      int rowIdx = reportTable.rowAtPoint(evt.getPoint());
      if (rowIdx < 0) {
        return;
      }
      ReportRow row = report.getRow(rowIdx);
      if (row == null) {
        return;
      }
      ReportCell cell = row.cell(reportTable.convertColumnIndexToModel(reportTable.columnAtPoint(evt.getPoint())));
      Object reference = cell != null ? cell.getReference() : row.getDefaultReference();
      if (reference == null) return;
      if ((reference instanceof SplitTxn)) {
        reference = ((SplitTxn)reference).getParentTxn();
      }
      mdGUI.displayReferenceObject(reference);
    }
  }

  public void mouseReleased(MouseEvent evt) {
  }

  public void mouseClicked(MouseEvent evt) {
  }

  public void mouseEntered(MouseEvent evt) {
  }

  public void mouseExited(MouseEvent evt) {
  }

  /**
   * Typing in either header field writes its full current text into the report, so a later save or
   * print sees the edited title.
   */
  public void insertUpdate(DocumentEvent e) {
    if (e.getDocument() == titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if (e.getDocument() == dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }

  public void changedUpdate(DocumentEvent e) {
  }

  /**
   * setText runs a remove and then an insert, so the report briefly gets an empty title before the
   * final text arrives through insertUpdate.
   */
  public void removeUpdate(DocumentEvent e) {
    if (e.getDocument() == titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if (e.getDocument() == dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }

  /**
   * Converts an old-style Report to a Report2 and displays it through the Report2 overload.
   */
  public void setReport(Report report) {
    setReport(report.convertToNewReport());
  }

  /**
   * The order matters here. The report is swapped in before the events fire, so the model already
   * answers from it. The structure event rebuilds the columns and strips their renderers, so
   * setColumnRenderer must follow it, and the widths are measured last, against the new content.
   */
  public void setReport(Report2 report)
  {
    this.report = report;
    titleLabel.setText(report.getTitle());
    dateLabel.setText(report.getSubTitle());
    tableModel.fireTableStructureChanged();
    tableModel.fireTableDataChanged();
    setColumnRenderer();
    setColumnWidthsByContent();
  }

  public Report2 getReport() {
    return report;
  }

  /**
   * Returns the model index shown at each view position. For example, after model column 2 is
   * dragged to the front of three columns the result is [2, 0, 1].
   */
  public int[] getColumnOrder() {
    int[] columnOrder = new int[reportTable.getColumnModel().getColumnCount()];

    for (int i = columnOrder.length - 1; i >= 0; i--) {
      columnOrder[i] = reportTable.convertColumnIndexToModel(i);
    }
    return columnOrder;
  }

  public boolean isLandscape()
  {
    return _isLandscape;
  }

  public void setLandscape(boolean isLandscape) {
    _isLandscape = isLandscape;
  }

  /**
   * validate is called first so the actual widths reflect the current layout. The result is in
   * view order, one entry per displayed column.
   */
  public double[] getColumnWidths(boolean usePreferred) {
    reportTable.validate();
    TableColumnModel columnModel = reportTable.getColumnModel();
    double[] columnWidths = new double[columnModel.getColumnCount()];

    for (int c = columnWidths.length - 1; c >= 0; c--) {
      if (usePreferred)
        columnWidths[c] = columnModel.getColumn(c).getPreferredWidth();
      else {
        columnWidths[c] = columnModel.getColumn(c).getWidth();
      }
    }
    return columnWidths;
  }

  /**
   * Called at construction and whenever preferences change. The row height is the subtitle field's
   * preferred height plus 4, but never below 15; a 14-pixel subtitle gives rows of 18.
   */
  public void preferencesUpdated() {
    updateFonts();
    reportTable.setRowHeight(Math.max(15, dateLabel.getPreferredSize().height + 4));
    validate();
  }

  private void setColumnOrder(int[] columnOrder) {
    if ((columnOrder == null) || (columnOrder.length == 0)) {
      return;
    }

    boolean needsRearrange = false;
    for (int index = 0; index < columnOrder.length; index++) {
      if (columnOrder[index] != index) {
        needsRearrange = true;
        break;
      }
    }
    if (!needsRearrange) {
      return;
    }

    TableColumnModel colModel = reportTable.getColumnModel();
    int count = Math.min(colModel.getColumnCount(), columnOrder.length);

    TableColumn[] modelColumns = new TableColumn[count];

    for (int modelIndex = count - 1; modelIndex >= 0; modelIndex--) {
      modelColumns[modelIndex] = colModel.getColumn(modelIndex);
      colModel.removeColumn(modelColumns[modelIndex]);
    }

    for (int viewIndex = 0; viewIndex < count; viewIndex++) {
      int modelIndex = columnOrder[viewIndex];

      if (modelIndex < count) {
        colModel.addColumn(modelColumns[modelIndex]);
        modelColumns[modelIndex].setModelIndex(modelIndex);
      }
    }
  }

  /**
   * Every current column gets the single shared cell renderer, and the header switches to the
   * GUI's standard header renderer.
   */
  private void setColumnRenderer()
  {
    TableColumnModel colModel = reportTable.getColumnModel();
    for (int i = 0; i < colModel.getColumnCount(); i++) {
      colModel.getColumn(i).setCellRenderer(reportCellRenderer);
    }
    reportTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
  }

  /**
   * Each call creates a new renderer, because the renderer takes its base font only in its
   * constructor, and then installs it on every column.
   */
  private void updateFonts() {
    reportFonts = ReportFonts.getScreenFonts();

    dateLabel.setFont(reportFonts.getSubtitleFont());
    titleLabel.setFont(reportFonts.getTitleFont());
    reportCellRenderer = new ReportCellRenderer();
    setColumnRenderer();
  }

  private void setColumnWidthsFromSaved(int[] columnWidths) {
    int numCols = Math.min(report.getVisibleColumnCount(), columnWidths.length);
    TableColumnModel colModel = reportTable.getColumnModel();
    for (int index = 0; index < numCols; index++) {
      TableColumn col = colModel.getColumn(index);
      col.setPreferredWidth(columnWidths[index]);
    }
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  }
  /**
   * Sizes each visible column to its content. The starting width is the header text width plus 6,
   * and any wider cell text replaces it; the final preferred width adds 16. For example, a
   * 40-pixel header and a widest cell of 60 give 60 + 16 = 76. Text is measured with the table's
   * font, and the loop runs over model indices, mapping each one to its view column before setting
   * the width.
   */
  private void setColumnWidthsByContent() {
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    FontMetrics fm = reportTable.getFontMetrics(reportTable.getFont());

    int numCols = report.getVisibleColumnCount();
    TableColumnModel colModel = reportTable.getColumnModel();
    int totPrefSize = 0;
    for (int i = 0; i < numCols; i++)
    {
      int maxColW = fm.stringWidth(String.valueOf(tableModel.getColumnName(i))) + 6;

      for (int r = report.getRowCount() - 1; r >= 0; r--) {
        String label = labelAt(r, i);
        if (label != null) {
          int tmpw = fm.stringWidth(label);
          if ((maxColW < 0) || (tmpw > maxColW)) {
            maxColW = tmpw;
          }
        }
      }
      TableColumn col = colModel.getColumn(reportTable.convertColumnIndexToView(i));
      col.setPreferredWidth(maxColW + 16);
      totPrefSize += maxColW + 16;
    }

    // stretch the columns to fill the view only when they all fit
    int viewWidth = getWidth();
    // For example, three columns totalling 300 pixels in a 500-pixel viewer are stretched to fill
    // it, while 600 pixels leaves the columns at their natural widths and shows a horizontal
    // scroll bar.
    if (totPrefSize <= viewWidth) {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
    else {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    reportTable.sizeColumnsToFit(-1);
  }

  private void setColumnWidthsByWeight() {
    // Report2 columns carry no weights, so every column has the same weight.
    int totalWeight = report.getVisibleColumnCount();
    if (totalWeight <= 0)
      return;
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    for (int c = 0; c < report.getVisibleColumnCount(); c++) {
      TableColumn column = reportTable.getColumnModel().getColumn(c);
      column.setCellRenderer(reportCellRenderer);

      int w = (int)Math.round(1.0D / totalWeight * 500.0D);

      column.setPreferredWidth(Math.round(w));

      Integer maxColumnWidth = report.getVisibleColumns().get(c).getMaxWidth();
      int maxWidth = maxColumnWidth == null ? -1 : maxColumnWidth;
      if (maxWidth > 0) {
        column.setMaxWidth(maxWidth);
      }
    }
    reportTable.sizeColumnsToFit(-1);
  }

  /**
   * Only space, '<' and '>' are replaced; spaces become &nbsp; so runs of spaces survive in the
   * HTML, for example "a b" becomes "a&nbsp;b".
   */
  private String htmlify(String str) {
    StringBuffer sb = new StringBuffer(str);
    // The length is reread after every step because each replacement inserts extra characters; i
    // skips past the inserted entity text so its characters are not processed again.
    int i = 0; for (int len = sb.length(); i < len; len = sb.length()) {
      char ch = sb.charAt(i);
      if (ch == ' ') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "nbsp;");
        i += "nbsp;".length();
      } else if (ch == '<') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "lt;");
        i += "lt;".length();
      } else if (ch == '>') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "gt;");
        i += "gt;".length();
      }
      i++;
    }
    return sb.toString();
  }

  /**
   * Writes the report as an HTML 4 page in ISO-8859-1, the charset its META tag declares. The
   * title and subtitle come from the text fields, so any unsaved edits are included. Closing the
   * PrintStream also closes the caller's stream.
   */
  public void saveReport(OutputStream outStream)
    throws IOException
  {
    PrintStream out = new PrintStream(outStream, false, "ISO-8859-1");

    out.println("");
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");

    out.println("<HTML><HEAD>");
    out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
    out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
    out.println("   <TITLE>" + htmlify(titleLabel.getText()) + "</TITLE>");
    out.println("</HEAD>");
    out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
    out.println("&nbsp;");

    out.println("<CENTER>");
    out.println("  <H1>" + htmlify(titleLabel.getText()) + "</H1>");
    out.println("  <H3>" + htmlify(dateLabel.getText()) + "</H3>");
    out.println("</CENTER>\n<P>");

    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");

    out.println(" <TR>");
    // Header cells are taken from the table in view order, matching the body below, which maps
    // each view column to its model index.
    for (int i = 0; i < reportTable.getColumnCount(); i++) {
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">" + htmlify(reportTable.getColumnName(i)) + "</TH>");
    }

    out.println(" </TR>");

    for (int r = 0; r < report.getRowCount(); r++)
    {
      out.println(" <TR>");
      for (int c = 0; c < report.getVisibleColumnCount(); c++) {
        int col = reportTable.convertColumnIndexToModel(c);
        ReportCell cell = cellAt(r, col);
        String sval = cell == null ? null : cell.getText();

        String alignment = cell == null ? "LEFT" : cell.getAlignment().name();

        String color = null;
        // Missing cells count as PRIMARY. Only the NEGATIVE, POSITIVE and SECONDARY colours get a
        // FONT tag, in red, blue and grey; every other colour uses the page text colour.
        switch (cell == null ? CellStyle.Color.PRIMARY : cell.getColor()) {
        case NEGATIVE:  color = "#FF0000"; break;
        case POSITIVE:  color = "#0000FF"; break;
        case SECONDARY:  color = "#888888"; break;
        default: color = null; break;
        }

        // Only bold is exported; the italic style shown on screen has no HTML counterpart here.
        boolean bold = cell != null && cell.getStyle() == CellStyle.Style.BOLD;
        String bgcolor = "#FFFFFF";

        out.print("  <TD ALIGN=\"" + alignment + "\">");
        if (color != null) out.print("<FONT COLOR=\"" + color + "\">");
        if (bold) out.print("<B>");
        // A leading non-breaking space gives every cell some content, so empty cells still keep
        // their row height in the HTML table.
        out.print("&nbsp;" + htmlify(sval == null ? "" : sval));
        if (bold) out.print("</B>");
        if (color != null) out.print("</FONT>");
        out.println("</TD>");
      }
      out.println(" </TR>");
    }
    out.println("</TABLE>");

    out.println("<HR>");
    // The footer stamps the current time of the export, formatted with Date.toString, after the
    // localised "report_generated" label.
    out.println("<i>" + htmlify(mdGUI.getResources().getString("report_generated")) + ": " + htmlify(String.valueOf(new Date())) + "<br>");
    out.println(htmlify("Pelnovia 2020.2 (1929)") + "</i>");
    out.println("</BODY>");
    out.println("</HTML>");
    out.close();
  }

  /**
   * One instance paints every cell. getTableCellRendererComponent stores the cell's text, font,
   * colour, alignment and total flag in fields, and the following paint call draws from those
   * fields.
   */
  private class ReportCellRenderer extends DefaultTableCellRenderer {
    Font theFont;
    String label;
    boolean isSelected;
    boolean hasFocus;
    Color fgColor;
    CellStyle.Alignment alignment;
    boolean total;
    int row;

    public ReportCellRenderer() {
      setFont(reportFonts.getNormalFont());
    }

    public void paint(Graphics g) {
      AwtUtil.enableAntiAliasing(g);
      Dimension sz = getSize();
      // Rows alternate colours by table row index, giving the striped look.
      g.setColor((row % 2 == 1) ? color1 : color2);
      g.fillRect(0, 0, sz.width, sz.height);

      g.setColor(colors.defaultTextForeground);
      // Subtotal and grand-total cells get a rule along their top edge, drawn in the default text
      // colour before the foreground colour is switched.
      if (total) g.drawLine(0, 0, getSize().width + 1, 0);
      FontMetrics fm = g.getFontMetrics(theFont);
      g.setFont(theFont);
      g.setColor(fgColor);
      if (alignment == CellStyle.Alignment.CENTER) {
        // The baseline sits the font's maximum descent plus one pixel above the bottom edge;
        // right- and left-aligned text keep a 10-pixel inset from the cell edge.
        g.drawString(label, sz.width / 2 - fm.stringWidth(label) / 2, sz.height - fm.getMaxDescent() - 1);
      }
      else if (alignment == CellStyle.Alignment.RIGHT) {
        g.drawString(label, sz.width - fm.stringWidth(label) - 10, sz.height - fm.getMaxDescent() - 1);
      }
      else {
        g.drawString(label, 10, sz.height - fm.getMaxDescent() - 1);
      }
    }

    /**
     * The value JTable passes in is ignored; the cell is looked up again by model column, so its
     * style travels with it when columns are reordered. A missing cell or missing text becomes an
     * empty label drawn left-aligned in the normal font and default colour.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      this.isSelected = isSelected;
      this.hasFocus = hasFocus;
      this.row = row;
      column = table.convertColumnIndexToModel(column);
      ReportCell rec = cellAt(row, column);
      label = rec == null || rec.getText() == null ? "" : rec.getText();

      CellStyle.Total cellTotal = rec == null ? null : rec.getTotal();
      // Only SUBTOTAL and GRAND totals set the flag that draws the rule; any other value,
      // including null, leaves it off.
      total = cellTotal == CellStyle.Total.SUBTOTAL || cellTotal == CellStyle.Total.GRAND;

      CellStyle.Style style = rec == null ? null : rec.getStyle();
      if (style == CellStyle.Style.BOLD) {
        theFont = reportFonts.getBoldFont();
      } else if (style == CellStyle.Style.ITALIC) {
        theFont = reportFonts.getItalicFont();
      } else {
        theFont = reportFonts.getNormalFont();
      }

      alignment = rec == null ? CellStyle.Alignment.LEFT : rec.getAlignment();

      CellStyle.Color color = rec == null ? CellStyle.Color.PRIMARY : rec.getColor();
      if (color == CellStyle.Color.NEGATIVE) {
        // SECONDARY has no screen colour of its own here and falls through to the default
        // foreground.
        fgColor = colors.reportRedFG;
      } else if (color == CellStyle.Color.POSITIVE) {
        fgColor = colors.reportBlueFG;
      } else {
        fgColor = colors.defaultTextForeground;
      }
      return this;
    }
  }

  private class ReportHeaderRenderer extends DefaultTableCellRenderer
  {
    private final JPanel _renderer = new JPanel(new GridBagLayout());
    private final JLabel _label1;
    private final JLabel _label2;

    ReportHeaderRenderer()
    {
      _renderer.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, mdGUI.getColors().mainDivider));

      _label1 = new JLabel();
      _label1.setFont(reportFonts.getHeaderFont());
      _label1.setHorizontalAlignment(SwingConstants.CENTER);
      _label1.setBackground(colors.headerBG1);
      _label1.setOpaque(true);
      _label2 = new JLabel();
      _label2.setFont(reportFonts.getHeaderFont());
      _label2.setHorizontalAlignment(SwingConstants.CENTER);
      _label2.setBackground(colors.headerBG2);
      _label2.setOpaque(true);
      _renderer.add(_label1, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
      _renderer.add(_label2, GridC.getc(0, 1).wxy(1.0F, 1.0F).fillboth());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // a newline in the header text splits it over two lines
      if ((value instanceof String)) {
        String text = (String)value;
        int delim = text.lastIndexOf('\n');
        if (delim >= 0) {
          _label1.setText(text.substring(0, delim));
          _label2.setVisible(true);
          _label2.setText(text.substring(delim + 1));
        } else {
          _label1.setText(text);
          _label2.setVisible(false);
        }
        _renderer.validate();
      }
      return _renderer; }

  }

  /**
   * Reads straight from the viewer's current report on every call, so replacing the report only
   * needs the change events fired in setReport.
   */
  class ReportTableModel extends AbstractTableModel {
    private ReportTableModel() {
    }

    public int getRowCount() { return report.getRowCount(); }

    public String getColumnName(int col)
    {
      // Titles come from the visible columns by model index; the header renderer and the width
      // calculation both read them here.
      return report.getVisibleColumns().get(col).getTitle();
    }

    public int getColumnCount() {
      return report.getVisibleColumnCount();
    }

    /**
     * A missing row shows "???", but the cell renderer draws from cellAt rather than from this
     * value.
     */
    public Object getValueAt(int row, int col) {
      ReportRow rec = report.getRow(row);
      if (rec == null) return "???";
      return labelAt(row, col);
    }
  }

  /** The cell of the report row at the given visible column, or null when there is none. */
  private ReportCell cellAt(int row, int col) {
    ReportRow reportRow = report.getRow(row);
    return reportRow == null ? null : reportRow.cell(col);
  }

  /**
   * Plain text of a cell, or null when the row or the cell is missing; the width calculation skips
   * nulls.
   */
  private String labelAt(int row, int col) {
    ReportCell cell = cellAt(row, col);
    return cell == null ? null : cell.getText();
  }
}
