package com.pelnovia.apps.md.view.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * <P>
 * Basic Action for MD. Very similar to the Swing Action class, but comes with a few
 * MD-specific additives.
 * </P>
 */
public class MDAction extends AbstractAction {

  /** Relative path to icons */
  public static final String ICON_DIR = "/com/pelnovia/apps/md/view/gui/icons/";

  protected PelnoviaGUI mdGUI;

  private String labelKey=null;
  private ActionListener callback;
  private String cmd;
  private boolean usesKey;
  private Object targetObject;

  /** Constructor, takes the Action name */
  public MDAction(PelnoviaGUI mdGUI, String actionName) {
    this(mdGUI,actionName,actionName,null);
  }

  /** Constructor, takes the Action name and a callback */
  public MDAction(PelnoviaGUI mdGUI, String actionName, ActionListener callback) {
    this(mdGUI,actionName,actionName,callback);
  }

  /** Constructor that takes a name, command and callback */
  public MDAction(PelnoviaGUI mdGUI, String actionName, String command, ActionListener callback) {
    // super() must come first, so the label is chosen inline: a null name gives an empty label, no
    // GUI gives the raw name, otherwise the name is looked up as a string key.
    super(actionName==null ? "" : mdGUI==null ? actionName : mdGUI.getStr(actionName));
    // Only a GUI-backed action re-reads its label from keys; preferencesUpdated dereferences mdGUI
    // only when this is true.
    this.usesKey = (mdGUI!=null);
    this.mdGUI = mdGUI;
    this.labelKey = actionName;
    this.callback = callback;
    this.cmd = command;
    super.putValue(Action.ACTION_COMMAND_KEY,command);
    // Icon comes from the resource named after the action under ICON_DIR; a missing resource
    // leaves no icon.
    super.putValue(Action.SMALL_ICON,getIcon(ICON_DIR+actionName));
    preferencesUpdated();
  }

  /**
   * Builder-style construction: mdGUI stays null and usesKey false, so preferencesUpdated never
   * changes this action.
   */
  public MDAction() {
  }

  public static MDAction make(final String name) {
    return new MDAction().name(name);
  }

  public static MDAction make() {
    return new MDAction();
  }

  public static MDAction make(final Icon smallIcon) {
    return new MDAction().smallIcon(smallIcon);
  }

  public MDAction name(final String name) {
    putValue(NAME, name);
    return this;
  }

  public MDAction smallIcon(final Icon icon) {
    putValue(SMALL_ICON, icon);
    return this;
  }

  public MDAction largeIcon(final Icon icon) {
    putValue(LARGE_ICON_KEY, icon);
    return this;
  }

  /** Sets the small icon to the given glyph tinted with the given colour. */
  public MDAction icon(final String iconPath, final java.awt.Color color) {
    return smallIcon(MDImages.getSingletonImages().getIconWithColor(iconPath, color));
  }

  /** The checked state that check-box menu items and buttons built on this action show. */
  public MDAction selected(final boolean selected) {
    putValue(SELECTED_KEY, selected);
    return this;
  }

  public MDAction longDescription(final String description) {
    putValue(LONG_DESCRIPTION, description);
    return this;
  }

  public MDAction target(final Object target) {
    setTargetObject(target);
    return this;
  }

  public MDAction tooltip(final String tooltip) {
    super.putValue(SHORT_DESCRIPTION, tooltip);
    return this;
  }

  public MDAction command(final String commandKey) {
    super.putValue(ACTION_COMMAND_KEY, commandKey);
    return this;
  }

  public MDAction callback(final ActionListener callback) {
    this.callback = callback;
    return this;
  }

  /** Sets the small icon to the given glyph tinted with the default text colour. */
  public MDAction iconWithDefaultForeground(final String iconPath) {
    return smallIcon(MDImages.getSingletonImages().getIconWithColor(iconPath, MDColors.getSingleton().defaultTextForeground));
  }

  public MDAction mnemonicKey(final int keyCode) {
    setMnemonicKey(keyCode);
    return this;
  }

