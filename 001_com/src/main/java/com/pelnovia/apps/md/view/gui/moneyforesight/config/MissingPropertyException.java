package com.pelnovia.apps.md.view.gui.moneyforesight.config;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;

public final class MissingPropertyException extends MoneyForesightRuntimeException {

    /**
     * @param propertyName Name of the property which was expected to exist but wasn't (or which was blank).
     * @param propertyValue If null or blank then this is taken to mean the property is missing and an exception will be thrown.
     */
    public static void throwIfNullOrBlank(String propertyName, String propertyValue) {
        // Whitespace-only values count as missing, so "  " throws just like null or "".
        if (propertyValue == null || propertyValue.trim().isEmpty()) {
            throw new MissingPropertyException(propertyName);
        }
    }

    private final String propertyName;

    /**
     * Private, so instances are only created through throwIfNullOrBlank.
     */
    private MissingPropertyException(String propertyName) {
        super("Config is missing a mandatory property named [" + propertyName + "].");
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
