/*
 * Renders a BudgetStatus cell as right-aligned HTML text reading "actual of budgeted". The actual
 * amount is coloured green, yellow or red by the status's health checks for the category's account
 * type. Cells with a zero budget show empty text.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for the "actual" columns of the cat budget screen
 * 
 * @deprecated
 */
@Deprecated
public class ActualAmountCellRenderer extends DefaultTableCellRenderer {
	
	/* Constants */
	static private final String HEADER     = "<html>";
	static private final String FOOTER     = "&nbsp;&nbsp;&nbsp;</html>";
	static private final String RED_FONT =   "<b><font color='red'>";
	static private final String GREEN_FONT = "<font color='green'>";
	static private final String YELLOW_FONT = "<font color='yellow'>";
	static private final String FONT_END =   "</font></b> ";
	
	/**
	 * Read once from preferences at construction; later preference changes do not reach an
	 * existing renderer.
	 */
	private char decimalChar;
	/**
	 * Construct the renderer
	 */
	public ActualAmountCellRenderer() {
		this.decimalChar = UserPreferences.getInstance().getDecimalChar();
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, 
			final boolean hasFocus, final int row, final int column) 
	{
		final BudgetStatus budgetStatus = (BudgetStatus)value;
		final long budgetedAmt = budgetStatus.getBudgetedAmount();
		// Only this zero-budget branch passes isSelected and hasFocus to the superclass; the other
		// branch only sets the text.
		if(budgetedAmt == 0) {
			super.getTableCellRendererComponent(table, "",
					isSelected, hasFocus, row, column);
		} else {
			renderActualAmount(budgetStatus);
		}
		
		return this;
	}	
	
	
	
	private void renderActualAmount(final BudgetStatus budgetStatus) {
		final long actualValue = budgetStatus.getActualAmount();
		final CurrencyType currency = budgetStatus.getCurrencyType();
		
		// make text and display it
	    StringBuilder text = new StringBuilder(HEADER);
	
	    // Healthy is checked before OK, so a status passing both is green, and one passing neither
	    // is red.
	    if (budgetStatus.isHealthy(budgetStatus.getCategory().getAccountType())) {
	    	text.append(GREEN_FONT);
	    } else if (budgetStatus.isOK(budgetStatus.getCategory().getAccountType())) {
	    	text.append(YELLOW_FONT);
	    } else {
	    	text.append(RED_FONT);	    
	    }
		// Both amounts are formatted with the status's currency and the stored decimal character,
		// giving HEADER, colour tag, actual, FONT_END, " of ", budgeted, then FOOTER's trailing
		// spaces.
		text.append(currency.format(actualValue, decimalChar));
	    text.append(FONT_END);
		text.append(" of ");
		text.append(currency.format(budgetStatus.getBudgetedAmount(), decimalChar));
		text.append(FOOTER);
	    this.setText(text.toString());
	}

}
