package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Layout, font and sort information for a transaction register.
 */
public class RegisterInfo
 {
    /** Sort keys for the popup menu */
    public static final String[] SORT_KEYS = {    "sortby_date", "sortby_date_entered",
              "sortby_description", "sortby_amount", "sortby_status", "sortby_account",
              "sortby_date_status", "sortby_date_amount", "sortby_date_check#",
              "sortby_check#", "sortby_status_check#" };

    /**
     * Sort criteria ids, matching SORT_KEYS by position.
     */
    public static final int[] SORT_IDS = {
                      0,    1,    2,    3,    4,    5,    6,    7,    8,    9,    12 };

  /** The TxnRegisterType */
  private TxnRegisterType regType;

  /**
   * Rectangles for each column of a row, set up by checkColumns or
   * setNewColumnWidths.
   */
  Rectangle[] rowRectangles = null;

  /** The font we're using for the labels in the register. */
  Font listFont = null;

  /** Smaller font as an option */
  Font secondaryListFont = null;

  /** Monospace font */
  Font monoFont = null;
  
  /** The font metrics for listFont */
  FontMetrics fontMetrics = null;

  /** Font metrics for smaller font - see secondaryListFont */
  FontMetrics secondaryFontMetrics = null;

  /** Font metrics for monoFont */
  FontMetrics monoFontMetrics = null;

  /** Width of a row */
  int rowWidth = 500;

  /** Height of a row */
  int rowHeight = 18;

  /** Last width the columns were laid out for */
  int lastWidth = -1;

  /** The baseline - number of pixels from the bottom of a cell to the bottom of the text */
  int baseLine = 6;
  
  /** Pixel widths of typical amounts and dates */
  int currencyWidth = 10;
  /**
   * The real values are computed in initFonts from sample strings.
   */
  int shortCurrencyWidth = 10;
  int dateWidth = 10;
  
  /**
   * Forces checkColumns to recalculate the columns even if the width hasn't changed.
   */
  boolean forceColumnRecalc = false;

  /** True if printing being performed */
  boolean printing = false;

  /** True if we are operating in one line mode, otherwise false */
  boolean oneLineMode = false;

  /** Sort criteria */
  int sortID = -1;
  int sortColumn = -1;
  boolean sortAscending = true;

  /** The "register" that we're associated with */
  private TxnRegister register;
  
  RegisterInfo(TxnRegisterType regType, TxnRegister register)
  {
    // Screen registers use the non-printing fonts.
    this(regType, register, false);
  }

  /**
   * Constructor with printing mode.
   */
  RegisterInfo(TxnRegisterType regType, TxnRegister register, boolean printingMode)
  {
    this.regType = regType;
    this.printing = printingMode;
    this.register = register;
    // Must follow the field assignments, because initFonts reads regType and printing.
    initFonts();
  }
  
  /** @return the register we're associated with */
  public TxnRegister getRegister()
  {
    return register;
  }

  /**
   * @return the register type that this info is associated with.
   */
  public TxnRegisterType getRegisterType() { return regType; }

  /**
   * Set the fonts.
   */
  public void initFonts()
  {
    if(printing) {
      // When printing, the font name and size come from the print preferences (defaults "Default"
      // and 10), and the mono font is the same as the list font.
      UserPreferences prefs = regType.mdGUI.getPreferences();
      listFont = new Font(prefs.getSetting("print.font_name", "Default"), Font.PLAIN,
            prefs.getIntSetting("print.font_size", 10));
      monoFont = listFont;
    }
    else {
      listFont = regType.mdGUI.getFonts().register;
      monoFont = regType.mdGUI.getFonts().mono;
    }
    
    // The secondary font is the same in both modes.
    secondaryListFont = regType.mdGUI.getFonts().registerMinor;
    fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(listFont);
    secondaryFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(secondaryListFont);
    monoFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(monoFont);
    // For a font height of 15, rowHeight is 22. baseLine is the maximum descent + 2, plus 2 more
    // when printing.
    rowHeight = fontMetrics.getHeight() + 7;
    baseLine = fontMetrics.getMaxDescent() + 2;
    // Sample strings give the pixel widths of 12-digit amounts, 9-digit amounts and dates in
    // listFont.
    currencyWidth = fontMetrics.stringWidth("800000000000");
    shortCurrencyWidth = fontMetrics.stringWidth("800000000");
    dateWidth = fontMetrics.stringWidth("88-88-8888__");
    if (printing)
      {
      baseLine += 2;
      }
    }

  public String toString()
  {
    return "reginfo: type="+regType+"; font="+listFont+"; rowHeight="+rowHeight+"; baseLine="+baseLine;
  }

  /**
   * Creates a new instance of RegisterInfo for printing
   * use.
   */
  public RegisterInfo getPrintingInfo()
  {
    // The new instance reloads fonts in printing mode. Setting forceColumnRecalc makes its first
    // checkColumns recompute even at the same width. The rectangles are copied one by one, so
    // resizing the print layout never moves the screen columns.
    RegisterInfo newInfo = new RegisterInfo(regType, register, true);
    newInfo.forceColumnRecalc = true;
    newInfo.sortColumn = sortColumn;
    newInfo.sortID = sortID;
    if (rowRectangles != null) {
      newInfo.rowRectangles = new Rectangle[rowRectangles.length];
      for(int i = 0; i < newInfo.rowRectangles.length; i++)
        newInfo.rowRectangles[i] = new Rectangle(rowRectangles[i]);
    }

    return newInfo;
  }

  /** @return the height of one transaction in this register */
  int getTxnHeight()
  {
    // For example, a rowHeight of 22 with 2 rows per transaction gives 44.
    return rowHeight * regType.getRowsPerTxn();
  }

  /** @return the width of the specified column */
  int getColumnWidth(int colIdx)
  {
    // Returns 100 before any layout exists.
    if (rowRectangles == null)
      return 100;

    return rowRectangles[colIdx].width;
  }

  /**
   * Sets new column widths (without either a repaint or revalidate), refitting
   * them to the last known width if their total differs.
   */
  synchronized void setNewColumnWidths(int[] newWidths)
  {
    // Ignored when null or when the count differs from the register's column count.
    if(newWidths == null || newWidths.length != regType.getNumColumns())
      return;

    rowRectangles = new Rectangle[regType.getNumColumns()];
    int x = 0;

    for(int i = 0; i < rowRectangles.length; i++) {
      rowRectangles[i] = new Rectangle();
      rowRectangles[i].height = rowHeight;
      rowRectangles[i].x = x;
      rowRectangles[i].width = newWidths[i];
      rowRectangles[i].y = 0;
      x += rowRectangles[i].width;
    }

    // If the new widths don't sum to the last laid-out width, they are stretched or shrunk to fit
    // it. lastWidth <= 0 means no layout yet, so the widths are kept as given.
    if (x != lastWidth && lastWidth > 0) {
      forceColumnRecalc = true;
      checkColumns(lastWidth);
      forceColumnRecalc = false;
    }
  }

  /**
   * Lay out the columns to fill the given width, spreading the difference
   * between the columns by their resize weights.
   * @param newWidth   the width to fit the columns to
   */
  synchronized void checkColumns(int newWidth)
  {
    // Returns early when already laid out at this width, unless a recalculation is forced.
    if(!forceColumnRecalc) {
      if(rowRectangles != null && newWidth == lastWidth)
        return;
    }

    // preferred rectangles to start with
    if(rowRectangles == null) {
      // The first layout starts from each column's preferred width.
      rowRectangles = new Rectangle[regType.getNumColumns()];
      int x = 0;

      for(int i = 0; i < rowRectangles.length; i++) {
        rowRectangles[i] = new Rectangle();
        rowRectangles[i].height = rowHeight;
        rowRectangles[i].x = x;
        rowRectangles[i].width = regType.getPreferredFieldWidth(this, i);
        rowRectangles[i].y = 0;
        x += rowRectangles[i].width;
      }
    }

    int totalWidth = 0;
    float totalWeight = 0;
    for(int i = 0; i < rowRectangles.length; i++) {
      totalWidth += rowRectangles[i].width;
      totalWeight += regType.getColResizeWeight(i);
    }

    // Calculate how much extra space we have
    int resizeWidth = newWidth - totalWidth;
    int remainingWidth = resizeWidth;
    int x = 0;

    for(int i = 0; i < rowRectangles.length; i++) {
      // The difference is shared out by weight. A difference of 100 with weights 1 and 3 gives +25
      // and +75, and a negative difference shrinks the columns. Rounding can leave the total a
      // pixel or so off newWidth.
      int resizeBy = Math.round(resizeWidth * (regType.getColResizeWeight(i) / totalWeight));

      rowRectangles[i].width += resizeBy;
      rowRectangles[i].x = x;
      x += rowRectangles[i].width;
    }

    lastWidth = newWidth;
    rowWidth = newWidth;
  }
  
  /**
   * @return Returns the sortID.
   */
  int getSortID() {
    return sortID;
  }
  
  /**
   * @return Returns the sortColumn.
   */
  int getSortColumn() {
    return sortColumn;
  }
  
  /**
   * @return Returns the sortAscending.
   */
  boolean getSortAscending() {
    return sortAscending;
  }
  
  /**
   * Sets the sort by the model sort id.
   */
  void setSortByID(int idValue, boolean ascending) {
    // sortID holds the model id and sortColumn the view index. Both sort setters return unchanged
    // when nothing differs.
    int tmp = regType.columnModelToView(idValue);
    if(tmp == sortColumn && idValue == sortID &&
        ascending == sortAscending)
      return;
    sortID = idValue;
    sortColumn = tmp;
    sortAscending = ascending;
  }

  /**
   * Sets the sort by column - via the view index.
   */
  void setSortByColumn(int quickColumn, boolean ascending)
  {
    int tmp = regType.columnViewToModel(quickColumn);
    if(tmp == sortID && sortColumn == quickColumn &&
        ascending == sortAscending)
      return;
    sortID = tmp;
    sortColumn = quickColumn;
    sortAscending = ascending;
  }

  /**
   * Get the column that contains the specified point, or -1.
   */
  public int getColumnForPoint(Point p) {
    if(rowRectangles == null)
      return -1;

    for(int i = 0; i < rowRectangles.length; i++)
      if(rowRectangles[i].contains(p))
        return i;

    return -1;
  }

  /**
   * @return the column whose boundary with the next one is within a few pixels of x, or -1.
   */
  public int isOverColumnBorder(int x) {
    if(rowRectangles == null)
      return -1;

    // The border zone is 3 pixels either side. With widths 100 and 80, borders are at 100 and 180,
    // and x from 97 to 103 returns 0. The scan stops at the first zone to the right of x. The last
    // column's right edge is never tested.
    int fuzz = 3;

    int currX = 0;
    int numCols = regType.getNumColumns();
    for(int col = 0; col < numCols - 1; col++ ) {
      currX += rowRectangles[col].width;
      if(x < currX - fuzz)
        return -1;
      if (x <= currX + fuzz)
        return col;
    }

    return -1;
  }

  /**
   * Set the row width.
   */
  public void setRowWidth(int rowWidth) {
    this.rowWidth = rowWidth;
  }
 }
