/*
 * Shared sidebar strings: separators, String.format patterns and package-private property event
 * names.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

public class N12ESideBar {

  public static final String EMPTY = "";
  public static final String COLON = ":";
  public static final String QUERY = "?";
  public static final String INDENT = "     ";
  /**
   * Both suffixes begin with a space; ACCOUNT_SUFFIX_FMT takes two arguments, so "a" and "b" give
   * " - a: b".
   */
  public static final String MEMORIZED_SUFFIX_FMT = " (%s)";
  public static final String ACCOUNT_SUFFIX_FMT = " - %s: %s"; 

  
  //property events
  static final String TREE_MODEL = "treeModelChanged";
  static final String ACCOUNT_SELECT = "accountSelected";
  static final String HOME_SELECT = "rootSelected";
  static final String TREE_UPDATED = "updateTreeView";
  static final String TREE_NODE_SELECTED = "nodeSelected";

}
