/*
 * Serves a list of files as a two-column table and also keeps that table's row selection, acting
 * as a single-selection list model. The radio column is never stored; it is read from the current
 * selection, so exactly the selected row shows true. Checking a radio cell selects that row and
 * tells table listeners that every row changed. Table listeners and selection listeners share the
 * inherited listener list, told apart by their class key. getSelectedFile maps the lowest selected
 * index back to its file.
 */
package com.pelnovia.apps.qemconvert;

import java.io.File;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Rows of candidate files for SelectFileDialog: column 0 is the radio button (true on the selected
 * row), column 1 the file's base name. The model is also the table's single-selection model.
 */
class SelectFileTableModel extends DefaultListSelectionModel implements TableModel {
	private final File[] _files;

	SelectFileTableModel(File[] files) {
		// A null array gives an empty model with zero rows rather than failing later.
		_files = (files == null) ? new File[0] : files;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/** The file name without its folder and without its extension. */
	static String getBaseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The dot must be past the first character, so ".profile" keeps its whole name, while
		// "report.v2.qem" becomes "report.v2".
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	File getSelectedFile() {
		int row = getMinSelectionIndex();
		// Gives null when nothing is selected (the index is then -1) or the index lies past the
		// files.
		return (row >= 0 && row < _files.length) ? _files[row] : null;
	}

	@Override
	public int getRowCount() { return _files.length; }

	@Override
	public int getColumnCount() { return 2; }

	@Override
	public String getColumnName(int columnIndex) { return ""; }

	@Override
	public Class<?> getColumnClass(int columnIndex) { return columnIndex == 0 ? Boolean.class : String.class; }

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == 0; }

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Derived from the selection on each read, so moving the selection changes this column
		// without any stored flag.
		if (columnIndex == 0) return Boolean.valueOf(isSelectedIndex(rowIndex));
		return getBaseName(_files[rowIndex]);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Unchecking is ignored, so a radio can only move to another row, never be cleared.
		if (columnIndex == 0 && Boolean.TRUE.equals(aValue)) {
			setSelectionInterval(rowIndex, rowIndex);
			// All rows are announced because the row that was selected before has also changed its
			// radio value.
			fireTableRowsUpdated(0, _files.length - 1);
		}
	}

	@Override
	public void addTableModelListener(TableModelListener l) { listenerList.add(TableModelListener.class, l); }

	@Override
	public void removeTableModelListener(TableModelListener l) { listenerList.remove(TableModelListener.class, l); }

	void fireTableRowsUpdated(int firstRow, int lastRow) {
		if (firstRow < 0) firstRow = lastRow;
		TableModelEvent event = new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
		for (TableModelListener l : listenerList.getListeners(TableModelListener.class)) l.tableChanged(event);
	}
}
