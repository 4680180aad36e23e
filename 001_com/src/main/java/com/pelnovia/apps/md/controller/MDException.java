package com.pelnovia.apps.md.controller;

import java.util.ResourceBundle;

/**
 * An application error with a numeric code or a string resource key.
 * Codes: 1001 = invalid or missing extension signature, 1004 = wrong passphrase.
 */
public class MDException extends Exception {
  public static final int UNKNOWN = 0;
  public static final int BAD_SIGNATURE = 1001;
  public static final int BAD_PASSWORD = 1004;

  private final int code;
  private final String resourceKey;

  public MDException(int code) {
    this(code, (String) null);
  }

  public MDException(int code, String detail) {
    // Without detail the message is the code, e.g. "error 1004".
    super(detail != null ? detail : "error " + code);
    this.code = code;
    // Codes other than 1001 and 1004 get no resource key, so getDescription() falls back to the
    // message.
    this.resourceKey = keyForCode(code);
  }

  public MDException(int code, Throwable cause) {
    // A null cause gives the message "null".
    super(String.valueOf(cause), cause);
    this.code = code;
    this.resourceKey = keyForCode(code);
  }

  /** An error described by the string resource with the given key. */
  public MDException(String resourceKey) {
    super(resourceKey);
    this.code = UNKNOWN;
    this.resourceKey = resourceKey;
  }

  public int getCode() {
    return code;
  }

  private static String keyForCode(int code) {
    switch (code) {
      case BAD_SIGNATURE: return "err_bad_mod_sig";
      case BAD_PASSWORD: return "bad_password";
      default: return null;
    }
  }

  /** The text for this error in the given strings, or the message when there is none. */
  public String getDescription(ResourceBundle resources) {
    if (resourceKey != null && resources != null) {
      try {
        // ResourceBundle.getString throws MissingResourceException for an unknown key. That is
        // caught below.
        return resources.getString(resourceKey);
      } catch (Exception e) {
        // no such string: fall through to the message
      }
    }
    return getMessage();
  }
}
