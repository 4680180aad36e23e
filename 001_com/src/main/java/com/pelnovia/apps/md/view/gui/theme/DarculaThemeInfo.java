/*
 * Dark theme that reuses its parent's dark-mode setup and colors, then switches Swing to a dark
 * look and feel.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Darcula theme, built on the dark mode theme and using the FlatLaf dark look and feel
 */
public class DarculaThemeInfo extends MacDarkModeThemeInfo {
    public static final String DARCULA_THEME_ID = "darcula";

    public DarculaThemeInfo() {
        super(DARCULA_THEME_ID);
    }

    @Override
    public Color getColorForString(String colorID) {
        // Colors come from the parent's defaultColors map, and an unknown ID gives null.
        return defaultColors.get(colorID);
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
        // The parent runs first, so the look and feel set below is the last one applied; if
        // setting it fails, the error is only logged.
        super.applyCustomTheme(mdGUI);

        try {
            UIManager.setLookAndFeel(darkLAF);
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("error applying darcula theme: " + e);
            e.printStackTrace();
        }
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
    public Map<String, Color> getColorMap() {
        return defaultColors;
    }
}
