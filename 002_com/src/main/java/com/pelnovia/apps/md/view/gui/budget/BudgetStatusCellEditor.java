/*
 * Edits a table cell that holds a BudgetStatus through a currency field. Editing starts only on a
 * double-click or more, and the field is loaded with the status's currency, its budgeted amount
 * and the user's decimal character. An action event from the field stops editing, after which
 * getCellEditorValue hands the field's value back to the table.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** Cell editor for BudgetStatus.  Must double-click to edit. */
@Deprecated
public class BudgetStatusCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
  /**
   * Read once when the editor is built, so a later change to the decimal preference does not reach
   * an existing editor.
   */
  private char decimalChar = UserPreferences.getInstance().getDecimalChar();
  private JCurrencyField currencyField;
  
  public BudgetStatusCellEditor() {
    currencyField = new JCurrencyField();
    currencyField.addActionListener(this);
    currencyField.setMaximumSize(new Dimension(50, 20));
    currencyField.setPreferredSize(new Dimension(50, 20));
  }
  
  /** Return true if we are a mouse event and have clicked at least 2. */
  @Override
  public boolean isCellEditable(EventObject anEvent) {
    if (anEvent instanceof MouseEvent) {
      // Keyboard and programmatic edit starts return false, so only a mouse can open the editor.
      return ((MouseEvent)anEvent).getClickCount() >= 2;
    } else {
      return false;
    }
  }

  /** Stop editing. */
  @Override
  public void actionPerformed(ActionEvent e) {
    stopCellEditing();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // The cell value must be a BudgetStatus, or this cast throws a ClassCastException.
    BudgetStatus status = (BudgetStatus)value;
    CurrencyType currency = status.getCurrencyType();
    currencyField.setCurrencyType(currency);
    currencyField.setDecimalCharacter(decimalChar);
    currencyField.setValue(status.getBudgetedAmount());
    // Selecting the whole text lets typing replace the old amount.
    currencyField.selectAll();
    return currencyField;
  }

  @Override
  public Object getCellEditorValue() {
    return currencyField.getValue();
  }
}
