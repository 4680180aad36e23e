package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the budget table's direction column: the "from" (income) or "to" (expense) word that
 * the table model gives, centred and in the secondary text colour when a GUI is given.
 */
public class DirectionCellRenderer extends DefaultTableCellRenderer {
  private final PelnoviaGUI mdGUI;

  /**
   * With no GUI the foreground stays as the default renderer sets it.
   */
  public DirectionCellRenderer() {
    this(null);
  }

  public DirectionCellRenderer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    // Focus is passed as false, so these cells never draw the focus border.
    super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    if (!isSelected && mdGUI != null) {
      setForeground(mdGUI.getColors().secondaryTextFG);
    }
    return this;
  }
}
