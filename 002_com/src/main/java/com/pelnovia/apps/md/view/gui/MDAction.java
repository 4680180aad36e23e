package com.pelnovia.apps.md.view.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Subclass of AbstractAction (the Swing construct) that differs in a few significant ways:
 *
 * <ul>
 * <li>has a single callback listener that is notified when the action is performed
 * <li>it can be reset to a new label
 * <li>it handles a shortcut key and assigns it properly whenever you create a menu item with it
 * <li>has convenience routines
 * </ul>
 */
public class MDAction extends AbstractAction {

    public static final String ICON_DIR = "/com/pelnovia/apps/md/view/gui/icons/";

    /**
     * Create a MDAction that maps to the given key to an internationalized string. When the preferences change,
     * the label of the action will be automatically updated with the matching value in the new language.
     *
     * @param mdGUI  the GUI to use to look up the keyed string
     * @param keyedString the key used to retrieve the keyed string
     */
    public MDAction(PelnoviaGUI mdGUI, String keyedString) {
        this(mdGUI, keyedString, keyedString, null);
    }

    /**
     * Create a MDAction that maps a key onto an on-screen label (unique within the app) and that wires in
     * a callback object to handle the event.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param keyedString the key used to retrieve the keyed string
     * @param callback  the object that should be notified when the action is selected
     */
    public MDAction(PelnoviaGUI mdGUI, String keyedString, ActionListener callback) {
        this(mdGUI, keyedString, keyedString, callback);
    }

    /**
     * Create a MDAction that maps a key onto an on-screen label (unique within the app) and that wires in
     * a callback object to handle the event. This constructor gives you the option of determining the
     * name of the command that will be included in the event.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param keyedString the key used to retrieve the label string for the action
     * @param command the name of the command sent to the action listener
     * @param callback the object that should be notified when the action is selected
     */
    public MDAction(PelnoviaGUI mdGUI, String keyedString, String command, ActionListener callback) {
        // A null key gives an empty label; with no GUI the key itself is the label, otherwise it
        // is looked up in the bundle.
        super(keyedString == null ? "" : (mdGUI == null ? keyedString : mdGUI.getStr(keyedString)));
        // Only actions built with a GUI re-read their label from the bundle when preferences
        // change.
        usesKey = (mdGUI != null);
        this.mdGUI = mdGUI;
        labelKey = keyedString;
        this.callback = callback;
        cmd = command;
        super.putValue(ACTION_COMMAND_KEY, command);
        // The icon is looked up under the icon directory by the key itself, so a key such as
        // "save" loads ICON_DIR + "save" when that resource exists; otherwise no icon is set.
        super.putValue(SMALL_ICON, getIcon(ICON_DIR+keyedString));
        // Called last because it reads usesKey, mdGUI and labelKey, which must already be
        // assigned; it also adds a tooltip if the bundle has a "<key>_tooltip" entry.
        preferencesUpdated();
    }

