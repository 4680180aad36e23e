package com.pelnovia.apps.md.view.gui;

/**
 * An object that can listen for window added and removed events.
 */
public interface MDWindowListener {

 /**
  * Called when a secondary window is added.
  */
 public void windowAdded(SecondaryWindow window);

 public void windowRemoved(SecondaryWindow window);

}
