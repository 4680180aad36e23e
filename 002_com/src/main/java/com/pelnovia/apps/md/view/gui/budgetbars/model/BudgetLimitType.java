/*
 * Lists the three limit kinds with the default threshold in thousandths and the default color that
 * BudgetLimit falls back to.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import java.awt.Color;

public enum BudgetLimitType {
    UNDER(450, new Color(0, 51, 0)),
    WARNING(900, new Color(204, 204, 0)),
    OVER(1050, new Color(81, 0, 0));

    private final int _defaultLimit;
    private final Color _defaultColor;

    BudgetLimitType(final int limitInThousandths, final Color defaultColor) {
        _defaultLimit = limitInThousandths;
        _defaultColor = defaultColor;
    }

    public int getDefaultLimit() {
        return _defaultLimit;
    }

    public Color getDefaultColor() {
        // Each call returns a new Color with the same RGB value.
        return new Color(_defaultColor.getRGB());
    }
}
