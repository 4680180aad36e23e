package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.util.List;
import java.util.Map;

/*
 * Generic Register class. This class returns the register headers and renders
 * the register display from a given set of data.<P>
 * In rendering the register screen, the register displays a row of headers
 * (column identifiers) and a set of rows. Each row contains details about
 * an account transaction including:<BR>
 * <UL>
 * <LI>A short description<LI> The check number, if any<LI> the date<LI> the details
 * of the transaction (the payee, etc).
 * <LI> the check status<LI> the original transaction amount (either a withdrawal or deposit)
 * <LI> the running balance as of that transaction<LI> the colors 
 * for displaying positive vs negative balances
 * </UL>
 */

public class TxnRegisterType  {
  private static Color lineColor;
  
  static {
    lineColor = new Color(0xD9D9D9);
  }
  
  /** Default stroke for use with transaction highlighting/selection */
  public static Stroke highlightBorderStroke = new BasicStroke(2.0f);

  public static final byte ALIGN_RIGHT = 0;
  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_CENTER = 2;
  
  public String[][] rowIDs = null;
  
  protected Image 
    onlineTxnIcon = null,
    newTxnIcon = null,
    onlineTxnIconSelected = null,
    newTxnIconSelected = null,
    addressIcon = null,
    addressIconSelected = null,
    splitTxnIcon = null,
    splitTxnIconSelected = null,
    attachmentIcon = null,
    attachmentIconSelected = null;
  
  /**
   * Width in pixels of one icon slot in the description column.
   */
  private static final int ICON_SHIFT = 12;
  
  private String[][] rowLabels = null;
  
  protected MDColors colors = null;
  private CustomDateFormat dateFmt;
  private boolean
    showFullAcctPath = false;
  private String
    splitLabel1 = "",               // label 1/2 to the "Split|3 Accounts" string
    splitLabel2 = "";               // value is determined in the preferencesUpdated() method.

  // default to US format (in case we fail to get a value from the app)
  protected char
    dec = '.', 
    com_2 = ',';
  
  PelnoviaGUI mdGUI;
  MDImages images;
  private String[][] rowNames;
  
  // check if we affect global txn dispatch?
  private boolean affectsGlobalTxns = true;
  private boolean singleTxnMode = false;
  private boolean suppressDateColumn = false;
  
  private boolean schedulingMode = false;
  private boolean useFromAccount = false;
  
  /** The key used to generate the string label */
  protected String decreaseKey = "table_column_decrease";
  /** The key used to generate the string label */
  protected String increaseKey = "table_column_increase";
  
  private RegSplitTxnEditor splitTxnEditor;
  private RegParentTxnEditor parentTxnEditor;
  
  private String colPrefID = "none";
    
  /** Creates new register with default columns */
  public TxnRegisterType(PelnoviaGUI gui) {
    this.mdGUI = gui;
    images = gui.getImages();
    
    dateFmt = gui.getPreferences().getShortDateFormatter();

    rowIDs = new String[2][];
    rowIDs[0] = new String[] {
      "table_column_date",
      "table_column_checknum",
      "table_column_description",
      "category",
      "table_column_clearedchar",
      "table_column_decrease",
      "table_column_increase",
      "table_column_balance",
      };
    // A null entry means that column has no second-row field, and no label is looked up for it.
    rowIDs[1] = new String[] {
      "table_column_taxdate", null, "table_column_memo", "table_column_tags", null, "table_column_rate", "foreign_amt", null,
      };

    // trigger the loads of icons
    onlineTxnIcon = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png");
    onlineTxnIconSelected = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png", Color.white);
    newTxnIcon = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png");
    newTxnIconSelected = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png", Color.white);
    addressIcon = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png");
    addressIconSelected = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png", Color.white);
    splitTxnIcon = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png");
    splitTxnIconSelected = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png", Color.white);
    attachmentIcon = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");
    attachmentIconSelected = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png", Color.white);

    preferencesUpdated();
  }
  
  /** Returns whether this register is in single txn mode */
  public boolean getSingleTxnMode() {
    return singleTxnMode;
  }
  
  /** Sets whether this register is in single txn mode */
  public void setSingleTxnMode(boolean mode) { 
    singleTxnMode = mode;
  }
  
  /** Returns whether this register is in scheduling mode */
  public boolean isInSchedulingMode() { 
    return schedulingMode;
  }
  
