/*
 * Reads a theme's name, color map and font map from a JSON file with Gson. The JSON keys must
 * match the field names.
 */
package com.pelnovia.apps.md.view.gui;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Map;

public class Theme {
    private String name;
    private Map<String, String> colors;
    private Map<String, String> fonts;

    public enum THEME_OPTIONS {
        DEFAULT (0),
        HIGH_CONTRAST (1),
        CUSTOM (2);

        public int value;
        THEME_OPTIONS(int value) {
            this.value = value;
        }
    }

    public String getName() {
        return this.name;
    }

    public Map<String, String> getColors() {
        return this.colors;
    }

    public Map<String, String> getFonts() {
        return this.fonts;
    }
    
	@Override
	public String toString() {
		return this.name;
	}
	
	public Theme(File themeFile) {
		try {
			JsonReader reader = new JsonReader(new FileReader(themeFile));
			Gson gson = new Gson();
			// Gson builds a separate Theme from the JSON, and its fields are then copied into this
			// one.
			Theme theme = gson.fromJson(reader, Theme.class);
			this.name = theme.getName();
			this.colors = theme.getColors();	
			this.fonts = theme.getFonts();
		} catch (FileNotFoundException e) {
			System.err.println("Error loading theme file: " + themeFile.getName());
		}
	}
}
