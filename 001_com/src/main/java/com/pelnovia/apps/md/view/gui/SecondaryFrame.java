package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.util.Platform;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * An open window in Pelnovia. This class is an abstract class that provides convenience functionality for
 * a Frame.
 */
public abstract class SecondaryFrame
  extends JFrame
  implements SecondaryWindow, KeyListener
{

  private static final Point RELATIVE_WINDOW_SHIFT = new Point(29, 29);

  // Pointer to our main object
  protected PelnoviaGUI mdGUI = null;
  protected MDStrings strings = null;
  protected MDColors colors = null;
  public UserPreferences prefs = null;

  public MainMenu mainMenu = null;

  private boolean usesDataFile = true;
  private boolean disposing = false;

  /** Key for saving the size of this window */
  private String _saveSizeKey = null;
  /** Key for saving the location of this window */
  private String _saveLocKey = null;
  private Dimension _defaultSize = new Dimension(800, 600); // default default size

  private Point initialLocation = null;

  /**
   * Constructor for SecondaryFrame.
   */
  public SecondaryFrame (PelnoviaGUI mdGUI, String title) {
    super (title);
    this.mdGUI = mdGUI;
    strings = mdGUI.strings();
    colors = mdGUI.getColors();
    prefs = mdGUI.getMain().getPreferences();

    mainMenu = new MainMenu(mdGUI, this);
    if (!Platform.isMac()) {
      setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    }
    mdGUI.registerSecondaryWindow(this);
    prefs.addListener(this);
    // we add this action to get custom close key support via the root pane's input map
    MDAction closeWindowAction = MDAction.make().command("close_window").callback(evt -> {
        // The last remaining MainFrame cannot be closed with the shortcut; the user gets a beep
        // instead.
        if (mdGUI.getMainFrameCount()==1 && getWindow() instanceof MainFrame) {
          mdGUI.beep();
          return;  // don't allow closing the last main window
        }
      goAway();
    });
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
    this.getRootPane().getActionMap().put("close_window", closeWindowAction);

    mdGUI.getMain().getPlatformHelper().initializeWindow(this);

    setExtendedState(JFrame.NORMAL);
    // Closing is done by hand in processEvent, so the default close action must do nothing.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    enableEvents(WindowEvent.WINDOW_CLOSING);
    enableEvents(WindowEvent.WINDOW_OPENED);
    enableEvents(WindowEvent.WINDOW_ACTIVATED);
  }

  @Override
  public void setTitle(String newTitle) {
    super.setTitle(newTitle);
    // Null during the JFrame constructor, which can call setTitle before mainMenu is assigned.
    if(mainMenu!=null) {
      mainMenu.updateWindows();
    }
  }

  public String getWindowName() {
    return this.getTitle();
  }

  /**
   * Do we use the data file at all for saving data?
   */
  public boolean getUsesDataFile() {
    return usesDataFile;
  }

  protected void setUsesDataFile(boolean closeFileOnCloseWindow) {
    this.usesDataFile = closeFileOnCloseWindow;
  }

  public Dashboard getDashboard() {
    return null;
  }

  public Account getSelectedAccount() {
    if (this instanceof MainFrame) {
      AccountPanel mainPanel = ((MainFrame) this).getMainPanel();
      if(mainPanel!=null) {
        return mainPanel.getSelectedAccount();
      }
    }
    return null;
  }

  public boolean selectAccount(Account accountToSelect) {
    return false;
  }

  public javax.swing.JTextField getSearchField() {
    return null;
  }

  public PelnoviaGUI getPelnoviaGUI() {
    return mdGUI;
  }

  /**
   * Final so subclasses cannot skip this handling. WINDOW_CLOSING returns before
   * super.processEvent, so registered window listeners never see the close request; closing always
   * goes through goAway() and its veto.
   */
  public final void processEvent(AWTEvent evt) {
    switch (evt.getID()) {
      case WindowEvent.WINDOW_OPENED:
        if(mainMenu!=null) {
          mainMenu.updateWindows();
        }
        this.requestFocus();
        break;

      case WindowEvent.WINDOW_CLOSING:
        goAway();
        return;

      case WindowEvent.WINDOW_ACTIVATED:
        if(mainMenu!=null) {
          mainMenu.updateWindows();
        }
        break;

    }
    super.processEvent(evt);
  }

  public void keyPressed(KeyEvent evt) {
  }

  public void keyReleased(KeyEvent evt) {
  }

  // all this since we're not getting menu accelerators automatically in the tree/list.  clicking
  // the tree changes the key focus, and then mac doesn't send us the name/menu event
  public void keyTyped(KeyEvent evt) {
    // With Meta held, W closes the window even when a focused tree or list swallows the menu
    // accelerator.
    if(evt.isMetaDown() && Character.toUpperCase(evt.getKeyChar())=='W') {
      goAway();
    }
  }

  public void preferencesUpdated() {
  }

  public void setVisible(boolean vis) {
    if (vis) {
      // adjust menu and padding bars
      Container container = this.getContentPane();
      if(container instanceof JComponent) {
        PelnoviaLAF.fixForMacRecursive((JComponent)container);
      }

      // Saved size and location are applied before the frame becomes visible; an initial location
      // set by setInitialLocation() then overrides the saved location.
      loadSizeAndLocation();
      super.setVisible(vis);

      if(mainMenu!=null) {
        mainMenu.updateEnabledMenus();
        mainMenu.updateUndoMenu();
        mainMenu.updateWindows();
      }
    } else if (isVisible()) {
      goAway();
    }
  }

  /**
   * Called when we need to actually go away
   */
  protected final void goAwayNow() {
    // Size and location are saved only while still visible, before hiding, so a window that was
    // never shown does not overwrite the stored values.
    if (isVisible()) {
      saveSizeAndLocation();
      super.setVisible(false);
    }
    // The steps after this run even when goneAway() throws; its exception is only printed so
    // dispose() still happens.
    mdGUI.secondaryWindowFinished(this);
    prefs.removeListener(this);
    try {
      goneAway();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    dispose();
  }

  /**
   * Dispose of this frame properly.
   * <p/>
   * Calls dispose() in the superclass; this should NOT be overridden. Instead,
   * subclasses should override the function <code>goneAway()</code>.
   */
  public synchronized void dispose() {
    // if we're already disposing, just bail
    if(disposing) {
      return;
    }

    try {
      disposing = true;
      setMenuBar(null);
      setJMenuBar(null);
      removeAll();
      setContentPane(new JLabel("<<disposed window>>"));
      // Cleared so goneAway() and the event handlers skip menu updates after disposal.
      mainMenu = null;

      // get rid of all our action mapped entries now that we're done with them
      JRootPane rootPane = getRootPane();
      if (rootPane != null) {
        rootPane.getActionMap().clear();
      }

      super.dispose();
    } finally {
      disposing = false;
    }
    System.gc();
  }

  /**
   * Remove this window, by disposing it. The frame checks with goingAway to
   * allow a subclass to veto the decision to remove the frame. True if the
   * frame goes away, false if vetoed.
   *
   * @see #goingAway
   */
  public final boolean goAway() {
    // An exception from the veto check counts as a veto: the window stays open and false is
    // returned.
    try {
      if (!goingAway()) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
    goAwayNow();
    return true;
  }

  /**
   * Called when this frame is about to be disposed. This gives subclasses an
   * opportunity to veto the disposal by returning false. Subclasses should NOT
   * call dispose; they should simply return true to allow the frame to be
   * disposed.
   * <p/>
   * This method always returns true.
   */
  public boolean goingAway() {
    return true; // true means we go away
  }

  /**
   * Called after going away. Subclasses can override this to do any cleanup
   * they need. The default implementation propagates the call to any existing
   * <code>mainMenu</code> in order to let it do any cleanup it needs.
   */
  public void goneAway() {
    MainMenu menu = mainMenu;
    if(menu!=null) {
      menu.goneAway();
    }
  }

  public Window getWindow() {
    return this;
  }

  /**
   * A null key turns off saving and loading of that value.
   */
  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
    setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
  }

  /**
   * Set the preferences keys to use to save the size and location of this window.
   * @param defaultSize the size to use if we don't have it saved already
   */
  public void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize) {
    this._saveSizeKey = sizePrefsKey;
    this._saveLocKey = locationPrefsKey;
    // A null default keeps the existing 800x600 default.
    if (defaultSize != null) {
      _defaultSize = defaultSize;
    }
  }

  void saveSizeAndLocation() {
    if (_saveSizeKey != null) {
      prefs.setSizeSetting(_saveSizeKey, getSize());
    }
    if (_saveLocKey != null) {
      prefs.setXYSetting(_saveLocKey, getLocation());
    }
  }

  private void loadSizeAndLocation() {
    SecondaryDialog.loadSizeAndLocation(this, _saveSizeKey, _saveLocKey, _defaultSize);
    Point initialLoc = this.initialLocation;
    if(initialLoc!=null) {
      setLocation(initialLoc);
    }
  }


  /**
   * On Mac, we want to display in the menu bar, otherwise, not.
   */
  public boolean shouldSetMenuBar() {
    return Platform.isMac();
  }

  /**
   * Places this window 29 px right and below the given frame; the size used is the current one, so
   * call this after sizing the frame. It has no effect if the parent is null.
   */
  public void setInitialLocation(Frame relativeToWindow) {
    if(relativeToWindow==null) {
      return;
    }

    Point relativePoint = relativeToWindow.getLocationOnScreen();
    if(relativePoint==null) {
      return;
    }

    Point newPoint = new Point(relativePoint.x+RELATIVE_WINDOW_SHIFT.x, relativePoint.y+RELATIVE_WINDOW_SHIFT.y);
    Dimension size = this.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if(screenSize==null) {
      screenSize = new Dimension(1024,768);
    } else {
      // The screen is treated as at least 1024x768 even when smaller, so wrapping happens only
      // past that size.
      screenSize = new Dimension(Math.max(1024, screenSize.width), Math.max(768, screenSize.height));
    }

    Point furthestPoint = new Point(newPoint.x+size.width, newPoint.y+size.height);
    boolean positionChanged = false;
    // Wraps back to the left edge only if the window would run past the screen and is already more
    // than 5 shifts (145 px) in; e.g. a parent at x=700 gives x=729, and a 400 px wide window
    // reaching 1129 on a 1024 screen goes to x=29.
    if(furthestPoint.x > screenSize.width && newPoint.x>5*RELATIVE_WINDOW_SHIFT.x) {
      newPoint.x = RELATIVE_WINDOW_SHIFT.x; // reset to the left edge + the shift
      positionChanged = true;
    }
    if(furthestPoint.y > screenSize.height && newPoint.y>5*RELATIVE_WINDOW_SHIFT.y) {
      newPoint.y = RELATIVE_WINDOW_SHIFT.y; // reset to the top edge + the shift
      positionChanged = true;
    }

    this.initialLocation = newPoint;
  }
}
