/*
 * Shows a Report object in a non-selectable JTable, under two borderless text fields holding its
 * title and subtitle; edits in those fields are copied back into the report through document
 * listeners. setReport swaps in a new report, makes the table rebuild its columns, then reapplies
 * column order, the shared cell renderer and widths (saved widths, content-based in landscape
 * mode, or weight-based otherwise). A double press on a row opens that row's reference object,
 * with a split transaction replaced by its parent transaction. saveReport writes the title,
 * subtitle and columns in view order as an HTML 4 table. A preferences change reloads screen
 * fonts, rebuilds the cell renderer and recomputes the row height.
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
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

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

/**
 * Widget for viewing a report in WYSIWYG format
 */
public class ReportViewer extends JPanel
    implements DocumentListener, MouseListener, PreferencesListener {
        
  private PelnoviaGUI mdGUI;
  private MDColors colors;
  private MDFonts fonts;
  
  private JTextField titleLabel;
  private JTextField dateLabel;

  private JTable reportTable;
  private ReportTableModel tableModel;
  private ReportCellRenderer reportCellRenderer;
  private Report report;

  /**
   * Row backgrounds: the cell renderer paints odd view rows with color1 and even rows with color2.
   */
  private Color color1, color2;
  
  /**
   * Replaced on every preferences update; both renderer classes read it in their constructors, so
   * it must be set before either is created.
   */
  private ReportFonts reportFonts;

  /**
   * Read only when setReport gets no saved widths, where it chooses content sizing over weight
   * sizing.
   */
  private boolean _isLandscape = false;

  // ==============================================================

  public ReportViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    colors = mdGUI.getColors();
    fonts = mdGUI.getFonts();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);
    
    color1 = mdGUI.getColors().reportRowBG;
    color2 = mdGUI.getColors().reportAlternateRowBG;
    setBackground(Color.white);
    // The report must be non-null before the JTable is built, because the table model reads it as
    // soon as the table asks for row and column counts.
    report = new Report(new String [] { "" });
    tableModel = new ReportTableModel();
    reportTable = new JTable(tableModel);

    reportTable.setAutoCreateColumnsFromModel(true);
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    reportTable.setRowSelectionAllowed(false);
    reportTable.setShowGrid(false);

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel headerPanel = new JPanel(gridbag);
    headerPanel.setBackground(Color.white);

    JPanel reportPanel = new JPanel(gridbag);
    reportPanel.setBackground(Color.white);

    add(headerPanel, AwtUtil.getConstraints(0,0,1f,0f,1,1,true,true));
    // The header panel at grid row 0 has no vertical weight, so the report panel at row 1 takes
    // all extra height.
    add(reportPanel, AwtUtil.getConstraints(0,1,1f,1f,2,1,true,true));

    
    titleLabel = new JTextField("");
    titleLabel.setBorder(null);
    titleLabel.setOpaque(false);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.getDocument().addDocumentListener(this);
    
    dateLabel = new JTextField("");
    dateLabel.setBorder(null);
    dateLabel.setOpaque(false);
    dateLabel.setHorizontalAlignment(SwingConstants.CENTER);
    dateLabel.getDocument().addDocumentListener(this);

    reportTable.addMouseListener(this);
    // Called after both text fields exist, since it sets their fonts, reads the subtitle field's
    // preferred height and creates the cell renderer the columns use.
    preferencesUpdated();

    headerPanel.add(titleLabel, GridC.getc(0,0).wx(1).fillx().insets(6,10,0,10));
    headerPanel.add(dateLabel, GridC.getc(0,1).wx(1).fillx().insets(4,10,10,10));

    JScrollPane scrollPane = new JScrollPane(reportTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    reportPanel.add(scrollPane, GridC.getc(0,0).wxy(1,1).fillboth());
  }


  // ==============================================================

  public void mousePressed(MouseEvent evt) {
    // A single press does nothing; only presses with a click count above one open the row's
    // reference.
    if(evt.getClickCount() > 1) {
      int rowIdx = reportTable.rowAtPoint(evt.getPoint());
      // rowAtPoint gives -1 when the press is below the last row.
      if(rowIdx < 0) 
        return;
      // The view row index goes straight to the report, which lines up because no row sorter is
      // set on this table.
      RecordRow row = report.getRow(rowIdx);
      if(row == null)
        return;
      Object reference = row.reference;
      if(reference == null)
        return;
      // A split is shown through its parent transaction rather than on its own.
      if(reference instanceof SplitTxn) {
        reference = ((SplitTxn)reference).getParentTxn();
      } 
      mdGUI.displayReferenceObject(reference);
    }
  }

  public void mouseReleased(MouseEvent evt) {}
  public void mouseClicked(MouseEvent evt) {}
  public void mouseEntered(MouseEvent evt) {}
  public void mouseExited(MouseEvent evt) {}

  /**
   * Detect user edits of title or date
   */
  public void insertUpdate(DocumentEvent e) {
    // Each insertion copies the whole field text into the report, so the report's title and
    // subtitle always match what the fields show.
    if(e.getDocument()==titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if(e.getDocument()==dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }
  public void changedUpdate(DocumentEvent e) {}
  /**
   * JTextField.setText removes old content before inserting new, so a setText call briefly stores
   * empty text here before insertUpdate stores the new value.
   */
  public void removeUpdate(DocumentEvent e) {
    if(e.getDocument()==titleLabel.getDocument())
      report.setTitle(titleLabel.getText());
    else if(e.getDocument()==dateLabel.getDocument())
      report.setSubTitle(dateLabel.getText());
  }

  /**
   * Set a new report and widths for this viewer
   */
  public void setReport(Report report, int [] columnWidths, int [] columnOrder) {
    // The report is assigned before the text fields are set, because their document events write
    // the title and subtitle into whichever report this field holds.
    this.report = report;
    titleLabel.setText(report.getTitle());
    dateLabel.setText(report.getSubTitle());
    // With auto-created columns, a structure change rebuilds every TableColumn in model order and
    // drops earlier renderers and widths, which is why order, renderer and widths are reapplied
    // after it, in that order.
    tableModel.fireTableStructureChanged();
    tableModel.fireTableDataChanged();
    setColumnOrder(columnOrder);
    setColumnRenderer();
    setColumnWidths(columnWidths);
  }
  
  /**
   * Get the report for this viewer
   */
  public Report getReport() {
    return report;
  }

  /**
   * Get the column order for this viewer
   */
  public int [] getColumnOrder() {
    // Entry i holds the model index of the column shown at view position i; for example, after
    // model column 2 is dragged to the front of three columns the result is {2, 0, 1}, the same
    // form setColumnOrder accepts.
    int [] columnOrder = new int [reportTable.getColumnModel().getColumnCount()];
    for(int i=columnOrder.length-1; i>=0; i--)
      columnOrder[i] = reportTable.convertColumnIndexToModel(i);
    return columnOrder;
  }

  public boolean isLandscape() {
    return _isLandscape;
  }

  public void setLandscape(boolean isLandscape) {
    _isLandscape = isLandscape;
  }

  /**
   * Get the table column widths
   */
  public double [] getColumnWidths(boolean usePreferred) {
    // Validating first lays out the table so the actual widths reflect the current sizing mode;
    // the array is indexed by view position.
    reportTable.validate();
    TableColumnModel columnModel = reportTable.getColumnModel();
    double [] columnWidths = new double[columnModel.getColumnCount()];
    for(int c=columnWidths.length-1; c>=0; c--) {
      if(usePreferred)
        columnWidths[c] = columnModel.getColumn(c).getPreferredWidth();
      else
        columnWidths[c] = columnModel.getColumn(c).getWidth();
    }
    return columnWidths;
  }

  // ==============================================================
  // Preferences -------------------------------------------------

  public void preferencesUpdated() {
    updateFonts();
    // Row height follows the subtitle font: a preferred field height of 18 gives 22, and the
    // result is never below 15.
    reportTable.setRowHeight(Math.max(15, dateLabel.getPreferredSize().height + 4));
    validate();
  }

  // ==============================================================
  // Internal methods --------------------------------------------
  
  private void setColumnOrder(int [] columnOrder) {
    // A null or empty order keeps the order the table built from the model.
    if(columnOrder == null || columnOrder.length==0)
      return;
    boolean needsRearrange = false;
    for(int index=0; index<columnOrder.length; index++) {
      if(columnOrder[index] != index) {
        needsRearrange = true;
        break;
      }
    }
    // An identity order such as {0, 1, 2} leaves the columns untouched.
    if(!needsRearrange)
      return;

	// move columns to positions specified in the column order
    TableColumnModel colModel = reportTable.getColumnModel();
    // Columns are taken by view index here, which equals the model index only because a structure
    // change has just rebuilt them in model order.
    int count = Math.min(colModel.getColumnCount(), columnOrder.length);
    TableColumn [] modelColumns = new TableColumn[count];
    // Every column is removed first, back to front, so that adding them in requested order sets
    // each view position; with {2, 0, 1}, model column 2 goes to view 0.
    for(int modelIndex=count-1; modelIndex>=0; modelIndex--) {
      modelColumns[modelIndex] = colModel.getColumn(modelIndex);
      colModel.removeColumn(modelColumns[modelIndex]);
    }
    for(int viewIndex=0; viewIndex<count; viewIndex++) {
      int modelIndex = columnOrder[viewIndex];
      // An entry at or beyond the column count is skipped, and the column it would have placed is
      // left out of the view.
      if(modelIndex < count) {
        colModel.addColumn(modelColumns[modelIndex]);
        modelColumns[modelIndex].setModelIndex(modelIndex);
      }
    }
  }

  /**
   * One renderer instance is shared by every column, so it must be installed again whenever
   * columns are rebuilt or the renderer is replaced.
   */
  private void setColumnRenderer() {
    TableColumnModel colModel = reportTable.getColumnModel();
    for(int modelIndex = 0; modelIndex<colModel.getColumnCount(); modelIndex++) 
      colModel.getColumn(modelIndex).setCellRenderer(reportCellRenderer);  
  }

  private void updateFonts() {
    reportFonts = ReportFonts.getScreenFonts();
    dateLabel.setFont(reportFonts.getSubtitleFont());
    titleLabel.setFont(reportFonts.getTitleFont());
    // Created after reportFonts is reloaded, since its constructor takes the normal font from it.
    reportCellRenderer = new ReportCellRenderer();
    reportTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    setColumnRenderer();
  }

  // ==============================================================
  // Code to set the column widths --------------------

  private void setColumnWidths(int [] columnWidths) {
    // Saved widths win; without them, landscape mode sizes columns to their content and portrait
    // mode splits a fixed width by column weights.
    if(columnWidths==null || columnWidths.length<=0) {
      if(_isLandscape) {
        setColumnWidthsByContent();
      } else {
        setColumnWidthsByWeight();
        reportTable.sizeColumnsToFit(-1);
      }
    } else {
      setColumnWidthsFromSaved(columnWidths);
    }
  }

  // set column widths based on the saved widths
  private void setColumnWidthsFromSaved(int [] columnWidths) {
    // Saved widths apply by view position; extra saved entries are ignored and columns past the
    // saved list keep their current width.
    int numCols  = Math.min(report.getColumnCount(), columnWidths.length);
    TableColumnModel colModel = reportTable.getColumnModel();
    for(int index=0; index<numCols; index++) {
      TableColumn col = colModel.getColumn(index);
      col.setPreferredWidth(columnWidths[index]);
    }
    // Turning auto-resize off keeps the saved widths exactly as given instead of stretching them
    // to the viewport.
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  }
  
  // set column widths based on the contents
  private void setColumnWidthsByContent() {
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    FontMetrics fm = reportTable.getFontMetrics(reportTable.getFont());
    int numCols = report.getColumnCount();
    TableColumnModel colModel = reportTable.getColumnModel();
    int totPrefSize = 0;
    // Each column starts from its header text width plus 6, then grows to its widest non-null cell
    // label; rows with a null label are skipped.
    for(int i=0; i<numCols; i++) {
      // start with column header
      int maxColW = fm.stringWidth(String.valueOf(report.getColumnName(i))) + 6;
	  // then go through each row
      for(int r=report.getRowCount()-1; r>=0; r--) {
        RecordRow row = report.getRow(r);
        String l = row.getLabel(i);
        if(l == null)
          continue;
        int tmpw = fm.stringWidth(l);
        if(maxColW < 0 || tmpw > maxColW)
          maxColW = tmpw;
      }      
      // set the preferred width of this column from the widest content
      TableColumn col = colModel.getColumn(reportTable.convertColumnIndexToView(i));
      // Six pixels of padding are added: a 40-pixel header starts at 46, and a widest cell of 80
      // gives a preferred width of 86.
      col.setPreferredWidth(maxColW + 6);
      totPrefSize += maxColW + 6;
    }
    // Narrow reports under 700 pixels in total are stretched to fill the viewport; wider ones keep
    // their widths and scroll horizontally.
    if(totPrefSize < 700) {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    } else {
      reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    reportTable.sizeColumnsToFit(-1);
  }

  // set column widths based on the width weights
  private void setColumnWidthsByWeight() {
    int totalWeight = report.getTotalWeight();
    // With no positive total weight the columns keep their current widths.
    if(totalWeight<=0) return;
    reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    for(int c=0; c<report.getColumnCount(); c++) {
      TableColumn column = reportTable.getColumnModel().getColumn(c);
      column.setCellRenderer(reportCellRenderer);
      // Each column gets its share of 500 pixels: weights 1 and 3 (total 4) give 125 and 375.
      int w = (int)Math.round((double)report.getColumnWeight(c) / (double)totalWeight * 500.0);
      column.setPreferredWidth(Math.round(w));
      int maxWidth = report.getMaxColumnWidth(c);
      // A positive maximum width from the report caps how far resizing can widen the column.
      if(maxWidth > 0)
        column.setMaxWidth(maxWidth);
    }    
    reportTable.sizeColumnsToFit(-1);
  }

  // ==============================================================
  // Save the report to a HTML file ------------------------------

  private String htmlify(String str) {
    // Only spaces, less-than and greater-than are replaced; the index then skips past the inserted
    // entity text so it is not scanned again, turning "a<b c" into "a&lt;b&nbsp;c".
    StringBuffer sb = new StringBuffer(str);
    for(int i=0; i<sb.length(); i++) {
      char ch = sb.charAt(i);
      if(ch == ' ') {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "nbsp;");
        i+="nbsp;".length();
      } else if(ch == '<') {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "lt;");
        i+="lt;".length();
      } else if(ch == '>') {
        sb.setCharAt(i, '&');
        sb.insert(i+1, "gt;");
        i+="gt;".length();
      }
    }
    return sb.toString();
  }

  public void saveReport(OutputStream outStream) throws IOException {
    // The stream uses ISO-8859-1 to match the charset declared in the META tag, so characters
    // outside that charset cannot be represented in the output.
    PrintStream out = new PrintStream(outStream, false, "ISO-8859-1");

    out.println("");
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">");
    out.println("<HTML><HEAD>");
    out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">");
    out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">");
    out.println("   <TITLE>"+htmlify(titleLabel.getText())+"</TITLE>");
    out.println("</HEAD>");
    out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">");
    out.println("&nbsp;");
    out.println("<CENTER>");
    out.println("  <H1>"+htmlify(titleLabel.getText())+"</H1>");
    out.println("  <H3>"+htmlify(dateLabel.getText())+"</H3>");
    out.println("</CENTER>\n<P>");
    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">");
    out.println(" <TR>");
    // Header cells come from the table, so they follow the current view order and names.
    for(int i=0; i<reportTable.getColumnCount(); i++) {
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">"+htmlify(reportTable.getColumnName(i))+"</TH>");
    }   
    out.println(" </TR>");
    for(int r=0; r<report.getRowCount(); r++) {
      out.println(" <TR>");
      RecordRow row = report.getRow(r);
      // The column loop is bounded by the table's column count, the same as the header loop, so
      // only columns in the view are written.
      for(int c=0; c<reportTable.getColumnCount(); c++) {      
        // Each view position is mapped back to its model column before reading the row, so cell
        // content lines up with the header above it.
        int col = reportTable.convertColumnIndexToModel(c);
        String sval = row.getLabel(col);
        String alignment;
        // Alignment codes match the screen renderer: 2 is right, 4 is centred, anything else left.
        switch(row.getAlignment(col)) {
          case 2:
            alignment = "RIGHT";
            break;
          case 4:
            alignment = "CENTER";
            break;
          default:
            alignment = "LEFT";
            break;
        }
        String color = null;
        // Code 5 maps to grey here, while the screen renderer draws only codes 2 and 4 in colour.
        switch(row.getColor(col)) {
          case 2:
            color = "#FF0000";
            break;
          case 4:
            color = "#0000FF";
            break;
          case 5:
            color = "#888888";
            break;
          default:
            color = null;
            break;
        }
        // Only style 2 (bold) is carried into the HTML; other styles are written as plain text.
        boolean bold = row.getStyle(col) == 2;
        String bgcolor = "#FFFFFF";
        out.print("  <TD ALIGN=\""+alignment+"\">");
        if(color != null)
          out.print("<FONT COLOR=\""+color+"\">");
        if(bold) 
          out.print("<B>");
        // A leading non-breaking space pads every cell, and a null label is written as empty.
        out.print("&nbsp;"+htmlify(sval == null ? "" : sval));
        if(bold) 
          out.print("</B>");
        if(color != null)
          out.print("</FONT>");
        out.println("</TD>");
      }   
      out.println(" </TR>");
    }   
    out.println("</TABLE>");
    out.println("<HR>");
    // The footer shows a localized label and the current time in Date's default text form.
    out.println("<i>" + htmlify(mdGUI.getResources().getString("report_generated")) + ": " + htmlify(String.valueOf(new Date()))+"<br>");
    out.println(htmlify("Pelnovia 2017 (1530)")+"</i>");
    out.println("</BODY>");
    out.println("</HTML>");
    // Closing the PrintStream also closes the stream passed in by the caller.
    out.close(); 
  }

  // ==============================================================
  // Report Cell Renderer ----------------------------------------

  private class ReportCellRenderer extends DefaultTableCellRenderer {
    /**
     * One instance serves every cell: getTableCellRendererComponent fills these fields for the
     * cell about to be drawn, and paint reads them straight after, so they describe only the last
     * cell prepared.
     */
    Font theFont;
    String label;
    boolean isSelected;
    boolean hasFocus;
    Color fgColor;
    byte alignment;
    boolean total;
    int row;

    public ReportCellRenderer() {
      setFont(reportFonts.getNormalFont());
    }

    /**
     * Painting is done entirely here rather than by the label superclass: the background, an
     * optional total rule, then the label text placed by its alignment.
     */
    public void paint(Graphics g) {
      if(g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D)g;
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Desktop font hints are used where the toolkit provides them; otherwise text antialiasing
        // is simply turned on.
        Map map = (Map)tk.getDesktopProperty("awt.font.desktophints");
        if (map != null) {              
          g2.addRenderingHints(map);
        } else {
          g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
      }

      Dimension sz = this.getSize();
      // The table's view row number picks the background colour from its parity.
      g.setColor( (row%2)==1 ? color1 : color2);
      g.fillRect(0,0,sz.width,sz.height);
      g.setColor(colors.defaultTextForeground);
      if(total) {
        // Cells in total rows get a rule across their top edge.
        g.drawLine(0, 0, this.getSize().width+1, 0);
      }

      FontMetrics fm = g.getFontMetrics(theFont);
      g.setFont(theFont);
      g.setColor(fgColor);
      // 4 = centered, 2 = right aligned
      if(alignment == 4) {
        // The baseline sits just above the font's maximum descent; centred text of width 40 in a
        // 100-pixel cell starts at x = 30, and left or right text is inset 10 pixels.
        g.drawString(label,sz.width/2-fm.stringWidth(label)/2,sz.height-fm.getMaxDescent()-1);        
      } else if(alignment == 2) {
        g.drawString(label,sz.width-fm.stringWidth(label)-10,sz.height-fm.getMaxDescent()-1);
      } else {
        g.drawString(label,10,sz.height-fm.getMaxDescent()-1);
      }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      this.isSelected = isSelected;
      this.hasFocus = hasFocus;
      this.row = row;
      RecordRow rec = report.getRow(row);
      // The column is turned into a model index before reading the record, while the row index is
      // used as given.
      column = table.convertColumnIndexToModel(column);
      label = rec.getLabel(column);
      // Total codes 1 and 2 both draw the top rule.
      switch(rec.getTotal(column)) {
        case 1:
        case 2:
          total = true;
          break;
        default:
          total = false;
          break;
      }
      // Style 2 selects bold and style 4 italic; other codes use the normal font.
      switch(rec.getStyle(column)) {
        case 2:
          theFont = reportFonts.getBoldFont();
          break;
        case 4:
          theFont = reportFonts.getItalicFont();
          break;
        default:
          theFont = reportFonts.getNormalFont();
          break;
      }
      alignment = rec.getAlignment(column);
      // Colour 2 is red and 4 is blue; any other code, including 5, uses the default foreground on
      // screen.
      switch(rec.getColor(column)) {
        case 2:
          fgColor = colors.reportRedFG;
          break;
        case 4:
          fgColor = colors.reportBlueFG;
          break;
        default:
          fgColor = colors.defaultTextForeground;
          break;
      }
      return this;
    }
  }

  // Report TableModel  -----------------------------------------

  private class ReportTableModel extends AbstractTableModel {

    /**
     * Every method reads the current report field, so after setReport replaces it the fire calls
     * make the table ask again.
     */
    public int getRowCount() {
      return report.getRowCount();
    }

    public String getColumnName(int col) {
      return report.getColumnName(col);
    }

    public int getColumnCount() {
      return report.getColumnCount();
    }

    public Object getValueAt(int row, int col) {
      RecordRow rec = report.getRow(row);
      // A missing record shows as "???" instead of failing.
      if(rec == null) return "???";
      return rec.getLabel(col);
    }
  }
  
  /**
   * Splits a header string at its last newline into two stacked labels, for example
   * "Total\nBalance" becomes "Total" above "Balance"; the second label is hidden when there is no
   * newline.
   */
  private class ReportHeaderRenderer extends DefaultTableCellRenderer {
    private final JPanel _renderer = new JPanel(new GridBagLayout());
    private final JLabel _label1;
    private final JLabel _label2;
    
    ReportHeaderRenderer() {
      _renderer.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, mdGUI.getColors().mainDivider));
      
      _label1 = new JLabel();
      // The header font is read from reportFonts, which must already be loaded when this renderer
      // is built.
      _label1.setFont(reportFonts.getHeaderFont());
      _label1.setHorizontalAlignment(SwingConstants.CENTER);
      _label1.setBackground(Color.WHITE);
      _label1.setOpaque(true);

      _label2 = new JLabel();
      _label2.setFont(reportFonts.getHeaderFont());
      _label2.setHorizontalAlignment(SwingConstants.CENTER);
      _label2.setBackground(Color.WHITE);
      _label2.setOpaque(true);
      
      _renderer.add(_label1, GridC.getc(0, 0).wxy(1, 1).fillboth());
      _renderer.add(_label2, GridC.getc(0, 1).wxy(1, 1).fillboth());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // A non-String value leaves the labels showing whatever text they last held.
      if(value instanceof String) {
        String text = (String)value;
        int delim = text.lastIndexOf('\n');
        if(delim>=0) {
          _label1.setText(text.substring(0, delim));
          _label2.setVisible(true);
          _label2.setText(text.substring(delim+1));
        } else {
          _label1.setText(text);
          _label2.setVisible(false);
        }
        _renderer.validate();
      }
      return _renderer;
    }
  }
}