  public MDAction enabled(final boolean enabled) {
    setEnabled(enabled);
    return this;
  }

  public MDAction shortcut(final KeyStroke keystroke) {
    putValue(ACCELERATOR_KEY, keystroke);
    return this;
  }

  public MDAction shortcut(final boolean acceleratorKey, final boolean shiftKey, final boolean altKey, final int keyCode) {
    // Modifiers are OR-ed; all flags false gives a bare key with no modifiers.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, (acceleratorKey ? PelnoviaGUI.ACCELERATOR_MASK : 0) | (shiftKey ? java.awt.event.InputEvent.SHIFT_DOWN_MASK : 0) | (altKey ? java.awt.event.InputEvent.ALT_DOWN_MASK : 0)));
    return this;
  }

  /** Factory method for creating keyed actions */
  public static MDAction makeKeyedAction(PelnoviaGUI mdGUI, String actionName, String command, ActionListener callback) {
    return new MDAction(mdGUI, actionName, command, callback);
  }

  /** Factory method for creating non-keyed actions with keys for command strings */
  public static MDAction makeNonKeyedAction(PelnoviaGUI mdGUI, String label, String command, ActionListener callback) {
    MDAction act = new MDAction(mdGUI, label, command, callback);
    // The constructor already stored the key lookup; this overwrites NAME with the raw label and
    // clears usesKey so later preference updates leave it alone.
    act.setNonKeyLabel(label);
    return act;
  }

  /** Factory method for creating non-labeled actions with icons */
  public static MDAction makeIconAction(PelnoviaGUI mdGUI, Icon icon, ActionListener callback) {
    // The null name yields an empty label; the given icon replaces any icon found by name.
    MDAction act = new MDAction(mdGUI,null,callback);
    act.addIcon(icon);
    return act;
  }

  /** Set a non-keyed label */
  public void setNonKeyLabel(String labelString) {
    labelKey = labelString;
    usesKey = false;
    putValue(NAME, labelString);
  }

  public PelnoviaGUI getPelnoviaGUI() {
    return mdGUI;
  }



  /** Set a non-keyed label */
  public void setLabelString(String labelString) {
    // A null label with a GUI keeps the keyed label. Without a GUI, null shows "?". labelKey is
    // not changed here.
    usesKey = (mdGUI!=null && labelString==null);
    if (!usesKey) {
      putValue(NAME, (labelString==null ? "?" : labelString));
    }
  }
  public MDAction addIcon(Icon icon) {
    putValue(SMALL_ICON, icon);
    return this; // allow chaining
  }
  /** assign a target object for this Action */
  public void setTargetObject(Object target) { targetObject=target; }
  /** the target object associated with this Action */
  public Object getTargetObject() { return targetObject; }
  /** the command code for this Action */
  public String getCommand() { return cmd; }
  /** the name for this command */
  public String getName() { return String.valueOf(getValue(Action.NAME)); }

  /** need to use the keys if they have been initialized from them (called when Prefs are updated) */
  public void preferencesUpdated() {
    // Re-reads the label from its key. A tooltip is set only when a "<key>_tooltip" resource
    // exists; otherwise any earlier tooltip stays.
    if (usesKey && labelKey!=null) {
      super.putValue(Action.NAME, mdGUI.getStr(labelKey));
      String tooltipKey = labelKey+"_tooltip";
      if (mdGUI.getResources().containsKey(tooltipKey)) {
        super.putValue(Action.SHORT_DESCRIPTION,mdGUI.getStr(tooltipKey));
      }
    }
  }
  /**
   * Looks the key up in MDStrings, falling back to the key itself, and does not change usesKey.
   */
  public void setLabelKey(String newLabelKey) {
    String oldLabel = labelKey;
    labelKey = newLabelKey;
    super.putValue(Action.NAME, MDStrings.getSingleton().getString(labelKey,labelKey));
    super.firePropertyChange(Action.NAME, oldLabel, newLabelKey);
  }
  public void setMnemonicKey(int keyCode) { putValue(Action.MNEMONIC_KEY,keyCode); }

