/*
 * Paints a determinate progress bar as a rounded thermometer. It fills the empty part with a
 * vertical gradient, then draws the filled part with a second gradient clipped to the progress
 * width. When the maximum exceeds 1000, a marker line is drawn at the value 1000, which stands as
 * the 100% point. An outline goes on top, and the optional string is drawn in two contrasting
 * colours. Fill and text colours are derived from the bar's foreground and background and are
 * recomputed only when those change. The constructor's colours are therefore placeholders that the
 * first paint replaces.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.awt.HSLColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class BudgetBarUI extends BasicProgressBarUI
{
	private static final float LIGHTER_ADJUST = 0.4f;
	private static Color backgroundColor = Color.white;

	private Color _textColorUnfilled;
	private Color _textColorFilled;
	private Color _barFillColor;
	private Color _barFillLightColor;
	private Color _emptyFillColor;
	private Color _emptyFillLightColor;

	private Color _borderColor;
	private Color _strokeColor;

	/**
	 * Constructor.
	 */
	public BudgetBarUI()
	{
		_textColorUnfilled = Color.BLACK;

		_textColorFilled = _textColorUnfilled;
		_barFillColor = Color.GRAY;
		_barFillLightColor = Color.LIGHT_GRAY;
		_emptyFillColor = Color.LIGHT_GRAY;
		_emptyFillLightColor = Color.WHITE;
		_borderColor = UIManager.getColor("controlDkShadow");
		_strokeColor = _barFillColor;
	}

	private Color getBorderColor()
	{
		return _borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		// Rebuilding from the RGB value gives an opaque copy, since Color(int) ignores the alpha
		// bits.
		_borderColor = new Color(borderColor.getRGB());
	}

	/**
	 * The outline colour is not touched by the colour cache, so it stays as set here or keeps its
	 * initial grey.
	 */
	public void setOutlineColor(Color color)
	{
		_strokeColor = color;
	}

	private Color getEmptyFillColor()
	{
		return progressBar.getBackground();
	}

	/**
	 * Uses the third HSL component. Text goes black when that value is above 0.3 and white
	 * otherwise. For example, 0.25 plus 0.2 gives 0.45, which is not above 0.5, so the text is
	 * white.
	 */
	private static Color getHighContrastGradientColor(float[] hslBarColor)
	{
		if ((hslBarColor[2] + 0.2f) > 0.5f) {
			return Color.BLACK;
		}
		return Color.WHITE;
	}

    /**
     * Paints the progress bar as a rounded thermometer with gradient fills,
     * a marker line at the 100% point and the optional progress string.
     */
    protected void paintDeterminate(Graphics g, JComponent c)
	{
		if (!(g instanceof Graphics2D))
		{
			return;
		}

		Insets b = progressBar.getInsets();	// area for border
		int barRectWidth = progressBar.getWidth() - (b.right + b.left);
		int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

		// height of the bar
		int barHeight = barRectHeight;

		if ((barRectWidth <= 0) || (barRectHeight <= 0))
		{
			return;
		}

		// amountFull is the inherited pixel width of the filled portion, used below as the clip
		// width for both the fill and the text.
		int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
		int amount100;
		if (progressBar.getMaximum() > 1000)
		{
			// Maps the value 1000 to a pixel position. For example, a 300 pixel bar with maximum
			// 1500 puts the marker at 300 * 1000 / 1500 = 200.
			amount100 = (int)Math.round(barRectWidth * 1000.0 / progressBar.getMaximum());
		}
		else
		{
			// There is no 100% if the end point is less
			amount100 = -1;
		}

		Graphics2D g2 = (Graphics2D)g;
		int rectHeight = barHeight - 1;
		float arcRadius = barHeight - 1;

		// turn on anti-aliasing
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		// graduated thermometer
		Shape thermo = new RoundRectangle2D.Float(
			b.left,
			b.top,
			barRectWidth - 2.0f,
			arcRadius,
			arcRadius + 1.0f,
			arcRadius);
		Paint oldPaint = g2.getPaint();

		getCachedColors();

		// paint the empty space
		if (progressBar.getPercentComplete() < 1.0)
		{
			g2.setPaint(
				new GradientPaint(
					0.0f,
					b.top,
					_emptyFillLightColor,
					0.0f,
					barHeight,
					_emptyFillColor));
			g2.fill(thermo);
		}

		// paint progress
		Rectangle oldClip = g2.getClipBounds();
		// Clipping the same rounded shape to the filled width keeps the rounded left end while
		// cutting the fill off squarely at the progress edge.
		g2.clipRect(b.left, b.top, amountFull, barHeight);
		g2.setPaint(
			new GradientPaint(
				0.0f,
				b.top,
				_barFillLightColor,
				0.0f,
				barHeight,
				_barFillColor));
		g2.fill(thermo);
		// restore
		g2.setClip(oldClip);
		g2.setPaint(oldPaint);

		// Line at the 100% progress point
		g2.setColor(getBorderColor());
		if (amount100 > 0)
		{
			// The marker is trimmed to the part of the column that lies inside the thermometer, so
			// it stays within the rounded ends.
			int yTop = getLineTop(amount100, b.top, barHeight, thermo);
			int yBottom = getLineBottom(amount100, b.top, barHeight, thermo);
			g2.drawLine(amount100, yTop, amount100, yBottom);
		}

		// stroke
		g2.setPaint(_strokeColor);
		g2.setStroke(new BasicStroke(1.0f));
		g2.draw(thermo);

		// restore
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);

		// Deal with possible text painting
		if (progressBar.isStringPainted())
		{
			// The text box starts one bar height to the right of the left inset.
			paintString(g, b.left + rectHeight, b.top,
			barRectWidth, barHeight, b.left, amountFull);
		}
	}

	/**
	 * Scans down from the top until it finds a point inside the shape at that x. If it reaches
	 * bottom without finding one, it falls back to top.
	 */
	private int getLineTop(int xAt100, int top, int bottom, Shape thermo)
	{
		int result = top;
		while (!thermo.contains(xAt100, result))
		{
			result++;
			if (result >= bottom)
			{
				// This should never happen, but this way we keep from
				// looping forever
				return top;
			}
		}
		return result;
	}

	/**
	 * Mirror of getLineTop: scans up from bottom and falls back to bottom.
	 */
	private int getLineBottom(int xAt100, int top, int bottom, Shape thermo)
	{
		int result = bottom;
		while (!thermo.contains(xAt100, result))
		{
			result--;
			if (result <= top)
			{
				// This should never happen, but this way we keep from
				// looping forever
				return bottom;
			}
		}
		return result;
	}

	private void getCachedColors()
	{
		// Recomputes only when the bar's foreground or background differs from the cached value,
		// which avoids HSL conversions on every paint.
		if (!_barFillColor.equals(progressBar.getForeground())
			|| !_emptyFillColor.equals(getEmptyFillColor()))
		{
			_barFillColor = progressBar.getForeground();
			float[] hslBarColor = HSLColorUtil.convertRGBtoHSL(_barFillColor);
			// The gradient runs from this lighter tint at the top to the base colour at the
			// bottom.
			_barFillLightColor =
				HSLColorUtil.getLighterColor(hslBarColor, LIGHTER_ADJUST);
			_emptyFillColor = getEmptyFillColor();
			float[] hslEmptyColor = HSLColorUtil.convertRGBtoHSL(_emptyFillColor);
			_emptyFillLightColor =
				HSLColorUtil.getLighterColor(hslEmptyColor, LIGHTER_ADJUST);
			_textColorFilled = getHighContrastGradientColor(hslBarColor);
			_textColorUnfilled = getHighContrastGradientColor(hslEmptyColor);
		}
	}

	private void paintString(Graphics g, int x, int y, int width, int height,
		int fillStart, int amountFull)
	{
		if (!(g instanceof Graphics2D))
		{
			return;
		}

		Graphics2D g2 = (Graphics2D)g;

		String progressString = progressBar.getString();

		// Bold text is used once there is any progress.
		if (progressBar.getPercentComplete() > 0.0)
		{
			g2.setFont(progressBar.getFont().deriveFont(Font.BOLD));
		}
		else
		{
			g2.setFont(progressBar.getFont());
		}
		Point renderLocation = getStringPlacement(
			g2, progressString, x, y, width, height);

		Rectangle oldClip = g2.getClipBounds();

		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

		// text with empty background
		g2.setColor(_textColorUnfilled);
		// The first pass draws the whole string in the colour that contrasts with the empty fill.
		// The second pass, clipped to the filled width, redraws it in the fill-contrast colour. As
		// a result, letters change colour exactly at the progress edge.
		g2.drawString(progressString, renderLocation.x, renderLocation.y);

		// text over progress
		g2.setColor(_textColorFilled);
		g2.clipRect(fillStart, y, amountFull, height);
		g2.drawString(progressString, renderLocation.x, renderLocation.y);
		g2.setClip(oldClip);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldHint);
	}

	/**
	 * Use the String vertical position from all Strings to normalize vertical
	 * 	position in all components.
	 */
	protected Point getStringPlacement(Graphics g, String progressString, int x,
		int y, int width, int height)
	{
		FontMetrics fontSizer = g.getFontMetrics();
		// Centres the baseline vertically. For example, with y 0, height 20, ascent 12, leading 0
		// and descent 3, integer division gives 29 / 2 = 14, so the baseline is at 14. The text
		// starts at x with no horizontal centring.
		Point p = new Point(x, ((y + (height + fontSizer.getAscent() - fontSizer.getLeading() - fontSizer.getDescent()) / 2)));
		return p;
	}
}
