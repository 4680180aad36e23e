/*
 * Backs a Swing table listing accounts by name, type and colour, where only the colour can be
 * changed. setRows wraps each Account in an AccountOptionsTableRow and sorts the rows by full
 * name. Colour edits pass through the row to AccountHelper, so the account itself is changed, with
 * no listener or table event. As in the marker table, configureColumns expects the JTable to
 * already use this model so that its columns exist.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ColorTableCellEditor;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ColorTableCellRenderer;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AccountOptionsTableModel extends AbstractTableModel {
    private static final String COLUMN_NAME_NAME = "Name";
    private static final String COLUMN_NAME_TYPE = "Type";
    private static final String COLUMN_NAME_COLOUR = "Colour";

    private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
    private final List<AccountOptionsTableRow> rows = new ArrayList<>();

    public AccountOptionsTableModel() {
        // The order of these add calls sets the indexes that getValueAt and setValueAt rely on: 0
        // is the name, 1 the type and 2 the colour.
        add(column(COLUMN_NAME_NAME).columnClass(String.class).preferredColumnWidth(300));
        add(column(COLUMN_NAME_TYPE).columnClass(String.class).preferredColumnWidth(200));
        add(column(COLUMN_NAME_COLOUR).columnClass(Color.class)
                .preferredColumnWidth(100)
                .cellEditor(new ColorTableCellEditor())
                .cellRenderer(new ColorTableCellRenderer(false)));
    }

    private void add(TableColumnDescriptor.Builder descriptor) {
        columnDescriptors.add(descriptor.build());
    }

    private TableColumnDescriptor.Builder column(String columnLabel) {
        return new TableColumnDescriptor.Builder(columnLabel, columnLabel);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnDescriptors.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnDescriptors.get(column).getColumnLabel();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AccountOptionsTableRow tableRow = rows.get(rowIndex);

        switch (columnIndex) {
            case 0: return tableRow.getName();
            case 1: return tableRow.getType();
            // The colour is fetched from AccountHelper on each call rather than stored in the row.
            case 2: return tableRow.getColor();
        }

        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 2;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        AccountOptionsTableRow tableRow = rows.get(rowIndex);

        // Edits to any other column are ignored, matching isCellEditable.
        if (columnIndex == 2) {
            // The cast assumes ColorTableCellEditor returns a Color.
            tableRow.setColor((Color) value);
        }
    }

    public void clear() {
        // Fires no table event.
        rows.clear();
    }

    public void setRows(List<Account> rows) {
        this.rows.clear();
        this.rows.addAll(rows.stream().map(AccountOptionsTableRow::new).collect(Collectors.toList()));

        // Uses the row's compareTo, which is case-sensitive String order, so "Zeta" sorts before
        // "alpha".
        Collections.sort(this.rows);

        fireTableDataChanged();
    }

    public void configureColumns(JTable table) {
        int colIdx = 0;
        for (TableColumnDescriptor descriptor : columnDescriptors) {
            TableCellRenderer renderer = descriptor.getCellRenderer();
            TableCellEditor editor = descriptor.getCellEditor();
            TableCellRenderer headerRenderer = descriptor.getColumnHeaderRenderer();
            Integer preferredWidth = descriptor.getPreferredColumnWidth();

            // Throws a RuntimeException if the table has fewer columns than there are descriptors.
            TableColumn tableColumn = getTableColumn(table, colIdx);
            tableColumn.setCellRenderer(renderer);
            tableColumn.setCellEditor(editor);
            tableColumn.setHeaderRenderer(headerRenderer);
            tableColumn.setMinWidth(0);

            if (preferredWidth != null) {
                tableColumn.setPreferredWidth(preferredWidth);
                tableColumn.setWidth(preferredWidth);
            }

            colIdx++;
        }
    }

    private TableColumn getTableColumn(JTable table, int columnIndex) {
        TableColumnModel tableColumnModel = table.getColumnModel();
        int columnCount = tableColumnModel.getColumnCount();
        // Same as columnIndex >= columnCount.
        if (columnIndex + 1 > columnCount) {
            throw new RuntimeException(
                    "Cannot set a renderer at column index " + columnIndex +
                            " because there are only " + columnCount + " columns.");
        }

        return tableColumnModel.getColumn(columnIndex);
    }

    public Account getAccountAtRow(int row) {
        // -1 is what JTable.getSelectedRow returns when nothing is selected. Any other
        // out-of-range index makes List.get throw.
        if (row == -1) {
            return null;
        }

        return rows.get(row).getAccount();
    }
}
