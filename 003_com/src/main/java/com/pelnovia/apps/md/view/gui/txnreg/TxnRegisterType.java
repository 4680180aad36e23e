/*
 * Lays out and paints a transaction register in which each transaction takes two rows, and
 * supplies its column keys, labels, widths, sort mappings and inline editors. The constructor
 * fills rowIDs and loads the icons, then calls preferencesUpdated, which turns rowIDs into
 * localized rowNames through getColumnKey; rowIDs must therefore exist before that call. renderTxn
 * paints the cell background, calls paintTransaction for the field text, then paints the
 * foreground, and every field goes through paintField, which clips to that field's rectangle. When
 * suppressDateColumn is set, the width, sort and key methods add one to the view column index
 * before using it. getRegisterTypeForAccount chooses this class or a subclass for an account.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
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
import java.util.Arrays;
import java.util.List;

/**
 * Class that determines how the actual rows and columns in the register are
 * rendered, and what editor objects are used for the register footer.
 */
public class TxnRegisterType {
  
  private static Color        lineColor               = new Color(0xD9D9D9);
  /**
   * Public and mutable static, so replacing it changes the highlight border for every instance;
   * renderTxn uses it for both the square and the rounded highlight borders.
   */
  public static Stroke        highlightBorderStroke   = new BasicStroke(2.0f);
  /**
   * paintField handles only ALIGN_RIGHT and ALIGN_CENTER itself; any other value, ALIGN_LEFT or
   * the literal 1 passed by some callers included, is drawn left-aligned.
   */
  public static final byte    ALIGN_RIGHT             = 0x00;
  public static final byte    ALIGN_LEFT              = 0x01;
  public static final byte    ALIGN_CENTER            = 0x02;
  /**
   * Row 0 holds the top-line keys and row 1 the second-line keys, indexed by model column; a null
   * entry gets no label. Row 0 entries 5 and 6 are never read, because getColumnKey returns
   * decreaseKey and increaseKey for those cells.
   */
  public String[][]           rowIDs                  = null;

  /**
   * Each icon has a plain and a selected variant; paintIcons chooses between them with
   * txnw.isSelected.
   */
  protected Image             onlineTxnIcon            = null;
  protected Image             newTxnIcon                = null;
  protected Image             onlineTxnIconSelected   = null;
  protected Image             newTxnIconSelected       = null;
  protected Image             addressIcon             = null;
  protected Image             addressIconSelected     = null;  
  protected Image             splitTxnIcon            = null;
  protected Image             splitTxnIconSelected    = null;
  protected Image             attachmentIcon          = null;
  protected Image             attachmentIconSelected  = null;
  
  /**
   * Width in pixels of one icon slot. paintIcons and paintIcon use it to step the icons leftward
   * from the right edge of the description column.
   */
  private static final int    ICON_SHIFT              = 12;
  private String[][]          rowLabels               = null;
  /**
   * Reassigned from the GUI every time preferencesUpdated runs.
   */
  protected MDColors          colors                  = null;
  
  /**
   * Set only in the constructor, so preferencesUpdated does not pick up a later change to the date
   * format.
   */
  private CustomDateFormat dateFmt;

  private boolean showFullAcctPath = false;
  private String splitLabel1 = "";
  private String splitLabel2 = "";
  /**
   * Passed to every amount formatter; preferencesUpdated derives groupingChar from it.
   */
  protected char dec = '.';
  protected char groupingChar = ',';    

  PelnoviaGUI mdGUI;
  MDImages images;
  /**
   * Localized labels indexed by view column. preferencesUpdated rebuilds them in a local array and
   * installs them with one assignment, so getColumnLabel never sees a half-built array.
   */
  private String[][] rowNames;
  private boolean affectsGlobalTxns = true;
  /**
   * When true, getNumColumns reports one fewer column, which removes the highest model column.
   */
  private boolean singleTxnMode = false;
  /**
   * When true, the view columns start at model column 1, so each view index is raised by one
   * before it is mapped.
   */
  private boolean suppressDateColumn = false;  
  private boolean schedulingMode = false;
  private boolean useFromAccount = false;

  // these can be updated under synchronized access
  protected String decreaseKey = "table_column_decrease";
  protected String increaseKey = "table_column_increase";

  /**
   * Both editors are created lazily by getTxnEditor and reused from then on. Each stays bound to
   * the account of the transaction that caused its creation.
   */
  private RegSplitTxnEditor splitTxnEditor;
  private RegParentTxnEditor parentTxnEditor;

  private String colPrefID = "none";

