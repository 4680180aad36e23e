package com.pelnovia.apps.md.view.gui.moneyforesight.crypto;

/**
 * Generic encryption or decryption exception.
 */
public final class CryptoException extends Exception {

    /**
     * Wraps any cause so callers handle a single checked crypto failure type.
     */
    public CryptoException(Exception ex) {
        super(ex);
    }

}
