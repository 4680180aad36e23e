/*
 * Swing table model that shows name/value string pairs from AccountParameterRow objects, where
 * only the value column can be edited. The constructor fixes two string columns through
 * TableColumnDescriptor builders, and lookups of column names and classes read those descriptors
 * by index. An edit made in the table is written straight into the row object's parameterValue, so
 * any holder of that row sees the change.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.tools

import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor

import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer

class AccountParametersTableModel : AbstractTableModel() {

    private val columnDescriptors = mutableListOf<TableColumnDescriptor>()
    private val rows = mutableListOf<AccountParameterRow>()

    init {
        addColumn("Name", java.lang.String::class.java)
        addColumn("Value", java.lang.String::class.java)
    }

    private fun addColumn(columnName: String, columnClass: Class<*>, columnCellRenderer: TableCellRenderer? = null) {
        val builder = TableColumnDescriptor.Builder(columnName, columnName)
        builder.columnClass(columnClass)
        if (columnCellRenderer != null) {
            builder.cellRenderer(columnCellRenderer)
        }
        columnDescriptors.add(builder.build());
    }

    override fun getColumnName(column: Int): String {
        return columnDescriptors[column].columnLabel
    }

    override fun getColumnClass(columnIndex: Int): Class<*> {
        return columnDescriptors[columnIndex].columnClass
    }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
        // Column 1 is the value column; names stay fixed, and getKeyForRow reads them as keys.
        return columnIndex == 1
    }

    override fun getRowCount(): Int {
        return rows.size
    }

    override fun getColumnCount(): Int {
        return columnDescriptors.size
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): String? {
        val row = rows[rowIndex]
        // Any column index other than 0 or 1 yields null.
        return when (columnIndex) {
            0 -> row.parameterName
            1 -> row.parameterValue
            else -> null
        }
    }

    override fun setValueAt(aValue: Any, rowIndex: Int, columnIndex: Int) {
        // A row index out of range is ignored rather than throwing.
        rows.getOrNull(rowIndex)?.run {
            parameterValue = aValue.toString()
        }
    }

    fun addRow(tableRow: AccountParameterRow) {
        rows.add(tableRow)
        fireTableDataChanged()
    }

    fun clear() {
        rows.clear()
        fireTableDataChanged()
    }

    fun removeRow(rowIndex: Int) {
        // Fires no table event here, unlike addRow and clear, so refreshing the view is left to
        // the caller.
        rows.removeAt(rowIndex)
    }

    fun getKeyForRow(rowIndex: Int): String {
        return rows[rowIndex].run { parameterName }
    }
}
