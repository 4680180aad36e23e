/*
 * Shows an account book's accounts as a one-selection table, with New/Edit/Delete buttons, a "show
 * all" checkbox and a right-click popup. COATableModel holds the filtered account list. Its
 * constructor registers it as an account and preferences listener, so it reloads or repaints rows
 * as accounts change. goneAway must be called to unregister it. The acctSearch filter reads the
 * panel's showAll flag, which the checkbox updates before each reload. Buttons, popup items and
 * double-clicks all hand the chosen account to mdGUI, passing callingFrame as the parent frame.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class COATreePanel extends JPanel
	implements		ChangeListener, ActionListener {
	private AccountBook				 book;
	private PelnoviaGUI			mdGUI;
	private JTable					acctTable;
	private AcctFilter				acctSearch;
	private COATableModel			tableModel;
	private JPanel					controlPanel;

	/**
	 * Read by acctSearch on every reload; it must match the checkbox before reloadAccounts runs.
	 */
	private boolean					showAll = true;

	private JCheckBox				showAllAccountsCheckbox;
	private JButton					newButton, editButton, deleteButton;
	private AccountTreeCellRenderer	cellRenderer;
	private Account					selectedAccount = null;
	/**
	 * Stays null when the two-argument constructor is used, and it is passed as-is to the mdGUI
	 * account dialogs.
	 */
	private Frame					 callingFrame;
	
	/** WARNING! You must remove yourself as a listener from the AccountBook
	 * when this class is no longer going to be a GUI element! */
	public COATreePanel(PelnoviaGUI mdGUI, 
						Account accountRoot,
						Frame callingFrame) {
		this(mdGUI, accountRoot);
		this.callingFrame = callingFrame;
	}
	
	/** WARNING! You must remove yourself as a listener from the AccountBook
	 * when this class is no longer going to be a GUI element! */
	public COATreePanel(PelnoviaGUI mdGUI, 
						Account accountRoot) {
		this.mdGUI  = mdGUI;
		this.book   = accountRoot.getBook();
		// accountRoot becomes the initial selection, although the root account itself is filtered
		// out of the table.
		selectedAccount = accountRoot;
		
		// hide the root; hide income and expense accounts unless all accounts are shown
		acctSearch = new AcctFilter() {
			  public boolean matches(Account acct) {
				 if (acct == null)
					return false;
				 Account.AccountType acctType = acct.getAccountType();
				 if (acctType ==  Account.AccountType.ROOT)
					return false;
				 if (showAll)
					return true;
				 return !((acctType == Account.AccountType.EXPENSE) || (acctType == Account.AccountType.INCOME));
			  }
		  
			  public String format(Account acct) {
				return acct.getIndentedName();
			  }
		   };
		
		setLayout(new BorderLayout());
		
		// This must come after acctSearch, book and mdGUI are set, because the model's constructor
		// reloads accounts through the filter at once.
		tableModel = new COATableModel();
		acctTable = new JTable(tableModel);
		acctTable.createDefaultColumnsFromModel();
		acctTable.setShowHorizontalLines(true);
		acctTable.setShowVerticalLines(false);

		cellRenderer = new AccountTreeCellRenderer(this.mdGUI);
		cellRenderer.setFillAllSpace(true);
		cellRenderer.setDrawAccountTypes(false);
		DefaultTableCellRenderer balanceRenderer = new DefaultTableCellRenderer();
		balanceRenderer.setHorizontalTextPosition(JLabel.RIGHT);
		balanceRenderer.setHorizontalAlignment(JLabel.RIGHT);
		// Column 0 returns the Account object itself, drawn by the tree renderer. Columns 2 and 3
		// are the right-aligned balance strings.
		acctTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
		acctTable.getColumnModel().getColumn(2).setCellRenderer(balanceRenderer);
		acctTable.getColumnModel().getColumn(3).setCellRenderer(balanceRenderer);
		acctTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
		acctTable.setRowSelectionAllowed(true);
		acctTable.setColumnSelectionAllowed(false);
		acctTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		showAllAccountsCheckbox = new JCheckBox(mdGUI.getStr("show_all_accounts"), true);
		newButton = new JButton(mdGUI.getStr("new"));
		editButton = new JButton(mdGUI.getStr("edit"));
		deleteButton = new JButton(mdGUI.getStr("delete"));
		
		JScrollPane coaScrollPane = new JScrollPane(acctTable, javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
															   javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		controlPanel = new JPanel(new GridBagLayout());
		controlPanel.add(newButton, AwtUtil.getConstraints(0,0,0,0,1,1,false,false,6,10,6,6));
		controlPanel.add(editButton, AwtUtil.getConstraints(1,0,0,0,1,1,false,false,6,6,6,6));
		controlPanel.add(deleteButton, AwtUtil.getConstraints(2,0,0,0,1,1,false,false,6,6,6,6));
		controlPanel.add(new JLabel(" "), AwtUtil.getConstraints(3,0,1,0,1,1,false,false,6,6,6,6));
		controlPanel.add(showAllAccountsCheckbox, AwtUtil.getConstraints(4,0,0,0,1,1,false,false,6,6,6,10));
		
		coaScrollPane.setBackground(Color.white);
		
		add(coaScrollPane, java.awt.BorderLayout.CENTER);
		add(controlPanel, java.awt.BorderLayout.SOUTH);
		
		showAllAccountsCheckbox.addChangeListener(this);
		
		newButton.addActionListener(this);
		editButton.addActionListener(this);
		deleteButton.addActionListener(this);
		
		acctTable.addMouseListener(new MouseAdapter() {
									// Both press and release are checked because Swing platforms
									// differ in which of the two reports isPopupTrigger.
									public void mousePressed(MouseEvent e) {
										handleMouse(e);
									}
		
									public void mouseReleased(MouseEvent e) {
										handleMouse(e);
									}
		
									void handleMouse(MouseEvent e) {
										if (e.isPopupTrigger()) {
									      // rowAtPoint returns -1 outside any row, and
									      // getValueAtRow returns null for it.
									      Account acct = tableModel.getValueAtRow(acctTable.rowAtPoint(e.getPoint()));
									      if (acct == null) {
										 return;
									      }
									      singleRightClickOnAccount(acct, e);
										}
										else if (e.getClickCount() > 1) {
									      Account acct = tableModel.getValueAtRow(acctTable.rowAtPoint(e.getPoint()));
									      if (acct == null) {
										      return;
									      }
									      // On a double-click, holding the accelerator modifier
									      // calls showAccount and a plain double-click calls
									      // selectAccount.
									      if ((PelnoviaGUI.ACCELERATOR_MASK & e.getModifiers()) != 0) {
										 		mdGUI.showAccount(acct);
											}
										 	else {
												mdGUI.selectAccount(acct);
											}
										}
									}
								 });
	 
	 acctTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	 setColumnWidths();
	}
	
	public void actionPerformed(ActionEvent evt) {
		// The buttons act on the selected row's account, or on the root account when no row is
		// selected.
		int selRow = acctTable.getSelectedRow();
		selectedAccount = (selRow >= 0) ? tableModel.getValueAtRow(selRow) : book.getRootAccount();
		if (selectedAccount == null) return;
		if (evt.getSource() == newButton)
			mdGUI.createAccount(selectedAccount, callingFrame);
		else if (evt.getSource() == editButton)
			mdGUI.editAccount(selectedAccount, callingFrame);
		else if (evt.getSource() == deleteButton)
			mdGUI.deleteAccount(selectedAccount, callingFrame);
	}

	public void setVisible(boolean val) {
		// Preferred widths are reapplied each time the panel is shown, before it becomes visible.
		if (val) {
			setColumnWidths();
		}
		super.setVisible(val);
	}
	
	private void setColumnWidths() {
		TableColumnModel colMod = acctTable.getColumnModel();
		colMod.getColumn(0).setPreferredWidth(200);
		colMod.getColumn(1).setPreferredWidth(50);
		colMod.getColumn(2).setPreferredWidth(40);
		// Argument -1 makes the table rescale every column so the total matches the table width,
		// so these numbers act as proportions rather than fixed pixels.
		acctTable.sizeColumnsToFit(-1);
	}
	
	/**
	 * Guards setSelectedAccount against a nested call while a selection change is still in
	 * progress.
	 */
	private boolean selecting = false;
	
	public void setSelectedAccount(Account acct) {
		if (selecting) return;
		selecting = true;
		try {
			// A missing or filtered-out account gives -1, which leaves the table with no
			// selection. The finally block clears the flag even if the selection calls throw.
			int row = tableModel.getRowForValue(acct);
			acctTable.clearSelection();
			if (row >= 0)
				acctTable.addRowSelectionInterval(row, row);
		} finally {
			selecting = false;
		}
		acctTable.repaint();
	}
	
	public void goingAway() {
		// nothing to do!
	}
	
	public void goneAway() {
		// This unregisters the checkbox listener and the model's book and preferences listeners,
		// which the constructor warnings require once the panel is discarded.
		showAllAccountsCheckbox.removeChangeListener(this);
		tableModel.goneAway();
	}

	public boolean getShowAllAccounts() {
		return showAllAccountsCheckbox.isSelected();
	}

	public void setShowAllAccounts(boolean showAll) {
		showAllAccountsCheckbox.setSelected(showAll);
		// Calling this directly makes the reload happen even when the checkbox already had this
		// value and fires no change event.
		showAccountsChanged();
	}
	
	private void showAccountsChanged() {
		// The flag is updated first because the filter reads it during the reload.
		showAll = showAllAccountsCheckbox.isSelected();
		tableModel.reloadAccounts();
		tableModel.fireTableDataChanged();
	}
	
	public void stateChanged(ChangeEvent evt) {
		if (evt.getSource() == showAllAccountsCheckbox)
			showAccountsChanged();
	}

	private void singleRightClickOnAccount(Account acct, MouseEvent e) {
		if(acct == null) return;
		JPopupMenu accountPopup = new JPopupMenu();
		JMenuItem newAccountMenuItem = new JMenuItem(mdGUI.getStr("new..."));
		JMenuItem editAccountMenuItem = new JMenuItem(mdGUI.getStr("edit..."));
		// The root account gets no Delete item. The listener then holds null for it, which never
		// equals an event source.
		JMenuItem deleteAccountMenuItem = null;
		JMenuItem newWindowMenuItem = new JMenuItem(mdGUI.getStr("open_new_win"));
		if(acct.getAccountType() != Account.AccountType.ROOT) {
			deleteAccountMenuItem = new JMenuItem(mdGUI.getStr("delete"));
		}
	
	    accountPopup.add( newAccountMenuItem );
	    
	    accountPopup.add( editAccountMenuItem );
		
		if(acct.getAccountType() != Account.AccountType.ROOT) {
			accountPopup.add( deleteAccountMenuItem );
	    }
	    
	    accountPopup.add(newWindowMenuItem);
	    ActionListener popupListener = (ActionListener)new AccountPopupListener(acct, callingFrame, newAccountMenuItem, editAccountMenuItem,
				deleteAccountMenuItem, newWindowMenuItem);
	    editAccountMenuItem.addActionListener(popupListener);
	    newAccountMenuItem.addActionListener(popupListener);
	    newWindowMenuItem.addActionListener(popupListener);
	    if(acct.getAccountType() != Account.AccountType.ROOT)
			deleteAccountMenuItem.addActionListener(popupListener);	    
	    
	    // The popup opens at the click point, in the coordinates of the component that was
	    // clicked.
	    accountPopup.show(e.getComponent(), e.getX(), e.getY());
	}

	public class COATableModel
		extends		AbstractTableModel 
		implements	AccountListener, PreferencesListener {
		
		/**
		 * Holds the accounts that pass acctSearch, in the order of AccountUtil's iterator from the
		 * root. Row indices are positions in this list.
		 */
		private ArrayList			accts;
		private char				 dec;
		private char				 otherDec;

		COATableModel() {
			accts = new ArrayList();

			dec   = '.';
			otherDec = ',';
			// Reads the decimal character before the first reload so balance strings are formatted
			// correctly from the start.
			preferencesUpdated();

	  		book.addAccountListener(this);
	  		mdGUI.getPreferences().addListener(this);
	  		reloadAccounts();
		  	fireTableDataChanged();
		}
		
		void goneAway() {
			book.removeAccountListener(this);
			mdGUI.getPreferences().removeListener(this);
		}

		public synchronized void reloadAccounts() {
			// This rebuilds the list from scratch. Callers fire the matching table event
			// themselves.
			accts.clear();
			Iterator it = AccountUtil.getAccountIterator(book.getRootAccount());
			while (it.hasNext()) {
				Account acct = (Account)it.next();
				if (acctSearch.matches(acct))
					accts.add(acct);
			}
   		}
		
	  	public void accountModified(Account account) { 
			int row = getRowForValue(account);
			if (row >= 0) {
				fireTableRowsUpdated(row, row); 
			}
	  	}
	  	
		public void accountBalanceChanged(final Account account) {
			int row = getRowForValue(account);
			if (row >= 0) {
				fireTableRowsUpdated(row, row);
			}	
		}

	  	public void accountDeleted      (Account parentAccount, Account deletedAccount){
			// The row is looked up before reloading, since the deleted account is gone from the
			// rebuilt list. The deletion event uses its old index.
			int row = getRowForValue(deletedAccount);
			reloadAccounts();
			if (row >= 0) {
				fireTableRowsDeleted(row, row);
			}
	  	}
	  	
		public void accountAdded        (Account parentAccount, final Account newAccount) {
			// The list is reloaded first so the new account has a row to find. Nothing fires if
			// the filter hides the account.
			reloadAccounts();
			int row = getRowForValue(newAccount);
			if (row >= 0) {
				fireTableRowsInserted(row, row);
			}
	  	}

		public synchronized Account getValueAtRow(int row) {
  			// Out-of-range rows, including the -1 from rowAtPoint, return null rather than
  			// throwing.
  			if (row < 0 || row >= accts.size()) return null;
  			return (Account)accts.get(row);
		}

  		public synchronized int getRowForValue(Object obj) {
  			// The search compares by object identity and scans from the end. It returns -1 when
  			// the object is not listed.
  			for (int ii=accts.size() - 1; ii >= 0; --ii) {
  				if (obj == accts.get(ii)) {
  					return ii;
  				}
  			}
  			return -1;
  		}
   		
  		public int getColumnCount() { 
  			return 4;
		}
		
  		public String getColumnName(int col) {
  			switch (col) {
  			 	case 0: return mdGUI.getStr("account_name");
 			 	case 1: return mdGUI.getStr("account_type");
  			 	case 2: return mdGUI.getStr("balance");
				// Column 3 is labelled as the total and shows getRecursiveUserBalance, while
				// column 2 shows getUserBalance.
				case 3: return mdGUI.getStr("total");
 			 	default:
 			 		return " ";
  			}
		}
  	 
  		public int getRowCount() {
  			return accts.size();
		}
		
  		public Object getValueAt(int row, int col) {
  			if (row < 0 || row >= accts.size()) {
  				// Invalid rows and columns show "?" instead of throwing.
  				return "?";
  			}
  			Account acct = (Account)accts.get(row);
  			switch (col) {
  				case 0: return acct;
  				case 1: return mdGUI.getResources().getShortAccountType(acct.getAccountType());
  				case 2: return acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), dec);
				case 3: return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), dec);
			 		default: break;
			}
			return "?";
		}

		public void preferencesUpdated() {
			dec = mdGUI.getPreferences().getDecimalChar();
			// otherDec becomes '.' when the decimal character is ',', and ',' for any other
			// character.
			otherDec = (dec == ',') ? '.' : ',';
		}
		
	}	

	/**
	 * Handles one popup menu for one account. Each action is matched to its menu item by comparing
	 * the event source against the stored items.
	 */
	class AccountPopupListener implements ActionListener {

  		private Account account;
  		private JMenuItem newAccountMenuItem;
  		private JMenuItem editAccountMenuItem;
  		private JMenuItem deleteAccountMenuItem;
  		private JMenuItem newWindowMenuItem;
  		private Frame callingFrame;
  		
		  public AccountPopupListener(Account acct, Frame callingFrame, 
						JMenuItem newAccountMenuItem, 
						JMenuItem editAccountMenuItem, 
						JMenuItem deleteAccountMenuItem, 
						JMenuItem newWindowMenuItem) {
			 	this.callingFrame = callingFrame;
	  			account = acct;
	  			this.newAccountMenuItem = newAccountMenuItem;
	  			this.editAccountMenuItem = editAccountMenuItem;
	  			this.deleteAccountMenuItem = deleteAccountMenuItem;
	  			this.newWindowMenuItem = newWindowMenuItem;
		  }
  	
		  public void actionPerformed(ActionEvent evt) {
	  		if (evt.getSource() == newAccountMenuItem)
		  		mdGUI.createAccount(account, callingFrame);
			else if (evt.getSource() == editAccountMenuItem)
		      	mdGUI.editAccount(account, callingFrame);
		    else if (evt.getSource() == deleteAccountMenuItem)
		      	mdGUI.deleteAccount(account, callingFrame);
	  		else if (evt.getSource() == newWindowMenuItem) {
				// This branch opens the account through mdGUI.selectAccountNewWindow rather than
				// in the current view.
				mdGUI.selectAccountNewWindow(account);
	  		}
		  } 
	}
   }
