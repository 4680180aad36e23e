/*
 * A final, package-private holder of string constants for the select package; the private
 * constructor keeps it from being instantiated.
 */
package com.pelnovia.apps.md.view.gui.select;

final class L10NSelect {

  /**
   * Has the same value as SELECT below, so either constant yields the same string.
   */
  public static final String FIND_CATEGORIES_SELECT_TEXT	= "select";
  public static final String FIND_CATEGORIES_SELECT_MNC		= "findCategoriesSelect.mnemonic";
  public static final String ACCOUNTSELECT_TITLE			= "sel_categories";

  static final String ACCOUNT_NAME = "account_name";
  static final String TYPE = "type";
  static final String EXCEPT_TYPE = "except_type";
  static final String SELECT = "select";
  static final String ALL = "accountfilter.all";
  static final String NONE = "none";
  static final String SHOW = "show";
  
  private L10NSelect() {
    // We prevent creation of this class by making the constructor private;
  }

}
