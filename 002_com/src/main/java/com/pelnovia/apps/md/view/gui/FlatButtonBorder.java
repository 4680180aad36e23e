package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Border implementation to give buttons that look of a flat panel
 */

public class FlatButtonBorder extends AbstractBorder {
	/**
	 * Shared by every instance and returned directly by getBorderInsets(Component), so callers
	 * must not modify it.
	 */
	static final Insets INSETS = new Insets(2, 2, 2, 2);
	private static final Stroke NORMAL_STROKE = new BasicStroke(1);
	private static final Stroke DEFBUTTON_STROKE = new BasicStroke(1.5f);
	private static final Stroke PRESSED_STROKE = new BasicStroke(1.5f);
	/**
	 * Size-keyed cache for the outline shape; -1 forces a build on the first paint.
	 */
	private double _lastWidth = -1, _lastHeight = -1;
	private RoundRectangle2D _lastShape = null;
	private final Paint filterBarBorderSelectedPaint;
	private final Paint filterBarBorderPaint;

	public FlatButtonBorder(final MDColors colors) {
		this(colors.filterBarBorderSelectedPaint, colors.filterBarBorderPaint);
	}

	public FlatButtonBorder(final Paint selected, final Paint unselected) {
		filterBarBorderSelectedPaint = selected;
		filterBarBorderPaint = unselected;
	}

	@Override
	public void paintBorder(Component c, Graphics oldG, int x, int y, int w, int h) {
		// Plain Graphics cannot anti-alias or use strokes, so no border is painted at all.
		if (!(oldG instanceof Graphics2D)) {
			return;
		}

		Graphics2D g = (Graphics2D) oldG;
		Object	oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Translate painting so that (x, y) = (0, 0) this allows us to ignore
		// x & y from now on and just assume we're painting in a w x h rectangle
		g.translate(x, y);

		// Buttons follow their enabled state; any other component is drawn as enabled only while
		// it has focus.
		if (c instanceof AbstractButton) {
			ButtonModel	model = ((AbstractButton) c).getModel();
			if (model.isEnabled()) {
				paintEnabledBorder(c, g);
			} else {
				paintDisabledBorder(c, g);
			}
		} else if (c.hasFocus()) {
			paintEnabledBorder(c, g);
		} else {
			paintDisabledBorder(c, g);
		}

		// Restores the caller's hint because the Graphics is shared with later painting.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return INSETS;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = INSETS.left;
		insets.top = INSETS.top;
		insets.right = INSETS.right;
		insets.bottom = INSETS.bottom;
		return insets;
	}

	private RoundRectangle2D getButtonShape(Dimension size) {
		// Rebuilt only when the size changes. The shape sits 1px inside the edge and is 3px
		// smaller so a stroke up to 1.5px stays within bounds. For example, 100x30 gives a
		// rectangle at (1,1), 97x27, with 16px rounded corners.
		if (_lastShape == null || size.getWidth() != _lastWidth || size.getHeight() != _lastHeight) {
			_lastShape = new RoundRectangle2D.Double(1, 1,
					   size.getWidth() - 3,
					   size.getHeight() - 3,
					   16, 16);
			_lastWidth = size.getWidth();
			_lastHeight = size.getHeight();
		}

		return _lastShape;
	}

	/** Figure out the correct line drawing width for the border
	 *
	 * @param c	 Component for drawing
	 * @param pressed True if there is an arm/pressed button
	 * @return Line drawing object
	 */
	private Stroke getLineStroke(Component c, boolean pressed) {
		// Pressed takes priority. Otherwise the default button gets a thicker line than ordinary
		// components.
		if (pressed) {
			return PRESSED_STROKE;
		} else {
			return (c instanceof JButton && ((JButton)c).isDefaultButton()) ? DEFBUTTON_STROKE : NORMAL_STROKE;
		}
	}

	/** Draw a disabled button border
	 * 
	 * @param c		 Component being painted
	 * @param g		 Graphics for drawing
	 */
	private void paintDisabledBorder(Component c, Graphics2D g) {
		// Disabled borders ignore the configured paints and take their colour from the
		// look-and-feel defaults.
		g.setColor(UIManager.getColor("Button.disabledText"));
		Stroke	oldStroke = g.getStroke();
		g.setStroke(getLineStroke(c, false));
		g.draw(getButtonShape(c.getSize()));
		g.setStroke(oldStroke);
	}


	/** Draw a normal border, with consideration of button state
	 * 
	 * @param c		 Component being painted
	 * @param g		 Graphics for drawing
	 */
	private void paintEnabledBorder(Component c, Graphics2D g) {
		Stroke	oldStroke = g.getStroke();
		g.setStroke(getLineStroke(c, false));
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			ButtonModel model = b.getModel();
			// Armed, pressed and selected all count as active, so a toggle button keeps the
			// highlight while selected.
			if (model.isArmed() || model.isPressed() || model.isSelected()) {
				g.setPaint(filterBarBorderSelectedPaint);
			} else {
				g.setPaint(filterBarBorderPaint);
			}
		} else {
			if (c.hasFocus()) {
				g.setPaint(filterBarBorderSelectedPaint);
			} else {
				g.setPaint(filterBarBorderPaint);
			}
		}

		g.draw(getButtonShape(c.getSize()));
		g.setStroke(oldStroke);
	}

}
