package com.pelnovia.awt;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A table for editing values in place: typing in a cell starts editing it with the keyboard focus
 * in the editor, an edit is committed when the table loses the focus, and the editor's text is
 * selected so that typing replaces it.
 */
public class EditingTable
  extends JTable
{
  public EditingTable(TableModel model) {
    super(model);
    setSurrendersFocusOnKeystroke(true);
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }

  @Override
  public boolean editCellAt(int row, int column, EventObject e) {
    boolean editing = super.editCellAt(row, column, e);
    if (editing) {
      Component editor = getEditorComponent();
      if (editor instanceof JTextComponent && !(e instanceof KeyEvent)) {
        ((JTextComponent) editor).selectAll();
      }
    }
    return editing;
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    // the first typed key replaces the old value instead of being appended to it
    if (!isEditing() && pressed && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED
        && !Character.isISOControl(e.getKeyChar()) && !e.isControlDown() && !e.isMetaDown()
        && !e.isAltDown()) {
      int row = getSelectedRow(), col = getSelectedColumn();
      if (row >= 0 && col >= 0 && editCellAt(row, col, e)) {
        Component editor = getEditorComponent();
        if (editor instanceof JTextComponent) {
          ((JTextComponent) editor).setText("");
        }
      }
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }
}
