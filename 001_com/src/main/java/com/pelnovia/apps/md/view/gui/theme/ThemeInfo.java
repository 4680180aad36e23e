/*
 * Defines the base for GUI themes and a static registry of them: getAllThemes builds the list once
 * under a lock, and themeForID looks IDs up in it. The list holds the platform default, Darcula,
 * four bundled property-file themes, an optional custom theme file from the root directory, and a
 * branded theme placed first when the app source names one. applyTheme pushes a theme into the
 * running GUI: it resets the shared MDColors singleton, lets the subclass set its colours, copies
 * the graph palette, writes Swing UIDefaults, switches look and feel if needed and refreshes every
 * open window. Subclasses supply the colour map, the per-ID lookup and applyCustomTheme, and can
 * override getDefaultsColor and getLookAndFeelClassName to change how colours and the look and
 * feel reach Swing.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.awt.ThermometerGraph;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Basic information about a theme.
 */
public abstract class ThemeInfo {

	/**
	 * Filled by getAllThemes under its own monitor; it stays empty until the first call, and being
	 * empty is what triggers the build.
	 */
	private static final List<ThemeInfo> ALL_THEMES = new ArrayList<ThemeInfo>();
	/**
	 * Not final: getAllThemes replaces it with the branded theme's ID when the app source names a
	 * branded theme whose properties file exists.
	 */
	public static String DEFAULT_THEME_ID = "default"; //$NON-NLS-1$
	/**
	 * On macOS getAllThemes replaces this with the automatic system theme on its first run, so
	 * code reading it earlier sees the plain default.
	 */
	public static ThemeInfo DEFAULT_THEME = new DefaultThemeInfo();

	private String themeID;
	private String themeName;

	/**
	 * A null ID is rejected at once because toString, lookups and the name key all use it; the
	 * display name stays null until updateThemeName or setThemeName fills it.
	 */
	protected ThemeInfo(String themeID) {
		if(themeID==null)
			throw new NullPointerException();
		this.themeID = themeID;		
		this.themeName = null;
	}

	/**
	 * Runs first in applyTheme, before applyCustomTheme, so the subclass's colours are laid over
	 * the defaults loaded into the shared MDColors singleton.
	 */
	protected final void applyDefaultColors() {
		MDColors.getSingleton().loadDefaultColors();
	}

	public boolean isCustomizable() {
		return false;
	}

	/**
	 * Builds an editable theme with ID custom and no backing URL by copying each entry of this
	 * theme's colour map; the copy is neither added to the theme list nor written anywhere here.
	 */
	public GenericThemeInfo copyIntoCustomTheme() {
		GenericThemeInfo newTheme = new GenericThemeInfo("custom", null); //$NON-NLS-1$
		Map<String, Color> colorMap = getColorMap();
		for(String colorID : colorMap.keySet()) {
			newTheme.setColorForString(colorID, colorMap.get(colorID));
		}
		return newTheme;
	}

	public boolean shouldUpdateUIDefaults() {
		return true;
	}

	public boolean useSystemLookAndFeel() {
		return false;
	}

