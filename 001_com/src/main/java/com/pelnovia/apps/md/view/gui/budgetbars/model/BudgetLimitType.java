package com.pelnovia.apps.md.view.gui.budgetbars.model;

import java.awt.Color;

/**
 * Enumerated type that represents the percentage limits for the three different
 * colored progress bar segments.  Used to create user settings for the budget
 * limits and set up the default values that come from the specification.
 */
public enum BudgetLimitType {

    /**
     * 45 percent for underbudget limit, dark green.
     */
    UNDER(450, new Color(0, 51, 0)),

    /**
     * 90 percent for warning limit, yellow.
     */
    WARNING(900, new Color(204, 204, 0)),

    /**
     * 105 percent over budget value (5% above the budget) maroon.
     */
    OVER(1050, new Color(81, 0, 0));

    /**
     * The limit is stored in thousandths of the budget. For example, 1050 means 105.0%.
     */
    private final int _defaultLimit;
    private final Color _defaultColor;

    BudgetLimitType(final int limitInThousandths, final Color defaultColor) {
        _defaultLimit = limitInThousandths;
        _defaultColor = defaultColor;
    }

    /**
     * @return the default value for the limit.
     */
    public int getDefaultLimit() {
        return _defaultLimit;
    }

    /**
     * @return the default color to be used for this limit value.
     */
    public Color getDefaultColor() {
        // Returns a fresh Color so callers never share the constant's instance.
        return new Color(_defaultColor.getRGB());
    }
}
