package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.util.Map;

import javax.swing.UIManager;

/**
 * Standard theme using the MDColors default color map; on Mac it switches to the Aqua look and
 * feel.
 */
public class DefaultThemeInfo extends ThemeInfo {

    private Map<String,Color> defaultColors;

    public DefaultThemeInfo() {
        // call parent constructor with the ID of this theme
        super(ThemeInfo.DEFAULT_THEME_ID);

        // get a map of default colors for the MDColors singleton
        defaultColors = MDColors.getDefaultColorMap();
    }

    @Override
    public Color getColorForString(String colorID) {
        return defaultColors.get(colorID);
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
        // Other platforms keep the current look and feel; a failure to load Aqua is only printed.
        if (Platform.isMac()) {
            // on mac we switch to the Aqua look and feel
            try {
                UIManager.setLookAndFeel("org.violetlib.aqua.AquaLookAndFeel");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldUpdateUIDefaults() {
        // UI defaults are left alone on Mac, where Aqua supplies its own.
        return !Platform.isMac();
    }

    @Override
    public boolean useSystemLookAndFeel() {
        // on mac, we will switch to Aqua
        return Platform.isMac() ? false : super.useSystemLookAndFeel();
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    @Override
    public Map<String, Color> getColorMap() {
        return defaultColors;
    }
}
