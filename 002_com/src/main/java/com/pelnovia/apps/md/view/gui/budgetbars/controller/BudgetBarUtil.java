package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Point;

/**
 * Utility classes that do not have a good home elsewhere.
 *
 */
public final class BudgetBarUtil {

  /**
   * Provides a fully qualified account name (complete with colon separators) for
   * use with categories drop-down.
   *
   * @param account return a fully qualified account name suitable for use as display text in a drop-down containing category account names
   */
  public static String getAccountDisplayText(final Account account) {
    return account.getFullAccountName();
  }

  /*==================================================================
   * Public and private routines to generate points and size from Strings and visa-versa.
   *================================================================*/

  public static Point pointFromSettingsString(final String str) {
    if (str == null)
      {return null;}
    // Settings strings use the form "XxY", e.g. "120x45" gives Point(120, 45); anything without
    // exactly two parts gives null, while non-numeric parts throw NumberFormatException.
    final String values[] = str.split("x");

    if (values.length == 2) {
      return new Point(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
    }
    return null;
  }

  /**
   * Writes the form read back by pointFromSettingsString, e.g. Point(120, 45) becomes "120x45".
   */
  public static String settingsStringFromPoint(final Point point) {
    final StringBuffer result = new StringBuffer(Integer.toString(point.x));

    result.append("x");
    result.append(Integer.toString(point.y));
    return result.toString();
  }

  /*==================================================================================
   * Account Type names
   *================================================================================*/

  /**
   * Given an AccountType, return a pretty name for user display.
   *
   * @param resources  The IResources provider to that we can access localized resources
   * @param type       The AccountType we want the name for
   * @return the corresponding type name
   */
  public static String getAccountTypeName(final MDResourceProvider resources, final Account.AccountType type) {
    // Leverage existing Resources since they are already in place
    return resources.getResources().getShortAccountType(type);
  }

  /* No instances of this class.. */
  private BudgetBarUtil() {}
}
