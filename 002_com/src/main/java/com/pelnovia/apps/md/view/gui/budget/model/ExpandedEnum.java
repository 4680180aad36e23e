/*
 * Pairs each expansion choice with a boolean, EXPAND giving true and DO_NOT_EXPAND false, via
 * toBoolean.
 */
package com.pelnovia.apps.md.view.gui.budget.model;

public enum ExpandedEnum {
    EXPAND(true),
    DO_NOT_EXPAND(false);
    
    private boolean bool;
    
    private ExpandedEnum(boolean bool) {
        this.bool = bool;
    }
    
    public boolean toBoolean() {
        return bool;
    }
}
