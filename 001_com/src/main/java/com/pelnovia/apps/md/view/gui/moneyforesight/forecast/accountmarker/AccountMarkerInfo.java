/*
 * Holds one marker for an account: a label, an amount and the UUID of the account it belongs to.
 * Markers compare by amount alone, so sorting a list of them puts the smallest amount first and
 * ignores the label.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

public class AccountMarkerInfo implements Comparable<AccountMarkerInfo> {
    private String accountUUID;
    private String name;
    private double amount;

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public int compareTo(AccountMarkerInfo other) {
        // Double.compare ranks NaN above every amount and -0.0 below 0.0.
        return Double.compare(this.amount, other.amount);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }
}
