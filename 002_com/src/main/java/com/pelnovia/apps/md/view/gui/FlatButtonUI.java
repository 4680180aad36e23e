package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StringUtils;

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
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

/**
 * Our alternate flat-5 UI
 */

@SuppressWarnings("SameParameterValue")
public class FlatButtonUI  extends BasicButtonUI {
  /**
   * Per-instance colours, so each button using this UI can be recoloured through the setters
   * without affecting the others.
   */
  private Paint backgroundColor = new Color(0xf5f5f5);
  private Paint selectedBackgroundColor = new Color(0x888b90);
  /**
   * Vertical gradient from transparent at y=2 to gray at y=5. When it paints the outline, the top
   * edge is invisible and the lower edges read as a shadow.
   */
  private Paint shadowPaint = new GradientPaint(0, 2, new Color(0, 0, 0, 0), 0, 5, Color.GRAY);
  private Color foregroundColor = new Color(0x4a4a4a);
  private Color selectedForegroundColor = Color.WHITE;
  
  private Color _disabledColor = null;
  
  /**
   * Static and shared by every button this UI installs on.
   */
  private static Border buttonBorder = BorderFactory.createEmptyBorder(3, 4, 3, 4);
  private static Insets buttonMargin = new Insets(0, 0, 0, 0);
  
  /**
   * Separate size-keyed caches for text buttons and icon-only buttons; -1 forces a build on first
   * use.
   */
  private double _lastWidth = -1, _lastHeight = -1;
  private Shape _lastShape = null;
  
  private double _lastIconWidth = -1, _lastIconHeight = -1;
  private RoundRectangle2D _lastIconShape = null;
  private final FlatButtonType buttonType;

  /**
   * Tells getButtonShape which corners to round. LEFT and RIGHT are the ends of a joined button
   * row, MIDDLE has square corners, and BOTH rounds all four.
   */
  public enum FlatButtonType { LEFT, RIGHT, MIDDLE, BOTH }

