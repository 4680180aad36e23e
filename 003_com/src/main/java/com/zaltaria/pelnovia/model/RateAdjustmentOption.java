package com.zaltaria.pelnovia.model;

public enum RateAdjustmentOption {
    
    /* no exchange rate adjustments required for this txn */
    ADJUST_NONE("none"),

    /* secondary currency value is used to adjust for price difference */
    ADJUST_OTHER_AMOUNT("other"),

    /* original value in local currency is used to adjust for price difference */
    ADJUST_LOCAL_AMOUNT("local");

    /* string used to identify this option */
    final String idString;

    /* the default rate adjustment is to use the other amount */
    public static final RateAdjustmentOption DEFAULT_OPTION = ADJUST_OTHER_AMOUNT;

    RateAdjustmentOption(String idString) {
        this.idString = idString;
    }

    /**
     * The id strings may be stored, and fromIDString matches them exactly, so they must stay
     * stable.
     */
    public String getIDString() {
        return idString;
    }

    public static RateAdjustmentOption fromIDString(String idString) {
        // Both a null id and an unknown id fall back to DEFAULT_OPTION and do not raise an error.
        if (idString == null) {
            // assume the default, if no id is given
            return DEFAULT_OPTION;
        }
        if (idString.equals(ADJUST_NONE.idString)) {
            return ADJUST_NONE;
        } else if (idString.equals(ADJUST_OTHER_AMOUNT.idString)) {
            return ADJUST_OTHER_AMOUNT;
        } else if (idString.equals(ADJUST_LOCAL_AMOUNT.idString)) {
            return ADJUST_LOCAL_AMOUNT;
        } else {
            return DEFAULT_OPTION;
        }
    }
    
}
