/*
 * Deprecated renderer that shows a budget status's budgeted amount in a currency field, using the
 * status's currency and the user's decimal character. One field instance is reconfigured and
 * returned for every cell.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

@Deprecated
public class BudgetedAmountCellRenderer extends JCurrencyField implements
		TableCellRenderer {

	/**
	 * Read once when the renderer is constructed, so later preference changes do not reach it.
	 */
	private char decimalChar = UserPreferences.getInstance().getDecimalChar();

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		BudgetStatus status = (BudgetStatus) value;
		CurrencyType currency = status.getCurrencyType();
		this.setCurrencyType(currency);
		this.setDecimalCharacter(decimalChar);
		this.setValue(status.getBudgetedAmount());
		return this;
	}
}
