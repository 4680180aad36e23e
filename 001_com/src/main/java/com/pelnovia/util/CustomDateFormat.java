package com.pelnovia.util;

/**
 *	Same as {@link com.zaltaria.util.CustomDateFormat}
 *
 * @see com.zaltaria.util.CustomDateFormat
 */
@Deprecated
public class CustomDateFormat extends com.zaltaria.util.CustomDateFormat {
  /**
   * Keeps the old class name working; the pattern goes straight to the parent.
   */
  public CustomDateFormat(String pattern) {
    super(pattern);
  }
}
