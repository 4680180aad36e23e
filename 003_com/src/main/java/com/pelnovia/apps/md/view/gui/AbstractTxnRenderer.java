/*
 * Draws each transaction row of a Swing list and the list's column header, with both using one
 * shared set of column rectangles. The list calls getListCellRendererComponent to load one row's
 * state into this single component, setBounds to lay out or rescale the columns, and paint to draw
 * the background and separators before the subclass draws the fields. Column widths are kept in
 * the preferences as fractions of the total width under colPrefID. The inner header component
 * turns clicks into sort requests and border drags into column resizes, then saves the widths.
 * init must run before bounds or painting, because it creates the rectangle arrays.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;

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

/**
 * Subclasses supply the labels, preferred widths, column count, sizeable column, sort mapping and
 * the field drawing; this base class keeps the geometry and paints the row chrome.
 */
public abstract class AbstractTxnRenderer extends Component implements ListCellRenderer, ImageObserver {
    protected int          rowHeight = 18;
    protected Font         listFont = null;
    /**
     * Replaced on every getListCellRendererComponent call, so paint always draws the row most
     * recently handed in.
     */
    protected AbstractTxn  transaction = null; 
    protected long         balance;    // if the transaction comes wrapped in a TxnWrapper    
    protected int          index = 0;  // row number
    /**
     * Kept so imageUpdate can repaint the list while the icons load.
     */
    private   JList        list = null;
    private   boolean      isSelected = false;
    private   boolean      hasFocus = false;
    protected boolean      reverseAmountLabels = false;
    /**
     * The last accepted bounds; w is the old width when scaling columns and the divisor when
     * saving width fractions.
     */
    private   int          x = 0;
    private   int          y = 0;
    private   int          w = 0;
    private   int          h = 0;
    protected AccountBook     book;
    protected CurrencyTable   currencyTable;  
    protected PelnoviaGUI   mdGUI;
    
    private TransactionSortListener sortListener = null;
    /**
     * Empty when nothing is highlighted; a row whose UUID equals this is drawn as selected.
     */
    private String highlightTxnID = "";
    
    private static CustomDateFormat  shortDateFormat;
    /**
     * Shared by all instances and set lazily from the first Graphics that restoreColWidths sees;
     * paintField and paintHeader need it to be set before they run.
     */
    private static FontMetrics       fm = null;
    /**
     * Maximum font descent, subtracted from a cell's bottom edge to place the text baseline.
     */
    private static int               baseLine = 4;
    private static String            splitLabel1;
    private static String            splitLabel2;
    static boolean             showFullAcctPath = false;
    /**
     * Index of the column that absorbs rounding leftovers in adjustFieldWidths; a negative width
     * in this column means the columns are not laid out yet.
     */
    private int              sizeableColumn;
    
    protected char  dec;    
    protected char  altDec;
    private Color                futureColor;
    private HeaderComponent headerRenderer = null;
    
    protected boolean     twoLines = false;
    
    protected UserPreferences prefs;
    
    private String           colPrefID;
    private int              numCols;
    private String[]         row1Names;
    private String[]         row2Names;
    /**
     * One rectangle per column for the top line and one for the bottom line; after
     * calculateColumnPositions the bottom rectangle has the same x and width as the top one.
     */
    protected Rectangle[]      row1Headers;
    protected Rectangle[]      row2Headers;
    
    /**
     * View column index of the sort indicator, or -1 for none.
     */
    private int              sortColumn = -1;
    private boolean          sortAscending = true;
    
    /**
     * Triangle vertices, reused on every header paint.
     */
    private int[]  arrowPolyX = new int[] {0,0,0};
    private int[]  arrowPolyY = new int[] {0,0,0};
    
    private boolean doRenderingHints = true;
    
    public static Image    clearedIcon = null;
    public static Image    reconcilingIcon = null;
    public static Image    tableHeaderImage = null;
    public static Image    selTableHeaderImage = null;
    
    public static final byte ALIGN_RIGHT = 0;
    public static final byte ALIGN_LEFT = 1;
    public static final byte ALIGN_CENTER = 2;

