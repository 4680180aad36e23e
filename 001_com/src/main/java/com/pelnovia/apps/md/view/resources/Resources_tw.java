/*
 * Supplies Resources with strings loaded from the tchinese.dict resource, passing its path to the
 * superclass constructor.
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.CurrencyType;

public class Resources_tw extends Resources {

  public Resources_tw() {
    super("/com/pelnovia/apps/md/view/resources/tchinese.dict");
  }
 
  public String convertNumberToText(long number, CurrencyType currency) {
    return "";
  }
  
}
