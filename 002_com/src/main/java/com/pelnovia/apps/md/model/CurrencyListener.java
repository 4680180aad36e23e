package com.pelnovia.apps.md.model;

/**
 * A listener for changes to currencies in the currency table.
 */
public interface CurrencyListener
{
    /**
     * Invoked when the currency table is modified.
     */
    void currencyTableModified(CurrencyTable table);
}
