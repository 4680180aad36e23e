package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

/**
 * Represents the perspective from which a tree is organized. For example, whether the tree is
 * categorized by income categories, or expense categories.
 */
public enum CategoryCentric {

    /** Income perspective. */
    INCOME,

    /** Expense perspective. */
    EXPENSE;

}
