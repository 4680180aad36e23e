package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;

/**
 * Renders the header for the transaction register. This handles making sure
 * the column headers are laid out and rendered properly, and handles
 * user selection of columns for sorting and resizing.
 */
public class RegHeader extends JComponent implements ImageObserver {
  
  private TxnRegisterType registerType;
  private TxnRegister register;
  private MDColors colors;
  private RegisterInfo info;
  
  // column we're resizing and if we've started
  private boolean isDragging = false;
  private int resizeColumn = -1;
  
  // where we stash the points used for drawing column sort arrows
  private int[] arrowPolyX = new int[] {0, 0, 0};
  private int[] arrowPolyY = new int[] {0, 0, 0};
  
  /** Creates a new RegHeader, for laying out the column headings */
  public RegHeader(TxnRegisterType regType, TxnRegister reg, RegisterInfo regInfo) {
    info = regInfo;
    registerType = regType;
    register = reg;
    colors = reg.mdGUI.getColors();

    // connect up the user events
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        int column = info.getColumnForPoint(new Point(evt.getX(), evt.getY()));
        if (column >= 0 && register.columnIsSortable(column)) {
          // if the same column was clicked on again, just toggle the
          // sort ascending status, else, change the sort column.
          if (column == info.getSortColumn()) {
            // Clicking the current sort column flips the direction. Clicking any other column
            // keeps the current direction.
            info.setSortByColumn(column, !info.getSortAscending());
          } else {
            info.setSortByColumn(column, info.getSortAscending());
          }
          
          // tell others
          if (register != null)
            register.sortFieldUpdated();
        }
        repaint();
      }
      
      @Override
      public void mousePressed(MouseEvent evt) {
        // A negative result means the press was not on a column border, so no resize starts.
        resizeColumn = info.isOverColumnBorder(evt.getX());
        if (resizeColumn >= 0)
          isDragging = true;
        else
          isDragging = false;
        repaint();
      }
      
      @Override
      public void mouseReleased(MouseEvent evt) {
        if (isDragging) {
          if (register != null)
            register.columnsResized();
          RegHeader.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        isDragging = false;
        resizeColumn = -1;
        repaint();
      }
      
      @Override
      public void mouseExited(MouseEvent evt) {
        // While dragging, the resize cursor stays even after the pointer leaves the header.
        if (!isDragging)
          RegHeader.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    });
    
