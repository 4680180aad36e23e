package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.awt.graph.ValueLabeler;

/**
 * Labeler for graphs where the Y axis is monetary values.
 */
public class CurrencyGraphLabeler
  implements ValueLabeler
{
  private CurrencyType currency;
  private PelnoviaGUI mdGUI;
  private char dec;

  public CurrencyGraphLabeler(PelnoviaGUI mdGUI, CurrencyType ct) {
    currency = ct;
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  /** Return a label for the value */
  public String getLabelForValue(double value, int type) {
    // Graph values are doubles but the currency formatter takes a whole long, so the value is
    // rounded; for example, 1234.6 becomes 1235.
    return currency.formatSemiFancy(Math.round(value), dec);
  }

  /** Reset the decimal character in case the preferences have changed */
  public void preferencesUpdated() {
    // Reads the decimal character again so labels follow a change in the preferences.
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
  }

}
