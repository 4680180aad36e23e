/*
 * Abstract currency matcher. A type of -1 accepts any currency type, and setType narrows the match
 * to type 0 or 1. Any other value is reported on the error stream and the earlier setting is kept.
 * format returns the currency's name, or "<null>" for a null currency.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.CurrencyType;

public abstract class CurrencySearch {
  private int currType = -1;

  public CurrencySearch() {  }
  
  public CurrencySearch(int currencyType) {
    this();
    setType(currencyType);
  }
 
  public void setType(int currencyType) {
    if (currencyType == 0 ||
        currencyType == 1) {
      currType = currencyType;
    } else {
      System.err.println("Unknown currency type: "+currencyType+" in "+getClass());
    }
  }
  
  public boolean matches(CurrencyType curr) {
    if (curr == null) return false;
    // do we have a match according to template
    if (currType != -1 && curr.getCurrencyType() != currType) {
      return false;
    }
    return true;
  }
  
  public String format(CurrencyType curr) {
    if (curr == null) return "<null>";
    return curr.getName();
  }
}
