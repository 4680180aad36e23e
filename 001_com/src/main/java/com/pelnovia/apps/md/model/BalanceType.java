package com.pelnovia.apps.md.model;

/**
 * The balance types available for accounts, each with a resource key for its
 * display text and a configuration key.
 */
public enum BalanceType implements DisplayableObject {
    CURRENT_BALANCE("rec_curr_bal", "current"), BALANCE("balance", "future"), CLEARED_BALANCE(
            "cleared_balance", "cleared"), CONFIRMED_BALANCE("confirmed_balance", "confirmed"), UNCONFIRMED_TOTAL(
            "unconfirmed_total", "unconfirmed");

    public static final BalanceType DEFAULT = CURRENT_BALANCE;

    private final String _resourceKey;

    private final String _configKey;

    private BalanceType(String resourceKey, String configKey) {
        this._resourceKey = resourceKey;
        this._configKey = configKey;
    }

    /**
     * Returns the resource key used to look up the display text for this
     * balance type.
     */
    public String getResourceKey() {
        return _resourceKey;
    }

    public String getConfigKey() {
        return _configKey;
    }

    public static BalanceType fromInt(int value) {
        for (BalanceType type : values()) {
            // Matched by declaration position, so reordering the constants changes what a stored
            // number means; any unknown value gives the default.
            if (type.ordinal() == value)
                return type;
        }
        return DEFAULT;
    }
}
