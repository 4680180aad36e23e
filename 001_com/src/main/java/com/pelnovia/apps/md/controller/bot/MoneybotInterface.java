package com.pelnovia.apps.md.controller.bot;

import com.zaltaria.pelnovia.model.Account;

import java.util.List;

/**
 * What a Python script reaches through the "moneybot" variable: the web bot, values stored for
 * it (asked from the user when missing) and the accounts of the open book.
 */
public interface MoneybotInterface {
  /** The web browser session for the script, or null if there is none. */
  RobotWebSession getWebBot();

  void closeWebBot();

  /**
   * The stored value of the field for the object (an id, a syncable item or a dict with an "id");
   * when none is stored and a label is given, the user is asked. Returns dflt when there is no value.
   */
  String getField(Object object, String fieldID, String fieldLabel, String fieldDescription, String dflt, boolean secure);

  /**
   * secure has the same meaning as in getField.
   */
  void setField(Object object, String fieldID, String fieldValue, boolean secure);

  /** The accounts of the given type (its sync id, e.g. "b" for bank). */
  List<Account> accountsWithType(String accountTypeStr);

  Account getAccountForID(String accountID);
}
