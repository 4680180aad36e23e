/*
 * Provides a macOS theme backed by the VAqua look and feel that holds a light and a dark theme and
 * delegates its colours to whichever is current. The SYSTEM variant picks between them from the
 * application's effective appearance. Through a listener on one registered window's root pane, it
 * re-picks and reapplies itself when that appearance changes while it is the GUI's active theme.
 * After the current theme's colour map is applied, selection backgrounds are taken from the system
 * colour map when it has them. Static helpers query appearance and system colours, returning false
 * or an empty map when the query throws.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryWindow;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ColorUIResource;

import org.violetlib.aqua.AquaLookAndFeel;
import org.violetlib.vappearances.VAppearance;
import org.violetlib.vappearances.VAppearances;

public class VaquaThemeInfo extends ThemeInfo {
	
	/**
	 * LIGHT and DARK fix the delegate theme; SYSTEM follows the application's effective
	 * appearance.
	 */
	enum ThemeType {
		SYSTEM,
		LIGHT,
		DARK;
		
		/**
		 * Gives the ID passed to ThemeInfo; SYSTEM uses default.
		 */
		String getThemeID() {
			switch(this) {
			case LIGHT:
				return "light"; //$NON-NLS-1$
			case DARK:
				return "dark"; //$NON-NLS-1$
			case SYSTEM:
			default:
				return "default"; //$NON-NLS-1$
			}
		}
		
		/**
		 * Case-insensitive inverse of getThemeID, e.g. Dark gives DARK; null, empty or unknown IDs
		 * give null.
		 */
		public static ThemeType fromThemeID(String themeID) {
			if(StringUtils.isEmpty(themeID))
				return null;
			if(themeID.equalsIgnoreCase("light")) { //$NON-NLS-1$
				return LIGHT;
			} else if(themeID.equalsIgnoreCase("dark")) { //$NON-NLS-1$
				return DARK;
			} else if(themeID.equalsIgnoreCase(DefaultThemeInfo.DEFAULT_THEME_ID)) {
				return SYSTEM;
			}
			return null;
		}
	}
	
	private final ThemeType themeType;
	private final MacDarkModeThemeInfo darkTheme;
	private final DefaultThemeInfo lightTheme;
	/**
	 * The delegate theme, set in the constructor and again whenever the system appearance changes.
	 */
	private ThemeInfo currentTheme;

	/**
	 * Only one window is observed at a time; the listener sits on its root pane.
	 */
	private Window observedWindow = null;
	private PropertyChangeListener appearanceListener;
	
	/**
	 * Only JFrame and JWindow yield a root pane here; any other window gives null and is not
	 * observed.
	 */
	private JComponent jcomponentForWindow(Window win) {
		JComponent c = null;
		if(win instanceof JFrame) {
			c = ((JFrame)win).getRootPane();
		} else if(win instanceof JWindow) {
			c = ((JWindow)win).getRootPane();
		}
		return c;
	}
	
	/**
	 * Ignored while another window is already observed, or when the window has no supported root
	 * pane.
	 */
	@Override
	public void registerWindow(Window win) {
		if(observedWindow==null) {
			JComponent jcomp = jcomponentForWindow(win);
			if(jcomp!=null) {
				jcomp.addPropertyChangeListener("Aqua.appearance", appearanceListener); //$NON-NLS-1$
				observedWindow = win;
			}
		}
	}

	/**
	 * When the observed window is unregistered, its listener is removed and observation moves to
	 * the first secondary window, if there is one, so appearance changes are still seen.
	 */
	@Override
	public void unregisterWindow(Window win) {
		if(observedWindow==win) {
			JComponent jcomp = jcomponentForWindow(win);
			if(jcomp!=null) {
				jcomp.removePropertyChangeListener("Aqua.appearance", appearanceListener); //$NON-NLS-1$
			}
			win.removePropertyChangeListener(appearanceListener);
			observedWindow = null;
			((PelnoviaGUI)Main.mainObj.getUI()).getSecondaryWindows().stream().map(SecondaryWindow::getWindow).findFirst().ifPresent(this::registerWindow);
		}
	}
	
	/**
	 * Runs on each Aqua.appearance change; it returns early unless this object is the GUI's
	 * current theme, so a listener left by a replaced theme has no effect.
	 */
	private void systemAppearanceDidChange() {
		PelnoviaGUI mdGUI = (PelnoviaGUI)Main.mainObj.getUI();
		if(mdGUI==null || mdGUI.getCurrentTheme()!=this) {
			// this theme is no longer the active one
			return;
		}
		AppDebug.ALL.log("VAQUA: system appearance did change"); //$NON-NLS-1$
		
		// update our current theme
		updateCurrentTheme();
		
		// set the theme again in the gui
		AppDebug.ALL.log("VAQUA: applying updated theme: " + currentTheme); //$NON-NLS-1$
		applyTheme(mdGUI);

	}

	/**
	 * Both delegate themes are built up front; themeType is assigned before updateCurrentTheme
	 * because that method reads it.
	 */
	public VaquaThemeInfo(ThemeType themeType) {
		super(themeType.getThemeID()); 
		this.darkTheme = new MacDarkModeThemeInfo();
		this.lightTheme = new DefaultThemeInfo();
		this.currentTheme = null;
		
		this.appearanceListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				systemAppearanceDidChange();
			}
		};
		this.themeType = themeType;
		this.updateCurrentTheme();
		AquaLookAndFeel.showVersion();
	}
	
	private static final Object AUTOMATIC_LOCK = new Object();
	private static VaquaThemeInfo singletonAutomaticTheme = null;
	/**
	 * Lazily creates the single SYSTEM instance under a lock, with an unlocked fast path once it
	 * exists; getAllThemes uses it as the macOS default.
	 */
	public static VaquaThemeInfo getAutomaticSystemTheme() {
		if(singletonAutomaticTheme!=null)
			return singletonAutomaticTheme;
		synchronized(AUTOMATIC_LOCK) {
			if(singletonAutomaticTheme==null) {
				singletonAutomaticTheme = new VaquaThemeInfo(ThemeType.SYSTEM);
			}
		}
		return singletonAutomaticTheme;
	}
	
	/**
	 * LIGHT and DARK pick their fixed theme; SYSTEM asks isSystemDark, which returns false on any
	 * failure, so a failed query yields the light theme.
	 */
	private synchronized ThemeInfo updateCurrentTheme() {
		if(themeType==ThemeType.LIGHT) {
			currentTheme = lightTheme;
		} else if(themeType==ThemeType.DARK) {
			currentTheme = darkTheme;
		} else {
			currentTheme = isSystemDark() ? darkTheme : lightTheme;
		}
		return currentTheme;
	}
	
	@Override
	public Color getColorForString(String colorID) {
		return currentTheme.getColorForString(colorID);
	}

	@Override
	protected String getLookAndFeelClassName() {
		return "org.violetlib.aqua.AquaLookAndFeel"; //$NON-NLS-1$
	}

	@Override
	protected Color getDefaultsColor(Color color) {
		// hand plain colors to the look and feel instead of UIResources
		if(color instanceof ColorUIResource) {
			// Copies red, green, blue and alpha unchanged, e.g. alpha 128 stays 128, so only the
			// UIResource type is dropped; other colours pass through as they are.
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
		}
		return color;
	}

	@Override
	public void applyCustomTheme(PelnoviaGUI mdGUI) {
		// apply the colors of the current light or dark theme first
		GenericThemeInfo.applyThemeFromMap(getColorMap());

		// override some colors with system colors
		MDColors colors = MDColors.getSingleton();
		Map<String, Color> systemColors = getSystemColors();
		// If the system map lacks selectedContentBackground, the sidebar keeps its theme colour
		// and the register selection takes that same sidebar colour; an empty map from a failed
		// query leads to the same result.
		colors.sidebarSelectedBG = systemColors.getOrDefault("selectedContentBackground", colors.sidebarSelectedBG); //$NON-NLS-1$
		colors.registerSelectedBG = systemColors.getOrDefault("selectedContentBackground", colors.sidebarSelectedBG); //$NON-NLS-1$
		if(Main.DEBUG)
			dumpSystemColors();
	}
	
	@Override
	public boolean isCustomizable() {
		return (themeType==ThemeType.LIGHT || themeType==ThemeType.DARK); 
	}

	@Override
	public Map<String, Color> getColorMap() {
		return currentTheme.getColorMap();
	}
	
    @Override
    public boolean shouldUpdateUIDefaults() {
        return true;
    }

	/**
	 * Adapts Aqua.appearance property changes into ChangeEvents whose source is the component, for
	 * callers that take a ChangeListener.
	 */
	public static void addListener(JComponent c, ChangeListener listener) {
		c.addPropertyChangeListener("Aqua.appearance", e -> { //$NON-NLS-1$
            processChange(e, listener);
        });
    }

	private static void processChange(PropertyChangeEvent e, ChangeListener listener) {
		ChangeEvent event = new ChangeEvent(e.getSource());
		listener.stateChanged(event);
	}
	
	/**
	 * Any Throwable from the appearance query is logged and reported as not dark.
	 */
	public static boolean isSystemDark() {
		try {
			VAppearance appearance = VAppearances.getApplicationEffectiveAppearance();
			return (appearance!=null && appearance.isDark());
		} catch(Throwable t) {
			AppDebug.ALL.log("Unable to check system appearance: "+t); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Like isSystemDark: any Throwable is logged and reported as not high contrast.
	 */
	public static boolean isSystemHighContrast() {
		try {
			VAppearance appearance = VAppearances.getApplicationEffectiveAppearance();
			return (appearance!=null && appearance.isHighContrast());
		} catch(Throwable t) {
			AppDebug.ALL.log("Unable to check system appearance: "+t); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Writes the system colour map as one sorted CSS block to vaqua_system_colors.css in the root
	 * directory, with dots in keys turned into underscores.
	 */
	public static void dumpSystemColors() {
		Map<String, Color> systemColors = getSystemColors();
		List<String> keys = systemColors.keySet().stream().sorted().collect(Collectors.toList());
		try(PrintStream out = new PrintStream(new File(Common.getRootDirectory(), "vaqua_system_colors.css"))) {
			out.println("html {"); //$NON-NLS-1$
			for(String key : keys) {
				Color color = systemColors.get(key);
				out.println("  " + StringUtils.replaceAll(String.valueOf(key), ".", "_") + ": #" + AwtUtil.hexStringForColor(color) + ";");	 //$NON-NLS-1$ //$NON-NLS-2$
			}
			out.println("}"); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * A null appearance throws inside the try and, like any other failure, yields a new empty
	 * HashMap.
	 */
	public static Map<String, Color> getSystemColors() {
		try {
			VAppearance appearance = VAppearances.getApplicationEffectiveAppearance();
			AppDebug.ALL.log("detected system appearance: "+appearance); //$NON-NLS-1$
			return appearance.getColors();
		} catch(Throwable t) {
			AppDebug.ALL.log("Unable to check system appearance: "+t); //$NON-NLS-1$
		}
		return new HashMap<>();
	}
}
