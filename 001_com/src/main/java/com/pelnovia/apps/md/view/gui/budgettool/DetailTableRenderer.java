package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the budget detail table: plain text cells on alternating register backgrounds, and
 * in the budget bar column the bar of that row's budget item (actual against budgeted amount for
 * the chosen date range) as the controller calculates it.
 */
public class DetailTableRenderer extends DefaultTableCellRenderer {
  private final PelnoviaGUI mdGUI;
  private final BudgetDetailController controller;
  private final JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL);

  public DetailTableRenderer(PelnoviaGUI mdGUI, BudgetDetailController controller) {
    this.mdGUI = mdGUI;
    this.controller = controller;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    MDColors colors = mdGUI.getColors();
    if (!isSelected) {
      // Even rows take the first register colour and odd rows the second; selected rows keep the
      // selection colours that super set.
      setBackground(row % 2 == 0 ? colors.registerBG1 : colors.registerBG2);
      setForeground(colors.registerTextFG);
    }
    // The view column is mapped to the model first, so the bar follows its column when columns are
    // reordered; rows past the controller's bar count get plain text.
    if (table.getModel() instanceof BudgetDetailPanel.DetailTableModel
        && table.convertColumnIndexToModel(column)
            == ((BudgetDetailPanel.DetailTableModel) table.getModel()).getBudgetBarColumnIndex()
        && row < controller.getBarCount()) {
      BudgetItemBarView barView = controller.getBarItem(row);
      if (barView != null) {
        barView.configureBar(bar, mdGUI, false);
        // One bar is reused for every cell, so its background is matched to the row colour on each
        // call.
        bar.setBackground(getBackground());
        return bar;
      }
    }
    return this;
  }
}