  /**
   * Order matters here: preferencesUpdated, called last, reads rowIDs through getNumColumns and
   * getColumnKey, so rowIDs must be filled in first.
   */
  public TxnRegisterType(PelnoviaGUI mg) {
    mdGUI   = mg;
    images  = mg.getImages();
    // set the date format based on preferences
    dateFmt = mg.getPreferences().getShortDateFormatter();

    // Row 0 has eight entries, so getNumColumns can only return 8, 7 or 6.
    rowIDs = new String[2][];
    rowIDs[0] = new String[]{
      "table_column_date",
      "table_column_checknum", 
      "table_column_description",      
      "category",
      "table_column_clearedchar",
      "table_column_decrease",
      "table_column_increase",      
      "table_column_balance", 
    };
    rowIDs[1] = new String[]{
      "table_column_taxdate",
      null,
      "table_column_memo",
      "table_column_tags",
      null,

      "table_column_rate",
      "foreign_amt",
      null,
    };
    // The plain and selected variants load the same resource tinted with different colors. They
    // use the colors current at construction and are not reloaded when preferences change.
    MDColors colors = mg.getColors();
    onlineTxnIcon           = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerUnconfirmedIconFG);
    onlineTxnIconSelected   = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", colors.registerSelectedFG);
    newTxnIcon              = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerUnconfirmedIconFG);
    newTxnIconSelected      = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", colors.registerSelectedFG);
    addressIcon             = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedBG);
    addressIconSelected     = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", colors.registerSelectedFG);    
    splitTxnIcon            = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedBG);
    splitTxnIconSelected    = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", colors.registerSelectedFG);
    attachmentIcon          = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedBG);
    attachmentIconSelected  = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", colors.registerSelectedFG);

    // Builds rowNames for the first time; getColumnLabel returns "?" until this has run.
    preferencesUpdated();
  }  

  public boolean getSingleTxnMode() {
    return singleTxnMode;
  }
  
  public void setSingleTxnMode(boolean singleTxnMode) {
    this.singleTxnMode = singleTxnMode;
  }

  public boolean isInSchedulingMode() {
    return this.schedulingMode;
  }
  
  public void setUseFromAccountName(boolean useFrom) {
    this.useFromAccount = useFrom;
  }

  public void setSchedulingMode(boolean schedulingMode) {
    this.schedulingMode = schedulingMode;
  }

  public boolean getSuppressDateColumn() {
    return this.suppressDateColumn;
  }

  public void setSuppressDateColumn(boolean suppressDateColumn) {
    this.suppressDateColumn = suppressDateColumn;
  }

  /**
   * Hook for subclasses; the base register needs no extra setup.
   */
  void configureRegister(TxnRegister txnReg) {
    // nothing, by default.
  }
  
  public boolean affectsGlobalTxns() { return this.affectsGlobalTxns; }
  public void setAffectsGlobalTxns(boolean affectsThem) {
    this.affectsGlobalTxns = affectsThem;
  }
  
  public boolean getAutoRecordTxns() { return false; }
  public boolean enableOnlineReconcilation() { return false; }
  public boolean restoreScrollPosition() { return true; }
  
  public boolean allowsBatchChanges(String batchChangeType) { 
    return true; 
  }

  public boolean canDoSingleLineMode() { return true; }
  
  /**
   * All the transactions are deleted through the undo manager of the first one's book, so they are
   * expected to share a book. A null or empty array does nothing.
   */
  public void deleteTxns(AbstractTxn[] txns) {
    if(txns!=null && txns.length>0) {
      txns[0].getBook().getUndoManager().deleteItems(Arrays.asList(txns));
    }
  }
  
  public boolean getHighlightsFutureTxns() {
    return true;
  }
  
  /**
   * Chooses the label keys for the amount columns by account type: BANK uses debit/credit keys,
   * CREDIT_CARD uses charge/payment keys, INCOME swaps the default pair, and any other type keeps
   * the defaults. setAmountColumnIDs then rebuilds the labels.
   */
  public void setColumnIDsForAcct(Account acct) {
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
        // for income we always invert the column headers
        decreaseColID = "table_column_increase";
        increaseColID = "table_column_decrease";
        break;
    }
    setAmountColumnIDs(decreaseColID, increaseColID);
  }
  
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private TxnModifier postEditModifier = null;
  public TxnModifier getPostEditModifier() {
    return postEditModifier;
  }
  public void setPostEditModifier(TxnModifier postEditModifier) {
    this.postEditModifier = postEditModifier;
  }
  
  /**
   * Setting the keys also rebuilds rowNames at once, under the same lock that getColumnLabel
   * takes, so headers show the new text straight away.
   */
  public synchronized void setAmountColumnIDs(String decreaseColID, String increaseColID) {
    this.decreaseKey = decreaseColID;
    this.increaseKey = increaseColID;
    preferencesUpdated();
  }
  
  /**
   * Both return the message keys, not localized text; use getColumnLabel for the displayed text.
   */
  public String getDecreaseColumnLabel() { return this.decreaseKey; }
  public String getIncreaseColumnLabel() { return this.increaseKey; }
  
  public boolean isEditable() { return true; }
  public boolean clickTogglesTxnStatus() { return false; }
  /**
   * Builds a blank parent transaction in the same book and account as lastTxn, with both dates set
   * to AccountDetailPanel.lastTxnDate and the current time as its timestamp. lastTxn must not be
   * null.
   */
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    return ParentTxn.makeParentTxn(lastTxn.getBook(), 
        AccountDetailPanel.lastTxnDate, AccountDetailPanel.lastTxnDate, System.currentTimeMillis(), "", 
        lastTxn.getAccount(), "", "", -1, (byte) 40
    );
  }
  
  /**
   * Sets the number of rowNames rows and the number of text lines paintTransaction draws when not
   * in one-line mode.
   */
  public int getRowsPerTxn() {
    return 2;
  }
  
  /**
   * Worked example: with both the date column suppressed and single-transaction mode on, the
   * result is 8 - 2 = 6. Together with the shift in getColumnKey, that covers model columns 1 to
   * 6, so the balance column drops out.
   */
  public int getNumColumns() {
    int offset = (getSuppressDateColumn() ? 1 : 0);
    if(getSingleTxnMode())
      offset++;
    return rowIDs[0].length - offset;
  }

  /**
   * Expects a view column and turns it into a model column first. For example, with the date
   * suppressed, view column 4 becomes 5 and returns decreaseKey. The amount-key override is
   * checked before the bounds checks and applies to row 0 only. Out-of-range cells give "?", and
   * null rowIDs entries come back as null.
   */
  public String getColumnKey(int row, int column) {
    if(suppressDateColumn)
      column++;
    if (row == 0 && column == 5)
      return decreaseKey;
    if (row == 0 && column == 6)
      return increaseKey;
  
    if (row < 0 || row >= rowIDs.length)
      return "?";
    if (column < 0 || column >= rowIDs[row].length)
      return "?";
  
    return rowIDs[row][column];
  }

  /**
   * No date-column shift is applied here, because rowNames is already indexed by view column. The
   * null check covers calls made before preferencesUpdated has built the array.
   */
  public synchronized String getColumnLabel(int row, int column) {
    if (this.rowNames == null) return "?"; // just in case
    
    if (row < 0 || row >= rowNames.length) return "?"; 
  
    if (column < 0 || column >= rowNames[row].length) return "?"; 
  
    return rowNames[row][column];
  }
  
  /**
   * A SplitTxn gets the split editor and every other transaction type gets the parent editor; a
   * null transaction gets no editor.
   */
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    if(txn == null) {
      return null;
    }
    if(txn instanceof SplitTxn) {
      if(splitTxnEditor==null) {
        splitTxnEditor = new RegSplitTxnEditor(mdGUI, txn.getAccount());
      }
      return splitTxnEditor;
    }
    if(parentTxnEditor==null) {
      parentTxnEditor = new RegParentTxnEditor(mdGUI, txn.getAccount());
    }
    return parentTxnEditor;
  }

  /**
   * Reloads colors, split labels, the account-path setting and the number characters, then
   * relabels every column. Subclasses that change columns should call it so that rowNames keeps
   * the right shape.
   */
  public void preferencesUpdated() {
    this.colors = mdGUI.getColors();
    UserPreferences prefs = mdGUI.getPreferences();
    splitLabel1 = mdGUI.getStr("split_label1");
    splitLabel2 = mdGUI.getStr("split_label2");
    showFullAcctPath = prefs.getBoolSetting("show_full_account_path", true);
    dec = prefs.getDecimalChar();
    // The grouping character is the other of the two, so '.' as decimal gives ',' and ',' as
    // decimal gives '.'.
    groupingChar = dec==',' ? '.' : ','; 

    // store the ID values so we can switch between field IDs and field labels
    String tmpNames[][] = new String[getRowsPerTxn()][];
    // Each cell is labelled from its key; a null key leaves the label null.
    for (int i=0; i<tmpNames.length; i++) {
      tmpNames[i] = new String[getNumColumns()];
      for (int j=0; j<tmpNames[i].length; j++) {
        String colID = getColumnKey(i, j);
        if(colID!=null) {
          tmpNames[i][j] = mdGUI.getStr(colID);
        }
      }
    }
    this.rowNames = tmpNames;
  }  
  
  public void storePreferences() {
    // subclasses override me to provide preference storage functionality
  }
  
  /**
   * Column is a view index and is raised to a model index when the date is suppressed. The status
   * column is fixed at 18, the date uses the date width, and the check-number, amount and balance
   * columns use the currency width; description, account and anything else fall back to 20.
   */
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) {
      col++;
    }
    switch (col) {
      case 0: 
        return info.dateWidth;
      case 1: 
        return info.currencyWidth;
      case 4: 
        return 18;
      case 5: 
        return info.currencyWidth;
      case 6: 
        return info.currencyWidth;
      case 7: 
        return info.currencyWidth;
    }
    return 20;
  }
  
  /**
   * Same view-to-model shift as above. The balance column, model 7, has no case of its own and
   * takes the fallback minimum of 20.
   */
  public int getColMinWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) {
      col++;
    }
    switch (col) {
      case 0: 
        return info.dateWidth;
      case 1: 
      case 5: 
      case 6: 
        return info.currencyWidth;
      case 4: 
        return 15;
    }
    return 20;
  }

  /**
   * Description (400) and account (200) have the widest preferred widths; balance and any unknown
   * column get 100.
   */
  public int getColPreferredWidth(RegisterInfo info, int col) {
    if(suppressDateColumn) {
      col++;
    }
    switch (col) {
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
    }
  return 100;
  }
  
  /**
   * Only the description and account columns absorb extra width, in a 2:1 ratio; every other
   * column keeps its width when the register is resized.
   */
  public float getColResizeWeight(int col) {
    if(suppressDateColumn) {
      col++;
    }
    switch(col) {
      case 2:
        return 2.0f;
      case 3:
        return 1.0f;
    }
    return 0.0f;
  }
  
    /**
     * Normalizes the order to its ascending form and then returns the view column to mark as
     * sorted. Any date order maps to column 0 and AMOUNT maps only to the decrease column, 5.
     * Orders with no column give -1 and are not shifted. Example: with the date suppressed,
     * DESCRIPTION maps to 2 and then to 1.
     */
    public int columnModelToView(TxnSortOrder col) {
        if (col == null) {
            return -1;
        }
        int viewCol = -1;
        col = col.getAscendingOrder();

        if (col.isDateOrder()) {
            viewCol = 0;
        }
        else
            switch (col) {
                case CHECKNUM_INT: viewCol = 1; break;
                case DESCRIPTION:       viewCol = 2; break;
                case ACCOUNT:           viewCol = 3; break;
                case STATUS_THEN_DATE:
                case STATUS_THEN_CKNUM: viewCol = 4; break;
                case AMOUNT: 			viewCol = 5; break;
            }

        if (suppressDateColumn && viewCol>=0)
            viewCol--;

        return viewCol;
    }
  
  /**
   * Reverse of columnModelToView: both amount columns give AMOUNT, and the status column gives
   * STATUS_THEN_DATE. The balance column or an out-of-range index gives null, meaning the column
   * cannot be sorted.
   */
  public TxnSortOrder columnViewToModel(int col) {
    if(suppressDateColumn) {
      col++;
    }
    switch (col) {
      case 0: return TxnSortOrder.defaultDateOrder();
      case 1: return TxnSortOrder.CHECKNUM_INT;
      case 2: return TxnSortOrder.DESCRIPTION;
      case 3: return TxnSortOrder.ACCOUNT;
      case 4: return TxnSortOrder.STATUS_THEN_DATE;
      case 5: return TxnSortOrder.AMOUNT;
      case 6: return TxnSortOrder.AMOUNT;
    }
    return null;
  }
  
  /**
   * Returns the requested direction unchanged except for column index 6, where it is inverted; for
   * example (6, true) gives false.
   */
  public synchronized boolean getColumnSortAscending(int column, boolean ascending) {
    return (column==6) ? !ascending : ascending;
  }
  
  protected boolean supportsHighlighting() { return true; } 
  
  /**
   * Shorthand that draws the highlight border and uses the HUD background color as the highlight
   * fill.
   */
  public final synchronized void renderTxn(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txn, 
          boolean printing, boolean highlightMode) {
    renderTxn(g, info, rect, txn, printing, highlightMode, true, colors.hudBG);
  }

  /**
   * Renders the specified transaction into the register cell.
   * @param g                the graphics context in which to render the cell.
   * @param info             Font and other display setting information
   * @param rect             Boundaries of the cell
   * @param txn              Data for the cell
   * @param printing         Whether this is being used for printing
   * @param highlightMode    Whether to render the cell in highlighted form
   * @param highlightBorders Whether to draw a border around a highlighted cell
   * @param highlightColor   Background color for a highlighted cell
   */
  public final synchronized void renderTxn(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txn, 
          boolean printing, boolean highlightMode, boolean highlightBorders, Color highlightColor) {    
    // Subclasses that return false from supportsHighlighting are always painted the normal way.
    if(highlightMode && !supportsHighlighting()) {
      highlightMode = false;
      highlightBorders = false;
    }
    
    g.setFont(info.listFont);
    // One-line mode paints a single row; numRows tells the decorator how many rows to cover.
    int numRows = (info.oneLineMode ? 1 : getRowsPerTxn());
    if(highlightMode) {
      g.setColor(highlightColor);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      if(highlightBorders) {
        if(g instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D)g;
          // The 2-pixel stroke is set only for the border and then put back, so the stroke of the
          // passed Graphics is left as it was.
          Stroke oldStroke = g2.getStroke();
          g2.setStroke(TxnRegisterType.highlightBorderStroke);
          g2.setColor(colors.hudBorderColor);
          g2.drawRect(rect.x, rect.y, rect.width, rect.height);
          g2.setStroke(oldStroke);
        }
        g.setColor(colors.hudFG);
      }
    } else {
      // Without highlighting, the decorator owns the background, for example the colors for
      // selected or special rows.
      txn.decorator.paintBackground(this, g, info, rect, numRows, txn);
    }
    info.checkColumns(rect.width);
    g.setColor(txn.decorator.getForegroundColor(txn));
    AwtUtil.enableAntiAliasing(g);
    // A wrapper without a transaction gets only the decorator's background and foreground, and no
    // text.
    if(txn.txn!=null) {
      paintTransaction(g, info, rect, txn, highlightMode);
    }
    // A highlighted cell with borders gets a rounded HUD-colored outline instead of the
    // decorator's foreground painting.
    if(highlightMode && highlightBorders) {      
      g.setColor(colors.hudBorderColor);
      if(g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setStroke(TxnRegisterType.highlightBorderStroke);
      }
      g.drawRoundRect(0, 0, rect.width, rect.height, 4, 4);
    } else {
      txn.decorator.paintForeground(this, g, info, rect, numRows, txn);
    }    
  }
  
  
  
  
  // =========================================================
  // Below are the methods that draw all the interior of the 
  // registers
  // =========================================================

  private static final String getTxnDescription(AbstractTxn txn) {
    // Compares the exact class, so only a plain SplitTxn shows its parent's description; any other
    // class shows its own.
    if (txn.getClass() == SplitTxn.class) {
      return txn.getParentTxn().getDescription();
    } else {
      return txn.getDescription();
    }
  }

  /**
   * For a split, the split's own description is used as the memo unless it matches the parent
   * description, in which case the parent memo is used in brackets. Example: split "Food" under
   * parent "Food" with parent memo "weekly" gives "[weekly]". A non-split shows its parent's memo.
   */
  private static final String getTxnMemo(AbstractTxn txn) {
    String memo = "";
    if (txn.getClass() == SplitTxn.class) {
      memo = txn.getDescription();
      if (memo.equals(TxnRegisterType.getTxnDescription(txn))) {
        memo = "";
      }
      if (memo.length() <= 0) {
        memo = txn.getParentTxn().getMemo();
        if (memo.length() > 0) {
          memo = "[" + memo + "]";
        }
      }
    } else {
      memo = txn.getParentTxn().getMemo();
    }
    return memo;
  }

  /**
   * Paints a transaction into the specified rectangle using the specified graphics object.  This method assumes
   * that font and rendering hints have already been set.
   * @param g             Graphics context into which to paint
   * @param info          Font and related display information
   * @param rect          Bounds of the entire transaction
   * @param txnw          Transaction info and relevant status info
   * @param highlightMode Whether to highlight certain fields, e.g. selections
   */
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
    // Highlighting overrides the decorator's color with the HUD foreground for every field.
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    if(highlightMode) {
      fgColor = colors.hudFG;
    }
    AbstractTxn txn = txnw.txn;
    CurrencyType curr = txn.getAccount().getCurrencyType();

    // Every paint helper narrows the clip and then restores it to this shape, so no field can draw
    // into its neighbour.
    Shape c = g.getClip();

    String checkNum = txn.getCheckNumber();
    // With no check number of its own and exactly one counterpart, the counterpart's number is
    // shown in brackets, e.g. "[1042]".
    if (checkNum.length() == 0 && txn.getOtherTxnCount() == 1) {
      // here we grab info from the other txn if there are only two splits
      AbstractTxn otherTxn = txn.getOtherTxn(0);
      checkNum = otherTxn.getCheckNumber();
      if (checkNum.length() > 0) {
        checkNum = "[" + checkNum + "]";
      }
    }

    Rectangle rects[] = info.rowRectangles;
    // without row rectangles the cell isn't rendered
    if (rects==null) return;
    
    // Saved so that rect is handed back to the caller unchanged; it is restored on both return
    // paths below.
    int origHeight = rect.height;
    int origY = rect.y;

    // Each field row uses one register row height. rect is mutated in place and its height and y are
    // restored before every return.
    rect.height = info.rowHeight;

    int txnDate = txn.getDateInt();

    g.setColor(fgColor);
    // The rectangles are indexed by field: 0 date, 1 check number, 2 description, 3 account, 4
    // status, 5 decrease, 6 increase, 7 balance.
    paintDate(g, info, rect, rects[0], txnDate, c);
    paintField(g, info, rect, rects[1], checkNum, 1, c, false);

    // Icons are drawn first and the description is narrowed by their width so the text does not
    // run under them. With no icons, paintIcons still returns 12, so 12 pixels are kept free.
    int iconsWidth = paintIcons(g, info, rect, rects[2], txnw, c);
    Rectangle descRect = new Rectangle(rects[2]);
    descRect.width -= Math.max(0, iconsWidth);
    
    paintField(g, info, rect, descRect,
            TxnRegisterType.getTxnDescription(txn), 1, c);
    paintAcct(g, info, rect, rects[3], txn, c);
    paintStatus(g, info, rect, rects[4], txn.getClearedStatus(), c);
    // A zero or negative amount goes in the decrease column as a positive number (-2500 is shown
    // as 2500 in rects[5]); a positive amount goes in the increase column.
    long amount = txn.getValue();
    if (amount <= 0) {
      paintField(g, info, rect, rects[5], curr.formatSemiFancy(-amount, dec), TxnRegisterType.ALIGN_RIGHT, c);
    } else {
      paintField(g, info, rect, rects[6], curr.formatSemiFancy(amount, dec), TxnRegisterType.ALIGN_RIGHT, c);
    }
    // The balance is painted only when info supplies an eighth rectangle. Selected and highlighted
    // rows keep their current color instead of the sign color.
    if (rects.length > 7) {
      // color the balance by its sign unless the row is selected or highlighted
      if (!txnw.isSelected && !highlightMode)
        g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);
      paintField(g, info, rect, rects[7], curr.formatSemiFancy(txnw.balance, dec), TxnRegisterType.ALIGN_RIGHT, c);
      if(!txnw.isSelected && !highlightMode)
        g.setColor(fgColor);
    }

    // In one-line mode only the first row is painted, unless the cell is highlighted; rect and the
    // clip are restored before the early return.
    if (info.oneLineMode && !highlightMode) {
      rect.height = origHeight;
      rect.y = origY;
      g.setClip(c);
      return;
    }

    // Moves rect down one row height for the second line.
    rect.y += rect.height;
    if(!txnw.isSelected) {
      g.setColor(fgColor); // selected rows keep the current color
    }
    
    int taxDate = txn.getTaxDateInt();
    // The tax date is shown only when it differs from the transaction date.
    if (taxDate != txnDate) {
      paintDate(g, info, rect, rects[0], taxDate, c);
    }
    
    paintField(g, info, rect, rects[2], TxnRegisterType.getTxnMemo(txn), 1, c);
    paintTags(g, info, rect, rects[3], txn, c);
    
    // The exchange rate and the other side's amount are shown only for a transaction with exactly
    // one counterpart.
    if (txn.getOtherTxnCount() == 1) {
      AbstractTxn otherTxn = txn.getOtherTxn(0);
      boolean isSplit = (otherTxn instanceof SplitTxn);

      // determine if the txn uses foreign currency
      double rate=1;            
      
      // When the counterpart is a split, its stored rate is turned into a user-facing rate from
      // this account's currency to the counterpart's.
      if (isSplit) {
        SplitTxn otherSplit = (SplitTxn)otherTxn;
        rate = CurrencyUtil.getUserRate(curr, otherTxn.getAccount().getCurrencyType() ,
                Util.safeRate(otherSplit.getRate()));
      }
      else {
        SplitTxn otherSplit = (SplitTxn)txn;
        rate = 1/(Util.safeRate(CurrencyUtil.getUserRate(otherTxn.getAccount().getCurrencyType(),curr,
                otherSplit.getRate())));
      }
      // Exact comparison: only when the rate is exactly 1.0 are the rate and the foreign amount
      // left out.
      if (rate != 1.0D) {
        paintField(g, info, rect, rects[5], StringUtils.formatShortRate(rate, dec), TxnRegisterType.ALIGN_LEFT, c, false);
        paintField(g, info, rect, rects[6], otherTxn.getAccount().getCurrencyType().formatSemiFancy(Math.abs(otherTxn.getValue()), dec), TxnRegisterType.ALIGN_RIGHT, c, false);
      }
    }

    // Highlight mode also adds rows below the transaction with split lines and original download
    // text.
    if(highlightMode) {
      // move below the last row of the transaction
      rect.y += info.rowHeight * (getRowsPerTxn()-1);
      
      // now we render the additional information in the right pane
      ParentTxn ptxn = txn.getParentTxn();
      int splitCount = txn.getOtherTxnCount();
      int extraHeight = 0;
  
      String olPayee = txn.getParameter("ol.orig-payee", null);
      if (StringUtils.isBlank(olPayee)) {
        olPayee = null;
      }
      String olMemo = txn.getParameter("ol.orig-memo", null);
      if (StringUtils.isBlank(olMemo)) {
        olMemo = null;
      }
      // Example: an original payee, no original memo and three splits give 1 + 0 + 3 = 4 extra
      // rows. Splits are counted only when there are more than one.
      int extraRows = (olPayee != null ? 1 : 0) + (olMemo != null ? 1 : 0) + (splitCount > 1 ? splitCount : 0);
      if (extraRows > 0) {
        Graphics2D g2 = null;
        if (g instanceof Graphics2D) {
          g2 = (Graphics2D) g;
        }
  
        // draw a background for the information pane
        g.setColor(colors.hudBG);
        // The pane starts 2 pixels left of the description column and stops before the last
        // column, widened by 4 pixels to cover both edges.
        int splitIndent = info.rowRectangles[2].x; 
        g.fillRect(rect.x + splitIndent - 2, rect.y,
                rect.width - splitIndent - info.rowRectangles[info.rowRectangles.length-1].width    + 4, extraRows * info.rowHeight);
  
        // draw the splits
        if (txn == ptxn && splitCount > 1) {
          for (int i = 0; i < splitCount; i++) {
            SplitTxn split = ptxn.getSplit(i);
            g.setColor(colors.hudFG);
  
            paintField(g, info, rect, rects[2], split
                    .getDescription(), TxnRegisterType.ALIGN_LEFT, c);
            paintAcct(g, info, rect, rects[3], split.getAccount(), c);
            paintStatus(g, info, rect, rects[4], split
                    .getClearedStatus(), c);
            // A negative split amount goes in the decrease column. Unlike the main row, a zero
            // split amount goes in the increase column.
            long samt = split.getParentAmount();
            if (samt < 0) {
              paintField(g, info, rect, rects[5],
                      curr.formatSemiFancy(-samt, dec),
                      TxnRegisterType.ALIGN_RIGHT, c);
            } else {
              paintField(g, info, rect, rects[6],
                      curr.formatSemiFancy(samt, dec),
                      TxnRegisterType.ALIGN_RIGHT, c);
            }
            rect.y += info.rowHeight;
          }
        }
  
        // Each original value is prefixed with its localized label and takes one row of the pane.
        if (olPayee != null) {
          olPayee = UiUtil.getLabelText(mdGUI, "original_payee") + olPayee;
          g.setColor(colors.hudFG);
          paintField(g, info, rect, rects[2], olPayee, TxnRegisterType.ALIGN_LEFT, c);
          rect.y += info.rowHeight;
        }
  
        if (olMemo != null) {
          olMemo = UiUtil.getLabelText(mdGUI, "original_memo") + olMemo;
          g.setColor(colors.hudFG);
          paintField(g, info, rect, rects[2], olMemo, TxnRegisterType.ALIGN_LEFT, c);
          rect.y += info.rowHeight;
        }
      }
      
      g.setClip(c);
    }

    // Hands rect back unchanged and restores the clip, as the one-line path also does.
    rect.height = origHeight;
    rect.y = origY;
    g.setClip(c);
  }

  /**
   * Draws at most one of the new or downloaded icons, then the split icon when the parent has more
   * than one split, then attachment and address icons. Returns the width to keep free: three icons
   * give 12*3 + 12 + 8 = 56 pixels.
   */
  protected final int paintIcons(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, TxnWrapper txnw, Shape c) {
    int iconNum = 0;
    if (txnw.txn.isNew()) {
      paintIcon(g, info, r, colRect, iconNum++, (txnw.isSelected?newTxnIconSelected:newTxnIcon), c);
    } else if (txnw.txn.wasDownloaded()) {
      paintIcon(g, info, r, colRect, iconNum++, (txnw.isSelected?onlineTxnIconSelected:onlineTxnIcon), c);
    }
    if (txnw.txn instanceof SplitTxn) {
      if (txnw.txn.getParentTxn().getSplitCount() > 1) {
        paintIcon(g, info, r, colRect, iconNum++, (txnw.isSelected?splitTxnIconSelected:splitTxnIcon), c);
      }
    }
    
    if (txnw.txn.hasAttachments()) {
      paintIcon(g, info, r, colRect, iconNum++, (txnw.isSelected?attachmentIconSelected:attachmentIcon), c);
    }
    if(txnw.txn.getAddress()!=null) {
      paintIcon(g, info, r, colRect, iconNum++, (txnw.isSelected?addressIconSelected:addressIcon), c);
    }
    return ICON_SHIFT * iconNum + ICON_SHIFT + (iconNum > 0 ? 8 : 0);
  }

  /**
   * Dates are centered and drawn in the proportional list font, not the monospaced one.
   */
  protected final void paintDate(Graphics g, RegisterInfo info, Rectangle r,
                           Rectangle colRect, int dt, Shape c) {
    paintField(g, info, r, colRect, dateFmt.format(dt), TxnRegisterType.ALIGN_CENTER, c, false);
  }
  
  /**
   * Draws only for a transaction with exactly one counterpart. The counterpart's keywords are
   * preferred; when it has none, this transaction's own keywords are shown inside brackets. Null
   * tags are skipped, and nothing is drawn if no tag remains.
   */
  protected final void paintTags(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, Txn thisTxn, Shape c) {
    int otherTxnCount = thisTxn.getOtherTxnCount();
    if(otherTxnCount != 1)
      return;

    AbstractTxn otherTxn = thisTxn.getOtherTxn(0);
    List<String> tags = otherTxn.getKeywords();
    boolean tagsFromOtherSide = false;
    if(tags==null || tags.size()<=0) {
      tags = thisTxn.getKeywords();
      tagsFromOtherSide = true;
    }
    StringBuffer sb = null;
    for(String tag : tags) {
      if(tag==null) continue;
      if(sb==null) {
        sb = (tagsFromOtherSide ? new StringBuffer("[") : new StringBuffer());
      } else {
        sb.append(",");
      }
      sb.append(tag);
    }
    if(sb!=null) {
      if(tagsFromOtherSide) {
        sb.append("]");
      }
      paintField(g, info, r, colRect, sb.toString(), TxnRegisterType.ALIGN_LEFT, c);
    }
  }

  /**
   * No counterpart shows an empty string. One counterpart shows that account, or this
   * transaction's own account when useFromAccount is set. More than one shows the split label
   * around the count, e.g. splitLabel1 + 3 + splitLabel2.
   */
  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, AbstractTxn txn, Shape c) {
    String acctStr = null;
    int otherTxnCount = txn.getOtherTxnCount();

    switch (otherTxnCount) {
      case 0:
        acctStr = "";
        break;
      case 1:
        Account account = null;
        if(this.useFromAccount) {
          account = txn.getAccount();
        } else {
          account = txn.getOtherTxn(0).getAccount();
        }
        if(showFullAcctPath) {
          acctStr = account.getFullAccountName();
        } else {
          acctStr = account.getAccountName();
        }
        break;
      default:
        acctStr = splitLabel1 + otherTxnCount + splitLabel2;
        break;
    }
    paintField(g, info, r, colRect, acctStr, TxnRegisterType.ALIGN_LEFT, c);
  }
  
  /**
   * Used for split lines; a null account draws nothing.
   */
  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, Account acct, Shape c) {
    if(acct==null) {
      return;
    }
    String acctStr = (showFullAcctPath ? acct.getFullAccountName() : acct.getAccountName());
    paintField(g, info, r, colRect, acctStr, TxnRegisterType.ALIGN_LEFT, c);
  }

  /**
   * Centers the status image in its column. Clipping keeps an image larger than the column inside
   * it.
   */
  protected final void paintStatus(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, AbstractTxn.ClearedStatus status, Shape c) {
    int x = r.x + colRect.x;
    int y = r.y + colRect.y;
    g.setClip(c);
    g.clipRect(x, y, colRect.width, colRect.height);
    Image img = images.getStatusImage(status);
    g
        .drawImage(img, x + colRect.width / 2 - img.getWidth(null) / 2, y
            + colRect.height / 2 - img.getHeight(null) / 2, null, null);
    g.setClip(c);
  }

  /**
   * Slots count leftward from the right edge, one ICON_SHIFT wide each, after a first ICON_SHIFT
   * gap: icon 0 sits 24 pixels left of the right edge and icon 1 sits 36. The image is centered
   * horizontally in its slot and vertically in the row.
   */
  protected final void paintIcon(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, int iconNum, Image icon, Shape c) {
    int x = r.x + colRect.x + 1;
    int y = r.y + colRect.y + 1;
    g.setClip(c);
    g.clipRect(x, y, colRect.width, colRect.height);
      
    x += colRect.width - ICON_SHIFT - ICON_SHIFT*(iconNum+1);
    g.drawImage(icon, x + ICON_SHIFT/2 - icon.getWidth(null)/2, y + colRect.height / 2 - icon.getHeight(null) / 2, null, null);
    
    g.setClip(c);
  }

  /**
   * Right-aligned text, which here is the amounts, uses the monospaced font so the digits line up.
   */
  protected void paintField(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, String str, int align, Shape c) {
    paintField(g, info, r, colRect, str, align, c, (align == TxnRegisterType.ALIGN_RIGHT));
  }

  /**
   * A null string draws nothing. Text is clipped to the field rectangle, and the right and left
   * alignments keep an 11-pixel inset from the edge. The baseline sits info.baseLine plus 1 pixel
   * above the field's bottom edge.
   */
  protected void paintField(Graphics g, RegisterInfo info, Rectangle r, Rectangle colRect, String str, int align, Shape c, boolean monoSpaceFont) {
    if(str==null) {
      return;
    }
    g.setClip(c);
    g.clipRect(r.x + colRect.x, r.y + colRect.y, colRect.width, colRect.height);
  
    FontMetrics fm = (monoSpaceFont ? info.monoFontMetrics : info.fontMetrics);
    g.setFont(monoSpaceFont ? info.monoFont : info.listFont);
    switch (align) {
      case ALIGN_RIGHT:
        g.drawString(str, r.x + colRect.x + colRect.width - fm.stringWidth(str) - 11, r.y + colRect.y + colRect.height
            - info.baseLine - 1);
        break;
      case ALIGN_CENTER:
        g.drawString(str, r.x + colRect.x
            + (int) (colRect.width / 2.0 - fm.stringWidth(str) / 2.0), r.y
            + colRect.y + colRect.height - info.baseLine - 1);
        break;
      default:
        g.drawString(str, r.x + colRect.x + 11, r.y + colRect.y + colRect.height
            - info.baseLine - 1);
    }
    g.setClip(c);
  }
  
  
  // ===============================================================
  // Static methods for retrieving the
  // register type that should be given to a register
  // for a particular account
  // ===============================================================
  
  
  // most account types will default to using just a plain register type
  public static TxnRegisterType getRegisterTypeForAccount(PelnoviaGUI mdGUI, Account account) {
    // Six plain account types share the base register, investment and security accounts get
    // subclasses, and any other type returns null, which callers must handle.
    switch(account.getAccountType()) {
      case BANK: 
      case CREDIT_CARD: 
      case INCOME: 
      case ASSET: 
      case LIABILITY: 
      case EXPENSE: 
        return new TxnRegisterType(mdGUI);
      case INVESTMENT: 
        return new InvestRegisterType(mdGUI);
      case SECURITY:
        return new SecurityRegisterType(mdGUI);
    }
    return null;
  }
}
