package com.pelnovia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class of models that tell registered listeners when one of their properties changes;
 * subclasses fire the changes through _eventNotify.
 */
public class BasePropertyChangeReporter {
  protected final PropertyChangeSupport _eventNotify = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    _eventNotify.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    _eventNotify.removePropertyChangeListener(listener);
  }

  /** Tells every listener that the whole model changed ("UpdateAll"), so that views redraw all of it. */
  public void notifyAllListeners() {
    // Both values are null on purpose: PropertyChangeSupport drops an event only when old and new
    // are equal and non-null, so this one always fires.
    _eventNotify.firePropertyChange("UpdateAll", null, null);
  }
}
