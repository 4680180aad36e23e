/*
 * Null-tolerant string helpers: isNullOrBlank treats null, empty and whitespace-only text alike,
 * hasText is its negation, and trim returns null for null.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.util;

public class StringUtil {

    public static boolean isNullOrBlank(String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        return false;
    }
    
    public static boolean hasText(String value) {
        return !isNullOrBlank(value);
    }
    
    public static String trim(String value) {
        if (value == null) {
            return null;
        }
        else {
            return value.trim();
        }
    }

}
