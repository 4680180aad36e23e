package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Transaction renderer for loan accounts
 */
public final class LoanTxnRenderer extends AbstractTxnRenderer {
	/**
	 * Create a new transaction renderer
	 * @param mdGUI the gui
	 * @param book the book
	 * @param twoLineDisplay whether we should display with two lines
	 * @param listener the listener for sort changes
	 */
	public LoanTxnRenderer(
		PelnoviaGUI mdGUI,
		AccountBook book,
		boolean twoLineDisplay,
		TransactionSortListener listener) {
		this(
			mdGUI,
			book,
			twoLineDisplay,
			Color.cyan,
			Color.white,
			listener);
	}


	/**
	 * Create a new transaction renderer
	 * @param mdGUI the gui
	 * @param book the book
	 * @param twoLineDisplay whether we should display with two lines
	 * @param color1 the background color for even-numbered rows
	 * @param color2 the background color for odd-numbered rows
	 * @param listener the listener for sort changes
	  */
	public LoanTxnRenderer(
		PelnoviaGUI mdGUI,
		AccountBook book,
		boolean twoLineDisplay,
		Color color1,
		Color color2,
		TransactionSortListener listener) {
		// The preference key passed here holds the column widths saved for this renderer, kept
		// apart from those of other transaction renderers.
		super(mdGUI, book, twoLineDisplay, color1, color2, "gui.loan_txn_column_widths", listener);
		init();
	}

	/**
	 * Get the keys for the headers of the first row of the table
	 * @return the keys of the headers of the first row
	 */
	protected String[] getFirstRowLabels() {
		return new String[] {
			"table_column_date",
			"table_column_account",
			"table_column_clearedchar",
			"table_column_debit",
			"table_column_balance" };
	}

	/**
	 * Get the keys for the headers of the second row of the table
	 * @return the keys of the headers of the second row
	 */
	protected String[] getSecondRowLabels() {
		// Nulls leave the second row empty under columns 2 to 4; column 2 still gets the exchange
		// rate painted under it in paintTransaction.
		return new String[] { "table_column_taxdate", "table_column_memo", null, null, null };
	}

	/**
    * Override the super's preferred size to tell the world we'd really like to
    * show up at 350 pixels wide.
    * @return the new preferred size
	 */
	public Dimension getPreferredSize() {
		return new Dimension(350, twoLines ? rowHeight * 2 : rowHeight);
	}
	
	/**
	 * Gather the preferred sizes of all the fields.
	 * @param fm the font
	 * @param rowWidth the width of the row
	 * @return an array of integers, one for each column
	 */
	protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
		// Each currency column gets an equal share of the row, but never more than the width of a
		// 12-digit number in this font.
		int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000"));
		int cols[] = new int[getColumnCount()];
		cols[0] = currencyWidth;
		cols[2] = 16;
		cols[3] = currencyWidth;
		cols[4] = currencyWidth + 6;
		int totalStaticWidth =
			cols[0]
				+ cols[2]
				+ cols[3]
				+ cols[4];
		// Column 1 takes all width left after columns 0, 2, 3 and 4.
		cols[1] = rowWidth - totalStaticWidth;
		return cols;
	}

	/**
	 * Get the count of columns that are handled by this renderer
	 * @return the number of columns
	 */
	protected final int getColumnCount() {
		return 5;
	}

	/**
	 * Get the single column which is allowed to grow/shrink
	 * @return the column to grow/shrink
	 */
	protected final int getSizeableColumn() {
		return 1;
	}

	/**
	 * This method is called to align and paint the columns into
	 * position into the Graphics object. Use the method <code>paintField</code>
	 * and <code>paintDate</code> to respectively paint a Strings and a Dates.
	 * @param g the graphics to use to paint
	 */
	protected final void paintTransaction(Graphics g) {
		AbstractTxn atxn = transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();
		Shape c = g.getClip();
		paintDate(g, c, row1Headers[0], atxn.getDateInt());
		paintAcct(g, c, row1Headers[1], atxn);
		drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
		long amount = atxn.getValue();
		// Negative amounts are drawn in red as positive numbers, and the colour is set back to
		// black so later fields are not painted red.
		if (amount < 0) {
			g.setColor(Color.red);
			paintField(
				g,
				c,
				row1Headers[3],
				curr.formatSemiFancy(-amount, dec),
				(byte) 0);
			g.setColor(Color.black);
		} else {
			paintField(
				g,
				c,
				row1Headers[3],
				curr.formatSemiFancy(amount, dec),
				(byte) 0);
		}
		g.setColor(balance >= 0 ? Color.blue : Color.red);
		paintField(g, c, row1Headers[4], curr.formatSemiFancy(balance, dec), (byte) 0);
		g.setColor(Color.black);
		if (twoLines) {
			// The tax date is shown only when it differs from the transaction date.
			if (atxn.getTaxDateInt() != atxn.getDateInt()) {
				g.setColor(Color.darkGray);
				paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
				g.setColor(Color.black);
			}
			// The exact class is compared, so a subclass of ParentTxn falls into the else branch
			// and gets cast to SplitTxn.
			if (transaction.getClass() == ParentTxn.class) {
				ParentTxn ptxn = (ParentTxn) atxn;
				paintField(g, c, row2Headers[1], ptxn.getMemo(), (byte) 1);
				// An exchange rate is shown only for a single split, since with several splits
				// there would be more than one rate.
				if (ptxn.getSplitCount() == 1) {
					SplitTxn otxn = ptxn.getSplit(0);
					CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
					if (otherCurr != curr) {
						try {
							// The stored rate is turned into the form the user sees with
							// getUserRate before formatting. A failure here is only logged, so the
							// rest of the row still paints.
							double rate = otxn.getRate();
							rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
							paintField(
								g,
								c,
								row2Headers[2],
								StringUtils.formatRate(rate, dec),
								(byte) 1);
						} catch (Exception e) {
							System.err.println("Got exception: " + e);
							e.printStackTrace(System.err);
						}
					}
				}
			} else {
				SplitTxn stxn = (SplitTxn) atxn;
				ParentTxn otxn = stxn.getParentTxn();
				paintField(g, c, row2Headers[1], otxn.getMemo(), (byte) 1);
				CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
				if (otherCurr != curr) {
					try {
						double rate = stxn.getRate();
						rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
						paintField(
							g,
							c,
							row2Headers[2],
							StringUtils.formatRate(rate, dec),
							(byte) 1);
					} catch (Exception e) {
						System.err.println("Got exception: " + e);
						e.printStackTrace(System.err);
					}
				}

			}
		}
	}

	/**
	 * Convert between view and model column
	 * @param col the model column
	 * @return the view column
	 */
	protected final int columnModelToView(TxnSortOrder col) {
		if (col == null)
			return -1;
		// Descending orders map to the same view column as their ascending form.
		col = col.getAscendingOrder();
		if (col.isDateOrder())
			return 0;
		switch (col) {
			case ACCOUNT :
				return 1;
			case AMOUNT :
				// The AMOUNT sort maps to view column 3, where the amount is painted under
				// row1Headers[3].
				return 3;
			default :
				return -1;
		}
	}

	/**
	 * Convert between view and model column
	 * @param col the view column
	 * @return the model column
	 */
	protected final TxnSortOrder columnViewToModel(int col) {
		switch (col) {
			case 0 :
				return TxnSortOrder.defaultDateOrder();
			case 1 :
				return TxnSortOrder.ACCOUNT;
			case 3 :
				return TxnSortOrder.AMOUNT;
			default :
				return null;
		}
	}

}
