/*
 * Renders the category column of the budget table. Unselected rows alternate between two register
 * colours, and selected rows use the selection colours. An Account value is shown by its indented
 * name with a tinted income or expense glyph. Any other value is shown through String.valueOf, so
 * a null shows as the text "null".
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BudgetCategoryCellRenderer extends DefaultTableCellRenderer {

    private PelnoviaGUI mdGUI;

    public BudgetCategoryCellRenderer(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Colours are fetched from the GUI on every call, so a colour change applies at the next
        // repaint.
        MDColors colors = mdGUI.getColors();
        setForeground(isSelected ? colors.registerSelectedFG : Color.BLACK);
        // Even rows use register1 and odd rows register2; selection overrides both.
        setBackground(isSelected ? colors.registerSelectedBG
                                 : ((row % 2 == 0) ? colors.register1 : colors.register2));

        String text = null;

        if(value instanceof Account) {
            Account acct = (Account)value;
            switch (acct.getAccountType()) {
                case INCOME:
                    setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_income.png", mdGUI.getColors().incomeIconTint));
                    break;
                case EXPENSE:
                    setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_expense.png", mdGUI.getColors().expenseIconTint));
                    break;
                // The icon must be cleared here because this one component is reused for every
                // row, and it would otherwise keep the glyph from an earlier income or expense
                // row.
                default:
                    setIcon(null);
                    break;
            }
            text = acct.getIndentedName();
        }
        else {
            // Non-account values also clear the icon, for the same reuse reason.
            setIcon(null);
            text = String.valueOf(value);
        }
        setText(text);

        return this;
    }
}