    static {
      try {
        tableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader.gif");
        selTableHeaderImage = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tableheader_sel.gif");
        
        reconcilingIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif");
        clearedIcon = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/md_txn_cleared_icon.gif");
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }

    public AbstractTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, String colPrefID, TransactionSortListener sortListener) {
      this(mdGUI, book, showTwoLines, Color.cyan, Color.white, colPrefID, sortListener);
    }

    /**
     * Does not call init, so the caller must call it before the renderer is laid out or painted.
     */
    public AbstractTxnRenderer(PelnoviaGUI mdGUI, AccountBook book, boolean showTwoLines, Color color1, Color color2, String colPrefID, TransactionSortListener sortListener) {
      this.colPrefID    = colPrefID;
      this.futureColor  = java.awt.Color.orange;
      this.twoLines     = showTwoLines;
      this.color1 = color1;
      this.color2 = color2;
      this.mdGUI        = mdGUI;
      this.prefs        = mdGUI.getMain().getPreferences();
      this.sortListener = sortListener;
      this.book         = book;
      this.currencyTable = book.getCurrencies();

      dec = prefs.getDecimalChar();
      // The other of the two separators: ',' gives '.', and any other char gives ','.
      altDec = dec==',' ? '.' : ',';
    }
    
    protected abstract String[] getFirstRowLabels();
    protected abstract String[] getSecondRowLabels();
    protected abstract int[]    getPreferredFieldWidths(FontMetrics fm, int width);
    protected abstract int      getColumnCount();
    protected abstract int      getSizeableColumn();
    protected abstract void     paintTransaction(Graphics g);
    protected abstract int         columnModelToView(TxnSortOrder modelSortId);
    protected abstract TxnSortOrder columnViewToModel(int viewColumnId);
    
    /**
     * appropriate initialization that should be performed when the
     * preferences are changed
     */
    protected void init() {
      // A local fm shadows the static field here, so only rowHeight and baseLine are updated; for
      // a font height of 15, rowHeight becomes 17.
      listFont = UIManager.getFont("List.font");
      if(listFont!=null) {
        FontMetrics fm = getFontMetrics(listFont);
        rowHeight = fm.getHeight()+2;
        baseLine = fm.getMaxDescent();
      }
    
      numCols = getColumnCount();

      // update the languages which may have been updated
      splitLabel1 = mdGUI.getStr("split_label1");
      splitLabel2 = mdGUI.getStr("split_label2");
  
      sizeableColumn = getSizeableColumn();

      // Rebuilding the arrays drops any earlier layout; x and width of -1 flag "unset", which
      // setBounds and HeaderComponent.paint check on the sizeable column.
      row1Headers = new Rectangle[numCols];
      row2Headers = new Rectangle[numCols];
      for(int i=0; i<numCols; i++) {
        row1Headers[i] = new Rectangle();
          row1Headers[i].height = rowHeight;
          row1Headers[i].x = -1;
          row1Headers[i].width = -1;
          row1Headers[i].y=0;
        row2Headers[i] = new Rectangle();
          row2Headers[i].height = rowHeight;
          row2Headers[i].x = -1;
          row2Headers[i].width = -1;
          // The second line sits one row height below the first.
          row2Headers[i].y=rowHeight;
      }
      updateResources();
    }

    public void preferencesUpdated() {
      init();
    }

    private void updateResources() {
      this.doRenderingHints = prefs.getBoolSetting("aa_hint",true);
      this.showFullAcctPath = prefs.getBoolSetting("show_full_account_path", true);
      this.futureColor  = new java.awt.Color(prefs.getIntSetting("gui.txn_list_color_fut",
        java.awt.Color.yellow.getRGB()));
      shortDateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
  
      splitLabel1 = mdGUI.getStr("split_label1");
      splitLabel2 = mdGUI.getStr("split_label2");
  
      // The subclass returns resource keys, which are replaced in place by localized strings; null
      // entries stay null, and paintField then skips them.
      row1Names = getFirstRowLabels();
      for(int i=0; row1Names!=null&&i<row1Names.length; i++) {
        if(row1Names[i]!=null)
          row1Names[i] = mdGUI.getStr(row1Names[i]);
      }
      row2Names = getSecondRowLabels();
      for(int i=0; row2Names!=null&&i<row2Names.length; i++) {
        if(row2Names[i]!=null)
          row2Names[i] = mdGUI.getStr(row2Names[i]);
      }
    }
    
