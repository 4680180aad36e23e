/*
 * Declares an empty utility class with no members.
 */
package com.pelnovia.apps.md.view.gui.budget;

public class BudgetUtils {
}
