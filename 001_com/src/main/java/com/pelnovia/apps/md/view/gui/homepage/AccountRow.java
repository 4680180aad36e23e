/*
 * Paints one line of the home page account list and turns clicks on it into actions. From the
 * left, painting lays out an indent of 28 pixels per level, an optional 14-pixel expand or
 * collapse prefix, the left label, an optional middle label anchored at a column, and the right
 * text. The right text is right-aligned in the mono font, and a dotted line along the shared
 * baseline joins the pieces. Each piece is drawn inside its own clip so they never overlap. The
 * prefix rectangle worked out while painting is reused by the mouse handler to choose between the
 * prefix action and the main action. Pressing tints the row red until the click finishes or the
 * pointer leaves.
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
 * A row for the home page account lists - allows this to have different
 * colors - different fonts and (most important of all) a dotted line
 * to draw the eye across from the left to the right.
 */
public class AccountRow extends JComponent implements Accessible, MouseListener {


	/**
	 * How the middle label sits on middleColumnX: starting at it, centred on it, or ending at it.
	 */
	public enum ColumnAlignment { LEFT, CENTER, RIGHT };

    /**
     * One preferred size object shared by every row; the actual width is left to the layout.
     */
    private static Dimension accountRowPrefSz = new Dimension(100,25);
    private static final int TEXT_UNDERLINE_GAP = 2;
    private static final int INDENT_INCREMENT = 28;
    /**
     * A 1-pixel dash followed by a 6-pixel gap, which gives the dotted leader line.
     */
    private static final BasicStroke underlineStroke = new BasicStroke(
			1f,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL,
			1f,
			new float[]{1f,6f},
			0f);

    private PelnoviaGUI mdGUI;
    private MDFonts fonts;
    private String left;
    private String middle;
    private String right;
    private int indentLevel = 0;
    /**
     * Only its sign is used: a negative amount paints the right text in the negative balance
     * colour.
     */
    private long totalAmount = 0;
    private Action action = null;
    private Action prefixAction = null;
    /**
     * Zero or less means no column was set, and painting falls back to three quarters of the
     * width, right aligned.
     */
    private int middleColumnX = 0;
    private ColumnAlignment middleColumAlignment = ColumnAlignment.RIGHT;
    private AccountRowPrefix prefix = AccountRowPrefix.NONE;
    private Object target = null;
    /**
     * Hit area of the prefix glyph, recomputed on every paint and read by mouseReleased; it is
     * empty when the row has no prefix.
     */
    private Rectangle prefixRect = new Rectangle(0,0,0,0);
    /**
     * Largest descent of the two fonts; the baseline sits this far above the bottom so descenders
     * of either font fit, e.g. height 25 and descent 5 give baseline 20.
     */
    private int maxBaseline = 0;

    private static final int PREFIX_SIZE = 14;



    /**
     * NONE draws nothing and reserves no space; EMPTY reserves the prefix width without a glyph so
     * the label lines up with rows that have one; PLUS and MINUS draw the collapsed and expanded
     * glyphs.
     */
    enum AccountRowPrefix { NONE, EMPTY, PLUS, MINUS }


    /**
     * target, when not null, becomes the source of fired action events instead of the row itself.
     */
    AccountRow(PelnoviaGUI mdGUI, String left, int indentLevel, String middle, String right,
               long amount, Object target, Action prefixAction, Action action) {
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
        setForeground(mdGUI.getColors().defaultTextForeground);
        // Font metrics have to be ready before the descents below can be measured.
        fonts.updateMetricsIfNecessary(getGraphics());
        maxBaseline = Math.max(
                fonts.defaultMetrics.getMaxDescent(),
                fonts.monoMetrics.getMaxDescent());
        addMouseListener(this);
    }

    public void setPrefixAction(Action prefixAction) {
        this.prefixAction = prefixAction;
    }

    public void setMiddleColumnX(int newMiddleColumnX, ColumnAlignment alignment) {
        this.middleColumnX = newMiddleColumnX;
        this.middleColumAlignment = alignment;
    }

    public AccountRowPrefix getPrefix() {
        return prefix;
    }

    public void setPrefix(AccountRowPrefix prefix) {
        this.prefix = prefix;
    }

    public Dimension getPreferredSize() { return accountRowPrefSz; }

