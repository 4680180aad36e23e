/*
 * Draws one clickable row: left text at an indent, an optional plus or minus glyph prefix, an
 * optional middle column, and a right-aligned amount, with dotted leader lines between them.
 * paintComponent works out prefixRect, and mouseReleased uses it for hit testing, so clicks are
 * judged against the last painted layout. A press saves the foreground and turns the text red.
 * Entering or exiting the row cancels the press. A release in the prefix area runs prefixAction at
 * once; any other release queues the main action on the event thread with a wait cursor.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Path2D;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A row of information about an account, including a possible indent level, a name, a balance and
 * (possibly) and "change in balance".
 */
public class AccountRow extends JComponent implements Accessible, MouseListener {

  public enum ColumnAlignment {
    LEFT,
    CENTER,
    RIGHT
  }

  /**
   * All rows share this 100x25 preferred size, so a row's width comes from its layout and not from
   * its text.
   */
  private static Dimension accountRowPrefSz = new Dimension(100, 25);
  private static final int TEXT_UNDERLINE_GAP = 2;
  private static final int INDENT_INCREMENT = 18;
  /**
   * The dash pattern of 1 pixel on and 6 off gives the dotted leader.
   */
  private static final BasicStroke underlineStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{1, 6}, 0);

  private PelnoviaGUI mdGUI;
  private MDFonts fonts;
  private String left;
  private String middle;
  private String right;
  private int indentLevel = 0;
  private long totalAmount = 0;
  private Action action = null;
  private Action prefixAction = null;
  private int middleColumnX = 0; // position from left side at which middle column should be drawn
  private ColumnAlignment middleColumAlignment = ColumnAlignment.RIGHT ;  // alignment type
  private AccountRowPrefix prefix = AccountRowPrefix.NONE;
  /**
   * Used as the source of fired ActionEvents when non-null. Otherwise the row itself is the
   * source.
   */
  private Object target = null;
  /**
   * Rebuilt on each paint. It stays zero-sized for NONE, so clicks never count as prefix clicks.
   */
  private Rectangle prefixRect = new Rectangle(0,0,0,0);

  AccountRow(PelnoviaGUI mdGUI, String left, int indentLevel, String middle, String right, long total, Object target, Action prefixAction, Action action) {
    this.mdGUI = mdGUI;
    this.fonts = mdGUI.getFonts();

    this.indentLevel = indentLevel;
    this.left = left;
    this.middle = middle;
    this.right = right;
    this.totalAmount = total;
    this.target = target;
    this.action = action;
    this.prefixAction = prefixAction;
    setForeground(mdGUI.getColors().defaultTextForeground);
    // Holds the default font's maximum descent. Baselines sit this far above the bottom edge so
    // descenders stay inside the row.
    maxBaseline = Math.max(fonts.defaultMetrics.getMaxDescent(), fonts.defaultMetrics.getMaxDescent());
    addMouseListener(this);
  }

  public void setPrefixAction(Action prefixAction) {
    this.prefixAction = prefixAction;
  }

  /**
   * An x of 0 or less makes paintComponent fall back to its automatic placement.
   */
  public void setMiddleColumnX(int x, ColumnAlignment ca) {
    middleColumnX = x;
    middleColumAlignment = ca;
  }

  public AccountRowPrefix getPrefix() {
    return prefix;
  }

  public void setPrefix(AccountRowPrefix prefix) {
    this.prefix = prefix;
  }

  @Override
  public Dimension getPreferredSize() {
    return accountRowPrefSz;
  }

  private int maxBaseline = 0;
  private static final int PREFIX_SIZE = 14;
  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2  = (g instanceof Graphics2D) ? (Graphics2D) g : null;
    int w = getWidth();
    int h = getHeight();

    int x = 0;
    int y = 0;
    // position of the middle column, from left of screen.
    int midColX = middleColumnX;
    ColumnAlignment midColAlign = middleColumAlignment;
    // Automatic placement is right-aligned at three quarters of the width. At width 400 the column
    // ends at 300, so a 60-pixel middle string starts at 240.
    if (midColX <= 0) {
      midColX = x + ((getWidth() * 3) / 4);
      midColAlign = ColumnAlignment.RIGHT;
    }

    // Only the amount is drawn in this colour; negative totals use the negative-balance colour.
    Color amtColor = (totalAmount < 0 ? mdGUI.getColors().negativeBalFG : getForeground());

    Shape oldClip = g.getClip();

    int rightWidth = fonts.defaultMetrics.stringWidth(right);
    // For example, a height of 25 with a descent of 5 puts the baseline at y = 20.
    int baselineY = y + getHeight() - maxBaseline;

    // Each level indents by 18 pixels, so level 2 starts at x = 36.
    x += indentLevel * INDENT_INCREMENT;
    // The 14-pixel-wide, full-height hit area sits at the indent. EMPTY draws no glyph but keeps
    // this area clickable and shifts the text past it.
    prefixRect.setBounds(x, 0, PREFIX_SIZE, getHeight());
    switch (getPrefix()) {
      case NONE:
        prefixRect.setBounds(0,0,0,0);
        break;
      case EMPTY:
        x+=PREFIX_SIZE;
        break;
      case PLUS: {
        int ascent = fonts.defaultMetrics.getAscent();
        Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_plus.png", getForeground());
        // Centres the glyph on the middle of the text ascent, one pixel lower.
        g.drawImage(img, x, baselineY-ascent/2 - img.getHeight(null)/2 +1, null);
        x+=PREFIX_SIZE;
        break;
      }
      case MINUS: {
        int ascent = fonts.defaultMetrics.getAscent();
        Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_minus.png", getForeground());
        g.drawImage(img, x, baselineY-ascent/2 - img.getHeight(null)/2 +1, null);
        x+=PREFIX_SIZE;
        break;
      }
    }

    Rectangle middleRect = new Rectangle(0, 0, 0, h);
    if (!StringUtils.isEmpty(middle)) {
      // A whitespace-only middle gets width 0. No middle text or leader is drawn for it, but the
      // left text is still clipped at the column position.
      middleRect.width = StringUtils.isBlank(middle) ? 0 : fonts.defaultMetrics.stringWidth(middle);
      switch (midColAlign) {
        case LEFT:
          middleRect.x = midColX;
          break;
        case CENTER:
          middleRect.x = midColX - (middleRect.width / 2);
          break;
        case RIGHT:
          middleRect.x = midColX - middleRect.width;
          break;
      }
      // Clips the left text so it cannot run into the middle column. With no middle text, the clip
      // stops 5 pixels before the amount instead.
      g.clipRect(0, 0, middleRect.x, h);
    } else {
      g.clipRect(0, 0, getWidth() - rightWidth -5, h);
    }

    g.setFont(fonts.defaultText);
    g.setColor(getForeground());
    g.drawString(left, x, baselineY);
    g.setClip(oldClip);

    // Where the next leader segment begins: 2 pixels past the end of the left text.
    int lastX = x + fonts.defaultMetrics.stringWidth(left) + TEXT_UNDERLINE_GAP;

    // dotted leader line along the text baseline
    Path2D line = new Path2D.Double();
    // The line spans the whole width. Each segment shows only inside the clip set just before it
    // is drawn.
    line.moveTo(0, baselineY);
    line.lineTo(w, baselineY);

    g.setFont(fonts.defaultText);


    // for the middle
    if (middleRect.width > 0) {
      // Limits the leader to the gap between the left text and 2 pixels before the middle text.
      g.clipRect(lastX, y, (middleRect.x-lastX)-TEXT_UNDERLINE_GAP, h);
      if (g2 != null) {
        // Custom strokes need Graphics2D. On a plain Graphics no leaders are drawn.
        g2.setStroke(underlineStroke);
        g2.draw(line);
      }
      g.setClip(oldClip);
      g.drawString(middle, middleRect.x, baselineY);
      lastX = middleRect.x + middleRect.width + TEXT_UNDERLINE_GAP;
    }

