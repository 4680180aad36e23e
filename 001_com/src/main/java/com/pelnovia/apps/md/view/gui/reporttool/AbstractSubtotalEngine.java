package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Txn;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.view.resources.Resources;

import java.util.Locale;

/**
 * Subtotal engine implementations extend this class to insert subtotals into different types of reports.
 */
public abstract class AbstractSubtotalEngine {
	public interface SubtotalEngineDelegate{

		/**
		 * @return	Return a blank RecordRow to be used for subtotal rows. Since what constitutes a subtotal row is different for
		 * different types of reports, this method is here to generate a blank RecordRow that is compatible with the default
		 * subtotal engines.
		 */
		 RecordRow 	getBlankRow();
		
		
		/**
		 * @return	Return the column where subtotal label entries are located
		 */
		int 		getDescriptionColumn();

		/**
		 * @return	Return the column where subtotal entries are located
		 */
		int 		getAmountColumn();
		
		/**
		 * @param report			The report in question
		 * @param dateOrderAscending	The sort direction of transactions in that report
		 * @return	The date in <code>report</code> that is the beginning of the first date interval in that report.
		 */
		int 		getStartDate(Report report, boolean dateOrderAscending);

		/**
		 * @param report			The report in question
		 * @param dateOrderAscending	The sort direction of transactions in that report
		 * @return	The date in <code>report</code> that is the end of the last date interval in that report.
		 */
		int 		getEndDate(Report report, boolean dateOrderAscending);


		/**
		 * @param currentInterval	The interval specifier of the report
		 * @param currentLocale		The current locale
		 * @param sortAscending	Is the report sorted ascending by date I.E., oldest to newest?
		 * @param subtotalSuffix	The suffix to append to the description for that subtotal (See key "report_total_suffix")
		 * @return	A String describing the current date interval
		 */
		String 	getDateSubtotalDescription(GraphInterval currentInterval, Locale currentLocale, boolean sortAscending, String subtotalSuffix);

		/**
		 * @param txn 		The transaction in question
		 * @param subAcctsIncluded Are sub-accounts included?
		 * @param prefixWithParent Is the parent account prefixed to sub-account name?
		 * @param resources	The resources and strings 
		 * @param subtotalSuffix	The suffix to append to the description for that subtotal (See key "report_total_suffix")
		 * @return	A subtotal description
		 * Used by engines that group their subtotals by account.
		 */
		String 	getAccountSubtotalDescription(Txn txn, boolean subAcctsIncluded, boolean prefixWithParent, Resources resources, String subtotalSuffix);

			

		/**
		 * @param txn 		The transaction in question
		 * @param resources	The resources and strings
		 * @param subtotalSuffix	The suffix to append to the description for that subtotal (See key "report_total_suffix")
		 * @return	A subtotal description
		 * Used by engines that group their subtotals by payee.
		 */
		String 	getPayeeSubtotalDescription(Txn txn, Resources resources, String subtotalSuffix);

			


		/**
		 * @param txn 		The transaction in question
		 * @param resources	The resources and strings
		 * @param subtotalSuffix	The suffix to append to the description for that subtotal (See key "report_total_suffix")
		 * @return	A subtotal description
		 * Used by engines that group their subtotals by check number.
		 */
		String 	getCheckNumSubtotalDescription(Txn txn, Resources resources, String subtotalSuffix);
	}


	protected final SubtotalEngineDelegate delegate;
	protected final Report _report;
	protected final CurrencyType _baseCurrency;
	protected final Resources _resources;
	protected final char _dec;
	private final String _subtotalSuffix;



	/**
	 * The total suffix is read once here and passed to every subtotal description.
	 */
	public AbstractSubtotalEngine(SubtotalEngineDelegate delegate, Report rpt, CurrencyType baseCurrency, char dec, Resources resources) {
		this.delegate = delegate;
		_report = rpt;
		_baseCurrency = baseCurrency;
		_dec = dec;
		_resources = resources;
		_subtotalSuffix = _resources.strings().report_total_suffix;
	}

	/**
	 * Returning false makes subtotal() leave the report unchanged.
	 */
	abstract boolean init();

	/**
	 * @param rowItem		The current row being examined, and passed in for convenience.
	 * @return				Has the current subtotal interval changed?
	 */
	abstract boolean detectTransition(TxnReportRow rowItem);

	/**
	 * @param subtotalSuffix	The suffix to append to the description for that subtotal (See key "report_total_suffix")
	 * @return			A description of the current subtotal, or null if no subtotal should be added
	 */
	abstract String getSubtotalDescription(String subtotalSuffix);

	/**
	 * Set up the subtotal state for the next interval.
	 * @return			false to stop subtotaling the remaining rows
	 */
	abstract boolean setupNextTransition();

