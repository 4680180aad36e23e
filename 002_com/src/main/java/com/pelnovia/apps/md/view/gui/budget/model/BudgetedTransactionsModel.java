/*
 * Table model exposing a transaction set as rows of date, description and amount. Rows are read
 * straight from the set on each call, and setTransactionSet swaps the set and notifies listeners
 * so views re-read it.
 */
package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;

import javax.swing.table.AbstractTableModel;

/**
 * Simple table model for the transactions in a {@link TxnSet}.
 */
public class BudgetedTransactionsModel extends AbstractTableModel {

	/**
	 * Only its length is used, for the column count; getColumnName isn't overridden, so headers
	 * are AbstractTableModel's defaults.
	 */
	private static final String[] cNames = { "Date", "Description", "Amount" };

	private static final Class[] cTypes = { Long.class, String.class, Long.class};
	
	private static final int DATE_COLUMN_IDX = 0;

	private static final int DESC_COLUMN_IDX = 1;

	private static final int AMOUNT_COLUMN_IDX = 2;
	
	private TxnSet transactionSet;
	
	public BudgetedTransactionsModel(TxnSet transactionSet) {
		setTransactionSet(transactionSet);
	}
	
	public void setTransactionSet(TxnSet transactionSet) {
		this.transactionSet = transactionSet;
		fireTableDataChanged();
	}

	
	@Override
	public int getRowCount() {
        return transactionSet.getSize();
	}

	@Override
	public int getColumnCount() {
		return cNames.length;
	}

	@Override
	public Class getColumnClass(int column) {
		return cTypes[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
	    Txn txn = transactionSet.getTxn(rowIndex);

		switch(columnIndex) {
		case DATE_COLUMN_IDX: return txn.getDateEntered(); 
		case DESC_COLUMN_IDX: return txn.getDescription();
		case AMOUNT_COLUMN_IDX: return txn.getValue();
		}

		// Reached only for a column index outside 0 to 2.
		return null;
	}


}