//  >>>>>>> FOR THE MONEY <<<<<<<<<
    {
      // The final leader runs from lastX to 2 pixels before the amount. The amount itself is drawn
      // unclipped, flush right.
      g.clipRect(lastX, y, ((w-lastX)-rightWidth)-TEXT_UNDERLINE_GAP, h);
      if (g2 != null) {
        g2.setStroke(underlineStroke);
        g2.draw(line);
      }
      g.setClip(oldClip);
      g.setFont(fonts.defaultText);
      g.setColor(amtColor);
      g.drawString(right, w - rightWidth, baselineY);
    }

  }

  /**
   * True while the queued action is pending. mouseExited then keeps the wait cursor up.
   */
  private boolean working = false;
  private MouseEvent pressedEvent = null;
  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent evt) {
    // A release with no recorded press, or whose press was cancelled by enter or exit, is ignored.
    if (pressedEvent==null)
      return;

    Point p = evt.getPoint();

    // The prefix action runs at once, after the press state and colour are reset.
    if (prefixRect.contains(p) && prefixAction!=null) {
      // The event id is 1. String.valueOf turns a missing ACTION_COMMAND_KEY into "null".
      ActionEvent actionEvent = new ActionEvent(target == null ? this : target, 1, String.valueOf(prefixAction.getValue(Action.ACTION_COMMAND_KEY)));
      pressedEvent = null;
      if (origFG!=null) {
        setForeground(origFG);
      }
      origFG = null;
      prefixAction.actionPerformed(actionEvent);
      return;
    }

    // run the action later on the event thread, showing a wait cursor meanwhile
    repaint();
    working = true;
    pressedEvent = null;
    if (origFG!=null) {
      setForeground(origFG);
    }
    origFG = null;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        AccountRow.this.repaint();
        AccountRow.this.action.actionPerformed(new ActionEvent(target==null ? AccountRow.this : target, 1, String.valueOf(AccountRow.this.action.getValue(Action.ACTION_COMMAND_KEY))));

        // Clears any press made while the action was pending.
        if (pressedEvent!=null) {
          pressedEvent = null;
          if (origFG!=null) {
            setForeground(origFG);
          }
          origFG = null;
        }

        working = false;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    });
  }

  private Color origFG;
  @Override
  public void mousePressed(MouseEvent e) {
    // The saved colour is restored by a release, an enter or an exit.
    pressedEvent = e;
    origFG = getForeground();
    setForeground(Color.red);
  }

  @Override public void mouseEntered(MouseEvent e) {
    // A stray enter cancels the pending press, so a later release does nothing.
    if (pressedEvent!=null) {
      pressedEvent = null;
      if (origFG!=null) {
        setForeground(origFG);
      }
      origFG = null;
    }
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  @Override public void mouseExited(MouseEvent e) {
    if (pressedEvent!=null) {
      pressedEvent = null;
      if (origFG!=null) {
        setForeground(origFG);
      }
      origFG = null;
      repaint();
    }
    // Keeps the wait cursor while a queued action is still running.
    if (!working) { setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); }
  }

  public AccessibleContext getAccessibleContext() {
    // Created on first request. It reports the row as a label.
    if (accessibleContext == null)
      accessibleContext = new AccessibleAccountRow();
    return accessibleContext;
  }

  //
  // Accessibility Support
  //
  protected class AccessibleAccountRow extends JComponent.AccessibleJComponent {

      protected AccessibleAccountRow() {}

      public AccessibleRole getAccessibleRole() {
          return AccessibleRole.LABEL;
      }

  }  // innerclass AccessibleAccountRow

  public void setRightText(String s) {
    // Only the text changes, so the amount colour still follows totalAmount.
    this.right = s;
    repaint();
  }

  /**
   * NONE has no prefix, EMPTY reserves a blank clickable slot, and PLUS or MINUS draw a glyph.
   */
  enum AccountRowPrefix {
    NONE, EMPTY, PLUS, MINUS;
  }
}
