package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class RegisterInfo {

  public static final TxnSortOrder[] SORT_IDS = {
    TxnSortOrder.DATE,
    TxnSortOrder.DATE_ENTERED,
    TxnSortOrder.DESCRIPTION,
    TxnSortOrder.AMOUNT,
    TxnSortOrder.STATUS_THEN_DATE,
    TxnSortOrder.ACCOUNT,
    TxnSortOrder.DATE_THEN_STATUS,
    TxnSortOrder.DATE_THEN_AMOUNT,
    TxnSortOrder.DATE_THEN_CHECKNUM,
    TxnSortOrder.CHECKNUM,
    TxnSortOrder.STATUS_THEN_CKNUM
  };

  private TxnRegisterType regType;
  Rectangle[] rowRectangles = null;
  Font listFont = null;
  Font monoFont = null;
  FontMetrics fontMetrics = null;
  FontMetrics monoFontMetrics = null;
  int rowWidth = 500;
  int rowHeight = 18;
  int lastWidth = -1;
  int baseLine = 6;
  int currencyWidth = 10; // to be set during initFonts()
  int shortCurrencyWidth = 15; // to be set during initFonts()
  int dateWidth = 10; // to be set during initFonts()
  boolean forceColumnRecalc = false;

  boolean printing = false;

  boolean oneLineMode = false;

  TxnSortOrder sortID = TxnSortOrder.DATE_THEN_AMOUNT;
  int sortColumn = -1;
  private TxnRegister register;

  RegisterInfo(TxnRegisterType regType, TxnRegister register) {
    this(regType, register, false);
  }

  RegisterInfo(TxnRegisterType regType, TxnRegister register, boolean printingMode) {
    this.regType = regType;

    printing = printingMode;
    this.register = register;

    initFonts();
  }

  public TxnRegister getRegister() {
    return register;
  }

  public TxnRegisterType getRegisterType() {
    return regType;
  }

  public void initFonts() {
    if (printing) {
      // load the font for printing
      UserPreferences prefs = regType.mdGUI.getPreferences();
      listFont = new Font(prefs.getSetting("print.font_name", "Default"),
        Font.PLAIN,
        prefs.getIntSetting("print.font_size", 10));
      monoFont = listFont;
    } else {
      listFont = regType.mdGUI.getFonts().register;
      monoFont = regType.mdGUI.getFonts().mono;
    }

    // Every width measured here depends on the active font. When printing, that is the print font
    // from preferences, and the mono font is the same font.
    fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(listFont);
    monoFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(monoFont);

    // The extra 7 pixels leave room for field borders and margins around the text height.
    rowHeight = fontMetrics.getHeight() + 7;
    baseLine = fontMetrics.getMaxDescent() + 2;
    // Widths come from sample strings of digits, so columns fit typical amounts and dates in the
    // current font.
    currencyWidth = fontMetrics.stringWidth("800000000000");
    shortCurrencyWidth = fontMetrics.stringWidth("800000000");
    dateWidth = fontMetrics.stringWidth("88-88-8888__");

    if (printing) {
      baseLine += 2;
    }
  }

  public String toString() {
    return "reginfo: type=" + regType + "; font=" + listFont + "; rowHeight=" + rowHeight + "; baseLine=" + baseLine;
  }

  /**
   * Creates a new RegisterInfo based on this one, only set up for printing mode.
   */
  public RegisterInfo getPrintingInfo() {
    // The copy is forced to recalculate columns, so the copied widths are refitted to the page
    // width at the first checkColumns.
    RegisterInfo newInfo = new RegisterInfo(regType, register, true);
    newInfo.forceColumnRecalc = true;
    newInfo.sortColumn = sortColumn;
    newInfo.sortID = sortID;
    if (rowRectangles != null) {
      newInfo.rowRectangles = new Rectangle[rowRectangles.length];
      for (int i = 0; i < newInfo.rowRectangles.length; i++) {
        newInfo.rowRectangles[i] = new Rectangle(rowRectangles[i]);
      }
    }
    return newInfo;
  }

  /**
   * returns the height of a single transaction in the register.  Many registers
   * use more than one row to display data.
   */
  int getTxnHeight() {
    return rowHeight * regType.getRowsPerTxn();
  }

  /**
   * If the columns have been set, returns the column width. Otherwise a bogus number is returned.
   */
  int getColumnWidth(int colIdx) {
    if (rowRectangles == null) {
      return 100;
    }
    return rowRectangles[colIdx].width;
  }

  /**
   * The call is ignored unless exactly one width per column is supplied. If the sum differs from
   * the last laid-out width, the widths are refitted to it at once.
   */
  synchronized void setNewColumnWidths(int[] newWidths) {
    if (newWidths == null || newWidths.length != regType.getNumColumns()) {
      return;
    }
    rowRectangles = new Rectangle[regType.getNumColumns()];
    // set the row rectangles to the field sizes
    int x = 0;
    for (int i = 0; i < rowRectangles.length; i++) {
      rowRectangles[i] = new Rectangle();
      rowRectangles[i].height = rowHeight;
      rowRectangles[i].x = x;
      rowRectangles[i].width = newWidths[i];
      rowRectangles[i].y = 0;
      x += rowRectangles[i].width;
    }

    // if the new widths don't add up to the last known width, refit them to it
    if (x != lastWidth && lastWidth > 0) {
      forceColumnRecalc = true;
      checkColumns(lastWidth);
      forceColumnRecalc = false;
    }
  }

  synchronized void checkColumns(int newWidth) {
    // Rebuilds when forced, when nothing is laid out yet, or when the width changed. A first
    // layout starts from the preferred widths.
    if (forceColumnRecalc || rowRectangles == null || newWidth != lastWidth) {
      if (rowRectangles == null) {
        rowRectangles = new Rectangle[regType.getNumColumns()];
        // set the row rectangles to the field sizes
        int x = 0;
        for (int i = 0; i < rowRectangles.length; i++) {
          rowRectangles[i] = new Rectangle();
          rowRectangles[i].height = rowHeight;
          rowRectangles[i].x = x;
          rowRectangles[i].width = regType.getPreferredFieldWidth(this, i);
          rowRectangles[i].y = 0;
          x += rowRectangles[i].width;
        }
      }

      // total up all the widths and weights so we can properly apportion them
      // all relative to the current width
      int totalWidth = 0;
      float totalWeight = 0;
      for (int i = 0; i < rowRectangles.length; i++) {
        totalWidth += rowRectangles[i].width;
        totalWeight += regType.getColResizeWeight(i);
      }

      // The width difference, which can be negative, is shared among columns in proportion to
      // their resize weights. For example, 100 extra pixels with weights 1 and 3 adds 25 and 75.
      // Rounding can leave the total a pixel or so off newWidth. If all weights are 0, the
      // division yields NaN, and Math.round turns that into 0.
      int resizeWidth = newWidth - totalWidth;

      // resize and reposition the columns.  this can be done with a single pass.
      int remainingWidth = resizeWidth;
      int x = 0;
      for (int i = 0; i < rowRectangles.length; i++) {
        int resizeBy = Math.round(resizeWidth * (regType.getColResizeWeight(i) / totalWeight));
        rowRectangles[i].width += resizeBy;
        rowRectangles[i].x = x;
        x += rowRectangles[i].width;
      }

      lastWidth = newWidth;
      rowWidth = newWidth;
    }
  }

  TxnSortOrder getSortID() {
    return sortID;
  }

  int getSortColumn() {
    return sortColumn;
  }

  boolean getSortAscending() {
    return sortID.isAscending();
  }

  /**
   * A null order means the default date order. The stored sort is left unchanged when both the
   * order and its view column are the same.
   */
  void setSortByID(TxnSortOrder modelSortID) {
    if (modelSortID == null) {
      modelSortID = TxnSortOrder.defaultDateOrder();
    }
    int newSortColumn = regType.columnModelToView(modelSortID);
    if (newSortColumn == sortColumn && modelSortID == sortID) {
      return;
    }
    sortID = modelSortID;
    sortColumn = newSortColumn;
  }

  /**
   * Returns the column # for a point that is not in the header.
   */
  public int getColumnForPoint(Point p) {
    if (rowRectangles == null) {
      return -1;
    }
    for (int i = 0; i < rowRectangles.length; i++) {
      if (rowRectangles[i].contains(p)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Provides the column # of the right border the mouse is on.
   */
  public int isOverColumnBorder(int x) {
    if (rowRectangles == null) {
      return -1;
    }
    // Matches within 3 pixels of a column's right edge. The last column's edge is never reported,
    // and the loop stops early once x falls left of the current border.
    int fuzz = 3;
    int currX = 0;
    int numCols = regType.getNumColumns();
    for (int col = 0; col < numCols - 1; col++) {
      currX += rowRectangles[col].width;
      if (x < currX - fuzz) {
        return -1;
      }
      if (x <= currX + fuzz) {
        return col;
      }
    }
    return -1;
  }

  public void setRowWidth(int rowWidth) {
    this.rowWidth = rowWidth;
  }

}
