/*
 * Argument checks that must reject whitespace-only text go through throwIfNullOrBlank, which
 * throws this exception naming the offending argument so callers can read it back with
 * getArgumentName.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.common;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;

/**
 * Thrown when a string argument that must hold text is null, empty or only whitespace.
 */
public final class BlankStringException extends MoneyForesightRuntimeException {

    public static void throwIfNullOrBlank(String argumentValue, String argumentName) {
        // trim() drops leading and trailing characters up to the space, so "   " or "\t" counts as
        // blank just like "" and null.
        if (argumentValue == null || argumentValue.trim().isEmpty()) {
            throw new BlankStringException(argumentName);
        }
    }

    private final String argumentName;

    public BlankStringException(String argumentName) {
        // For an argument named "title" the message reads "Argument [title] must not be null or
        // blank.".
        super("Argument [" + argumentName + "] must not be null or blank.");
        this.argumentName = argumentName;
    }

    public String getArgumentName() {
        return argumentName;
    }
}
