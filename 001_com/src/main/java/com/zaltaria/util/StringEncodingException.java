package com.zaltaria.util;

/**
 * Thrown when text does not hold a well-formed {@link StreamObject} encoding (see {@link StreamTable}).
 */
public class StringEncodingException extends Exception {
  /**
   * Only the message is kept; no cause is chained.
   */
  public StringEncodingException(String message) {
    super(message);
  }
}
