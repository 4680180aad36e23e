/*
 * Enumerates error codes, of which only SAMPLE is declared.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.errors;

public enum ForesightErrorCode {
    SAMPLE,
}
