/*
 * Renders the budgeted amount by reusing a JCurrencyField as the cell component. One field
 * instance serves every cell and is reloaded on each call with the row's currency, the preferred
 * decimal character and the budgeted amount.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class BudgetedAmountCellRenderer extends JCurrencyField implements TableCellRenderer {

    private char decimalChar;


    public BudgetedAmountCellRenderer() {
        decimalChar = UserPreferences.getInstance().getDecimalChar();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The value must be a BudgetStatus. The currency and separator are reset on every call
        // because consecutive rows may use different currencies.
        BudgetStatus status = (BudgetStatus) value;
        CurrencyType currency = status.getCurrencyType();
        setCurrencyType(currency);
        setDecimalCharacter(decimalChar);
        setValue(status.getBudgetedAmount());
        return this;
    }
}
