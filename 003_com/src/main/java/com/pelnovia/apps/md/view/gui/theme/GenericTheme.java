/*
 * Holds a color theme loaded from a properties file at a URL, where each "color.<name>" key holds
 * a color string parsed into a map by name. Edits go straight into that map, writeThemeToFile
 * saves it back with the same prefixed keys, and reloadProperties replaces it from the URL.
 * Applying the theme copies each mapped color by reflection into the same-named field of the
 * MDColors singleton.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GenericTheme extends Theme {
	/**
	 * Kept across reloads; Properties.load adds to and overwrites the keys already held.
	 */
	private Properties themeProperties;
	private Map<String, Color> colors = new HashMap<String, Color>();
	private File propertiesFile;
	private URL themeURL;

	public GenericTheme(String themeID, URL themeURL) {
		super(themeID);
		themeProperties = new Properties();
		this.themeURL = themeURL;
		reloadProperties();
	}

	/** edit themes are OK */
    @Override
    public boolean isCustomizable() {
    	return true;
    }


	public void reloadProperties() {
		// With no URL nothing is read and the map is rebuilt from the properties already held,
		// which are empty at construction.
		if (themeURL != null) {
			try {
				themeProperties.load(themeURL.openStream());
			} catch (IOException ioe) {
				System.err.println("error loading properties for theme " + this + " from URL: " + themeURL + " error: " + ioe);
			}
		}
		colors.clear();
		// Replaces the map wholesale, so unsaved setColorForString edits are discarded.
		colors = extractColorsFromProperties(themeProperties);
    }

    @Override    
    public Map<String, Color> getColorMap() {
		// A copy, so callers cannot change the theme through the returned map.
		return new HashMap<String,Color>(colors);
    }

	@Override
    public Color getColorForString(String colorID) {
	    return colors.get(colorID);
    }
	
    /**
     * A null color removes the ID, making getColorForString return null so editors fall back to
     * the default theme.
     */
    public void setColorForString(String colorID, Color color) {
    	if(color != null)
    		colors.put(colorID,color);
    	else
    		colors.remove(colorID);
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
    	applyThemeFromMap(this.colors);
    	mdGUI.getColors();
	}
    
    static Map<String, Color> extractColorsFromProperties(Properties properties) {
		HashMap<String, Color> colors = new HashMap<String, Color>();
		for (String name : properties.stringPropertyNames()) {
			if (!name.startsWith("color."))
				continue;
			Color color = AwtUtil.colorFromHexString(properties.getProperty(name, null));
			// Strips the six-character "color." prefix, e.g. "color.defaultBackground" becomes
			// "defaultBackground"; values that fail to parse are dropped.
			name = name.substring(6);
			if (color != null)
				colors.put(name, color);
		}
	    return colors;
    }

	public static void applyThemeFromMap(Map<String, Color> colors) {
		MDColors mdColors = MDColors.getSingleton();
		for (String name : colors.keySet()) {
			try {
				// All-uppercase names such as "RED" are skipped, so they never reach MDColors.
				if (name.equals(name.toUpperCase()))
					continue;
				// Only fields declared on MDColors itself are found; a missing or failing name is
				// logged and the loop goes on with the rest.
				Field field = MDColors.class.getDeclaredField(name);
				// Accepts a field whose type is Color or a supertype of it, so the stored value
				// fits.
				if (field.getType().isAssignableFrom(Color.class)) {
					field.set(mdColors, colors.get(name));
				} else {
					System.err.println("Theme tried to set non-color field '" + name + "' to a color");
				}
			} catch (NoSuchFieldException nsf) {
				System.err.println("Theme NoSuchField: " + name);
			} catch (Exception e) {
				System.err.println("Cannot load field '" + name + "' for theme. Reason: " + e);
			}
		}
    }
	
	public void writeThemeToFile(File themeFile) throws IOException {
		Properties colorProperties = new Properties();
		for (String colorID : colors.keySet()) {
			colorProperties.setProperty("color." + colorID, "0x" + AwtUtil.hexStringForColor(colors.get(colorID)));
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(themeFile), "UTF8");
			colorProperties.store(writer, "Custom Colors");
		} catch (IOException e) {
			System.err.println("error writing theme " + this + " to file: " + themeFile + " error: " + e);
			// Logs and rethrows, so the caller, such as EditThemePanel.saveTheme, can report the
			// failure; the finally block still closes the writer.
			throw e;
		} finally {
			if (writer != null)
				writer.close();
		}
	}

}
