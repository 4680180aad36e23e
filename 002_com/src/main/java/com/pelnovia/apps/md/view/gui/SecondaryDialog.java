/*
 * Base for secondary dialogs that register with PelnoviaGUI and listen to preferences from
 * construction until they close. Every close route (the close box, the accelerator-W stroke,
 * Escape, setVisible(false)) goes through goAway. goAway lets a subclass refuse through goingAway;
 * otherwise goAwayNow saves geometry, hides, unregisters and calls goneAway. Subclasses opt into
 * remembered size and location with setRememberSizeLocationKeys, which are read back each time the
 * dialog is shown.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public abstract class SecondaryDialog extends JDialog implements SecondaryWindow {
	protected PelnoviaGUI mdGUI;
	protected UserPreferences prefs;

	private boolean usesDataFile = true;
	private boolean disposing    = false;

	private String _saveSizeKey = null;
	private String _saveLocKey = null;
	/**
	 * Used when no usable saved size exists; replaced only by a non-null defaultSize argument.
	 */
	private Dimension _defaultSize = new Dimension(400, 300);
	
	public SecondaryDialog(PelnoviaGUI mdGUI, Frame parent, String title) {
		this(mdGUI, parent, title, false);
	}
	
	public SecondaryDialog(PelnoviaGUI mdGUI, Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		
		this.mdGUI = mdGUI;
		this.prefs = mdGUI.getMain().getPreferences();
		
		// This registration and the preferences listener added next are both undone in goAwayNow.
		mdGUI.registerSecondaryWindow(this);
		this.prefs.addListener(this);

		// Both strokes run close_window while any component in the dialog has focus, so closing by
		// key still goes through goAway and can be refused.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close_window");
    	getRootPane().getActionMap().put("close_window",	
    			new MDAction(mdGUI, "close_window", "close_window", new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			goAway();
    		}
    		}));

        // The close box does nothing by itself; processEvent turns WINDOW_CLOSING into goAway.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        enableEvents(WindowEvent.WINDOW_CLOSING);
		
		mdGUI.getMain().getPlatformHelper().initializeWindow(this);
	}

	/**
	 * WINDOW_CLOSING returns without calling super, so WindowListeners never receive it.
	 * WINDOW_OPENED requests focus and calls isNowVisible before normal dispatch.
	 */
	public final void processEvent(AWTEvent evt) {
		int id = evt.getID();
		switch(id) {
		case WindowEvent.WINDOW_CLOSING:
			goAway();
			return;
		case WindowEvent.WINDOW_OPENED:
			requestFocus();
			isNowVisible();		
		}
		super.processEvent(evt);
	}
	
	public void requestFocus() {
		super.requestFocus();
	}
	
	public String getWindowName() {
		return getTitle();
	}
	
	public void preferencesUpdated() {
	}
	
	public void isNowVisible() {
		transferFocus();
	}

	/**
	 * Hiding counts as closing: setVisible(false) on a visible dialog runs goAway, and a refused
	 * close leaves it visible. Geometry is loaded before every show.
	 */
	public void setVisible(boolean vis) {
		if(vis) {
			loadSizeAndLocation();
			super.setVisible(vis);
		} else if(isVisible())
			goAway();
	}

	/**
	 * Geometry is saved while the dialog still has its size and location. It is then hidden,
	 * unregistered and unsubscribed, and only then does goneAway run. An exception from goneAway
	 * is printed and swallowed.
	 */
	protected final void goAwayNow() {
		saveSizeAndLocation();

		// Calls super directly because the overridden setVisible(false) would re-enter goAway.
		if(isVisible())
			super.setVisible(false);

		mdGUI.secondaryWindowFinished(this);

		prefs.removeListener(this);

		try {
			goneAway();
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
	}
	
	protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey)
    {
		setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
    }
	
	protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize)
    {
		_saveSizeKey = sizePrefsKey;
		_saveLocKey = locationPrefsKey;
		// A null default keeps the previous one, 400x300 unless changed.
		if(defaultSize != null)
			_defaultSize = defaultSize;
    }
	
	private void saveSizeAndLocation()
	{
	    if(_saveSizeKey != null)
	    	prefs.setSizeSetting(_saveSizeKey, getSize());
	   	if(_saveLocKey != null)
	   		prefs.setXYSetting(_saveLocKey, getLocation());
	}
		
	/**
	 * Does nothing unless at least one key is set. The saved location is read with getSizeSetting,
	 * and its width and height serve as x and y. If the location is missing or the size has a zero
	 * side, only the default size is applied; for example, a size key without a location key
	 * always opens at the default size.
	 */
	private void loadSizeAndLocation()
	{
	    if(_saveSizeKey != null || _saveLocKey != null) {
	    	Dimension sizeSetting = _saveSizeKey != null ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;
	    	Dimension loc = _saveLocKey != null ? prefs.getSizeSetting(_saveLocKey) : null;
	    	if(loc == null || sizeSetting.width == 0 || sizeSetting.height == 0)
	    		AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height, (Frame)getParent());
	        else
		    	AwtUtil.setupWindow(this, sizeSetting.width, 
		    			sizeSetting.height, loc.width, 
		    			loc.height, (Frame)getParent());
	    }
	}

	/**
	 * Recursion guard: synchronized is reentrant for the same thread, so a nested dispose during
	 * super.dispose returns at once because of the flag.
	 */
	public synchronized void dispose() {
		if(disposing)
			return;
		try {
			disposing = true;
			super.dispose();
		} finally {
			disposing = false;
		}
	}

	public final boolean getUsesDataFile() {
		return usesDataFile;
	}

	public final void setUsesDataFile(boolean usesDataFile) {
		this.usesDataFile = usesDataFile;
	}

	/**
	 * Returns false when goingAway refuses or throws, and in either case nothing is torn down.
	 */
	public final boolean goAway() {
		try {
			if(!goingAway())
				return false;
		} catch(Exception e) {
			e.printStackTrace(System.err);
			return false;
		}

		goAwayNow();
		return true;
	}

	/**
	 * Override to refuse closing; the default always allows it.
	 */
	public boolean goingAway() {
		return true;
	}
	/**
	 * Hook run after the dialog has been hidden, unregistered and unsubscribed.
	 */
	public void goneAway() {
	}

	public Window getWindow() {
		return this;
	}
}
