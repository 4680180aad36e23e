/*
 * Labels graph values as rates using the decimal character from the user's preferences, which is
 * read at construction and again on each preferencesUpdated call; the value type is ignored.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.graph.ValueLabeler;

public class RateGraphLabeler
  implements ValueLabeler
{

  private char dec;
  private PelnoviaGUI mdGUI;

  public RateGraphLabeler(PelnoviaGUI mdGUI)
  {
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  @Override public String getLabelForValue(double value, int type)
  {
    return StringUtils.formatRate(value, dec);
  }

  public void preferencesUpdated()
  {
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
  }

}