  /** Default Meta/Cmd+ (or Ctrl on Windows) */
  public void setShortcut(PelnoviaGUI mdGUI, int keyCode) {
    setShortcut(true,false,false,keyCode);
  }

  /** Shift + Meta/Cmd+ (or Ctrl on Windows) */
  public void setShiftShortcut(PelnoviaGUI mdGUI, int keyCode) {
    setShortcut(true,true,false,keyCode);
  }

  /** Shortcut specific key mask */
  public void setShortcut(boolean accel, boolean shift, boolean alt, int keyCode) {
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode,
        (accel ? PelnoviaGUI.ACCELERATOR_MASK : 0) |
        (shift ? java.awt.event.InputEvent.SHIFT_DOWN_MASK : 0) |
        (alt   ? java.awt.event.InputEvent.ALT_DOWN_MASK   : 0)
        ));
  }

  public void setAccelerator(javax.swing.KeyStroke ks){
    putValue(Action.ACCELERATOR_KEY,ks);
  }

  public void setShortDescription(String shortDesc) {
    putValue(Action.SHORT_DESCRIPTION,shortDesc);
  }

  public String getShortDescription() {
    return (String) getValue(Action.SHORT_DESCRIPTION);
  }

  /** @see javax.swing.KeyStroke for examples */
  public void setAccelerator(String keyString){
    setAccelerator(KeyStroke.getKeyStroke(keyString));
  }

  /**
   * Resolved against this class; returns null rather than failing when the resource is absent.
   */
  public ImageIcon getIcon(String path){
    URL url = getClass().getResource(path);
    return url!=null ? new ImageIcon(url) : null;
  }

  // ActionListener implementation...
  public void actionPerformed(ActionEvent evt) {
    // Without a callback the action does nothing.
    if(callback!=null){callback.actionPerformed(evt);}
  }

  /** determines if the specified ActionEvent matches this Action based on it's command. */
  public boolean matchesCommand(ActionEvent evt) {
    // Matches in order on the event source, then the command, then the displayed name; a name
    // match depends on the current label text.
    if(evt.getSource()==this) {
      return true;
    }
    else {
      String tmp = getCommand();
      if(tmp!=null && tmp.equals(evt.getActionCommand())) {
        return true;
      }
      tmp = getName();
      if(tmp!=null && tmp.equals(evt.getActionCommand())) {
        return true;
      }
    }
    return false;
  }

  /** handy for disabling buttons */
  public void setCallback(ActionListener callback) {
    this.callback = callback;
    // Enabled state follows the callback, so a null callback also disables bound buttons.
    this.setEnabled(callback!=null);
  }

  public static MDAction create(PelnoviaGUI mcon, String key, ActionListener callback) {
    return create(mcon, key, key, false, 0, callback);
  }

  public static MDAction create(PelnoviaGUI mcon, String key, String command, ActionListener callback) {
    return create(mcon, key, command, false, 0, callback);
  }

  public static MDAction create(PelnoviaGUI mcon, String key, boolean shiftShortcut, int keyCode, ActionListener callback) {
    return create(mcon, key, key, shiftShortcut, keyCode, callback);
  }

  public static MDAction create(PelnoviaGUI mcon, String key, String command, boolean shiftShortcut, int keyCode, ActionListener callback) {
    // A zero keyCode means no shortcut; any other value turns on the accelerator mask.
    return create(mcon, key, command, keyCode, (keyCode!=0), shiftShortcut, false, callback);
  }

  public static MDAction create(PelnoviaGUI mcon, String key, String command, int keyCode, boolean acceleratorMask, boolean shiftMask, boolean altMask, ActionListener callback) {
    MDAction action = new MDAction(mcon,key,command,callback);
    if (keyCode!=0) {
      action.setShortcut(acceleratorMask,shiftMask,altMask,keyCode);
    }
    return action;
  }
}
