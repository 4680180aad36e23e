/*
 * A transparent JLabel that takes its font from the GUI's font set and its foreground from the
 * filter bar color. It keeps a pair of text colors and x/y offsets that callers set and read
 * through its accessors, and it asks for one pixel more height than JLabel computes.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A simple lightweight label that doesn't have the "drop-shadow" effect
 */
public class ToolbarLabel extends JLabel {
    /**
     * Values the getters return until the setters replace them; the offsets start at 0
     * horizontally and 1 vertically.
     */
    private Color textForegroundColor = new Color(34, 34, 34);
    private Color textBackgroundColor = Color.white;
    private int xOffset = 0;
    private int yOffset = 1;
    
    public ToolbarLabel(PelnoviaGUI mdGUI, String text) {
        this(mdGUI, text, SwingConstants.LEFT);
    }
    
    public ToolbarLabel(PelnoviaGUI mdGUI, String text, int align) {
        super(text, align);
        this.setFont(mdGUI.getFonts().defaultText);
        this.setForeground(MDColors.getSingleton().defaultTextForeground);
        this.setOpaque(false);
        // This later call replaces the foreground set just above, so the label shows filterBarFG.
        this.setForeground(MDColors.getSingleton().filterBarFG);
    }
    
    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }
    
    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }
    
    public void setForegroundTextColor(Color primaryColor) {
        this.textForegroundColor = primaryColor;
    }
    
    public void setBackgroundTextColor(Color shadowColor) {
        this.textBackgroundColor = shadowColor;
    }
    
    public Color getBackgroundTextColor() {
        return textBackgroundColor;
    }
    
    public Color getForegroundTextColor() {
        return textForegroundColor;
    }
    
    /** Add one pixel to the height */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Example: a preferred height of 16 becomes 17, while the width stays as JLabel computed
        // it.
        d.height++;
        return d;
    }
}
