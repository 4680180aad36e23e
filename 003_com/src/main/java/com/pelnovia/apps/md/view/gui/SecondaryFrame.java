/*
 * Serves as the base window for the application's secondary frames. The constructor registers the
 * frame with the GUI and as a preferences listener, binds a close shortcut and turns on window
 * event handling. Every close path (shortcut, Meta+W typed, the window's close box, or
 * setVisible(false)) leads to goAway. goAway lets goingAway veto the close, then goAwayNow saves
 * size and location, hides the frame, unregisters it and calls goneAway. Subclasses opt into
 * remembered bounds by supplying preference keys before the frame is shown.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.Platform;

import java.awt.AWTEvent;
import java.awt.Container;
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
  public UserPreferences prefs;
  
  public MainMenu mainMenu;
  private boolean usesDataFile = true;
  /**
   * Guards dispose against re-entry while super.dispose is still running.
   */
  private boolean disposing = false;
  
  private String _saveSizeKey = null;
  private String _saveLocKey = null;
  private Dimension _defaultSize = new Dimension(800, 600);

  public SecondaryFrame(PelnoviaGUI mdGUI, String title) {
    super(title);
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getMain().getPreferences();

    this.mainMenu = new MainMenu(mdGUI, this);

    if (!Platform.isMac()) {
      this.setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    } 

    mdGUI.registerSecondaryWindow(this);

    prefs.addListener(this);

    // Refuses with a beep when this is the only main frame left, so the last main window cannot be
    // closed this way.
    MDAction closeWindowAction = new MDAction(mdGUI, "close_window", "close_window", null) {
      @Override
	public void actionPerformed(ActionEvent evt) {
        if ((mdGUI.getMainFrameCount() == 1) && (getWindow() instanceof MainFrame))
          mdGUI.beep();
        else {
          goAway();
        }
      }
    };
    // Keycode 87 is KeyEvent.VK_W, so the accelerator plus W triggers the close action from
    // anywhere in the focused window.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(87, PelnoviaGUI.ACCELERATOR_MASK), "close_window");

    getRootPane().getActionMap().put("close_window", closeWindowAction);
    
    mdGUI.getMain().getPlatformHelper().initializeWindow(this);

    setExtendedState(0);
    
    // Zero is DO_NOTHING_ON_CLOSE, so Swing never hides the frame by itself; closing is left to
    // the WINDOW_CLOSING branch of processEvent.
    setDefaultCloseOperation(0);

    enableEvents(201L);
    enableEvents(200L);
    enableEvents(205L);
  }
  
  public void setTitle(String newTitle) {
	super.setTitle(newTitle);
	
    if (mainMenu != null) mainMenu.updateWindows();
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
  
  public Dashboard getDashboard() {
	return null;
  }
  
  public Account getSelectedAccount() {
	if (this instanceof MainFrame) {  
		AccountPanel mainPanel = ((MainFrame) this).getMainPanel();
		
		if (mainPanel != null) {
		  return mainPanel.getSelectedAccount();
		}
	}
	return null;
  }
  
  public boolean selectAccount(Account accountToSelect) {
	return false; 
  }
  
  public JTextField getSearchField() { return null; }

  public PelnoviaGUI getPelnoviaGUI() {
    return mdGUI;
  }

  public final void processEvent(AWTEvent evt) {
    switch (evt.getID()) {
    case WindowEvent.WINDOW_OPENED:
      if (mainMenu != null)
        mainMenu.updateWindows();
      requestFocus();
      break;
    case WindowEvent.WINDOW_ACTIVATED:
      if (mainMenu != null)
        mainMenu.updateWindows();
      break;
    // Returns without passing the event on, so goAway alone decides whether the window closes.
    case WindowEvent.WINDOW_CLOSING:
      goAway();
      return;
    }
    super.processEvent(evt);
  }
  
  @Override
public void keyPressed(KeyEvent evt) {}
  
  @Override
public void keyReleased(KeyEvent evt) {}

  
  @Override
public void keyTyped(KeyEvent evt) {
    if (evt.isMetaDown() && (Character.toUpperCase(evt.getKeyChar()) == 'W'))
      goAway(); 
  }

  
  @Override
public void preferencesUpdated() {}

  
  /**
   * Showing the frame restores its saved bounds before it appears. Hiding a visible frame runs the
   * full goAway teardown instead of a plain hide, and a goingAway veto keeps it shown.
   */
  public void setVisible(boolean vis) {
    if (vis) {
      Container container = getContentPane();
      if ((container instanceof JComponent))
        PelnoviaLAF.fixForMacRecursive((JComponent)container);
      loadSizeAndLocation();
      super.setVisible(vis);
      if (mainMenu != null) {
        mainMenu.updateEnabledMenus();
      }
    } else if (isVisible())
      goAway();
  }

  
  protected final void goAwayNow() {
    if (isVisible()) {
      saveSizeAndLocation();
      // Calls super.setVisible directly, because the overridden setVisible(false) would re-enter
      // goAway.
      super.setVisible(false);
    }

    mdGUI.secondaryWindowFinished(this);
    prefs.removeListener(this);
    try {
      goneAway();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }
  
  public synchronized void dispose() {
	// The flag is reset in finally, so a later dispose still works after a nested call was ignored
	// or super.dispose threw.
	if (disposing) return;
	try {
	  disposing = true;
	  super.dispose();
	} finally {
	  disposing = false;
	}
  }

  public final boolean goAway() {
    try {
      // An exception from goingAway counts as a veto: it is printed and the frame stays open.
      if (!goingAway())
        return false;
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
    goAwayNow();
    return true;
  }

  public boolean goingAway()
  {
    return true;
  }

  public void goneAway()
  {
    MainMenu menu = mainMenu;
    if (menu != null)
      menu.goneAway();
  }

  public Window getWindow()
  {
    return this;
  }

  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey)
  {
    setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
  }

  public void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize)
  {
    _saveSizeKey = sizePrefsKey;
    _saveLocKey = locationPrefsKey;
    if (defaultSize != null) {
      _defaultSize = defaultSize;
    }
  }

  void saveSizeAndLocation()
  {
    if (_saveSizeKey != null) {
      prefs.setSizeSetting(_saveSizeKey, getSize());
    }
    if (_saveLocKey != null)
      prefs.setXYSetting(_saveLocKey, getLocation());
  }

  private void loadSizeAndLocation()
  {
    if ((_saveSizeKey == null) && (_saveLocKey == null)) {
      return;
    }

    // Example: with only a size key set, loc is null, so the default size (800x600 unless
    // replaced) is used and the stored size is ignored. A stored size of 0 by 0 also falls back to
    // the default.
    Dimension size = _saveSizeKey != null ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;

    Dimension loc = _saveLocKey != null ? prefs.getSizeSetting(_saveLocKey) : null;

    if ((loc == null) || (size.width == 0) || (size.height == 0))
    {
      AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height);
    }
    else
      AwtUtil.setupWindow(this, size.width, size.height, loc.width, loc.height);
  }

  public boolean shouldSetMenuBar() {
	return Platform.isMac();
  }
}
