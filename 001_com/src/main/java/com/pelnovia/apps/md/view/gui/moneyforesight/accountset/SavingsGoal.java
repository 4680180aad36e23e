/*
 * Represents one savings goal as a fixed id plus a date and a currency amount that can be changed
 * later; the id and amount must be non-null at construction. Equality and hashing use only the
 * date and amount, so goals with different ids but the same values are equal. compareTo orders
 * goals by date alone, earliest first.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.util.Objects;
import java.util.UUID;

public class SavingsGoal implements Comparable<SavingsGoal> {
    private final UUID id;
    private int date;
    private CurrencyAmount currencyAmount;

    public SavingsGoal(UUID id, int date, CurrencyAmount currencyAmount) {
        NullArgumentException.throwIfNull(id, "id");
        NullArgumentException.throwIfNull(currencyAmount, "currencyAmount");

        this.id = id;
        this.date = date;
        this.currencyAmount = currencyAmount;
    }

    public int getDate() {
        return date;
    }

    public CurrencyAmount getCurrencyAmount() {
        return currencyAmount;
    }

    public UUID getId() {
        return id;
    }

    public String getFormattedAmount() {
        return currencyAmount.toString();
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setCurrencyAmount(CurrencyAmount currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SavingsGoal that = (SavingsGoal) o;

        return Objects.equals(date, that.date) &&
               Objects.equals(currencyAmount, that.currencyAmount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, currencyAmount);
    }

    @Override
    public int compareTo(SavingsGoal other) {
        // Example: a goal dated 5 compared with one dated 3 gives 2, so it sorts after; equal
        // dates give 0 even when the amounts differ.
        return date - other.date;
    }
}
