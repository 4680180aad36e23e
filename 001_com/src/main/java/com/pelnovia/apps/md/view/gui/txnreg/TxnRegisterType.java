/*
 * Lays out and paints a register in which each transaction takes two rows. A fixed grid of column
 * keys is turned into localized labels, column widths, resize weights and sort orders.
 * preferencesUpdated is the hub: the constructor calls it once the key grid exists, and
 * setAmountColumnIDs calls it again, reloading the date format, tinted icons, split labels,
 * separators and the label grid. Painting starts in renderTxn, which fills the background and then
 * hands off to paintTransaction and the per-cell painters; each cell painter clips to its cell and
 * then resets the clip to the shape it was given. When the date column is suppressed, the column
 * methods shift each view index up by one, so the indexes in the full layout stay fixed.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnModifier;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * <p>Used by the TxnRegister and the TxnTableModel to know what values the fields should have, and
 * also how to display calendar and currency values.</p>
 */
public class TxnRegisterType {

  /**
   * Static and mutable, so one 2-pixel stroke is shared by every register instance; it is used for
   * the highlight borders drawn in renderTxn.
   */
  public static Stroke highlightBorderStroke = new BasicStroke(2);


  /**
   * Alignment codes that paintField switches on; any other value falls through to left alignment.
   */
  public static final byte ALIGN_RIGHT  = 0;
  public static final byte ALIGN_LEFT   = 1;
  public static final byte ALIGN_CENTER = 2;

  // the amount of space between the edge of a column and the text contained within.
  public static final int COLUMN_LEFT_MARGIN = 11;
  // column IDs organized as [row][col]
  public String[][] rowIDs = null;

  protected Image onlineTxnIcon = null;
  protected Image onlineTxnIconSelected = null;
  protected Image onlineMergedIcon = null;
  protected Image onlineMergedIconSelected = null;
  protected Image newTxnIcon = null;
  protected Image newTxnIconSelected = null;
  protected Image addressIcon = null;
  protected Image addressIconSelected = null;
  protected Image splitTxnIcon = null;
  protected Image splitTxnIconSelected = null;
  protected Image attachmentIcon = null;
  protected Image attachmentIconSelected = null;

  /**
   * Gap kept free at the right edge of the description column before the first icon slot, in
   * pixels; paintIcon subtracts it from the column width.
   */
  private static final int ICON_SHIFT = 12;

  /**
   * Not read anywhere in this class; the labels actually used come from rowNames.
   */
  private String[][] rowLabels = null;

  protected MDColors           colors    = null;
  /**
   * Replaced on every preferencesUpdated call, so paintDate always follows the current short date
   * preference.
   */
  private   CustomDateFormat 	 dateFmt = null;
  private   boolean            showFullAcctPath = false;
  private   String             splitLabel1 = "";
  private   String             splitLabel2 = "";
  /**
   * Decimal character passed to every currency and rate formatter here; groupingChar is derived
   * from it as the opposite of comma and period.
   */
  protected char               dec         = '.';
  protected char               groupingChar= ',';

  /**
   * Source of preferences, colors, images and localized strings; it must be set before
   * preferencesUpdated runs.
   */
  PelnoviaGUI mdGUI;
  MDImages      images;

  // the column names for each field in the row
  // a 2D array by rowNames[row][col]
  private String rowNames[][];

  // whether this register modifies the list of global transactions for this file
  private boolean affectsGlobalTxns  = true;

  // whether only a single transaction is allowed
  private boolean singleTxnMode = false;
  /**
   * When true, the width, key, sort and resize methods add one to the incoming view column, so
   * view column 0 means the check number column.
   */
  private boolean suppressDateColumn = false;

  /**
   * Exposed only through its getter and setter; nothing in this class reads it while painting.
   */
  private boolean schedulingMode = false;
  /**
   * When true, paintAcct shows the transaction's own account instead of the account on the other
   * side of a single-split transaction.
   */
  private boolean useFromAccount = false;


  /**
   * Default is false; it pairs with getAlternatePopup, which returns null here. Subclasses can
   * override both.
   */
  public boolean usesAlternatePopup(TxnRegister register) {
    return false;
  }

  public boolean getSingleTxnMode() {
    return singleTxnMode;
  }

  public void setSingleTxnMode(boolean singleTxnMode) {
    this.singleTxnMode = singleTxnMode;
  }

  public boolean isInSchedulingMode() {
    return schedulingMode;
  }

  public void setUseFromAccountName(boolean useFrom) {
    useFromAccount = useFrom;
  }

  public void setSchedulingMode(boolean schedulingMode) {
    this.schedulingMode = schedulingMode;
  }

  public boolean getSuppressDateColumn() {
    return suppressDateColumn;
  }

  public void setSuppressDateColumn(boolean suppressDateColumn) {
    this.suppressDateColumn = suppressDateColumn;
  }

  /**
   * Hook for subclasses to adjust a register once; the base type changes nothing.
   */
  void configureRegister(TxnRegister reg) {
    // by default do nothing
  }

  public boolean affectsGlobalTxns() {
    return affectsGlobalTxns;
  }

