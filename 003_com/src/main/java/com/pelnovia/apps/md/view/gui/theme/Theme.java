/*
 * Defines the application's colour themes and applies the chosen one to the shared MDColors
 * singleton, the thermometer graph palette and the Swing UI defaults. getAllThemes builds the
 * registry of built-in themes once, adds an optional user custom theme and an optional branded
 * theme, and may change DEFAULT_THEME_ID along the way. themeForID looks a theme up in that
 * registry. applyTheme always loads the default colours first and then lets the subclass override
 * them in applyCustomTheme, so a subclass only needs to set the colours it changes. Display names
 * come from the GUI's string table through updateThemeName, unless a name was set directly.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.ThermometerGraph;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

public abstract class Theme {
  /**
   * Not final: getAllThemes reassigns it to "mac_dark_mode" or to the branded theme's ID, so read
   * it only after getAllThemes has run.
   */
  public static String DEFAULT_THEME_ID = "default";
  /**
   * Lazily filled registry, guarded by synchronizing on the list itself; an empty list means it
   * has not been built yet.
   */
  private static final List<Theme> ALL_THEMES = new ArrayList<>();

  public static Theme DEFAULT_THEME = new DefaultTheme();
  public static File customThemeFile;

  /**
   * Set when a branded theme resource is found, either in getAllThemes or on demand in themeForID;
   * otherwise stays null.
   */
  public static Theme BRANDED_THEME = null;
  private String themeID;
  private String themeName;
  /**
   * The ID is required and is used both as the lookup key and as the suffix of the localized name
   * key. The name stays null until updateThemeName or setThemeName fills it, and toString shows
   * the ID until then.
   */
  protected Theme(String themeID) {
    if (themeID == null) {
      throw new NullPointerException();
    }
    this.themeID = themeID;
    this.themeName = null;
  }

  protected final void applyDefaultTheme() {
    MDColors.getSingleton().loadDefaultColors();
  }

  public boolean isCustomizable() {
    return false;
  }

  /**
   * Copies the current contents of this Theme into a new Custom Theme that
   * the end-user could edit directly.
   * @return the new custom theme holding a copy of this theme's colors
   */
  public GenericTheme copyIntoCustomTheme() {
    // The copy uses the ID "custom" and a null resource URL, so it starts empty and is filled only
    // from this theme's colour map below.
    GenericTheme newTheme = new GenericTheme("custom", null);
    Map<String, Color> colorMap = getColorMap();
    for (String colorID : colorMap.keySet()) {
      newTheme.setColorForString(colorID, colorMap.get(colorID));
    }
    return newTheme;
  }

  public boolean applyToUIDefaults() {
    return true;
  }

  public boolean useSystemLookAndFeel() {
    return !Platform.isUnix();
  }

  /**
   * Applies this Theme's colors to the graphs and, if enabled, to the Swing UI defaults,
   * then switches to the system look and feel if this theme uses it.
   * @param mdGUI the GUI the theme is applied for
   */
  public final void applyTheme(PelnoviaGUI mdGUI) {
    // The order matters: the defaults are reset before the subclass overrides them, so colours
    // left over from a previously applied theme never survive a theme switch.
    applyDefaultTheme();
    applyCustomTheme(mdGUI);
    MDColors colors = MDColors.getSingleton();
    // Notified before the graph palette and UI defaults are read below, so those see the finished
    // colour set.
    colors.colorsWereUpdated();
    // The thermometer graph keeps its own static palette of the 23 graph data colours, rebuilt
    // from the singleton on every apply.
    ThermometerGraph.colors = new Color[]{
      colors.graphData1,colors.graphData2,colors.graphData3, colors.graphData4, colors.graphData5, colors.graphData6,
      colors.graphData7,colors.graphData8,colors.graphData9, colors.graphData10, colors.graphData11, colors.graphData12,
      colors.graphData13,colors.graphData14,colors.graphData15, colors.graphData16, colors.graphData17, colors.graphData18,
      colors.graphData19,colors.graphData20,colors.graphData21, colors.graphData22, colors.graphData23
    };
    // Subclasses can return false to leave the Swing UI defaults untouched and only change the
    // MDColors values.
    if(applyToUIDefaults()) {
      // Every listed foreground key gets the same default text colour, and every background key
      // gets the same default background.
      for(final String propName : FOREGROUND_PROPERTIES) {
        UIManager.put(propName, colors.defaultTextForeground);
      }
      for(final String propName : BACKGROUND_PROPERTIES) {
        UIManager.put(propName, colors.defaultBackground);
      }
      UIManager.put("Table.gridColor", colors.mainPanelBorderColor);
      UIManager.put("Table.selectionBackground", colors.sidebarSelectedBG);
      UIManager.put("Table.selectionForeground", colors.sidebarSelectedFG);
      UIManager.put("Table.background", colors.listBackground);
      UIManager.put("List.background", colors.listBackground);
      UIManager.put("Tree.line", colors.mainPanelBorderColor); // tree lines
      UIManager.put("Tree.selectionBackground", colors.sidebarSelectedBG);
      UIManager.put("Tree.selectionForeground", colors.sidebarSelectedFG);
      UIManager.put("Tree.background", colors.listBackground); // unselected rows
      UIManager.put("Tree.textBackground", colors.listBackground); // unselected
      UIManager.put("TextField.inactiveForeground", colors.tertiaryTextFG);
      UIManager.put("TextField.selectionBackground", colors.registerSelectedBG);
      UIManager.put("ToolTip.background", colors.listBackground);
      UIManager.put("TextField.selectionForeground", colors.registerSelectedFG);
      UIManager.put("TextField.caretForeground", colors.registerSelectedBG);
      UIManager.put("EditorPane.caretForeground", colors.registerSelectedBG);
      UIManager.put("PasswordField.caretForeground", colors.registerSelectedBG);
      UIManager.put("FormattedTextField.caretForeground", colors.registerSelectedBG);
      UIManager.put("TextArea.caretForeground", colors.registerSelectedBG);
      UIManager.put("TextPane.caretForeground", colors.registerSelectedBG);
      UIManager.put("Button.disabledText", colors.tertiaryTextFG);
      UIManager.put("PasswordField.inactiveForeground", colors.tertiaryTextFG);
      UIManager.put("PasswordField.selectionBackground", colors.listSelectionBG);
      UIManager.put("PasswordField.selectionForeground", colors.registerSelectedBG);
      UIManager.put("ComboBox.darcula.arrowFocusedFillColor", colors.defaultBackground);
      UIManager.put("ComboBox.darcula.arrowFillColor", colors.defaultBackground);
      UIManager.put("Button.darcula.disabledText.shadow", colors.defaultBackground);
      UIManager.put("Button.disabledText", Color.gray);
    }

    // By default this is true on every platform except Unix, so the system look and feel is
    // installed there after the defaults are set; a failure only prints a stack trace and the
    // current look and feel stays.
    if(useSystemLookAndFeel()) {
      try {
        String lfClass = UIManager.getSystemLookAndFeelClassName();

        UIManager.getLookAndFeel().getClass().getName();

        System.err.println("Setting look and feel class to " + lfClass);
        UIManager.setLookAndFeel(lfClass);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  public void updateThemeName(PelnoviaGUI mdGUI) {
    // Only an unset name is looked up, so a name given through setThemeName (such as the branded
    // theme's source name) is not overwritten. For the ID "classic" the key is
    // "theme_name_classic".
    if (themeName==null) {
      themeName = mdGUI.getStr("theme_name_"+themeID);
    }
  }

  public void setThemeName(String newThemeName) {
    themeName = newThemeName;
  }

  protected abstract void applyCustomTheme(PelnoviaGUI mdGUI);

  public static void updateThemeNames(PelnoviaGUI mdGUI) {
    for (Theme theme : getAllThemes()) {
      theme.updateThemeName(mdGUI);
    }
  }

  public String toString() {
    return themeName==null ? themeID : themeName;
  }

  public String getThemeID() {
    return themeID;
  }

  public abstract Map<String, Color> getColorMap();
  public abstract Color getColorForString(String colorID);

  public static GenericTheme customTheme = null;

  /**
   * Built once on first call, in this order: default, Mac dark mode, high contrast, classic,
   * solarized light, solarized dark, then the user's custom file if present. A branded theme, if
   * any, is inserted at index 0, so it is listed first.
   */
  public static List<Theme> getAllThemes() {
    synchronized (ALL_THEMES) {
      if (ALL_THEMES.size()<=0) {
        ALL_THEMES.add(DEFAULT_THEME);
        ALL_THEMES.add(new MacDarkModeTheme());
        ALL_THEMES.add(new GenericTheme("high_contrast", Theme.class.getResource("/themes/high_contrast.properties")));
        ALL_THEMES.add(new GenericTheme("classic", Theme.class.getResource("/themes/classic.properties")));
        ALL_THEMES.add(new GenericTheme("solarized_light", Theme.class.getResource("/themes/solarized_light.properties")));
        ALL_THEMES.add(new GenericTheme("solarized_dark", Theme.class.getResource("/themes/solarized_dark.properties")));
        // if the user has a custom_theme.properties file in their root directory, then load that too
        try {
          // The file is looked for in the application root directory and is added only if it
          // exists; it is also kept in customTheme so it can be reached without a registry search.
          customThemeFile = new File(Common.getRootDirectory(), "custom_theme.properties");
          if (customThemeFile.exists()) {
            ALL_THEMES.add(customTheme = new GenericTheme("custom", customThemeFile.toURI().toURL()));
          }
        } catch (MalformedURLException mue) {
          System.err.println("Error loading custom theme: "+mue);
        }
        // if the system uses dark mode on startup, then we'll set the default theme to dark mode
        if (System.getProperty("DarkMode", "false").equals("true")) {
          DEFAULT_THEME_ID = "mac_dark_mode";
        }
        // if the app source names its own theme, load that one in first and make it the default theme
        AppSource appSource = Main.mainObj.getSourceInformation();
        String appSrcThemeID = appSource.getDefaultThemeID();
        // This is compared after the dark-mode switch. If the app source names "mac_dark_mode"
        // while dark mode is on, no branded theme is created. When the IDs differ but no matching
        // properties resource exists, nothing is added and the default stays as is.
        if (!appSrcThemeID.equals(DEFAULT_THEME_ID)) {
          URL themeURL = Theme.class.getResource("/themes/"+appSrcThemeID+".properties");
          if (themeURL!=null) {
            BRANDED_THEME = new GenericTheme(appSrcThemeID, themeURL);
            BRANDED_THEME.setThemeName(appSource.getSourceName());
            ALL_THEMES.add(0, BRANDED_THEME);
            DEFAULT_THEME_ID = appSrcThemeID;
          }
        }
      }
    }
    return ALL_THEMES;
  }

  public static Theme themeForID(PelnoviaGUI mdGUI, String themeID) {
    // A blank ID skips the search and falls through to the default theme; the first theme whose ID
    // matches exactly is returned.
    if (!StringUtils.isBlank(themeID)) {
      for (Theme theme : getAllThemes()) {
        if (themeID == null || themeID.equals(theme.getThemeID())) {
          return theme;
        }
      }
    }
    // if the theme wasn't there, then check for the branded theme and load it again
    if ("evolution_for_women".equals(themeID)) {
      URL themeURL = Theme.class.getResource("/themes/"+themeID+".properties");
      if (themeURL!=null) {
        BRANDED_THEME = new GenericTheme(themeID, themeURL);
        BRANDED_THEME.setThemeName("Sample Brand");
        ALL_THEMES.add(BRANDED_THEME);
        return BRANDED_THEME;
      }
    }
    // An unknown ID never fails; it silently resolves to the default theme.
    return DEFAULT_THEME;
  }

  /**
   * Swing UIManager keys that applyTheme sets to colors.defaultTextForeground.
   */
  private static final List<String> FOREGROUND_PROPERTIES = new ArrayList<>(List.of(
    "Panel.foreground",
    "Button.foreground",
    "ToggleButton.foreground",
    "RadioButton.foreground",
    "PopupMenu.foreground",
    "Label.foreground",
    "List.foreground",
    "ComboBox.foreground",
    "CheckBox.foreground",
    "CheckBoxMenuItem.foreground",
    "RadioButtonMenuItem.foreground",
    "TextField.foreground",
    "PasswordField.foreground",
    "TextArea.foreground",
    "TextPane.foreground",
    "EditorPane.foreground",
    "ScrollPane.foreground",
    "TabbedPane.foreground",
    "Table.foreground",
    "TableHeader.foreground",
    "TitledBorder.foreground",
    "ToolBar.foreground",
    "ToolTip.foreground",
    "Tree.foreground",
    "ProgressBar.foreground",
    "OptionPane.foreground",
    "OptionPane.messageForeground",
    "ColorChooser.foreground",
    "ScrollBar.foreground",
    "Viewport.foreground",
    "TitledBorder.titleColor",
    "MenuItem.foreground",
    "Menu.foreground"));

  /**
   * Swing UIManager keys that applyTheme sets to colors.defaultBackground.
   */
  private static final List<String> BACKGROUND_PROPERTIES = new ArrayList<>(List.of(
    "Button.background",
    "Panel.background",
    "ComboBox.background",
    "CheckBox.background",
    "CheckBoxMenuItem.background",
    "RadioButtonMenuItem.background",
    "OptionPane.background",
    "EditorPane.background",
    "ScrollPane.background",
    "ScrollBar.background",
    "Viewport.background",
    "ToolTip.background",
    "TabbedPane.background",
    "TabbedPane.contentAreaColor",
    "TabbedPane.tabAreaBackground",
    "TabbedPane.light",
    "TabbedPane.borderHighlightColor",
    "TextArea.background",
    "PopupMenu.background",
    "MenuItem.background",
    "Menu.background",
    "MenuBar.background",
    "TextField.background",
    "TextField.inactiveBackground",
    "PasswordField.background",
    "PasswordField.inactiveBackground"
    ));
}
