/*
 * Paints each row of a transaction list as a Swing list cell renderer, and draws a matching
 * clickable, resizable column header through the inner HeaderComponent. Subclasses supply the
 * column labels, default widths, sizeable column and per-row text. The cell and the header share
 * one column layout, held in row1Headers and row2Headers. init creates those rectangles with width
 * -1. The first positive width then fills them from the saved width fractions in preferences or
 * from subclass defaults, and later list resizes scale them proportionally.
 * getListCellRendererComponent loads the transaction, balance and selection state that paint
 * reads, while font metrics, baseline, date format and split labels are static and shared by every
 * instance.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TransactionSortListener;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public abstract class TxnRenderer extends Component implements ListCellRenderer, ImageObserver
{
  /**
   * Pixel height of one text line; init replaces it with the list font height plus 2 when the UI
   * defines List.font.
   */
  int rowHeight = 18;

  protected Font listFont = null;
  
  /**
   * Cached stripped date int that paint compares with each transaction date; initTime records when
   * it was loaded, and -1 makes the first paint load it.
   */
  private static int today = 0;
  private static long initTime = -1;
  
  protected AbstractTxn transaction = null;
  /**
   * Running balance from a TxnWrapper, or 0 when the list value is a bare transaction.
   */
  protected long balance;
  protected int index = 0;
  private JList list = null;
  private boolean isSelected = false, hasFocus = false;
  protected boolean reverseAmountLabels = false;
  /**
   * Last bounds set; w is the width that saveColWidths divides by and the old width for
   * proportional scaling in setBounds.
   */
  private int x = 0, y = 0, w = 0, h = 0;
  protected AccountBook book;
  protected CurrencyTable currencyTable;
  protected PelnoviaGUI mdGUI;
  private TransactionSortListener sortListener = null;
  /**
   * Old transaction ID of a row painted as selected even when the list has not selected it; -1
   * means none.
   */
  private long highlightTxnID = -1;
  
  private static CustomDateFormat shortDateFormat;

  /**
   * Static metrics captured on the first restoreColWidths call with a non-null Graphics, then used
   * by paintField and the header for text widths and descent.
   */
  private static FontMetrics fm = null;

  // The offset of the baseline from the bottom of the field rectangles.
  // This is calculated based on the font in use for the list and kept around.
  private static int baseLine = 4;

  /**
   * Static, so every renderer shows the labels fetched by whichever instance ran init or
   * updateResources last.
   */
  private static String splitLabel1, splitLabel2;
  static boolean showFullAcctPath = false;
  private int sizeableColumn; // the column that grows and shrinks (can't be closed)
  
  /**
   * dec is the user's decimal character; otherDecimalChar is '.' when dec is ',' and ',' for any
   * other dec.
   */
  protected char dec, otherDecimalChar;
  private Color color1 = Color.white;
  private Color color2 = Color.cyan;
  private Color futureColor = Color.orange;
  private HeaderComponent headerRenderer = null;
  protected boolean twoLines = false;
  
  private UserPreferences prefs;
  private String colPrefID;
  
  /**
   * Label arrays hold resource keys that updateResources replaces with translated text; a null
   * entry stays null and paintField then draws nothing for it.
   */
  protected abstract String [] getFirstRowLabels();
  protected abstract String [] getSecondRowLabels();
  /**
   * Must return at least numCols widths fitting avail pixels; used whenever no saved fractions
   * apply.
   */
  protected abstract int [] getPreferredFieldWidths(FontMetrics fm, int avail);
  protected abstract int getColumnCount();
  /**
   * Index of the column that absorbs rounding leftovers in adjustFieldWidths; a negative width in
   * its rectangle marks the layout as not yet computed.
   */
  protected abstract int getSizeableColumn();
  protected abstract void paintTransaction(Graphics g);
  
  protected abstract int columnModelToView(TxnSortOrder modelSortID);
  /**
   * A null result makes a header click on that column change nothing.
   */
  protected abstract TxnSortOrder columnViewToModel(int viewIndex);
  
  private int numCols; // number of columns

  private String [] row1Names;
  private String [] row2Names;

  /**
   * One rectangle per column for the upper and lower text line; both share x and width, and the
   * lower one sits rowHeight pixels down.
   */
  Rectangle [] row1Headers;
  Rectangle [] row2Headers;

  // sort column index (< numCols for upper part, < 2*numCols for lower) 
  private int sortColumn = -1; // no sort is initially active
  private boolean sortAscending = true; // default sort is ascending
  /**
   * Triangle coordinate buffers reused on every header paint.
   */
  private int [] arrowPolyX = {0, 0, 0};
  private int [] arrowPolyY = {0, 0, 0};

  private boolean doRenderingHints = false;
  
  /**
   * Loaded once for all instances; an exception stops loading at that image, leaving it and any
   * later ones null.
   */
  public static Image clearedIcon = null, reconcilingIcon = null,
                      tableHeaderImage = null, selTableHeaderImage = null;
  
  static {
    try {
      tableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader.gif");
      selTableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader_sel.gif");
      reconcilingIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif");
      clearedIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_cleared_icon.gif");
    }
    catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
  
  /**
   * Uses Color.cyan as color1 and Color.white as color2, so even-indexed single-line rows paint
   * cyan.
   */
  public TxnRenderer(PelnoviaGUI mdGUI, AccountBook book, 
                     boolean showTwoLines, String colPrefID, 
                     TransactionSortListener sortListener)
  {
    this(mdGUI, book, showTwoLines, Color.cyan, Color.white, colPrefID, sortListener);
  }
    
  /**
   * Does not call init, so numCols and the header rectangles stay unset until a subclass calls it;
   * setBounds and paint index those arrays.
   */
  public TxnRenderer(PelnoviaGUI mdGUI, AccountBook book, 
                     boolean showTwoLines,
                     Color color1, Color color2,
                     String colPrefID, 
                     TransactionSortListener sortListener)
  {
    this.colPrefID = colPrefID;
    twoLines = showTwoLines;
    this.color1 = color1;
    this.color2 = color2;
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();
    this.sortListener = sortListener;
    this.book = book;
    this.currencyTable = book.getCurrencies();
    dec = prefs.getDecimalChar();
    // With dec ',' the other character is '.', and with dec '.' it is ','.
    otherDecimalChar = dec == ',' ? '.' : ',';
  }

  /**
   * Builds the column layout from scratch and reloads resources; rerunning it discards any current
   * column widths.
   */
  protected void init() {
    // ..and we need to set the height of our rows
    // to the height of the row in the font.
    listFont = UIManager.getFont("List.font");
    if(listFont != null) {
      FontMetrics fm = getFontMetrics(listFont);
      // A font 15 pixels high gives rows of 17 pixels, with the baseline raised by the font's
      // maximum descent.
      rowHeight = fm.getHeight() + 2;
      baseLine = fm.getMaxDescent();
    }
    
    numCols = getColumnCount();
    splitLabel1 = mdGUI.getStr("split_label1");
    splitLabel2 = mdGUI.getStr("split_label2");
    sizeableColumn = getSizeableColumn();
    // Arrays are sized from getColumnCount, so the label and width arrays from subclasses must
    // have at least this many entries.
    row1Headers = new Rectangle[numCols];
    row2Headers = new Rectangle[numCols];
    // initialize each Rectangle to be invisible
    // (we set rectangle width to -1 to indicate this)
    for (int i = 0; i < numCols; i++) {
      row1Headers[i] = new Rectangle();
      row1Headers[i].height = rowHeight;
      row1Headers[i].x = -1;
      row1Headers[i].width = -1;
      row1Headers[i].y = 0;
      
      row2Headers[i] = new Rectangle();
      row2Headers[i].height = rowHeight;
      row2Headers[i].x = -1;
      row2Headers[i].width = -1;
      // The lower line starts one row height down so both lines of a two-line row stack.
      row2Headers[i].y = rowHeight;
    }
    updateResources();
  }
  
  // called when user preferences have been updated
  void preferencesUpdated() {
    // Rerunning init resets every width to -1, so the next setBounds or header paint lays out
    // columns again from saved fractions.
    init();
  }
  
  private void updateResources()
  {
    doRenderingHints = prefs.getBoolSetting("aa_hint", false);
    showFullAcctPath = prefs.getBoolSetting("show_full_account_path", true);
    // Stored as an RGB int; yellow is used when no value is saved.
    futureColor = new Color(prefs.getIntSetting("gui.txn_list_color_fut", Color.yellow.getRGB()));
    shortDateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
  
    splitLabel1 = mdGUI.getStr("split_label1");
    splitLabel2 = mdGUI.getStr("split_label2");

    row1Names = getFirstRowLabels();
    // Translates each key in place, skipping null entries that mark empty header cells.
    for (int i = 0; row1Names != null && i < row1Names.length; i++) if (row1Names[i] != null) row1Names[i] = mdGUI.getStr(row1Names[i]);
    row2Names = getSecondRowLabels();
    for (int i = 0; row2Names != null && i < row2Names.length; i++) if (row2Names[i] != null) row2Names[i] = mdGUI.getStr(row2Names[i]);
  }
  
  public void setReverseAmountLabels(boolean reverseLabels) {
    reverseAmountLabels = reverseLabels;
    // Reinitialising fetches the label arrays again and resets the column layout.
    preferencesUpdated();
  }
  
  /**
   * Takes effect on the next paint; nothing is repainted here.
   */
  public void setColor1(Color c) {
    color1 = c;
  }
  
  public void setColor2(Color c) {
    color2 = c;
  }
  
  /**
   * Copies every upper and lower rectangle into rows[j][0] and rows[j][1], so later layout changes
   * do not alter the snapshot.
   */
  Object saveColumns() {
    Rectangle [] [] rows = new Rectangle[row1Headers.length][2];
    for (int j = row1Headers.length - 1; j >= 0; j--) {
      Rectangle r = row1Headers[j];
      if (r != null) rows[j][0] = new Rectangle(r.x, r.y, r.width, r.height);
      r = row2Headers[j];
      if (r != null) rows[j][1] = new Rectangle(r.x, r.y, r.width, r.height);
    }
    return rows;
  }
  
  /**
   * Copies values back into the existing rectangles instead of replacing them; expects an array
   * from saveColumns with the same column count.
   */
  void restoreColumns(Object obj) {
    Rectangle [] [] rows = (Rectangle [] []) obj;
    for (int j = row1Headers.length - 1; j >= 0; j--) {
      Rectangle r = rows[j][0];
      if (r != null) {
        row1Headers[j].x = r.x;
        row1Headers[j].y = r.y;
        row1Headers[j].width = r.width;
        row1Headers[j].height = r.height;
      }
      r = rows[j][1];
      if (r != null) {
        row2Headers[j].x = r.x;
        row2Headers[j].y = r.y;
        row2Headers[j].width = r.width;
        row2Headers[j].height = r.height;
      }
    }
  }
  
  public void restoreColWidths(Graphics g,  int newW)
  {
    
    // Without a Graphics there are no font metrics to measure with, so layout waits for a later
    // call.
    if (g == null) return;
    
    if (fm == null) {
      fm = g.getFontMetrics();
      baseLine = fm.getMaxDescent();
    }

    // A width of zero or less falls back to subclass defaults.
    if (newW <= 0) { // default widths
      setDefaultFieldWidths(newW);
      return;
    }
    
    String cwstr = prefs.getSetting(colPrefID);
    // Saved fractions are used only when the field at index numCols - 1 is non-empty, that is,
    // when the string has at least numCols fields.
    if ((cwstr != null) && (StringUtils.fieldIndex(cwstr, ',', numCols - 1).length() > 0)) {
      int totalWidth = 0;
      for (int i = 0; i < numCols; i++) {
        // parse out each field fraction and adjust the fields
        String ws = StringUtils.fieldIndex(cwstr, ',', i);
        int colw = 5;
        try {
          // For fraction 0.25 and width 800 this gives 200; an unparsable field or a result under
          // 5 pixels yields 5, so widths need not sum to newW.
          colw = Math.max(((int) ((new Double(ws)).doubleValue() * newW)), 5);
        } catch (Exception e) {}
        row1Headers[i].width = colw;
        // x is the running total of earlier widths, so columns lie edge to edge from 0.
        row1Headers[i].x = totalWidth;
        row2Headers[i].width = colw;
        row2Headers[i].x = totalWidth;
        totalWidth += colw;
      }
    }
    else {
      setDefaultFieldWidths(newW);
    }
  }
  
  public void saveColWidths() {
    // Skipped until a positive width is known, so no division by zero occurs.
    if (row1Headers != null && w > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < numCols; i++) {
        // Each width is stored as a fraction of the whole row width, written with '.' whatever the
        // user's decimal character, so the Double parse in restoreColWidths can read it.
        sb.append(StringUtils.formatRate((double)row1Headers[i].width / w, '.'));
        sb.append(',');
      }
      prefs.setSetting(colPrefID, sb.toString());
    } 
  }

  public Dimension getPreferredSize() {
    // 500 is a nominal width; the list sets the real one, and height is one or two text lines.
    return new Dimension(500, twoLines ? rowHeight*2 : rowHeight);
  }
  
  public void setDisplayTwoLines(boolean showTwoLines) {
    // Only the flag changes; row height and header are not recomputed here.
    twoLines = showTwoLines;
  }

  public void setHighlightTransaction(AbstractTxn txn) {
    if(txn != null) {
      highlightTxnID = txn.getOldTxnID();
    } else {
      highlightTxnID = -1;
    }
  }
  
  /**
   * Prepares this renderer to paint the given transaction (or transaction wrapper).
   */
  public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    this.list = list;
    // Exact class comparison; any other value is cast to AbstractTxn and gets a zero balance.
    if (value.getClass() == TxnWrapper.class) {
      TxnWrapper wrapper = (TxnWrapper)value;
      transaction = wrapper.txn;
      balance = wrapper.balance;
    }
    else { // the value is a bare transaction without a balance
      transaction = (AbstractTxn) value;
      balance = 0;
    }
    this.index = index;
    // The highlighted transaction is drawn as selected even when the list has not selected it.
    this.isSelected = isSelected || (highlightTxnID == transaction.getOldTxnID());
    this.hasFocus = cellHasFocus;
    return this;
  }


  /**
   * Ignores non-positive widths. The first positive width with an unset layout restores saved or
   * default widths. Later width changes scale columns from the old width, which is why this.w is
   * stored only after adjusting.
   */
  public void setBounds(int x, int y, int w, int h)
  {
    if (w <= 0) return;
    
    if (row1Headers[sizeableColumn].width < 0 && w > 0)
      restoreColWidths(getGraphics(), w);
    else
    if (w != this.w)
      adjustFieldWidths(this.w, w);
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }


  /**
   * Same layout logic as setBounds for callers that use the older reshape method.
   */
  public void reshape(int x, int y, int w, int h)
  {
    if (w <= 0) return;
    
    if (row1Headers[sizeableColumn].width < 0 && w > 0)
      restoreColWidths(getGraphics(), w);
    else
    if (w != this.w)
      adjustFieldWidths(this.w, w);
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  public void paint(Graphics g) {
    // refresh the cached current date at most once a minute
    if(initTime <= 0 || (initTime + 60000) < System.currentTimeMillis()) {
      // today is refreshed at most once every 60000 milliseconds, so a row turns non-future within
      // a minute of midnight.
      initTime = System.currentTimeMillis();
      today = Util.getStrippedDateInt();
    }
    

    // paint the background depending on selection, date and row
    if (isSelected) {
      if (PelnoviaGUI.isMac) {
        g.drawImage(selTableHeaderImage, 0, 0, w, h, this);
      } else {
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, h);
      }
    } else if(transaction.getDateInt() > today) {
      g.setColor(futureColor);
      g.fillRect(0, 0, w, h);
    } else if(twoLines) {
      // For h 37 the top band is 18 pixels and the bottom 19, covering the full height.
      int halfH = h / 2;
      g.setColor(color1);
      g.fillRect(0, 0, w, halfH);
      g.setColor(color2);
      g.fillRect(0, halfH, w, h - halfH);
    } else {
      // Even list indexes use color1 and odd ones color2.
      g.setColor(index % 2 == 0 ? color1 : color2);
      g.fillRect(0, 0, w, h);
    }

    // draw the column dividers
    g.setColor(Color.lightGray);
    // Dividers are drawn at the left edge of every column except the first.
    for (int i = numCols - 1; i > 0; i--) {
      g.drawLine(row1Headers[i].x, 0, row2Headers[i].x, h);
    }
    g.drawLine(w - 1, 0, w - 1, h);
    g.drawLine(w - 1, 0, w - 1, h);
      

    // Reset the text color to default and paint the entry.
    g.setColor(Color.black);

    // turn on text antialiasing if requested
    if (doRenderingHints) {
      // Runtimes without this Graphics2D method throw NoSuchMethodError, which is logged so
      // painting continues without antialiasing.
      try {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
      }
      catch (NoSuchMethodError err) {
        System.err.println("error invoking rendering hint: "+err);
        err.printStackTrace(System.err);
      }
    }
    
    // Subclasses draw the text fields, using the clip and colors set above.
    paintTransaction(g);
    
    // Paint a gray box around this element if we have focus, except on Mac
    if ((hasFocus) && (!PelnoviaGUI.isMac)) {
      g.setColor(Color.gray);
      g.setClip(null); // got to clear the clip region, since it could still be set
      g.drawRect(0, 0, w - 1, h - 1);
    }
  }
  
  /**
   * Uses the static fm, so restoreColWidths must have cached metrics first; x positions follow
   * from the widths.
   */
  private void setDefaultFieldWidths(int width) {
    int [] colWidths = getPreferredFieldWidths(fm, width);
    for (int i = 0; i < numCols; i++) {
      row1Headers[i].width = colWidths[i];
    }
    calculateColumnPositions();
  }
  
  private void adjustFieldWidths(int oldWidth, int newWidth)
  {
    int totalWidth = 0;
    for (int i = 0; i < numCols; i++) {
      // Scales each width by newWidth/oldWidth. Widths 100, 100, 100 going from 300 to 401 each
      // round to 134, totalling 402.
      row1Headers[i].width = (int)Math.round((double)(row1Headers[i].width * newWidth) / oldWidth);
      totalWidth += row1Headers[i].width;
    }
    // The sizeable column takes the rounding difference, -1 in that example, so the columns fill
    // exactly newWidth.
    row1Headers[sizeableColumn].width += (newWidth - totalWidth);
    calculateColumnPositions();
    // Repaints the header so its dividers stay aligned with the resized rows.
    if (headerRenderer != null) headerRenderer.repaint();
  }

  /**
   * Upper-row widths are the source; lower-row widths are copied from them, and each x is the sum
   * of the widths to its left.
   */
  private void calculateColumnPositions() {
    for (int i = 0; i < numCols; i++) {
      row2Headers[i].width = row1Headers[i].width;
      if(i==0) {
        row1Headers[i].x = 0;
        row2Headers[i].x = 0;
      } else {
        row1Headers[i].x = row1Headers[i-1].x + row1Headers[i-1].width;
        row2Headers[i].x = row1Headers[i].x;
      }
    }
  }
  
  private void paintHeader(Graphics g, Color bgColor, Dimension size) {
    int w = size.width;
    int h = size.height;
    // Local height of one header line: half the header in two-line mode, else all of it.
    int rowHeight = h;
    if (listFont != null) { g.setFont(listFont); }
    
    if(twoLines) {
      rowHeight = h / 2;
    }
    
    // On Mac the header is a stretched image per line with gray dividers; elsewhere it is a filled
    // bevel with light top and left edges.
    if (PelnoviaGUI.isMac && tableHeaderImage != null) {
      g.drawImage(tableHeaderImage, 0, 0, w, rowHeight, this);
      if(twoLines) {
        g.drawImage(tableHeaderImage, 0, rowHeight, w, rowHeight, this);
      }
      g.setColor(Color.gray);
      g.drawLine(0, h - 1, w - 1, h - 1);
      for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
      }
      if(twoLines) {
        g.drawLine(0, h / 2, size.width, h / 2);
      }
    } else {
      
      // fill the background
      g.setColor(bgColor);
      g.fillRect(1, 1, w - 1, h - 1);
      // draw the edges
      g.setColor(Color.white);
      g.drawLine(0, 0, w, 0);
      g.drawLine(0, 0, 0, h);
      g.setColor(Color.darkGray);
      g.drawLine(0, h - 1, w - 1, h - 1);
      g.drawLine(w - 1, 0, w - 1, h - 1);
      // draw the column dividers
      for (int i = numCols - 1; i > 0; i--) {
        g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
      }
      if(twoLines) {
        g.drawLine(0, h / 2, size.width, h / 2);
      }
    }
    // draw the sort arrow
    if (sortColumn >= 0) {
      // Highlights the sorted column's rectangle and draws a triangle 3 to 11 pixels in from its
      // right edge.
      Rectangle r = row1Headers[sortColumn];
      g.setColor(Color.gray);
      if (PelnoviaGUI.isMac && selTableHeaderImage != null) {
        if (sortColumn == 0) {
          g.drawImage(selTableHeaderImage, r.x, r.y, r.width, r.height, this);
        } else {
          g.drawImage(selTableHeaderImage, r.x + 1, r.y, r.width-1, r.height, this);
        }
      } else {
        // Edge lines sit one pixel inside except at the first column, where the border already
        // lies at x 0.
        if (sortColumn < numCols) {
          g.drawLine(r.x, r.y, r.x + r.width, r.y);
        } else {
          g.drawLine(r.x, r.y + 1, r.x + r.width, r.y + 1);
        }
        if (sortColumn == 0 || sortColumn == numCols) {
          g.drawLine(r.x, r.y, r.x, r.y + r.height);
        } else {
          g.drawLine(r.x + 1, r.y, r.x + 1, r.y + r.height);
        }
      }
      // Ascending draws the apex at the bottom (y + 13), descending at the top (y + 5).
      if (sortAscending) {
        arrowPolyX[0] = r.x + r.width - 3;  arrowPolyX[1] = r.x + r.width - 7; arrowPolyX[2] = r.x + r.width - 11;
        arrowPolyY[0] = r.y + 5;       arrowPolyY[1] = r.y + 13;      arrowPolyY[2] = r.y + 5;
      } else {
        arrowPolyX[0] = r.x + r.width - 3;  arrowPolyX[1] = r.x + r.width - 7; arrowPolyX[2] = r.x + r.width - 11;
        arrowPolyY[0] = r.y + 13;      arrowPolyY[1] = r.y + 5;       arrowPolyY[2] = r.y + 13;
      }
      g.fillPolygon(arrowPolyX, arrowPolyY, 3);
    }

    Shape c = g.getClip();
    int textLine;
    if(twoLines) {
       textLine = h / 2 - fm.getMaxDescent();
    } else {
       textLine = h - fm.getMaxDescent() - 2;
    }
    // draw the two-line column header labels
    g.setColor(Color.black);
    // Labels are centered and clipped to each column, upper and lower line alike.
    for (int i = numCols - 1; i >= 0; i--) {
      paintField(g, c, row1Headers[i], row1Names[i], ALIGN_CENTER);
      paintField(g, c, row2Headers[i], row2Names[i], ALIGN_CENTER);
    }

  }
  
  public void printHeader(Graphics g, Dimension dim) {
    // White background suits printed output instead of the on-screen header color.
    paintHeader(g, Color.white, dim);
  }
  
  /**
   * Paints a date in simple format
   */
  protected final static void paintDate(Graphics g, Shape s, Rectangle r, int dt)
  {
    // Uses the static short date formatter loaded in updateResources; dt is the stripped date int.
    paintField(g, s, r, shortDateFormat.format(dt), ALIGN_LEFT);
  }


  protected final static void paintAcct(Graphics g, Shape s, Rectangle r, AbstractTxn txn)
  {

    String acctStr = null;
    int otherTxnCount = txn.getOtherTxnCount();
    // No other side draws nothing, one draws that account's full or short name, and more draws a
    // split label, such as 3 other sides giving splitLabel1 + 3 + splitLabel2.
    switch (otherTxnCount) {
      case 0:
        acctStr = "";
        break;
      case 1:
        if (showFullAcctPath) acctStr = ((txn.getOtherTxn(0)).getAccount()).getFullAccountName();
        else acctStr = ((txn.getOtherTxn(0)).getAccount()).getAccountName();
        break;
      default:
        acctStr = splitLabel1 + otherTxnCount + splitLabel2;
        break;
    }

    paintField(g, s, r, acctStr, ALIGN_LEFT);
  }


  // text alignments for paintField
  static public final byte ALIGN_RIGHT = 0, ALIGN_LEFT = 1, ALIGN_CENTER = 2;
  
  /**
   * used to paint some text into the given rectangle
   */
  protected final static void paintField(Graphics g, Shape s, Rectangle r, String str, byte align) {
    // A null string draws nothing and leaves the clip unchanged.
    if(str == null) {
      return;
    }

    // Resets to the caller's clip before intersecting with the field, so text overflowing a column
    // is cut at its edges.
    g.setClip(s);
    g.clipRect(r.x, r.y, r.width, r.height);
    switch(align) {
    case ALIGN_RIGHT:
      // paint the string
      g.drawString(str, r.x + r.width - fm.stringWidth(str) - 2,
                   r.y + r.height - baseLine);
      break;
    case ALIGN_CENTER:
      // paint the string
      g.drawString(str, (int)(r.x + r.width / 2.0 - fm.stringWidth(str) / 2.0),
                   r.y + r.height - baseLine);
      break;
    case ALIGN_LEFT:
    default:
      // paint the string
      g.drawString(str, r.x + 2, r.y + r.height - baseLine);
      break;
    }
  }
  
  /**
   * paints an icon indicating the cleared/reconciled status of
   * a transaction
   */
  protected final void drawClearedStatus(Graphics g, Shape s, Rectangle r, byte status) {
    
    // Clipped like paintField; any status other than the two listed draws no icon.
    g.setClip(s);
    g.clipRect(r.x, r.y, r.width, r.height);
    if(status == 20) // cleared
      g.drawImage(clearedIcon, r.x + 2, -2, null, this);
    else if (status == 30) // reconciling
      g.drawImage(reconcilingIcon, r.x + 2, -2, null, this);
  }
  
  
  public final HeaderComponent getHeaderRenderer(JList txnList)
  {
    // Created lazily, one per renderer; the list passed on later calls is ignored.
    if (headerRenderer == null) headerRenderer = new HeaderComponent(txnList, this);
    return headerRenderer;
  }

  public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
    // Repaints the list as image data arrives; returns true while the image height is unknown or
    // ALLBITS has not arrived, asking for more updates.
    if (list != null) list.repaint();
    return ((img.getHeight(this) <= 0) || ((infoFlags & ImageObserver.ALLBITS) == 0));
  }

  class HeaderComponent extends JComponent implements ImageObserver {
    JList txnList;
    boolean isDragging = false;
    /**
     * Index of the column whose right border is being dragged, -1 when none.
     */
    int resizeColumn = -1;
    /**
     * Lets the anonymous listeners reach this header to change its cursor and repaint it.
     */
    private HeaderComponent myself;
    private TxnRenderer renderer;
    
    HeaderComponent(JList txnList, final TxnRenderer renderer) {
      this.txnList = txnList;
      this.renderer = renderer;
      myself = this;
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
          // Without a sort listener clicks change neither the sort column nor the direction.
          if (sortListener == null) return;
          // We want to make sure the user has clicked on a column
          // and that column is currently displayed
          Point p = new Point(evt.getX(), evt.getY());

          for (int i = 0; i < row1Headers.length; i++) {
            if (row1Headers[i].contains(p)) {
              TxnSortOrder modelSortId = columnViewToModel(i);
              if (modelSortId != null) {
                if (sortListener != null) {
                  // Clicking a new column sorts by it in the current direction; clicking the
                  // active column again flips the direction, which is kept in sortAscending.
                  if (i != sortColumn) sortListener.setSortKey(modelSortId, sortAscending);
                  else sortListener.setSortKey(modelSortId, sortAscending = !sortAscending);
                }
                // Stored so the arrow is drawn on this column and a second click on it flips the
                // direction.
                sortColumn = i;
                myself.repaint();
              }
              break;
            }
          }
        }

        public void mousePressed(MouseEvent evt) {
          // A press within 3 pixels of a column border starts a resize drag.
          resizeColumn = isOverBorder(evt.getX());
          isDragging = resizeColumn >= 0;
        }

        public void mouseReleased(MouseEvent evt) {
          if (isDragging) {
            // After a drag the list is repainted with the new widths and the fractions are saved
            // to preferences.
            repaintList();
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            saveColWidths();
          }
          isDragging = false;
          resizeColumn = -1;
        }

        public void mouseExited(MouseEvent evt) {
          if (!isDragging) myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

      });
      myself.addMouseMotionListener(new MouseMotionListener() {
        public void mouseMoved(MouseEvent evt) {

          // Shows the resize cursor near a border; dragging stays enabled only while a border
          // press is active.
          if (isOverBorder(evt.getX()) >= 0) {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            if (resizeColumn >= 0) { isDragging = true; }
            else isDragging = false;
          }
          else {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            isDragging = false;
            resizeColumn = -1;
          }
        }

        public void mouseDragged(MouseEvent evt) {
          if (!isDragging) {
            myself.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
          }
          int x = evt.getX();
          int prevColWidths = 0;
          // Sum of widths left of the dragged column, its left edge.
          for (int i = 0; i < resizeColumn; i++) prevColWidths += row1Headers[i].width;
          // trim x's range
          if (x < prevColWidths + 2) x = prevColWidths + 2;
          if (x > prevColWidths + row1Headers[resizeColumn].width + row1Headers[resizeColumn + 1].width - 2) x = prevColWidths + row1Headers[resizeColumn].width + row1Headers[resizeColumn + 1].width - 2;
          // resize column
          int oldColWidth = row1Headers[resizeColumn].width;
          row1Headers[resizeColumn].width = x - prevColWidths;
          // The neighbour gains what the dragged column loses, so their sum stays fixed; x 160
          // above gives widths 60 and 70.
          row1Headers[resizeColumn + 1].width = row1Headers[resizeColumn + 1].width + oldColWidth - row1Headers[resizeColumn].width;
          calculateColumnPositions();
          myself.repaint();
        }
      });
    }
    
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
      repaint();
      return ((img.getHeight(this) <= 0) || ((infoFlags & ImageObserver.ALLBITS) == 0));    
    }
    
    private void repaintList() {
      txnList.repaint();
    }

    /**
     * Returns the column whose right edge lies within 3 pixels of x, else -1. The last column's
     * edge is excluded, so resizeColumn + 1 is always a valid index.
     */
    private int isOverBorder(int x) {
      int fuzz = 3;
      int currX = 0;
      for (int col = 0; col < numCols - 1; col++) {
        currX += row1Headers[col].width;
        if (x < currX - fuzz) return -1;
        if (x <= currX + fuzz) return col;
      }
      return -1;
    }
    
    public Dimension getPreferredSize() {
      return renderer.getPreferredSize();
    }

    public void setBounds(int nx, int ny, int nw, int nh)
    {
      // Forwards bounds to the renderer so columns are laid out against the header's width.
      renderer.setBounds(nx, ny, nw, nh);
      super.setBounds(nx, ny, nw, nh);
    }

    public void paint(Graphics g) {
      Dimension dim = getSize();

      // on initial startup, our width will be zero, so we need to
      // make sure we set the sizes of our columns properly.
      if ((row1Headers[sizeableColumn].width < 0 && dim.width > 0) ||
          (fm == null))
      {
        // Restoring with this Graphics also caches fm; w is set so later saves divide by the
        // header width.
        restoreColWidths(g, dim.width);
        w = dim.width;
      }
      paintHeader(g, getBackground(), dim);
    } 
  
  }

}
