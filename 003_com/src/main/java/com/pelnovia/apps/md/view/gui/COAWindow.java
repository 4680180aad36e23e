/*
 * Shows the accounts of a book as a flat table whose first column is drawn as an indented tree,
 * with each account's type and, optionally, its balance and total. COATableModel builds the rows
 * from the book's root, keeping only accounts the filter accepts and skipping the children of
 * collapsed accounts; expand flags are stored per account in the book's local storage. Buttons,
 * keystrokes and the right-click popup all lead to calls on mdGUI. The model listens to the book
 * and to preferences until goneAway detaches it. AccountsPrinter prints the same rows, scaling the
 * on-screen column widths to the page.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Extension to the SecondaryFrame that displays a window with an overview
 * of the current account set.
 */
public class COAWindow extends SecondaryFrame implements ActionListener {
	
	/** the number of pixels between columns horizontally */ 
	private int COLUMN_SPACING = 4 ;

	/**
	 * Taken from the root passed to the constructor; the model always walks book.getRootAccount(),
	 * so that root only supplies the book.
	 */
	private AccountBook book ;
	/**
	 * Holds the per-account expand flags under the key UUID + "::expand_in_coa"; a missing flag
	 * reads as expanded.
	 */
	private LocalStorage storage ;
	private JTable acctTable ;
	/**
	 * Decides which accounts become rows and which children count toward the Total column; an
	 * account it rejects is hidden, but its descendants can still be listed.
	 */
	private AcctFilter acctSearch ;
	private COATableModel tableModel ;
	/**
	 * Prefix of the saved window geometry keys (w, h, x, y), also returned as the print settings
	 * key.
	 */
	private String prefPrefix = "gui.acct_win_" ;
	/**
	 * Chooses between four model columns and two; every reference to columns 2 and 3 is guarded by
	 * it.
	 */
	private boolean showBalances = true ;
	private MDAction newAction ;
	private MDAction editAction ;
	private MDAction deleteAction ;
	private MDAction openAction ;
	private MDAction doneAction ;
	private MDAction printAction ;
	private AccountTreeCellRenderer cellRenderer ;

	/**
	 * Lets the anonymous listeners and inner classes pass this frame as the owner window to mdGUI
	 * calls.
	 */
	private Frame thisWindow ;
	
	// the default account types to show in the New Account window
	private Account.AccountType newAccountTypes[] = {
		Account.AccountType.BANK,
		Account.AccountType.CREDIT_CARD,
		Account.AccountType.INVESTMENT,
		Account.AccountType.SECURITY,
		Account.AccountType.ASSET,
		Account.AccountType.LIABILITY,
		Account.AccountType.LOAN,
		Account.AccountType.EXPENSE,
		Account.AccountType.INCOME,
	} ;
	
