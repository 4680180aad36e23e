/*
 * A non-opaque label with the default text font and the secondary text color, reporting one extra
 * pixel of preferred height. It also holds a pair of text colors and x and y offsets through
 * setters and getters.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

public class ToolbarLabel extends JLabel {

  /**
   * Default text colors are near-black in front and white behind; they are stored here and
   * returned by the getters.
   */
  private Color textForegroundColor = new Color(34, 34, 34);
  private Color textBackgroundColor = Color.white;

  private int xOffset = 0;
  private int yOffset = 1;

  /**
   * For callers without a PelnoviaGUI, the font comes from the singleton. The other constructors
   * take the font from mdGUI, but all of them use the singleton foreground color.
   */
  public ToolbarLabel(String text) {
    super(text, JLabel.LEFT);
    setFont(MDFonts.getSingleton().defaultText);
    setForeground(MDColors.getSingleton().secondaryTextFG);
    setOpaque(false);
  }

  public ToolbarLabel(PelnoviaGUI mdGUI, String text) {
    this(mdGUI, text, JLabel.LEFT);
  }

  public ToolbarLabel(PelnoviaGUI mdGUI, String text, int align) {
    super(text, align);
    setFont(mdGUI.getFonts().defaultText);
    setForeground(MDColors.getSingleton().secondaryTextFG);
    setOpaque(false);
  }

  public void setxOffset(int offset) {
    xOffset = offset;
  }

  public void setyOffset(int offset) {
    yOffset = offset;
  }

  public void setForegroundTextColor(Color primaryColor) {
    textForegroundColor = primaryColor;
  }

  public void setBackgroundTextColor(Color shadowColor) {
    textBackgroundColor = shadowColor;
  }

  public Color getBackgroundTextColor() {
    return textBackgroundColor;
  }

  public Color getForegroundTextColor() {
    return textForegroundColor;
  }

  // one pixel taller than the default preferred size
  public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension d = super.getPreferredSize();
    d.height = d.height + 1;
    return d;
  }

}
