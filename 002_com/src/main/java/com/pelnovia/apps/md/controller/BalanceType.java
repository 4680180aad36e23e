/*
 * Lists the five ways a balance can be computed. Each constant pairs a resource key, used for
 * display text, with a config key. fromInt maps a stored ordinal back to its constant and falls
 * back to CURRENT_BALANCE.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.view.resources.DisplayableObject;

/**
 * Used to describe how the account or register balance should be calculated.
 */
public enum BalanceType implements DisplayableObject {
  CURRENT_BALANCE("rec_curr_bal", "current"),
  BALANCE("balance", "future"),
  CLEARED_BALANCE("cleared_balance", "cleared"),
  CONFIRMED_BALANCE("confirmed_balance", "confirmed"),
  UNCONFIRMED_TOTAL("unconfirmed_total", "unconfirmed");
  
  /**
   * The fallback returned by fromInt for any value that matches no ordinal.
   */
  public static final BalanceType DEFAULT = CURRENT_BALANCE;
  private final String _resourceKey;
  private final String _configKey;

  private BalanceType(final String resourceKey, final String configKey) {
    _resourceKey = resourceKey;
    _configKey = configKey;
  }
  
  @Override
  public String getResourceKey() {
    return _resourceKey;
  }

  public String getConfigKey() {
    return _configKey;
  }
  
  /**
   * Searches the constants by ordinal: 1 gives BALANCE, while -1 or 5 give DEFAULT. Reordering the
   * constants would change what stored integers map to.
   */
  public static BalanceType fromInt(final int value) {
    for (final BalanceType balanceType : values()) {
      if (balanceType.ordinal() == value) {
        return balanceType;
      }
    }
    return DEFAULT;
  }
}
