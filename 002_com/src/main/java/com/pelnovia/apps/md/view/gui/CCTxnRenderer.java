/*
 * Draws one row of a credit card account's transaction list, with an optional second line, on top
 * of the shared AbstractTxnRenderer painting code. The first line holds date, check number,
 * description, account, cleared status, the amount in either the charge or the payment column, and
 * the running balance. The second line holds the tax date, the memo and, for transfers into
 * another currency, an exchange rate. getPreferredFieldWidths sizes the eight columns. The two
 * column-mapping methods translate between the sort model's column numbers and this renderer's
 * view columns, returning -1 where there is no match.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

public final class CCTxnRenderer extends AbstractTxnRenderer {

	public CCTxnRenderer(PelnoviaGUI mdGUI,
			AccountBook book,
			boolean twoLines,
			TransactionSortListener sortListener) {
		// Defaults the two alternating row colours to cyan and white.
		this(mdGUI,
			 book,
			 twoLines,
			 Color.cyan,
			 Color.white,
			 sortListener);
	}

	public CCTxnRenderer(PelnoviaGUI mdGUI,
			AccountBook book,
			boolean twoLines,
			Color color1,
			Color color2,
			TransactionSortListener sortListener) {
		super(mdGUI, book, twoLines, color1, color2, "gui.cctxn_column_widths", sortListener);
		init();
	}

	protected String[] getFirstRowLabels() {
		return (new String[]
				   {
				"table_column_date",
				"table_column_checknum",
				"table_column_description",
				"table_column_account",
				"table_column_clearedchar",
				"table_column_cc_charge",
				"table_column_cc_pmt",
				"table_column_balance"
				   }
					);
	}

	protected String[] getSecondRowLabels() {
		// Null entries mark columns with no second-line header.
		return (new String[]
				   {
				"table_column_taxdate",
				null,
				"table_column_memo",
				"table_column_rate",
				null,
				null,
				null,
				null
				   }
		);
	}

	public void preferencesUpdated() {
		// Only the low 24 bits of each stored int are used, because Color(int) builds an opaque
		// colour.
		setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1", 0xffffffff)));
		setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2", 0xffe9fdfd)));
	}

	protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
		// Currency-style columns take the width of a twelve-digit sample string, but never more
		// than an eighth of the row.
		int currencyWidth = Math.min(rowWidth / 8, fm.stringWidth("800000000000"));
		int[] cols = new int[getColumnCount()];
		cols[0] = Math.min(rowWidth / 8, fm.stringWidth("88-88-8888__"));
		cols[1] = currencyWidth;
		cols[4] = 15;
		cols[5] = currencyWidth;
		cols[6] = currencyWidth;
		cols[7] = currencyWidth;
		// the remaining width is shared 2:1 between description and account
		int totalStaticWidth = cols[4] + cols[0] + currencyWidth * 4;
		cols[2] = 2 * (rowWidth - totalStaticWidth) / 3;
		cols[3] = (rowWidth - totalStaticWidth) / 3;
		return cols;
	}

	protected final int getColumnCount() {
		return 8;
	}

	protected final int getSizeableColumn() {
		return 2;
	}

	protected final void paintTransaction(Graphics g) {
		AbstractTxn atxn = this.transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();

		Shape c = g.getClip();
		
		String checkNum = atxn.getCheckNumber();
		// A transaction with no check number of its own but exactly one other side shows the other
		// side's number in brackets. If that number is empty too, the result is "[]" (length 2),
		// which is blanked.
		if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
			checkNum = "[" + atxn.getOtherTxn(0).getCheckNumber() + "]";
			if (checkNum.length() == 2) {
				checkNum = "";
			}
		}

		paintDate   (g, c, row1Headers[0], atxn.getDateInt());
		paintField  (g, c, row1Headers[1], checkNum, (byte)1);
		paintField  (g, c, row1Headers[2], atxn.getDescription(), (byte)1);
		paintAcct   (g, c, row1Headers[3], atxn);
		drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());
		
		long amount = atxn.getValue();

		// Zero and negative values go to the charge column, negated so they show as positive. For
		// example, -2500 is shown as 2500 under charges, and any positive value goes under
		// payments.
		if (amount <= 0) {
			paintField(g, c, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte)0);
		} else {
			paintField(g, c, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte)0);
		}
		g.setColor((balance >= 0) ? Color.blue : Color.red);
		paintField(g, c, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte)0);
		// Resetting to black keeps the balance colour from leaking into the fields painted after
		// it.
		g.setColor(Color.black);

		if (twoLines) {
			// The tax date is drawn only when it differs from the posting date.
			if (atxn.getTaxDateInt() != atxn.getDateInt()) {
				g.setColor(Color.darkGray);
				paintDate (g, c, row2Headers[0], atxn.getTaxDateInt());
				g.setColor(Color.black);
			}
			// This is an exact class test, so any class other than ParentTxn itself falls through
			// to the SplitTxn branch.
			if (transaction.getClass() == ParentTxn.class) {
				ParentTxn ptxn = (ParentTxn)atxn;
				paintField(g, c, row2Headers[2], ptxn.getMemo(), (byte)1);
				// A rate is only shown for a single split whose account currency is a different
				// CurrencyType object. Any failure is printed to stderr and the rate cell is left
				// blank, while the rest of the row still paints.
				if (ptxn.getSplitCount() == 1) {
					SplitTxn otxn = ptxn.getSplit(0);
					CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
					if (otherCurr != curr) {
						try {
							double rate = otxn.getRate();
							// getUserRate receives the stored rate together with both currencies,
							// and its result is what gets displayed.
							rate      = this.currencyTable.getUserRate(curr, otherCurr, rate);
							paintField(g, c, row2Headers[3], StringUtils.formatRate(rate, dec), (byte)1);
						} catch (Exception e) {
							System.err.println("Got exception: " + e);
							e.printStackTrace(System.err);
						}
					}
				}
			} else {
				SplitTxn stxn = (SplitTxn)atxn;
				ParentTxn otxn = stxn.getParentTxn();
				paintField(g, c, row2Headers[2], otxn.getMemo(), (byte)1);
				CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
				// For a split, the memo and currency both come from the parent transaction's
				// account.
				if (otherCurr != curr) {
					try {
						double rate = stxn.getRate();
						rate    = this.currencyTable.getUserRate(curr, otherCurr, rate);
						String srate = StringUtils.formatRate(rate, dec);
						paintField(g, c, row2Headers[3], srate, (byte)1);
					} catch (Exception e) {
						System.err.println("Got exception: " + e);
						e.printStackTrace(System.err);
					}
				}
			}			
		}
	}

	protected final int columnModelToView(int col) {
	    // Model columns 4 and 12 both map to view column 4, and any model column not listed
	    // returns -1.
	    switch (col) {
		case 0:
			return 0;
		case 2:
			return 2;
		case 3:
			return 5;
		case 4:
	    case 12:
			return 4;
		case 5:
			return 3;
		case 9:
			return 1;
		default:
			return -1;
		}
	}

	protected final int columnViewToModel(int col) {
	    switch (col) {
	    case 0:
			return 0;
	    case 1:
	    	return 9;
	    case 2:
	    	return 2;
	    case 3:
	    	return 5;
	    case 4:
	    	return 4;
	    case 5:
	    	return 3;
	    case 6:
			return 3;
	    default:
	    	return -1;
		}
	}

}
