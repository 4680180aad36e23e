/*
 * Paints flat Swing buttons: each paint fills a shape chosen by the button's text and
 * FlatButtonType, then lays out and draws the icon and text on top. getButtonShape keeps one
 * cached outline for text buttons and one for icon-only buttons, and rebuilds each only when the
 * button size changes; paint and paintButtonPressed both draw through that shared cache.
 * installDefaults and installUI pick the border by whether the text is blank. A custom mouse
 * listener ignores a left press that comes within the button's multi-click threshold of the
 * previous press, and it also swallows the release that goes with it.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * The shape caches are keyed only on size, so a button of another size that is drawn by the same
 * instance makes the shape be rebuilt.
 */
public class FlatButtonUI extends BasicButtonUI {
    
    /********************************************************************************************
     * Button Types
     */
    
    public static enum FlatButtonType {
        /**
         * Outline with rounded left corners and a square right edge.
         */
        LEFT,
        /**
         * Outline with rounded right corners and a square left edge.
         */
        RIGHT,
        /**
         * Plain rectangle with no rounding.
         */
        MIDDLE,
        /**
         * Rounded rectangle with all four corners rounded.
         */
        BOTH
    }
    
    /**
     * Fill for idle text buttons. Idle icon-only buttons get no fill, so whatever is behind them
     * shows through.
     */
    private Paint backgroundColor = new Color(0xf5f5f5);
    /**
     * Fill used while the model is armed, pressed or selected.
     */
    private Paint selectedBackgroundColor = new Color(0x888b90);
    /**
     * Acyclic gradient: it is transparent above y=2 and solid gray below y=5, so it darkens only
     * the lower edge of a stroked outline.
     */
    private Paint shadowPaint = new GradientPaint(0, 2, new Color(0,0,0,0), 0, 5, Color.GRAY);
    
    private Color foregroundColor = new Color(0x4a4a4a);
    private Color selectedForegroundColor = Color.WHITE;
    /**
     * This starts non-null, so getDisabledTextColor returns it until it is set to null.
     */
    private Color _disabledColor = Color.gray;

    /**
     * Shared by every text button: 3 px top and bottom, 4 px left and right.
     */
    private static Border buttonBorder = BorderFactory.createEmptyBorder(3, 4, 3, 4);
    private static Insets buttonMargin = new Insets(0, 0, 0, 0);
    
    /**
     * Size of the last text-button shape. The null check on _lastShape also forces the first
     * build.
     */
    private double _lastWidth = -1;
    private double _lastHeight = -1;
    private Shape _lastShape = null;
    
    /**
     * Separate cache for icon-only buttons, so one instance can serve both kinds without each kind
     * overwriting the other's shape.
     */
    private double _lastIconWidth = -1;
    private double _lastIconHeight = -1;
    private RoundRectangle2D _lastIconShape = null;
    
    /**
     * Only affects buttons with text; icon-only buttons always get a plain rectangle.
     */
    final private FlatButtonType buttonType;
    
    /********************************************************************************************
     * Constructor
     */
    
    public FlatButtonUI(FlatButtonType theButtonType) {
        buttonType = theButtonType;
    
    }
    
    /********************************************************************************************
     * Getters / Setters
     */
    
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
    
    public Paint getShadowPaint() {
        return shadowPaint;
    }
    
    public void setShadowPaint(Paint shadowPaint) {
        this.shadowPaint = shadowPaint;
    }
    