	/**
	 * Order matters: defaults, then subclass colours, then colorsWereUpdated, and only then are
	 * colours read into the graph palette and UIDefaults, so every later step sees the finished
	 * colour set.
	 */
	public final void applyTheme(PelnoviaGUI mdGUI) {
		applyDefaultColors();
		applyCustomTheme(mdGUI);
		MDColors colors = MDColors.getSingleton();
		colors.colorsWereUpdated();
		// Replaces the static graph palette with a new 23-entry array in order graphData1 to
		// graphData23, taken from the colours just applied.
		ThermometerGraph.colors = new Color[] {
				colors.graphData1, colors.graphData2, colors.graphData3, colors.graphData4,
				colors.graphData5, colors.graphData6, colors.graphData7, colors.graphData8,
				colors.graphData9, colors.graphData10, colors.graphData11, colors.graphData12,
				colors.graphData13, colors.graphData14, colors.graphData15, colors.graphData16,
				colors.graphData17, colors.graphData18, colors.graphData19, colors.graphData20,
				colors.graphData21, colors.graphData22, colors.graphData23 };
		if(shouldUpdateUIDefaults()) {
			applyToUIDefaults();
		}
		try {
			String lfClass = getLookAndFeelClassName();
			String oldLAF = UIManager.getLookAndFeel().getClass().getName();
			AppDebug.ALL.log("Setting look and feel class to " + lfClass); //$NON-NLS-1$
			// The look and feel is swapped only when a class name is given and differs from the
			// installed one; installing a look and feel loads its own defaults, so the theme's
			// keys are written again afterwards.
			if(lfClass!=null && !lfClass.equals(oldLAF)) {
				UIManager.setLookAndFeel(lfClass);
				// update our UIDefaults keys
				if(shouldUpdateUIDefaults())
					applyToUIDefaults();
			}
		} catch (Exception e) {
			// A failed look-and-feel switch is printed to standard error and the method carries on
			// with the current look and feel.
			e.printStackTrace(System.err);
		}
		// Outside macOS the custom scroll bar UI is registered after any look-and-feel switch, so
		// that switch cannot replace it.
		if(!Platform.isMac())
			UIManager.put("ScrollBarUI", TIKScrollBarUI.class.getName()); //$NON-NLS-1$
		PelnoviaLAF.updateLAFItems(mdGUI);
		// Each window's component tree is refreshed in its own try, so one window that throws does
		// not stop the others from getting the new theme.
		for(Window w : Window.getWindows()) {
			try {
				SwingUtilities.updateComponentTreeUI(w);
			} catch (Exception e) {
				AppDebug.ALL.log("Exception updating component tree: " + e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Wraps colours as ColorUIResource so Swing treats them as look-and-feel defaults;
	 * VaquaThemeInfo overrides this to hand over plain colours.
	 */
	protected Color getDefaultsColor(Color color) {
		return new ColorUIResource(color);
	}
	
	/**
	 * Writes the current MDColors into the global Swing UIDefaults table; it runs after colours
	 * are final and again after a look-and-feel switch, with every colour passed through
	 * getDefaultsColor.
	 */
	private void applyToUIDefaults() {
		MDColors colors = MDColors.getSingleton();
		UIDefaults defaults = UIManager.getDefaults();
		
		// One shared foreground value goes to every key in FOREGROUND_PROPERTIES, and one
		// background value to every key in BACKGROUND_PROPERTIES.
		Color textFG = getDefaultsColor(colors.defaultTextForeground);
		for(String propName : FOREGROUND_PROPERTIES) {
			defaults.put(propName, textFG);
		}

		Color bg = getDefaultsColor(colors.defaultBackground);
		for(String propName : BACKGROUND_PROPERTIES) {
			defaults.put(propName, bg);
		}

		// Per-component keys follow the bulk lists; ToolTip.background appears both in
		// BACKGROUND_PROPERTIES and below, so the list background set below is what remains.
		defaults.put("Table.gridColor", getDefaultsColor(colors.mainPanelBorderColor)); //$NON-NLS-1$
		defaults.put("Table.selectionBackground", getDefaultsColor(colors.sidebarSelectedBG)); //$NON-NLS-1$
		defaults.put("Table.selectionForeground", getDefaultsColor(colors.sidebarSelectedFG)); //$NON-NLS-1$
		defaults.put("Table.background", getDefaultsColor(colors.listBackground)); //$NON-NLS-1$
		defaults.put("List.background", getDefaultsColor(colors.listBackground)); //$NON-NLS-1$
		defaults.put("Tree.line", getDefaultsColor(colors.mainPanelBorderColor)); //$NON-NLS-1$
		defaults.put("Tree.selectionBackground", getDefaultsColor(colors.sidebarSelectedBG)); //$NON-NLS-1$
		defaults.put("Tree.selectionForeground", getDefaultsColor(colors.sidebarSelectedFG)); //$NON-NLS-1$
		defaults.put("Tree.background", getDefaultsColor(colors.listBackground)); //$NON-NLS-1$
		defaults.put("Tree.textBackground", getDefaultsColor(colors.listBackground)); //$NON-NLS-1$
		defaults.put("TextField.inactiveForeground", getDefaultsColor(colors.tertiaryTextFG)); //$NON-NLS-1$
		defaults.put("TextField.selectionBackground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("ToolTip.background", getDefaultsColor(colors.listBackground)); //$NON-NLS-1$
		defaults.put("TextField.selectionForeground", getDefaultsColor(colors.registerSelectedFG)); //$NON-NLS-1$
		defaults.put("TextField.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("EditorPane.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("PasswordField.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("FormattedTextField.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("TextArea.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("TextPane.caretForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		defaults.put("PasswordField.inactiveForeground", getDefaultsColor(colors.tertiaryTextFG)); //$NON-NLS-1$
		defaults.put("PasswordField.selectionBackground", getDefaultsColor(colors.listSelectionBG)); //$NON-NLS-1$
		defaults.put("PasswordField.selectionForeground", getDefaultsColor(colors.registerSelectedBG)); //$NON-NLS-1$
		// These darcula-prefixed keys are written for every theme that updates UIDefaults, not
		// only for Darcula.
		defaults.put("ComboBox.darcula.arrowFocusedFillColor", getDefaultsColor(colors.defaultBackground)); //$NON-NLS-1$
		defaults.put("ComboBox.darcula.arrowFillColor", getDefaultsColor(colors.defaultBackground)); //$NON-NLS-1$
		defaults.put("Button.darcula.disabledText.shadow", getDefaultsColor(colors.defaultBackground)); //$NON-NLS-1$
		defaults.put("Button.disabledText", getDefaultsColor(colors.tertiaryTextFG));
		defaults.put("ScrollBar.thumb", getDefaultsColor(colors.scrollThumb));
		defaults.put("JScrollBar.thumb", getDefaultsColor(colors.scrollThumb));

		// All three tree node icons use the same blank image, so only the expand and collapse
		// triangles, tinted with the default text colour, mark tree structure.
		MDImages images = MDImages.getSingletonImages();
		Color iconColor = colors.defaultTextForeground;
		defaults.put("Tree.openIcon", images.getIcon("/com/pelnovia/apps/md/view/gui/images/blank_64.png")); //$NON-NLS-1$
		defaults.put("Tree.closedIcon", images.getIcon("/com/pelnovia/apps/md/view/gui/images/blank_64.png")); //$NON-NLS-1$
		defaults.put("Tree.leafIcon", images.getIcon("/com/pelnovia/apps/md/view/gui/images/blank_64.png")); //$NON-NLS-1$
		defaults.put("Tree.expandedIcon", images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", iconColor)); //$NON-NLS-1$
		defaults.put("Tree.collapsedIcon", images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", iconColor)); //$NON-NLS-1$
	}

	/**
	 * macOS and Windows get the native look and feel; every other platform gets the cross-platform
	 * one. Subclasses override this to force a specific class.
	 */
	protected String getLookAndFeelClassName() {
		if(Platform.isMac() || Platform.isWindows()) {
			return UIManager.getSystemLookAndFeelClassName();
		} else if(Platform.isUnix()) {
			return UIManager.getCrossPlatformLookAndFeelClassName();
		} else {
			return UIManager.getCrossPlatformLookAndFeelClassName();
		}
	}

	/**
	 * Looks up a localized name under theme_name_ plus the ID, e.g. theme_name_classic, only while
	 * no name is set, so a name given by setThemeName, such as the branded theme's source name, is
	 * kept.
	 */
	public void updateThemeName(PelnoviaGUI mdGUI) {
		if(themeName==null)
			themeName = mdGUI.getStr("theme_name_"+this.themeID); //$NON-NLS-1$
	}

	public void setThemeName(String newThemeName) {
		this.themeName = newThemeName;
	}

	/**
	 * Subclass hook run after default colours load and before UIDefaults are written; subclasses
	 * put their colours into the shared MDColors singleton here.
	 */
	protected abstract void applyCustomTheme(PelnoviaGUI mdGUI);

	/**
	 * Calling this also builds the theme list if it has not been built yet.
	 */
	public static void updateThemeNames(PelnoviaGUI mdGUI) {
		for(ThemeInfo theme : getAllThemes()) {
			theme.updateThemeName(mdGUI);
		}
	}

	/**
	 * Empty hooks here; VaquaThemeInfo overrides both to follow system appearance changes through
	 * one window.
	 */
	public void registerWindow(Window jwin) {
	}

	public void unregisterWindow(Window jwin) {
	}

	@Override
	public String toString() {
		// Falls back to the ID until a display name is known, so a theme shows e.g. solarized_dark
		// until updateThemeName runs.
		return themeName==null ? themeID : themeName;
	}

	public String getThemeID() {
		return themeID;
	}

	abstract public Map<String, Color> getColorMap();
	abstract public Color getColorForString(String colorID);


	/**
	 * Cached by getCustomTheme after the first load; stays null if building the file URL failed.
	 */
	public static GenericThemeInfo customTheme = null;

	/**
	 * Set by getAllThemes to custom_theme.properties in the app root directory; null before that
	 * first call.
	 */
	public static File customThemeFile;

	public static File getCustomThemeFile() {
		return customThemeFile;
	}
	
	/**
	 * Returns the shared list itself, not a copy, after filling it once while holding its lock.
	 */
	public static List<ThemeInfo> getAllThemes() {
		synchronized(ALL_THEMES) {
			if(ALL_THEMES.size()<=0) {
				// On macOS the automatic system theme replaces DEFAULT_THEME and becomes the first
				// entry.
				if(Platform.isMac()) {
					DEFAULT_THEME = VaquaThemeInfo.getAutomaticSystemTheme();
					ALL_THEMES.add(DEFAULT_THEME);
				} else {
					ALL_THEMES.add(DEFAULT_THEME);
				}
				ALL_THEMES.add(new DarculaThemeInfo());
				ALL_THEMES.add(new GenericThemeInfo("high_contrast", ThemeInfo.class.getResource("/themes/high_contrast.properties"))); //$NON-NLS-1$ //$NON-NLS-2$
				ALL_THEMES.add(new GenericThemeInfo("classic", ThemeInfo.class.getResource("/themes/classic.properties"))); //$NON-NLS-1$ //$NON-NLS-2$
				ALL_THEMES.add(new GenericThemeInfo("solarized_light", ThemeInfo.class.getResource("/themes/solarized_light.properties"))); //$NON-NLS-1$ //$NON-NLS-2$
				ALL_THEMES.add(new GenericThemeInfo("solarized_dark", ThemeInfo.class.getResource("/themes/solarized_dark.properties"))); //$NON-NLS-1$ //$NON-NLS-2$
				customThemeFile = new File(Common.getRootDirectory(), "custom_theme.properties"); //$NON-NLS-1$
				// The custom theme is listed only when its file already exists on disk.
				if(customThemeFile.exists()) {
					ThemeInfo theme = getCustomTheme();
					if(theme!=null)
						ALL_THEMES.add(theme);
				}
				AppSource appSource = Main.mainObj.getSourceInformation();
				String appSrcThemeID = appSource.getDefaultThemeID();
				// When the app source names a non-default theme with a bundled properties file,
				// that theme goes to index 0, takes the source's name, and its ID becomes
				// DEFAULT_THEME_ID; if the file is missing, nothing changes.
				if(!appSrcThemeID.equals(DEFAULT_THEME_ID)) {
					URL themeURL = ThemeInfo.class.getResource("/themes/"+appSrcThemeID+".properties");  //$NON-NLS-1$//$NON-NLS-2$
					if(themeURL!=null) {
						BRANDED_THEME = new GenericThemeInfo(appSrcThemeID, themeURL);
						BRANDED_THEME.setThemeName(appSource.getSourceName());
						ALL_THEMES.add(0, BRANDED_THEME);
						DEFAULT_THEME_ID = appSrcThemeID;
					}
				}
			}
		}
		return ALL_THEMES;
	}
	
	/**
	 * Loads the custom theme once from customThemeFile and caches it; requires customThemeFile to
	 * be set, which getAllThemes does.
	 */
	public static ThemeInfo getCustomTheme() {
		if(customTheme!=null)
			return customTheme;
		try {
			customTheme = new GenericThemeInfo("custom", customThemeFile.toURI().toURL());
		} catch (MalformedURLException e) {
			AppDebug.ALL.log("Unable to load custom theme file URL: "+e); //$NON-NLS-1$
		}
		return customTheme;
	}

	
	/**
	 * Set when a branded theme is created, either from the app source in getAllThemes or on demand
	 * in themeForID.
	 */
	public static ThemeInfo BRANDED_THEME = null;
	
	/**
	 * Returns the theme whose ID matches; a blank or unknown ID falls back to DEFAULT_THEME,
	 * except one branded ID that is loaded from its bundled file and appended to the list on
	 * demand.
	 */
	public static ThemeInfo themeForID(PelnoviaGUI mdGUI, String themeID) {
		if(!StringUtils.isBlank(themeID)) {
			for(ThemeInfo theme : getAllThemes()) {
				if(themeID==null || themeID.equals(theme.getThemeID()))
					return theme;
			}
		}
		
		// they are trying to set a branded theme that isn't in the theme list
		if("evolution_for_women".equals(themeID)) {  //$NON-NLS-1$
			// Found only if its properties file is bundled; the new theme is appended at the end
			// and also stored in BRANDED_THEME.
			URL themeURL = ThemeInfo.class.getResource("/themes/"+themeID+".properties");  //$NON-NLS-1$//$NON-NLS-2$
			if(themeURL!=null) {
				BRANDED_THEME = new GenericThemeInfo(themeID, themeURL);
				BRANDED_THEME.setThemeName("Evolution for Women"); //$NON-NLS-1$
				ALL_THEMES.add(BRANDED_THEME);
				return BRANDED_THEME;
			}
		}
		return DEFAULT_THEME;
	}
	
	/**
	 * Writes every Color-valued UIDefaults entry, sorted by key text, to ui_properties.css in the
	 * root directory as one CSS block with dots turned into underscores, e.g. Table.gridColor
	 * becomes Table_gridColor; non-colour entries are skipped.
	 */
	public static void dumpAllUIProperties() {
		List<Object> keys = new ArrayList<>(UIManager.getDefaults().keySet());
		keys.sort(Comparator.comparing(String::valueOf));
		try(PrintStream out = new PrintStream(new File(Common.getRootDirectory(), "ui_properties.css"))) {
			out.println("html {"); //$NON-NLS-1$
			for(Object key : keys) {
				Object value = UIManager.get(key);
				if(value instanceof Color) {
					out.println("  " + StringUtils.replaceAll(String.valueOf(key), ".", "_") + ": #" + AwtUtil.hexStringForColor((Color)value) + ";");	 //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			out.println("}"); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Keys that all receive the default text foreground colour in applyToUIDefaults.
	 */
	private static final List<String> FOREGROUND_PROPERTIES = new ArrayList<String>(List.of(
			"Panel.foreground", //$NON-NLS-1$
			"Button.foreground", //$NON-NLS-1$
			"ToggleButton.foreground", //$NON-NLS-1$
			"RadioButton.foreground", //$NON-NLS-1$
			"Label.foreground", //$NON-NLS-1$
			"List.foreground", //$NON-NLS-1$
			"ComboBox.foreground", //$NON-NLS-1$
			"CheckBox.foreground", //$NON-NLS-1$
			"TextField.foreground", //$NON-NLS-1$
			"PasswordField.foreground", //$NON-NLS-1$
			"TextArea.foreground", //$NON-NLS-1$
			"TextPane.foreground", //$NON-NLS-1$
			"EditorPane.foreground", //$NON-NLS-1$
			"ScrollPane.foreground", //$NON-NLS-1$
			"TabbedPane.foreground", //$NON-NLS-1$
			"Table.foreground", //$NON-NLS-1$
			"TableHeader.foreground", //$NON-NLS-1$
			"TitledBorder.foreground", //$NON-NLS-1$
			"ToolBar.foreground", //$NON-NLS-1$
			"ToolTip.foreground", //$NON-NLS-1$
			"Tree.foreground", //$NON-NLS-1$
			"ProgressBar.foreground", //$NON-NLS-1$
			"OptionPane.foreground", //$NON-NLS-1$
			"OptionPane.messageForeground", //$NON-NLS-1$
			"ColorChooser.foreground", //$NON-NLS-1$
			"ScrollBar.foreground", //$NON-NLS-1$
			"Viewport.foreground", //$NON-NLS-1$
			"TitledBorder.titleColor")); //$NON-NLS-1$

	/**
	 * Keys that all receive the default background colour; applyToUIDefaults then sets
	 * ToolTip.background again from the list background.
	 */
	private static final List<String> BACKGROUND_PROPERTIES = new ArrayList<String>(List.of(
			"Button.background", //$NON-NLS-1$
			"Panel.background", //$NON-NLS-1$
			"ComboBox.background", //$NON-NLS-1$
			"ComboBox.buttonBackground", //$NON-NLS-1$
			"CheckBox.background", //$NON-NLS-1$
			"OptionPane.background", //$NON-NLS-1$
			"EditorPane.background", //$NON-NLS-1$
			"ScrollPane.background", //$NON-NLS-1$
			"ScrollBar.background", //$NON-NLS-1$
			"Viewport.background", //$NON-NLS-1$
			"ToolTip.background", //$NON-NLS-1$
			"TabbedPane.background", //$NON-NLS-1$
			"TabbedPane.contentAreaColor", //$NON-NLS-1$
			"TabbedPane.tabAreaBackground", //$NON-NLS-1$
			"TabbedPane.light", //$NON-NLS-1$
			"TabbedPane.borderHighlightColor", //$NON-NLS-1$
			"TextArea.background", //$NON-NLS-1$
			"TextField.background", //$NON-NLS-1$
			"TextField.inactiveBackground", //$NON-NLS-1$
			"PasswordField.background", //$NON-NLS-1$
			"PasswordField.inactiveBackground" //$NON-NLS-1$
			));


}
