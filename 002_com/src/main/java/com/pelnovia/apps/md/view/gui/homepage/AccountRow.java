/*
 * Draws one clickable row of an account list: an indented label on the left, optional text
 * right-aligned at a middle column, and an amount right-aligned at the right edge, joined by
 * dotted leader lines. Painting computes the prefix glyph rectangle that mouseClicked later tests,
 * so the clickable prefix area is the one laid out by the last paint. A click on the prefix runs
 * the prefix action. Any other click tints the text red, shows a wait cursor and runs the row
 * action in a later event, then restores both.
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AccountRow
extends JComponent
implements Accessible, MouseListener {
    /**
     * Shared by every row and returned as is from getPreferredSize, so every row asks for 100 by
     * 25 pixels whatever its text.
     */
    private static Dimension accountRowPrefSz = new Dimension(100, 25);
    private static final int TEXT_UNDERLINE_GAP = 2;
    private static final int INDENT_INCREMENT = 18;
    /**
     * One-pixel butt-capped stroke, dashed 1 on and 6 off, which draws the dotted leader between
     * columns.
     */
    private static final BasicStroke underlineStroke = new BasicStroke(1.0f, 0, 2, 1.0f, new float[]{1.0f, 6.0f}, 0.0f);
    private PelnoviaGUI mdGUI;
    private MDFonts fonts;
    private String left;
    private String middle;
    private String right;
    private int indentLevel = 0;
    private long totalAmount = 0;
    private Action action = null;
    private Action prefixAction = null;
    /**
     * Right edge of the middle text; zero or less means three quarters of the row width is used
     * instead.
     */
    private int middleColumnX = 0;
    private AccountRowPrefix prefix = AccountRowPrefix.NONE;
    /**
     * Used as the source of fired action events when set; otherwise the row itself is the source.
     */
    private Object target = null;
    private Rectangle prefixRect = new Rectangle(0, 0, 0, 0);
    private int maxBaseline = 0;
    private static final int PREFIX_SIZE = 14;
    private Color origFG;

    AccountRow(PelnoviaGUI mdGUI, String left, int indentLevel, String middle, String right, long amount, Object target, Action prefixAction, Action action) {
        this.mdGUI = mdGUI;
        this.fonts = mdGUI.getFonts();
        this.indentLevel = indentLevel;
        this.left = left;
        this.middle = middle;
        this.right = right;
        this.totalAmount = amount;
        this.target = target;
        this.action = action;
        this.prefixAction = prefixAction;
        this.setForeground(mdGUI.getColors().defaultTextForeground);
        // Gap kept between the baseline and the bottom edge: the larger maximum descent of the two
        // fonts, so descenders of either font fit. With a height of 25 and a descent of 5, the
        // baseline sits at 20.
        this.maxBaseline = Math.max(this.fonts.defaultMetrics.getMaxDescent(), this.fonts.monoMetrics.getMaxDescent());
        this.addMouseListener(this);
    }

    public void setPrefixAction(Action prefixAction) {
        this.prefixAction = prefixAction;
    }

    public void setMiddleColumnX(int newMiddleColumnX) {
        this.middleColumnX = newMiddleColumnX;
    }

    public AccountRowPrefix getPrefix() {
        return this.prefix;
    }

    public void setPrefix(AccountRowPrefix prefix) {
        this.prefix = prefix;
    }

    /**
     * Width of the amount in the mono font plus the same 2-pixel gap left before it when the
     * leader is clipped.
     */
    public int getAmountWidth() {
        return this.mdGUI.getFonts().monoMetrics.stringWidth(this.right) + 2;
    }

    @Override
    public Dimension getPreferredSize() {
        return accountRowPrefSz;
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D)g : null;
        int w = this.getWidth();
        int h = this.getHeight();
        int x = 0;
        int y = 0;
        int midColX = this.middleColumnX;
        if (midColX <= 0) {
            // For example, a 400-pixel row with no column set puts the middle text's right edge at
            // 300.
            midColX = x + this.getWidth() * 3 / 4;
        }
        Color amtColor = this.totalAmount < 0 ? this.mdGUI.getColors().negativeBalFG : this.getForeground();
        Shape oldClip = g.getClip();
        int amtW = this.mdGUI.getFonts().monoMetrics.stringWidth(this.right);
        int baselineY = y + this.getHeight() - this.maxBaseline;
        // Each indent level shifts the label 18 pixels, so level 2 starts at 36.
        x += this.indentLevel * 18;
        this.prefixRect.setBounds(x, 0, 14, this.getHeight());
        switch (this.getPrefix()) {
            case NONE: {
                // With no prefix the hit rectangle is emptied, so clicks never reach the prefix
                // action and no space is reserved.
                this.prefixRect.setBounds(0, 0, 0, 0);
                break;
            }
            case EMPTY: {
                // Reserves the 14-pixel glyph slot without drawing, keeping labels aligned with
                // rows that show a glyph.
                x += 14;
                break;
            }
            case PLUS: {
                int ascent = this.mdGUI.getFonts().defaultMetrics.getAscent();
                this.mdGUI.getImages();
                BufferedImage img = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_plus.png", this.getForeground());
                // Centres the glyph on the middle of the text ascent: a baseline of 20, an ascent
                // of 12 and a 10-pixel image give a top y of 20 - 6 - 5 + 1 = 10.
                g.drawImage(img, x, baselineY - ascent / 2 - img.getHeight() / 2 + 1, null);
                x += 14;
                break;
            }
            case MINUS: {
                int ascent = this.mdGUI.getFonts().defaultMetrics.getAscent();
                this.mdGUI.getImages();
                BufferedImage img = MDImages.getBufferedImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_minus.png", this.getForeground());
                g.drawImage(img, x, baselineY - ascent / 2 - img.getHeight() / 2 + 1, null);
                x += 14;
            }
        }
        if (!StringUtils.isEmpty(this.middle)) {
            int middleWidth = this.fonts.monoMetrics.stringWidth(this.middle);
            // The label is clipped to end 5 pixels before the middle text, or before the amount
            // when there is no middle text, so a long label is cut off instead of overlapping.
            g.clipRect(0, 0, midColX - middleWidth - 5, h);
        } else {
            this.fonts.monoMetrics.stringWidth(this.right);
            g.clipRect(0, 0, this.getWidth() - amtW - 5, h);
        }
        g.setFont(this.fonts.defaultText);
        g.setColor(this.getForeground());
        g.drawString(this.left, x, baselineY);
        g.setClip(oldClip);
        int lastX = x + this.fonts.defaultMetrics.stringWidth(this.left) + 2;
        // One line across the whole width is stroked separately under each clip below, so dots
        // show only in the gap between neighbouring texts.
        Path2D line = new Path2D.Double();
        line.moveTo(0.0, baselineY);
        line.lineTo(w, baselineY);
        g.setFont(this.fonts.mono);
        if (!StringUtils.isEmpty(this.middle)) {
            int middleWidth = this.fonts.monoMetrics.stringWidth(this.middle);
            // The leader runs from 2 pixels after the label to 2 pixels before the middle text.
            // The dashed stroke needs Graphics2D, so a plain Graphics draws no leader.
            g.clipRect(lastX, y, midColX - middleWidth - lastX - 2, h);
            if (g2 != null) {
                g2.setStroke(underlineStroke);
                g2.draw(line);
            }
            g.setClip(oldClip);
            g.drawString(this.middle, midColX - middleWidth, baselineY);
            lastX = midColX + 2;
        }
        int rightWidth = this.fonts.monoMetrics.stringWidth(this.right);
        g.clipRect(lastX, y, w - lastX - rightWidth - 2, h);
        if (g2 != null) {
            g2.setStroke(underlineStroke);
            g2.draw(line);
        }
        g.setClip(oldClip);
        // Negative totals use the negative-balance colour; the colour follows the amount given at
        // construction, not later right text.
        g.setColor(amtColor);
        g.drawString(this.right, this.getWidth() - amtW, baselineY);
    }

    private boolean working = false;

    @Override
    public void mouseClicked(MouseEvent evt) {
        Point p = evt.getPoint();
        // A click on the prefix glyph runs the prefix action instead of the row action
        if (this.prefixRect.contains(p) && this.prefixAction != null) {
            // The command string comes from the action's ActionCommandKey value; String.valueOf
            // turns a missing value into "null".
            ActionEvent actionEvent = new ActionEvent(this.target == null ? this : this.target, 1, String.valueOf(this.prefixAction.getValue("ActionCommandKey")));
            this.prefixAction.actionPerformed(actionEvent);
            return;
        }
        this.origFG = this.getForeground();
        this.setForeground(Color.red);
        this.repaint();
        // working stops mouseExited from resetting the wait cursor while the action is pending.
        this.working = true;
        this.setCursor(Cursor.getPredefinedCursor(3));
        MouseEvent inputEvent = evt;
        // The action runs in a later event so the red repaint queued above can be handled first.
        // The original colour and the default cursor are restored after the action returns.
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                AccountRow.this.repaint();
                AccountRow.this.action.actionPerformed(new ActionEvent(AccountRow.this.target == null ? AccountRow.this : AccountRow.this.target, 1, String.valueOf(AccountRow.this.action.getValue("ActionCommandKey"))));
                AccountRow.this.setForeground(AccountRow.this.origFG);
                AccountRow.this.working = false;
                AccountRow.this.setCursor(Cursor.getPredefinedCursor(0));
            }
        });
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
    }

    @Override
    public void mousePressed(MouseEvent evt) {
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
        this.setCursor(Cursor.getPredefinedCursor(12));
    }

    @Override
    public void mouseExited(MouseEvent evt) {
        if (!this.working) {
            this.setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        if (this.accessibleContext == null) {
            // Created once and cached in the inherited field; assistive tools see the row as a
            // label.
            this.accessibleContext = new AccessibleAccountRow();
        }
        return this.accessibleContext;
    }

    public void setRightText(String s) {
        this.right = s;
        this.repaint();
    }

    protected class AccessibleAccountRow
    extends JComponent.AccessibleJComponent {
        protected AccessibleAccountRow() {
            super();
        }

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.LABEL;
        }
    }

    static enum AccountRowPrefix {
        NONE,
        EMPTY,
        PLUS,
        MINUS;

    }
}