  public void setAffectsGlobalTxns(boolean affectsThem) {
    this.affectsGlobalTxns = affectsThem;
  }

  public boolean getAutoRecordTxns() {
    return false;
  }

  public boolean enableOnlineReconcilation() {
    return false;
  }

  public boolean restoreScrollPosition() {
    return true;
  }

  public boolean allowsBatchChanges(String batchChangeType) {
    return true;
  }

  public boolean canDoSingleLineMode() {
    return true;
  }

  /**
   * Collects every deletion into a single UndoableChange, so the whole batch is recorded as one
   * change. Null entries are skipped. The book comes from the first non-null transaction, and if
   * the array is empty or holds only nulls, nothing is recorded.
   */
  public void deleteTxns(final AbstractTxn[] txns) {
    final UndoableChange change = new UndoableChange();
    AccountBook book = null;
    for(AbstractTxn txn : txns) {
      if(txn!=null) {
        if(book==null) {
          book = txn.getBook();
        }
        change.finishDeletion(txn);
      }
    }
    if(book!=null) {
      book.getUndoManager().recordChange(change);
    }
  }

  
  /** Does this register highlight future transactions? */
  public boolean getHighlightsFutureTxns() {
    // Default is true; subclasses may turn this off.
    return true;
  }

  /** Set the columns based on the specified account type. */
  public void setColumnIDsForAcct(Account acct) {
    // Starts from the generic keys, so account types not listed below keep them. INCOME swaps the
    // two keys, so its decrease column carries the increase label and its increase column carries
    // the decrease label.
    String decreaseColID = "table_column_decrease";
    String increaseColID = "table_column_increase";
    switch(acct.getAccountType()) {
      case BANK:
        decreaseColID = "txn_debit";
        increaseColID = "txn_credit";
        break;
      case CREDIT_CARD:
        decreaseColID = "table_column_cc_charge";
        increaseColID = "table_column_cc_pmt";
        break;
      case INCOME:
        decreaseColID = "table_column_increase";
        increaseColID = "table_column_decrease";
        break;
      default:
    }
    // Routed through setAmountColumnIDs so the label grid is rebuilt right away.
    setAmountColumnIDs(decreaseColID, increaseColID);
  }

  /**
   * Held for the register's use; the base type only stores and returns it.
   */
  private TxnModifier postEditModifier = null;
  public TxnModifier getPostEditModifier() {
    return postEditModifier;
  }
  public void setPostEditModifier(TxnModifier postEditModifier) {
    this.postEditModifier = postEditModifier;
  }  

  /** Set the IDs for the decrease and increase columns. */
  public synchronized void setAmountColumnIDs(String decreaseColID, String increaseColID) {
    // Both keys must be set before preferencesUpdated runs, because it asks getColumnKey for
    // columns 5 and 6 while rebuilding rowNames.
    this.decreaseKey = decreaseColID;
    this.increaseKey = increaseColID;
    this.preferencesUpdated();
  }

  // the type of keys used as column labels
  //
  protected String decreaseKey = "table_column_decrease";
  /**
   * Field initializers run before the constructor body, so both keys already have their generic
   * values when the constructor calls preferencesUpdated.
   */
  protected String increaseKey = "table_column_increase";

  public String getDecreaseColumnLabel() {
    return decreaseKey;
  }
  public String getIncreaseColumnLabel() {
    return increaseKey;
  }

  // ==============================================================
  // these methods can be overridden
  // ==============================================================


  /** Whether the transaction list should allow editing. */
  public boolean isEditable() {
    return true;
  }

  /** Whether clicking toggles the transaction status. */
  public boolean clickTogglesTxnStatus() {
    return false;
  }

