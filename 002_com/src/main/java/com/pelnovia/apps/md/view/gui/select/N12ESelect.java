package com.pelnovia.apps.md.view.gui.select;

/**
 * Holds non-localized strings such as event names, separators and format patterns that are never
 * translated.
 */
public final class N12ESelect {
  
  /** Accounts property changed event */
  public static final String ACCOUNTS_CHANGE = "acctSelectComboList";


  /**
   * ACCOUNT_NOT_FOUND ends with a space so the ID can be appended directly.
   */
  static final String EMPTY = "";
  static final String ACCOUNT_NOT_FOUND = "Could not locate account building display filter. ID: ";
  
  // Some common property tag values
  static final String SELECTION_CHANGE = "selectionChange";
  static final String FILTER_CHANGE = "filterChange";
  /**
   * Listeners match these property names exactly, so renaming a value breaks any code that filters
   * on it.
   */
  static final String SELECTION_MODE_CHANGE     = "selModeChange";
  
  // For menu labels
  static final String MENU_LABEL_FMT      = "<html>{0} <font size='-3'>\u25bc</font></html>";
  static final String MENU_LABEL_TEXT_FMT = "{0} \u25bc";
  
  final static String INDENT = "    ";
  final static String COLON = ":";
  final static String SPACE = " ";
  
  private N12ESelect() {
    // We prevent creation of this class by making the constructor private;
  }

}
