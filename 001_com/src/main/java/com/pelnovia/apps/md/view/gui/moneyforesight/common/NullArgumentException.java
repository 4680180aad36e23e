/*
 * Callers guard required arguments with throwIfNull, which throws this exception carrying the
 * argument's name; getArgumentName returns that name for handlers.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.common;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;

/**
 * Thrown when an argument that must be given is null.
 */
public final class NullArgumentException extends MoneyForesightRuntimeException {

    public static void throwIfNull(Object argumentValue, String argumentName) {
        // Only null is rejected here; empty or blank strings pass, unlike BlankStringException.
        if (argumentValue == null) {
            throw new NullArgumentException(argumentName);
        }
    }

    private final String argumentName;

    public NullArgumentException(String argumentName) {
        // For "account" the message reads "Argument [account] must not be null.".
        super("Argument [" + argumentName + "] must not be null.");
        this.argumentName = argumentName;
    }

    public String getArgumentName() {
        return argumentName;
    }
}
