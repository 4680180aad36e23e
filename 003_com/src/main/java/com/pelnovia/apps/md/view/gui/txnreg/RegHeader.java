/*
 * Draws the column header of a transaction register and lets the user sort by clicking a column or
 * resize columns by dragging a border. The mouse listeners and the painter share one RegisterInfo:
 * the sort key goes through getSortID and setSortByID, and the column geometry lives in
 * rowRectangles, which dragging rewrites in place and painting reads. The register is told after a
 * sort change (sortFieldUpdated) or a finished drag (columnsResized), but during a drag it is only
 * repainted.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.TxnSortOrder;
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

public class RegHeader extends JComponent implements ImageObserver {

  // whether the user is dragging a column border
  private boolean isDragging = false;
  // the column whose right border is being dragged
  private int resizeColumn = -1;
  // the register type
  private TxnRegisterType registerType;
  // the register or another component that needs to adjust for column resizing
  private TxnRegister register;

  // colors used by the register
  private MDColors colors;
  /**
   * Shared with the register: column rectangles, sort state, row height and list font all come
   * from here.
   */
  private RegisterInfo info;

  /**
   * Vertices of the sort-arrow triangle, refilled on each paint.
   */
  private int[] arrowPolyX = new int[]{0, 0, 0};
  private int[] arrowPolyY = new int[]{0, 0, 0};

  public RegHeader(TxnRegisterType regType, TxnRegister reg, RegisterInfo registerInfo) {
    info = registerInfo;
    registerType = regType;
    register = reg;
    colors = reg.mdGUI.getColors();

    // our mouse listener
    addMouseListener(
            new MouseAdapter() {
              // A click on a different column starts sorting by that column's key in the current
              // direction, or ascending if nothing is sorted yet. A click on the sorted column
              // inverts the direction. If the column maps to no sort order, only a repaint
              // happens.
              public void mouseClicked(MouseEvent evt) {
                int column = info.getColumnForPoint(new Point(evt.getX(), evt.getY()));
                TxnSortOrder clickedSortOrder = registerType.columnViewToModel(column);
                if (clickedSortOrder != null) {
                  TxnSortOrder currentOrder = info.getSortID();
                  // Both sides are normalized to their ascending form, so the same key counts as a
                  // match whichever way it is sorted now.
                  if (currentOrder == null || clickedSortOrder.derivedOrder(true) != currentOrder.derivedOrder(true)) {
                    boolean ascending = (currentOrder == null) || currentOrder.isAscending();
                    info.setSortByID(clickedSortOrder.derivedOrder(ascending));
                  } else {
                    // same sort key, invert sort order
                    info.setSortByID(currentOrder.getInvertedOrder());
                  }
                  if (register != null) {
                    register.sortFieldUpdated();
                  }
                }
                repaint();
              }

              // A drag only counts if the press lands on a border; resizeColumn is the index of
              // the column left of that border, or negative if there is none.
              public void mousePressed(MouseEvent evt) {
                resizeColumn = info.isOverColumnBorder(evt.getX());
                if (resizeColumn >= 0) {
                  isDragging = true;
                } else {
                  isDragging = false;
                }
                repaint();
              }

              // The register is told about the resize once, on release, and only if a drag
              // actually took place.
              public void mouseReleased(MouseEvent evt) {
                if (isDragging) {
                  if (register != null) {
                    register.columnsResized();
                  }
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                isDragging = false;
                resizeColumn = -1;
                repaint();
              }

              // The resize cursor stays while dragging, even when the pointer leaves the header.
              public void mouseExited(MouseEvent evt) {
                if (!isDragging) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
              }
            }
    );

    // our mouse motion listener
    this.addMouseMotionListener(
            new MouseMotionListener() {
              public void mouseMoved(MouseEvent evt) {
                if (info.isOverColumnBorder(evt.getX()) >= 0) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                } else {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                repaint();
              }

              public void mouseDragged(MouseEvent evt) {
                if (!isDragging) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                  return;
                }

                // the user is dragging a column border to resize it

                // return if some data is missing
                if (info.rowRectangles == null) {
                  return;
                }

                int x = evt.getX();

                // calculate x position at left of resize column
                int prevColWidths = 0;
                // The widths of the columns left of the dragged one add up to that column's left
                // edge.
                for (int i = 0; i < resizeColumn; i++) {
                  prevColWidths = prevColWidths + info.rowRectangles[i].width;
                }

                // limit left side position
                if (x < prevColWidths + 2) {
                  x = prevColWidths + 2;
                }

                // limit right side position
                if (x > prevColWidths +
                        info.rowRectangles[resizeColumn].width +
                        info.rowRectangles[resizeColumn + 1].width - 2) {
                  x = prevColWidths +
                          info.rowRectangles[resizeColumn].width +
                          info.rowRectangles[resizeColumn + 1].width - 2;
                }

                // The right-hand neighbour absorbs the change, so the pair's total width stays
                // fixed. Continuing the example, x = 150 gives widths 50 and 60 + 80 - 50 = 90.
                int oldColWidth = info.rowRectangles[resizeColumn].width;

                info.rowRectangles[resizeColumn].width =
                        Math.max(4, x - prevColWidths);

                info.rowRectangles[resizeColumn + 1].width =
                        info.rowRectangles[resizeColumn + 1].width +
                                oldColWidth -
                                info.rowRectangles[resizeColumn].width;
                // The widths changed, so every column's x must be rebuilt before painting.
                calculateColumnPositions(info);
                repaint();
                if (register != null) {
                  register.repaint();
                }
              }
            }
    );
  }

  /**
   * Lays the columns end to end from 0, so each x is the previous column's x plus its width; for
   * example, widths 50, 90 and 40 give x values 0, 50 and 140.
   */
  private void calculateColumnPositions(RegisterInfo info) {

    for (int i = 0; i < info.rowRectangles.length; i++) {
      if (i == 0) {
        info.rowRectangles[i].x = 0;
      } else {
        info.rowRectangles[i].x = info.rowRectangles[i - 1].x +
                info.rowRectangles[i - 1].width;
      }
    }
  }

  /**
   * Repaints on every image notification. It returns true, asking for more updates, while the
   * height is still unknown or the image is not fully loaded.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    repaint();
    return img.getHeight(this) <= 0 || (infoflags & ImageObserver.ALLBITS) == 0;
  }

  /**
   * The height holds one row per line of a transaction; only the width differs from the minimum
   * size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(500, info.rowHeight * registerType.getRowsPerTxn());
  }

  public Dimension getMinimumSize() {
    return new Dimension(100, info.rowHeight * registerType.getRowsPerTxn());
  }

  /**
   * checkColumns gets the current width first, so the rectangles match the header's actual size
   * before drawing.
   */
  public void paint(Graphics g) {
    Rectangle bounds = getBounds();
    info.checkColumns(bounds.width);
    paintHeader(g, bounds, info);
  }

  public void paintHeader(Graphics g, Rectangle bounds, RegisterInfo info) {
    // set the antialias setting
    if (g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    // set the font to the list font
    g.setFont(info.listFont);
    int x = bounds.x;
    int y = bounds.y;
    int w = bounds.width;
    int h = bounds.height;

    int numCols = registerType.getNumColumns();
    int numRows = registerType.getRowsPerTxn();
    // The row height comes from splitting the given bounds evenly among the rows, not from
    // info.rowHeight.
    int rowHeight = h / numRows;

    Rectangle[] rects = info.rowRectangles;
    // if there are no columns defined yet,
    // just return, don't draw anything
    if (rects == null) {
      return;
    }
    // The paint is saved so it can be restored after the background fill.
    Graphics2D g2 = null;
    Paint oldPaint = null;
    if (g instanceof Graphics2D) {
      g2 = (Graphics2D) g;
      oldPaint = g2.getPaint();
    }

    // draw the background
    g.setColor(colors.headerBG);
    g.fillRect(x, y, w, h);

    if (g2 != null) {
      g2.setPaint(oldPaint);
    }

    // draw the top and bottom lines and the column separators
    g.setColor(colors.headerBorder);
    g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    g.drawLine(x, y, x + w - 1, y);
    // There is a separator at the left edge of each column except the first, inset 3 px at the top
    // and 4 px at the bottom.
    for (int i = numCols - 1; i > 0; i--) {
      g.drawLine(x + rects[i].x, y + 3, x + rects[i].x, y + h - 4);
    }

    // The triangle is 8 px wide and ends 3 px inside the sort column's right edge, centred
    // vertically on the first row. For example, with rowHeight 20 and ascending order, the y
    // values are 14, 6 and 14, so the apex points up.
    int sortColumn = info.getSortColumn();
    if (sortColumn >= 0 && sortColumn < rects.length) {
      Rectangle r = rects[sortColumn];
      g.setColor(Color.gray);
      int vertCenter = rowHeight / 2;
      arrowPolyX[0] = (x + r.x + r.width) - 3;
      arrowPolyX[1] = (x + r.x + r.width) - 7;
      arrowPolyX[2] = (x + r.x + r.width) - 11;
      // the arrow points up for ascending order, down otherwise
      if (info.getSortAscending()) {
        arrowPolyY[0] = (y + r.y + vertCenter + 4);
        arrowPolyY[1] = (y + r.y + vertCenter - 4);
        arrowPolyY[2] = (y + r.y + vertCenter + 4);
      } else {
        arrowPolyY[0] = (y + r.y + vertCenter - 4);
        arrowPolyY[1] = (y + r.y + vertCenter + 4);
        arrowPolyY[2] = (y + r.y + vertCenter - 4);
      }
      g.fillPolygon(arrowPolyX, arrowPolyY, 3);
    }

    // The clip is read once and passed to every paintField call.
    Shape c = g.getClip();

    g.setColor(colors.defaultTextForeground);
    int untranslate = 0;
    // Each row's labels are painted, columns right to left, after translating down by one row. The
    // total shift is undone at the end so the caller's origin is restored.
    for (int r = 0; r < numRows; r++) {
      for (int i = numCols - 1; i >= 0; i--) {
        registerType.paintField(g, info, bounds, rects[i], registerType.getColumnLabel(r, i), 2, c);
      }
      g.translate(0, rowHeight);
      untranslate += rowHeight;
    }
    g.translate(0, -untranslate);
  }

}
