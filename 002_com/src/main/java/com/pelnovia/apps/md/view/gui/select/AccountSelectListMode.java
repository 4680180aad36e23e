/*
 * Modes that the list controller switches on when loading rows and updating the filter.
 */
package com.pelnovia.apps.md.view.gui.select;

public enum AccountSelectListMode {

    MODE_ACCOUNT, MODE_TYPE, MODE_ALL_ACCOUNTS

}
