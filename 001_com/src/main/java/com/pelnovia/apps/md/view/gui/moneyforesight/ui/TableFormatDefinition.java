/*
 * Holds an ordered copy of the column descriptors and the default renderers for each class. It
 * answers per-column questions by index and applies renderers, editors, header renderers and
 * widths to a JTable. A column's index is its position in the descriptor list, and
 * TableColumnIdentity objects get the same positions at construction.
 * configureTableRenderersAndEditors matches descriptors to the table's columns by position, so the
 * table must already have at least as many columns as there are descriptors. A preferred width of
 * zero or less marks a column as hidden.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The abstraction of table format.  Contains the number of columns and their
 * associated data class, cell renderer and cell editor.
 */
public final class TableFormatDefinition {

    /**
     * Copied, so later changes to the caller's list do not change this definition's columns.
     */
    private final List<TableColumnDescriptor> columnDescriptors;

    /**
     * A null map passed to the constructor leaves this empty.
     */
    private final Map<Class<?>, TableCellRenderer> defaultRenderers = new HashMap<>();

    /**
     * Filled once in the constructor, in descriptor order.
     */
    private final List<TableColumnIdentity> columnIdentities = new LinkedList<>();

    public TableFormatDefinition(
            List<TableColumnDescriptor> columnDescriptors,
            Map<Class<?>, TableCellRenderer> defaultRenderers) {
        // A null or empty list is rejected, so every definition has at least one column.
        if ((columnDescriptors == null) || columnDescriptors.isEmpty()) {
            throw new InvalidArgumentException(
                    "At least one column must be provided",
                    "columnDescriptors",
                    columnDescriptors);
        }

        this.columnDescriptors = new ArrayList<>(columnDescriptors);
        populateColumnIdentities(this.columnDescriptors);

        if (defaultRenderers != null) {
            this.defaultRenderers.putAll(defaultRenderers);
        }
    }

    /**
     * Indices start at 0; for example, three descriptors give identities 0, 1 and 2. A blank
     * property name or label makes the TableColumnIdentity constructor throw, so the whole
     * definition fails to build.
     */
    private void populateColumnIdentities(List<TableColumnDescriptor> descriptors) {
        int colIdx = 0;
        for (TableColumnDescriptor descriptor : descriptors) {
            columnIdentities.add(new TableColumnIdentity(
                    colIdx,
                    descriptor.getPropertyName(),
                    descriptor.getColumnLabel()));
            colIdx++;
        }
    }

    /**
     * A null width does not hide the column; for example, 0 or -1 hides it and 80 does not.
     */
    public boolean isColumnHidden(int colIdx) {
        TableColumnDescriptor descriptor = getColumnDescriptor(colIdx);
        Integer preferredColumnWidth = descriptor.getPreferredColumnWidth();
        boolean isHidden =
                ((preferredColumnWidth != null) && (preferredColumnWidth <= 0));

        return isHidden;
    }

    public String getColumnLabel(int colIdx) {
        TableColumnDescriptor descriptor = getColumnDescriptor(colIdx);
        return descriptor.getColumnLabel();
    }

    public int getColumnCount() {
        return columnDescriptors.size();
    }

    public String getPropertyNameForColumn(int colIdx) {
        TableColumnDescriptor descriptor = getColumnDescriptor(colIdx);
        return descriptor.getPropertyName();
    }

    public Class<?> getColumnClass(int colIdx) {
        TableColumnDescriptor descriptor = getColumnDescriptor(colIdx);
        return descriptor.getColumnClass();
    }

    public Comparator<?> getColumnComparator(int colIdx) {
        TableColumnDescriptor descriptor = getColumnDescriptor(colIdx);
        return descriptor.getColumnComparator();
    }

    /**
     * Rejects any index at or past the end: with 3 columns, colIdx 3 gives 4 > 3 and throws, while
     * colIdx 2 passes. Negative values pass this check and reach List.get.
     */
    private TableColumnDescriptor getColumnDescriptor(int colIdx) {
        if ((colIdx + 1) > columnDescriptors.size()) {
            throw new InvalidArgumentException(
                    "Unable to retrieve column at index " + colIdx + " because there are only " + columnDescriptors.size() + " columns.",
                    "colIdx",
                    colIdx);
        }

        return columnDescriptors.get(colIdx);
    }

    /**
     * A read-only view of the list rather than a copy.
     */
    public final List<TableColumnIdentity> getColumnIdentities() {
        return Collections.unmodifiableList(columnIdentities);
    }

    /**
     * Defaults are set first; JTable uses a column's own renderer when it is non-null, so
     * descriptors without a renderer fall back to these class defaults.
     */
    public void configureTableRenderersAndEditors(JTable table) {
        setDefaultRenderersOnTable(table);
        configureColumns(table);
    }

    /**
     * Checking for null here means a null table is rejected before any column is touched.
     */
    private void setDefaultRenderersOnTable(JTable table) {
        NullArgumentException.throwIfNull(table, "table");

        for (Map.Entry<Class<?>, TableCellRenderer> entry : this.defaultRenderers.entrySet()) {
            Class<?> columnClass = entry.getKey();
            TableCellRenderer renderer = entry.getValue();

            table.setDefaultRenderer(columnClass, renderer);
        }
    }

    /**
     * Null renderers, editors and header renderers from a descriptor are set as well, replacing
     * anything the column had before.
     */
    private void configureColumns(JTable table) {
        int colIdx = 0;
        for (TableColumnDescriptor descriptor : this.columnDescriptors) {
            TableCellRenderer renderer = descriptor.getCellRenderer();
            TableCellEditor editor = descriptor.getCellEditor();
            TableCellRenderer headerRenderer = descriptor.getColumnHeaderRenderer();
            Integer preferredWidth = descriptor.getPreferredColumnWidth();

            TableColumn tableColumn = getTableColumn(table, colIdx);
            tableColumn.setCellRenderer(renderer);
            tableColumn.setCellEditor(editor);
            tableColumn.setHeaderRenderer(headerRenderer);
            // Must default the min width to 0 or else hidden column setups
            // will be ignored
            tableColumn.setMinWidth(0);
            // TableColumn clamps the preferred width to its minimum, so after the minimum of 0 is
            // set, a negative width becomes 0; the current width is set too, not only the
            // preferred one.
            if (preferredWidth != null) {
                tableColumn.setPreferredWidth(preferredWidth);
                tableColumn.setWidth(preferredWidth);
            }
            colIdx++;
        }
    }

    /**
     * The index is a position in the column model, which follows the current view order of the
     * columns.
     */
    private TableColumn getTableColumn(JTable table, int columnIndex) {
        TableColumnModel tableColumnModel = table.getColumnModel();

        int columnCount = tableColumnModel.getColumnCount();
        if ((columnIndex + 1) > columnCount) {
            throw new RuntimeException(
                    "Cannot set a renderer at column index " + columnIndex +
                            " because there are only " + columnCount + " columns.");
        }

        return tableColumnModel.getColumn(columnIndex);
    }

}
