package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class LotChooser extends JPanel implements FocusListener {

	private Account account;
	private AccountBook book;
	private JTable table;							//table to show possible buy txns and how many shares to allocate to each
	private SplitTxn sell;
	private int numBuys;							//can be less than size of buySet bc we only show possible buy txns
	private Hashtable<String,Long> buyTable;		//maps buy txns to how many shares of that buy are allocated to the sell
	private TransactionSet tSet;
	private TxnSet accountTxns;						//all txns for the account
	private HashMap<String,Long> buySet;			//maps txnID to number of shares of that buy available (not used by subsequent sells)
	private TxnSet sellSet;							//all sells in the account
	private PelnoviaGUI mdGUI;
	private TxnSet possibleBuys;					//txn set used by JTable
	private CustomDateFormat cdf;
	private char dec;								//decimal character
	private CurrencyType curr;						//currency of account
	private JCurrencyField totalField;				//total number of shares allocated
	private JCurrencyField remainingField;			//total(desired)-allocated
	private JCurrencyField cellField;				//for updating table
	private AbstractTableModel atm;					//for table
	private String txnID;							//sell txn id
	private long shares;							//total number of shares to sell (desired)
	private int date;								//sell txn date
	private Hashtable<String,Long> tagTable;		//used if we want to start with a specific configuration
	
	
	/**
	 * Lot chooser for a sell transaction.
	 * @param account account whose buys we want to choose from, in our case, stock account
	 * @param atxn sell txn
	 * @param mdGUI gui
	 */
	public LotChooser(Account account, AbstractTxn atxn, PelnoviaGUI mdGUI) {
		// The sell's security part holds a negative share value, so it is negated to give a
		// positive count to allocate. A cast failure occurs if atxn is not a SplitTxn.
		this(account, atxn.getUUID(), TxnUtil.parseCostBasisTag((SplitTxn)atxn), atxn.getDateInt(), -1*((SplitTxn)atxn).getValue(), mdGUI);
	}

	/**
	 * Method to be used when full configuration of txnID, tagTable, date, and shares is known.
	 * @param account account whose buys we want to choose from, in our case, stock account
	 * @param txnID absolute ID of sell.
	 * @param tagTable Hashtable mapping UUID -> number of shares of that buy allocated to the sell.
	 * @param date date of sell.
	 * @param shares total # of shares to sell.
	 * @param mdGUI gui
	 */
	public LotChooser(Account account, String txnID, Hashtable<String,Long> tagTable, int date, long shares, PelnoviaGUI mdGUI) {

		this.account = account;
		this.txnID = txnID;
		this.tagTable = tagTable;
		this.date = date;
		this.shares = shares;
		this.mdGUI = mdGUI;
		book = account.getBook();
		buySet = new HashMap<String,Long>();
		sellSet = new TxnSet();
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		char otherDec = dec == ','? '.' : ',';
		curr = account.getCurrencyType();
		this.cdf = prefs.getShortDateFormatter();
		totalField = new JCurrencyField(curr,book.getCurrencies(),dec,otherDec);
		remainingField = new JCurrencyField(curr,book.getCurrencies(),dec,otherDec);
		remainingField.setEditable(false);
		remainingField.setEnabled(false);
		totalField.setEditable(false);
		totalField.setEnabled(false);
		tSet = book.getTransactionSet();
		accountTxns = tSet.getTransactionsForAccount(account);
		// Sorting first means later puts into buySet follow date order, though buySet itself is a
		// HashMap and keeps no order.
		AccountUtil.sortTransactions(accountTxns, 0);
		//filter accountTxns into the buy map and the sell set
		for (int i=0; i<accountTxns.getSize(); i++) {
			AbstractTxn absTxn = accountTxns.getTxn(i);
			InvestTxnType tType = absTxn.getParentTxn().getInvestTxnType();
			if (tType.isBuy() || tType.isSell() ) {
				SplitTxn splitTxn = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				// A buy-or-sell parent whose security part is positive adds shares and counts as a
				// lot; a negative one removes shares and counts as a sell; zero is ignored.
				if (splitTxn.getValue() > 0) {
					// Lot sizes are restated in share terms as of the sell date, so a lot bought
					// before a split is compared in the same units as the shares being sold.
					long adjustedShares = curr.adjustValueForSplitsInt(splitTxn.getDateInt(), splitTxn.getValue(), date);
					buySet.put(splitTxn.getUUID(), adjustedShares);
				}
				else if (splitTxn.getValue() < 0)
					sellSet.addTxn(splitTxn);
			}
			else if (tType.isDividend()) {
				SplitTxn splitTxn = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (splitTxn.getValue() > 0) {
					long adjustedShares = curr.adjustValueForSplitsInt(splitTxn.getDateInt(), splitTxn.getValue(), date);
					buySet.put(splitTxn.getUUID(), adjustedShares);
				}
			}
		}
		//subtract what each sell allocated from the buys it allocated from
		for (int j=0; j<sellSet.getSize(); j++) {
			SplitTxn stxn = (SplitTxn)sellSet.getTxn(j);
			// The sell being edited is skipped so its own earlier allocation does not shrink the
			// shares offered to it.
			if (!stxn.getUUID().equals(txnID)) {
				Hashtable<String,Long> buys = TxnUtil.parseCostBasisTag(stxn);
				// Sells with no cost basis tag allocate from no lot and reduce nothing.
				if (buys==null) continue;
				Set<String> buyIDs = buys.keySet();
				Iterator<String> iter = buyIDs.iterator();
				while (iter.hasNext()) {
					String buyID = iter.next();
					if (buySet.containsKey(buyID)) {
						long buyShares = buySet.get(buyID);
						long soldShares = buys.get(buyID);
						// Allocations are stored in units as of the other sell's date and are
						// moved to this sell's date before subtracting.
						soldShares = curr.adjustValueForSplitsInt(stxn.getDateInt(), soldShares, date);
						long newShare = buyShares - soldShares;
						// The result can be zero or negative when other sells over-allocate a lot;
						// such lots are dropped below.
						buySet.put(buyID, newShare);
					}
				}
			}
		}
		buyTable = tagTable;
		possibleBuys = new TxnSet();
		TxnSet orderSet = new TxnSet();
		Iterator<String> iter = buySet.keySet().iterator();
		while (iter.hasNext()) {
			String idString = iter.next();
			// Only lots dated on or before the sell, with shares still free, can be offered.
			if (accountTxns.getTxnByID(idString).getDateInt() <= date) {
				if (buySet.get(idString)>0)
					orderSet.addTxn(accountTxns.getTxnByID(idString));
			}
		}
		AccountUtil.sortTransactions(orderSet, 0);
		for (int i=0; i<orderSet.getSize(); i++) {
			AbstractTxn atxn = orderSet.getTxn(i);
			String idString = atxn.getUUID();
			// Every branch adds the lot, so the tag table never narrows the rows shown.
			if (buyTable!=null) {
				if (buyTable.containsKey(idString)) {
					possibleBuys.addTxn(atxn);
				}
				else possibleBuys.addTxn(atxn);
			}
			else
				possibleBuys.addTxn(atxn);
		}
		
		numBuys = possibleBuys.getSize();
		atm = new LotChooserModel();
		cellField = new JCurrencyField(account.getCurrencyType(), book.getCurrencies(),dec,otherDec);
		cellField.setBorder(null);
		cellField.addFocusListener(this);
		cellField.setAllowQuickDecimal(false);
		cellField.updatePreferences(prefs);
		table = new JTable(atm);
		table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		// Column 3 is the only editable column and gets the currency field as its editor, so typed
		// values use the account's decimal character.
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(cellField));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		table.setDefaultRenderer(Object.class, renderer);

		JScrollPane jsp = new JScrollPane(table);
		setLayout(new GridBagLayout());
		add(jsp, GridC.getc(0,0).wxy(1,1).colspan(4).fillboth());
		add(new JLabel(mdGUI.getStr("total")+":  "), GridC.getc(2,1).label().east());
		add(totalField, GridC.getc(3,1).field());
		add(new JLabel(mdGUI.getStr("shares_remaining")+":  "), GridC.getc(2,2).label());
		add(remainingField, GridC.getc(3,2).field());		
		setSize(300,300);
		updateTotal();
		// This repeats the last step of updateTotal with the same value.
		remainingField.setValue(shares - total);
	}

	public PelnoviaGUI getMdGUI() {
		return mdGUI;
	}

	public CustomDateFormat getDateFormat() {
		return cdf;
	}

	/**
	 * FocusListener methods
	 */
	public void focusGained(FocusEvent evt) {

	}

	public void focusLost(FocusEvent evt) {
		// Leaving the cell field commits the typed value, so totals update without pressing Enter.
		stopEditing();
	}	

	/**
	 * variable to calculate total shares allocated
	 */
	private long total = 0;

	/**
	 * Totals are summed from the formatted column 3 strings, so the figure always matches what the
	 * table shows, not buyTable directly.
	 */
	public void updateTotal() {

		total = 0;
		for (int row = 0; row < atm.getRowCount(); row++) {
			String s = (String)atm.getValueAt(row, 3);
			total += curr.parse(s, dec);
		}
		totalField.setValue(total);
		remainingField.setValue(shares - total);

	}

	public long getTotal() {
		return total;
	}

	/**
	 * Produces "id:shares;" for each allocated lot in Hashtable order, with no fixed sequence; an
	 * empty string means nothing is allocated. Entries set to zero by editing are still written
	 * out.
	 */
	public String getCostBasisTag() {
		String s = "";
		if (buyTable==null || buyTable.size()==0) return s;
		Set<String> buyIDs = buyTable.keySet();
		Iterator<String> iter = buyIDs.iterator();
		while (iter.hasNext()) {
			String txnID = iter.next();
			s += txnID+":"+buyTable.get(txnID)+";";
		}
		return s;
	}

	public void stopEditing() {
		table.getColumnModel().getColumn(3).getCellEditor().stopCellEditing();
	}

	/**
	 * Start FIFO algorithm
	 */
	public void calculateFifo() {

		// A pending cell edit is committed first, so the buyTable replaced below is not
		// overwritten by a later edit commit.
		stopEditing();
		TxnSet tempSet = possibleBuys.cloneTxns();
		//sorts oldest to newest
		AccountUtil.sortTransactions(tempSet, 0);

		long sold = shares;
		buyTable = new Hashtable<String,Long>();

		// Lots are filled oldest first until the sell is covered. For example, selling 150 from
		// lots of 100 and 80 allocates 100 and 50. If lots run out, the remainder stays
		// unallocated and shows in the remaining field.
		for (int i=0; i<tempSet.getSize() && sold>0; i++) {

			long lotShares = buySet.get(tempSet.getTxn(i).getUUID());
			if (sold <= lotShares) {
				buyTable.put(tempSet.getTxn(i).getUUID(), sold);
				sold = 0;
			}
			else {
				buyTable.put(tempSet.getTxn(i).getUUID(), lotShares);
				sold-=lotShares;
			}
		}
		updateTotal();
		atm.fireTableDataChanged();

	}

	/**
	 * Start LeastGain algorithm
	 */
	public void calculateLeastGain() {

		stopEditing();
		TxnSet tempSet = possibleBuys.cloneTxns();
		//sorts lowest to highest
		quicksortAscending(tempSet, 0, tempSet.getSize()-1);

		long sold = shares;
		buyTable = new Hashtable<String,Long>();

		for (int i=0; i<tempSet.getSize() && sold>0; i++) {

			long lotShares = buySet.get(tempSet.getTxn(i).getUUID());
			if (sold <= lotShares) {
				buyTable.put(tempSet.getTxn(i).getUUID(), sold);
				sold = 0;
			}
			else {
				buyTable.put(tempSet.getTxn(i).getUUID(), lotShares);
				sold-=lotShares;
			}
		}
		updateTotal();
		atm.fireTableDataChanged();

	}

	/**
	 * Table model.
	 */
	private class LotChooserModel extends AbstractTableModel {

		public int getRowCount() {
			return numBuys;
		}

		public int getColumnCount() {
			return 4;
		}

		public Object getValueAt(int row, int column) {

			Object returnVal = "";
			if (column == 0 ) {	//Date
				returnVal = cdf.format(possibleBuys.getTxn(row).getDateInt());
			}
			else if (column == 1) { //Price
				SplitTxn st = (SplitTxn)possibleBuys.getTxn(row);
				double rate = st.getRate();
				// The stored rate is turned into the user's display rate and inverted to show
				// price per share; a zero rate is shown as zero rather than dividing by it.
				rate = CurrencyUtil.getUserRate(st.getParentTxn().getAccount().getCurrencyType(), st.getAccount().getCurrencyType(), rate);
				if (rate != 0)
					rate = 1.0/rate;
				returnVal = StringUtils.formatShortRate(rate, dec);
			}
			else if (column == 2) {
				// Shows shares still free after other sells, not the original lot size.
				long available = buySet.get(possibleBuys.getTxn(row).getUUID());
				returnVal = curr.format(available, dec);
			}
			else if (column == 3) {
				if (buyTable!=null && buyTable.containsKey(possibleBuys.getTxn(row).getUUID())) {
					long allocated = buyTable.get(possibleBuys.getTxn(row).getUUID());
					returnVal = curr.format(allocated, dec);
				}
				else
					returnVal = curr.format(0,dec);
			}
			return returnVal;
		}

		public String getColumnName(int columnIndex) {
			switch(columnIndex) {
			case 0: 
				return mdGUI.getStr("table_column_date");
			case 1:
				return mdGUI.getStr("table_column_price");
			case 2:
				return mdGUI.getStr("shares_available");
			case 3:
				return mdGUI.getStr("shares_allocated");
			default:
				return "";
			} 
		}	

		public boolean isCellEditable(int row, int column) {
			return column == 3;
		}

		public void setValueAt(Object value, int row, int column) {

			if (column == 3) {
				if (buyTable==null)
					buyTable = new Hashtable<String,Long>();
				// Input is clamped to the range 0 through the lot's available shares, which is
				// read back from the formatted column 2 text.
				long val = curr.parse(String.valueOf(value), dec);
				long oldVal = curr.parse(String.valueOf(getValueAt(row,2)), dec);
				if (val > oldVal) {
					val = oldVal;
				}
				else if (val < 0)
					val = 0;

				buyTable.put(possibleBuys.getTxn(row).getUUID(), val);
				fireTableCellUpdated(row, column);
				updateTotal();
			}
		}
	}

	/**
	 * Method for quicksorting txn by lowest to highest rate, first, to start LeastGain algorithm.
	 */
	private void quicksortAscending(TxnSet transactions, int first, int last) {

		if (first < last) {
			int piv_index = partitionAscending(transactions, first, last);
			// The recursion splits at the returned index and keeps the pivot side in the upper
			// half; a side of one element is not sorted further.
			if (piv_index - 1 - first > 0) quicksortAscending(transactions, first, piv_index - 1);
			if (last - piv_index > 1) quicksortAscending(transactions, piv_index, last);
		}
	}

	private int partitionAscending(TxnSet transactions, int firstIdx, int lastIdx) {

		// The midpoint is written this way so that first plus last cannot overflow.
		final int pivotIdx = (lastIdx - firstIdx)/2 + firstIdx;
		SplitTxn pivot = (SplitTxn)transactions.getTxnAt(pivotIdx);
		int first = firstIdx;
		int last = lastIdx;

		while (true) {
			while (last >= firstIdx && compRate((SplitTxn)transactions.getTxnAt(last),pivot) > 0) {
				last--;
			}
			while (first <= lastIdx && compRate((SplitTxn)transactions.getTxnAt(first),pivot) < 0){
				first++;
			}
			if (first >= last)
				break;
			else 
				transactions.swap(first, last);
		}
		return last;
	}

	public double compRate(SplitTxn t1, SplitTxn t2) {
		// This compares raw stored rates, not the displayed inverted price. Only the sign of the
		// difference matters.
		double diff = t1.getRate()-t2.getRate();
		if (diff == 0) {
			return compDateEntered(t1, t2);
		}
		else
			return diff;
	}

	public int compDateEntered(SplitTxn t1, SplitTxn t2) {
		//compares date entered.  if equal -> sort by UUID.
		long dt1 = t1.getDateEntered(), dt2 = t2.getDateEntered();
		if (dt1 < dt2)
			return -1;
		if (dt1 > dt2)
			return 1;
		String u1 = t1.getUUID(), u2 = t2.getUUID();
		return u1.compareTo(u2);

	}

	public void setSellTxn(SplitTxn sellTxn, TxnSet sellSet) {

		this.sellSet = sellSet;
		buySet = new HashMap<String,Long>();

		//No sell txn selected.  Reset table model, table rows=0, etc.
		if (sellTxn == null) {
			shares = 0;
			date = DateUtil.getStrippedDateInt();
			buyTable = new Hashtable<String,Long>();
			numBuys = 0;
			table.setEnabled(false);
			atm.fireTableDataChanged();
			updateTotal();
			return;
		}

		shares = -1 * sellTxn.getValue();
		date = sellTxn.getDateInt();

		//filter accountTxns to be one txnSet - buys.
		for (int i=0; i<accountTxns.getSize(); i++) {
			AbstractTxn absTxn = accountTxns.getTxn(i);
			InvestTxnType tType = absTxn.getParentTxn().getInvestTxnType();
			// Unlike the constructor, negative security parts are not collected here; the sells to
			// subtract come from the sellSet argument.
			if (tType.isBuy() || tType.isSell() ) {
				SplitTxn splitTxn = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (splitTxn.getValue() > 0) {
					buySet.put(splitTxn.getUUID(), curr.adjustValueForSplitsInt(splitTxn.getDateInt(), splitTxn.getValue(), date));
				}
			}
			else if (tType.isDividend()) {
				SplitTxn splitTxn = TxnUtil.getSecurityPart(absTxn.getParentTxn());
				if (splitTxn.getValue() > 0)
					buySet.put(splitTxn.getUUID(), curr.adjustValueForSplitsInt(splitTxn.getDateInt(), splitTxn.getValue(), date));
			}
		}
		//subtract what each sell allocated from the buys it allocated from
		for (int j=0; j<sellSet.getSize(); j++) {
			SplitTxn stxn = (SplitTxn)sellSet.getTxn(j);
			if (!stxn.getUUID().equals(sellTxn.getUUID())) {
				Hashtable<String,Long> buys = TxnUtil.parseCostBasisTag(stxn);
				if (buys==null) continue;
				Set<String> buyIDs = buys.keySet();
				Iterator<String> iter = buyIDs.iterator();
				while (iter.hasNext()) {
					String buyID = iter.next();
					if (buySet.containsKey(buyID)) {
						long buyShares = buySet.get(buyID);
						long soldShares = buys.get(buyID);
						soldShares = curr.adjustValueForSplitsInt(stxn.getDateInt(), soldShares, date);
						long newShare = buyShares - soldShares;
						buySet.put(buyID, newShare);
					}
				}
			}
		}
		// Starts from the sell's saved allocation, which may be null when it has no tag; column 3
		// then shows zero.
		buyTable = TxnUtil.parseCostBasisTag(sellTxn);
		possibleBuys = new TxnSet();
		TxnSet orderSet = new TxnSet();

		Iterator<String> iter = buySet.keySet().iterator();
		while (iter.hasNext()) {
			String idString = iter.next();
			AbstractTxn buyTxn = accountTxns.getTxnByID(idString);
			// Unlike the constructor, lots with zero free shares are kept here, so exhausted
			// lots still appear as rows; lots with negative free shares are dropped.
			if (buyTxn.getDateInt() <= date && buySet.get(idString) >= 0) {
				orderSet.addTxn(buyTxn);
			}
		}

		orderSet.copyInto(possibleBuys);
		AccountUtil.sortTransactions(possibleBuys, 0);
		numBuys = possibleBuys.getSize();
		table.setEnabled(true);
		atm.fireTableDataChanged();
		updateTotal();
	}
}