  /** Called to have the register column show the name of the "from" account instead of the "other" account */
  public void setUseFromAccountName(boolean useFrom) {
    this.useFromAccount = useFrom;
  }
  
  /** Sets whether this register is in scheduling mode */
  public void setSchedulingMode(boolean mode) { 
    this.schedulingMode = mode;
  }
  
  /** 
   * Returns whether the date column is suppressed
   */
  public boolean getSuppressDateColumn() {
    return suppressDateColumn;
  }
  
  /** 
   * Sets whether we are in suppress date column mode
   */
  public void setSuppressDateColumn(boolean mode) { 
    suppressDateColumn = mode;
  }

  /** 
   * Give this register a chance to configure itself ahead of use 
   */
  void configureRegister(TxnRegister txnReg) {
  }
  
  /** 
   * Returns true if this register is valid for affecting all other open
   * instances of this account
   */
  public boolean affectsGlobalTxns() {
    return affectsGlobalTxns;
  }
  
  /** 
   * Set whether this register is valid for affecting all other open
   * instances of this account
   */
  public void setAffectsGlobalTxns(boolean affectsThem) {
    affectsGlobalTxns = affectsThem;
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

  public boolean allowsBatchChanges(String viewID) {
    return true;
  }

  public boolean canDoSingleLineMode() {
    return true;
  }

  public void deleteTxns(AbstractTxn[] txns) {
    mdGUI.getUndoManager().deleteItems(txns);
  }

  /**
   * Whether this register support highlighting future txns
   */
  public boolean getHighlightsFutureTxns() {
    return true;
  }

  /** Configures the column headings based on the account type */
  public void setColumnIDsForAcct(Account account) {
    String ddKey = "table_column_decrease";
    String siKey = "table_column_increase";
    switch (account.getAccountType()) {
    case BANK:
      ddKey = "txn_debit";
      siKey = "txn_credit";
      break;
    case CREDIT_CARD:
      ddKey = "table_column_cc_charge";
      siKey = "table_column_cc_pmt";
      break;
    // Income accounts swap the keys, so the increase label heads the decrease column.
    case INCOME:
      ddKey = "table_column_increase";
      siKey = "table_column_decrease";
      break;
    default:
      break;
    }
    setAmountColumnIDs(ddKey, siKey);
  }
  
  /** 
   * Sets the IDs of the two amount columns in this register
   * @param decreaseColID the column ID for the amount to render in the decrease column
   * @param increaseColID the column ID for the amount to render in the increase column
   */
  public synchronized void setAmountColumnIDs(String decreaseColID, String increaseColID) {
    decreaseKey = decreaseColID;
    increaseKey = increaseColID;
    // Labels are rebuilt at once so the new amount keys show up in the headers.
    preferencesUpdated();
  }
  
  /** 
   * Returns a key to get the label for the "decrease" column.
   * This key includes the ID for the column, which will allow the 
   * particular type of deduction to be called out
   */
  public String getDecreaseColumnLabel() { return decreaseKey; }
  
  /** 
   * Returns a key to get the label for the "increase" column.
   * This key includes the ID for the column, which will allow the 
   * particular type of increase to be called out
   */
  public String getIncreaseColumnLabel() { return increaseKey; }

  public boolean isEditable() {
    return true;
  }

  public boolean clickTogglesTxnStatus() {
    return false;
  }
  
  /**
   * The new transaction takes the last used register date as both its date and its tax date.
   */
  public AbstractTxn getAutomaticNewTxn(AbstractTxn txn) {
    return ParentTxn.makeParentTxn(txn.getBook(), 
                                   AccountDetailPanel.lastTxnDate,
                                   AccountDetailPanel.lastTxnDate,
                                   System.currentTimeMillis(),
                                   "",
                                   txn.getAccount(),
                                   "",
                                   "",
                                   -1L, 
                                   (byte) 40);
  }
  

  public int getRowsPerTxn() {
    return 2;
  }

  public int getNumColumns() {
    // The base is the 8 column IDs, minus one for a suppressed date and one more in single txn
    // mode. With both set, this gives 6.
    int adj = getSuppressDateColumn() ? 1 : 0;
    if (this.getSingleTxnMode()) adj += 1;
    return rowIDs[0].length - adj;
  }
  
  public String getColumnKey(int row, int col) {
    // With the date suppressed, view column 0 maps to the check number column. The same shift is
    // used by every width and weight method below.
    col = suppressDateColumn ? col+1 : col;
    // Row 0 columns 5 and 6 take the account-specific amount keys instead of the rowIDs entries;
    // row 1 keeps rate and foreign amount.
    if ((row == 0) && (col == 5)) { 
      return decreaseKey;
    }
    if ((row == 0) && (col == 6)) { 
      return increaseKey;
    }
    if ((row >= 0) && (row < rowIDs.length)) {
      if ((col >= 0) && (col < rowIDs[row].length)) {
        return rowIDs[row][col];
      } else {
        return "?";
      }
    } else {
      return "?";
    }
  }
  
  public synchronized String getColumnLabel(int row, int col) {
    if (rowNames == null) return "?";
    if ((row >= 0) && (row < rowNames.length)) {
      if ((col >= 0) && (col < rowNames[row].length)) {
        return rowNames[row][col];
      } else {
        return "?";
      }
    } else {
      return "?";
    }
  }
  /** 
   * Returns a txn editor that is appropriate for the specified txn,
   * creating it on first use.
   */
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    // One editor is cached per kind, built with the account of the first transaction that needed
    // it. Later calls reuse it whatever their account.
    if (txn == null) {
      return null;
    }
    if (txn instanceof SplitTxn) {
      if (splitTxnEditor == null) {
        splitTxnEditor = new RegSplitTxnEditor(mdGUI, txn.getAccount());
      }
      return splitTxnEditor;
    } else {
      if (parentTxnEditor == null) {
        parentTxnEditor = new RegParentTxnEditor(mdGUI, txn.getAccount());
      }
      return parentTxnEditor;
    }
  }

