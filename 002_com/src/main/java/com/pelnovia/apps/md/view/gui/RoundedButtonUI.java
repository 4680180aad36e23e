package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Custom look-and-feel implementation for AbstractButtons that paints rounded
 * buttons.
 */
public final class RoundedButtonUI
		extends
		BasicButtonUI
{
	// member variables
  private MDColors  colors;
	private Color	_disabledColor;
	private double	_lastWidth = -1.0;
	private double	_lastHeight = -1.0;
	private RoundRectangle2D _lastShape = null;

	private double _lastIconWidth = -1.0;
	private double _lastIconHeight = -1.0;
	private RoundRectangle2D _lastIconShape = null;

	/**
	 * These static rectangles are shared by every instance. That only works because painting runs
	 * on the single event dispatch thread, and every paint call resets them before use.
	 */
	private static final Rectangle _viewRect = new Rectangle();
	private static final Rectangle _textRect = new Rectangle();
	private static final Rectangle _iconRect = new Rectangle();

	// methods
	public RoundedButtonUI(MDColors colors) {
	  this.colors = colors;
  }
  
  
  /**
	 * Installs an empty border on icon-only buttons and a rounded border on
	 * buttons with text.
	 */
	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// Blank text, meaning null, empty or whitespace, marks an icon-only button: it gets no
		// rounded border and its pressed fill has square corners.
		if (StringUtils.isBlank(b.getText())) {
			b.setBorder(PelnoviaLAF.emptyBorder);
		}
		else {
			new RoundedButtonBorder(colors);
			b.setBorder(new RoundedButtonBorder(colors));
			b.setMargin(RoundedButtonBorder.INSETS);
			b.setOpaque(false);
			// The button is non-opaque so its corners outside the rounded shape show the parent,
			// while content-area fill stays on so paintButtonPressed still fills the shape.
			b.setContentAreaFilled(true);
		}

	}

	public void uninstallDefaults(AbstractButton b) {
		super.uninstallDefaults(b);
	}

	Color getFocusColor() {
		return UIManager.getColor(getPropertyPrefix() + "focus");
	}

	/**
	 * Override this method so that we don't first clean the background ere the
	 * paintButtonPressed method is called by the superclass.
	 */
	public void update(Graphics g, JComponent c) {
		// Skipping super.update avoids the rectangular background clear, which would show behind
		// the rounded corners.
		paint(g, c);
	}

	// paint the background
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// Buttons with content-area filling turned off get no pressed background.
		if (b.isContentAreaFilled() == false) {
			return;
		}

		// Only override the presentation of button background if g is
		// a Graphics2D.
		if (g instanceof Graphics2D) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setPaint(colors.roundedBarBtnSelectedPaint);
			g2d.fill(getButtonShape(b, b.getSize()));
		}
	}

	/**
	 * Same as our super class, but overriden so that we don't erase the
	 * background of the button ere this.
	 */
	public void paint(Graphics graphics, JComponent c) {
		if (!(graphics instanceof Graphics2D)) {
			super.paint(graphics, c);
			return;
		}

		Graphics2D g = (Graphics2D) graphics;

		AbstractButton b = (AbstractButton) c;
		Dimension sz = b.getSize();

		RoundRectangle2D buttonShape = getButtonShape(b, sz);

		ButtonModel model = b.getModel();

		FontMetrics fm = g.getFontMetrics();

		Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// the view area is the button bounds minus its insets
		Insets i = c.getInsets();
		_viewRect.x = i.left;
		_viewRect.y = i.top;
		// View width is the width minus both horizontal insets; a 100 px button with insets 4 and
		// 4 gives 92.
		_viewRect.width = b.getWidth() - (i.right + _viewRect.x);
		_viewRect.height = b.getHeight() - (i.bottom + _viewRect.y);

		// The icon and text rectangles are zeroed before layout, because layoutCompoundLabel uses
		// them as outputs and stale values from another button would otherwise remain.
		_iconRect.height = 0;
		_iconRect.width = 0;
		_iconRect.y = 0;
		_iconRect.x = 0;
		_textRect.height = 0;
		_textRect.width = 0;
		_textRect.y = 0;
		_textRect.x = 0;

		Font f = c.getFont();
		g.setFont(f);

		// layout the text and icon
		String text = SwingUtilities.layoutCompoundLabel(c, fm, b.getText(), b
				.getIcon(), b.getVerticalAlignment(), b
				.getHorizontalAlignment(), b.getVerticalTextPosition(), b
				.getHorizontalTextPosition(), _viewRect, _iconRect,
				_textRect, b.getText() == null ? 0 : b.getIconTextGap());

		// Clearing the shift offset keeps the text from moving when the button is pressed.
		clearTextShiftOffset();

		// paint the button background if not pressed
		if (!model.isArmed() && !model.isPressed() && !model.isSelected()) {
			// When not pressed, icon-only buttons get no fill, so the parent shows through; a
			// pressed button of either kind is filled.
			if (!StringUtils.isBlank(b.getText())) {
				g.setPaint(colors.roundedBarBtnPaint);
				g.fill(buttonShape);
			}
		} else {
			g.setPaint(colors.roundedBarBtnSelectedPaint);
			g.fill(buttonShape);
		}

		// paint the icon if there is one
		if (b.getIcon() != null) {
			paintIcon(g, c, _iconRect);
		}
		// paint the text if there is one
		if (!StringUtils.isBlank(text)) {
			// setup font antialiasing based on desktop settings for swing
			// components
			Toolkit tk = Toolkit.getDefaultToolkit();
			// Uses the desktop text-antialiasing settings when the toolkit gives them, and
			// otherwise turns text antialiasing on.
			Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
			if (map != null) {
				g.addRenderingHints(map);
			} else {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			// HTML button text is drawn by its View, which BasicHTML stores as a client property.
			View v = (View) c.getClientProperty(BasicHTML.propertyKey);
			if (v != null) {
				v.paint(g, _textRect);
			} else {
				paintText(g, b, _textRect, text);
			}
		}
		if (b.isFocusPainted() && b.hasFocus()) {
			paintFocus(g, b, _viewRect, _textRect, _iconRect);
		}

		// Only the general antialias hint is restored. The text hints added above stay on the
		// Graphics, which Swing passes per paint call.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	// Return the shape of the button
	private RoundRectangle2D getButtonShape(AbstractButton b, Dimension size) {
		if (StringUtils.isBlank(b.getText())) {
			if (_lastIconShape == null
					|| size.getWidth() != _lastIconWidth
					|| size.getHeight() != _lastIconHeight) {
				_lastIconShape = new RoundRectangle2D.Double(1, 1, size
						.getWidth() - 3, size.getHeight() - 3, 0, 0);
				_lastIconWidth = size.getWidth();
				_lastIconHeight = size.getHeight();
			}
			return _lastIconShape;
		}
		if (_lastShape == null || size.getWidth() != _lastWidth
				|| size.getHeight() != _lastHeight) {
			_lastShape = new RoundRectangle2D.Double(1, 1, size.getWidth() - 3,
					size.getHeight() - 3, 16, 16);
			_lastWidth = size.getWidth();
			_lastHeight = size.getHeight();
		}
		return _lastShape;
	}

	/**
	 * Override super class version to do nothing.
	 */
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
			Rectangle textRect, Rectangle iconRect) {
	}

	/**
	 * Sets the color to use to render a disabled button.
	 */
	public void setDisabledTextColor(Color disabledColor) {
		_disabledColor = disabledColor;
	}

	/**
	 * Returns the color to use to render a disabled button.
	 */
	protected Color getDisabledTextColor() {
		if (_disabledColor != null) {
			return _disabledColor;
		}
		return UIManager.getColor(getPropertyPrefix() + "disabledText");
	}

	/**
	 * @return the button listener to use with this button
	 */
	protected BasicButtonListener createButtonListener(AbstractButton button) {
		return new ButtonListener(button);
	}

	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Adds extra width equal to the height to make room for the rounded ends; a 60x22
		// preferred size becomes 82x22.
		int amountToAdd = d.height;
		return new Dimension(d.width + amountToAdd, d.height);
	}

	// override parent class behavior, consume the release mouse event if this
	// click is
	// actually a doubleclick, preventing another actionPerformed
	private static class ButtonListener
			extends
			BasicButtonListener
	{
		private long _lastPressedTimestamp = -1;
		private boolean _shouldDiscardRelease;

		ButtonListener(AbstractButton button) {
			super(button);
		}

		public void mousePressed(MouseEvent event) {
			// react to left mouse button presses only
			if (SwingUtilities.isLeftMouseButton(event)) {
				AbstractButton button = (AbstractButton) event.getSource();
				if (button.contains(event.getX(), event.getY())) {
					long multiClickThreshhold = button
							.getMultiClickThreshhold();
					long lastTime = _lastPressedTimestamp;
					long currentTime = event.getWhen();
					_lastPressedTimestamp = event.getWhen();
					// A second press within the multi-click threshold is ignored, and the release
					// that follows is swallowed, so a double click fires the action only once.
					if ((lastTime != -1) // did we have a previous press?
							&& ((currentTime - lastTime) < multiClickThreshhold)) {
						_shouldDiscardRelease = true;
						return;
					}
					ButtonModel model = button.getModel();
					if (!model.isEnabled()) {
						// Disabled buttons ignore all input...
						return;
					}
					if (!button.hasFocus() && button.isRequestFocusEnabled()
							&& button.isFocusable()) {

						// Try to grab the focus. First, do a sanity check to
						// see if the focusOwner is null
						Component comp = KeyboardFocusManager
								.getCurrentKeyboardFocusManager()
								.getFocusOwner();

						// With no current focus owner, there is nothing to give focus back to, so
						// the press goes ahead whether or not this button got focus.
						if (comp != null) {
							// Try to request focus first
							if (!button.requestFocusInWindow()) {
								if (button.getVerifyInputWhenFocusTarget()) {
									// focus could not move to this button, so
									// give it back and leave the button unpressed
									comp.requestFocus();
									return;
								}
							}
						}
					}
					if (!model.isArmed()) {
						model.setArmed(true);
					}
					model.setPressed(true);
				}
			}
		}

		public void mouseReleased(MouseEvent event) {
			// react to left mouse button releases only
			if (SwingUtilities.isLeftMouseButton(event)) {

				// This flag is cleared on the next left release, so exactly one release is
				// swallowed per ignored press.
				if (_shouldDiscardRelease) {
					_shouldDiscardRelease = false;
					return;
				}
				AbstractButton b = (AbstractButton) event.getSource();
				ButtonModel model = b.getModel();
				// Unarming before the release would stop the model from firing; here pressed is
				// cleared while still armed, so the model fires the action as usual.
				model.setPressed(false);
				model.setArmed(false);
			}
		}
	}
}
