/*
 * Paints a small antialiased filled triangle whose tip faces north, south, east or west. Length
 * runs along the pointing direction and width across it, so the reported icon width and height
 * swap for the two vertical directions. An enabled arrow takes the component's foreground (black
 * without a component); a disabled one takes the look and feel's disabled label colour, with grey
 * as a fallback. Any direction other than NORTH, SOUTH or WEST is drawn as EAST.
 */
package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A filled triangle pointing in one of the directions NORTH, SOUTH, EAST or WEST of
 * SwingConstants. A disabled arrow is drawn in the disabled text colour.
 */
public class ArrowIcon
  implements Icon
{
  private final int direction;
  private final boolean enabled;
  private final int length;
  private final int width;

  public ArrowIcon(int direction, boolean enabled) {
    // Defaults of 5 long and 9 wide: a SOUTH arrow is then 9 pixels wide and 5 high, an EAST one 5
    // wide and 9 high.
    this(direction, enabled, 5, 9);
  }

  /**
   * @param length the size along the pointing direction
   * @param width the size across it
   */
  public ArrowIcon(int direction, boolean enabled, int length, int width) {
    this.direction = direction;
    this.enabled = enabled;
    this.length = length;
    this.width = width;
  }

  private boolean isVertical() {
    return direction == SwingConstants.NORTH || direction == SwingConstants.SOUTH;
  }

  public int getIconWidth() {
    return isVertical() ? width : length;
  }

  public int getIconHeight() {
    return isVertical() ? length : width;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    Polygon p = new Polygon();
    int w = getIconWidth(), h = getIconHeight();
    switch (direction) {
      case SwingConstants.NORTH:
        // Base along the bottom edge, tip at the top centre; w / 2 is integer division, so with w
        // 9 the tip sits at x + 4.
        p.addPoint(x, y + h); p.addPoint(x + w, y + h); p.addPoint(x + w / 2, y);
        break;
      case SwingConstants.SOUTH:
        p.addPoint(x, y); p.addPoint(x + w, y); p.addPoint(x + w / 2, y + h);
        break;
      case SwingConstants.WEST:
        p.addPoint(x + w, y); p.addPoint(x + w, y + h); p.addPoint(x, y + h / 2);
        break;
      default: // EAST
        p.addPoint(x, y); p.addPoint(x, y + h); p.addPoint(x + w, y + h / 2);
        break;
    }
    // Works on a copy so the antialiasing hint and colour do not leak into the caller's graphics;
    // the copy is disposed after filling.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Color fg = enabled ? (c != null ? c.getForeground() : Color.black)
                       : UIManager.getColor("Label.disabledForeground");
    g2.setColor(fg != null ? fg : Color.gray);
    g2.fillPolygon(p);
    g2.dispose();
  }
}
