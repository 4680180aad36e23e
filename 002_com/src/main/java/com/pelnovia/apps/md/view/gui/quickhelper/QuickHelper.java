package com.pelnovia.apps.md.view.gui.quickhelper;

import javax.swing.JComponent;

/**
 * A helper that reacts to text typed in the search field and provides a component to display.
 */
public interface QuickHelper {
  
  /**
   * @return true if the text was successfully processed
   */
  public boolean textWasUpdated(String text);

  public JComponent getHelperUI();
  
  public void goneAway();
}
