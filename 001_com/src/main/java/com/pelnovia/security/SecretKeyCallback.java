package com.pelnovia.security;

/** Callback through which a product supplies its secret key passphrase. */

public interface SecretKeyCallback {

    void setVerifier(SecretKeyVerifier inVerifier);

    /**
     * Asks for the passphrase, with initialPrompt shown as the starting text.
     */
    String getPassphrase(String initialPrompt );

    /** Same as {@link #getPassphrase(String)} with an explicit title for the passphrase dialog. */
    String getPassphrase( String initialGuess, String windowTitle );
}
