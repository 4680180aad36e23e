package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A thin outline with a soft drop shadow along the right and bottom edges.
 */
public class ShadowBorder
  extends AbstractBorder
{
  private static final int SHADOW = 4;

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    int w = width - SHADOW, h = height - SHADOW;
    for (int i = 0; i < SHADOW; i++) {
      // darkest next to the outline, fading outwards
      g.setColor(new Color(0, 0, 0, 60 - i * 14));
      g.drawLine(x + w + i, y + SHADOW + i, x + w + i, y + h + i);   // right
      g.drawLine(x + SHADOW + i, y + h + i, x + w + i - 1, y + h + i); // bottom
    }
    g.setColor(Color.gray);
    g.drawRect(x, y, w - 1, h - 1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.set(1, 1, 1 + SHADOW, 1 + SHADOW);
    return insets;
  }
}
