/*
 * Takes an id, a date and a currency amount, throwing through NullArgumentException if the id or
 * amount is null, and keeps only the string id, which getId returns.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

public class SavingsGoalMemento {
    private final String id;

    public SavingsGoalMemento(String id, int date, CurrencyAmount currencyAmount) {
        NullArgumentException.throwIfNull(id, "id");
        NullArgumentException.throwIfNull(date, "date");
        NullArgumentException.throwIfNull(currencyAmount, "currencyAmount");

        this.id = id;
    }

    public CurrencyAmount getCurrencyAmount() {
        return null;
    }

    public String getId() {
        return id;
    }
}
