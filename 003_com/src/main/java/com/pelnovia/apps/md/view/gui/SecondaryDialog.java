package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Like the SecondaryFrame, but built as a JDialog.
 * <p>
 * Subclasses are told about preferences changes, and can refuse to close
 * by returning false from goingAway().
 */
public abstract class SecondaryDialog
    extends JDialog
    implements SecondaryWindow
{
    protected PelnoviaGUI mdGUI;
    protected UserPreferences prefs;

    private boolean usesDataFile = true;
    private boolean disposing = false;

    private String _saveSizeKey = null;
    private String _saveLocKey = null;
    private Dimension _defaultSize = new Dimension(400, 300);

    /**
     * Create a non-modal dialog. Same as SecondaryDialog(mdGUI,parent,String, false)
     * @param mdGUI reference to the GUI
     * @param parent parent frame
     * @param title dialog title
     */
    public SecondaryDialog(PelnoviaGUI mdGUI, Frame parent, String title) {
        this(mdGUI, parent, title, false);
    }

    /**
     * Creates a dialog.
     *
     * @param mdGUI reference to the GUI
     * @param parent parent frame
     * @param title dialog title
     * @param modal whether or not the dialog is modal
     */
    public SecondaryDialog(PelnoviaGUI mdGUI, Frame parent, String title, boolean modal) {
        // Registers with the GUI and listens for preference changes; goAwayNow undoes both
        // registrations.
        super(parent, title, modal);
        this.mdGUI = mdGUI;
        this.prefs = mdGUI.getMain().getPreferences();
        mdGUI.registerSecondaryWindow(this);
        prefs.addListener(this);

        // Both the accelerator plus W and Escape trigger the same close action, which goes through
        // goAway so subclasses can veto it.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close_window");

        getRootPane().getActionMap().put("close_window",
            new MDAction(mdGUI, "close_window", "close_window", new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    goAway();
                }
            }));

        // The window system never closes the dialog by itself; WINDOW_CLOSING is routed to goAway
        // so goingAway can refuse.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        enableEvents(WindowEvent.WINDOW_CLOSING);

        mdGUI.getMain().getPlatformHelper().initializeWindow(this);

    }

    public void suppressEscKeyClosingWindow() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
    }

    /**
     * Closing events are consumed here and are not passed on to the superclass.
     */
    public final void processEvent(final AWTEvent evt) {
        int id = evt.getID();

        if (id == WindowEvent.WINDOW_CLOSING) {
            goAway();
            return;
        } else if (id == WindowEvent.WINDOW_OPENED) {
            requestFocus();
            isNowVisible();
        }

        super.processEvent(evt);
    }

    /**
     * Has the ability to override focus requests
     */
    public void requestFocus() {
        super.requestFocus();
    }

    /**
     * @return the title of the window.
     */
    public String getWindowName() {
        return getTitle();
    }

    /**
     * <p/>
     * This method is called, whenever the user preferences have been updated. You
     * should override this method to update your secondary frame so that it obeys
     * the user's currently set preferences.
     * </p>
     */
    public void preferencesUpdated() {
    }

    /**
     * Called when the window has opened, i.e. when the WINDOW_OPENED event
     * is received. The default version simply executes transferFocus()
     */
    public void isNowVisible() {
        transferFocus();
    }

    /**
     * makes this dialog visible/not visible
     */
    public void setVisible(boolean vis) {
        // Showing the dialog restores its saved size and location first; hiding a visible dialog
        // goes through goAway and can be refused.
        if (vis) {
            java.awt.Container container = getContentPane();
            if (container instanceof JComponent)
                com.pelnovia.apps.md.view.gui.PelnoviaLAF.fixForMacRecursive((JComponent) container);
            loadSizeAndLocation();
            super.setVisible(vis);
        }
        else if (isVisible()) goAway();
    }

    /**
     * Actually get rid of this window.
     */
    protected final void goAwayNow() {
        // The size and location are saved before hiding so the saved values are the ones last
        // shown.
        saveSizeAndLocation();
        if (isVisible()) super.setVisible(false);
        mdGUI.secondaryWindowFinished(this);
        prefs.removeListener(this);
        // An exception in a subclass's goneAway is only logged, so the cleanup above is never
        // undone.
        try {
            goneAway();
        } catch (Throwable exc) {
            exc.printStackTrace(System.err);
        }
    }

    /**
     * Set the keys for preferences by which the size/location will be remembered on re-opening the window
     */
    protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
        setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey, null);
    }

    /**
     * Set the keys for preferences by which the size/location will be remembered on re-opening the window
     */
    protected void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey, Dimension defaultSize) {
        _saveSizeKey = sizePrefsKey;
        _saveLocKey = locationPrefsKey;
        if (defaultSize != null) _defaultSize = defaultSize;
    }

    private void saveSizeAndLocation() {
        if (_saveSizeKey != null)
            prefs.setSizeSetting(_saveSizeKey, getSize());
        if (_saveLocKey != null)
            prefs.setXYSetting(_saveLocKey, getLocation());
    }

    private void loadSizeAndLocation() {
        // With no keys set, the window keeps whatever size and location it already has.
        if (_saveSizeKey == null && _saveLocKey == null) return;
        // get size
        Dimension sizeSetting = (_saveSizeKey != null) ? prefs.getSizeSetting(_saveSizeKey) : _defaultSize;
        // The location is read through getSizeSetting, so its width and height are used as the x
        // and y coordinates.
        Dimension loc = (_saveLocKey != null) ? prefs.getSizeSetting(_saveLocKey) : null;
        // A stored size with a zero width or height falls back to the default size and the default
        // placement.
        if (loc != null && sizeSetting.width != 0 && sizeSetting.height != 0) {
            AwtUtil.setupWindow(this, sizeSetting.width, sizeSetting.height, loc.width, loc.height, (Frame) getParent());
        }
        else {
            AwtUtil.setupWindow(this, _defaultSize.width, _defaultSize.height, (Frame) getParent());
        }
    }

    public void dispose() {
        // Guards against re-entry if dispose is called again while disposing is already under way.
        if (disposing) return;
        try {
            disposing = true;
            super.dispose();
        } finally {
            disposing = false;
        }
    }
    //
    //  Utilities
    //

    /**
     * @return true if this secondary window uses a data file or its events.
     */
    public final boolean getUsesDataFile() {
        return usesDataFile;
    }

    /**
     * Set usesDataFile to false if this frame doesn't use data files or events.
     */
    public final void setUsesDataFile(boolean usesDataFile) {
        this.usesDataFile = usesDataFile;
    }

    /**
     * Attempts to close the window.
     *
     * @return true if the window can close, false if not.
     */
    public final boolean goAway() {

        // A veto or an exception from goingAway leaves the window open.
        try {

            if (!goingAway()) return false;
        } catch (Exception exc) {
            exc.printStackTrace(System.err);
            return false;
        }
        goAwayNow();
        return true;
    }

    /**
     * Return true to close the window, false if you don't want the window closed.
     */
    public boolean goingAway() {
        return true;
    }

    /**
     * Now that window is gone
     */
    public void goneAway() {
    }

    public java.awt.Window getWindow() {
        return this;
    }

}
