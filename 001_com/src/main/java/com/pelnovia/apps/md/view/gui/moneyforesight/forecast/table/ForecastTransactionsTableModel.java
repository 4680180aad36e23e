/*
 * Supplies the forecast transactions table with seven fixed columns and a list of ForecastTableRow
 * objects added one at a time, and colours and aligns its cells. Column names link the model to
 * its renderer: the renderer looks up each cell's model column name to choose alignment and
 * colour. A single Renderer instance, installed on every column by configureRenderers, also turns
 * the int dates into text through the given PelnoviaDateFormatter.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ForecastTransactionsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -66151661389443790L;

	private static final String ACCOUNT_BAL_COLUMN_NAME = "Account Balance";
	private static final String TXN_AMOUNT_COLUMN_NAME = "Txn Amount";

	/**
	 * Descriptors in column-index order; their positions must match the cases in getValueAt.
	 */
	private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
	private final List<ForecastTableRow> rows = new ArrayList<>();
	private final Renderer renderer = new Renderer();

	private final PelnoviaDateFormatter pelnoviaDateFormatter;
	
	private static final MDColors colors = MDColors.getSingleton();

	public ForecastTransactionsTableModel(PelnoviaDateFormatter pelnoviaDateFormatter) {

		NullArgumentException.throwIfNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
		this.pelnoviaDateFormatter = pelnoviaDateFormatter;

		// The order of these calls fixes column indexes 0 to 6, which the switch in getValueAt
		// relies on.
		addColumn("Date", Date.class);
		addColumn("Type", String.class);		
		addColumn("Account", String.class);
		addColumn("Description", String.class);
		addColumn("Category", String.class);
		addColumn(TXN_AMOUNT_COLUMN_NAME, String.class);
		addColumn(ACCOUNT_BAL_COLUMN_NAME, String.class);
	}

	private void addColumn(String columnName, Class<?> columnClass) {
		addColumn(columnName, columnClass, null);
	}

	private void addColumn(String columnName, Class<?> columnClass, TableCellRenderer columnCellRenderer) {

		TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(columnName,
				columnName);
		builder.columnClass(columnClass);
		if (columnCellRenderer != null) {
			builder.cellRenderer(columnCellRenderer);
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
		
		ForecastTableRow row = rows.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// The date is an int, not a Date; Renderer turns it into text.
			return row.getTxnDate(); // Date
		case 1:
			return row.getType();    // Type
		case 2:
			return row.getAccountName(); //  Account
		case 3:
			return row.getTxnDescription(); // Description
		case 4:
			return row.getCategoryName(); // Category
		case 5:
			return row.getFormattedAmount(); // Txn Amount
		case 6:
			return row.getAccountBalanceInAccountCurrencyFormatted(); // Account Balance
		}

		// Any index beyond the seven columns yields an empty cell.
		return null;
	}

	public void addRow(ForecastTableRow tableRow) {

		NullArgumentException.throwIfNull(tableRow, "tableRow");

		rows.add(tableRow);
		// Each added row refreshes the whole table, so a JTable shows the new row straight away.
		fireTableDataChanged();
	}

	public void clear() {
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * Call once the table uses this model; the loop runs to the model's column count, so the table
	 * needs at least that many columns.
	 */
	public void configureRenderers(JTable table) {

		for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {
			table.getColumnModel().getColumn(columnIndex).setCellRenderer(renderer);
		}
	}

	/**
	 * One renderer, and so one label, is shared by every cell, so each branch below sets the
	 * alignment and foreground colour explicitly; otherwise a colour from the previous cell would
	 * carry over.
	 */
	private class Renderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 7718116975634242350L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected,
				boolean hasFocus, int row, int column) {

			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			// Converting to the model index keeps the right column name after the user drags
			// columns into another order.
			String columnName = ForecastTransactionsTableModel.this.getColumnName(table.convertColumnIndexToModel(column));

			// Right-align the amount columns, left-align everything else.
			if ((ACCOUNT_BAL_COLUMN_NAME.equals(columnName))
					|| (TXN_AMOUNT_COLUMN_NAME.equals(columnName))) {

				label.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				label.setHorizontalAlignment(SwingConstants.LEFT);
			}

			ForecastTableRow tableRow = rows.get(row);
			
			// An overdue reminder row always uses the default colour, even when selected; after
			// that come selection, then the sign of the amount or balance. For example, an
			// unselected amount of -12.5 gets expenseIconTint, while an empty amount counts as 0
			// and gets the default colour.
			if (tableRow.isOverdueReminderTxn()) {
				label.setForeground(colors.defaultTextForeground);

			} else if (isSelected) {
				label.setForeground(colors.registerSelectedFG);

			} else if (TXN_AMOUNT_COLUMN_NAME.equals(columnName)) {

				double txnAmount = tableRow.getTxnAmount().orElse(0D);
				if (txnAmount < 0) {
					label.setForeground(colors.expenseIconTint);
				} else if (txnAmount > 0) {
					label.setForeground(colors.incomeIconTint);
				} else {
					label.setForeground(colors.defaultTextForeground);
				}

			} else if (ACCOUNT_BAL_COLUMN_NAME.equals(columnName)) {

				double accountBalance = tableRow.getAccountBalanceInAccountCurrency();
				if (accountBalance < 0) {
					label.setForeground(colors.negativeBalFG);
				} else if (accountBalance > 0) {
					label.setForeground(colors.positiveBalFG);
				} else {
					label.setForeground(colors.defaultTextForeground);
				}
			} else {
				label.setForeground(colors.defaultTextForeground);
			}

			// Only the Date column holds an Integer, so this replaces the text the superclass set
			// from the raw int with the formatted date.
			if (value instanceof Integer) {

				Integer intValue = (Integer) value;
				label.setText(pelnoviaDateFormatter.format(intValue));
			}

			return label;
		}
	}

    private static class RowComparator implements Comparator<ForecastTableRow> {

        @Override
        public int compare(ForecastTableRow row1, ForecastTableRow row2) {


            // No amount before an amount
            boolean amountCheck = row1.getTxnAmount().isPresent() != row2.getTxnAmount().isPresent();
            if (amountCheck) {
                if (! row1.getTxnAmount().isPresent()) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Overdue reminders before anything else
            boolean row1Overdue = row1.isOverdueReminderTxn();
            boolean row2Overdue = row2.isOverdueReminderTxn();
            if (row1Overdue != row2Overdue) {
                if (row1Overdue) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Sort by date
            if (row1.getTxnDate() != row2.getTxnDate()) {
                return (row1.getTxnDate() - row2.getTxnDate());
            }

            // Sort by value
            double row1TxnAmount = row1.getTxnAmount().orElse(0D);
            double row2TxnAmount = row2.getTxnAmount().orElse(0D);

            if (row1TxnAmount != row2TxnAmount) {
                if (row1TxnAmount > row2TxnAmount) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }
	}

}