    @Override
    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        
        // The border is chosen once, from the text present at install time. Later text changes do
        // not move the border, but getButtonShape rechecks the text on every paint.
        if(StringUtils.isBlank(b.getText())) {
            b.setBorder(PelnoviaLAF.emptyBorder);
        } else {
            b.setBorder(buttonBorder);
            b.setMargin(buttonMargin);
            // Not opaque, so Swing does not fill the whole bounds; only the shape gets painted.
            b.setOpaque(false);
            b.setContentAreaFilled(true);
        }
    }

    @Override
    public void installUI(JComponent c) {
        // The basic installUI already runs installDefaults, so this block applies the same border
        // choice again.
        super.installUI(c);
        
        if(c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            
            String text = b.getText();
            boolean isIcon = StringUtils.isBlank(text);

            if(isIcon) {
                b.setBorder(PelnoviaLAF.emptyBorder);
            } else {
                b.setBorder(buttonBorder);
                b.setMargin(buttonMargin);
                b.setOpaque(false);
                b.setContentAreaFilled(true);
            }
        }
    
    }
    
    @Override
    public void uninstallDefaults(AbstractButton b) {
        // No need to do anything right now...
        super.uninstallDefaults(b);
    }
    
    Color getFocusColor() {
        // Looks up the key made from the property prefix plus "focus" in UIManager; the result may
        // be null if that key is unset.
        return UIManager.getColor(getPropertyPrefix() + "focus");
    }
    
    @Override
    public void update(Graphics g, JComponent c) {
        // The default update fills the bounds of opaque components first; going straight to paint
        // leaves only the shape fill.
        paint(g, c);
    }
    
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // The outline is stroked with the shadow first and then filled over, so only the part of
        // the stroke lying outside the fill stays visible.
        if(b.isContentAreaFilled() && g instanceof Graphics2D) {
            Graphics2D g2d = (Graphics2D) g;
            Shape buttonShape = getButtonShape(b, b.getSize());
            
            g2d.setPaint(shadowPaint);
            g2d.draw(buttonShape);
            
            g2d.setPaint(selectedBackgroundColor);
            g2d.fill(buttonShape);
        }
    }
    
    @Override
    public void paint(Graphics oldG, JComponent c) {
        
        // Shapes and Paint need Graphics2D, so plain Graphics falls back to basic painting.
        if(!(oldG instanceof Graphics2D)) {
            super.paint(oldG, c);
            return;
        }
        
        Graphics2D g = (Graphics2D) oldG;

        AbstractButton b = (AbstractButton) c;
        Dimension sz = b.getSize();
        
        Shape buttonShape = getButtonShape(b, sz);
        
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        // Saved so the caller's antialiasing setting can be restored after the shapes and text are
        // drawn.
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        Insets i = c.getInsets();
        
        Rectangle _viewRect     = new Rectangle(0, 0, 0, 0);
        Rectangle _textRect     = new Rectangle(0, 0, 0, 0);
        Rectangle _iconRect     = new Rectangle(0, 0, 0, 0);

        // View area is the bounds minus the insets. For example, a 100x24 text button with the 3/4
        // border gives x=4, y=3, width 100-(4+4)=92, height 24-(3+3)=18.
        _viewRect.x = i.left;
        _viewRect.y = i.top;
        _viewRect.width = b.getWidth() - (i.right + _viewRect.x);
        _viewRect.height = b.getHeight() - (i.bottom + _viewRect.y);

        _textRect.x = _textRect.y = _textRect.width = _textRect.height = 0;
        _iconRect.x = _iconRect.y = _iconRect.width = _iconRect.height = 0;

        // layout the text and icon
        Font f = c.getFont();
        g.setFont(f);
            
        // Fills _iconRect and _textRect, and returns the text, which may be clipped to fit the
        // view. The gap is 0 when there is no text.
        String text = SwingUtilities.layoutCompoundLabel(
                c, fm, b.getText(), b.getIcon(),
                b.getVerticalAlignment(), b.getHorizontalAlignment(),
                b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
                _viewRect, _iconRect, _textRect, 
                b.getText() == null ? 0 : b.getIconTextGap());
        
        // Keeps the text from shifting while the button is pressed.
        clearTextShiftOffset();
        
        // Order of precedence: disabled, then armed/pressed/selected, then idle text. An idle
        // icon-only button falls through every branch, so nothing is filled.
        if(!model.isEnabled()) {
            
            // For example, the default gray gives a lighter gray fill.
            Color disabledBG = getDisabledTextColor().brighter();
            
            g.setPaint(disabledBG);
            g.fill(buttonShape);
            
            b.setForeground(getDisabledTextColor());
            // The basic text painting takes disabled text colours from the button's background, so
            // the background is set along with the foreground.
            b.setBackground(getDisabledTextColor());
        } else if(model.isArmed() || model.isPressed() || model.isSelected()) {
            // Set on the button itself because the basic paintText draws enabled text in the
            // button's foreground.
            b.setForeground(selectedForegroundColor);
            
            g.setPaint(selectedBackgroundColor);
            g.fill(buttonShape);
            
        } else if(!StringUtils.isBlank(b.getText())) {
            b.setForeground(foregroundColor);
            
            g.setPaint(backgroundColor);
            g.fill(buttonShape);
        }

        // Paint the Icon
        if(b.getIcon() != null) {
            // The inherited paintIcon picks the disabled, pressed or selected icon variant from
            // the model.
            paintIcon(g, c, _iconRect);
        }

        // Draw the Text
        if(!StringUtils.isBlank(text)) {
            AwtUtil.enableAntiAliasing(g);
            // HTML text is rendered by the View that BasicHTML stores as a client property; plain
            // text goes through paintText.
            View v = (View) c.getClientProperty(BasicHTML.propertyKey);
            if(v != null) {
                v.paint(g, _textRect);
            } else {
                paintText(g, b, _textRect, text);
            }
        }

        // paintFocus below is empty, so this call draws nothing.
        if(b.isFocusPainted() && b.hasFocus()) {
            // paint UI specific focus
            paintFocus(g, b, _viewRect, _textRect, _iconRect);
        }
    
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        
    }
    
    private Shape getButtonShape(AbstractButton b, Dimension size) {
        
        if(StringUtils.isBlank(b.getText())) {
            // Icon shape is inset with zero arcs. For example, 24x24 gives a rectangle at (0,1)
            // sized 23x21.
            if(_lastIconShape == null || size.getWidth() != _lastIconWidth || size.getHeight() != _lastIconHeight) {
                _lastIconShape = new RoundRectangle2D.Double(0, 1, size.getWidth()-1, size.getHeight()-3, 0, 0);
                
                _lastIconWidth = size.getWidth();
                _lastIconHeight = size.getHeight();
            }
            
            return _lastIconShape;
        }
        
        // Rebuilt only when the size differs from the last build; buttonType is final, so size is
        // the only key.
        if(_lastShape == null || size.getWidth() != _lastWidth || size.getHeight() != _lastHeight) {
        
        // LEFT and RIGHT use this as a corner radius. RoundRectangle2D treats it as arc diameter,
        // so BOTH gets corners about half as round.
        double arc = 4;
        
        switch(buttonType) {
        case LEFT:
            Path2D.Double path = new Path2D.Double();
            // For example, 80x24 gives a right edge at x=79, top at y=1, and bottom at 1+24-3=22.
            path.moveTo( 0+size.getWidth()-1, 1);
            path.lineTo( 0+size.getWidth()-1, 1+size.getHeight()-3);
            path.lineTo(0+arc, 1+size.getHeight()-3);
            // Both control points sit on the corner point, so the curve bends toward that corner
            // and rounds it.
            path.curveTo(0, 1+size.getHeight()-3, 0, 1+size.getHeight()-3, 0, 1+size.getHeight()-3-arc);
            path.lineTo(0, 1+arc);
            path.curveTo(0, 1, 0, 1, 0+arc, 1);
            path.lineTo(0+size.getWidth()-1, 1);
            path.closePath();
            
            _lastShape = path;
            break;
        case RIGHT:
            Path2D.Double path2 = new Path2D.Double();
            path2.moveTo(0, 1);
            path2.lineTo(0+size.getWidth()-1-arc, 1);
            path2.curveTo(0+size.getWidth()-1, 1, 0+size.getWidth()-1, 1, 0+size.getWidth()-1, 1+arc);
            path2.lineTo(0+size.getWidth()-1, 1+size.getHeight()-3-arc);
            path2.curveTo(0+size.getWidth()-1, 1+size.getHeight()-3, 0+size.getWidth()-1, 1+size.getHeight()-3, 0+size.getWidth()-1-arc, 1+size.getHeight()-3);
            path2.lineTo(0, 1+size.getHeight()-3);
            path2.lineTo(0, 1);
            path2.closePath();
            
            _lastShape = path2;
            break;
        case MIDDLE:
            _lastShape = new Rectangle2D.Double(0, 1, size.getWidth()-1, size.getHeight()-3);
            break;
        case BOTH:
            _lastShape = new RoundRectangle2D.Double(0, 1, size.getWidth()-1, size.getHeight()-3, arc, arc);
            break;
        // Every enum value is handled above. A null buttonType makes the switch throw
        // NullPointerException before it reaches here.
        default:
            break;
        
        }
        
        // Recorded only after a build, so the next paint at this size reuses the shape.
        _lastWidth = size.getWidth();
        _lastHeight = size.getHeight();
        }
        return _lastShape;
    }
    
        
    @Override
    protected void paintFocus(
        Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect,
        Rectangle iconRect
    ) {
        // no focus indicator is painted
    }

    /**
     * Passing null makes getDisabledTextColor fall back to the UIManager disabledText colour.
     */
    public void setDisabledTextColor(Color disabledColor) {
        _disabledColor = disabledColor;
    }
    
    protected Color getDisabledTextColor() {
        if(_disabledColor!=null) return _disabledColor;
        return UIManager.getColor(getPropertyPrefix() + "disabledText");
    }

    @Override
    protected BasicButtonListener createButtonListener(AbstractButton button) {
        // Swaps in the listener below, which filters repeated presses.
        return new ButtonListener(button);
    }
    
    /**
     * Widens the button by its own height. For example, 60x24 becomes 84x24.
     */
    public Dimension getPreferredSize(JComponent c) {
        Dimension superSize = super.getPreferredSize(c);
        
        int amountToAdd = superSize.height;
        
        return new Dimension(superSize.width+amountToAdd,superSize.height);
    }

    
    private static class ButtonListener extends BasicButtonListener {
        /**
         * -1 means no earlier press, so the first press is never skipped.
         */
        private long _lastPressedTimestamp = -1;
        /**
         * Set by a skipped press and cleared by the next left release, so the pair is dropped
         * together.
         */
        private boolean _shouldDiscardRelease;

        ButtonListener(AbstractButton button) {
            super(button);
        }

        public void mousePressed(MouseEvent event) {
            // Only respond to left clicks...
            if (SwingUtilities.isLeftMouseButton(event)) {
                AbstractButton button = (AbstractButton) event.getSource();
                
                // Presses outside the button are ignored and do not update the timestamp.
                if(button.contains(event.getX(), event.getY())) {

                    // Do not perform the action if the mouse click is a
                    // repeated click on the button...
                    long multiClickThreshhold = button.getMultiClickThreshhold();
                    // AbstractButton's threshold defaults to 0, and then no press is skipped,
                    // because the gap is never below 0.
                    long lastTime = _lastPressedTimestamp;
                    long currentTime = event.getWhen();
                    // Updated before the check, so even a skipped press restarts the window. With
                    // a 300 ms threshold, presses at 1000, 1200 and 1450 skip both later ones,
                    // since each gap is under 300.
                    _lastPressedTimestamp = event.getWhen();
                    
                    if (lastTime != -1 && currentTime - lastTime < multiClickThreshhold) {
                        // The press is inside the multiclick threshhold: skip the
                        // button press, but note that we've skipped it
                        _shouldDiscardRelease = true;
                        return;
                    }
        
                    ButtonModel model = button.getModel();
        
                    // Disabled buttons are not armed, but their press time was still recorded.
                    if (!model.isEnabled()) {
                        // Button disabled - do nothing
                        return;
                    }
        
                    if (!button.hasFocus() && button.isRequestFocusEnabled() && button.isFocusable()) {
        
                        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        
                        // If the button cannot take focus and input verification applies, focus
                        // returns to the current owner and the press is dropped.
                        if (comp != null && !button.requestFocusInWindow() && button.getVerifyInputWhenFocusTarget()) {
                            comp.requestFocus();
                            return;
                        }
                    }
        
                    if (!model.isArmed()) {
                        // set the button to armed state (if it's
                        // not disabled)
                        model.setArmed(true);
                    }
                    // Pressed and armed together are what let the release fire the action.
                    model.setPressed(true);
                }
            }
        }
        
        public void mouseReleased(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) {
                // Consumes the release that belongs to a skipped press, so the model is left
                // untouched.
                if(_shouldDiscardRelease) {
                    _shouldDiscardRelease = false;
                    return;
                }
                

                AbstractButton b = (AbstractButton) event.getSource();
                ButtonModel model = b.getModel();
                // Pressed is cleared while the button is still armed; the default button model
                // fires the action at that point, and only then is the button disarmed.
                model.setPressed(false);
                model.setArmed(false);
            }
        }
    }
    
}