  /**
   * Reloads colors, labels and number formatting settings from the preferences.
   */
  public void preferencesUpdated() {
    colors = mdGUI.getColors();
    UserPreferences prefs = mdGUI.getPreferences();
    this.splitLabel1 = mdGUI.getStr("split_label1");
    this.splitLabel2 = mdGUI.getStr("split_label2");
    this.showFullAcctPath = prefs.getBoolSetting("show_full_account_path", true);
    this.dec = prefs.getDecimalChar();
    // The grouping character is always the opposite of the decimal character.
    this.com_2 = dec == ',' ? '.' : ',';
    // rebuild the column labels
    String[][] tmpNames = new String[getRowsPerTxn()][];
    for (int i=0; i<tmpNames.length; i++) {
      tmpNames[i] = new String[getNumColumns()];
      for (int j=0; j<tmpNames[i].length; j++) {
        String colID = getColumnKey(i, j);
        if (colID != null) 
          tmpNames[i][j] = mdGUI.getStr(colID);
      }
    }
    this.rowNames = tmpNames;
  }

  public void storePreferences() {
  }

  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    col = suppressDateColumn ? col+1 : col;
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
    default:
      return 20;
    }
  }
  
  public int getColMinWidth(RegisterInfo info, int col) {
    col = suppressDateColumn ? col+1 : col;
    switch (col) {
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
  
  public int getColPreferredWidth(RegisterInfo info, int col) {
    col = suppressDateColumn ? col+1 : col;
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
    default:
      return 100;
    }
  }
  
  public float getColResizeWeight(int col) {
    col = suppressDateColumn ? col+1 : col;
    switch (col) {
    case 2:
      return 2.0f;
    case 3:
      return 1.0f;
    default:
      return 0.0f;
    }
  }
  
  /**
   * Returns the position in the view of the specified column number
   * of the UI table model
   */
  public int columnModelToView(int col) {
    int adj = -1;
    switch (col) {
      case 0:
        adj = 0;
        break;
      case 1:
        adj = 0;
        break;
      case 6:
        adj = 0;
        // date
        break;
      case 7:
        adj = 0;
        // date
        break;
      case 8:
        adj = 0;
        // date
        break;
      case 9:
        adj = 1;
        // check
        break;
      case 2:
        adj = 2;
        // description
        break;
      case 5:
        adj = 3;
        // category
        break;
      case 4:
        adj = 4;
        // toggle status
        break;
      case 12:
        adj = 4;
        // toggle status
        break;
      case 3:
        adj = 5;
        break;
    }
    // Unmapped model columns give -1. With the date suppressed, every position moves down by one,
    // so model 0 (date) becomes -1 and model 2 becomes 1.
    return (adj >= 0 && suppressDateColumn) ? adj-1 : adj;
  }
  
  /**
   * Returns the column number in the UI table model for the
   * specified view position
   */
  public int columnViewToModel(int col) {
    int adj = -1;
    // The view index is shifted up when the date is suppressed. Positions outside 0 to 6 give -1.
    col = suppressDateColumn ? col+1 : col;
    switch (col) {
    case 0:
      adj = 0;
      break;
    case 1:
      adj = 9;
      break;
    case 2:
      adj = 2;
      break;
    case 3:
      adj = 5;
      break;
    case 4:
      adj = 4;
      break;
    case 5:
      adj = 3;
      break;
    case 6:
      adj = 3;
      break;
    }
    return adj;
  }

  public synchronized boolean getColumnSortAscending(int sortColumn, boolean ascending) {
    // Sorting on column 6 runs in the reverse of the requested direction.
    return sortColumn == 6 ? !ascending : ascending;
  }

  protected boolean supportsHighlighting() {
    return true;
  }

  public final synchronized void renderTxn(Graphics g, RegisterInfo info, Rectangle bounds, TxnWrapper txnw, boolean showBalance, boolean selected) {
    // The default rendering uses the HUD background for selection and draws the border.
    renderTxn(g, info, bounds, txnw, showBalance, selected, true, colors.hudBGColor);
  }

  /**
   * Draws the contents of the given row for the specified entry
   */
  public final synchronized void renderTxn(Graphics g, RegisterInfo info, Rectangle bounds, TxnWrapper txnw, boolean paintBalances,
      boolean isSelected, boolean drawBorder, Color selectionColor) {
    // Without highlighting support, a selection is ignored entirely: no fill and no border.
    if (isSelected && !supportsHighlighting()) {
      isSelected = false;
      drawBorder = false;
    }
    g.setFont(info.listFont);
    int numRows = (info.oneLineMode ? 1 : getRowsPerTxn());
    // fill the highlight background
    if (isSelected) {
      g.setColor(selectionColor);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      if (drawBorder) {
        if (g instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D) g;
          Stroke oldStroke = g2.getStroke();
          g2.setStroke(highlightBorderStroke);
          g2.setColor(colors.hudBorderColor);
          // The previous stroke is restored so text and lines drawn afterwards are not 2 px wide.
          g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
          g2.setStroke(oldStroke);
        }
        g.setColor(colors.hudFGColor);
      }
    } else {
      // The decorator paints the background and foreground only for unselected rows; selected rows
      // use the HUD colours.
      txnw.decorator.paintBackground(this, g, info, bounds, numRows, txnw);
    }
    // Column rectangles are checked against the current width before any field is painted.
    info.checkColumns(bounds.width);
  
    Color fg = txnw.decorator.getForegroundColor(txnw);
    g.setColor(fg);
  
    // request anti-aliased text
    try {
      if (g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D) g;
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Desktop font hints are preferred, and plain text anti-aliasing is the fallback. If the
        // method is missing, the error is only logged and painting goes on without hints.
        Map<?,?> map = (Map<?,?>) tk.getDesktopProperty("awt.font.desktophints");
        if (map != null) {
          g2.addRenderingHints(map);
        } else {
          g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
      }
    } catch (java.lang.NoSuchMethodError err) {
      System.err.println("error invoking rendering hint: "+err);
    }
  
    // draw the details
    if (txnw.txn != null) {
      this.paintTransaction(g, info, bounds, txnw, isSelected);
    }
  
    if (isSelected && drawBorder) {
      // draw the border around the selected txn
      g.setColor(colors.hudBorderColor);
      if (g instanceof Graphics2D) {
        ((Graphics2D) g).setStroke(highlightBorderStroke);
      }
      g.drawRoundRect(0, 0, bounds.width, bounds.height, 4, 4);
    } else {
      txnw.decorator.paintForeground(this, g, info, bounds, numRows, txnw);
    }
  }

  private static final String getTxnDescription(AbstractTxn txn) {
    // This is an exact class test, so only SplitTxn itself counts, not subclasses.
    if (txn.getClass()==SplitTxn.class) {
      return txn.getParentTxn().getDescription();
    }
    return txn.getDescription();
  }
  
  private static final String getTxnMemo(AbstractTxn txn) {
    String memo = "";
    if (txn.getClass()==SplitTxn.class) {
      memo = txn.getDescription();
      // A split description equal to the parent's description counts as empty. The parent memo is
      // then shown in brackets instead.
      if (memo.equals(getTxnDescription(txn))) memo = "";
      if (memo.length()<=0) {
        memo = txn.getParentTxn().getMemo();
        if (memo.length()>0) memo = "["+memo+"]";
      }
    } else {
      memo = txn.getParentTxn().getMemo();
    }
    return memo;
  }

  /** Paints the fields of a transaction */
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle bounds, TxnWrapper txnw, boolean isSelected) {
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    if (isSelected) {
      fgColor = colors.hudFGColor;
    }
    AbstractTxn txn = txnw.txn;
    CurrencyType curr = txn.getAccount().getCurrencyType();
    Shape c = g.getClip();
  
    String sCheck = txn.getCheckNumber();

    // A transfer without its own check number borrows the other side's number, shown in brackets
    // to mark where it came from.
    if (sCheck.length() == 0 && txn.getOtherTxnCount() == 1) {
      // always show check #s for transfers
      sCheck = txn.getOtherTxn(0).getCheckNumber();
      if (sCheck.length() > 0) {
        sCheck = "["+sCheck+"]";
      }
    }

    Rectangle[] rects = info.rowRectangles;
    // This returns before bounds is touched, so nothing needs restoring on this path.
    if (rects == null) return;
    int origHeight = bounds.height;
    int origY = bounds.y;
    // Each register row gets half the transaction's height. The caller's rectangle is changed in
    // place, so its height and y are put back at the end of this method; later steps such as
    // paintForeground see the original bounds.
    bounds.height = bounds.height/2;

    int txnDate = txn.getDateInt();

    // date
    g.setColor(fgColor);
    paintDate(g, info, bounds, rects[0], txnDate, c);

    // check number
    paintField(g, info, bounds, rects[1], sCheck, ALIGN_LEFT, c, true);
  
    // description, shortened by the width of the icons
    int iconsWidth = paintIcons(g, info, bounds, rects[2], txnw, c);
    Rectangle descRect = new Rectangle(rects[2]);
    descRect.width -= Math.max(0, iconsWidth);
    paintField(g, info, bounds, descRect, getTxnDescription(txn), ALIGN_LEFT, c);
  
    // from category (located at so called "other account")
    paintAcct(g, info, bounds, rects[3], txn, c);

    // cleared?
    paintStatus(g, info, bounds, rects[4], txn.getClearedStatus(), c);
  
    // txn amount
    long amount = txn.getValue();
    // Zero and negative values go to the decrease column as a positive number; only positive
    // values go to the increase column.
    if (amount <= 0) {
      paintField(g, info, bounds, rects[5], curr.formatSemiFancy(-amount, dec), ALIGN_RIGHT, c);
    } else {
      paintField(g, info, bounds, rects[6], curr.formatSemiFancy(amount, dec), ALIGN_RIGHT, c);
    }
  
    // balance after txn
    if (rects.length > 7) {
      // The sign colour applies only to unselected rows; selected rows keep the HUD foreground
      // colour.
      if (!txnw.isSelected && !isSelected) {
        g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);
      }
      paintField(g, info, bounds, rects[7], curr.formatSemiFancy(txnw.balance, dec), ALIGN_RIGHT, c);
      if (!txnw.isSelected && !isSelected) {
        g.setColor(fgColor);
      }
    }
    // if not in one line mode, move over to the memo line
    if (!info.oneLineMode || isSelected) {
      bounds.y += bounds.height;
  
      if (!txnw.isSelected) {
        g.setColor(fgColor);
      }
  
      // only show the tax date, if it's different from the regular date
      int taxDate = txn.getTaxDateInt();
      if (taxDate != txnDate) {
        paintDate(g, info, bounds, rects[0], taxDate, c);
      }
  
      // memo
      paintField(g, info, bounds, rects[2], getTxnMemo(txn), ALIGN_LEFT, c);
  
      // --> keywords
      paintTags(g, info, bounds, rects[3], txn, c);
  
      // exchange rate & amount
      int otherTxnCount = txn.getOtherTxnCount();
      if (otherTxnCount == 1) {
        AbstractTxn otherTxn = txn.getOtherTxn(0);
        // When the other side is a split, its rate converts directly. Otherwise this transaction
        // is cast to SplitTxn, and its rate is looked up in the reverse direction and inverted, so
        // both branches give the rate in the same direction.
        boolean exchRateVisible = (otherTxn instanceof SplitTxn);
        // fetch and paint the exchange rate/ratio
        double rate = 1D;
        if (exchRateVisible) {
          SplitTxn split = (SplitTxn) otherTxn;
          rate = CurrencyUtil.getUserRate(curr, otherTxn.getAccount().getCurrencyType(), Util.safeRate(split.getRate()));
        } else {
          SplitTxn split = (SplitTxn) txn;
          rate = 1 / Util.safeRate(CurrencyUtil.getUserRate(otherTxn.getAccount().getCurrencyType(), curr, split.getRate()));
        }
        // Only a rate other than 1 fills the second-line rate and foreign amount columns.
        if (rate != 1) {
          paintField(g, info, bounds, rects[5], StringUtils.formatShortRate(rate, dec), ALIGN_LEFT, c, true);
          paintField(g, info, bounds, rects[6], otherTxn.getAccount().getCurrencyType().formatSemiFancy(Math.abs(otherTxn.getValue()), dec),
              ALIGN_RIGHT, c, true);
        }
      }
    }
    if (isSelected) {
      // move below the rows of the transaction
      bounds.y += info.rowHeight * (getRowsPerTxn() - 1);
      // draw the listed split transactions if applicable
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
      
      // One row each for the original payee and memo, plus one per split when there is more than
      // one. Three splits and an original payee give 4 rows.
      int extraRows = (olPayee!=null ? 1 : 0) + (olMemo!=null ? 1 : 0) + (splitCount > 1 ? splitCount : 0); 
      if (extraRows > 0) {
        Graphics2D g2 = null;
        if (g instanceof Graphics2D) {
          g2 = (Graphics2D)g;
        }
        
        // fill the background of the extra rows
        g.setColor(colors.hudBGColor);
        int splitIndent = info.rowRectangles[2].x; //row 2 is the start of the description
        // The background starts 2 px left of the description column and stops before the last
        // column, with 4 px added to the width.
        g.fillRect(bounds.x+splitIndent-2, bounds.y, bounds.width-splitIndent-info.rowRectangles[info.rowRectangles.length-1].width+4, extraRows*info.rowHeight);
  
        // Split rows are listed only when the selected row is the parent itself.
        if (txn == ptxn && splitCount > 1) {
          for (int i=0; i<splitCount; i++) {
            SplitTxn split = ptxn.getSplit(i);
            // description
            g.setColor(colors.hudFGColor);
            paintField(g, info, bounds, rects[2], split.getDescription(), ALIGN_LEFT, c);
    
            // from category (located at so called "other account")
            paintAcct(g, info, bounds, rects[3], split.getAccount(), c);
    
            // cleared?
            paintStatus(g, info, bounds, rects[4], split.getClearedStatus(), c);
    
            // txn amount
            long samt = split.getParentAmount();
            // Here a zero split amount lands in the increase column, because the test is strict.
            if (samt < 0) {
              paintField(g, info, bounds, rects[5], curr.formatSemiFancy(-samt, dec), ALIGN_RIGHT, c);
            } else {
              paintField(g, info, bounds, rects[6], curr.formatSemiFancy(samt, dec), ALIGN_RIGHT, c);
            }
    
            bounds.y += info.rowHeight;
          }
          // draw split lines
          g.setColor(Color.lightGray);
          // Separators run from the current y back up over the split rows, at the left edge of
          // columns 3 to 6.
          for (int col=3; col<7; col++) {
            g.drawLine(bounds.x+info.rowRectangles[col].x, bounds.y+0, bounds.x+info.rowRectangles[col].x, bounds.y-(info.rowHeight*splitCount));
          }
        }
  
        if (olPayee != null) {
          olPayee = UiUtil.getLabelText(mdGUI, "original_payee") + olPayee;
          g.setColor(colors.hudFGColor);
          paintField(g, info, bounds, rects[2], olPayee, ALIGN_LEFT, c);
          bounds.y += info.rowHeight;
        }
        
        if (olMemo != null) {
          olMemo = UiUtil.getLabelText(mdGUI, "original_memo") + olMemo;
          g.setColor(colors.hudFGColor);
          paintField(g, info, bounds, rects[2], olMemo, ALIGN_LEFT, c);
          bounds.y += info.rowHeight;
        }
      }
      g.setClip(c);
    }
  
    bounds.height = origHeight;
    bounds.y = origY;
  
    g.setClip(c);
  }
  
  protected final int paintIcons(Graphics g, RegisterInfo info, Rectangle txnBounds, Rectangle colBounds, TxnWrapper txnw, Shape c) {
    // the icon for unconfirmed transactions or transactions that were
    // downloaded from the bank.
    int iconNum = 0;
    // A new transaction and a downloaded one share a single status slot, and "new" takes
    // precedence.
    if (txnw.txn.isNew()) {
      paintIcon(g, info, txnBounds, colBounds, iconNum++, txnw.isSelected ? newTxnIconSelected : newTxnIcon, c);
    } else if (txnw.txn.wasDownloaded()) {
      paintIcon(g, info, txnBounds, colBounds, iconNum++, txnw.isSelected ? onlineTxnIconSelected : onlineTxnIcon, c);
    }
    // if split transaction, draw the split icon
    if (txnw.txn instanceof SplitTxn && txnw.txn.getParentTxn().getSplitCount() > 1) {
      paintIcon(g, info, txnBounds, colBounds, iconNum++, txnw.isSelected ? splitTxnIconSelected : splitTxnIcon, c);
    }
    // an icon to indicate the txn has file attachments
    if (txnw.txn.hasAttachments()) {
      paintIcon(g, info, txnBounds, colBounds, iconNum++, txnw.isSelected ? attachmentIconSelected : attachmentIcon, c);
    }
    // an icon to indicate the txn has a custom address associated with it
    if (txnw.txn.getAddress() != null) {
      paintIcon(g, info, txnBounds, colBounds, iconNum++, txnw.isSelected ? addressIconSelected : addressIcon, c);
    }
    // Width reserved for the icons: one ICON_SHIFT slot per icon, one spare slot, and 8 px more
    // when any icon was drawn. Two icons give 2*12+12+8 = 44; none still gives 12.
    return iconNum*ICON_SHIFT + ICON_SHIFT + (iconNum > 0 ? 8 : 0);
  }
  
  protected final void paintDate(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, int date, Shape c) {
    paintField(g, info, bounds, rect, dateFmt.format(date), ALIGN_CENTER, c, true);
  }
  
  /** Paints the tags of the other side of the txn, or this side's tags in brackets */
  protected final void paintTags(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, Txn thisTxn, Shape c) {
    int otherTxnCount = thisTxn.getOtherTxnCount();
    if (otherTxnCount == 1) {
      AbstractTxn otherTxn = thisTxn.getOtherTxn(0);
      List<String> tags = otherTxn.getKeywords();
      boolean tagsFromOtherSide = false;
      // When the other side has no tags, this transaction's own tags are used and wrapped in
      // brackets. Null tags are skipped, and if every tag is null nothing is painted.
      if (tags==null || tags.size()<=0) {
        tags = thisTxn.getKeywords();
        tagsFromOtherSide = true;
      }
      StringBuffer sb = null;
      for (String tag : tags) {
        if (tag==null) continue;
        if (sb==null) {
          sb = tagsFromOtherSide ? new StringBuffer("[") : new StringBuffer();
        } else {
          sb.append(",");
        }
        sb.append(tag);
      }
      if (sb != null) {
        if (tagsFromOtherSide) sb.append("]");
        paintField(g, info, bounds, rect, sb.toString(), ALIGN_LEFT, c);
      }
    }
  }

  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle colBounds, AbstractTxn txn, Shape c) {
    String acctStr = null;
    int otherTxnCount = txn.getOtherTxnCount();
    switch (otherTxnCount) {
      case 0:
        acctStr = "";
        break;
  
      case 1:
        Account account = null;
        // In this mode the transaction's own account is shown instead of the other side's.
        if ( useFromAccount ) {
          account = txn.getAccount();
        } else {
          account = txn.getOtherTxn(0).getAccount();
        }
        
        if (showFullAcctPath) {   
          acctStr = account.getFullAccountName();
        } else { 
          acctStr = account.getAccountName();
        }
        break;
      
      default:
        // With several other sides, the account cell shows a count between the two split labels,
        // e.g. splitLabel1 + 3 + splitLabel2.
        acctStr = splitLabel1 + otherTxnCount + splitLabel2;
        break;
    }
    paintField(g, info, bounds, colBounds, acctStr, ALIGN_LEFT, c);
  }
  
  protected final void paintAcct(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, Account acct, Shape c) {
      String acctStr = "";
      
      // A null account paints nothing, not even an empty field.
      if ( null == acct ) {
          return;
      }
      
      if (showFullAcctPath) {   
          acctStr = acct.getFullAccountName();
      } else { 
          acctStr = acct.getAccountName();
      }
      
      paintField(g, info, bounds, rect, acctStr, ALIGN_LEFT, c);
  }
  
  protected final void paintStatus(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, AbstractTxn.ClearedStatus status, Shape c) {
    int x = bounds.x + rect.x;
    int y = bounds.y + rect.y;
    g.setClip(c);
    g.clipRect(x, y, rect.width, rect.height);
    Image img = images.getStatusImage(status);
    // The status image is centred in its cell, both horizontally and vertically.
    g.drawImage(img, x + (rect.width / 2) - (img.getWidth(null) / 2), y + (rect.height / 2)
        - (img.getHeight(null) / 2), null, null);
  
    g.setClip(c);
  }
  
  protected final void paintIcon(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, int iconNum, Image icon, Shape c) {
    int x = bounds.x + rect.x + 1;
    int y = bounds.y + rect.y + 1;
    g.setClip(c);
    g.clipRect(x, y, rect.width, rect.height);
  
    // check where to place the icon, the x coordinate depends on the iconNum
    x += rect.width-ICON_SHIFT-ICON_SHIFT*(iconNum+1);
    g.drawImage(icon, x + ICON_SHIFT/2 - (icon.getWidth(null) / 2), y + (rect.height / 2)
        - (icon.getHeight(null) / 2), null, null);
  
    g.setClip(c);
  }
  
  protected void paintField(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, String str, int align, Shape c) {
    // Right-aligned fields default to the monospace font so amounts line up by digit.
    paintField(g, info, bounds, rect, str, align, c, align==ALIGN_RIGHT);
  }
  
  protected void paintField(Graphics g, RegisterInfo info, Rectangle bounds, Rectangle rect, String str, 
                            int align, Shape c, boolean monoSpaceFont) {
    if (str == null) {
      return;
    }
    // clipRect intersects with the current clip, so the clip is reset to the caller's shape first
    // and restored afterwards. Each paint helper keeps this rule.
    g.setClip(c);
    g.clipRect(bounds.x + rect.x, bounds.y + rect.y, rect.width, rect.height);
    FontMetrics fm = monoSpaceFont ? info.monoFontMetrics : info.fontMetrics;
    g.setFont(monoSpaceFont ? info.monoFont : info.listFont);
    switch (align) {
      case ALIGN_RIGHT:
        // There is an 11 px inset from the right edge, matching the 11 px left inset below. The
        // text baseline sits info.baseLine + 1 px above the cell bottom.
        g.drawString(str, bounds.x+rect.x+rect.width-fm.stringWidth(str)-11, bounds.y+rect.y+rect.height-info.baseLine-1);
        break;
      case ALIGN_CENTER:
        g.drawString(str, bounds.x+rect.x+(int) (rect.width / 2d-fm.stringWidth(str) / 2d), bounds.y+rect.y+rect.height-info.baseLine-1);
        break;
      default:
        g.drawString(str, bounds.x+rect.x+11, bounds.y+rect.y+rect.height-info.baseLine-1);
        break;
    }
    g.setClip(c);
  }
  
  public static TxnRegisterType getRegisterTypeForAccount(PelnoviaGUI mdGUI, Account acct) {
    switch (acct.getAccountType()) {
    case BANK: case CREDIT_CARD:
    case INCOME:
    case ASSET: case LIABILITY:  case EXPENSE:
      return new TxnRegisterType(mdGUI);
    case INVESTMENT:
      return new InvestRegisterType(mdGUI);
    case SECURITY:
      return new SecurityRegisterType(mdGUI);
    }
    // Account types not listed here get no register type.
    return null;
  }

}