	/**
	 * @param rowItem			The current row being examined, and passed in for convenience.
	 */
	abstract void setupNextReportRow(TxnReportRow rowItem);

	
	/**
	 * Generate report subtotals for the specified Report.
	 **/
	public void subtotal(){
		RecordRow subTotal = delegate.getBlankRow();
		long subTotalAmount = 0;
		
		if(!init()){
			return;
		}
		
		int row = findNextSubtotaledRow(_report,0);
		
		// The count is re-read on every pass because subtotal and blank rows are inserted into the
		// report during the loop.
		while (row < _report.getRowCount()) {
			final RecordRow origRow = _report.getRow(row);
			final TxnReportRow rowItem = (TxnReportRow) origRow.reference;
			final Txn txn;
			// Rows with no TxnReportRow or no transaction are passed over and are neither summed
			// nor checked for a transition.
			if (rowItem == null || (txn = rowItem.getTxn()) == null) {
				row = findNextSubtotaledRow(_report, ++row);
				continue;
				
			}
			
			/* (this is a transaction) */
			if (detectTransition(rowItem)) {
				buildSubtotalRow(subTotal, subTotalAmount);
				_report.insertRow(subTotal, row);
				// Skip past the inserted subtotal so the current transaction row is processed
				// next; with the blank row below, the transaction ends up two rows further down.
				row++;
				_report.insertRow(RecordRow.BLANK_ROW,row);
				row++;
				// A new blank row is needed because the filled row now belongs to the report.
				subTotal = delegate.getBlankRow();
				subTotalAmount = 0;
				// When this returns false, rows after this point get no subtotals and are not
				// summed; the final subtotal then covers nothing and shows zero.
				if (!setupNextTransition()) {
					break;
				}
			}
			
			// This runs after the transition check so the new interval's state is set before this
			// row is counted in it.
			setupNextReportRow(rowItem);
						
			
			// findNextSubtotaledRow already skips rows that are not included, so this check only
			// repeats that rule.
			if (rowItem.isIncluded()) {

				subTotalAmount = sumThisRow(subTotalAmount, rowItem);
				
			}

			row = findNextSubtotaledRow(_report, ++row);
		}
		
		// Don't add subtotals if there was no subtotal description
		String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
		// A null description means no final subtotal row or blank row is added, even when amounts
		// were summed.
		if(subtotalDescription==null) return;
		
		// Set up the final subtotal row
		buildSubtotalRow(subTotal, subTotalAmount);

		//need to add the subtotal
		_report.addRow(subTotal);
		_report.addRow(RecordRow.BLANK_ROW);
	}

	/**
	 * @param currentSum The current sum
	 * @param rowItem The row item whose amount is to be added to the current sum
	 * @return the current sum plus the row's amount converted to the base currency
	 */
	protected long sumThisRow(long currentSum, TxnReportRow rowItem) {
		// Each amount is converted at the transaction's own date, so the same currency can convert
		// at different rates within one subtotal.
		currentSum += CurrencyTable.convertValue(rowItem.getAmount(), rowItem
                .getCurrency(), _baseCurrency, rowItem.getTxn()
                .getDateInt());
		return currentSum;
	}

	/**
	 * Fill in the given row as a subtotal row showing the given amount.
	 * @param subTotal The row to fill in
	 * @param subtotalAmount The subtotal amount in the base currency
	 */
	protected void buildSubtotalRow(RecordRow subTotal, long subtotalAmount) {
		int descCol = delegate.getDescriptionColumn(); 
		int amtCol = delegate.getAmountColumn();
		
		// set colors, total style and alignment
		for (int i = descCol; i <= amtCol; i++) {
			subTotal.color[i] = 1;
			subTotal.total[i] = 1;
			subTotal.align[i] = 2;
			subTotal.labels[i] = " ";
		}
		// negative subtotals get a different color
		if (subtotalAmount < 0) {
			// Only the amount cell changes color; a zero subtotal keeps the normal color.
			subTotal.color[amtCol] = 2;
		}

		// set text
		subTotal.labels[descCol] = getSubtotalDescription(_subtotalSuffix);
		subTotal.labels[amtCol] = _baseCurrency.formatFancy(subtotalAmount, _dec);
	}

	protected Txn getRelevantTxn(TxnReportRow rowItem) {
		return rowItem.getTxn();
	}



	/**
	 * Returns the first row at or after row that has a TxnReportRow and is included, or the row
	 * count if there is none. A start past the end is returned as is.
	 */
	protected static int findNextSubtotaledRow(Report rpt, int row) {
		while (row<rpt.getRowCount()) {
			final RecordRow origRow = rpt.getRow(row);
			final TxnReportRow reportRow = (TxnReportRow) origRow.reference;
			if (reportRow==null) {
				row++;
				continue;
			}
			if (!reportRow.isIncluded()) {
				row++;
				continue;
			}
			return row;
		}
		return row;
	}

}
