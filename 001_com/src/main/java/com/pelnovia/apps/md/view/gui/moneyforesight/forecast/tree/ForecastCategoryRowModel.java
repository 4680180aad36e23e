package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.tree;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RowModel;

/**
 * A row model for a category-focused Forecast tree table.
 */
public class ForecastCategoryRowModel implements RowModel {
  private static final String COLUMN_NAME_REMINDER = "Total";
  private static final String COLUMN_NAME_REMINDER_WITH_SUBS = "Total (inc. subs)";

  private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
  private final CurrencyType baseCurrency;

  /**
   * Creates the model.
   *
   * @param baseCurrency The base currency of the book.
   */
  public ForecastCategoryRowModel(CurrencyType baseCurrency) {
    this.baseCurrency = baseCurrency;

    MyRenderer renderer = new MyRenderer();
    // Both columns share one renderer instance; descriptor order here fixes the column indices
    // that getValueFor switches on.
    addColumn(COLUMN_NAME_REMINDER, Double.class, renderer);
    addColumn(COLUMN_NAME_REMINDER_WITH_SUBS, Double.class, renderer);
  }

  /**
   * A null renderer leaves the column's default renderer in place when configure runs.
   */
  private void addColumn(String columnName, Class<?> columnClass, TableCellRenderer columnCellRenderer) {
    TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName, columnName);
    builder.columnClass(columnClass);
    if (columnCellRenderer != null) {
      builder.cellRenderer(columnCellRenderer);
    }
    columnDescriptors.add(builder.build());
  }

  /**
   * Gets the name of the column at the specified index.
   *
   * @param column A column index.
   * @return The name of the column at the specified index.
   * @see RowModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int column) {
    return columnDescriptors.get(column).getColumnLabel();
  }

  /**
   * Gets the number of columns.
   *
   * @return The number of columns.
   * @see RowModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return columnDescriptors.size();
  }

  /**
   * Gets the class of a column.
   *
   * @param columnIndex A column index.
   * @return The class of the column.
   * @see RowModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnDescriptors.get(columnIndex).getColumnClass();
  }

  /**
   * Gets a value for a row.
   *
   * @param node        The node corresponding to the row.
   * @param columnIndex The column index.
   * @return A value for the row and column.
   * @see RowModel#getValueFor(Object, int)
   */
  @Override
  public Object getValueFor(Object node, int columnIndex) {
    ForecastCategoryTreeNode treeNode = (ForecastCategoryTreeNode) node;
    // Indices must match the order columns were added in the constructor: 0 is the account's own
    // sum, 1 includes sub-accounts.
    switch (columnIndex) {
      case 0:
        return treeNode.getTxnSumInBaseCurrency();
      case 1:
        return treeNode.getTxnSumWithSubAccountsInBaseCurrency();
      default:
        // Only two columns are ever added, so any other index is a caller error; with assertions
        // disabled the cell gets null.
        assert false;
        return null;
    }
  }

  /**
   * Determines if a cell is editable.
   *
   * @param node        The node corresponding to the row.
   * @param columnIndex The column index.
   * @return True if the cell is editable.
   * @see RowModel#isCellEditable(Object, int)
   */
  @Override
  public boolean isCellEditable(Object node, int columnIndex) {
    return false;
  }

  /**
   * Sets a value for a cell.
   *
   * @param node        The node corresponding to the row.
   * @param columnIndex The column index.
   * @param value       The value to set.
   * @see RowModel#setValueFor(Object, int, Object)
   */
  @Override
  public void setValueFor(Object node, int columnIndex, Object value) {
    // NA
  }

  /**
   * Configures the specified tree table.
   *
   * @param treeTable The tree table to configure.
   */
  public void configure(Outline treeTable) {
    // Call after the model is set on the Outline, since it reads columns from the table's column
    // model.
    for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {
      TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
      // Outline puts the tree column at view index 0, so row-model column i sits at index i + 1.
      TableColumn tableColumn = treeTable.getColumnModel().getColumn(columnIndex + 1);
      TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();
      if (cellRenderer != null) {
        tableColumn.setCellRenderer(cellRenderer);
      }
      TableCellEditor cellEditor = columnDescriptor.getCellEditor();
      if (cellEditor != null) {
        tableColumn.setCellEditor(cellEditor);
      }
    }
  }

  /**
   * Inner class so it can reach the enclosing model's base currency when formatting.
   */
  private class MyRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Unboxing fails on a null value, which getValueFor returns for an unknown column index.
      double doubleValue = (Double) value;
      String formattedAmount = getFormattedAmount(doubleValue);
      label.setText(formattedAmount);
      // Right alignment keeps amounts lined up by their last digit.
      label.setHorizontalAlignment(RIGHT);
      return label;
    }

    private String getFormattedAmount(Double amountInBaseCurrencyAsDouble) {
      return AmountFormatter.getFormattedAmount(amountInBaseCurrencyAsDouble, baseCurrency);
    }
  }
}
