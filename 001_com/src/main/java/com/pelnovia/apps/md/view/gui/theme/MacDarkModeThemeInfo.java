package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.LookAndFeel;

/**
 * The dark colour theme (the 2020.2 MacDarkModeTheme, whose colour set it takes) as a ThemeInfo.
 * It is applied with a dark look and feel: the one that getLookAndFeelClassName() names.
 */
public class MacDarkModeThemeInfo extends ThemeInfo {
  public static final String DARK_MODE_THEME_ID = MacDarkModeTheme.DARK_MODE_THEME_ID;

  /** the colours of this theme by MDColors field name */
  protected final Map<String, Color> defaultColors;
  /** the look and feel that applyCustomTheme installs (subclasses install it too) */
  protected final LookAndFeel darkLAF;

  public MacDarkModeThemeInfo() {
    this(DARK_MODE_THEME_ID);
  }

  protected MacDarkModeThemeInfo(String themeID) {
    super(themeID);
    // A copy of the theme's colours; getColorMap hands out this same map, so changes to it show up
    // the next time the theme is applied.
    defaultColors = new HashMap<>(new MacDarkModeTheme(themeID).getColorMap());
    LookAndFeel laf = null;
    try {
      // getLookAndFeelClassName runs during this constructor, so an override in a subclass must
      // not rely on that subclass's own fields.
      laf = (LookAndFeel) Class.forName(getLookAndFeelClassName()).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      // A failed load is only reported; darkLAF is then null and construction still completes.
      System.err.println("error loading look and feel for theme " + themeID + ": " + e);
    }
    darkLAF = laf;
  }

  @Override
  protected String getLookAndFeelClassName() {
    return "com.formdev.flatlaf.FlatDarkLaf";
  }

  @Override
  public boolean shouldUpdateUIDefaults() {
    return true;
  }

  @Override
  protected void applyCustomTheme(PelnoviaGUI mdGUI) {
    GenericThemeInfo.applyThemeFromMap(defaultColors);
  }

  @Override
  public Color getColorForString(String colorID) {
    return defaultColors.get(colorID);
  }

  @Override
  public Map<String, Color> getColorMap() {
    return defaultColors;
  }
}
