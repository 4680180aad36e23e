/*
 * Theme read from a properties resource, where each "color."-prefixed entry becomes a named color
 * in an in-memory map. The map can be edited, and applyCustomTheme copies it by reflection onto
 * the matching fields of the MDColors singleton. writeThemeToFile saves the map back to a file in
 * the same "color." form.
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

public class GenericThemeInfo extends ThemeInfo {

    private Map<String, Color> colors = new HashMap<String, Color>();
    private Properties themeProperties;
    private URL themeURL;
    private File propertiesFile;

    public GenericThemeInfo(String themeID, URL theURL) {
        super(themeID);
        this.themeProperties = new Properties();
        this.themeURL = theURL;
        // With a null URL the theme starts with no colors.
        reloadProperties();
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    public void reloadProperties() {
        // load properties from URL, if we have one
        if (themeURL != null) {
            try {
                // load merges into the existing Properties without clearing them, so keys dropped
                // from the source survive a reload; on a read error the message is logged and the
                // old properties are used.
                themeProperties.load(themeURL.openStream());
            } catch (IOException ioe) {
                System.err.println("error loading properties for theme " + this + " from URL: " + themeURL
                         + " error: " + ioe);
            }
        }
        // extract color values from property map
        colors.clear();
        // The map is rebuilt from the properties, so a reload discards any edits made through
        // setColorForString.
        Map<String,Color> colorMap = extractColorsFromProperties(themeProperties);
        colors = colorMap;
    }

    @Override
    public Map<String, Color> getColorMap() {
        // return a copy of the color map
        return new HashMap<String,Color>(colors);
    }

    @Override
    public Color getColorForString(String colorID) {
        return colors.get(colorID);
    }

    /**
     * A null color removes the entry, so that color is left out of applyCustomTheme and
     * writeThemeToFile.
     */
    public void setColorForString(String colorID, Color color) {
        if (color != null) {
            colors.put(colorID, color);
        } else {
            colors.remove(colorID);
        }
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
        applyThemeFromMap(colors);
    }

    static Map<String,Color> extractColorsFromProperties(Properties properties) {
        HashMap<String, Color> colors = new HashMap<String, Color>();
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith("color.")) {
                continue;
            }
            String theColorString = properties.getProperty(name, null);
            Color color = AwtUtil.colorFromHexString(theColorString);
            // For example, "color.background" is stored under "background"; values for which the
            // hex parser returns null are dropped.
            name = name.substring("color.".length());

            if (color != null) {
                colors.put(name, color);
            }
        }
        return colors;
    }

    /**
     * apply the theme from the provided map of colors
     */
    public static void applyThemeFromMap(Map<String,Color> colors) {
        MDColors mdColors = MDColors.getSingleton();

        for (String name : colors.keySet()) {
            try {
                // Keys equal to their upper-case form, such as "ACCENT", are skipped; any other
                // key must name a field declared directly in MDColors.
                if (name.equals(name.toUpperCase())) {
                    // constant-style name, skip it
                } else {
                    Field field = MDColors.class.getDeclaredField(name);

                    // Accepts a field whose type is Color or a supertype of it; any reflection
                    // error for one key is logged and the loop goes on to the next key.
                    if (field.getType().isAssignableFrom(Color.class)) {
                        field.set(mdColors, colors.get(name));
                    } else {
                        System.err.println("Theme tried to set non-color field '" + name + "' to a color");
                    }
                }
            } catch (NoSuchFieldException e) {
                System.err.println("Theme NoSuchField: " + name);
            } catch (Exception e) {
                System.err.println("Cannot load field '" + name + "' for theme. Reason: " + e);
            }
        }
    }

    public void writeThemeToFile(File themeFile) throws IOException {
        // create new properties object and populate it with our colors
        Properties colorProperties = new Properties();
        for (String colorID : colors.keySet()) {
            // Keys get the "color." prefix back so extractColorsFromProperties picks them up, and
            // values are written as "0x" plus the hex string.
            colorProperties.setProperty("color." + colorID, "0x" + AwtUtil.hexStringForColor(colors.get(colorID)));
        }

        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(themeFile), "UTF8");
            colorProperties.store(writer, "Custom Colors");
        } catch (IOException e) {
            System.err.println("error writing theme " + this + " to file: " + themeFile + " error: " + e);
            // The error is logged and rethrown, and the finally block closes the writer whether or
            // not storing succeeded.
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

    }

}
