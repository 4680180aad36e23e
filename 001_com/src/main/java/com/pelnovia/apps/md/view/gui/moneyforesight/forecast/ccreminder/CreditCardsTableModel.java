/*
 * Backs the reminders table with a list of mutable row objects and five columns described by
 * TableColumnDescriptor entries. getValueAt and setValueAt switch on fixed indices 0–4, so those
 * indices must match the order of the addColumn calls in the constructor. An edit to an editable
 * cell changes the row in place and then notifies the Listener with that row. One shared JComboBox
 * is the Payment Account editor, and refreshPaymentAccounts swaps its choices. configure must be
 * called once on the JTable to attach each descriptor's renderer and editor to the matching
 * column.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CreditCardsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -66151661389443790L;

	private static final String STATEMENT_DAY_COLUMN_NAME = "Statement Day";

	private static final String PAYMENT_DAY_COLUMN_NAME = "Payment Day";

	private final Listener listener;

	private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<TableColumnDescriptor>();

	private final List<CreditCardsTableRow> rows = new ArrayList<CreditCardsTableRow>();

	/**
	 * A single combo shared by the Payment Account editor. Replacing its model changes the choices
	 * without rebuilding the editor.
	 */
	private final JComboBox paymentAccountsCombo = new JComboBox();

	/**
	 * @param listener A listener. Not null.
	 */
	public CreditCardsTableModel(Listener listener) {

		NullArgumentException.throwIfNull(listener, "listener");

		this.listener = listener;

		// One renderer instance is shared by both account columns, and one Renderer by both day
		// columns.
		AccountTableCellRenderer accountTableCellRenderer = new AccountTableCellRenderer();
		Renderer renderer = new Renderer();

		addColumn("Credit Card", Account.class, false, accountTableCellRenderer, null);
		addColumn(STATEMENT_DAY_COLUMN_NAME, Integer.class, true, renderer, null);
		addColumn(PAYMENT_DAY_COLUMN_NAME, Integer.class, true, renderer, null);

		addColumn("Payment Account", Account.class, true, accountTableCellRenderer, new DefaultCellEditor(paymentAccountsCombo));
		addColumn("Enabled", Boolean.class, true);

	}

	private void addColumn(String columnName, Class<?> columnClass, boolean editable) {
		addColumn(columnName, columnClass, editable, null, null);
	}

	private void addColumn(String columnName, Class<?> columnClass, boolean editable, TableCellRenderer columnCellRenderer, TableCellEditor tableCellEditor) {

		// The column name is passed as both builder arguments, and getColumnName reads
		// getColumnLabel from the result.
		TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName, columnName);
		builder.columnClass(columnClass);
		builder.editable(editable);

		if (columnCellRenderer != null) {
			builder.cellRenderer(columnCellRenderer);
		}

		if (tableCellEditor != null) {
			builder.cellEditor(tableCellEditor);
		}

		columnDescriptors.add(builder.build());

	}

	@Override
	public String getColumnName(int column) {
		return columnDescriptors.get(column).getColumnLabel();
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
	public Class<?> getColumnClass(int columnIndex) {
		return columnDescriptors.get(columnIndex).getColumnClass();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		final CreditCardsTableRow row = rows.get(rowIndex);

		// Index order matches the constructor: 0 card, 1 statement day, 2 payment day, 3 payment
		// account, 4 enabled.
		switch (columnIndex) {

			case 0:
				return row.getCreditCardAccount();

			case 1:
				return row.getStatementDay();

			case 2:
				return row.getPaymentDay();

			case 3:
				return row.getPaymentAccount();

			case 4:
				return row.isEnabled();

			default:
				return null;

		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		// Out-of-range indices return false instead of letting the list lookup throw.
		if (columnIndexOutOfRange(columnIndex)) {
			return false;
		}

		TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
		return columnDescriptor.isEditable();

	}

	private boolean columnIndexOutOfRange(int columnIndex) {
		// Same as columnIndex >= size. With 5 columns, index 5 is out and 4 is in.
		return (columnIndex < 0 || columnIndex > columnDescriptors.size() - 1);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		final CreditCardsTableRow creditCardsTableRow = rows.get(rowIndex);

		// Column 0 and unknown indices have no case, so nothing changes and the listener is not
		// called.
		switch (columnIndex) {

			case 1:
				// Clamped before storing, so the listener only sees 0 or 1–28.
				int statementDay = convertToDayOfMonth((Integer) aValue);
				creditCardsTableRow.setStatementDay(statementDay);
				listener.onRowUpdated(creditCardsTableRow);
				break;

			case 2:
				int paymentDay = convertToDayOfMonth((Integer) aValue);
				creditCardsTableRow.setPaymentDay(paymentDay);
				listener.onRowUpdated(creditCardsTableRow);
				break;

			case 3:
				Account paymentAccount = (Account) aValue;
				creditCardsTableRow.setPaymentAccount(paymentAccount);
				listener.onRowUpdated(creditCardsTableRow);
				break;

			case 4:
				// Unboxes the value from the Boolean column's editor.
				boolean enabled = (Boolean) aValue;
				creditCardsTableRow.setEnabled(enabled);
				listener.onRowUpdated(creditCardsTableRow);
				break;
		}

	}

	/**
	 * Maps input to 0–28, where 0 means unset, as CreditCardReminderInfo.isNotUsable treats it.
	 * For example, null → 0, -3 → 0, 0 → 0, 15 → 15, 31 → 28.
	 */
	private int convertToDayOfMonth(final Integer input) {

		if (input == null || input < 1) {
			return 0;
		}

		if (input > 28) {
			return 28;
		}

		return input;

	}

	public void refreshPaymentAccounts(List<Account> paymentAccounts) {
		// Copies the list into a new Vector, so later changes to the caller's list do not reach
		// the combo.
		Vector<Account> accounts = new Vector<Account>(paymentAccounts);
		DefaultComboBoxModel model = new DefaultComboBoxModel(accounts);
		paymentAccountsCombo.setModel(model);
	}

	public void clear() {
		rows.clear();
		// Fires a change so the JTable drops the rows it had shown.
		fireTableDataChanged();
	}

	/**
	 * This method applies the cell renderers and cell editors to the table.
	 * @param table JTable
	 */
	public void configure(final JTable table) {

		// Column i of the table's column model is taken to be model column i. Calling this after
		// columns are moved or removed would pair the wrong descriptors.
		for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {

			TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
			TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);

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
	 * Replaces the list contents but keeps the same row objects, so edits change the caller's rows
	 * too.
	 */
	public void setRows(List<CreditCardsTableRow> tableRows) {
		rows.clear();
		rows.addAll(tableRows);
	}

	/**
	 * This class right-aligns the statement day and payment day columns; left-aligns everything else.
	 */
	private class Renderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 7718116975634242350L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Converts the view index to the model index, so alignment follows the column after
			// the user drags it. The match is by column name.
			String columnName = getColumnName(table.convertColumnIndexToModel(column));

			if (STATEMENT_DAY_COLUMN_NAME.equals(columnName) || PAYMENT_DAY_COLUMN_NAME.equals(columnName)) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				label.setHorizontalAlignment(SwingConstants.LEFT);
			}

			return label;
		}
	}

	private class AccountTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// A row with no account shows "?" instead of an empty cell.
			if (value != null) {
				Account account = (Account) value;
				label.setText(account.getAccountName());
			} else {
				label.setText("?");
			}

			return label;
		}

	}

	/**
	 * Called from setValueAt after the row has been changed, with that same row instance.
	 */
	public interface Listener {
		void onRowUpdated(CreditCardsTableRow row);
	}

}
