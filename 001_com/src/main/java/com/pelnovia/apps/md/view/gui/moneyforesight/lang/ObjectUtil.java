package com.pelnovia.apps.md.view.gui.moneyforesight.lang;

public final class ObjectUtil {

    private ObjectUtil() {}

    /**
     * Compares two strings ignoring case; null sorts before any string and two nulls are equal.
     */
    public static int nullSafeCompareIgnoreCase(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        // Case is ignored, so "abc" and "ABC" compare as 0.
        return a.compareToIgnoreCase(b);
    }
}
