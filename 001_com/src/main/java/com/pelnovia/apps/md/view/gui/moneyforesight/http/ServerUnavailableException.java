/*
 * An error that always carries the message "Server unavailable", used when a server cannot be
 * reached.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.http;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;

public class ServerUnavailableException extends MoneyForesightRuntimeException {
    public ServerUnavailableException() {
        super("Server unavailable");
    }
}