    /**
     * These initial values are overwritten by the constructor.
     */
    private Color color1 = Color.white;
    private Color color2 = Color.cyan;
    
    /**
     * Reruns init, so the labels are fetched again and the columns return to the unset state until
     * the next setBounds restores them.
     */
    public void setReverseAmountLabels(boolean reverseLabels) {
      reverseAmountLabels = reverseLabels;
      preferencesUpdated();
    }
    
    public void setColor1(Color c) {
      color1 = c;
    }
    
    public void setColor2(Color c) {
      color2 = c;
    }
    
    /**
     * Deep-copies each column's top and bottom rectangle into a [column][0 top, 1 bottom] array,
     * returned as an opaque Object for restoreColumns.
     */
    Object saveColumns() {
      Rectangle[][] rows = new Rectangle[row1Headers.length][2];
      for(int j=row1Headers.length-1; j>=0; j--) {
        Rectangle r = row1Headers[j];
        if(r!=null)
          rows[j][0] = new Rectangle(r.x, r.y, r.width, r.height);
        r = row2Headers[j];
        if(r!=null)
          rows[j][1] = new Rectangle(r.x, r.y, r.width, r.height);
      }
      return rows;
    }
      
    /**
     * Copies the snapshot values into the existing rectangles; the snapshot must have at least as
     * many columns as row1Headers, and null slots leave a rectangle unchanged.
     */
    void restoreColumns(Object saved) {
      Rectangle[][] rows = (Rectangle[][]) saved;
      for(int j=row1Headers.length-1; j>=0; j--) {
        Rectangle r = rows[j][0];
        if(r!=null) {
          row1Headers[j].x = r.x;
          row1Headers[j].y = r.y;
          row1Headers[j].width = r.width;
          row1Headers[j].height = r.height;
        }
        r = rows[j][1];
        if(r!=null) {
          row2Headers[j].x = r.x;
          row2Headers[j].y = r.y;
          row2Headers[j].width = r.width;
          row2Headers[j].height = r.height;
        }
      }
    }
      
    /**
     * Reads the comma-separated width fractions from the preferences and multiplies each by newW;
     * with "0.1,0.3,..." and newW 600, the first columns get 60 and 180. Each width is at least 5,
     * an unparsable field also gives 5, and columns are placed left to right from x 0.
     */
    public void restoreColWidths(Graphics g, int newW) {
      if (g == null)
        return;
      if (fm == null) {
        fm = g.getFontMetrics();
        baseLine = fm.getMaxDescent();
      }
      // A width of zero or less cannot be scaled, so the subclass defaults are used instead.
      if (newW <= 0) {
        setDefaultFieldWidths(newW);
        return;
      }
      
      String cwstr = prefs.getSetting(colPrefID);
      if (cwstr == null ||
          StringUtils.fieldIndex(cwstr, ',', numCols-1).length() <= 0) {
        setDefaultFieldWidths(newW);
      } else {
        int totalWidth = 0;
        for (int i=0; i<numCols; i++) {
          String ws = StringUtils.fieldIndex(cwstr, ',', i);
          int colw = 5;
          try {
        	colw = Math.max(
              (int)(new Double(ws).doubleValue() * newW), 5);
          } catch (Exception e) {}
          row1Headers[i].width = colw;
          row1Headers[i].x = totalWidth;
          row2Headers[i].width = colw;
          row2Headers[i].x = totalWidth;
          // Because of truncation and the minimum of 5, the total can differ slightly from newW.
          totalWidth += colw;
        }
      }
    }
    