    public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String keyedString, String command, ActionListener callback) {
        return new MDAction(mdGUI, keyedString, command, callback);
    }

    /**
     * Factory method to create an MDAction that has no internationalized key that aligns with it (or any key that is in the
     * bundles).
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param actionLabel the label that will show up on the menu item
     * @param command the name of the command sent to the action listener
     * @param callback the object that should be notified when the action is selected
     *
     * @return a new MDAction
     */
    public static MDAction makeNonKeyedAction(PelnoviaGUI mdGUI, String actionLabel, String command, ActionListener callback) {
        MDAction action = new MDAction(mdGUI, actionLabel, command, callback);
        // The constructor looks the label up as a key first; this replaces that result with the
        // literal text and stops later preference updates from overwriting it.
        action.setNonKeyLabel(actionLabel);
        return action;
    }

    /**
     * Create an MDAction with a given icon.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param icon          the icon to show up on the toolbar, list, etc.
     * @param callback      ActionListener to use for this action
     * @return the MDAction that was created
     */
    public static MDAction makeIconAction(PelnoviaGUI mdGUI, Icon icon, ActionListener callback) {
        // A null key yields an empty label and an icon path of ICON_DIR + "null", so the icon is
        // set explicitly afterwards.
        MDAction action =  new MDAction(mdGUI, null, callback);
        action.addIcon(icon);
        return action;
    }

    /**
     * Set the label to a fixed string.
     *
     * @param nonKeyLabel  the label to assign to this label
     */
    public void setNonKeyLabel(String nonKeyLabel) {
        // The literal label is kept as labelKey so later key lookups are skipped while usesKey is
        // false.
        labelKey = nonKeyLabel;
        usesKey = false;
        putValue(NAME, nonKeyLabel);
    }

    /**
     * Get the GUI this MDAction is for.
     * @return  PelnoviaGUI instance
     */
    public PelnoviaGUI getPelnoviaGUI() { return mdGUI; }

    /**
     * Set the label to a string, overriding the string provided in the constructor.
     * @param label  the new label string
     */
    public void setLabelString(String label) {
        // A null label with a GUI present switches back to bundle lookup; the NAME value is not
        // refreshed until preferencesUpdated runs.
        usesKey = mdGUI != null && label == null;

        if (!usesKey) {
            // With no GUI to look up a key, a null label shows as "?" rather than an empty name.
            if (label == null) label = "?";
            putValue(NAME, label);
        }
    }

    /**
     * Sets the small icon of this action.
     *
     * @param icon  the image to add
     * @return this MDAction instance
     */
    public MDAction addIcon(Icon icon) { putValue(SMALL_ICON, icon); return this; }

    /**
     * Sets the object that we are pointed to, which is just an arbitrary object that can be retrieved.
     *
     * @param obj the object to associate with this action
     */
    public void setTargetObject(Object obj) { this.targetObject = obj; }

    /** @return the object that we are associated with */
    public Object getTargetObject() { return targetObject; }

    /**
     * Get the command String set in the constructor.
     * @return  command as a String
     */
    public String getCommand() { return cmd; }

    /**
     * Get the name string of the action, which comes from the localization bundles.
     * @return  name from the bundle
     */
    public String getName() {
        // Gives the string "null" rather than a null reference when no NAME is set.
        return String.valueOf(getValue(NAME));
    }

    /**
     * Re-reads the label, and the tooltip when the bundle has one, after a language change; does
     * nothing for literal labels or null keys.
     */
    public void preferencesUpdated() {
        if(usesKey && labelKey != null) {
            super.putValue(NAME, mdGUI.getStr(labelKey));
            String shortDescriptionKey = labelKey + "_tooltip";
            // The tooltip is only replaced when the key exists, so a tooltip set through
            // setShortDescription survives when no "_tooltip" entry is present.
            if(mdGUI.getResources().containsKey(shortDescriptionKey)) {
                super.putValue(SHORT_DESCRIPTION, mdGUI.getStr(shortDescriptionKey));
            }
        }
    }

    /**
     * Requires a non-null GUI; the property change event carries the old and new keys, not the
     * displayed strings.
     */
    public void setLabelKey(String newLabelKey) {
        String oldValue = labelKey;
        labelKey = newLabelKey;
        super.putValue(NAME, mdGUI.getStr(labelKey));
        super.firePropertyChange(NAME, oldValue, newLabelKey);
    }

    /**
     * Associate a mnemonic (such as the F, in File -> Open) with a key
     * @param key the key with which to associate the mnemonic
     */
    public void setMnemonicKey(int key) {
        putValue(MNEMONIC_KEY, new Integer(key));
    }

    /**
    * Set the shortcut key on this MDAction
    * @param mdGUI the GUI to use to look up the keyed string
    * @param key the key with which to associate the shortcut
    */
    public void setShortcut(PelnoviaGUI mdGUI, int key) {
        // The GUI argument is not used; the shortcut always combines the key with the
        // application's accelerator mask.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, PelnoviaGUI.ACCELERATOR_MASK));
    }

    /**
    * Set the shortcut key as shift+cmd on this MDAction
    * @param mdGUI    the GUI to use to look up the keyed string
    * @param key        the key with which to associate the shortcut
    */
    public void setShiftShortcut(PelnoviaGUI mdGUI, int key) {
        // Same as setShortcut but also requires Shift to be held.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    /**
    * Set an accelerator for the MDAction.
     * @param ks  accelerator to set
    */
    public void setAccelerator(KeyStroke ks) {
        putValue(ACCELERATOR_KEY, ks);
    }

    /**
    * Set the tooltip string for the action.
     * @param shortDesc  short tooltip text
    */
    public void setShortDescription(String shortDesc) {
        putValue(SHORT_DESCRIPTION, shortDesc);
    }

    /**
    * Set the action's accelerator based on a KeyStroke String
     * @param ksString  to set
    */
    public void setAccelerator(String ksString) {
        // KeyStroke.getKeyStroke returns null for a string it cannot parse, which clears the
        // accelerator.
        setAccelerator(KeyStroke.getKeyStroke(ksString));
    }

    /**
     * Returns an icon based on the name of this action.
     *
     * @param path  relative path of an icon to use
     * @return  the appropriate icon, if any, based on the icon path
     */
    public ImageIcon getIcon(String path) {
        // Resolved against this class, so an absolute path such as ICON_DIR + key is searched from
        // the classpath root.
        URL url = getClass().getResource(path);
        if (url == null)
            return null;
        else
            return new ImageIcon(url);
    }

    /**
     * Notifies the callback, if any.
     * @param evt   the ActionEvent to pass on to the callback
     */
    public void actionPerformed(ActionEvent evt) {
        // An action without a callback does nothing when fired.
        if (callback != null)
            callback.actionPerformed(evt);
    }

    /**
     * Checks the given event for this action to see if the event's source whether the action's label or command
     * matches the source of the event.
     *
     * @param e  the event to check
     * @return true if the event's source matches the name or action command, false if it doesn't
     */
    public boolean matchesCommand(ActionEvent e) {
        // Checks run from most to least specific: the event source, then the command, then the
        // displayed label, which can change with the language.
        if (e.getSource() == this)
            return(true);

        String tmp = getCommand();
        if (tmp != null && tmp.equals(e.getActionCommand()))
            return(true);

        tmp = getName();
        if (tmp != null && tmp.equals(e.getActionCommand()))
            return(true);

        return(false);
    }

    /**
     * Enabled state follows the callback, so clearing it also disables every menu item and button
     * bound to this action.
     */
    public void setCallback(ActionListener callback) { this.callback = callback; setEnabled(callback != null); }


    /**
     * Factory method to create a basic action for this app.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param actionString      the main bundle key for the new action
     * @param callback the callback that will get called in response to the action event
     * @return the new action
     */
    public static MDAction create(PelnoviaGUI mdGUI, String actionString, ActionListener callback) {
        return create(mdGUI, actionString, actionString, false, 0, callback);
    }

    /**
     * Factory method to create a basic action for this app.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param actionString      the string that defines the name in the bundle
     * @param actionCommand     the static string used at runtime to look up the action/menu
     * @param callback the callback that will get called in response to the action event
     * @return the new action
     */
    public static MDAction create(PelnoviaGUI mdGUI, String actionString, String actionCommand, ActionListener callback) {
        return create(mdGUI, actionString, actionCommand, false, 0, callback);
    }

    /**
     * Factory method to create a basic action for this app.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param actionString      the string that defines the name in the bundle
     * @param useShiftKey      whether to use the shift-key or not
     * @param shortcutKey       the numeric (as per the KeyEvent VK_* vars) shortcut
     * @param callback the callback that will get called in response to the action event
     * @return the new action
     */
    public static MDAction create(PelnoviaGUI mdGUI, String actionString, boolean useShiftKey, int shortcutKey, ActionListener callback) {
        return create(mdGUI, actionString, actionString, useShiftKey, shortcutKey, callback);
    }

    /**
     * Factory method to create a basic action for this app.
     *
     * @param mdGUI the GUI to use to look up the keyed string
     * @param actionString      the string that defines the name in the bundle
     * @param actionCommand     the static string used at runtime to look up the action/menu
     * @param useShiftKey      whether to use the shift-key or not
     * @param shortcutKey       the numeric (as per the KeyEvent VK_* vars) shortcut
     * @param callback the callback that will get called in response to the action event
     * @return the new action
     */
    public static MDAction create(PelnoviaGUI mdGUI, String actionString, String actionCommand, boolean useShiftKey, int shortcutKey, ActionListener callback) {
        // create with the given event listener
        MDAction action = new MDAction(mdGUI, actionString, actionCommand, callback);

        // A shortcut key of 0 means no accelerator; the shift flag is then ignored.
        if (shortcutKey != 0) {
            if (useShiftKey)
                action.setShiftShortcut(mdGUI, shortcutKey);
            else
                action.setShortcut(mdGUI, shortcutKey);
        }

        return action;
    }

    protected PelnoviaGUI mdGUI;

    private boolean usesKey;
    private String labelKey = null;
    private ActionListener callback;
    private Object targetObject;
    private String cmd;
}