    public void paintComponent(Graphics g_) {
        fonts.updateMetricsIfNecessary(g_);
        // The dotted lines need Graphics2D for the stroke; with plain Graphics they are skipped
        // but all text is still drawn.
        Graphics2D g2 = g_ instanceof Graphics2D ? (Graphics2D)g_ : (Graphics2D) null;

        int w = getWidth();
        int h = getHeight();
        int x = 0, y = 0;

        int midColX = this.middleColumnX;
        ColumnAlignment midColAlign = this.middleColumAlignment;
        // For example, in a 400-pixel row with no column set, the middle label's right edge goes
        // at x = 300.
        if (midColX<=0) {
            midColX = x + getWidth() * 3 / 4;
            midColAlign = ColumnAlignment.RIGHT;
        }
        Color amtColor = (totalAmount<0)
                ? mdGUI.getColors().negativeBalFG
                : getForeground();

        // save the original clip, we'll draw each string in a clip rect
        Shape oldClip = g_.getClip();
        // measure the right text width
        int rightWidth = fonts.monoMetrics.stringWidth(right);
        // baseline of the text
        int baselineY = y + getHeight() - maxBaseline;
        // draw the left in the default text font, left aligned

        ///////////////////////////////////////////////////////
        // indent the left text as specified
        x += indentLevel * INDENT_INCREMENT;
        // The prefix hit area starts where the indent ends, e.g. level 2 gives x = 56, and spans
        // the full row height; NONE clears it again so clicks never reach the prefix action.
        prefixRect.setBounds(x,0,PREFIX_SIZE,getHeight());
        switch(getPrefix()){
            case NONE:
                prefixRect.setBounds(0,0,0,0);
                break;
            case EMPTY:
                x += PREFIX_SIZE;
                break;
            case PLUS:
                int ascent = fonts.defaultMetrics.getAscent();
                Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_collapsed.png", getForeground());
                // The glyph is centred on the middle of the text ascent: baseline 20, ascent 12
                // and a 9-pixel image give y = 20 - 6 - 4 + 1 = 11.
                g_.drawImage(
                        img,
                        x,
                        baselineY-ascent/2 - img.getHeight(null)/2 + 1,
                        null);
                x += PREFIX_SIZE;
                break;
            case MINUS:
                ascent = fonts.defaultMetrics.getAscent();
                img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_expanded.png", getForeground());
                g_.drawImage(
                        img,
                        x,
                        baselineY-ascent/2 - img.getHeight(null)/2 + 1,
                        null);
                x += PREFIX_SIZE;
                break;
            default:
                break;
        }
        ///////////////////////////////////////////////////////

        // first work out if we need to draw the middle string
        Rectangle middleRect = new Rectangle(0,0,0,h);
        // A middle label for which isBlank holds gets zero width, so it is not drawn, but it still
        // sets where the left label is clipped.
        if (!StringUtils.isEmpty(middle)) {
            middleRect.width = (StringUtils.isBlank(middle))
                    ? 0
                    : fonts.defaultMetrics.stringWidth(middle);
            // Worked case: row width 400, right text 60 wide, a centred column at 300 and a
            // 120-wide middle give x = 240. The width is then clamped to (400 - 60 - 5) - 240 =
            // 95, keeping 5 pixels clear of the right text.
            switch (midColAlign) {
                case LEFT:
                    middleRect.x = midColX;
                    break;
                case CENTER:
                    middleRect.x = midColX - (middleRect.width/2);
                    break;
                case RIGHT:
                    middleRect.x = midColX - middleRect.width;
                    break;
            }
            // we must clip left or right by left or right text
            // so the total left and middle + right text don't overlap
            middleRect.width = Math.max(
                    0,
                    Math.min(
                            middleRect.width,
                            (w - rightWidth - 5) - middleRect.x));
            // we must clip on the left
            g_.clipRect(0,0,middleRect.x,h);
        } else {
            // Without a middle label, the left label may run up to 5 pixels short of the right
            // text.
            g_.clipRect(0, 0, getWidth() - rightWidth - 5, h);
        }
        g_.setFont(fonts.defaultText);
        g_.setColor(this.getForeground());
        g_.drawString(left, x, baselineY);

        // for the dotted line we need the next x value
        g_.setClip(oldClip);
        // lastX tracks where the next dotted segment may begin, 2 pixels past the end of the
        // previous text.
        int lastX = x + fonts.defaultMetrics.stringWidth(left) + TEXT_UNDERLINE_GAP;

        // draw the middle string if there is one, dashed line up until the gap
        Path2D line = new Path2D.Double();
        // One full-width line is built once and drawn up to twice; the clip rectangles decide
        // which stretches of it appear.
        line.moveTo(0,baselineY);
        line.lineTo(w,baselineY);
        g_.setFont(fonts.defaultText);
        if (middleRect.width>0) {
            // First dotted segment: from the end of the left label to 2 pixels before the middle
            // label.
            g_.clipRect(lastX, y, middleRect.x - lastX - TEXT_UNDERLINE_GAP, h);
            if (g2 != null) {
                g2.setStroke(underlineStroke);
                g2.draw(line);
            }

            g_.setClip(oldClip);
            // The middle label is clipped to its clamped width, so a long label is cut short
            // before the right text.
            g_.clipRect(middleRect.x, y, middleRect.width, h);
            g_.drawString(middle, middleRect.x, baselineY);

            lastX = middleRect.x + middleRect.width + TEXT_UNDERLINE_GAP;
            g_.setClip(oldClip);
        }

        // draw the dashed line up until the start of the money value
        g_.clipRect(lastX,y,w - lastX - rightWidth - 2, h);
        if (g2!=null) {
            g2.setStroke(underlineStroke);
            g2.draw(line);
        }

        // all done
        g_.setClip(oldClip);
        g_.setFont(fonts.mono);
        g_.setColor(amtColor);
        // The right text sits flush with the row edge, using the width measured in the mono font.
        g_.drawString(right, w - rightWidth, baselineY);
    }