    /**
     * Writes each width divided by w with '.' as the separator and a comma after every value; for
     * example, 150 of 600 is stored as 0.25. Nothing is saved before the first layout (w of 0).
     */
    public void saveColWidths() {
      if (row1Headers == null || w <= 0)
        return;
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<numCols; i++) {
        sb.append(StringUtils.formatRate(((double)row1Headers[i].width/w),'.'));
        sb.append(',');
      }
      prefs.setSetting(colPrefID, sb.toString());
    }
    
    public Dimension getPreferredSize() {
      // The width is a fixed hint; the height is one or two row heights.
      return new Dimension(500, twoLines ? rowHeight*2 : rowHeight);
    }
    
    public void setDisplayTwoLines(boolean showTwoLines) {
      this.twoLines = showTwoLines;
    }
    
    public void setHighlightTransaction(AbstractTxn txn) {
      if(txn!=null)
        this.highlightTxnID = txn.getUUID();
      else
        this.highlightTxnID = "";
    }

    /**
     * Returns this same component for every row, so each call overwrites the row state; only an
     * exact TxnWrapper class is unwrapped, and any other value is cast to AbstractTxn with a
     * balance of 0.
     */
    public final Component getListCellRendererComponent(final JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      this.list = list;
      if(value.getClass()==TxnWrapper.class) {
        TxnWrapper wrapper = (TxnWrapper)value;
        transaction = wrapper.txn;
        balance = wrapper.balance;
      } else {
        transaction = (AbstractTxn)value;
        balance = 0;
      }
      this.index = index;
      // The highlighted transaction paints as selected even when the list has not selected it.
      this.isSelected = isSelected || highlightTxnID.equals(transaction.getUUID()) ;
      this.hasFocus = cellHasFocus;
      return this;
    }

    /**
     * Widths of zero or less are ignored and keep the previous geometry. On the first real width
     * the columns are restored from the preferences; after that they are scaled from the old
     * width, which is why this.w is updated only after that call.
     */
    public void setBounds(int x, int y, int w, int h) {
      if (w <= 0)
        return;
      if (row1Headers[sizeableColumn].width < 0 && w > 0)
        restoreColWidths(getGraphics(), w);
      else if (w != this.w)
        adjustFieldWidths(this.w, w);
      
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    
    /**
     * The same logic as setBounds, for callers that use the older AWT reshape.
     */
    public void reshape(int x, int y, int w, int h) {
      if (w <= 0)
        return;
      if (row1Headers[sizeableColumn].width < 0 && w > 0)
        restoreColWidths(getGraphics(), w);
      else if (w != this.w)
        adjustFieldWidths(this.w, w);
      
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    
    /**
     * Cached date shared by all renderers, so the date is not recomputed for every cell.
     */
    private static long initTime = -1;
    private static int today;
    
    public void paint(Graphics g) {
      // Refreshes "today" at most once every 60000 ms.
      if(initTime<=0||initTime+60000<System.currentTimeMillis()) {
        // if was more than a minute ago, reinitialize today to make sure the day
        // hasn't rolled over
        initTime = System.currentTimeMillis();
        today = Util.getStrippedDateInt();
      }

      // Background precedence: selection first, then a future date, then the normal stripes.
      if(isSelected) {
        if(PelnoviaGUI.isMac)
          g.drawImage(selTableHeaderImage, 0, 0, w, h, this);
        else {
          g.setColor(Color.lightGray);
          g.fillRect(0, 0, w, h);
        }
      } else if(transaction.getDateInt()>today) {
        // transactions dated in the future have a different colored background
        g.setColor(futureColor);
        g.fillRect(0, 0, w, h);
      } else {
        if(twoLines) {
          // For an odd height the bottom half gets the extra pixel; h 35 gives a top of 17 and a
          // bottom of 18.
          int halfH = h / 2;
          g.setColor(color1);
          g.fillRect(0, 0, w, halfH);
          g.setColor(color2);
          g.fillRect(0, halfH, w, h - halfH);
        } else {
          // In single-line mode even rows use color1 and odd rows use color2.
          g.setColor((index % 2) == 0 ? color1 : color2);
          g.fillRect(0, 0, w, h);
        }
      }
      
      g.setColor(Color.lightGray);
      // Column 0 is skipped because its left edge is x 0.
      for(int i=numCols-1; i>0; i--){
        g.drawLine(row1Headers[i].x, 0, row2Headers[i].x, h); // column separators
      }
      g.drawLine(w - 1, 0, w - 1, h);
      g.drawLine(w-1, 0, w-1, h); // right edge
      
      g.setColor(Color.black);
      
      // improve text quality
      if(doRenderingHints && g instanceof Graphics2D) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      
      // paint the transaction
      paintTransaction(g);

      if(hasFocus && !PelnoviaGUI.isMac) {
        // draw gray border
        g.setColor(Color.gray);
        // Clears any clip left by field painting so the whole focus border can be drawn.
        g.setClip(null);
        g.drawRect(0, 0, w-1, h-1);
      }
    }

    /**
     * Takes the subclass's widths for the given width using the static metrics; only the top-row
     * widths are set here, and the positions and bottom-row widths follow in
     * calculateColumnPositions.
     */
    private void setDefaultFieldWidths(int width) {
      int[] colWidths = getPreferredFieldWidths(fm, width);
      for(int i=0; i<numCols; i++) {
          row1Headers[i].width = colWidths[i];
      }
      calculateColumnPositions();
    }

    /**
     * Scales each width by newWidth/oldWidth with rounding, then gives the leftover to the
     * sizeable column so the columns fill newWidth exactly. With widths 166,167,167 going from 500
     * to 600, the rounded widths are 199,200,200 (599), so the sizeable column gains 1.
     */
    private void adjustFieldWidths(int oldWidth, int newWidth) {
      int totalWidth = 0;
      for (int i=0; i<numCols; i++) {
        row1Headers[i].width = (int) Math.round(((double)(row1Headers[i].width *
          newWidth)) / oldWidth);
        totalWidth += row1Headers[i].width;
      }
      row1Headers[sizeableColumn].width += newWidth - totalWidth;
      calculateColumnPositions();
      if (headerRenderer != null)
        headerRenderer.repaint();
    }

    /**
     * x is the running sum of the widths to its left, and the bottom row copies the top row.
     */
    private void calculateColumnPositions() {
      for (int i=0; i<numCols; i++) {
          row2Headers[i].width = row1Headers[i].width;
          if (i == 0) {
              row1Headers[i].x = 0;
              row2Headers[i].x = 0;
          } else {
            row1Headers[i].x = row1Headers[i-1].x+row1Headers[i-1].width;
            row2Headers[i].x = row1Headers[i].x;
          }
      }
    }

    /**
     * The local w, h and rowHeight come from the header size, not from the row fields; in two-line
     * mode each header line is half the height.
     */
    private void paintHeader(Graphics g, Color bgColor, Dimension size) {
      int w = size.width,
          h = size.height,
          rowHeight = h;
      if(listFont!=null) {
        g.setFont(listFont);
      }
      if(twoLines)
        rowHeight = h/2;

      // Mac uses the stretched header image; other platforms get a bevel with white top and left
      // edges and dark gray bottom and right edges.
      if(PelnoviaGUI.isMac && tableHeaderImage!=null) {
        g.drawImage(tableHeaderImage, 0, 0, w, rowHeight, this);
        if(twoLines)
          g.drawImage(tableHeaderImage,0,rowHeight, w, rowHeight, this);
        g.setColor(java.awt.Color.gray);
        g.drawLine(0, h-1, w-1, h-1);
        
        for(int i=numCols-1; i>0; i--) {
          g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
        }
         
        if(twoLines)
          g.drawLine(0, h/2, size.width, h/2);
      } else {
        g.setColor(bgColor);
        g.fillRect(1, 1, w-1, h-1);
        g.setColor(java.awt.Color.white);
        g.drawLine(0, 0, w, 0);
        g.drawLine(0, 0, 0, h);
        
        g.setColor(java.awt.Color.darkGray);
        g.drawLine(0, h-1, w-1, h-1);
        g.drawLine(w-1, 0, w-1, h-1);
        
        for(int i=numCols-1; i>0; i--) {
          g.drawLine(row1Headers[i].x, 0, row1Headers[i].x, h);
        }
        if(twoLines)
          g.drawLine(0, h/2, size.width, h/2);
      }

      // Marks the sorted column with a gray outline or a selected image, plus a triangle near its
      // right edge.
      if (sortColumn >= 0) {
        Rectangle r = row1Headers[sortColumn];
        g.setColor(Color.gray);
        if(PelnoviaGUI.isMac && selTableHeaderImage!=null) {
          if(sortColumn==0)
            g.drawImage(selTableHeaderImage, r.x, r.y, r.width, r.height, this);
          else
            g.drawImage(selTableHeaderImage, r.x+1, r.y, r.width-1, r.height, this);
        } else {
          if (sortColumn < numCols)
            g.drawLine(r.x, r.y, r.x+r.width, r.y);
          else
            g.drawLine(r.x, r.y+1, r.x+r.width, r.y+1);
          if(sortColumn==0||sortColumn==numCols)
            g.drawLine(r.x, r.y, r.x, r.y+r.height);
          else
            g.drawLine(r.x+1, r.y, r.x+1, r.y+r.height);
        }
        // For r.x 100 and width 80 the triangle spans x 169 to 177; ascending puts the apex at
        // y+13, pointing down, and descending puts it at y+5, pointing up.
        if (sortAscending) {
          arrowPolyX[0] = r.x + r.width - 3;
          arrowPolyX[1] = r.x + r.width - 7;
          arrowPolyX[2] = r.x + r.width - 11;
          arrowPolyY[0] = r.y + 5;
          arrowPolyY[1] = r.y + 13;
          arrowPolyY[2] = r.y + 5;
        } else {
          arrowPolyX[0] = r.x + r.width - 3;
          arrowPolyX[1] = r.x + r.width - 7;
          arrowPolyX[2] = r.x + r.width - 11;
          arrowPolyY[0] = r.y + 13;
          arrowPolyY[1] = r.y + 5;
          arrowPolyY[2] = r.y + 13;
        }
        g.fillPolygon(arrowPolyX, arrowPolyY, 3);
      }

      Shape clip = g.getClip();
      int textLine;
      if (twoLines)
        textLine = h/2 - fm.getMaxDescent();
      else
        textLine = h - fm.getMaxDescent()-2;
      g.setColor(java.awt.Color.black);
      
      if(doRenderingHints) {
        AwtUtil.enableAntiAliasing(g);
      }
      
      // Each label is centered in its cell; a null label draws nothing.
      for (int i=numCols-1; i>=0; i--) {
          paintField(g, clip, row1Headers[i], row1Names[i], ALIGN_CENTER);
          paintField(g, clip, row2Headers[i], row2Names[i], ALIGN_CENTER);
      }
    }
    
    /**
     * Same drawing as the on-screen header, on a white background.
     */
    public void printHeader(Graphics g, Dimension dim) {
      paintHeader(g, Color.white, dim);
    }

    /**
     * Uses the static short date format set in updateResources.
     */
    protected static final void paintDate(Graphics g, Shape clip, Rectangle r, int date) {
      paintField(g, clip, r, shortDateFormat.format(date), ALIGN_LEFT);
    }

    /**
     * With no other sides the cell is blank; with one side it shows that account's full or short
     * name, depending on the setting; with more it shows splitLabel1, the count, then splitLabel2,
     * so the count 3 sits between the two labels.
     */
    protected static final void paintAcct(Graphics g, Shape clip, Rectangle r, AbstractTxn txn) {
      String acctStr = null;
      int otherTxnCount = txn.getOtherTxnCount();
      switch(otherTxnCount) {
      case 0:
          acctStr = "";
          break;
      case 1:
          if (showFullAcctPath)
              acctStr = txn.getOtherTxn(0).getAccount().getFullAccountName();
          else
              acctStr = txn.getOtherTxn(0).getAccount().getAccountName();
          break;
      default:
          acctStr = splitLabel1+otherTxnCount+splitLabel2;
          break;
      }
      paintField(g, clip, r, acctStr, ALIGN_LEFT);
    }

    /**
     * Resets the clip to the one given, then intersects it with the cell so text is cut at the
     * cell edges. For r.x 100, width 80 and a text width of 30, right alignment starts at 148 and
     * centering starts at 125.
     */
    protected static final void paintField(Graphics g, Shape clip, Rectangle r,
        String text, byte align) {
      if (text == null)
        return;
      
      g.setClip(clip);
      g.clipRect(r.x, r.y, r.width, r.height);

      switch(align) {
      case ALIGN_RIGHT:
          g.drawString(text, r.x+r.width-fm.stringWidth(text)-2, r.y+r.height-baseLine);
          break;
      case ALIGN_CENTER:
          g.drawString(text, (int) (r.x+r.width/2.0-(fm.stringWidth(text)/2.0)),
              r.y+r.height-baseLine);
          break;
      default:
          g.drawString(text, r.x+2, r.y+r.height-baseLine);
          break;
      }
    }

    /**
     * Only two status codes draw an icon; any other value draws nothing inside the clipped cell.
     */
    protected final void drawClearedStatus(Graphics g, Shape clip, Rectangle r,
        byte status) {
      g.setClip(clip);
      g.clipRect(r.x, r.y, r.width, r.height);
      if (status == 20) // cleared
        g.drawImage(clearedIcon, r.x+2, -2, null, this);
      else if (status == 30) // reconciling
        g.drawImage(reconcilingIcon, r.x+2, -2, null, this);
    }

    /**
     * Created once per renderer; later calls return the first header, whatever list they pass.
     */
    public final HeaderComponent getHeaderRenderer(JList txnList) {
      if (headerRenderer == null)
        headerRenderer = new HeaderComponent(txnList, this);
      return headerRenderer;
    }

    /**
     * Only updates the indicator, mapping the model order to a view column through the subclass;
     * the sort listener is not called.
     */
    public void setSortField(TxnSortOrder newSortField, boolean ascending) {
      sortColumn = columnModelToView(newSortField);
      sortAscending = ascending;
      if (headerRenderer != null)
        headerRenderer.repaint();
    }

    // repaint the list as the icons finish loading
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
      if (list != null)
        list.repaint();
      return img.getHeight(this)<=0 || (infoFlags & ImageObserver.ALLBITS)==0;
    }


    /**
     * Header drawn above the list; it reads and changes the renderer's column rectangles directly,
     * so resizing here changes the rows too.
     */
    class HeaderComponent extends JComponent implements ImageObserver {
        JList txnList;
        boolean isDragging = false;
        int resizeColumn = -1;
        private HeaderComponent myself;
        private AbstractTxnRenderer renderer;
        HeaderComponent(JList txnList, AbstractTxnRenderer renderer) {
        	
            this.txnList = txnList;
            this.renderer = renderer;
            myself = this;
            addMouseListener(new MouseAdapter() {
                // Hit-tests only the top-line rectangles; clicking the current sort column passes
                // the opposite direction to the listener, while a new column keeps the current
                // direction.
                public void mouseClicked(MouseEvent evt) {
                    if (sortListener == null)
                        return;
                    Point p = new Point(evt.getX(), evt.getY());
                    for (int i=0; i<row1Headers.length; i++) {
                    if(row1Headers[i].contains(p)) {
                        TxnSortOrder modelSortId = columnViewToModel(i);
                        if(modelSortId!=null) {
                          if(sortListener!=null) {
                            if(i != sortColumn){
                              sortListener.setSortKey( modelSortId, sortAscending );
                            }else{
                              sortListener.setSortKey( modelSortId, !sortAscending );
                            }
                          }
                          sortColumn = i;
                          myself.repaint();
                        }
                        break;
                    }
                    }
                }

                // A drag resizes columns only if the press lands within a few pixels of a column
                // border.
                public void mousePressed(MouseEvent evt) {
                    resizeColumn = isOverBorder(evt.getX());
                    if (resizeColumn >= 0)
                        isDragging = true;
                    else isDragging = false;
                }

                // Once a drag ends, the list is repainted with the new widths and the fractions
                // are saved.
                public void mouseReleased(MouseEvent evt) {
                    if (isDragging) {
                        repaintList();
                        myself.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                        saveColWidths();
                    }
                    isDragging = false;
                    resizeColumn = -1;
                }
                
                public void mouseExited(MouseEvent evt) {
                  if (!isDragging)
                    myself.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                }
            });

            myself.addMouseMotionListener(new MouseMotionListener() {
                // The resize cursor shows near a border; moving away also cancels any pending
                // resize.
                public void mouseMoved(MouseEvent evt) {
                    if (isOverBorder(evt.getX()) >= 0) {
                        myself.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.W_RESIZE_CURSOR));
                        if (resizeColumn >= 0)
                            isDragging = true;
                        else isDragging = false;
                    }
                    else {
                        myself.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                        isDragging = false;
                        resizeColumn = -1;
                    }
                }

                // Moves the border between resizeColumn and the next column while keeping their
                // combined width; the clamp keeps each at least 2 px. With 100 px to the left,
                // widths 80 and 60, and a drag to 300, x becomes 238, giving widths 138 and 2.
                public void mouseDragged(MouseEvent evt) {
                    if (!isDragging) {
                      myself.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
                      return;
                    }
                    int x = evt.getX();
                    int prevColWidths = 0;
                    for (int i=0; i<resizeColumn; i++)
                        prevColWidths += row1Headers[i].width; 
                    if (x < prevColWidths + 2)
                        x = prevColWidths + 2;
                    if (x > prevColWidths + row1Headers[resizeColumn].width + row1Headers[resizeColumn+1].width - 2) {
                        x = prevColWidths + row1Headers[resizeColumn].width + row1Headers[resizeColumn+1].width - 2;
                    }
                    int oldColWidth = row1Headers[resizeColumn].width;
                    row1Headers[resizeColumn].width = x - prevColWidths;
                    row1Headers[resizeColumn+1].width = row1Headers[resizeColumn+1].width +
                        oldColWidth - row1Headers[resizeColumn].width;
                    calculateColumnPositions();
                    myself.repaint();
                }
            });
        }
        
        /**
         * Returns true while the image still lacks ALLBITS, so header repaints continue until it
         * is fully loaded.
         */
        public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height) {
          repaint();
          return img.getHeight(this)<=0 || !( (infoFlags & ImageObserver.ALLBITS)>0 );
        }

        private void repaintList() {
          txnList.repaint();
        }

        /**
         * Returns the column whose right edge lies within 3 px of x, else -1; the last column's
         * right edge never counts. With widths 100 and 150, x 98 returns 0, and x 150 returns -1
         * at the second edge (250).
         */
        private int isOverBorder(int x) {
            int fuzz = 3, currX = 0;
            for (int col = 0; col < numCols - 1; col++) {
                currX += row1Headers[col].width;
                if (x < currX - fuzz)
                    return -1;
                if (x <= currX + fuzz)
                    return col;
            }
            return -1;
        }

        public Dimension getPreferredSize() {
          return renderer.getPreferredSize();
        }
        
        /**
         * The renderer is sized first so that its columns are laid out before the header uses
         * them.
         */
        public void setBounds(int nx, int ny, int nw, int nh) {
          renderer.setBounds(nx,ny,nw,nh);
          super.setBounds(nx,ny,nw,nh);
        }
    
        public void paint(Graphics g) {
          Dimension dim = getSize();
          // On the first paint, or before the shared metrics exist, restores the widths using this
          // header's Graphics and records its width as the renderer's w.
          if ((row1Headers[sizeableColumn].width < 0 && dim.width > 0) || fm == null) {
            restoreColWidths(g, dim.width);
            w = dim.width;
          }
          paintHeader(g, getBackground(), dim);
        }
    }    
}
