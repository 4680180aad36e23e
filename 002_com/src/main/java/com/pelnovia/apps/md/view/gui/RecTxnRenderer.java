/*
 * Paints one transaction as a reconciler row of five columns: date, check number, description,
 * cleared status and amount. Column widths come from font metrics, and the description column
 * takes whatever width is left. Two switch methods translate between legacy sort-order IDs and
 * these column positions, so clicking a column header can sort by the matching field.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TxnSortOrder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

final public class RecTxnRenderer extends AbstractTxnRenderer {
	public RecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book,
			boolean twoLines, TransactionSortListener sortListener) {
		this(mdGUI, book, twoLines, Color.white, sortListener);
	}

	public RecTxnRenderer(PelnoviaGUI mdGUI, AccountBook book,
			boolean twoLines, Color bgc, TransactionSortListener sortListener) {
		super(mdGUI, book, twoLines, bgc, bgc,
			"gui.reconciler_column_widths", sortListener);
		init();
	}

	protected String[] getFirstRowLabels() {
		return new String[] {
			"table_column_date",        // index 0
			"table_column_checknum",    // index 1
			"table_column_description", // index 2
			"table_column_clearedchar", // index 3
			"table_column_amount",      // index 4
		};
	}

	protected String[] getSecondRowLabels() {
		return new String[] { null, null, null, null, null };
	}

	public final Dimension getPreferredSize() {
		// The width is fixed at 200, and the height doubles when the renderer shows two lines.
		return new Dimension( 200, (twoLines ? rowHeight * 2 : rowHeight) );
	}

	protected int[] getPreferredFieldWidths( FontMetrics fm, int rowWidth ) {
		// Each measured column is capped at an equal fifth of the row width, and the check-number
		// column reuses the amount width.
		int amtWidth = Math.min( rowWidth / getColumnCount(), fm.stringWidth( "800000000" ) );
		int[] cols = new int[getColumnCount()];
		cols[0] = Math.min( rowWidth / getColumnCount(), fm.stringWidth( "88-88-8888" ) );
		cols[1] = amtWidth;
		cols[3] = 15;
		cols[4] = amtWidth;

		// The description column absorbs the remainder; for example, with rowWidth 500, date 70
		// and amount 80, it gets 500 - (80 + 70 + 15 + 80) = 255.
		cols[2] = rowWidth - (cols[4] + cols[0] + cols[3] + cols[1]);
		return cols;
	}

	protected final int getColumnCount() {
		return 5;
	}

	protected final int getSizeableColumn() {
		return 2;
	}

	protected final void paintTransaction( Graphics g ) {

		AbstractTxn atxn = transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();

		Shape c = g.getClip();

		paintDate( g, c, row1Headers[0], atxn.getDateInt() );

		String checkNum = atxn.getCheckNumber();
		// When the transaction has no check number of its own and exactly one linked transaction,
		// that one's number is shown in brackets.
		if( checkNum.length() == 0 && atxn.getOtherTxnCount() == 1 ) {
			checkNum = atxn.getOtherTxn( 0 ).getCheckNumber();
			if( checkNum.length() > 0 ) {
				checkNum = "[" + checkNum + "]";
			}
		}
		paintField( g, c, row1Headers[1], checkNum, (byte)1 );

		paintField( g, c, row1Headers[2], atxn.getDescription(), (byte)1 );

		drawClearedStatus( g, c, row1Headers[3], atxn.getStatus() );

		paintField( g, c, row1Headers[4],
			curr.formatSemiFancy( atxn.getValue(), dec ), (byte)0 );
	}

	// maps a transaction-set column index to the view column index
	protected final int columnModelToView( TxnSortOrder order ) {
		// Legacy IDs 4 and 12 both land on the cleared column, and any other ID gives -1.
		switch( order.getLegacyID() ) {
			case 0: return 0;   // date
			case 9: return 1;   // check number
			case 2: return 2;   // description
			case 4:
			case 12: return 3;  // cleared status
			case 3: return 4;   // amount
		}
		return -1;
	}

	// maps a view column index to the transaction-set column index
	protected final TxnSortOrder columnViewToModel( int view ) {
		switch( view ) {
			case 0: return TxnSortOrder.fromInt(0, true);
			case 1: return TxnSortOrder.fromInt(9, true);
			case 2: return TxnSortOrder.fromInt(2, true);
			// Column 3 maps back only to ID 4, so an order starting as 12 comes back as 4.
			case 3: return TxnSortOrder.fromInt(4, true);
			case 4: return TxnSortOrder.fromInt(3, true);
		}
		return null;
	}
}
