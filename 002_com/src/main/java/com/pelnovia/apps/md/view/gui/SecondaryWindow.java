package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;

import java.awt.Window;

/**
 * A window the GUI tracks besides the main one; it receives preference changes and closes through
 * goAway.
 */
public interface SecondaryWindow extends PreferencesListener {
	public String getWindowName();

	public boolean getUsesDataFile();
	
	/**
	 * Returns false when the window refused to close.
	 */
	public boolean goAway();
	
	public Window getWindow();
	
	/** Returns whether or not this window can be closed */
	public boolean goingAway();
}
