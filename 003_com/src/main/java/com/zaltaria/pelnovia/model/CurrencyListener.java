package com.zaltaria.pelnovia.model;

/**
 * Implement this interface in your class to be informed of
 * when the CurrencyTable has changed.
 *
 */
public interface CurrencyListener
{
  /**
   * Receives the table that changed.
   */
  void currencyTableModified(CurrencyTable c);

}
