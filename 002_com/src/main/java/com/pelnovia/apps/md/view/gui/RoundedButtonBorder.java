/*
 * Paints an antialiased rounded-rectangle outline as a component border, with fixed insets. For
 * buttons, the enabled state picks the painter: enabled buttons are outlined with the selected
 * paint while armed, pressed or selected and with the normal paint otherwise, and disabled buttons
 * use the UIManager "Button.disabledText" colour. For other components, keyboard focus makes the
 * same choice. The outline shape is cached per instance and rebuilt only when the component size
 * changes.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.BasicStroke;
import java.awt.Color;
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
 * Custom button border that paints rounded edges.
 */
public class RoundedButtonBorder extends AbstractBorder 
{
	/**
	 * Shared instance; the single-argument getBorderInsets returns it directly, so callers must
	 * not modify it.
	 */
	static final Insets INSETS = new Insets(2, 4, 2, 4);

	private static final Stroke NORMAL_STROKE = new BasicStroke(1.0f);
	private static final Stroke DEFBUTTON_STROKE = new BasicStroke(1.5f);
	private static final Stroke PRESSED_STROKE = new BasicStroke(1.5f);

	/**
	 * The -1 sizes and null shape make the first getButtonShape call build the shape.
	 */
	private double _lastWidth = -1.0;
	private double _lastHeight = -1.0;
	private RoundRectangle2D _lastShape = null;

	private final Paint filterBarBorderSelectedPaint;
	private final Paint filterBarBorderPaint;

	public RoundedButtonBorder(MDColors colors) {
		this(colors.filterBarBorderSelectedPaint, 
				colors.filterBarBorderPaint);
	}

	public RoundedButtonBorder(Paint filterBarBorderSelectedPaint,
			Paint filterBarBorderPaint) {
		this.filterBarBorderSelectedPaint = filterBarBorderSelectedPaint;
		this.filterBarBorderPaint = filterBarBorderPaint;
	}

	public void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h) {
		if (!(graphics instanceof Graphics2D)) {
			return;
		}
		Graphics2D g = (Graphics2D) graphics;

		// Saves the antialiasing hint so it can be restored after drawing and does not leak into
		// other painting on the same Graphics.
		Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Translates so the shape can be drawn from the origin regardless of where the border
		// sits.
		g.translate(x, y);

		// check what kind of component we have and based on what we have,
		// paint us with a different shade
		if(c instanceof AbstractButton) {
			ButtonModel model = ((AbstractButton)c).getModel();
			if (model.isEnabled()) 
				paintEnabledBorder(c, g);
			else
				paintDisabledBorder(c, g);
		}
		else if (c.hasFocus())
			// special case: we have something other than button which wants
			// us to paint it
			paintEnabledBorder(c, g);
		else
			paintDisabledBorder(c, g);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	public Insets getBorderInsets(Component c) {
		return INSETS;
	}

	/**
	 * Fills the caller's Insets object instead of allocating a new one.
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = INSETS.left;
		insets.top = INSETS.top;
		insets.right = INSETS.right;
		insets.bottom = INSETS.bottom;
		return insets;
	}

	/**
	 * The shape starts 1 pixel in and is 3 pixels smaller, so an 80x24 component gets a 77x21
	 * rectangle at (1,1) with 16-pixel corner arcs, keeping the stroke inside the bounds.
	 */
	private RoundRectangle2D getButtonShape(Dimension size) {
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
	 * The pressed flag comes first, then default-button status, then the normal 1-pixel stroke.
	 */
	private Stroke getLineStroke(Component c, boolean pressed) {
		if (pressed) {
			return PRESSED_STROKE;
		} else if (c instanceof JButton && ((JButton)c).isDefaultButton()) {
			return DEFBUTTON_STROKE;
		} else {
			return NORMAL_STROKE;
		}
	}

	private void paintDisabledBorder(Component c, Graphics2D g) {
		// get the color for a disabled button
		Color pc = UIManager.getColor("Button.disabledText");
		g.setColor(pc);
		// The stroke is saved and restored so the wider stroke does not carry over into later
		// painting.
		Stroke oldStroke = g.getStroke();
		g.setStroke(getLineStroke(c, false));
		g.draw(getButtonShape(c.getSize()));
		g.setStroke(oldStroke);
	}

	private void paintEnabledBorder(Component c, Graphics2D g) {
		Stroke oldStroke = g.getStroke();
		g.setStroke(getLineStroke(c, false));
		// we have an AbstractButton, either paint with regular or selected
		// color
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			ButtonModel model = b.getModel();
			// Armed, pressed and selected all count as active and share the selected paint.
			if (model.isArmed() || model.isPressed() || model.isSelected()) {
				g.setPaint(filterBarBorderSelectedPaint);
			} else {
				g.setPaint(filterBarBorderPaint);
			}
		} else {
			if (c.hasFocus()) {
				g.setPaint(filterBarBorderSelectedPaint);
			}
			else {
				g.setPaint(filterBarBorderPaint);
			}
		}
		g.draw(getButtonShape(c.getSize()));
		g.setStroke(oldStroke);
	}
}
