/*
 * Holds two boolean user preferences as an observable bean. Each setter records the old value,
 * stores the new one and fires a property change event named by one of the public constants, so
 * registered listeners hear of each change. The show queries return the inverse of the stored
 * flags.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.prefs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Use this class to read and save user preferences.
 */
public final class ForesightUserPreferences {
  
  public static final String PROPERTYNAME_DONT_SHOW_GETTING_STARTED_DIALOG = "dontShowGettingStartedDialog";
  public static final String PROPERTYNAME_DONT_SHOW_PROMPT_TO_GENERATE_TRANSACTION_REMINDERS = "dontShowPromptToGenerateTransactionReminders";
  
  /**
   * Marked transient so serializers that honour the modifier leave the listener list out of the
   * stored preferences.
   */
  private final transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  /**
   * False by default, so a fresh instance shows both the getting-started dialog and the reminders
   * prompt.
   */
  private boolean dontShowGettingStartedDialog;
  private boolean dontShowPromptToGenerateTransactionReminders;
  
  public boolean getDontShowGettingStartedDialog() {
    return dontShowGettingStartedDialog;
  }
  
  public void setDontShowGettingStartedDialog(boolean dontShowGettingStartedDialog) {
    boolean oldValue = this.dontShowGettingStartedDialog;
    this.dontShowGettingStartedDialog = dontShowGettingStartedDialog;
    
    // PropertyChangeSupport fires nothing when the old and new values are equal, so setting the
    // same value again reaches no listener.
    propertyChangeSupport.firePropertyChange(
        PROPERTYNAME_DONT_SHOW_GETTING_STARTED_DIALOG, oldValue, this.dontShowGettingStartedDialog);
  }
  
  public void setDontShowPromptToGenerateTransactionReminders(boolean dontShowPromptToGenerateTransactionReminders) {
    boolean oldValue = this.dontShowPromptToGenerateTransactionReminders;
    this.dontShowPromptToGenerateTransactionReminders = dontShowPromptToGenerateTransactionReminders;
    
    propertyChangeSupport.firePropertyChange(
        PROPERTYNAME_DONT_SHOW_PROMPT_TO_GENERATE_TRANSACTION_REMINDERS,
        oldValue, this.dontShowPromptToGenerateTransactionReminders);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
  }
  
  /**
   * Registers a listener for only the named property, normally one of the PROPERTYNAME constants.
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
    propertyChangeSupport.addPropertyChangeListener(propertyName, propertyChangeListener);
  }
  
  public boolean showGettingStartedDialog() {
    return !dontShowGettingStartedDialog;
  }
  
  public boolean showPromptToGenerateTransactionReminders() {
    return !dontShowPromptToGenerateTransactionReminders;
  }
  
}