  /**
   * Copies only the book and account of the previous transaction, and takes both dates from the
   * shared AccountDetailPanel.lastTxnDate; it has no null check, so lastTxn must be non-null.
   */
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    return ParentTxn.makeParentTxn(lastTxn.getBook(), 
                                   AccountDetailPanel.lastTxnDate, 
                                   AccountDetailPanel.lastTxnDate, 
                                   System.currentTimeMillis(), 
                                   "", 
                                   lastTxn.getAccount(), 
                                   "", 
                                   "", 
                                   -1, 
                                   (byte) 40);
  }

  /**
   * Must match the number of rows in rowIDs: preferencesUpdated sizes rowNames by it, and
   * highlight painting uses it to step past the transaction's rows.
   */
  public int getRowsPerTxn() {
    return 2;
  }

  public JPopupMenu getAlternatePopup(TxnRegister reg) {
    return null;
  }

  /** The number of columns of data in a transaction. */
  public int getNumColumns() {
    // Counts visible columns from the first key row. For example, 8 keys with the date suppressed
    // and single-transaction mode on gives 8 - 1 - 1 = 6. Single mode only shortens the count, so
    // the trailing balance column is the one that drops out.
    int offset = getSuppressDateColumn() ? 1 : 0;
    if(getSingleTxnMode()) offset++;
    return rowIDs[0].length - offset;
  }

  public String getColumnKey(int row, int column) {
    // The shift happens before the amount checks, so 5 and 6 are always compared as full-layout
    // indexes. With the date suppressed, view column 4 becomes 5 and returns decreaseKey.
    if(suppressDateColumn) column++;
    // The amount keys override the grid only on row 0, so setAmountColumnIDs changes the labels
    // without touching rowIDs.
    if(row == 0 && column == 5) {
      return decreaseKey;
    } else if(row == 0 && column == 6) {
      return increaseKey;
    } else if(row < 0 || row >= rowIDs.length) {
      return "?";
    } else if(column < 0 || column >= rowIDs[row].length) {
      // Out-of-range rows and columns return "?", but second-row slots that hold null in rowIDs
      // return null.
      return "?";    }
    return rowIDs[row][column];
  }

  /** Get the column names for the table, organized as [row][col]. */
  public synchronized String getColumnLabel(int row, int column) {
    // Holds null only if preferencesUpdated has not yet finished building the labels.
    if (rowNames==null) return "?";
    if(row < 0 || row >= rowNames.length) {
      return "?";
    } else if(column < 0 || column >= rowNames[row].length) {
      return "?";    }
    return rowNames[row][column];
  }

  
  private RegSplitTxnEditor splitTxnEditor;
  private RegParentTxnEditor parentTxnEditor;
  /** Get the component to use to edit a transaction. */
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    // A null transaction gets no editor at all.
    if (txn==null) return null;
    if (txn instanceof SplitTxn) {
      if (splitTxnEditor==null) {
        splitTxnEditor = new RegSplitTxnEditor(mdGUI, txn.getAccount());
      }
      return splitTxnEditor;
    }
    else {
      if (parentTxnEditor==null) {
        parentTxnEditor = new RegParentTxnEditor(mdGUI, txn.getAccount());
      }
      return parentTxnEditor;
    }
  }

  /**
   * Not read anywhere in this class.
   */
  private String colPrefID = "none";

  /** Called when the preferences have been altered. */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getPreferences();
    // Everything below depends on the colors and GUI set in the constructor, which is why the
    // constructor calls this only after assigning them.
    dateFmt   = prefs.getShortDateFormatter();
    onlineTxnIcon 			= MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerUnconfirmedIconFG);
    onlineTxnIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerSelectedFG);
    onlineMergedIcon 			= MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_merged.png", colors.registerUnconfirmedIconFG);
    onlineMergedIconSelected = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_merged.png", colors.registerSelectedFG);
    newTxnIcon    				= MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerUnconfirmedIconFG);
    newTxnIconSelected    = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerSelectedFG);
    // The unselected address, split and attachment icons are tinted with the selected background
    // color; the status icons are tinted with the unconfirmed icon color.
    addressIcon   				= MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedBG);
    addressIconSelected   = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedFG);
    splitTxnIcon          = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedBG);
    splitTxnIconSelected  = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedFG);
    attachmentIcon			  = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedBG);
    attachmentIconSelected= MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedFG);
    splitLabel1 				= mdGUI.getStr("split_label1");
    splitLabel2 				= mdGUI.getStr("split_label2");
    showFullAcctPath 		= prefs.getBoolSetting("show_full_account_path", true);
    this.dec           	= prefs.getDecimalChar();
    // The grouping separator is whatever the decimal character is not. A decimal ',' gives '.',
    // and any other decimal character gives ','.
    this.groupingChar 	= dec == ',' ? '.' : ',';

    //update rowNames with user-customized versions
    String[][] tmpNames = new String[getRowsPerTxn()][];
    for(int i=0; i<tmpNames.length; i++) {
      tmpNames[i] = new String[getNumColumns()];
      for(int j=0; j<tmpNames[i].length; j++) {
        // Passes view indexes; getColumnKey adds the date shift itself, so labels line up with
        // painted columns.
        final String colID = getColumnKey(i, j);
        if (colID!=null) {
          tmpNames[i][j] = mdGUI.getStr(colID);
        }
      }
    }
    rowNames = tmpNames;
  }

  public void storePreferences() {
    // By default do nothing
  }

  /**
   * Indexes are full-layout after the shift: 0 date, 1 check number, 4 status, 5 to 7 amounts and
   * balance. Any other column, including description and account, gets 20.
   */
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) col++;
    switch (col) {
      case 0 : return info.dateWidth;
      case 1 : return info.currencyWidth;
      case 4 : return 18;
      case 5 : return info.currencyWidth;
      case 6 : return info.currencyWidth;
      case 7 : return info.currencyWidth;
      default: return 20;
    }
  }

  /**
   * Minimum widths. The balance column, index 7, falls to the default of 20 here, while the
   * preferred-field width gives it the currency width.
   */
  public int getColMinWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) col++;
    switch(col) {
      case 0:
        return info.dateWidth;
      case 1:
      case 5:
      case 6:
        return info.currencyWidth;
      case 4:
        return 15;
      default:
        return 20;
    }
  }

  /** Return the preferred field width for each column. */
  public int getColPreferredWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) col++;
    switch(col) {
      case 0:
        return info.dateWidth;
      case 1:
      case 5:
      case 6:
        return info.currencyWidth;
      case 2:
        return 400;
      case 3:
        return 200;
      case 4:
        return 15;
      default:
        return 100;
    }
  }


  /** Return the resize weight for each column. */
  public float getColResizeWeight(int col) {
    if(suppressDateColumn) col++;
    switch(col) {
      case 2:
        return 2f;
      case 3:
        return 1f;
      default:
        return 0f;
    }
  }

  public int columnModelToView(TxnSortOrder col) {
    if ( col==null ) return -1;
    int viewCol = -1;
    // Normalized to the ascending variant first, so ascending and descending versions of a sort
    // map to the same column.
    col = col.getAscendingOrder();
    if (col.isDateOrder()) {
      viewCol = 0;
    } else {
      switch (col) {
        case CHECKNUM_INT:
        case CHECKNUM:
        case CHECKNUM_PARENT:       viewCol=1; break;
        case DESCRIPTION:           viewCol=2; break;
        case ACCOUNT:
        // ACCOUNT and CATEGORY both map to the account column. AMOUNT maps only to the decrease
        // column, 5, never to 6.
        case CATEGORY:              viewCol=3; break;
        case STATUS_THEN_DATE:
        case STATUS_THEN_CKNUM:     viewCol=4; break;
        case AMOUNT:                viewCol=5; break;
        default:   /*do nothing*/  break;
      }
    }
    // The date order maps to -1 once the date is suppressed: 0 minus 1. A description order
    // becomes 2 - 1 = 1, and unmatched orders stay -1.
    if(suppressDateColumn && viewCol>=0) viewCol--;
    return viewCol;
  }

  public TxnSortOrder columnViewToModel(int col) {
    // Reverse of columnModelToView. Both amount columns give AMOUNT, and balance or unknown
    // columns give null.
    if(suppressDateColumn) col++;
    switch (col) {
      case 0:  return TxnSortOrder.defaultDateOrder();
      case 1:  return TxnSortOrder.CHECKNUM;
      case 2:  return TxnSortOrder.DESCRIPTION;
      case 3:  return TxnSortOrder.CATEGORY;
      case 4:  return TxnSortOrder.STATUS_THEN_DATE;
      case 5:
      case 6:  return TxnSortOrder.AMOUNT;
      default: /*do nothing*/  break;
    }
    return null;
  }

  /** return if ascending or descending */
  public synchronized boolean getColumnSortAscending(int col, boolean ascending) {
    // the amount sorting is independent of debit/credit so it's always the same
    return col == 6 ? !ascending : ascending;
  }

  /**
   * Subclasses that return false make renderTxn ignore highlight mode and highlight borders.
   */
  protected boolean supportsHighlighting() {
    return true;
  }

  public final synchronized void renderTxn(Graphics g, RegisterInfo info,
                                           Rectangle rect, TxnWrapper txn,
                                           boolean printing, boolean highlightMode) {
    // Convenience form with highlight borders on and the HUD background as the highlight color.
    renderTxn(g, info, rect, txn, printing, highlightMode, true, colors.hudBG);
  }

  public final synchronized void renderTxn(Graphics g, RegisterInfo info, 
                                           Rectangle rect, TxnWrapper txn, 
                                           boolean printing, boolean highlightMode, boolean highlightBorders, Color highlightColor) {
    AwtUtil.enableAntiAliasing(g);
    // Both flags are cleared together, so a type without highlighting always takes the decorator
    // path for background and foreground.
    if (highlightMode && !supportsHighlighting()) {
      highlightMode = false;
      highlightBorders = false;
    }
    g.setFont(info.listFont);
    // In one-line mode the decorators are told there is one row instead of getRowsPerTxn().
    int numRows = info.oneLineMode ? 1 : getRowsPerTxn();
    if (highlightMode) {
      g.setColor(highlightColor);
      g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 6, 6);
      if (highlightBorders) {
        if (g instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D)g;
          // The previous stroke is saved and put back so the border width does not affect later
          // text drawing.
          Stroke oldStroke = g2.getStroke();
          g2.setStroke(highlightBorderStroke);
          g2.setColor(colors.hudBorderColor);
          g2.drawRect(rect.x, rect.y, rect.width, rect.height);
          g2.setStroke(oldStroke);
        }
        g.setColor(colors.hudFG);
      }
    } else {
      txn.decorator.paintBackground(this, g, info, rect, numRows, txn);
    }
    // Called with the row width before any field is painted, because paintTransaction reads
    // info.rowRectangles.
    info.checkColumns(rect.width);
    g.setColor(txn.decorator.getForegroundColor(txn));
    // A wrapper without a transaction still gets its background and foreground painted, but no
    // fields.
    if(txn.txn != null) {
      paintTransaction(g, info, rect, txn, highlightMode);
    }
    if (highlightMode && highlightBorders) {
      g.setColor(colors.hudBorderColor);
      if (g instanceof Graphics2D) {
        ((Graphics2D)g).setStroke(highlightBorderStroke);  
      }
      g.drawRoundRect(0, 0, rect.width, rect.height, 4, 4);
    } else {
      txn.decorator.paintForeground(this, g, info, rect, numRows, txn);
    }
  }

  /**
   * returns the description for the txn or parent txn if a split
   */
  private static final String getTxnDescription(AbstractTxn txn) {
    // The test uses exact class equality, so only objects whose class is SplitTxn itself take the
    // parent's description.
    return ( txn.getClass()==SplitTxn.class )
              ? txn.getParentTxn().getDescription()
              : txn.getDescription(); 
  }
  
  /**
   * For a split, its own description is used as the memo unless it just repeats the parent
   * description. In that case the parent memo is used in brackets: parent "Rent", split "Rent",
   * parent memo "May" gives "[May]". A blank parent memo gives "".
   */
  private static final String getTxnMemo(AbstractTxn txn) {
    String memo = "";
    if ( txn.getClass()==SplitTxn.class ) {
      memo = txn.getDescription();
      if ( memo.equals(getTxnDescription(txn)) ) memo = "";
      if ( memo.length()<=0 ) {
        memo = txn.getParentTxn().getMemo();
        if ( memo.length()>0 ) {
          memo = "["+memo+"]";
        }
      }
    }
    else {
      memo = txn.getParentTxn().getMemo();
    }
    return memo;
  }
  

  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    if ( highlightMode ) fgColor = colors.hudFG;
    AbstractTxn txn = txnw.txn;
    CurrencyType curr = txn.getAccount().getCurrencyType();

    // The incoming clip is kept in c; each cell painter clips to its cell and then resets to c, so
    // cells cannot draw over each other.
    Shape c = g.getClip();
    String checkNum = txn.getCheckNumber();
    // With no check number of its own and exactly one counterpart, the counterpart's number is
    // shown in brackets, for example "[1042]".
    if ( checkNum.length()==0 && txn.getOtherTxnCount()==1 ) {
      checkNum = txn.getOtherTxn(0).getCheckNumber();
      if ( checkNum.length()>0 ) checkNum = "["+checkNum+"]";
    }

    Rectangle rects[] = info.rowRectangles;
    // Returns before rect is changed, so nothing needs restoring on this path.
    if (rects==null) return;

    int origHeight = rect.height;
    int origY = rect.y;
    // Each painted row gets one register row height. Both height and y are restored at the end
    // because the caller's rectangle is modified in place.
    rect.height = info.rowHeight;

    // first row
    int txnDate = txn.getDateInt();
    g.setColor(fgColor);
    paintDate(g, info, rect, rects[0], txnDate, c);
    paintField(g, info, rect, rects[1], checkNum, ALIGN_LEFT, c, false);
    int iconsWidth = paintIcons(g, info, rect, rects[2], txnw, c);
    Rectangle descRect = new Rectangle(rects[2]);
    // The description cell is narrowed by the width the icons take. With two icons, 44 pixels come
    // off, so text does not run under them.
    descRect.width -= Math.max(0, iconsWidth);

    paintField(g, info, rect, descRect, getTxnDescription(txn), ALIGN_LEFT, c);
    paintAcct(g, info, rect, rects[3], txn, c);
    paintStatus(g, info, rect, rects[4], txn.getClearedStatus(), c);
    long amount = txn.getValue();
    // Amounts are shown without a sign: zero or negative values go negated into the decrease
    // column, positive values into the increase column. For example, -2500 is formatted as 2500 in
    // column 5.
    if (amount<=0) {
      paintField(g, info, rect, rects[5], curr.formatSemiFancy(-amount, dec), ALIGN_RIGHT, c);
    } else {
      paintField(g, info, rect, rects[6], curr.formatSemiFancy(amount, dec), ALIGN_RIGHT, c);
    }
    // The balance is painted only when the layout has an eighth rectangle. Its color follows the
    // sign unless the row is selected or highlighted, and the normal color is restored afterwards.
    if (rects.length>7) {
      if (!txnw.isSelected && !highlightMode) {
        g.setColor((txnw.balance>=0) ? colors.positiveBalFG : colors.negativeBalFG);
      }
      paintField(g, info, rect, rects[7], curr.formatSemiFancy(txnw.balance, dec), ALIGN_RIGHT, c);
      if (!txnw.isSelected && !highlightMode) {
        g.setColor(fgColor);
      }
    }

    // second row, unless in one line mode without highlighting
    if (!info.oneLineMode || highlightMode) {
      rect.y+=rect.height;
      if (!txnw.isSelected) {
        g.setColor(fgColor);
      }
      int taxDate = txn.getTaxDateInt();
      // The tax date is shown only when it differs from the transaction date, so the date cell is
      // usually blank on this row.
      if ( taxDate!=txnDate ) {
        paintDate(g, info, rect, rects[0], taxDate, c);
      }
      paintField(g, info, rect, rects[2], getTxnMemo(txn), ALIGN_LEFT, c);
      paintTags(g, info, rect, rects[3], txn, c);

      // Rate and foreign amount apply only to a transaction with exactly one counterpart. If the
      // counterpart is a split, its rate is used directly; otherwise this transaction is treated
      // as the split and the inverse of its user rate is used.
      if (txn.getOtherTxnCount() == 1) {
        AbstractTxn otherTxn = txn.getOtherTxn(0);
        boolean isSplit = otherTxn instanceof SplitTxn;
        double rate = 1.0;
        if (isSplit) {
          SplitTxn splitTxn = (SplitTxn)otherTxn;
          rate = CurrencyUtil.getUserRate(curr, otherTxn.getAccount().getCurrencyType(), Util.safeRate(splitTxn.getRate()));
        } else {
          SplitTxn splitTxn = (SplitTxn)txn;
          rate = 1.0 / Util.safeRate(CurrencyUtil.getUserRate(otherTxn.getAccount().getCurrencyType(), curr, splitTxn.getRate()));
        }

        // A rate of exactly 1.0 means same-currency, and both cells are left empty. Otherwise the
        // rate is shown in column 5 and the counterpart's amount, in its own currency and
        // unsigned, in column 6.
        if (rate != 1.0) {
          paintField(g, info, rect, rects[5], StringUtils.formatShortRate(rate, dec), ALIGN_LEFT, c, false);
          paintField(g, info, rect, rects[6], otherTxn.getAccount().getCurrencyType().formatSemiFancy(Math.abs(otherTxn.getValue()), dec), ALIGN_RIGHT, c, false);
        }
      }
    }


    if (highlightMode) {

      // Together with the step taken for the second row, this leaves rect.y two row heights below
      // the start when there are two rows per transaction, which is where the extra detail rows
      // begin.
      rect.y+=(info.rowHeight*(getRowsPerTxn()-1));

      // when the txn is selected, draw the split transaction data in a background rect
      ParentTxn ptxn = txn.getParentTxn();
      int splitCount = txn.getOtherTxnCount();
      int extraHeight = 0;
      String olPayee = txn.getParameter("ol.orig-payee", null);
      // A blank original payee or memo is treated as absent, so it adds no row.
      if (StringUtils.isBlank(olPayee)) {
        olPayee = null;
      }
      String olMemo = txn.getParameter("ol.orig-memo", null);
      if (StringUtils.isBlank(olMemo)) {
        olMemo = null;
      }
      // One row each for the original payee and memo, plus one per split when there is more than
      // one. For example, three splits and an original payee give 4 rows.
      int extraRows = ((olPayee!=null) ? 1 : 0) + ((olMemo!=null) ? 1 : 0) + ((splitCount > 1) ? splitCount : 0);
      if (extraRows > 0) {
        Graphics2D g2 = null;
        if (g instanceof Graphics2D) {
          g2 = (Graphics2D)g;
        }

        g.setColor(colors.hudBG);
        int splitIndent = info.rowRectangles[2].x;
        // The backing box starts 2 pixels left of the description column and ends 2 pixels short
        // of the last column's width from the right edge, so the last column stays uncovered.
        g.fillRect(rect.x+splitIndent-2, rect.y, rect.width - splitIndent - info.rowRectangles[info.rowRectangles.length-1].width+4, extraRows * info.rowHeight);

        // The split list is painted only when this transaction is its own parent.
        if(txn==ptxn && splitCount>1) {
          for(int i = 0; i < splitCount; i++) {
            SplitTxn split = ptxn.getSplit(i);
            g.setColor(colors.hudFG);
            paintField(g, info, rect, rects[2], split.getDescription(), ALIGN_LEFT, c);
            paintAcct(g, info, rect, rects[3], split.getAccount(), c);
            paintStatus(g, info, rect, rects[4], split.getClearedStatus(), c);
            long samt = split.getParentAmount();
            // In this split list a zero amount goes to the increase column, while the main row
            // puts zero in the decrease column.
            if (samt<0) {
              paintField(g, info, rect, rects[5], curr.formatSemiFancy(-samt, dec), ALIGN_RIGHT, c);
            } else {
              paintField(g, info, rect, rects[6], curr.formatSemiFancy(samt, dec), ALIGN_RIGHT, c);
            }
            rect.y+=info.rowHeight;
          }
        }

        if (olPayee!=null) {
          // The localized label is prefixed to the downloaded payee; the memo below gets the same
          // treatment.
          olPayee = UiUtil.getLabelText(mdGUI, "original_payee") + olPayee;
          g.setColor(colors.hudFG);
          paintField(g, info, rect, rects[2], olPayee, ALIGN_LEFT, c);
          rect.y+=info.rowHeight;
        }
        if (olMemo!=null) {
          olMemo = UiUtil.getLabelText(mdGUI, "original_memo") + olMemo;
          g.setColor(colors.hudFG);
          paintField(g, info, rect, rects[2], olMemo, ALIGN_LEFT, c);
          rect.y+=info.rowHeight;
        }
      }
      g.setClip(c);
    }

    // The caller's rectangle was changed in place, so its height, y and clip are put back here.
    rect.height = origHeight;
    rect.y = origY;
    g.setClip(c);
  }


  private final static int ICON_WIDTH = 12;
  /**
   * At most one status icon is drawn: new wins over downloaded, and a merged download gets its own
   * glyph. After it come the split, attachment and address icons, and each one takes the next slot
   * to the left. The returned width is the icon count times 12, plus 12, plus 8 if any were drawn:
   * no icons give 12 and three give 56.
   */
  protected final int paintIcons(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, TxnWrapper txnw, Shape c) {
    int iconNum = 0;
    if(txnw.txn.isNew()) {
      paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? newTxnIconSelected : newTxnIcon, c);
    } else if(txnw.txn.wasDownloaded()) {
      if (txnw.txn.getDownloadMatchType().isMerge()) {
        paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? onlineMergedIconSelected : onlineMergedIcon, c);
      } else {
        paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? onlineTxnIconSelected : onlineTxnIcon, c);
      }
    }
    // The split glyph is shown only for a split whose parent has more than one split.
    if ( (txnw.txn instanceof SplitTxn) && txnw.txn.getParentTxn().getSplitCount()>1 ) {
      paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? splitTxnIconSelected : splitTxnIcon, c);
    }
    if (txnw.txn.hasAttachments()) {
      paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? attachmentIconSelected : attachmentIcon, c);
    }
    if(txnw.txn.getAddress()!=null) {
      paintIcon(g, info, r, colRect, iconNum++, txnw.isSelected ? addressIconSelected : addressIcon, c);
    }
    return (iconNum * ICON_WIDTH) + ICON_WIDTH + (iconNum > 0 ? 8 : 0);
  }

  /**
   * Always use monospaced font with the 'true' flag
   */
  protected final void paintDate(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, int dt, Shape s) {
    // The date goes through the current formatter and is centered, always in the monospaced font.
    paintField(g, info, r, colRect, dateFmt.format(dt), ALIGN_CENTER, s, true);
  }

  protected final void paintTags(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, Txn thisTxn, Shape s) {
    int otherTxnCount = thisTxn.getOtherTxnCount();
    // Tags are shown only when there is exactly one counterpart.
    if(otherTxnCount != 1) {
      return;
    }

    AbstractTxn otherTxn = thisTxn.getOtherTxn(0);
    List<String> tags = otherTxn.getKeywords();
    boolean tagsFromOtherSide = false;
    // The counterpart's keywords are preferred. If it has none, this transaction's own keywords
    // are used and wrapped in brackets, so ["a","b"] is shown as "[a,b]".
    if(tags == null || tags.size()<=0) {
      tags = thisTxn.getKeywords();
      tagsFromOtherSide = true;
    }
    StringBuffer sb = null;
    for(String tag: tags) {
      // Null tags are skipped, so a list of only nulls leaves sb null and paints nothing.
      if(tag == null) continue;
      if(sb==null) {
        sb = tagsFromOtherSide ? new StringBuffer("[") : new StringBuffer();
      }
      else {
        sb.append(",");
      }
      sb.append(tag);
    }
    if(sb != null) {
      if(tagsFromOtherSide) {
        sb.append("]");
      }
      paintField(g, info, r, colRect, sb.toString(), ALIGN_LEFT, s);
    }
  }

  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, AbstractTxn txn, Shape s) {
    String acctStr = null;
    int otherTxnCount = txn.getOtherTxnCount();
    // No counterpart shows an empty account. One counterpart shows that counterpart's account, or
    // this transaction's own when useFromAccount is set. More shows the split labels around the
    // count, for example splitLabel1 + 3 + splitLabel2.
    switch(otherTxnCount) {
      case 0: acctStr = ""; break;
      case 1:
        Account account = null;
        if(useFromAccount) account = txn.getAccount();
        else account = txn.getOtherTxn(0).getAccount();
        if (showFullAcctPath ) acctStr = account.getFullAccountName();
        else acctStr = account.getAccountName();
        break;
      default:
        acctStr = splitLabel1 +otherTxnCount+splitLabel2;
    }
    paintField(g, info, r, colRect, acctStr, ALIGN_LEFT, s);
  }

  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, Account acct, Shape s) {
    // A null account paints nothing.
    if ( acct==null ) return;
    String acctStr = null;
    if ( showFullAcctPath ) acctStr = acct.getFullAccountName();
    else acctStr = acct.getAccountName();
    paintField(g, info, r, colRect, acctStr, ALIGN_LEFT, s);
  }

  protected final void paintStatus(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, AbstractTxn.ClearedStatus status, Shape s) {
    int x = r.x+colRect.x;
    int y = r.y+colRect.y;
    // Resetting to s first keeps clipRect from narrowing a clip left over from an earlier cell.
    g.setClip(s);
    g.clipRect(x, y, colRect.width, colRect.height);
    Image img = images.getStatusImage(status);
    // The status image is centered in its cell using its own size.
    g.drawImage(img,
                x + colRect.width/2 - img.getWidth(null)/2,
                y + colRect.height/2 - img.getHeight(null)/2,
                null, null);
    g.setClip(s);
  }

  protected final void paintIcon(Graphics g,
                                 RegisterInfo info,
                                 Rectangle r,
                                 Rectangle colRect,
                                 int iconNum,
                                 Image icon,
                                 Shape s) {
    int x = r.x+colRect.x+1;
    int y = r.y+colRect.y;
    g.setClip(s);
    g.clipRect(x, y, colRect.width, colRect.height);
    // Slots are counted leftwards from the column's right edge, minus ICON_SHIFT. In a 200-pixel
    // column, slot 0 starts 176 pixels in and slot 1 starts 164 pixels in, both counted after the
    // 1-pixel inset.
    x += (colRect.width-ICON_SHIFT)-((ICON_WIDTH)*(iconNum + 1));
    g.drawImage(icon,
                x + ICON_WIDTH/2 - icon.getWidth(null)/2, //drawing in center
                y + colRect.height/2 - icon.getHeight(null)/2,
                null, null);
    g.setClip(s);
  }

  /**
   * By default use a monospaced for a right aligned field.
   */
  protected void paintField(Graphics g, RegisterInfo info,
                            Rectangle r, Rectangle colRect,
                            String str, int pos, Shape s) {
    // Right-aligned text uses the monospaced font so the digits of amounts line up; other
    // alignments use the list font.
    paintField(g, info, r, colRect, str, pos, s, pos==TxnRegisterType.ALIGN_RIGHT);
  }
  
  protected void paintField(Graphics g, RegisterInfo info,
                            Rectangle r, Rectangle colRect,
                            String str, int pos, Shape s, boolean monoSpaceFont) {
    // Null text draws nothing and leaves the clip untouched.
    if(str == null) {
      return;
    }
    g.setClip(s);
    g.clipRect(r.x+colRect.x, r.y+colRect.y, colRect.width, colRect.height);
    // The metrics must match the chosen font, or the right and center offsets would be measured
    // with the wrong widths.
    FontMetrics fm = monoSpaceFont ? info.monoFontMetrics : info.fontMetrics;
    g.setFont(monoSpaceFont ? info.monoFont : info.listFont);
    switch(pos) {
      case ALIGN_RIGHT:
        // The text's right edge sits COLUMN_LEFT_MARGIN inside the cell. With the cell at x 100,
        // width 80 and text width 40, drawing starts at 100 + 80 - 40 - 11 = 129. The baseline is
        // info.baseLine plus one pixel above the cell bottom.
        g.drawString(str, r.x+colRect.x+colRect.width-fm.stringWidth(str)-COLUMN_LEFT_MARGIN, r.y+colRect.y+colRect.height-info.baseLine-1);
        break;
      case ALIGN_CENTER:
        g.drawString(str, r.x+colRect.x+(int)(colRect.width/2.0-fm.stringWidth(str)/2.0), r.y+colRect.y+colRect.height-info.baseLine-1);
        break;
      default:
        g.drawString(str, r.x+colRect.x+COLUMN_LEFT_MARGIN, r.y+colRect.y+colRect.height-info.baseLine-1);
        break;
    }
    g.setClip(s);
  }

  // ==============================================================
  // Static methods
  // ==============================================================

  /** Retrieve the register type for an account */
  public static TxnRegisterType getRegisterTypeForAccount(PelnoviaGUI mdGUI, Account account) {
    // Investment and security accounts get their own register types. Every other listed type
    // shares the base type, and an account type not listed returns null.
    TxnRegisterType type;
    switch(account.getAccountType()) {
      case BANK:
        type = new TxnRegisterType(mdGUI);
        break;
      case CREDIT_CARD:
        type = new TxnRegisterType(mdGUI);
        break;
      case INCOME:
      case EXPENSE:
        type = new TxnRegisterType(mdGUI);
        break;
      case INVESTMENT:
        type = new InvestRegisterType(mdGUI);
        break;
      case SECURITY:
        type = new SecurityRegisterType(mdGUI);
        break;
      case ASSET:
        type = new TxnRegisterType(mdGUI);
        break;
      case LIABILITY:
        type = new TxnRegisterType(mdGUI);
        break;
      default:
        type = null;
    }
    return type;
  }

  public TxnRegisterType(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    // Colors and images must be set before preferencesUpdated, which tints icons with them.
    this.colors = mdGUI.getColors();
    this.images = mdGUI.getImages();
    
    rowIDs = new String[2][];
    // First row in full-layout order: date, check number, description, account, cleared status,
    // decrease, increase, balance. The decrease and increase keys here are always overridden by
    // decreaseKey and increaseKey in getColumnKey.
    rowIDs[0] = new String[] {"table_column_date", "table_column_checknum", "table_column_description", "category", "table_column_clearedchar", "table_column_decrease", "table_column_increase", "table_column_balance"};
    // Second row. The null slots under check number, status and balance mean nothing is labeled
    // there.
    rowIDs[1] = new String[] {"table_column_taxdate", null, "table_column_memo", "table_column_tags", null, "table_column_rate", "foreign_amt", null};
    
    // Called last because it needs rowIDs, colors and the GUI all in place.
    preferencesUpdated();
  }
}
