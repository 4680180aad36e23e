package com.pelnovia.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Lets the user drag a row of a table to another position. The table's model must implement
 * {@link ReorderableTable}; a drop calls its {@code reorder(fromIndex, toIndex)}, where toIndex is
 * the insertion point (0 to the row count) before the row is taken out. Use with
 * {@code setDragEnabled(true)} and {@code DropMode.INSERT_ROWS}.
 */
public class TableRowTransferHandler
  extends TransferHandler
{
  private final JTable table;

  public TableRowTransferHandler(JTable table) {
    this.table = table;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    return new StringSelection(String.valueOf(table.getSelectedRow()));
  }

  @Override
  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  @Override
  public boolean canImport(TransferSupport support) {
    return support.getComponent() == table && support.isDrop()
      && support.isDataFlavorSupported(DataFlavor.stringFlavor)
      && table.getModel() instanceof ReorderableTable;
  }

  @Override
  public boolean importData(TransferSupport support) {
    if (!canImport(support)) return false;
    JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
    int toIndex = dl.getRow();
    int max = table.getModel().getRowCount();
    if (toIndex < 0 || toIndex > max) toIndex = max;
    try {
      int fromIndex = Integer.parseInt((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
      if (fromIndex < 0 || fromIndex == toIndex) return false;
      ((ReorderableTable) table.getModel()).reorder(fromIndex, toIndex);
      int newIndex = (fromIndex < toIndex) ? toIndex - 1 : toIndex;
      table.getSelectionModel().setSelectionInterval(newIndex, newIndex);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
