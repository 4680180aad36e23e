/*
 * Builds, finds and applies the application's colour themes. getAllThemes fills a shared static
 * list on first use with the platform default, the bundled property-file themes, an optional
 * custom_theme.properties from the root directory and an optional branded theme, and themeForID
 * searches that list. setTheme loads a theme's colours into the MDColors singleton and copies them
 * into the chart palette. If the theme asks for it, setTheme also copies them into Swing
 * UIDefaults, then switches the look and feel and refreshes every open window. DEFAULT_THEME,
 * DEFAULT_THEME_ID and BRANDED_THEME can change while the list is built or searched.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.awt.ThermometerGraph;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class ThemeManager {

  /**
   * Not final: getAllThemes overwrites it with the app source's theme ID when that theme's
   * resource is found, so its value is settled only after the list is built.
   */
  public static String DEFAULT_THEME_ID = "default";
  /**
   * Filled on the first call to getAllThemes; an empty list means it has not been built yet, and
   * the list itself serves as the lock.
   */
  private static final List<ThemeInfo> ALL_THEMES = new ArrayList<>();

  /**
   * Starts as a DefaultThemeInfo and is replaced on Mac only when getAllThemes builds the list, so
   * themeForID with a blank ID before that returns this first object.
   */
  public static ThemeInfo DEFAULT_THEME = new DefaultThemeInfo();
  /**
   * Set to custom_theme.properties in the root directory whenever the list is built, whether or
   * not that file exists.
   */
  public static File customThemeFile;
  /**
   * Stays null until getAllThemes or themeForID finds a branded theme resource.
   */
  public static ThemeInfo BRANDED_THEME = null;

  /**
   * Does nothing; setTheme reaches open windows through Frame.getFrames and Window.getWindows
   * rather than through a registry.
   */
  public void registerWindow(Window win) {
    // noop
  }

  public void unregisterWindow(Window win) {
    // noop
  }

  protected final void applyDefaultColors() {
    MDColors.getSingleton().loadDefaultColors();
  }

  /**
   * Applies the given theme to the colors, UI defaults and all open windows.
   * 
   * @param mdGUI
   * @param themeInfo
   */
  public final void setTheme(PelnoviaGUI mdGUI, ThemeInfo themeInfo) {
    // load the default colors (we always fall back to these for anything unspecified)
    themeInfo.applyDefaultColors();
    // then load any custom theme colors
    themeInfo.applyCustomTheme(mdGUI);
    // notify that we have updated colors in case any caches need updating
    MDColors md = MDColors.getSingleton();
    // The palette below is a new array of the 23 graphData colours in order, so graphData1 becomes
    // index 0. It is read only after the colours are merged and the update is announced.
    md.colorsWereUpdated();
    // update the chart colors
    ThermometerGraph.colors = new Color[] { md.graphData1, md.graphData2, md.graphData3,
        md.graphData4, md.graphData5, md.graphData6, md.graphData7, md.graphData8,
        md.graphData9, md.graphData10, md.graphData11, md.graphData12, md.graphData13,
        md.graphData14, md.graphData15, md.graphData16, md.graphData17, md.graphData18,
        md.graphData19, md.graphData20, md.graphData21, md.graphData22, md.graphData23
    };
    // setup UI defaults if needed by this theme
    if (themeInfo.shouldUpdateUIDefaults()) {
      // Each list puts one colour, and a later single put overrides it. For example,
      // ToolTip.background first gets defaultBackground from BACKGROUND_PROPERTIES and then
      // listBackground further down.
      UIDefaults defaults = UIManager.getDefaults();
      for (String propName : FOREGROUND_PROPERTIES) {
        defaults.put(propName, md.defaultTextForeground);
      }
      for (String propName : BACKGROUND_PROPERTIES) {
        defaults.put(propName, md.defaultBackground);
      }
      defaults.put("Table.gridColor", md.mainPanelBorderColor);
      defaults.put("Table.selectionBackground", md.sidebarSelectedBG);
      defaults.put("Table.selectionForeground", md.sidebarSelectedFG);
      defaults.put("Table.background", md.listBackground);
      defaults.put("List.background", md.listBackground);
      defaults.put("Tree.line", md.mainPanelBorderColor);
      defaults.put("Tree.selectionBackground", md.sidebarSelectedBG);
      defaults.put("Tree.selectionForeground", md.sidebarSelectedFG);
      defaults.put("Tree.background", md.listBackground);
      defaults.put("Tree.textBackground", md.listBackground);
      defaults.put("TextField.inactiveForeground", md.tertiaryTextFG);
      defaults.put("TextField.selectionBackground", md.registerSelectedBG);
      defaults.put("ToolTip.background", md.listBackground);
      defaults.put("TextField.selectionForeground", md.registerSelectedFG);
      defaults.put("TextField.caretForeground", md.registerSelectedBG);
      defaults.put("EditorPane.caretForeground", md.registerSelectedBG);
      defaults.put("PasswordField.caretForeground", md.registerSelectedBG);
      defaults.put("FormattedTextField.caretForeground", md.registerSelectedBG);
      defaults.put("TextArea.caretForeground", md.registerSelectedBG);
      defaults.put("TextPane.caretForeground", md.registerSelectedBG);
      defaults.put("PasswordField.inactiveForeground", md.tertiaryTextFG);
      defaults.put("PasswordField.selectionBackground", md.listSelectionBG);
      defaults.put("PasswordField.selectionForeground", md.registerSelectedBG);
      // These Darcula keys are written for every theme that asks for UI default updates, whatever
      // look and feel it uses.
      defaults.put("ComboBox.darcula.arrowFocusedFillColor", md.defaultBackground);
      defaults.put("ComboBox.darcula.arrowFillColor", md.defaultBackground);
      defaults.put("Button.darcula.disabledText.shadow", md.defaultBackground);
      defaults.put("Button.disabledText", md.tertiaryTextFG);
    }
    // update the look and feel
    try {
      // A null class name keeps the current look and feel, and a name equal to the installed class
      // skips the switch.
      String lfClass       = themeInfo.getLookAndFeelClassName();
      String lafClass      = UIManager.getLookAndFeel().getClass().getName();
      System.err.println("Setting look and feel class to " + lfClass);
      if (lfClass != null && !lfClass.equals(lafClass)) {
        UIManager.setLookAndFeel(lfClass);
      }
    } catch (Exception e) {
      // Any failure, such as an unknown class, is printed. The method then goes on with the
      // previous look and feel and still refreshes the windows.
      e.printStackTrace(System.err);
    }
    // dump for debug if in debug mode
    if (Main.DEBUG) {
      // Runs after the look and feel switch, so ui_properties.css shows the defaults in effect for
      // the new theme.
      dumpAllUIProperties();
    }
    // add scroll bar UI if needed
    if (!Platform.isMac()) {
      // Off Mac, scroll bars use TIKScrollBarUI, registered by class name as Swing expects for UI
      // delegates.
      UIManager.put("ScrollBarUI", TIKScrollBarUI.class.getName());
    }
    // now update all of the frames and windows
    PelnoviaLAF.updateLAFItems(mdGUI);
    // Frames are refreshed first, then every window, so existing components pick up the new
    // defaults and look and feel.
    for (Frame f : Frame.getFrames()) {
      SwingUtilities.updateComponentTreeUI(f);
    }
    for (Window w : Window.getWindows()) {
      SwingUtilities.updateComponentTreeUI(w);
    }
  }

  /**
   * Called to update the names of the themes in locales.
   */
  public static void updateThemeNames(PelnoviaGUI mdGUI) {
    // Calling getAllThemes builds the list if needed, so custom and branded themes also get their
    // names refreshed.
    for (ThemeInfo theme : getAllThemes()) {
      theme.updateThemeName(mdGUI);
    }
  }

  /**
   * Holds the custom theme only when custom_theme.properties existed when the list was built;
   * otherwise it stays null.
   */
  public static GenericThemeInfo customTheme = null;

  /**
   * Gets all of the theme info objects.
   */
  public static List<ThemeInfo> getAllThemes() {
    synchronized (ALL_THEMES) {
      // Order on Mac: system theme, the debug-only dark theme, then the four bundled themes and
      // custom. Elsewhere DEFAULT_THEME and DarculaThemeInfo come first. A branded theme may then
      // be put at index 0.
      if (ALL_THEMES.size() <= 0) {
        // default theme
        if (Platform.isMac()) {
          // get the automatic system default theme
          DEFAULT_THEME = VaquaThemeInfo.getAutomaticSystemTheme();
          ALL_THEMES.add(DEFAULT_THEME);
          // for debugging ONLY, add the macOS dark mode theme
          if (Main.DEBUG) {
            ALL_THEMES.add(new MacDarkModeThemeInfo());
          }
        } else {
          ALL_THEMES.add(DEFAULT_THEME);
          ALL_THEMES.add(new DarculaThemeInfo());
        }
        // high-contrast theme
        ALL_THEMES.add(new GenericThemeInfo("high_contrast", ThemeManager.class.getResource("/themes/high_contrast.properties")));
        // classic theme
        ALL_THEMES.add(new GenericThemeInfo("classic", ThemeManager.class.getResource("/themes/classic.properties")));
        // solarized themes
        ALL_THEMES.add(new GenericThemeInfo("solarized_light", ThemeManager.class.getResource("/themes/solarized_light.properties")));
        ALL_THEMES.add(new GenericThemeInfo("solarized_dark", ThemeManager.class.getResource("/themes/solarized_dark.properties")));
        // check for a custom theme
        try {
          // A malformed URL only skips the custom theme; the rest of the list is still built.
          customThemeFile = new File(Common.getRootDirectory(), "custom_theme.properties");
          if (customThemeFile.exists()) {
            ALL_THEMES.add(customTheme = new GenericThemeInfo("custom", customThemeFile.toURI().toURL()));
          }
        } catch (MalformedURLException mue) {
          System.err.println("Error loading custom theme: " + mue);
        }
        // get the theme ID from the app source
        AppSource appSource = Main.mainObj.getSourceInformation();
        String appSrcThemeID = appSource.getDefaultThemeID();
        // Example: if the app source reports ocean and /themes/ocean.properties is on the
        // classpath, the list starts with that theme, named after the source, and DEFAULT_THEME_ID
        // becomes ocean. DEFAULT_THEME itself is not changed. Without the resource nothing
        // changes.
        if (!appSrcThemeID.equals(DEFAULT_THEME_ID)) {
          // we have a special theme then
          URL themeURL = ThemeManager.class.getResource("/themes/"+appSrcThemeID+".properties");
          if (themeURL != null) {
            // have a branded theme
            BRANDED_THEME = new GenericThemeInfo(appSrcThemeID, themeURL);
            BRANDED_THEME.setThemeName(appSource.getSourceName());
            ALL_THEMES.add(0, BRANDED_THEME); // add it at the beginning
            // and make this the default theme now
            DEFAULT_THEME_ID = appSrcThemeID;
          }
        }
      }
    }
    // Returns the shared list itself, so callers also see entries that themeForID appends later.
    return ALL_THEMES;
  }

  /**
   * Returns the theme info for the given theme ID, or the system default if it can't be found.
   */
  public static ThemeInfo themeForID(PelnoviaGUI mdGUI, String themeID) {
    // Blank or null IDs skip the search and fall through to DEFAULT_THEME. Otherwise the first
    // theme whose ID equals themeID is returned; for example, classic returns the GenericThemeInfo
    // built in getAllThemes.
    if (!StringUtils.isBlank(themeID)) {
      for(ThemeInfo theme : getAllThemes()) {
				if(themeID != null && !themeID.equals(theme.getThemeID()))
					continue;
				return theme;
      }
    }
    // Reached only when no listed theme matched. This one literal ID is loaded from its bundled
    // resource, given a fixed display name and appended to the end of the shared list, unlike the
    // app-source branded theme, which goes first.
    if ("evolution_for_women".equals(themeID)) {
			URL themeURL = ThemeManager.class.getResource("/themes/"+ themeID +".properties");
			if (themeURL != null) {
				// have a branded theme
				BRANDED_THEME = new GenericThemeInfo(themeID, themeURL);
				BRANDED_THEME.setThemeName("Partner Brand");
				ALL_THEMES.add(BRANDED_THEME); // add it at the end
				return BRANDED_THEME;
			}
		}
    // Unknown IDs end here, as does the literal ID when its resource is missing.
    return DEFAULT_THEME;
  }

  /**
   * Dump all of the UI color properties to a CSS file for inspection.
   */
  public static void dumpAllUIProperties() {
    // Keys are copied and sorted by their string form, so the file lists them in the same
    // alphabetical order on every run.
    List<Object> keys = new ArrayList<>(UIManager.getDefaults().keySet());
    keys.sort(Comparator.comparing(String::valueOf));
    // The file is created or truncated on each call; an IOException is printed and the dump stops.
    try (PrintStream out = new PrintStream(new File(Common.getRootDirectory(), "ui_properties.css"))) {
      out.println("html {");
      for (Object key : keys) {
        Object value = UIManager.get(key);
        // Only Color values are written, one CSS-style line each; Table.gridColor, for example,
        // becomes Table_gridColor followed by a hash and the colour's hex string.
        if (value instanceof Color) {
          out.println("  "+StringUtils.replaceAll(String.valueOf(key), ".", "_")+": #"+AwtUtil.hexStringForColor((Color)value)+";");
        }
      }
      out.println("}");
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * setTheme gives every key here defaultTextForeground when a theme updates UI defaults.
   * TitledBorder.titleColor is listed with them even though its name does not end in foreground.
   */
  private static final List<String> FOREGROUND_PROPERTIES = new ArrayList<>(List.of(
    "Panel.foreground",
    "Button.foreground",
    "ToggleButton.foreground",
    "RadioButton.foreground",
    "Label.foreground",
    "List.foreground",
    "ComboBox.foreground",
    "CheckBox.foreground",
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
    "TitledBorder.titleColor"
  ));

  /**
   * setTheme gives every key here defaultBackground, including the tabbed pane edge keys
   * TabbedPane.light and TabbedPane.borderHighlightColor.
   */
  private static final List<String> BACKGROUND_PROPERTIES = new ArrayList<>(List.of(
    "Button.background",
    "Panel.background",
    "ComboBox.background",
    "ComboBox.buttonBackground",
    "CheckBox.background",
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
    "TextField.background",
    "TextField.inactiveBackground",
    "PasswordField.background",
    "PasswordField.inactiveBackground"
  ));
}
