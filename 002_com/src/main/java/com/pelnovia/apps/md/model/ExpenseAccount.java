/*
 * Defines an Account subclass that adds only a constructor.
 */
package com.pelnovia.apps.md.model;

import java.util.Hashtable;
import java.util.Vector;

public class ExpenseAccount extends Account {
  public ExpenseAccount(String name, int accountID, CurrencyType currency, Hashtable settings, Vector subAccounts, Account parentAccount) {
    // Forwards every argument to Account, adding the fixed values 6000 and 0L.
    super(name, accountID, 6000, currency, settings, subAccounts, parentAccount, 0L );
  }
}
