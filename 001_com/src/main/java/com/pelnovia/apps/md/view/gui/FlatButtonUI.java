package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class FlatButtonUI extends BasicButtonUI {
    private Paint backgroundColor = new Color(16119285);
    private Paint selectedBackgroundColor = new Color(8948624);
    private Color shadowPaint = Color.gray;
    private Color foregroundColor = new Color(4868682);
    private Color selectedForegroundColor = Color.WHITE;
    private Color _disabledColor = Color.gray;
    private static Border buttonBorder = BorderFactory.createEmptyBorder(3,0,3,0);
    private static Insets buttonMargin = new Insets(0,0,0,0);
    private java.awt.Font font = null;

    private double _lastWidth = -1;
    private double _lastHeight = -1;
    private Shape _lastShape = null;

    // for making icon shape
    private double _lastIconWidth = -1;
    private double _lastIconHeight = -1;
    private RoundRectangle2D _lastIconShape = null;

    public enum FlatButtonType {

        /** A button at the start (left or top) of a series of buttons */
        LEFT,

        /** A button at the end (right or bottom) of a series os buttons */
        RIGHT,

        /** A button in the middle of a series of buttons */
        MIDDLE,

        /** A single button */
        BOTH
    }
    private final FlatButtonType buttonType;

    public FlatButtonUI(FlatButtonType theButtonType) {
        buttonType = theButtonType;
    }

    public Paint getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Paint backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Paint getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public void setSelectedBackgroundColor(Paint selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public Color getSelectedForegroundColor() {
        return selectedForegroundColor;
    }

    public void setSelectedForegroundColor(Color selectedForegroundColor) {
        this.selectedForegroundColor = selectedForegroundColor;
    }

    public Color getShadowPaint() {
        return shadowPaint;
    }

    public void setShadowPaint(Color shadowPaint) {
        this.shadowPaint = shadowPaint;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);

        // Icon-only buttons get the shared empty border and keep their other defaults; text
        // buttons get the flat border, zero margin and text left of the icon.
        if (StringUtils.isBlank(b.getText())) {
            b.setBorder(PelnoviaLAF.emptyBorder);
        } else {
            b.setBorder(buttonBorder);
            b.setMargin(buttonMargin);
            b.setOpaque(false);
            b.setContentAreaFilled(true);
            b.setHorizontalTextPosition(SwingConstants.LEFT);
            b.setIconTextGap(8);
            if (font!=null) {
                b.setFont(font);
            }
        }
    }

    public void installUI(JComponent c) {
        super.installUI(c);

        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;

            String text = b.getText();
            if (StringUtils.isBlank(text)) {
                b.setBorder(PelnoviaLAF.emptyBorder);
            } else {
                b.setBorder(buttonBorder);
                b.setMargin(buttonMargin);
                b.setOpaque(false);
                b.setContentAreaFilled(true);
                // Repeated here because installUI may set the border and font after
                // installDefaults has run.
                if (font!=null) b.setFont(font);
            }
        }
    }

    public void uninstallDefaults(AbstractButton b) {
        super.uninstallDefaults(b);
    }

    Color getFocusColor()
    { return UIManager.getColor(getPropertyPrefix() + "focus"); }

    /**
     * Paints the button directly, without filling the component background first.
     * @param g  the <code>Graphics</code> context in which to draw the controls
     * @param c  the component being painted
     */
    public void update(Graphics g, JComponent c) {
        paint(g, c);
    }

    /**
     * Fills the button shape with the selected background color.
     * @param g  the <code>Graphics</code> context in which to draw
     * @param b  the button being painted
     */
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // Nothing is filled when content-area filling is off or the context is not a Graphics2D.
        if (b.isContentAreaFilled() && (g instanceof Graphics2D)) {
            Graphics2D g2d = (Graphics2D) g;
            Shape buttonShape = getButtonShape(b, b.getSize());
            g2d.setPaint(selectedBackgroundColor);
            g2d.fill(buttonShape);
        }
    }

    /**
     * Paints the interface. This routine paints the background,
     * focus, border, icon and text of the buttons.
     * @param oldG  the <code>Graphics</code> context in which to draw the controls
     * @param c  the rendering component
     */
    public void paint (Graphics oldG, JComponent c) {
        // Without Graphics2D none of the shape painting is possible, so the basic look is used
        // instead.
        if (!(oldG instanceof Graphics2D)) {
            super.paint(oldG, c);
            return;
        }
        Graphics2D g = (Graphics2D) oldG;

        AbstractButton b = (AbstractButton) c;
        Dimension sz = b.getSize();
        Shape	    buttonShape = getButtonShape(b, sz);
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();

        // save the original antialiasing hint
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Insets i = c.getInsets();

        Rectangle _viewRect = new Rectangle(i.left, i.top, b.getWidth()-(i.right + i.left), b.getHeight()-(i.bottom + i.top));
        Rectangle _iconRect = new Rectangle();
        Rectangle _textRect = new Rectangle();

        Font f = c.getFont();
        g.setFont(f);

        // layout the text and icon
        String text = SwingUtilities.layoutCompoundLabel(
            c, fm, b.getText(), b.getIcon(),
            b.getVerticalAlignment(), b.getHorizontalAlignment(),
            b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
            _viewRect, _iconRect, _textRect,
            b.getText() == null ? 0 : b.getIconTextGap());

        // No text offset is applied, so pressed buttons draw their content in the same place.
        clearTextShiftOffset();


        // The foreground is set on every paint because paintText draws with the button's current
        // foreground, so these calls decide the text colour per state.
        if (!model.isEnabled()) {

            Color disabledBG = getDisabledTextColor().brighter();

            g.setPaint(disabledBG);
            g.fill(buttonShape);
            b.setForeground(getDisabledTextColor());
            b.setBackground(getDisabledTextColor());

        } else if ( model.isArmed() || model.isPressed() || model.isSelected()) {
            b.setForeground(selectedForegroundColor);
            g.setPaint(selectedBackgroundColor);
            g.fill(buttonShape);
        } else {
            // Icon-only buttons in the normal state get no fill, only the outline below.
            if (!StringUtils.isBlank(b.getText())) {
                b.setForeground(foregroundColor);
                g.setPaint(backgroundColor);
                g.fill(buttonShape);
            }
        }

        // paint the outline
        Stroke oldStroke = g.getStroke();
        // The outline is drawn in every state, using a one-pixel stroke; the previous stroke is
        // restored so later painting is unaffected.
        g.setPaint(shadowPaint);
        g.setStroke(new BasicStroke(1));
        g.draw(buttonShape);
        g.setStroke(oldStroke);

        // Paint the Icon
        if(b.getIcon() != null) {
            paintIcon(g,c,_iconRect);
        }
        if(!StringUtils.isBlank(text)) {
            AwtUtil.enableAntiAliasing(g); // turn on anti-aliasing for text
            // HTML text is laid out by the view stored by BasicHTML; plain text falls back to
            // paintText.
            View v = (View) c.getClientProperty(BasicHTML.propertyKey);
            if (v != null) {
                v.paint(g, _textRect);
            } else {
                paintText(g, b, _textRect, text);
            }
        }

        if (b.isFocusPainted() && b.hasFocus()) {
            // paint UI specific focus
            paintFocus(g, b, _viewRect, _textRect, _iconRect);
        }

        // restore the original hint
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    /**
     * Two caches are kept, one for icon-only buttons and one for buttons with text, each reused
     * only while the size matches. The type is final, so it never invalidates a cached shape.
     */
    private Shape getButtonShape(AbstractButton b, Dimension size) {
        if (StringUtils.isBlank(b.getText())) {
            if (_lastIconShape != null && size.getWidth() == _lastIconWidth && size.getHeight() == _lastIconHeight) {
                return _lastIconShape;
            }

            // Icon-only shape is square-cornered, starts one pixel down and is three pixels
            // shorter than the button, e.g. 24x24 gives x 0, y 1, width 23, height 21.
            _lastIconShape = new RoundRectangle2D.Double(0, 1, size.getWidth()-1, size.getHeight()-3, 0, 0);
            _lastIconWidth = size.getWidth();
            _lastIconHeight = size.getHeight();
            return _lastIconShape;
        }

        if (_lastShape != null && size.getWidth() == _lastWidth && size.getHeight() == _lastHeight) {
            return _lastShape;
        }

        double arc = 6;
        double minX = 1;
        double minY = 1;
        double maxY = size.getHeight() - 1;
        double maxX = size.getWidth() - 1;
        double maxmaxX = size.getWidth();
        double minminX = 0;

        switch (buttonType) {
            case LEFT:
                // corners on the left
               Path2D.Double path = new Path2D.Double();
               // The open side runs to the full width rather than width-1, so the right edge meets
               // the next button in the series without a visible gap.
               path.moveTo(maxmaxX,minY);
               path.lineTo(maxmaxX, maxY);
               path.lineTo(minX+arc, maxY);
               // Both control points sit on the corner, so the curve bends into it over arc pixels
               // instead of drawing a quarter circle.
               path.curveTo(minX, maxY, minX, maxY, minX, maxY-arc);
               path.lineTo(minX, minY+arc);
               path.curveTo(minX, minY, minX, minY, minX + arc, minY);
               path.lineTo(maxmaxX, minY);
               path.closePath();
               _lastShape = path;
                break;

            case RIGHT:
                // corners on the right
                Path2D.Double rightCornerPath = new Path2D.Double();
                // Mirror of LEFT: the left edge starts at 0 so it meets the previous button.
                rightCornerPath.moveTo(minminX, minY);
                rightCornerPath.lineTo(maxX-arc, minY);
                rightCornerPath.curveTo(maxX, minY, maxX, minY, maxX, minY+arc);
                rightCornerPath.lineTo(maxX,maxY-arc);
                rightCornerPath.curveTo(maxX, maxY, maxX, maxY, maxX - arc, maxY);
                rightCornerPath.lineTo(minminX,maxY);
                rightCornerPath.lineTo(minminX,minY);
                rightCornerPath.closePath();
                _lastShape = rightCornerPath;
                break;

            case MIDDLE:
                // never clip
                _lastShape = new Rectangle2D.Double(minminX, minY, maxmaxX-minminX, maxY-minY);
                break;

            case BOTH:
                // clip all the corners
                _lastShape =  new RoundRectangle2D.Double(minX, minY, maxX-minX, maxY-minY,arc,arc);
                break;

            default:
                // never get here
        }

        // Recorded only after the shape is built so a failed build leaves the old key in place.
        _lastWidth = size.getWidth();
        _lastHeight = size.getHeight();

        return _lastShape;
    }

    /**
     * Draws the button's focus indicator.
     *
     * @param g an instance of <code>Graphics2D</code>
     * @param b an instance of <code>AbstractButton</code>
     * @param viewRect
     * @param textRect
     * @param iconRect
     * @see #paint(Graphics,JComponent)
     */
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
        // focus painting is turned off
    }

    /**
     * Set the disabled color of this UI.
     *
     * @param disabledColor color of the text painted when the button is disabled.
     */
    public void setDisabledTextColor(Color disabledColor) {
        this._disabledColor = disabledColor;
    }

    /**
     * Returns the color of the text painted when the button is disabled
     *
     * @return color of the text painted when the button is disabled
     */
    protected Color getDisabledTextColor() {
        // The field starts as gray, so the UIManager value is used only after a null has been set.
        if (_disabledColor != null)
            return _disabledColor;
        else
            return UIManager.getColor(getPropertyPrefix() + "disabledText");
    }

    protected BasicButtonListener createButtonListener(AbstractButton button) {
        return new ButtonListener(button);
    }

    /** Return the preferred size of the button. */
    public Dimension getPreferredSize(JComponent c) {
        Dimension superSize = super.getPreferredSize(c);
        // Widens the button by its own height, e.g. 60x24 becomes 84x24, leaving room around the
        // text for the rounded ends.
        int amountToAdd = superSize.height;
        return new Dimension(superSize.width+amountToAdd, superSize.height);
    }

    /** Listener that allows us to discard rapid fire mouse presses */
    private static class ButtonListener extends BasicButtonListener {
        private long _lastPressedTimestamp = -1;
        private boolean _shouldDiscardRelease;

        ButtonListener(AbstractButton button) {
            super(button);
        }

        /**
         * Arms and presses the button on a left click, ignoring presses that
         * follow the previous one within the multi-click threshold.
         */
        public void mousePressed(MouseEvent event) {
            if (!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }

            AbstractButton button = (AbstractButton)event.getSource();

            // Ignore events that aren't on button.
            if (!button.contains(event.getX(), event.getY())) {
                return;
            }

            long multiClickThreshhold = button.getMultiClickThreshhold();
            long lastTime = _lastPressedTimestamp;
            long currentTime = event.getWhen();

            // The timestamp is updated even for discarded presses, so a steady run of rapid clicks
            // keeps being ignored. With a 200 ms threshold, presses at 0, 150 and 300 ms: only the
            // first is handled, since each later one is within 150 ms of the one before.
            _lastPressedTimestamp = event.getWhen();

            // A discarded press sets the flag so its matching release does not release or disarm
            // the model.
            if (lastTime != -1 && currentTime - lastTime < multiClickThreshhold) {
                _shouldDiscardRelease = true;
                return;
            }
            ButtonModel model = button.getModel();
            if (!model.isEnabled()) {
                // Disabled buttons ignore all input...
                return;
            }
            if (!button.hasFocus() && button.isRequestFocusEnabled() && button.isFocusable()) {
                Component comp = KeyboardFocusManager.
                        getCurrentKeyboardFocusManager().getFocusOwner();

                // If focus cannot move to the button and input verification applies, focus is
                // handed back to the previous owner and the button is not pressed.
                if (comp != null && !button.requestFocusInWindow() &&
                        button.getVerifyInputWhenFocusTarget()) {
                    // Focus request failed, don't change state.
                    comp.requestFocus();
                    return;
                }
            }
            // Arming before pressing lets the model fire the action on release.
            if (!model.isArmed()) {
                // button not armed, should be
                model.setArmed(true);
            }
            model.setPressed(true);
        }

        /**
         * Releases and disarms the button on a left click release, unless the
         * matching press was discarded.
         */
        public void mouseReleased(MouseEvent event) {
            if (!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }

            // Discard mouse release if the button has mouse pressed discarded.
            if (_shouldDiscardRelease) {
                // The flag is cleared so only the one release belonging to the discarded press is
                // skipped.
                _shouldDiscardRelease = false;
                return;
            }

            AbstractButton b = (AbstractButton) event.getSource();
            ButtonModel model = b.getModel();
            // Releasing an armed, pressed model is what fires the button's action; disarming
            // afterwards resets it for the next click.
            model.setPressed(false);
            model.setArmed(false);
        }
    }
}
