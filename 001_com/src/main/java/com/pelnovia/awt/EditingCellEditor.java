package com.pelnovia.awt;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A cell editor around a text field (date, amount or rate field) that takes the focus and selects
 * its text when editing starts, so that the user can type a new value at once.
 */
public class EditingCellEditor
  extends DefaultCellEditor
{
  private final JTextField field;

  public EditingCellEditor(JTextField field) {
    super(field);
    this.field = field;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                               int row, int column) {
    Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
    // Deferred because the table adds and shows the editor only after this method returns. Focus
    // requested earlier would not reach the field.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        field.requestFocusInWindow();
        field.selectAll();
      }
    });
    return c;
  }
}
