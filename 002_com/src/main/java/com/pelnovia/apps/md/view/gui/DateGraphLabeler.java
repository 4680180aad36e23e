/*
 * Turns graph axis values into labels using the preferences' short date formatter, which
 * preferencesUpdated reloads.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.awt.graph.ValueLabeler;

import java.util.Date;

public class DateGraphLabeler implements ValueLabeler {

  private CustomDateFormat dateFormat = null;
  private PelnoviaGUI mdGUI;

  public DateGraphLabeler(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  // values in the date-int range are formatted as date ints, others as millisecond timestamps
  public String getLabelForValue(double value, int tickSpacing) {
    // Values from 19000101 through 30001231 are rounded and formatted as date ints; any other
    // value is rounded to milliseconds for a Date.
    if ( (value < 19000101) || (value > 30001231) ) {
      return dateFormat.format(new Date(Math.round(value)));
    } else {
      return dateFormat.format((int)Math.round(value));
    }
  }


  public void preferencesUpdated() {
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
  }

}
