/*
 * Runs a modal dialog for matching each sale in an investment account to the buy lots it draws on.
 * The constructor walks the account's transactions in date-then-amount order and keeps only buys,
 * sells and dividends. A security split with a negative value goes into sellSet and a positive one
 * goes into buySet. Each sale becomes a row of the left table, and choosing a row loads it into
 * the LotChooser. Before another sale is loaded, the chooser's cost-basis tag is saved onto the
 * current sale and that sale is recorded in modifiedTxns. OK checks that every sale's allocated
 * shares match its size and only then syncs the recorded transactions.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class HeavyLotIDPanel
  extends SecondaryDialog
  implements ListSelectionListener, OKButtonListener
{
	private Account acct;
	private PelnoviaGUI mdGUI;
	private AccountBook book;
	private TransactionSet tSet;
	private AbstractTxn sellTxn;
	private JTable sellTable;
	private LotChooser lc;
	private TxnSet sellSet;
	private TxnSet buySet;
	/**
	 * Collects, without duplicates, the sale splits whose cost_basis parameter has been written;
	 * OK syncs their parents.
	 */
	private TxnSet modifiedTxns = new TxnSet();
	private CustomDateFormat cdf;
	private UserPreferences prefs;
	private CurrencyType curr;
	private char dec;
	private char comChar;
	
	public HeavyLotIDPanel(Account account, PelnoviaGUI mdGUI) {
		// The dialog is modal (last argument true) and has no parent frame.
		super(mdGUI, (Frame)null, mdGUI.getStr("heavy_lot_panel") + ": " + account.getAccountName(), true);
		acct = account;
		this.mdGUI = mdGUI;
		prefs = mdGUI.getMain().getPreferences();

		dec = prefs.getDecimalChar();
		curr = acct.getCurrencyType();
		cdf = new CustomDateFormat(prefs.getShortDateFormat());
		sellSet = new TxnSet();
		buySet = new TxnSet();
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		book = acct.getBook();
		tSet = book.getTransactionSet();
		TreeSet<AbstractTxn> accountTxns = new TreeSet<AbstractTxn>(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR);
		// Fills accountTxns with this account's transactions, ordered first by date and then by
		// amount.
		tSet.getTransactions(new TxnAccountSearch(acct), accountTxns);
		
		for (AbstractTxn absTxn : accountTxns) {
			//-- only buy, sell and dividend transactions take part in lot matching
			InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
			if(! (type.isBuy() || type.isSell() || type.isDividend())) {
				continue;
			}
			SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
			if (split == null) {
				System.err.println("HeavyLOTIDPanel constructor null split found.");
				continue;
			}
			// The split's sign sorts it: a value of -500 is a sale and goes to sellSet, +500 is a
			// buy, and zero is skipped. The stored split is taken at the same index from the
			// parent's duplicate(), so edits work on that result.
			if (split.getValue() < 0L) {
				SplitTxn duplicateSplit = split.getParentTxn().duplicate().getSplit(split.getParentTxn().indexOfSplit(split));
				sellSet.addTxn(duplicateSplit);
			} else if (split.getValue() > 0L) {
				SplitTxn duplicateSplit = split.getParentTxn().duplicate().getSplit(split.getParentTxn().indexOfSplit(split));
				buySet.addTxn(duplicateSplit);
			}
		}
		
		if (sellSet != null) {
			// The chooser starts on the first sale; valueChanged later switches it to the chosen
			// row.
			lc = new LotChooser(acct, sellSet.getTxn(0), mdGUI);
		}
		LotTableModel atm = new LotTableModel();
		sellTable = new JTable(atm);
		sellTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		sellTable.getSelectionModel().addListSelectionListener(this);
		sellTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		mainPanel.add(new JTextPanel(mdGUI.getStr("match_lots2")),
				GridC.getc(0, 0).wx(1).colspan(2).fillboth().insets(0,0,24,0));
		
		mainPanel.add(new JLabel(mdGUI.getStr("table_column_sales")),
				GridC.getc(0, 1).center().insets(0,0,0,8));
		// The weights 3/7 and 4/7 give the sales table about 43% and the lot chooser about 57% of
		// the width.
		mainPanel.add(new JScrollPane(sellTable),
				GridC.getc(0, 2).wxy(3.0f/7, 1).fillboth().insets(0,0,0,8));
		
		mainPanel.add(new JLabel(mdGUI.getStr("table_column_buys")),
				GridC.getc(1, 1).center().insets(0, 0, 0, 0));
		mainPanel.add(lc,
				GridC.getc(1, 2).wxy(4.0f/7, 1).fillboth());
		
		mainPanel.add(new OKButtonPanel(mdGUI, this),
				GridC.getc(0, 3).wx(1).fillx().colspan(2).insets(16, 0, 0, 0));
		
		
		mainPanel.setBorder(new EmptyBorder(16, 16, 10, 16));
		getContentPane().add(mainPanel);
		// sellTxn has to be set before the row is selected, because selecting row 0 fires
		// valueChanged, and updateBuyList there writes to sellTxn.
		sellTxn = sellSet.getTxn(0);
		sellTable.setRowSelectionInterval(0, 0);
		
		setRememberSizeLocationKeys("gui.heavy_lot_size", "gui.heavy_lot_location", new Dimension(600, 450));
	}

	public PelnoviaGUI getMdGUI() {
		return mdGUI;
	}

	public char getChar() {
		return dec;
	}
	
	public CurrencyType getCurrType() {
		return curr;
	}
	
	public CustomDateFormat getDateFormat() {
		return cdf;
	}
	
	/**
	 * stopEditing commits any open edit in the chooser, and updateBuyList then saves the current
	 * sale's tag. Only if every sale's shares check out are the modified parents synced and the
	 * dialog closed; otherwise it stays open.
	 */
	private void okButtonPressed() {
		lc.stopEditing();
		updateBuyList();
		if (sharesCheck()) {
			Iterator it = modifiedTxns.iterator();
			while (it.hasNext()) {
				((AbstractTxn)it.next()).getParentTxn().syncItem();
			}
			goAwayNow();
		}
	}

	private void cancelButtonPressed() {
		goAwayNow();
	}

	/**
	 * Only OK_OPTION and CANCEL_OPTION are acted on; other button numbers are ignored.
	 */
	public void buttonPressed(int buttonNum) {
		if (buttonNum == JOptionPane.OK_OPTION) {
			okButtonPressed();
		} else if (buttonNum == JOptionPane.CANCEL_OPTION) {
			cancelButtonPressed();
		}
	}

	/**
	 * updateBuyList runs while sellTxn still holds the previously shown sale, so that sale's
	 * allocation is saved before the newly selected row is loaded.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if(e != null && e.getValueIsAdjusting()) {
			return;
		}
		ListSelectionModel lsm = sellTable.getSelectionModel();
		
		if (!lsm.isSelectionEmpty()) {
			lc.setEnabled(true);
			updateBuyList();
			
			int row = lsm.getMinSelectionIndex();
			sellTxn = sellSet.getTxn(row);
			lc.setSellTxn((SplitTxn)sellTxn, sellSet);
			repaint();
		} else {
			lc.setSellTxn(null, sellSet);
		}
	}
	
	/**
	 * Records a transaction once, using contains as the duplicate check.
	 */
	synchronized void txnWasModified(AbstractTxn txn) {
		if (modifiedTxns.contains(txn)) {
			return;
		}
		modifiedTxns.addTxn(txn);
	}
	
	public void updateBuyList() {
		// Stores the chooser's current tag under "cost_basis" on the sale being shown, then
		// reloads the chooser with it.
		sellTxn.setParameter("cost_basis", lc.getCostBasisTag());
		txnWasModified(sellTxn);
		lc.setSellTxn((SplitTxn)sellTxn, sellSet);
		repaint();
	}
	
	/**
	 * Loads each sale into the chooser in turn and compares the shares allocated from buySet with
	 * the sale's size. Example: a sale valued -100 needs a total of exactly 100. At the first
	 * mismatch it shows a message, brings the dialog to the front and returns false, and the
	 * chooser is left on that sale.
	 */
	public boolean sharesCheck() {
		for (int k = 0; k < sellSet.getSize(); k++) {
			SplitTxn checkTxn = (SplitTxn)sellSet.getTxn(k);
			lc.setSellTxn(checkTxn, sellSet);
			long total = TxnUtil.getNumShares(buySet, checkTxn);
			if (total != -1*checkTxn.getValue()) {
				System.err.println(" "+total+" != "+(-1L * checkTxn.getValue()));
				mdGUI.showInfoMessage(mdGUI.getStr("allocated_too_many_shares"));
				toFront();
				requestFocus();
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Backs the sales table with one row per entry of sellSet and three columns: date, price and
	 * shares sold.
	 */
	private class LotTableModel extends AbstractTableModel {
		
		public int getRowCount() {
			return sellSet.getSize();
		}
		
		public int getColumnCount() {
			return 3;
		}
		
		public Object getValueAt(int row, int column) {
			Object returnVal = "";
			if (column == 0) {
				returnVal = cdf.format(sellSet.getTxn(row).getDateInt());
			} else if (column == 1) {
				SplitTxn split = (SplitTxn)sellSet.getTxn(row);
				double rate = split.getRate();
				// The split's rate is converted to the user's rate and then inverted, for example
				// 0.04 becomes 25. A zero rate is left as zero to avoid dividing by zero.
				rate = CurrencyUtil.getUserRate(split.getParentTxn().getAccount().getCurrencyType(), split.getAccount().getCurrencyType(), rate);
				if (rate != 0) {
					rate = 1.0 / rate;
				}
				returnVal = StringUtils.formatShortRate(rate, dec);
				
			} else if (column == 2) {
				// The sale's value is negated so that the shares show as positive, for example
				// -500 shows as 500, formatted with the account currency type and the decimal
				// character.
				returnVal = curr.format(-1*sellSet.getTxn(row).getValue(), dec);
			}
			return returnVal;
		}

		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
				case 0 :
					return mdGUI.getStr("table_column_date");
				case 1 :
					return mdGUI.getStr("table_column_price");
				case 2 :
					return mdGUI.getStr("shares_sold");
				default :
					return "";
			}
		}
	} 	
}