	/*
	 * Mouse Listening for click action
	 */


    private boolean working = false;
    /**
     * Non-null only between a press on this row and its release; leaving or re-entering clears it,
     * which cancels the click.
     */
    private MouseEvent pressedEvent = null;
    /**
     * Foreground to restore after the red pressed tint.
     */
    private Color origFG;


    public void mouseClicked(MouseEvent e) {}

    public void mouseReleased(MouseEvent evt) {
        // A release with no recorded press, for example after the pointer left, does nothing.
        if (pressedEvent==null) return;

        Point p =evt.getPoint();
        final int eventModifiers = evt.getModifiers();
        // Uses the hit area from the last paint. The prefix action runs at once, after the colour
        // is restored.
        if (prefixRect.contains(p) && prefixAction!=null) {
            // String.valueOf turns a missing action command into the text "null".
            ActionEvent actionEvent = new ActionEvent(
                    target==null?AccountRow.this:target,
                    1,
                    String.valueOf(prefixAction.getValue(Action.ACTION_COMMAND_KEY)),
                    eventModifiers);
            pressedEvent = null;
            if (origFG!=null) setForeground(origFG);
            origFG = null;
            repaint();
            prefixAction.actionPerformed(actionEvent);
        } else {
            repaint();
            // working stops mouseExited from replacing the wait cursor while the action is
            // pending.
            working = true;
            pressedEvent = null;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The main action is deferred to a later event so the repaint and wait cursor can show
            // first; the row stays red until the action returns, and then the colour and cursor
            // are restored.
            SwingUtilities.invokeLater(() -> {
				repaint();
				action.actionPerformed(
						new ActionEvent(
								target==null?AccountRow.this:target,
								1,
								String.valueOf(action.getValue(Action.ACTION_COMMAND_KEY)),
								eventModifiers));
				if (pressedEvent!=null) pressedEvent = null;
				if (origFG!=null) setForeground(origFG);
				origFG = null;
				working = false;
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			});
        }
    }

    public void mousePressed(MouseEvent evt) {
        pressedEvent = evt;
        origFG = getForeground();
		// The red tint marks the pressed row and is undone on release, exit or re-entry.
		setForeground(Color.red);
    }

    public void mouseEntered(MouseEvent evt) {
        // A press still pending on entry is stale, so it is dropped and the colour restored.
        if (pressedEvent!=null) {
            pressedEvent = null;
            if (origFG!=null) setForeground(origFG);
            origFG = null;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent evt) {
        if (pressedEvent!=null) {
            pressedEvent = null;
            if (origFG!=null) setForeground(origFG);
            origFG = null;
            repaint();
        }
        // While an action is pending, the wait cursor stays even after the pointer leaves.
        if (!working) setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    ////////////////////////////////////////////////////////////////
    // accessibility stuff
    ////////////////////////////////////////////////////////////////

    protected class AccessibleAccountRow extends AccessibleJComponent {
        protected AccessibleAccountRow() {
            super();
        }
        public AccessibleRole getAccessibleRole() {
            // Reported to assistive technology as a label.
            return AccessibleRole.LABEL;
        }
    }

    /** get the handler for accessibility */
    public AccessibleContext getAccessibleContext() {
        // Created on first request and reused afterwards.
        if (accessibleContext==null) {
            accessibleContext = new AccessibleAccountRow();
        }
        return accessibleContext;
    }

    /**
     * Replaces the right text; its width is measured again on the next paint, so the dotted line
     * and the middle clamp adjust.
     */
    public void setRightText(String s) {
        right = s;
        repaint();
    }
}
