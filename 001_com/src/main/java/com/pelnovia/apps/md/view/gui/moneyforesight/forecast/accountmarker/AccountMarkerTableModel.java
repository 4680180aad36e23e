/*
 * Backs an editable Swing table of account markers with two columns, label and amount. Callers
 * load rows with setRows or addMarker. User edits through setValueAt, and removals through
 * removeRows, change the held AccountMarkerInfo objects in place and then hand the whole row list
 * to the Listener given at construction. configureColumns has to run after the JTable uses this
 * model, because it applies each descriptor's renderer, editor and width to columns the table
 * already has.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AccountMarkerTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -6451309632718378055L;

    private static final String COLUMN_NAME_MARKER_LABEL = "Label";
    private static final String COLUMN_NAME_AMOUNT = "Amount";

    private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
    private final List<AccountMarkerInfo> rows = new ArrayList<>();
    /**
     * Called after every cell edit and every removal, and receives the model's own row list rather
     * than a copy.
     */
    private final Listener markerUpdateListener;

    public AccountMarkerTableModel(Listener markerUpdateListener) {
        NullArgumentException.throwIfNull(markerUpdateListener, "markerUpdateListener");

        this.markerUpdateListener = markerUpdateListener;

        // The order of these calls fixes the column indexes that getValueAt and setValueAt switch
        // on: 0 is the label and 1 is the amount.
        addColumn(COLUMN_NAME_MARKER_LABEL, String.class, 300);
        addColumn(COLUMN_NAME_AMOUNT, Double.class, 100);
    }

    private void addColumn(String columnName, Class<?> columnClass, int columnWidth) {
        TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName, columnName);
        builder.columnClass(columnClass);
        builder.preferredColumnWidth(columnWidth);
        columnDescriptors.add(builder.build());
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
        AccountMarkerInfo markerInfo = rows.get(rowIndex);

        switch (columnIndex) {
            case 0: return markerInfo.getName();
            // Autoboxes to Double, which matches the Double.class declared for this column.
            case 1: return markerInfo.getAmount();
        }

        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Both columns are editable in every row.
        return true;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        AccountMarkerInfo markerInfo = rows.get(rowIndex);

        switch (columnIndex) {
            case 0:
                // The cast assumes the label editor hands back a String.
                String name = (String) value;
                markerInfo.setName(name);
                break;
            case 1:
                // The value is parsed as text, so input that is not a number, such as "12,5", is
                // stored as 0.
                double amount = convertToDoubleOrZero(value);
                markerInfo.setAmount(amount);
                break;
        }

        // The listener runs after any edit, including one whose column index matched neither case.
        markerUpdateListener.onMarkerUpdated(rows);
    }

    private double convertToDoubleOrZero(Object aValue) {
        try {
            return Double.valueOf((String) aValue);
        }
        catch (NumberFormatException e) {
            return 0D;
        }
    }

    public void clear() {
        // Unlike setRows, this fires no table event and does not call the listener.
        rows.clear();
    }

    /**
     * The list is copied, but its marker objects are shared, so later edits change the caller's
     * objects too. The listener is not called.
     */
    public void setRows(List<AccountMarkerInfo> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    public void addMarker(AccountMarkerInfo marker) {
        rows.add(marker);
        fireTableDataChanged();
    }

    /**
     * Each removal shifts later rows up by one, so subtracting the count removed so far only works
     * for ascending indexes, which JTable.getSelectedRows gives. For example, [1, 3] removes index
     * 1 and then index 2, which was originally row 3.
     */
    public void removeRows(int[] selectedRows) {
        int count = 0;
        for (int rowIndex : selectedRows) {
            rows.remove(rowIndex - count);
            count++;
        }

        fireTableDataChanged();

        // With an empty index array the event and the listener call still happen, with the list
        // unchanged.
        markerUpdateListener.onMarkerUpdated(rows);
    }

    public void configureColumns(JTable table) {
        int colIdx = 0;
        for (TableColumnDescriptor descriptor : columnDescriptors) {
            TableCellRenderer renderer = descriptor.getCellRenderer();
            TableCellEditor editor = descriptor.getCellEditor();
            TableCellRenderer headerRenderer = descriptor.getColumnHeaderRenderer();
            Integer preferredWidth = descriptor.getPreferredColumnWidth();

            TableColumn tableColumn = getTableColumn(table, colIdx);
            tableColumn.setCellRenderer(renderer);
            tableColumn.setCellEditor(editor);
            tableColumn.setHeaderRenderer(headerRenderer);
            // A zero minimum lets the user drag a column down to nothing.
            tableColumn.setMinWidth(0);

            // A null width leaves the table's default width for that column.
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
        // Same as columnIndex >= columnCount, so the table must already have at least as many
        // columns as this model has descriptors.
        if (columnIndex + 1 > columnCount) {
            throw new RuntimeException(
                    "Cannot set a renderer at column index " + columnIndex +
                            " because there are only " + columnCount + " columns.");
        }

        return tableColumnModel.getColumn(columnIndex);
    }

    public interface Listener {
        void onMarkerUpdated(List<AccountMarkerInfo> markers);
    }
}
