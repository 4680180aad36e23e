/*
 * Pairs a non-null currency type with a non-null amount and formats the two together through
 * AmountFormatter.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.domain;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;

import java.util.Objects;

/**
 * An amount together with the currency type it is expressed in.
 */
public final class CurrencyAmount {

    private final CurrencyType currencyType;
    private final Double amount;

    public CurrencyAmount(CurrencyType currencyType, Double amount) {
        // Nulls are rejected here, so the getters and equals never see a null field.
        NullArgumentException.throwIfNull(currencyType, "currencyType");
        NullArgumentException.throwIfNull(amount, "amount");
        this.currencyType = currencyType;
        this.amount = amount;
    }

    public String toStringFormatted() {
        return AmountFormatter.getFormattedAmount(amount, currencyType);
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    public Double getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyAmount that = (CurrencyAmount) o;
        // Two amounts are equal when their currency types share a UUID and their Double values
        // match under Double.equals, so 0.0 and -0.0 differ while NaN equals NaN.
        return
                Objects.equals(this.currencyType.getUUID(), that.currencyType.getUUID())
                        &&
                        Objects.equals(this.amount, that.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(currencyType, amount);
    }
}
