/*
 * Base for secondary frames. Each frame owns a MainMenu, registers with PelnoviaGUI and listens to
 * preferences until it closes. The close box, setVisible(false), meta-W typing and the
 * accelerator-W action all go through goAway, which lets goingAway refuse before goAwayNow saves
 * geometry, hides, unregisters and calls goneAway. The menu's window list is refreshed on title
 * change, open and activation. The close action refuses to close the last remaining MainFrame.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.Platform;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public abstract class SecondaryFrame extends JFrame implements SecondaryWindow, KeyListener {
	protected PelnoviaGUI mdGUI;
	
	/**
	 * Menu owned by this frame; goneAway tells it the frame has closed.
	 */
	public MainMenu		mainMenu	= null;
	
	public UserPreferences prefs;
	
	private boolean 	usesDataFile	= true;
	private boolean 	disposing		= false;
	private String 		_saveSizeKey	= null;
	private String		_saveLocKey		= null;
	private Dimension	_defaultSize	= new Dimension(800, 600);
	
	public SecondaryFrame(PelnoviaGUI mdGUI, String title) {
		super(title);
		this.mdGUI = mdGUI;
		this.prefs = mdGUI.getMain().getPreferences();
		mainMenu = new MainMenu(mdGUI, this);

		// Platforms other than Mac get the frame icon from the source information's icon resource.
		if(!PelnoviaGUI.isMac) {
			mdGUI.getImages();
			this.setIconImage(MDImages.getImage(
					mdGUI.getMain().getSourceInformation().getIconResource()));
		}

		mdGUI.registerSecondaryWindow(this);
		this.prefs.addListener(this);

		// Beeps and does nothing when getMainFrameCount is 1 and this frame is a MainFrame; any
		// other frame goes through goAway.
		MDAction closeWindowAction = new MDAction(mdGUI, "close_window", "close_window", null) {
			public void actionPerformed(ActionEvent evt) {
				if(this.mdGUI.getMainFrameCount() == 1 && SecondaryFrame.this.getWindow() instanceof MainFrame) {
					// the last main window can't be closed this way
					this.mdGUI.beep();
					return;
				}

				SecondaryFrame.this.goAway();
			}
		};

		// Only the accelerator-W stroke is bound; unlike SecondaryDialog, Escape does not close a
		// frame.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
		getRootPane().getActionMap().put("close_window", closeWindowAction);

		mdGUI.getMain().getPlatformHelper().initializeWindow(this);
		this.setExtendedState(JFrame.NORMAL);
		// With no default close action, the close box acts only through processEvent's
		// WINDOW_CLOSING case.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.enableEvents(WindowEvent.WINDOW_CLOSING);
		this.enableEvents(WindowEvent.WINDOW_OPENED);
		this.enableEvents(WindowEvent.WINDOW_ACTIVATED);
	}

	public void setTitle(String newTitle) {
		super.setTitle(newTitle);
		if(mainMenu != null)
			mainMenu.updateWindows();
	}

	public String getWindowName() {
		return getTitle();
	}

	public boolean getUsesDataFile() {
		return usesDataFile;
	}

	protected void setUsesDataFile(boolean usesDataFile) {
		this.usesDataFile = usesDataFile;
	}

	/**
	 * Default hooks for frames without a dashboard, account selection or search field, returning
	 * null or false.
	 */
	public Dashboard getDashboard() {
		return null;
	}

	/**
	 * Only a MainFrame has a selected account, taken from its main panel; other frames and a
	 * missing panel give null.
	 */
	public Account getSelectedAccount() {
		if(this instanceof MainFrame) {
			AccountPanel mainPanel = ((MainFrame)this).getMainPanel();
			if(mainPanel != null)
				return mainPanel.getSelectedAccount();
		}
		return null;
	}

	public boolean selectAccount(Account accountToSelect) {
		return false;
	}

	public JTextField getSearchField() {
		return null;
	}
	
	public PelnoviaGUI getPelnoviaGUI() {
		return mdGUI;
	}

	/**
	 * WINDOW_CLOSING goes to goAway and stops there. WINDOW_OPENED and WINDOW_ACTIVATED refresh
	 * the menu's window list before normal dispatch, and opening also requests focus.
	 */
	public final void processEvent(AWTEvent evt) {
		evt.getID();
		switch(evt.getID()) {
		case WindowEvent.WINDOW_OPENED:
			if(mainMenu != null)
				mainMenu.updateWindows();
			requestFocus();
			break;
		case WindowEvent.WINDOW_CLOSING:
			goAway();
			return;
		case WindowEvent.WINDOW_ACTIVATED:
			if(mainMenu != null)
				mainMenu.updateWindows();
		}
		super.processEvent(evt);
	}


	public void keyPressed(KeyEvent evt) {
	}
	public void keyReleased(KeyEvent evt) {
	}
	/**
	 * Typing W with Meta held closes the frame through goAway; this only fires where the frame is
	 * registered as a KeyListener.
	 */
	public void keyTyped(KeyEvent evt) {
		if(evt.isMetaDown() && Character.toUpperCase(evt.getKeyChar()) == 'W')
			goAway();
	}

	public void preferencesUpdated() {
	}


	/**
	 * Geometry is loaded before showing, then the menu's enabled items are updated. Hiding a
	 * visible frame means closing it through goAway.
	 */
	public void setVisible(boolean vis) {
		if(vis) {
			loadSizeAndLocation();
			super.setVisible(vis);
			if(mainMenu != null)
				mainMenu.updateEnabledMenus();
		} else if(isVisible())
			goAway();
	}

	/**
	 * Unlike SecondaryDialog, geometry is saved only while the frame is still visible, so a frame
	 * closed while hidden keeps its earlier saved size and location.
	 */
	protected final void goAwayNow() {
		if(isVisible()) {
			saveSizeAndLocation();
			super.setVisible(false);
		}

		mdGUI.secondaryWindowFinished(this);

		prefs.removeListener(this);

		try {
			goneAway();
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey)
    {
		setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
    }
	
	public void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize)
    {
		_saveSizeKey = sizePrefsKey;
		_saveLocKey = locationPrefsKey;
		if(defaultSize != null)
			_defaultSize = defaultSize;
    }
	
	void saveSizeAndLocation()
	{
	    if(_saveSizeKey != null)
	    	prefs.setSizeSetting(_saveSizeKey, getSize());
	   	if(_saveLocKey != null)
	   		prefs.setXYSetting(_saveLocKey, getLocation());
	}
		
	/**
	 * Same rules as the dialog version, but the default is 800x600 and no parent frame is passed
	 * to setupWindow.
	 */
	private void loadSizeAndLocation()
	{
	    if(_saveSizeKey != null || _saveLocKey != null) {
	    	Dimension sizeSetting = _saveSizeKey != null ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;
	    	Dimension loc = _saveLocKey != null ? prefs.getSizeSetting(_saveLocKey) : null;
	    	if(loc == null || sizeSetting.width == 0 || sizeSetting.height == 0)
	    		AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height);
	        else
		    	AwtUtil.setupWindow(this, sizeSetting.width, 
		    			sizeSetting.height, loc.width, 
		    			loc.height);
	    }
	}

	/**
	 * Recursion guard: a nested dispose on the same thread during super.dispose sees the flag and
	 * returns at once.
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

	public boolean goingAway() {
		return true;
	}

	public void goneAway() {
		// mainMenu is read once into a local so that the null check and the call use the same
		// menu.
		MainMenu menu = mainMenu;
		if(menu != null)
			menu.goneAway();
	}

	public Window getWindow() {
		return this;
	}

	/** Whether the main menu bar should be set as the menu bar for this SecondaryFrame */
	public boolean shouldSetMenuBar() {
		return Platform.isOSX();
	}
}
