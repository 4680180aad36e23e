package com.pelnovia.security;

/** Checks an entered passphrase against a product's secret key. */

public interface SecretKeyVerifier {

    /** Returns whether or not the entered passphrase is
     * the correct password. */
    boolean verifySecretKey(String inKey);

}