    addMouseMotionListener(new MouseMotionListener() {
      @Override
      public void mouseMoved(MouseEvent evt) {
        if (info.isOverColumnBorder(evt.getX()) >= 0)
          RegHeader.this.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        else
          RegHeader.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        repaint();
      }
      
      @Override
      public void mouseDragged(MouseEvent evt)  {
        // A drag that did not start on a border only resets the cursor.
        if (!isDragging) {
          RegHeader.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          return;
        }
        
        // if rowrectangles hasn't been initialized yet, bail
        if (info.rowRectangles == null)
          return;
        
        // when dragging, check to make sure we don't drag the line too far
        // past other columns
        int x = evt.getX();
        
        // The resize trades width between resizeColumn and the column after it, so the total width
        // stays the same. This assumes a column after resizeColumn exists. Example: columns before
        // the border total 100, widths 80 and 60, drag to x=250. x is clamped to 100+80+60-2=238,
        // giving widths 138 and 2.
        int prevColWidths = 0;
        for (int i=0; i<resizeColumn; i++)
          prevColWidths += info.rowRectangles[i].width;
        
        if (x < prevColWidths+2)
          x = prevColWidths+2;
        
        if (x > (prevColWidths + info.rowRectangles[resizeColumn].width + 
                    info.rowRectangles[resizeColumn+1].width - 2))
          x = prevColWidths + info.rowRectangles[resizeColumn].width + 
                    info.rowRectangles[resizeColumn+1].width - 2;
        
        // set these columns for the new widths
        int oldColWidth = info.rowRectangles[resizeColumn].width;
        // Widths never go below 4. If that floor applies, the next column absorbs the difference,
        // so their sum is still unchanged.
        info.rowRectangles[resizeColumn].width = Math.max(4, x - prevColWidths);
        info.rowRectangles[resizeColumn+1].width = info.rowRectangles[resizeColumn+1].width +
          oldColWidth - info.rowRectangles[resizeColumn].width;
        
        // recompute the column positions from the new widths
        calculateColumnPositions(info);
            
        // redraw.
        repaint();
          
        if (register != null) 
          register.repaint();
      }
      
    });

  }
  
  // figure out the starting position of each column of the header
  private void calculateColumnPositions(RegisterInfo info) {
    // Each x is the running sum of the widths before it. Widths 80, 60, 100 give x positions 0,
    // 80, 140.
    for (int i = 0; i < info.rowRectangles.length; i++)
      if (i == 0)
        info.rowRectangles[i].x = 0;
      else
        info.rowRectangles[i].x = info.rowRectangles[i-1].x + 
                                  info.rowRectangles[i-1].width;
  }

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    // if we're being updated, update
    repaint();
    // Returning true asks for further updates. That happens while the image height is still
    // unknown or not all of its bits have arrived.
    return (img.getHeight(this) <= 0) || ((infoflags & ImageObserver.ALLBITS) == 0);
  }
  
  public Dimension getPreferredSize() {
    // The height fits one header line for each row a transaction occupies.
    return new Dimension(500, info.rowHeight*registerType.getRowsPerTxn());
  }

  public Dimension getMinimumSize() {
    return new Dimension(100, info.rowHeight*registerType.getRowsPerTxn());
  }
  
  /** paints the register header. */
  @Override
  public void paint(Graphics g) {
    Rectangle bounds = getBounds();
    // check to make sure the columns are sized properly
    info.checkColumns(bounds.width);
    paintHeader(g, bounds, info);
  }
  
  public void paintHeader(Graphics g, Rectangle bounds, RegisterInfo info) {
    /* if the graphics is 2D (we're only expecting this, actually) use
     * better antialiasing to make the display look cleaner. */
    if (g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                          UiUtil.TEXT_ANTIALIAS_HINT);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
    }
    g.setFont(info.listFont);
    
    int w = (int)bounds.width;
    int h = (int)bounds.height;
    int numCols = registerType.getNumColumns();
    int numRows = registerType.getRowsPerTxn();
    // Integer division. A height of 40 with 2 rows per transaction gives 20.
    int rowHeight = h / numRows;
    Shape c;
    Rectangle[] rects = info.rowRectangles;
    // Nothing is drawn, not even the background, until the column rectangles exist. Painting needs
    // at least numCols of them.
    if (rects == null)
      return;
    
    Graphics2D g2 = null;
    Paint oldPaint = null;
    if (g instanceof Graphics2D) {
      g2 = (Graphics2D)g;
      oldPaint = g2.getPaint();
    }
    
    // draw the background
    g.setColor(colors.headerBG);
    g.fillRect(bounds.x, 0, bounds.width-1, bounds.height-1);
    if (g2 != null)
      g2.setPaint(oldPaint);
    
    // draw the outline
    g.setColor(colors.headerBorder);
    g.drawLine(bounds.x, 0+h-1, bounds.x + w - 1, 0 + h - 1);
    g.drawLine(bounds.x, 0, bounds.x + w - 1, 0);
    
    // draw the column borders
    for (int i = numCols - 1; i > 0; i--)
      g.drawLine(bounds.x+rects[i].x, 3, bounds.x+rects[i].x, 0+h-4);
    
    // draw direction arrow for the column being sorted
    int sortColumn = info.getSortColumn();
    if ((sortColumn >= 0) && (sortColumn < rects.length)) {
      Rectangle r = rects[sortColumn];
      
      // draw arrow
      g.setColor(Color.gray);
      if (info.getSortAscending()) {
        // The triangle is 8 pixels wide and 8 tall, inset 3 from the column's right edge.
        // Ascending puts the point at the top. The point arrays are reused on every paint.
        arrowPolyX[0] = bounds.x + r.x + r.width - 3;
        arrowPolyX[1] = bounds.x + r.x + r.width - 7;
        arrowPolyX[2] = bounds.x + r.x + r.width - 11;
        arrowPolyY[0] = 0 + r.y + 13;
        arrowPolyY[1] = 0 + r.y + 5;
        arrowPolyY[2] = 0 + r.y + 13;
        
      } else {
        arrowPolyX[0] = bounds.x + r.x + r.width - 3;
        arrowPolyX[1] = bounds.x + r.x + r.width - 7;
        arrowPolyX[2] = bounds.x + r.x + r.width - 11;
        arrowPolyY[0] = 0 + r.y + 5;
        arrowPolyY[1] = 0 + r.y + 13;
        arrowPolyY[2] = 0 + r.y + 5;
      }
      g.fillPolygon(arrowPolyX, arrowPolyY, 3);
    }
    
    c = g.getClip();
    int textLine = 0 + h - 5;
    g.setColor(colors.defaultTextForeground);
    
    // paint the column name for each column
    bounds.y = 0;
    for (int r = 0; r < numRows; r++) {
      for (int i = numCols - 1; i >= 0; i--)
        registerType.paintField(g, info, bounds, rects[i],
                                registerType.getColumnLabel(r, i), 
                                2, c);
      
      // Each label row is drawn one rowHeight lower by shifting the graphics origin.
      g.translate(0, rowHeight);
      
    }
    
  }
  
}
