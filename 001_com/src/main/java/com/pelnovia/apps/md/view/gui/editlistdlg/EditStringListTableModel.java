package com.pelnovia.apps.md.view.gui.editlistdlg;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the strings being edited in an EditStringListDialog: one editable column, named
 * after the source of the list, with one row per item.
 */
class EditStringListTableModel extends AbstractTableModel {
    private final String _columnName;
    private final List<String> _items = new ArrayList<String>();

    EditStringListTableModel( String columnName ) {
        _columnName = columnName;
    }

    /**
     * Fires no table event, so a table on this model learns of the change only from a later fire
     * call.
     */
    void clear() {
        _items.clear();
    }

    /** Inserts the text as row index; with notify the table hears of the new row at once. */
    void add( int index, String text, boolean notify ) {
        // index must be from 0 to the row count; anything else throws from List.add.
        _items.add( index, text );
        if ( notify ) {
            fireTableRowsInserted( index, index );
        }
    }

    @Override
    public int getRowCount() {
        return _items.size();
    }

    @Override
    public int getColumnCount() {
        // Every column argument below is ignored, since there is a single column.
        return 1;
    }

    @Override
    public String getColumnName( int column ) {
        return _columnName;
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return String.class;
    }

    @Override
    public Object getValueAt( int row, int column ) {
        return _items.get( row );
    }

    @Override
    public boolean isCellEditable( int row, int column ) {
        return true;
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        // A null edit is stored as an empty string, so this method never puts null in a row.
        _items.set( row, value == null ? "" : value.toString() );
        fireTableCellUpdated( row, column );
    }
}
