package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Darcula theme from JetBrains.
 */
public class DarculaTheme extends MacDarkModeTheme {
	/**
	 * Matches the literal the constructor passes to the superclass.
	 */
	public static final String DARCULA_THEME_ID = "darcula";
	
	public DarculaTheme() {
		super("darcula");
	}
	
	/**
	 * looks the color up in the default colors only
	 */
	@Override
	public Color getColorForString(String colorID) {
		// Only the inherited default map is consulted, with no other fallback.
		return defaultColors.get(colorID);
	}

	/**
	 * sets up our custom colors and then applies the LaF
	 */
	@Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
		// The superclass setup runs before the look and feel is set. A failure to set it is only
		// logged.
		super.applyCustomTheme(mdGUI);
		try {
			UIManager.setLookAndFeel(darculaLAF);
		} catch (UnsupportedLookAndFeelException e) {
			System.err.println("error applying darcula theme: "+e);
			e.printStackTrace();
		}
		
	}
	
   /** so we can re-use Darcula's hue's if we like */
    @Override
    public Map<String, Color> getColorMap() {
    	return defaultColors;
    }

    /** the colors are not written into the UI defaults */
    @Override
    public boolean applyToUIDefaults() {
    	// These colors are never written into UIManager defaults.
    	return false;
    }

}
