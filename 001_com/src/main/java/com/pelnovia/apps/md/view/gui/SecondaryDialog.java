package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.Platform;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the base for a dialog window that operates over an existing window. It handles the typical Pelnovia
 * behavior of closing the window when the underlying data file closes, and closing
 * on the close button (escape too, if OK'ed in setEscapeKeyCancels()). Also handles saving window size.
 */
public abstract class SecondaryDialog extends JDialog implements SecondaryWindow {

  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  protected final MDStrings strings;

  /**
   * True by default: the window is treated as tied to the open data file.
   */
  private boolean usesDataFile = true;
  /**
   * Guards against re-entry when dispose() is called again from inside removeAll() or
   * super.dispose().
   */
  private boolean disposing = false;
  private String _saveSizeKey = null;
  private String _saveLocKey = null;
  /**
   * Used when no size is stored or the stored one is under 100x50.
   */
  private Dimension _defaultSize = new Dimension(400, 300);

  public SecondaryDialog(final PelnoviaGUI mdGUI, Frame parent, String title) {
    this(mdGUI, parent, title, false);
  }

  public SecondaryDialog(final PelnoviaGUI mdGUI, Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    this.mdGUI = mdGUI;
    this.strings = mdGUI.getStrings();
    initDialog();
  }

  public SecondaryDialog(@NotNull final PelnoviaGUI mdGUI, @NotNull Dialog parent, @NotNull String title) {
    this(mdGUI, parent, title, false);
  }

  public SecondaryDialog(@NotNull PelnoviaGUI mdGUI, @NotNull Dialog parent, @NotNull String title, boolean modal) {
    super(parent, title, modal);
    this.mdGUI = mdGUI;
    this.strings = mdGUI.getStrings();
    initDialog();
  }

  void initDialog() {
    prefs = mdGUI.getMain().getPreferences();
    // Registering with the GUI and the preferences is undone in goAwayNow(); any closing path must
    // go through it or the dialog stays registered.
    mdGUI.registerSecondaryWindow(this);
    prefs.addListener(this);

    // add a keystroke for closing the window
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
    // The platform accelerator plus W closes the window through goAway(), so subclasses can veto
    // it in goingAway().
    getRootPane().getActionMap().put("close_window", MDAction.make().command("close_window").callback(evt -> goAway()));

    // we handle the window closing in the goAway() event from several places
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Needed so processEvent receives WINDOW_CLOSING even without a registered window listener.
    enableEvents(WindowEvent.WINDOW_CLOSING);

    mdGUI.getMain().getPlatformHelper().initializeWindow(this);
  }

  public void setEscapeKeyCancels(boolean escapeKeyCancels) {
    if (escapeKeyCancels) {
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close_window");
    } else {
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    }
  }

  // handles the window closing and opening events
  @Override
  public final void processEvent(AWTEvent evt) {
    int id = evt.getID();

    if (id == WindowEvent.WINDOW_CLOSING) {
      // Closing is consumed here and not passed on, so the default close handling never runs;
      // goingAway() may keep the window open.
      goAway();
      return;
    } else if (id == WindowEvent.WINDOW_OPENED) {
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
    // does nothing by default; subclasses should override if needed
  }

  /** called when the window has been opened */
  public void isNowVisible() {
    transferFocus();
  }

  /** covers both showing and hiding; hiding the window goes through goAway() */
  @Override
  public void setVisible(boolean vis) {
    if (vis) {
      Container container = getContentPane();
      if (container instanceof JComponent) {
        JComponent jcomp = (JComponent)container;
        PelnoviaLAF.fixForMacRecursive(jcomp);
        // On Mac, Escape is not bound to closing when the content contains a combo box.
        boolean canEscapeToCancel = !Platform.isMac() || !PelnoviaLAF.containsComboBox(jcomp);
        if (canEscapeToCancel) {
          setEscapeKeyCancels(true);
        }
      }
      loadSizeAndLocation();
      super.setVisible(vis);
    } else if (isVisible()) {
      // Hiding always routes through goAway(), so a veto from goingAway() leaves the window shown;
      // hiding an already hidden window does nothing.
      goAway();
    }
  }

  protected final void goAwayNow() {
    // Saved before hiding and disposing, while getSize() and getLocation() still reflect the
    // window.
    saveSizeAndLocation();
    if (isVisible()) {
      super.setVisible(false);
    }
    mdGUI.secondaryWindowFinished(this);
    prefs.removeListener(this);
    try {
      // A failure in a subclass's goneAway() is only printed so that dispose() still runs.
      goneAway();
    } catch (Throwable e) { e.printStackTrace(System.err); }
    dispose();
  }

  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
    setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
  }

  /**
   * @param sizePrefsKey the key to remember the size for
   * @param locationPrefsKey the location to remember
   * @param defaultSize the size in case the prefs has no size / location for this key
   */
  protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize) {
    _saveSizeKey = sizePrefsKey;
    _saveLocKey = locationPrefsKey;
    if (defaultSize != null) _defaultSize = defaultSize;
  }

  private void saveSizeAndLocation() {
    if (_saveSizeKey != null) {
      prefs.setSizeSetting(_saveSizeKey, getSize());
    }
    if (_saveLocKey != null) {
      prefs.setXYSetting(_saveLocKey, getLocation());
    }
  }

  private void loadSizeAndLocation() {
    loadSizeAndLocation(this, _saveSizeKey, _saveLocKey, _defaultSize);
  }

  public static void loadSizeAndLocation(final Window window, final String saveSizeKey, final String saveLocKey, final Dimension defaultSize) {
    if (window == null) return;
    // With neither key set, the window keeps its current size and position.
    if (saveSizeKey == null && saveLocKey == null) return;
    UserPreferences prefs = UserPreferences.getInstance();
    Dimension sizeSetting =
            saveSizeKey == null ?
                    defaultSize :
                    prefs.getSizeSetting(saveSizeKey);
    final Dimension loc =
            saveLocKey == null ?
                    null :
                    prefs.getSizeSetting(saveLocKey);
    // Falls back to the default size when no location is stored or the stored size is under
    // 100x50; defaultSize must be non-null on this path.
    if (loc == null || sizeSetting.width < 100 || sizeSetting.height < 50) {
      AwtUtil.setupWindow(window, defaultSize.width, defaultSize.height, window.getParent());
    } else {
      AwtUtil.setupWindow(
              window,
              sizeSetting.width,
              sizeSetting.height,
              loc.width,
              loc.height,
              window.getParent());
    }
  }

  public void dispose() {
    if (disposing) return;
    try {
      disposing = true;
      removeAll();
      super.dispose();
    } finally {
      disposing = false;
    }
  }

  //
  // The implementation of the SecondaryWindow interface
  //

  public final boolean getUsesDataFile() { return usesDataFile; }

  public final void setUsesDataFile(boolean usesDataFile) {
    this.usesDataFile = usesDataFile;
  }

  /** returns true if the secondary window actually goes away */
  public final boolean goAway() {
    try {
      // A vetoing or failing goingAway() leaves the window open and returns false.
      if (!goingAway()) return false;
    } catch (Exception e) { e.printStackTrace(System.err); return false; }
    goAwayNow();
    return true;
  }

  public boolean goingAway() { return true; }
  public void goneAway() { /* does nothing by default; subclasses can override to handle*/ }

  public Window getWindow() { return this; }


  /** shakes the window to draw the user's attention */
  public void shakeTheWindow() {
    // Runs off the event thread; each step is posted back with invokeLater.
    new Thread(new WindowShaker(this)).start();
  }

  /* When this class is passed a window and purposely shakes the window back and forth
     (left and right) to draw the user's attention. */
  private static class WindowShaker implements Runnable {
    Window window;
    long startTime;
    long endTime;
    Point initialLocation;
    boolean keepGoing = true;
    Runnable windowUpdater;
    int duration = 800;
    int numShakes = 2;
    /**
     * Offsets in pixels relative to the starting x, played twice at 30 ms each, about 360 ms in
     * all, then back to 0.
     */
    final int[] shakeXs = new int[] { -25, -30, -25, 25, 30, 25 };
    int shakeWidth = 100;
    int xDiff = 0;

    WindowShaker(Window window) {
      this.window = window;
      // Must be called while the window is showing, or getLocationOnScreen throws.
      initialLocation = window.getLocationOnScreen();
      startTime = System.currentTimeMillis();
      endTime = startTime + duration;
      windowUpdater = new Runnable() {
        public void run() {
          window.setLocation(new Point(initialLocation.x+xDiff, initialLocation.y));
        }
      };
    }

    public void run() {
      runFixedValues();
    }

    /** moves the window by the given horizontal offset from its initial location */
    private void moveToXDiff(int newXDiff) {
      xDiff = newXDiff;
      // All steps share xDiff and one Runnable, so a step that runs late shows the latest offset,
      // not the one it was posted with.
      SwingUtilities.invokeLater(windowUpdater);
    }

    /** runs the shake based upon a few constants */
    private void runFixedValues() {
      for (int pass=0; pass<2; pass++) {
        for (int xDiff : shakeXs) {
          moveToXDiff(xDiff);
          try {
            Thread.currentThread();
            Thread.sleep(30);
          } catch (InterruptedException e) {
            System.err.println("Error setting location on window shake: " +e);
          }
        }
      }
      moveToXDiff(0);
    }

    /** runs the shake based upon clock time */
    private void runRelativeRelocation() {
      long currentTime;
      while ((currentTime = System.currentTimeMillis()) >= startTime && currentTime <=endTime) {
        long timeWithinShaking = currentTime - startTime;
        long timePerShake = duration / numShakes;
        long timeWithinShake = timeWithinShaking % timePerShake;
        double relativePositionInShake = timeWithinShake / (double) timePerShake;
        int xDiff = 0;
        if (relativePositionInShake < 0.25) {
          xDiff = (int) Math.round(shakeWidth * relativePositionInShake * -2.0);
        } else if (relativePositionInShake < 0.75) {
          xDiff = (int) Math.round(shakeWidth * relativePositionInShake - (shakeWidth / 2.0f));
        } else {
          // Last quarter: moves from +50 back to 0 for a width of 100; e.g. at 0.875 it gives
          // 50-25=25.
          xDiff = (int) Math.round((shakeWidth / 2) - (shakeWidth / 2) * (4.0 * (relativePositionInShake - 0.75)));
        }
        moveToXDiff(xDiff);
        try {
          Thread.currentThread();
          Thread.sleep(100);
        } catch (InterruptedException e) {
          System.err.println("Error setting location on window shake: " + e);
        }
      }
      moveToXDiff(0);
    }
  }

  /**
   * Creates a secondary dialog from a PelnoviaGUI, based upon what the component (which may be null) reduces to
   */
  public static SecondaryDialog makeSecondaryDialog(@NotNull final PelnoviaGUI mdGUI, @Nullable Component parent, @NotNull String title, boolean modal) {
    final Window windowSource = AwtUtil.getWindow(parent);
    // A dialog parent yields a dialog-owned window; otherwise the owner is the frame found for the
    // component, which may be null for a null parent.
    if (windowSource instanceof Dialog) {
      //noinspection ReturnOfAnonymousClass
      return new SecondaryDialog(mdGUI, ((Dialog)windowSource), title, modal) {};
    }
    //noinspection ReturnOfAnonymousClass
    return new SecondaryDialog(mdGUI, AwtUtil.getFrame(parent), title, modal) {};
  }

}
