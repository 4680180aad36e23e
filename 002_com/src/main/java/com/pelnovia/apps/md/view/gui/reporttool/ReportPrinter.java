/*
 * Lays out a report as printed pages, with the first page carrying the title and subtitle and
 * every page carrying column headers, striped data rows and a page-number footer. The print system
 * calls printPage once per page index; the first call runs calculateInfo, which fixes column
 * widths, the shrink scale, the fonts and the number of rows per page. Those cached values are
 * shared by every later page, so the layout is never recomputed even if a later call passes a
 * different page size. printPage finds the first row of a page from those counts and then draws
 * the title (page 0 only), headers, rows and footer, in that order, down the page.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This class is used to print a report
 */
public class ReportPrinter
  implements MDPrintable
{
  private PelnoviaGUI mdGUI;
  private MDColors colors;
  private Report report;
  private ReportFonts fonts = null;

  private double normalHeaderHeight = 0.0D;
  private int numLinesTitlePage = 5;
  private int numLinesNormalPage = 5;
  private int numPages = 1;
  private int lineHeight = 10;
  private int[] columnWidths = null;
  /**
   * Gap in pixels left between adjacent columns; it is counted in totalColumnWidth and in each x
   * step when drawing.
   */
  private int COLUMN_SPACING = 1;

  /**
   * Alternating row backgrounds, chosen by the row's position on the page, so every page starts
   * with color1.
   */
  private Color color1 = new Color(255, 255, 255);
  private Color color2 = new Color(245, 245, 245);

  private double[] columnRelativeWidths = null;
  private int[] fieldIndexes = null;
  private boolean infoCalculated = false;
  private final boolean _isLandscape;
  /**
   * Grows in scaleHeaderFont to the largest number of newline-separated lines in any column name.
   */
  private int headerRows = 1;
  private double scale = 1.0D;
  private double totalColumnWidth;
  private static final String WIDTH_TEST_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%";

  /**
   * colWidths is indexed by display position, and columnOrder maps each display position to the
   * report's field index; both need at least getColumnCount entries.
   */
  public ReportPrinter(PelnoviaGUI mdGUI, Report report, int[] columnOrder, double[] colWidths, boolean isLandscape) {
    this.mdGUI = mdGUI;
    this.report = report;

    this.columnRelativeWidths = colWidths;
    this.fieldIndexes = columnOrder;
    this.colors = mdGUI.getColors();
    this._isLandscape = isLandscape;
  }

  public String getTitle()
  {
    return this.report.getTitle();
  }

  public boolean usesWholePage() {
    return false;
  }
  public boolean isLandscape() {
    return this._isLandscape;
  }
  
  public String getSettingsKey() {
    return "reports";
  }

  public boolean printPage(Graphics graphics, int pageIndex, double width, double height, int resolution)
  {
    if ((width <= 0.0D) || (height <= 0.0D)) return false;

    int leftX = 0;
    Graphics2D g2d = (Graphics2D)graphics;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    AffineTransform oldTrans = g2d.getTransform();
    Shape oldClip = g2d.getClip();

    calculateInfo(g2d, height, width);

    // Drawing happens in unscaled units, so the usable area grows by 1/scale; at scale 0.75 a
    // 600-wide page gives 800 units.
    int imgWidth = (int)Math.floor(width / this.scale);
    int imgHeight = (int)Math.floor(height / this.scale);

    int currentY = 0;

    g2d.setColor(Color.black);

    int lineNum = 0;
    int rowCount = this.report.getRowCount();
    int numCols = this.report.getColumnCount();
    int linesOnPage;
    // Page 0 starts at row 0; page k starts after the title page and k-1 normal pages, e.g. 40
    // title rows and 50 normal rows put page 2 at row 90. A start at or past the row count means
    // there is no such page.
    if (pageIndex <= 0) {
      linesOnPage = this.numLinesTitlePage;
    } else {
      lineNum += this.numLinesTitlePage;
      for (int pageCounter = pageIndex; pageCounter > 1; pageCounter--) {
        lineNum += this.numLinesNormalPage;
      }
      if (lineNum >= rowCount) {
        return false;
      }
      linesOnPage = this.numLinesNormalPage;
    }

    setOutputScale(g2d, (int)Math.ceil(width));

    if (pageIndex <= 0) {
      currentY = drawTitleAndSubtitle(g2d, leftX, currentY, imgWidth);
    }
    currentY = drawReportColumnHeaders(g2d, leftX, currentY, imgWidth);

    lineNum = drawReportRows(g2d, leftX, currentY, imgWidth, lineNum, linesOnPage, rowCount, numCols);

    drawPageFooterText(g2d, leftX, imgWidth, imgHeight, pageIndex);

    g2d.setTransform(oldTrans);
    g2d.setClip(oldClip);
    // True tells the caller that rows remain for another page.
    return lineNum < this.report.getRowCount();
  }

  /**
   * Shrinks everything when the columns are wider than the page; otherwise centres the columns by
   * shifting right by half the spare width, e.g. 600 wide with 500 of columns moves 50.
   */
  private void setOutputScale(Graphics2D g2d, int imgWidth)
  {
    if (this.scale != 1.0D) {
      g2d.scale(this.scale, this.scale);
    } else {
      int diff = (int)Math.floor((imgWidth - this.totalColumnWidth) / 2.0D);
      g2d.translate(diff, 0);
    }
  }

  private int drawTitleAndSubtitle(Graphics2D g, int leftX, int currentY, double width)
  {
    g.setFont(this.fonts.getPrintTitleFont());
    FontMetrics fm = g.getFontMetrics();
    currentY += fm.getHeight();
    String title = this.report.getTitle();
    if ((title != null) && (title.length() > 0)) {
      // The baseline sits one pixel above the font descent, so text stays inside the line height
      // just added to currentY.
      g.drawString(title, leftX + (int)(width / 2.0D - fm.stringWidth(title) / 2), currentY - fm.getMaxDescent() - 1);
    }

    String date = this.report.getSubTitle();
    if ((date != null) && (date.length() > 0)) {
      g.setFont(this.fonts.getSubtitleFont());
      fm = g.getFontMetrics();
      currentY += fm.getHeight();
      g.drawString(date, leftX + (int)(width / 2.0D - fm.stringWidth(date) / 2), currentY - fm.getMaxDescent() - 1);
    }

    return currentY;
  }

  private int drawReportColumnHeaders(Graphics2D g, int leftX, int currentY, double width)
  {
    g.setFont(this.fonts.getHeaderFont());
    FontMetrics fm = g.getFontMetrics();
    int rowHeight = fm.getHeight();
    // Reserves the full header block computed in calculateInfo, and the returned y is its bottom
    // edge, where data rows begin.
    currentY = (int)(currentY + this.normalHeaderHeight);
    int headerHeight = (int)this.normalHeaderHeight;
    g.setClip(leftX, currentY - headerHeight, (int)width, headerHeight);
    g.setColor(Color.lightGray);
    g.drawLine(leftX, currentY - 1, leftX + (int)width, currentY - 1);
    int headerY = currentY;
    for (int row = this.headerRows - 1; row >= 0; row--) {
      int currentX = leftX;
      for (int i = 0; i < this.report.getColumnCount(); i++) {
        String columnName = this.report.getColumnName(this.fieldIndexes[i]);
        String[] lines = columnName.split("\n");
        // Clipping to the cell keeps an overlong header line from spilling into the next column.
        g.setClip(currentX, headerY - rowHeight, this.columnWidths[i], rowHeight);
        if (i > 0) {
          g.setColor(Color.lightGray);
          g.drawLine(currentX + 1, currentY - headerHeight, currentX + 1, currentY - 2);
        }
        if (row < lines.length) {
          if (!StringUtils.isBlank(lines[row])) {
            g.setColor(Color.black);
            g.drawString(lines[row], currentX + this.columnWidths[i] / 2 - fm.stringWidth(lines[row]) / 2, headerY - fm.getMaxDescent() - 1);
          }
        }
        currentX += this.columnWidths[i] + this.COLUMN_SPACING;
      }
      headerY -= rowHeight;
    }
    return currentY;
  }

  private int drawReportRows(Graphics2D g, int leftX, int startY, double width, int lineNum, int linesOnPage, int rowCount, int numCols)
  {
    int currentY = startY;
    int lineOnPage = 0;
    g.setFont(this.fonts.getNormalFont());
    FontMetrics fm = g.getFontMetrics();
    int descent = fm.getMaxDescent() + 1;
    while ((lineOnPage < linesOnPage) && (lineNum < rowCount)) {
      // currentY is advanced before the null check, so a missing row still leaves a blank band of
      // one line height.
      currentY += this.lineHeight;

      int currentX = leftX;
      RecordRow row = this.report.getRow(lineNum);
      if (row == null) {
        // skip the missing row but keep the page layout in step
        lineNum++;
        lineOnPage++;
        continue;
      }

      g.setClip(currentX, currentY - this.lineHeight, (int)width, this.lineHeight);
      // Fills the whole row band first, then each cell is drawn on top, clipped to its column
      // width.
      g.setColor(lineOnPage % 2 == 0 ? this.color1 : this.color2);
      g.fillRect(currentX, currentY - this.lineHeight, (int)width, this.lineHeight);
      for (int c = 0; c < numCols; c++) {
        int cField = this.fieldIndexes[c];
        String value = row.getLabel(cField);
        g.setClip(currentX, currentY - this.lineHeight, this.columnWidths[c], this.lineHeight);
        if ((value != null) && (value.length() > 0)) {
          // A total value of 1 draws a gray rule along the top of the cell and 2 draws a black
          // one, only for cells with text.
          if (row.getTotal(cField) == 1) {
            g.setColor(Color.gray);
            g.drawLine(currentX, currentY - this.lineHeight + 1, currentX + this.columnWidths[c], currentY - this.lineHeight + 1);
          }
          else if (row.getTotal(cField) == 2) {
            g.setColor(Color.black);
            g.drawLine(currentX, currentY - this.lineHeight + 1, currentX + this.columnWidths[c], currentY - this.lineHeight + 1);
          }

          switch (row.getStyle(cField)) {
          case 2:
            g.setFont(this.fonts.getBoldFont());
            break;
          case 4:
            g.setFont(this.fonts.getItalicFont());
            break;
          default:
            g.setFont(this.fonts.getNormalFont());
          }
          switch (row.getColor(cField)) {
          case 2:
            g.setColor(this.colors.negativeBalFG);
            break;
          case 4:
            g.setColor(this.colors.positiveBalFG);
            break;
          case 5:
            g.setColor(Color.gray);
            break;
          default:
            g.setColor(Color.black);
          }
          fm = g.getFontMetrics();
          switch (row.getAlignment(cField)) {
          case 2:
            // Alignment code 2 right-aligns with 4 pixels of padding, 4 centres, and anything else
            // draws flush left.
            g.drawString(value, currentX + this.columnWidths[c] - fm.stringWidth(value) - 4, currentY - descent);
            break;
          case 4:
            g.drawString(value, currentX + (this.columnWidths[c] - fm.stringWidth(value)) / 2, currentY - descent);
            break;
          default:
            g.drawString(value, currentX, currentY - descent);
          }
        }

        // Resets to black so the next cell does not inherit this cell's text colour.
        g.setColor(Color.black);
        currentX += this.columnWidths[c] + this.COLUMN_SPACING;
      }
      lineNum++;
      lineOnPage++;
    }
    return lineNum;
  }

  private void drawPageFooterText(Graphics2D g, int leftX, double width, double height, int pageIndex)
  {
    String pageStr = this.mdGUI.getStr("report_page_footer");
    // Page numbers shown to the user are one-based, so page index 0 prints as 1.
    pageStr = StringUtils.replaceAll(pageStr, "{pagenum}", String.valueOf(pageIndex + 1));
    pageStr = StringUtils.replaceAll(pageStr, "{numpages}", String.valueOf(this.numPages));

    g.setFont(this.fonts.getNormalFont());
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    // height here is the unscaled page height, so the footer lands on the last text line of the
    // page.
    g.setClip(leftX, (int)(height - fm.getHeight()), (int)width, fm.getHeight());
    g.drawString(pageStr, leftX, (int)(height - fm.getMaxDescent()));
  }

  private synchronized void calculateInfo(Graphics2D g2d, double height, double width)
  {
    // Runs once; later pages reuse the widths, fonts and row counts worked out from the first
    // page's size.
    if (this.infoCalculated) return;

    UserPreferences prefs = this.mdGUI.getMain().getPreferences();
    this.totalColumnWidth = 0.0D;
    this.columnWidths = new int[this.report.getColumnCount()];
    for (int i = 0; i < this.columnWidths.length; i++) {
      // Each column gets the ceiling of its relative width, while the total uses the raw values
      // plus one spacing per gap; 100.4 and 200 give widths 101 and 200 and a total of 301.4.
      this.columnWidths[i] = (int)Math.ceil(this.columnRelativeWidths[i]);
      this.totalColumnWidth += this.columnRelativeWidths[i];
    }
    this.totalColumnWidth += Math.max(0, this.report.getColumnCount() - 1) * this.COLUMN_SPACING;

    this.scale = 1.0D;
    if (this.totalColumnWidth > width) {
      // Only shrinks and never enlarges, e.g. 800 units of columns on a 600 page gives 0.75.
      this.scale = (width / this.totalColumnWidth);
    }

    double fontScale = calculateFontScale(g2d, prefs);
    this.fonts = ReportFonts.getPrintingFonts(prefs, fontScale);

    AffineTransform oldTrans = g2d.getTransform();
    // Applies the same transform printPage will use, so the font metrics below are measured as
    // they will be drawn; the transform is restored at the end.
    setOutputScale(g2d, (int)Math.ceil(width));

    int imgHeight = (int)Math.floor(height / this.scale);

    // Must run before the header heights are measured, because it can shrink the header font and
    // raise headerRows.
    scaleHeaderFont(g2d);

    FontMetrics fm = g2d.getFontMetrics(this.fonts.getNormalFont());
    this.lineHeight = (fm.getHeight() + 4);

    double titleHeaderHeight = g2d.getFontMetrics(this.fonts.getPrintTitleFont()).getHeight();

    String subtitle = this.report.getSubTitle();
    if (!StringUtils.isBlank(subtitle)) {
      titleHeaderHeight += g2d.getFontMetrics(this.fonts.getSubtitleFont()).getHeight();
    }

    int headerRowHeight = (int)Math.round(g2d.getFontMetrics(this.fonts.getHeaderFont()).getHeight() * 1.3D);
    // The title page reserves one and a half header rows beneath the title and subtitle.
    titleHeaderHeight += headerRowHeight * 1.5D;
    double footerHeight = fm.getHeight() + 4;
    this.normalHeaderHeight = (this.headerRows * headerRowHeight + 2);

    this.numLinesTitlePage = Math.max(5, (int)Math.floor((imgHeight - titleHeaderHeight - footerHeight) / this.lineHeight));
    this.numLinesNormalPage = Math.max(5, (int)Math.floor((imgHeight - this.normalHeaderHeight - footerHeight) / this.lineHeight));

    int numRows = this.report.getRowCount();
    numRows -= this.numLinesTitlePage;
    // Counts pages beyond the title page, e.g. 100 rows with 40 and 47 per page leave 60, then 13,
    // then -34, giving 3 pages.
    while (numRows > 0) {
      numRows -= this.numLinesNormalPage;
      this.numPages += 1;
    }

    g2d.setTransform(oldTrans);

    this.infoCalculated = true;
  }

  private void scaleHeaderFont(Graphics2D g2d) {
    Font headerFont = this.fonts.getHeaderFont();
    float headerFontSize = headerFont.getSize();
    boolean update = false;
    FontMetrics fm = g2d.getFontMetrics(headerFont);
    for (int i = 0; i < this.columnWidths.length; i++) {
      String columnName = this.report.getColumnName(this.fieldIndexes[i]);
      if (StringUtils.isBlank(columnName)) {
        continue;
      }
      String[] lines = columnName.split("\n");
      this.headerRows = Math.max(this.headerRows, lines.length);
      for(String line:lines) {
        if (StringUtils.isBlank(line)) {
          continue;
        }
        // One font is shared by all columns, so a shrink made for one column carries over to the
        // rest; it steps down 0.5 points at a time and stops at 5.
        while ((fm.stringWidth(line) > this.columnWidths[i]) && (headerFontSize > 5.0F)) {
          headerFontSize -= 0.5F;
          headerFont = headerFont.deriveFont(headerFontSize);
          fm = g2d.getFontMetrics(headerFont);
          update = true;
        }
      }
    }
    // Only pushes a new size back when some header line did not fit.
    if (update)
      this.fonts.updateHeaderFontSize(headerFontSize);
  }

  /**
   * Returns the ratio of the sample text's width as measured for print to its width as measured on
   * the main window's screen graphics, using the font named in the print preferences, for example
   * 1.2 when the printed sample is 20 percent wider.
   */
  private double calculateFontScale(Graphics2D g2d, UserPreferences prefs)
  {
    Graphics screenGraphics = this.mdGUI.getFirstMainFrame().getGraphics();
    String fontName = prefs.getSetting("print.font_name", g2d.getFont().getName());
    int fontSize = prefs.getIntSetting("print.font_size", 10);
    Font pf = new Font(fontName, 0, fontSize);
    FontMetrics fmPrint = g2d.getFontMetrics(pf);
    FontMetrics fmScreen = screenGraphics.getFontMetrics(pf);
    Rectangle2D rp = fmPrint.getStringBounds("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%", g2d);
    Rectangle2D rs = fmScreen.getStringBounds("ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%", screenGraphics);
    return rp.getWidth() / rs.getWidth();
  }
}
