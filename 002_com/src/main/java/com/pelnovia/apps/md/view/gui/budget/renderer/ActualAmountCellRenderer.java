/*
 * Shows a budget row's actual amount as a right-aligned HTML label reading "actual of budgeted".
 * The actual figure is coloured green, yellow or red by how the category is tracking against its
 * budget. Cells whose budgeted amount is zero are left blank.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ActualAmountCellRenderer extends DefaultTableCellRenderer {

    private static final String HEADER = "<html>";
    private static final String FOOTER = "&nbsp;&nbsp;&nbsp;</html>";
    private static final String RED_FONT= "<b><font color='red'>";
    private static final String GREEN_FONT = "<font color='green'>";
    private static final String YELLOW_FONT = "<font color='yellow'>";
    private static final String FONT_END = "</font></b> ";

    /**
     * Read once in the constructor, so an existing renderer keeps the separator it started with
     * even if the preference changes later.
     */
    private char decimalChar;

    public ActualAmountCellRenderer() {
        decimalChar = UserPreferences.getInstance().getDecimalChar();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell value must be a BudgetStatus; any other type throws ClassCastException here.
        BudgetStatus status = (BudgetStatus)value;
        if(status.getBudgetedAmount() == 0) {
            // Passing an empty string to the superclass resets its colours and selection styling
            // while showing nothing.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        } else {
            renderActualAmount(status);
        }
        return this;
    }

    private void renderActualAmount(BudgetStatus status) {
        long actualValue = status.getActualAmount();
        CurrencyType currency = status.getCurrencyType();
        StringBuilder text = new StringBuilder(HEADER);
        // The health test comes first, then the OK test, and the first match wins; a status that
        // passes neither is shown in red. Both tests are given the category's account type.
        if(status.isHealthy(status.getCategory().getAccountType())) {
            text.append(GREEN_FONT);
        } else if(status.isOK(status.getCategory().getAccountType())) {
            text.append(YELLOW_FONT);
        } else {
            text.append(RED_FONT);
        }
        // Both amounts are formatted with the same currency and the preferred decimal separator.
        text.append(currency.format(actualValue, decimalChar));
        text.append(FONT_END);
        text.append(" of ");
        text.append(currency.format(status.getBudgetedAmount(), decimalChar));
        text.append(FOOTER);
        setText(text.toString());
    }
}
