package com.pelnovia.apps.md.controller.olb.ofx;

/**
 * Text helpers for writing OFX.
 */
public class OFXUtil {

  /**
   * Escapes the characters that have a meaning in OFX (SGML and XML) markup: '&amp;', '&lt;' and
   * '&gt;'.
   */
  public static String encodeString(String str) {
    if (str == null) {
      return null;
    }
    StringBuilder sb = null;
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      String rep = ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : null;
      // The builder is made only at the first character that needs escaping. A string with none is
      // returned as the same object, with no copy.
      if (rep != null && sb == null) {
        sb = new StringBuilder(str.length() + 16);
        sb.append(str, 0, i);
      }
      if (sb != null) {
        if (rep != null) {
          sb.append(rep);
        } else {
          sb.append(ch);
        }
      }
    }
    return sb == null ? str : sb.toString();
  }
}
