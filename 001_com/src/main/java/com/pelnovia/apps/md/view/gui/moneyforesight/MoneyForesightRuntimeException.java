/*
 * Unchecked exception for this module's failures, carrying a message and optionally the underlying
 * cause.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

public class MoneyForesightRuntimeException
    extends RuntimeException
{
    public MoneyForesightRuntimeException(final String message) {
        super(message);
    }

    public MoneyForesightRuntimeException(final String message, Throwable cause ) {
        super(message, cause );
    }
}
