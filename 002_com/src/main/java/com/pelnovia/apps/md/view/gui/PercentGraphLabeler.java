/*
 * Formats graph values as short rates using the user's decimal character. That character is read
 * into dec at construction and refreshed only when preferencesUpdated is called.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;
import com.pelnovia.util.StringUtils;

public class PercentGraphLabeler implements ValueLabeler {
  
  /* VARIABLES - private */
  
  private char dec;
  private PelnoviaGUI mdGUI;
  
  /* CONSTRUCTOR */
  
  public PercentGraphLabeler(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  /* ValueLabeler methods */

  public String getLabelForValue(double value, int type) {
    return StringUtils.formatShortRate(value, dec);
  }
  
  /* OTHER METHODS */
  
  public void preferencesUpdated() {
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
  }
}
