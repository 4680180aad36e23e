/*
 * Labels graph values as short rate strings, using a decimal character cached from the
 * preferences.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.graph.ValueLabeler;

/** A labeler for percentages */
public class PercentGraphLabeler implements ValueLabeler {
  private char dec;
  private PelnoviaGUI mdGUI;
  
  public PercentGraphLabeler(PelnoviaGUI mdGUI) {
  	this.mdGUI = mdGUI;
  	preferencesUpdated();
  }
  
  @Override
  public String getLabelForValue (double value,int column) {
  	return StringUtils.formatShortRate(value, dec);
  }
  
  /**
   * Call after the preferences change, or labels keep the old decimal character.
   */
  public void preferencesUpdated() {
  	dec = mdGUI.getMain().getPreferences().getDecimalChar();
  }
}