	public COAWindow(PelnoviaGUI mdgui, Account root, AcctFilter acctSearch,
		Account.AccountType newAcctTypes[], String prefPrefix, boolean showBalances) {

		super(mdgui, mdgui.getStr("coa")) ;
		this.prefPrefix = prefPrefix ;
		this.book = root.getBook() ;
		this.storage = book.getLocalStorage() ;
		this.acctSearch = acctSearch ;
		newAccountTypes = newAcctTypes ;
		this.showBalances = showBalances ;
		thisWindow = this ;

		// The model must exist before the table; its constructor registers the listeners and loads
		// the first rows.
		tableModel = new COATableModel() ;
		acctTable = new JTable(tableModel) ;
		
		acctTable.setBackground(mdgui.getColors().defaultBackground) ;
		acctTable.setGridColor(mdgui.getColors().headerBorder) ;
		acctTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdgui)) ;
		acctTable.setCellSelectionEnabled(false) ;
		MDHeaderRenderer headerRenderer = new MDHeaderRenderer(mdgui) ;
		headerRenderer.setHorizontalAlignment(SwingConstants.RIGHT) ;
		headerRenderer.setFont(mdgui.getFonts().mono) ;
		// Columns 2 and 3 exist only when balances are shown, so indexing them otherwise would
		// fail.
		if (showBalances) {
			acctTable.getColumnModel().getColumn(2).setHeaderRenderer(headerRenderer) ;
			acctTable.getColumnModel().getColumn(3).setHeaderRenderer(headerRenderer) ;
		}
		acctTable.createDefaultColumnsFromModel() ;
		acctTable.setShowHorizontalLines(true) ;
		acctTable.setShowVerticalLines(false) ;

		// One renderer instance draws column 0 and is also asked by the mouse handler whether a
		// click hit an expander, so both use the same geometry.
		cellRenderer = new AccountTreeCellRenderer(mdgui) ;
		cellRenderer.setFillAllSpace(true) ;
		cellRenderer.setDrawAccountTypes(false) ;
		cellRenderer.setAcctDepthIncrement(20) ;
		acctTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer) ;

		if (showBalances) {
			DefaultTableCellRenderer cr = new DefaultTableCellRenderer() ;
			cr.setHorizontalTextPosition(SwingConstants.RIGHT) ;
			cr.setHorizontalAlignment(SwingConstants.RIGHT) ;
			acctTable.getColumnModel().getColumn(2).setCellRenderer(cr) ;
			acctTable.getColumnModel().getColumn(3).setCellRenderer(cr) ;
		}
		acctTable.setRowHeight(AccountTreeCellRenderer.preferredHeight) ;

		acctTable.setRowSelectionAllowed(true) ;
		acctTable.setColumnSelectionAllowed(false) ;
		// Single selection means getSelectedRow names the one account that edit, delete and new
		// act on.
		acctTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;

		// create a bunch of actions
		openAction = new MDAction(mdgui, "open", "open", this) ;
		newAction = new MDAction(mdgui, "new", "new", this) ;
		editAction = new MDAction(mdgui, "edit", "edit", this) ;
		deleteAction = new MDAction(mdgui, "delete", "delete", this) ;
		doneAction = new MDAction(mdgui, "done", "done", this) ;
		printAction = new MDAction(mdgui, "report_print", "print", this) ;

		// The vertical scrollbar always shows.
		JScrollPane acctScroller = new JScrollPane(acctTable,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) ;

		JPanel bottomPanel = new JPanel(new GridBagLayout()) ;
		bottomPanel.setBorder(new EmptyBorder(10, 15, 15, 15)) ;

		int y = 0 ;
		int x = 0 ;
		// the order of the buttons is: Print, [separator] New, Edit, Delete, [separator] Done
		bottomPanel.add(new JButton(printAction), GridC.getc().xy(x++, 0).insets(0, 10, 0, 0)) ;
		bottomPanel.add(Box.createHorizontalStrut(20), GridC.getc().xy(x++, 0).wx(1.0F)) ;
		bottomPanel.add(new JButton(newAction),  GridC.getc().xy(x++, 0).insets(0, 5, 0, 5)) ;
		bottomPanel.add(new JButton(editAction), GridC.getc().xy(x++, 0).insets(0, 5, 0, 5)) ;
		bottomPanel.add(new JButton(deleteAction), GridC.getc().xy(x++, 0).insets(0, 5, 0, 5)) ;
		bottomPanel.add(Box.createHorizontalStrut(20), GridC.getc().xy(x++, 0).wx(1.0F)) ;
		bottomPanel.add(new JButton(doneAction), GridC.getc().xy(x++, 0).insets(0, 0, 0, 10)) ;

		// set the colors
		acctScroller.setBackground(mdgui.getColors().defaultBackground) ;

		JPanel panel = new JPanel(new BorderLayout()) ;
		panel.add(acctScroller, BorderLayout.CENTER) ;
		panel.add(bottomPanel, BorderLayout.SOUTH) ;

		getContentPane().setLayout(new BorderLayout()) ;
		getContentPane().add(panel, BorderLayout.CENTER) ;

		// The popup trigger is checked on both press and release because platforms differ on which
		// event carries it.
		acctTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					// rowAtPoint gives -1 below the last row, getValueAtRow turns that into null,
					// and the click is ignored.
					Account acct = tableModel.getValueAtRow(
						acctTable.rowAtPoint(evt.getPoint())) ;
					if (acct == null) {
						return ;
					}
					singleRightClickOnAccount(acct, evt) ;
				}
			}
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					Account acct = tableModel.getValueAtRow(
						acctTable.rowAtPoint(evt.getPoint())) ;
					if (acct == null) {
						return ;
					}
					singleRightClickOnAccount(acct, evt) ;
				}
			}
			public void mouseClicked(MouseEvent evt) {
				handleMouse(evt) ;
			}
			
			// A double click edits the account; a single click toggles expansion only when the
			// account has subaccounts and the point lies on its expander.
			void handleMouse(MouseEvent evt) {
				Account acct = tableModel.getValueAtRow(
					acctTable.rowAtPoint(evt.getPoint())) ;
				if (acct == null) {
					return ;
				}

				if (evt.getClickCount() == 2) {
					mdGUI.editAccount(acct, thisWindow) ;
				} else if (acct.getSubAccountCount() > 0 
					&& cellRenderer.isPointOnExpander(evt.getPoint(), acct)) {
					tableModel.toggleExpandedStatus(acct) ;
				}
			}
		}) ;

		// WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the window has focus;
		// Backspace and Delete both map to the delete command.
		acctTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
			deleteAction.getCommand()) ;
		acctTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
			deleteAction.getCommand()) ;
		acctTable.getActionMap().put(deleteAction.getCommand(), deleteAction) ;

		acctTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK),
			newAction.getCommand()) ;
		acctTable.getActionMap().put(newAction.getCommand(), newAction) ;

		acctTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			editAction.getCommand()) ;
		acctTable.getActionMap().put(editAction.getCommand(), editAction) ;

		acctTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN) ;

		// Runs last because it packs the window, which needs the finished content pane.
		restoreFrameInfo() ;
	}
	
	/**
	 * Gives null when nothing is selected, since getSelectedRow then returns -1.
	 */
	public Account getSelectedAccount() {
		return tableModel.getValueAtRow(acctTable.getSelectedRow()) ;
	}
	
	/**
	 * Holding the platform accelerator modifier shows the account; otherwise it is selected.
	 */
	private void openAccount(Account acct, InputEvent evt) {
		if ((PelnoviaGUI.ACCELERATOR_MASK & evt.getModifiers()) != 0) {
			mdGUI.showAccount(acct) ;
		} else {
			mdGUI.selectAccount(acct) ;
		}
	}
	
	/**
	 * acct is null when no row is selected; new then uses the book's root as parent, while edit
	 * and delete do nothing.
	 */
	public void actionPerformed(ActionEvent evt) {
		Account acct = tableModel.getValueAtRow(acctTable.getSelectedRow()) ;
		Object obj = evt.getSource() ;

		if (newAction.matchesCommand(evt)) {
			mdGUI.createAccount(acct != null ? acct : book.getRootAccount(),
				newAccountTypes, thisWindow) ;
		} else if (doneAction.matchesCommand(evt)) {
			goAway() ;
		} else if (editAction.matchesCommand(evt)) {
			if (acct != null) {
				mdGUI.editAccount(acct, thisWindow) ;
			}
		} else if (deleteAction.matchesCommand(evt)) {
			if (acct != null) {
				// The row is captured before the delete call because the selection may change
				// while the account is removed.
				final int selRow = acctTable.getSelectedRow() ;
				mdGUI.deleteAccount(acct, thisWindow) ;
				
				// Runs after the current event finishes, so the row count tested is the count
				// after deletion: deleting row 3 of 10 reselects row 3 of the remaining 9, while
				// deleting the last row leaves selRow equal to the count and nothing selected.
				SwingUtilities.invokeLater(() -> {
					if (selRow >= 0 && selRow < acctTable.getRowCount()) {
						// keep the selection on the same row
						acctTable.getSelectionModel().setSelectionInterval(selRow, selRow) ;
					}
				});
			}
		} else if (printAction.matchesCommand(evt)) {
			printAccounts() ;
		} else if (openAction.matchesCommand(evt)) {
			if ((PelnoviaGUI.ACCELERATOR_MASK & evt.getModifiers()) != 0) {
				mdGUI.showAccount(acct) ;
			} else {
				mdGUI.selectAccount(acct) ;
			}
		}
	}

	/**
	 * Disables the print action so it cannot start twice; the job runs later on the event thread,
	 * and the finally block re-enables the action even if printing throws.
	 */
	private void printAccounts() {
		printAction.setEnabled(false) ;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					MDPrinter mdp = MDPrinter.createPrinter(mdGUI) ;
					// A new printer object per job, so its cached page layout is computed afresh
					// each time.
					mdp.print(new AccountsPrinter(), thisWindow) ;
				} finally {
					printAction.setEnabled(true) ;
				}
			}
		}) ;
	}
	
	/**
	 * The preferred widths act as proportions; sizeColumnsToFit(-1) then spreads them across the
	 * table's current width.
	 */
	private void setColumnWidths() {
		TableColumnModel tcm = acctTable.getColumnModel() ;
		tcm.getColumn(0).setPreferredWidth(200) ;
		tcm.getColumn(1).setPreferredWidth(50) ;
		if (showBalances) {
			tcm.getColumn(2).setPreferredWidth(40) ;
			tcm.getColumn(3).setPreferredWidth(50) ;
		}
		acctTable.sizeColumnsToFit(-1) ;
	}
	
	/**
	 * Re-entrancy guard: adding a selection fires an event, and a listener calling back into
	 * setSelectedAccount returns at once instead of recursing.
	 */
	private boolean selecting = false ;
	
	public void setSelectedAccount(Account acct) {
		// prevent infinite loops
		if (selecting) {
			return ;
		}
		selecting = true ;
		try {
			// -1 when the account is not a row (rejected by the filter or under a collapsed
			// parent), so the selection stays cleared.
			int row = tableModel.getRowForValue(acct) ;
			acctTable.clearSelection() ;
			if (row >= 0) {
				// this will fire an event
				acctTable.addRowSelectionInterval(row, row) ;
			}
		} finally {
			selecting = false ;
		}
		acctTable.repaint() ;
	}
	
	/**
	 * Must be called when the window closes, or the book and preferences keep sending events to
	 * the model.
	 */
	public void goneAway() {
		tableModel.goneAway() ;
	}

	/**
	 * Selects the account first so the popup and the table agree; the Delete item exists only for
	 * non-root accounts, so the three root checks below must stay in step.
	 */
	private void singleRightClickOnAccount(Account acct, MouseEvent evt) {
		if (acct == null) {
			return ;
		}
		setSelectedAccount(acct) ;
		
		JPopupMenu accountPopup = new JPopupMenu() ;
		JMenuItem newAccountMenuItem = new JMenuItem(mdGUI.getStr("new...")) ;
		JMenuItem editAccountMenuItem = new JMenuItem(mdGUI.getStr("edit...")) ;
		JMenuItem deleteAccountMenuItem = null ;
		JMenuItem newWindowMenuItem = new JMenuItem(mdGUI.getStr("open_new_win")) ;

		if (acct.getAccountType() != Account.AccountType.ROOT) {
			deleteAccountMenuItem = new JMenuItem(mdGUI.getStr("delete")) ;
		}
		
		accountPopup.add(newAccountMenuItem) ;
		accountPopup.add(editAccountMenuItem) ;
		if (acct.getAccountType() != Account.AccountType.ROOT) {
			accountPopup.add(deleteAccountMenuItem) ;
		}
		accountPopup.add(newWindowMenuItem) ;

		if (Main.DEBUG) {
			accountPopup.addSeparator() ;
			accountPopup.add(new MDAction(mdGUI, "account_details") {
				public void actionPerformed(ActionEvent e) {
					mdGUI.showRawItemDetails(acct, evt.getComponent()) ;
				}
			}) ;
		}
		// One listener serves every item and tells them apart by event source.
		ActionListener al = new AccountPopupListener(acct, newAccountMenuItem, editAccountMenuItem,
			deleteAccountMenuItem, newWindowMenuItem) ;
		editAccountMenuItem.addActionListener(al) ;
		newAccountMenuItem.addActionListener(al) ;
		newWindowMenuItem.addActionListener(al) ;

		if (acct.getAccountType() != Account.AccountType.ROOT) {
			deleteAccountMenuItem.addActionListener(al) ;
		}

		accountPopup.show(evt.getComponent(), evt.getX(), evt.getY()) ;
	}

	/**
	 * Rows are a depth-first list of accounts; column 0 returns a map for the tree renderer,
	 * columns 2 and 3 formatted balances.
	 */
	public class COATableModel extends AbstractTableModel
		implements AccountListener, PreferencesListener {

		/**
		 * Each account comes before its descendants, and the visible descendants follow it
		 * contiguously; toggleExpandedStatus relies on this.
		 */
		private ArrayList accts = new ArrayList() ;
		/**
		 * Decimal separator passed to the balance formatter, refreshed by preferencesUpdated.
		 */
		private char dec = '.' ;
		private char com = ',' ;
		
		COATableModel() {
			super() ;

			// Reads the separator before the first load so the first formatted balances use it.
			this.preferencesUpdated() ;

			book.addAccountListener(this) ;
			mdGUI.getPreferences().addListener(this) ;

			reloadAccounts() ;
			fireTableDataChanged() ;
		}
		
		void goneAway() {
			book.removeAccountListener(this) ;
			mdGUI.getPreferences().removeListener(this) ;
		}

		/**
		 * Synchronized with getValueAtRow and getRowForValue so a reload and a lookup never
		 * interleave.
		 */
		public synchronized void reloadAccounts() {
			accts.clear() ;
			addMatchingSubAccts(book.getRootAccount()) ;
		}
		
		/**
		 * The account itself is added only if the filter accepts it, but its children are still
		 * visited when it is expanded; a collapsed non-root account hides its whole subtree,
		 * matches included.
		 */
		private void addMatchingSubAccts(Account acct) {
			if (acctSearch.matches(acct)) {
				accts.add(acct) ;
			}

			// the root's subaccounts are always shown; other accounts only
			// show their subaccounts when expanded
			if (acct.getAccountType() != Account.AccountType.ROOT) {
				if (!storage.getBoolean(acct.getUUID() + "::expand_in_coa", true)) {
					return ;
				}
			}
			
			// iterate over a copy of the subaccount list
			ArrayList acts = new ArrayList(acct.getSubAccounts()) ;

			Iterator it = acts.iterator() ;
			while (it.hasNext()) {
				Account subacct = (Account) it.next() ;
				addMatchingSubAccts(subacct) ;
			}
		}

		/**
		 * A single map reused for every column-0 cell, so each call overwrites what the previous
		 * one returned.
		 */
		private HashMap map = new HashMap() ;

		/**
		 * "expanded" is removed for accounts without subaccounts so a value left by an earlier
		 * account does not carry over.
		 */
		private Map mapForAccount(Account acct) {
			map.put("value", acct) ;
			boolean exp = storage.getBoolean(acct.getUUID() + "::expand_in_coa", true) ;
			if (acct.getSubAccountCount() > 0) {
				map.put("expanded", exp ? Boolean.TRUE : Boolean.FALSE) ;
			} else {
				map.remove("expanded") ;
			}
			return map ;
		}
		
		/**
		 * Example: rows [Root, A, A1, A2, B], A expanded at row 1; toggling stores A as collapsed,
		 * updates row 1, removes A1 and A2 and fires rows deleted 2 to 3.
		 */
		public void toggleExpandedStatus(Account acct) {
			// any time we modify the stored database we need to generate an event
			int index = accts.indexOf(acct) ;
			if (index < 0) {
				return ;
			}
			// From here index is the first row after the account, where its descendants begin.
			index++ ;
			int endIndex = index ;

			// if we're expanded, we're collapsing, so remove from the vector
			// if we're collapsed, we're expanding, so put back in the vector
			boolean exp = storage.getBoolean(acct.getUUID() + "::expand_in_coa", true) ;

			storage.put(acct.getUUID() + "::expand_in_coa", !exp) ;

			// fire the event that the account node has changed so the toggle is updated
			fireTableRowsUpdated(index - 1, index - 1) ;

			if (exp == true) {
				// we've collapsed. remove all subaccounts
				for (int i=0; i<accts.size(); i++) {
					Account elacct = (Account) accts.get(i) ;
					if ((elacct != acct && elacct.isDescendantOf(acct))) {
						accts.remove(i) ;
						endIndex++ ;
						i-- ;
					}
				}
				if (endIndex != index) {
					fireTableRowsDeleted(index, endIndex - 1) ;
				}
			} else {
				// we've expanded. add all subaccounts
				Iterator it = AccountUtil.getAccountIterator(acct) ;
				while (it.hasNext()) {
					Account elacct = (Account) it.next() ;
					if ((elacct != acct && elacct.isDescendantOf(acct)
						&& acctSearch.matches(elacct))) {
						Account pacct = elacct.getParentAccount() ;
						boolean collapsed = false ;
						// Walks up from the descendant's parent to acct; any collapsed account in
						// between hides it. acct itself is excluded because it is the one being
						// expanded.
						while (!collapsed && pacct != null && pacct != acct) {
							if (!storage.getBoolean(pacct.getUUID() + "::expand_in_coa", true)) {
								collapsed = true ;
							}
							pacct = pacct.getParentAccount() ;
						}
						if (!collapsed) {
							// Descendants are inserted one after another from the row after acct,
							// in the iterator's order.
							accts.add(endIndex++, elacct) ;						
						}
					}
				}
				if (endIndex != index) {
					fireTableRowsInserted(index, endIndex - 1) ;
				}
			}
		}
		
		/** Look to see if this account is still in the list and update it if so. */
		public void accountModified(Account acct) {
			int index = getRowForValue(acct) ;
			if (index >= 0) {
				fireTableRowsUpdated(index, index) ;
			}
		}

		/** Look to see if this account is still in the list and update it if so. */
		public void accountBalanceChanged(Account acct) {
			int index = getRowForValue(acct) ;
			if (index >= 0) {
				fireTableRowsUpdated(index, index) ;
			}
		}

		/**
		 * The row is looked up before reloading, because after reload the deleted account is no
		 * longer in the list.
		 */
		public void accountDeleted(Account parent, Account acct) {
			int index = getRowForValue(acct) ;
			reloadAccounts() ;
			if (index >= 0) {
				fireTableRowsDeleted(index, index) ;
			}
		}
		
		/**
		 * Reloads first so the new account can be found in the rebuilt list.
		 */
		public void accountAdded(Account parent, Account acct) {
			reloadAccounts() ;
			int index = getRowForValue(acct) ;
			if (index >= 0) {
				fireTableRowsInserted(index, index) ;
			}
		}

		/**
		 * Any out-of-range row, such as -1 from getSelectedRow or rowAtPoint, yields null.
		 */
		public synchronized Account getValueAtRow(int row) {
			if (row >= 0 && row < accts.size()) {
				return (Account) accts.get(row) ;
			} else {
				return null ;
			}
		}

		/** Get row for value using backwards traversal. */
		public synchronized int getRowForValue(Object obj) {
			// search from the end to the beginning
			for (int i=accts.size()-1; i>=0; i--) {
				if (obj == accts.get(i)) {
					return i ;
				}
			}
			return -1 ;
		}

		public int getColumnCount() {
			return showBalances ? 4 : 2 ;
		}

		public String getColumnName(int col) {
			switch (col) {
				case 0: return mdGUI.getStr("name") ;
				case 1: return mdGUI.getStr("type") ;
				case 2: return mdGUI.getStr("balance") ;
				case 3: return mdGUI.getStr("total") ;
				default: return " " ;
			}
		}

		public int getRowCount() {
			return accts.size() ;
		}

		/**
		 * Column 3 shows a total only when at least one direct subaccount passes the filter,
		 * otherwise an empty string.
		 */
		public Object getValueAt(int row, int col) {
			if (row < 0 || row >= accts.size()) {
				return "?" ;
			}
			
			Account acct = (Account) accts.get(row) ;
			switch (col) {
				case 0:
					return mapForAccount(acct) ;
				case 1:
					return getAccountTypeDisplay(acct) ;
				case 2:
					return acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), dec) ;
				case 3:
					// if this account has subaccounts, show the total balance. otherwise, don't show anything
					if (getChildCount(acct) > 0) {
						return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), dec) ;
					} else {
						return "" ;
					}
				default:
					return "?" ;
			}
		}

		private String getAccountTypeDisplay(Account acct) {
			String type = mdGUI.getResources().getShortAccountType(acct.getAccountType()) ;

			if (acct.isTaxRelated()) {
				return type + " - " + mdGUI.getStr("tax_related") ;
			}

			return type ;
		}
		
		/**
		 * Counts direct subaccounts only: an account with three subaccounts of which one matches
		 * gives 1.
		 */
		public int getChildCount(Account acct) {
			int count = 0 ;
			for (int i=0; i<acct.getSubAccountCount(); i++) {
				if (acctSearch.matches(acct.getSubAccount(i))) {
					count++ ;
				}
			}
			
			return count ;
		}

		public void preferencesUpdated() {
			this.dec = mdGUI.getPreferences().getDecimalChar() ;
			// The grouping character is the other of '.' and ','; a '.' decimal gives ','.
			this.com = (dec == ',') ? '.' : ',' ;
		}
	}

	
	/**
	 * Bound to the account under the click when the popup was built; the Delete item is null for
	 * the root.
	 */
	class AccountPopupListener implements ActionListener {
		private Account account ;
		private JMenuItem newAccountMenuItem ;
		private JMenuItem editAccountMenuItem ;
		private JMenuItem deleteAccountMenuItem ;
		private JMenuItem newWindowMenuItem ;
		
		public AccountPopupListener(Account account, JMenuItem newAccountMenuItem, JMenuItem editAccountMenuItem,
			JMenuItem deleteAccountMenuItem, JMenuItem newWindowMenuItem) {
			this.account = account ;
			this.newAccountMenuItem = newAccountMenuItem ;
			this.editAccountMenuItem = editAccountMenuItem ;
			this.deleteAccountMenuItem = deleteAccountMenuItem ;
			this.newWindowMenuItem = newWindowMenuItem ;
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == newAccountMenuItem) {
				mdGUI.createAccount(account != null ? account : book.getRootAccount(),
					newAccountTypes, thisWindow) ;
			} else if (e.getSource() == editAccountMenuItem) {
				mdGUI.editAccount(account, thisWindow) ;
			} else if (e.getSource() == deleteAccountMenuItem) {
				mdGUI.deleteAccount(account, thisWindow) ;
			} else if (e.getSource() == newWindowMenuItem) {
				mdGUI.selectAccountNewWindow(account) ;
			}
		}
	}

	public String getWindowName() {
		return mdGUI.getStr("coa") ;
	}
	
	/**
	 * Saves only while visible, and not when the window is off to the left or top or no more than
	 * 10 pixels in either size.
	 */
	public void saveFrameInfo() {
		if (isVisible()) {
			Dimension winsz = getSize() ;
			Point loc = getLocation() ;
			if ((loc.x < 0) || (loc.y < 0)
				|| (winsz.width <= 10) || (winsz.height <= 10)) {
				return ;
			}

			prefs.setSetting(prefPrefix+"w", winsz.width) ;
			prefs.setSetting(prefPrefix+"h", winsz.height) ;
			prefs.setSetting(prefPrefix+"x", loc.x) ;
			prefs.setSetting(prefPrefix+"y", loc.y) ;
		}
	}

	/**
	 * Packs to get a preferred size, raises it to at least 350 by 400, then lets saved values
	 * override it; the position defaults to 10,10.
	 */
	private void restoreFrameInfo() {
		pack() ;
		Dimension dim = getPreferredSize() ;
		dim.width = Math.max(dim.width, 350) ;
		dim.height = Math.max(dim.height, 400) ;

		int w = prefs.getIntSetting(prefPrefix+"w", dim.width) ;
		int h = prefs.getIntSetting(prefPrefix+"h", dim.height) ;
		int x = prefs.getIntSetting(prefPrefix+"x", 10) ;
		int y = prefs.getIntSetting(prefPrefix+"y", 10) ;

		// Column widths are set only after this call, so they are fitted to the table's final
		// size.
		AwtUtil.setupWindow(this, w, h, x, y, null) ;
		
		// deferred resize of the columns
		setColumnWidths() ;
	}

	/**
	 * Saves the geometry and always allows the window to close.
	 */
	public boolean goingAway() {
		saveFrameInfo() ;
		return true ;
	}
	
	/**
	 * Prints the rows as the table currently holds them, after filtering and collapsing, using the
	 * table's own cell renderers.
	 */
	private class AccountsPrinter implements MDPrintable {
		private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer() ;
		// various values that we calculate during the print process
		Font headerFont ;
		Font normalFont ;
		int lineHeight ;
		int headerHeight ;
		int linesPerPage ;
		int columnWidths[] ;
		
		public boolean usesWholePage() {
			return false ;
		}
		
		public String getTitle() {
			return thisWindow.getTitle() ;
		}

		public boolean isLandscape() {
			return false;
		}
		
		/**
		 * Returns whether rows remain. With 23 rows and 10 per page, pages 0 and 1 return true,
		 * page 2 prints rows 20 to 22 and returns false, and page 3 returns false at once.
		 */
		public boolean printPage(Graphics2D g, int pageIndex, double and_width, double and_height, int dpi) {
			int leftX = 0 ;
			int rightX = (int) (and_width - 1) ;
			int topY = 0 ;
			int bottomY = (int) (and_height - 1) ;
			
			// Must come first: fonts, heights and column widths are filled in here.
			calculateInfo(g, and_height, and_width) ;
			
			int currentY = topY ;
			g.setColor(Color.black) ;
			int lineNumber = 0 ;
			int lineOnPage = 0 ;
			int totalLines = tableModel.getRowCount() ;
			int totalColumns  = tableModel.getColumnCount() ;
			
			// skip the lines printed on the previous pages
			for (int i=0; i<pageIndex; i++) {
				// Gives lineNumber = pageIndex * linesPerPage, the first row of this page.
				lineNumber += linesPerPage ;
			}

			// make sure that we're not past the end of the number of lines
			if (lineNumber >= totalLines) {
				return false ;
			}
			
			// get the number of lines that we'll print on this page
			int linesOnThisPage = linesPerPage ;

			// now print this page
			g.setFont(headerFont) ;
			FontMetrics hfm = g.getFontMetrics() ;
			
			// header background
			currentY += headerHeight ;
			g.setColor(Color.lightGray) ;
			g.fillRect(leftX, currentY - headerHeight, (int)and_width - 1, headerHeight-1) ;
			g.setColor(Color.black) ;
			g.drawRect(leftX, currentY - headerHeight, (int)and_width - 1, headerHeight-1) ;

			int currentX = leftX ;
			TableColumnModel tcm = acctTable.getColumnModel() ;
			for (int i=0; i<tcm.getColumnCount(); i++) {
				Object colHdrObj = tcm.getColumn(i).getHeaderValue() ;
				String colName = colHdrObj == null ? "" : String.valueOf(colHdrObj) ;
				// clip drawing to this column's header
				g.setClip(currentX, (currentY - headerHeight), columnWidths[i], headerHeight) ;

				if (colName != null && colName.length() > 0) {
					g.drawString(colName, (currentX + columnWidths[i]/2 - hfm.stringWidth(colName)/2),
						(currentY - hfm.getMaxDescent() - 1)) ;
				}
				currentX += columnWidths[i] + COLUMN_SPACING ;
			}
			// set the base clip now
			g.setClip(null) ;
			// Moves currentY to the bottom edge of the first data row, one pixel below the header.
			currentY += lineHeight + 1 ;

			// setup font
			g.setFont(normalFont) ;
			FontMetrics fm = g.getFontMetrics() ;
			int fontOffset = fm.getMaxDescent() + 1 ;
			
			// print rows while there are lines left and room on this page
			while ((lineOnPage < linesOnThisPage) && (lineNumber < totalLines)) {
				currentX = leftX ;
				for (int colIndex=0; colIndex<totalColumns; colIndex++) {
					try {
						TableColumn col = tcm.getColumn(colIndex) ;
						TableCellRenderer cr = col.getCellRenderer() ;
						if (cr == null) {
							cr = defaultRenderer ;
						}
						// Selection and focus are passed as false so no highlight is printed; the
						// bounds and translation make the component paint at its cell's place.
						Component c = cr.getTableCellRendererComponent(acctTable,
							tableModel.getValueAt(lineNumber, colIndex), false, false,
							lineNumber, colIndex) ;
						c.setBounds(0,0,columnWidths[colIndex],lineHeight) ;
						g.translate(currentX, currentY - lineHeight) ;
						c.print(g) ;
						g.translate(-currentX, -(currentY - lineHeight)) ;
						currentX += columnWidths[colIndex] + COLUMN_SPACING ;
					} catch (Exception e) {
						e.printStackTrace(System.err) ;
					}
				}
				// increment the line numbers and next line position
				lineNumber++ ;
				lineOnPage++ ;
				currentY += lineHeight ;
			}
			
			// if we have any lines left, continue, if there are none left, stop
			return (lineNumber < tableModel.getRowCount()) ;
		}

		int numPages = 0 ;
		boolean infoCalculated = false ;
		
		/**
		 * Computed once per printer and reused for every page, so all pages are assumed the same
		 * size.
		 */
		private synchronized void calculateInfo(Graphics g, double height, double width) {
			if (infoCalculated) {
				return ;
			}

			// get the font name and size that we're using
			UserPreferences prefs = mdGUI.getMain().getPreferences() ;
			Font f = g.getFont() ;
			// The font name defaults to the graphics context's font and the size to 10; headers
			// use bold, two points larger.
			String fontName = prefs.getSetting("print.font_name", f.getName()) ;
			int fontSize = prefs.getIntSetting("print.font_size", 10) ;

			headerFont = new Font(fontName, Font.BOLD, fontSize+2) ;
			normalFont = new Font(fontName, Font.PLAIN, fontSize) ;
			
			// the larger of the image height and the text row height
			lineHeight = Math.max(AccountTreeCellRenderer.imageHeight,
				g.getFontMetrics(normalFont).getHeight() + 4) ;
			headerHeight = g.getFontMetrics(headerFont).getHeight() + 6 ;
			linesPerPage = Math.max(5, (int) Math.floor(
				(height - headerHeight) / lineHeight)) ;

			// number of pages is the number of rows divided by the lines per page.
			// add a page if there's a left over
			int totalLines = tableModel.getRowCount() ;
			int numRows = totalLines ;
			// Rounds up: 23 rows at 10 per page gives 3 pages, and 0 rows gives 0.
			while (numRows > 0) {
				numPages++ ;
				numRows -= linesPerPage ;
			}

			// determine the width of the columns, relative to the UI
			columnWidths = new int[tableModel.getColumnCount()] ;

			// total amount - spacing is the amount of space we have left
			// the number of separators * the number between them
			double totalUISizeToUse = width -
				Math.max(0, (columnWidths.length - 1) * COLUMN_SPACING) ;
			// the total width of all columns in the UI
			int totalColUISize = 0 ;
			TableColumnModel tcm = acctTable.getColumnModel() ;
			for (int i=0; i<columnWidths.length; i++) {
				totalColUISize += tcm.getColumn(i).getWidth() ;
			}
			// UI column widths are scaled to fill the page width less the spacing. For example,
			// UI widths of 200 and 100 on a 600-wide page with 4 of spacing become 397 and 198.
			// If the total UI width is 0, the multiplier is infinite.
			double colsMult = totalUISizeToUse / totalColUISize ;

			// put that amount as a percentage of the page width
			for (int i=0; i<columnWidths.length; i++) {
				columnWidths[i] = (int) (tcm.getColumn(i).getWidth() * colsMult) ;
			}

			// mark that we're done
			infoCalculated = true ;
		}
		
		/**
		 * Shares the window's preference prefix.
		 */
		public String getSettingsKey() {
			return prefPrefix ;
		}
	}
}
