package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line border whose colour follows the look and feel (the "Component.borderColor" or
 * "controlShadow" default, read each time it is painted), so one shared instance suits any theme.
 */
public class FlexLineBorder
  extends AbstractBorder
{
  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color color = UIManager.getColor("Component.borderColor");
    if (color == null) color = UIManager.getColor("controlShadow");
    g.setColor(color != null ? color : Color.gray);
    g.drawRect(x, y, width - 1, height - 1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(1, 1, 1, 1);
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.set(1, 1, 1, 1);
    return insets;
  }
}
