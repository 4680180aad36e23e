/*
 * The exception carries the argument's name and its rejected value, which are readable separately
 * and also appended to the message; throwIfNullOrBlank is a ready-made check for text arguments.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.lang;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;

/**
 * Thrown when an argument has a value that the method cannot accept.
 */
public final class InvalidArgumentException extends MoneyForesightRuntimeException {

    public static void throwIfNullOrBlank(String argumentValue, String argumentName) {
        if (argumentValue == null || argumentValue.trim().isEmpty()) {
            // throwIfNullOrBlank(" ", "name") gives the message "Argument must not be null or
            // blank [name= ]"; a null value shows as "name=null".
            throw new InvalidArgumentException("Argument must not be null or blank", argumentName, argumentValue);
        }
    }

    private final String argumentName;
    /**
     * Marked transient so Java serialization of the exception skips the value, which may not be
     * serializable; after deserialization getArgumentValue returns null.
     */
    private final transient Object argumentValue;

    public InvalidArgumentException(String message, String argumentName, Object argumentValue) {
        super(message + " [" + argumentName + "=" + argumentValue + "]");
        this.argumentName = argumentName;
        this.argumentValue = argumentValue;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public Object getArgumentValue() {
        return argumentValue;
    }
}