  public FlatButtonUI(final FlatButtonType theButtonType) {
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

  public Paint getShadowPaint() {
    return shadowPaint;
  }

  public void setShadowPaint(Paint shadowPaint) {
    this.shadowPaint = shadowPaint;
  }

  /**
   * Installs the border and margin; icon-only buttons get an empty border,
   * buttons with text get the flat border and a filled content area.
   *
   * @param b the button where this UI delegate is being installed
   */
  @Override
  public void installDefaults(AbstractButton b) {
    super.installDefaults(b);
    new JButton("hello");
    // A blank label means an icon-only button: it gets the empty border and keeps its existing
    // margin and opacity.
    if (StringUtils.isBlank(b.getText())) {
      b.setBorder(PelnoviaLAF.emptyBorder);
    } else {
      b.setBorder(buttonBorder);
      b.setMargin(buttonMargin);
      b.setOpaque(false);
      b.setContentAreaFilled(true);
    }
  }
  
  @Override
  public void uninstallDefaults(AbstractButton b) {
    super.uninstallDefaults(b);
  }

  Color getFocusColor() {
    return UIManager.getColor(getPropertyPrefix() + "focus");
  }

  @Override
  public void update(Graphics g, JComponent c) {
    // Skips the base class's opaque background fill; paint() draws the whole button itself.
    paint(g, c);
  }
  
  /**
   * Paints the pressed button.
   */
  @Override
  protected void paintButtonPressed(Graphics g, AbstractButton b) {
    if (b.isContentAreaFilled() && g instanceof Graphics2D) {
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
    // Without Graphics2D the shapes and paints cannot be used, so the basic button painting is
    // used instead.
    if (!(oldG instanceof Graphics2D)) {
      super.paint(oldG, c);
      return;
    }
    
    Graphics2D g = (Graphics2D) oldG;
    
    AbstractButton b = (AbstractButton) c;
    
    Dimension sz = b.getSize();
    
    Shape buttonShape = getButtonShape(b, sz);
    ButtonModel model = b.getModel();
    FontMetrics fm = g.getFontMetrics();
    
    Object	oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    Insets i = c.getInsets();
    
    // The content area inside the insets. For example, an 80x24 button with insets (3,4,3,4) gives
    // a rectangle at (4,3), 72x18.
    Rectangle _viewRect = new Rectangle(i.left, i.top, b.getWidth() - (i.right + i.left), b.getHeight() - (i.bottom + i.top));
    Rectangle _textRect = new Rectangle(0, 0, 0, 0);
    Rectangle _iconRect = new Rectangle(0, 0, 0, 0);
    
    Font f = c.getFont();
    g.setFont(f);
    
    // layout the text and icon
    String text = SwingUtilities.layoutCompoundLabel(c, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(),
                                                     b.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), _viewRect, _iconRect, _textRect,
                                                     b.getText() == null ? 0 : b.getIconTextGap());
    
    // Pressed content does not shift, unlike the basic UI.
    clearTextShiftOffset();
    
    // Paint the button outline
    g.setPaint(shadowPaint);
    // The outline is drawn before the fill, so the fill covers the inner half of the stroke.
    g.draw(buttonShape);
    
    // Paint the button background
    if (model.isArmed() || model.isPressed() || model.isSelected()) {
      // The foreground is set on the button itself on every paint, so the text colour always
      // follows the pressed or selected state.
      b.setForeground(selectedForegroundColor);
      g.setPaint(selectedBackgroundColor);
      g.fill(buttonShape);
    } else if (!StringUtils.isBlank(b.getText())) {			// only be filled if there is text and the body is transparent
      b.setForeground(foregroundColor);
      g.setPaint(backgroundColor);
      g.fill(buttonShape);
    }
    
    // Draw the Button's icon
    if (b.getIcon() != null) {
      paintIcon(g, c, _iconRect);
    }
    
    // Draw the Button's text
    if (!StringUtils.isBlank(text)) {
      // use the desktop font rendering settings when available
      Toolkit tk = Toolkit.getDefaultToolkit();
      @SuppressWarnings("unchecked")
      Map<?, ?> map = (Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints");
      if (map != null) {
        g.addRenderingHints(map);
      } else {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
      
      // support HTML label view
      View v = (View) c.getClientProperty("html");
      if (v != null) {
        v.paint(g, _textRect);
      } else {
        paintText(g, b, _textRect, text);
      }
    }
    // Draw the focus indicator
    if (b.isFocusPainted() && b.hasFocus()) {
      paintFocus(g, b, _viewRect, _textRect, _iconRect);
    }
    
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
  }

  /** Gets the correct shape of the button
   * 
   * @param b		 Button the shape belongs to
   * @param size	 Size of the rectangle the button will be in
   * @return Outline of the shape of this button
   */
  private Shape getButtonShape(AbstractButton b, Dimension size) {
    // Icon-only buttons ignore buttonType: a square-cornered box 1px narrower and 3px shorter than
    // the button, starting at y=1.
    if (StringUtils.isBlank(b.getText())) {
      if (_lastIconShape == null || size.getWidth() != _lastIconWidth || size.getHeight() != _lastIconHeight) {
        _lastIconShape = new RoundRectangle2D.Double(0, 1,
                                                     size.getWidth()-1,
                                                     size.getHeight() - 3,
                                                     0, 0);
        _lastIconWidth = size.getWidth();
        _lastIconHeight = size.getHeight();
      }
      return _lastIconShape;
    }
    if (_lastShape == null || size.getWidth() != _lastWidth || size.getHeight() != _lastHeight) {
      // A 4px corner radius. Each curveTo puts both control points on the corner, giving a tight
      // rounded corner about 4px across.
      double arcSize = 4;
      switch (buttonType) {
        // Rounded only on the left; the square right edge joins the next button in a row.
        case LEFT -> { // special shape for the leftmost button
          Path2D.Double path = new Path2D.Double();
          // start at the upper right corner
          path.moveTo(   0 + size.getWidth() - 1, 1);
          // move to the lower right corner
          path.lineTo(   0 + size.getWidth()- 1,    1 + size.getHeight() - 3);
          path.lineTo (  0 + arcSize, 1 + size.getHeight() - 3);
          // then draw the lower left corner
          path.curveTo(  0,           1 + size.getHeight() - 3,
                  0,           1 + size.getHeight() - 3, 0, 1 + size.getHeight() - 3  - arcSize );
          path.lineTo(0, 1 + arcSize);
          // draw the upper left corner
          path.curveTo(   0,          1,
                  0,          1,
                  0 + arcSize, 1);
          path.lineTo(0 + size.getWidth() - 1, 1);
          path.closePath();
          _lastShape = path;
        }
        // Mirror of LEFT: rounded only on the right, square left edge.
        case RIGHT -> { // special shape for the right most button
          Path2D.Double path = new Path2D.Double();
          // start at the upper left corner
          path.moveTo(0, 1);
          // draw a line to the start of the curve
          path.lineTo( 0 + size.getWidth() - 1 - arcSize, 1 );
          // draw the curve for the upper right corner
          path.curveTo( 0 + size.getWidth() - 1, 1,
                  0 + size.getWidth() - 1, 1,
                  0 + size.getWidth() - 1, 1 + arcSize);
          // then the line for the right side
          path.lineTo( 0 + size.getWidth() - 1, 1 + size.getHeight() - 3  - arcSize);
          // then the curve for the lower right corner
          path.curveTo(  0 + size.getWidth() - 1, 1 + size.getHeight() - 3,
                  0 + size.getWidth() - 1, 1 + size.getHeight() - 3,
                  0 + size.getWidth() - 1 - arcSize, 1 + size.getHeight() - 3);
          // next we draw the line along the bottom
          path.lineTo(  0, 1 + size.getHeight() - 3 );
          // finally we draw the left side
          path.lineTo(0, 1);
          path.closePath();
          _lastShape = path;
        }
        case MIDDLE -> _lastShape = new Rectangle2D.Double(0, 1,
                size.getWidth() - 1,
                size.getHeight() - 3);
        case BOTH -> _lastShape = new RoundRectangle2D.Double(0, 1,
                size.getWidth() - 1,
                size.getHeight() - 3,
                arcSize, arcSize);
      }
      // Recorded after every case, so the cache stays in step whichever shape was built.
      _lastWidth = size.getWidth();
      _lastHeight = size.getHeight();
    }
    return _lastShape;
  }

  @Override
  protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
  }
  
  /**
   * Allows the colour to be set dynamically by the UI to account for alpha
   * blending with backgrounds, rather than setting into the UI default.
   *
   * @param disabledColor the colour to use for text when disabled.  If
   *	null use the default colour
   */
  public void setDisabledTextColor(Color disabledColor) {
    _disabledColor = disabledColor;
  }
  
  /**
   * Gets the colour of text when disabled.  Returns a default colour if
   * one has not been set
   *
   * @return The colour of text when disabled
   */
  protected Color getDisabledTextColor() {
    // An explicit colour wins; null falls back to the look-and-feel's disabledText default for
    // this button type.
    if (_disabledColor != null) {
      return _disabledColor;
    } else {
      return UIManager.getColor(getPropertyPrefix() + "disabledText");
    }
  }
  
  /**
   * Creates a listener to handle events for the specified button in a
   * particular look and feel.
   * @param button the button being handled by this UI instance
   * @return a BasicButtonListener or null
   * @see BasicButtonListener
   */
  @Override
  protected BasicButtonListener createButtonListener(AbstractButton button) {
    return new ButtonListener(button);
  }
  
  /** Listener model for treating the JPanel as a button
   */
  private static class ButtonListener extends BasicButtonListener {
    /** Last timestamp that this button was pressed
     */
    private long _lastPressedTimestamp = -1;
    private boolean _shouldDiscardRelease;
    
    ButtonListener(AbstractButton button) {
      super(button);
    }
    
    /*
     * MouseListener
     */
    
    
    @Override
    public void mousePressed(MouseEvent e) {
      // if this isn't a left press, ignore it
      if (!SwingUtilities.isLeftMouseButton(e)) {
        return;
      }
      
      // get the button for the event
      AbstractButton b = (AbstractButton) e.getSource();
      
      // if the press is outside the button, ignore it
      if (!b.contains(e.getX(), e.getY())) {
        return;
      }
      
      // get the multi-click threshold for the button
      long multiClickThreshhold = b.getMultiClickThreshhold();
      // -1 means no earlier press, so the first click is never discarded.
      long lastTime = _lastPressedTimestamp;
      long currentTime = e.getWhen();
      
      // track the most recent click time
      _lastPressedTimestamp = e.getWhen();
      
      // if the press event happened within the threshold of
      // the previous press, then discard it
      // don't discard the 1st click sequence
      if ((lastTime != -1) && ((currentTime - lastTime) < multiClickThreshhold)) {
        // Marks the matching release to be skipped, so it does not disarm a model this press never
        // armed.
        _shouldDiscardRelease = true;
        return;
      }
      
      ButtonModel model = b.getModel();
      if (!model.isEnabled()) {
        return;
      }
      
      // If focus cannot move to the button and input verification applies, focus goes back to the
      // current owner and the press is abandoned.
      if (!b.hasFocus() && b.isRequestFocusEnabled() && b.isFocusable()) {
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if ((comp != null) && !b.requestFocusInWindow()) {
          if (b.getVerifyInputWhenFocusTarget()) {
            comp.requestFocus();
            return;
          }
        }
      }
      if (!model.isArmed()) {
        // we were disarmed elsewhere
        model.setArmed(true);
      }
      model.setPressed(true);
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
      if (!SwingUtilities.isLeftMouseButton(e)) {
        return;
      }
      
      // Consumes the release that pairs with a discarded press; the flag is cleared so the next
      // release is handled.
      if (_shouldDiscardRelease) {
        _shouldDiscardRelease = false;
        return;
      }
      AbstractButton b = (AbstractButton) e.getSource();
      ButtonModel model = b.getModel();
      model.setPressed(false);
      model.setArmed(false);
    }
  }

  @Override
  public Dimension getPreferredSize(JComponent c) {
    // Widens by the button's own height, for example 60x20 becomes 80x20, leaving room for the end
    // shapes and padding.
    Dimension superSize = super.getPreferredSize(c);
    // add the height of the button to the width...
    int amountToAdd = superSize.height;
    // and return the revised size
    return new Dimension(superSize.width+amountToAdd, superSize.height);
  }
}
