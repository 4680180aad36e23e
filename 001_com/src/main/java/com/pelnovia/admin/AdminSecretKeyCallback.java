/*
 * Supplies a key passphrase by trying, in order, the pelnovia_key_pass system property, the
 * PELNOVIA_KEY_PASS environment variable, and an interactive prompt. The verifier it is given is
 * ignored.
 */
package com.pelnovia.admin;

import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

class AdminSecretKeyCallback implements SecretKeyCallback {
    public void setVerifier(SecretKeyVerifier verifier) {
        // not used here
    }

    private void echoPassphrase(String desc, String passphrase) {
        // intentionally does nothing so passphrases are never printed
    }

    public String getPassphrase(String hint) {
        // With a null name the prompt says "this key" instead of naming one.
        return getPassphrase(null, hint);
    }

    public String getPassphrase(String name, String hint) {
        // A set, non-blank property wins, so the environment and the console are not consulted.
        String passphrase = System.getProperty("pelnovia_key_pass", null);
        echoPassphrase("pelnovia_key_pass property", passphrase);
        if (passphrase == null || passphrase.isBlank()) {
            passphrase = System.getenv("PELNOVIA_KEY_PASS");
            echoPassphrase("PELNOVIA_KEY_PASS environment variable", passphrase);
            // Only a null variable leads to the prompt; an empty value is returned as it is.
            if (passphrase == null) {
                String prompt = "Enter a passphrase to decrypt "+(name == null ? "this key" : name);
                if (hint != null)
                    prompt += " (hint: " + hint + ")";
                passphrase = KeyUtil.getStringFromPassphrase(KeyUtil.getPassphrase(prompt));
                echoPassphrase("prompted passphrase", passphrase);
          }
        }
        return passphrase;
    }
}
