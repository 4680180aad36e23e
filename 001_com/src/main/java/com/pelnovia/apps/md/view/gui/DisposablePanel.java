package com.pelnovia.apps.md.view.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** 
 * Abstract class for the panels that can be displayed in the MDGUI main window.
 * @see PelnoviaGUI
 */

public abstract class DisposablePanel 
		extends JPanel {

	// see JPanel for constructor args
	public DisposablePanel(LayoutManager layout) {
		super(layout);
	}
	public DisposablePanel() {
		super();
	}

	// a name by which the panel is known

	public abstract String getName();
	/**
	 * Panels give both a display name and a URI that identifies them.
	 */
	public abstract String getURI();

	// make the panel active

	public abstract void activate();
	
	/** do something when this panel is switched to as the main view */
	protected void wasActivated() {
		// by default, nothing to do
	}
	
	/** do something when the user has switched from viewing this panel to another one,
	 * or when the GUI has been told to close.
	 */
	protected void wasDeactivated() {
		// by default, nothing to do
	}
	
	/**
	 * if the panel is unable to comply, send back a boolean
	 * Calling this method might result in the displaying of a save prompt.
	 */

	public abstract boolean goingAway();

	/**
	 * whenever the panel is going to close, make sure to call this method,
	 * so that it can close any other child windows.
	 */

	public abstract void goneAway();

}
