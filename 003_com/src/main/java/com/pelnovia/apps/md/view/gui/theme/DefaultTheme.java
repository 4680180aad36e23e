/*
 * Supplies the built-in colors: each lookup and the color map read one map from
 * MDColors.getDefaultColorMap(), and applying the theme does nothing.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.Map;

public class DefaultTheme extends Theme {
	private Map<String, Color> defaultColors = MDColors.getDefaultColorMap();
	
	public DefaultTheme() {
		super(DEFAULT_THEME_ID);
	}

	@Override
    public Color getColorForString(String colorID) {
	    return defaultColors.get(colorID);
    }

    @Override
    public void applyCustomTheme(PelnoviaGUI mdGUI) {
	    //don't bother
    }
    
    @Override
    public boolean isCustomizable() {
	    return true;
    }

    @Override
    public Map<String, Color> getColorMap() {
	    // Returns the same map object that getColorForString reads, not a copy as GenericTheme
	    // hands out.
	    return defaultColors;
    }
		
}
