/*
 * Renders the category column with striped or selection colours from the GUI's colour scheme.
 * Income and expense accounts get a tinted glyph beside their indented name, and other account
 * types get no icon. Values that are not accounts fall back to their string form.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *
 * Renderer for categories table
 */
public class BudgetCategoryCellRenderer extends DefaultTableCellRenderer {
	private PelnoviaGUI mdGUI;

	public BudgetCategoryCellRenderer(final PelnoviaGUI mdGUI)
	{
		this.mdGUI = mdGUI;
	}

	/**
	 * @return a Component for acct
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 *      java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		final MDColors colors = mdGUI.getColors();

		setForeground( isSelected ? colors.registerSelectedFG : colors.defaultTextForeground );
		// Unselected rows alternate: even rows use registerBG1, odd rows registerBG2.
		setBackground( isSelected ? colors.registerSelectedBG : ( row % 2 == 0 ) ? colors.registerBG1 : colors.registerBG2 );

		String text=null;
		if(value instanceof Account) {
			final Account acct = (Account) value;
			switch( acct.getAccountType() ) {
				case INCOME:
					setIcon( mdGUI.getImages().getIconWithColor( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_income.png",
							mdGUI.getColors().incomeIconTint ) );
					break;

				case EXPENSE:
					setIcon( mdGUI.getImages().getIconWithColor( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_expense.png",
							mdGUI.getColors().expenseIconTint ) );
					break;

				default:

					// The icon must be cleared here because one renderer component paints every
					// cell, so an earlier income or expense glyph would otherwise remain.
					setIcon( null );
					break;
			}
			text = acct.getIndentedName();
		}else {
			setIcon( null );
			// String.valueOf turns a null value into the text "null".
			text = String.valueOf(value);
		}
		setText(text);

		return this;
	}
}
