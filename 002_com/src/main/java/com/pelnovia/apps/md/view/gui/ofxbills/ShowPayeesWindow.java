/*
 * Shows one account's online payees for a service in a dialog, with buttons to refresh, add, edit
 * and remove them. The constructor gets the payee list from the service through an account proxy
 * and registers this window as its listener, so each change notice rebuilds the table model's
 * snapshot. Every change goes through the OnlineManager using the raw account. Edits work on a
 * clone that is written back only when the user confirms. goneAway must run when the window closes
 * so the list stops notifying it.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayeeListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class ShowPayeesWindow extends SecondaryDialog implements ActionListener, OnlinePayeeListener {
	
	private JPanel mainPanel;
	private OnlineService svc;
	private Account account;
	private MDAccountProxy acctProxy;
	private PelnoviaGUI mdGUI;

	/**
	 * Fetched once in the constructor. The listener added on it is removed only in goneAway.
	 */
	private OnlinePayeeList payees;
	private JButton addButton, refreshButton, removeButton, quitButton, editButton;
	private JTable table;
	private PayeeTableModel tableModel;
	private OnlineManager om;
	private CustomDateFormat dateFormat;
		
	public ShowPayeesWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService svc, Account account, 
			OnlineManager om) {
		super(mdGUI, parent, mdGUI.getStr("online_payees_title"), true);
		this.svc=svc;
		this.account = account;
		// The service is queried through this proxy, while OnlineManager calls below take the raw
		// account.
		acctProxy = new MDAccountProxy(account, true);
		this.mdGUI = mdGUI;
		this.om=om;
		dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
		
		payees=svc.getPayees(acctProxy);
		payees.addListener(this);

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		tableModel=new PayeeTableModel();
		// Filling the model before the JTable is built means the first paint already shows rows.
		tableModel.refresh();
		table=new JTable(tableModel);
		// Single selection lets getSelectedRow name the one payee that edit and delete act on.
		table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		
	    addButton=new JButton(mdGUI.getStr("new_payee"));
	    removeButton=new JButton(mdGUI.getStr("delete..."));
	    refreshButton=new JButton(mdGUI.getStr("refresh"));
	    editButton=new JButton(mdGUI.getStr("edit..."));
	    quitButton=new JButton(mdGUI.getStr("done"));
	    
	    p.add(new JScrollPane(table), AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));
	    p.add(Box.createVerticalStrut(5), AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, false, false));
	    
	    JPanel bp = new JPanel(new GridBagLayout());
	    int x = 0;
	    // x++ gives each item the next grid column: refresh 0, strut 1, add 2, strut 3, edit 4,
	    // strut 5, delete 6, strut 7, done 8. Only the strut in column 7 has weight 1.0, so extra
	    // width goes there and pushes Done to the right edge.
	    bp.add(refreshButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
	    bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
	    bp.add(addButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
	    bp.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
	    bp.add(editButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
	    bp.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, false, false));
	    bp.add(removeButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
	    bp.add(Box.createHorizontalStrut(20), AwtUtil.getConstraints(x++, 0, 1.0f, 0.0f, 1, 1, false, false));
	    bp.add(quitButton, AwtUtil.getConstraints(x++, 0, 0.0f, 0.0f, 1, 1, true, true));
	    p.add(bp, AwtUtil.getConstraints(0, 2, 0.0f, 0.0f, 1, 1, true, true));

	    
		addButton.addActionListener(this);
	    editButton.addActionListener(this);
		refreshButton.addActionListener(this);
	    removeButton.addActionListener(this);
	    quitButton.addActionListener(this);
	    
	    getContentPane().add(p, BorderLayout.CENTER);
	    AwtUtil.setupWindow(this, 630, 400, parent);
	}
	
	/**
	 * Called by the payee list on any change; rebuilds the filtered snapshot so the rows match the
	 * list.
	 */
	public void onlinePayeesModified(OnlinePayeeList payeeList) {
		tableModel.refresh();
	}
	
	private void setupMainPanel() {
	}
	
	private void refresh() {
		// Asks the manager to refresh bills from the service, then rebuilds the snapshot from the
		// list as it now stands.
		om.refreshBills(svc, account);
		tableModel.refresh();
	}
	
	private void editPayee() {
		// No selection (-1) or a row past the snapshot (getPayeeAt returns null) just beeps.
		int selectedRow=table.getSelectedRow();
	    if (selectedRow<0) {
		  mdGUI.beep();
		  return;
	    }
	    OnlinePayee payee=tableModel.getPayeeAt(selectedRow);
	    if (payee==null) {
		  mdGUI.beep();
		  return;
	    }
	    // A clone is edited, so Cancel leaves the listed payee unchanged. On OK, saveSettings
	    // copies the panel fields into the clone, which updatePayee then stores.
	    payee= (OnlinePayee) payee.clone();
	    PayeePanel payeePanel=new PayeePanel(mdGUI, om, svc, payee);
	    OKButtonWindow okWin=new OKButtonWindow(mdGUI, null, mdGUI.getStr("edit_payee_title"), null, OKButtonPanel.QUESTION_OK_CANCEL);
	    if (okWin.showDialog(payeePanel)==OKButtonPanel.ANSWER_OK) {
		  payeePanel.saveSettings();
		  om.updatePayee(account, payee);
	    }
	    tableModel.refresh();
	}
	
	private void addPayee() {
	    // The new payee comes from the list. It is stored with updatePayee and then sent with
	    // submitNewPayee, in that order, only on OK. The table is refreshed either way.
	    OnlinePayee payee=payees.newPayee();
	    PayeePanel payeePanel=new PayeePanel(mdGUI, om, svc, payee);
	    OKButtonWindow okWin=new OKButtonWindow(mdGUI, null, mdGUI.getStr("new_payee_title"), null, OKButtonPanel.QUESTION_OK_CANCEL);
	    if (okWin.showDialog(payeePanel)==OKButtonPanel.ANSWER_OK) {
		  payeePanel.saveSettings();
		  om.updatePayee(account, payee);
		  om.submitNewPayee(account, payee);
	    }
	    tableModel.refresh();
	}
	  
	/**
	 * Unregisters from the payee list so a closed window no longer gets change notices.
	 */
	public void goneAway() {
		payees.removeListener(this);
	}
	
	public void actionPerformed(ActionEvent ae) {
		Object src=ae.getSource();
		if (src==quitButton) goAway(); 
		else
		if (src==removeButton) {
	      // Deletes with no confirmation. A selected row outside the snapshot is ignored silently,
	      // while no selection beeps.
	      int selectedRow=table.getSelectedRow();
	      if (selectedRow>=0) {
		    OnlinePayee payee=tableModel.getPayeeAt(selectedRow);
		    if (payee!=null) {
			  om.removePayee(account, payee);
		    }
		    
	      } else
		    mdGUI.beep();
		} else
		if (src==editButton) {
			editPayee();
		} else
		if (src==refreshButton) {
			refresh();
		} else
		if (src==addButton) {
		  addPayee();	
		}
	}
	
	private class PayeeTableModel extends AbstractTableModel {
		
		/**
		 * Starts empty, so the table has zero rows until the first refresh.
		 */
		private OnlinePayee[] payeeArray=new OnlinePayee[0];
		
		public PayeeTableModel() { }

		/**
		 * Locks the model and then the payee list, and copies only usable payees. Table rows
		 * therefore index this filtered array, not the list. If list entries 0–2 exist and entry 1
		 * is unusable, rows 0 and 1 map to entries 0 and 2, which is why callers use getPayeeAt.
		 * fireTableDataChanged runs after the list lock is released.
		 */
		public synchronized void refresh() {
			synchronized(payees) {
				Vector payeeVect=new Vector();
				int numPayees=payees.getPayeeCount();
				for (int i=0; i<numPayees; i++) {
					OnlinePayee payee=payees.getPayee(i);
					if (payee.isPayeeUsable())
						payeeVect.addElement(payee);
				}
				OnlinePayee[] tmpPayees=new OnlinePayee[payeeVect.size()];
				for (int i=0; i<tmpPayees.length; i++)
					tmpPayees[i]=(OnlinePayee) payeeVect.elementAt(i);
				payeeArray=tmpPayees;
			}
			fireTableDataChanged();
		}

		/** Returns the payee shown in the given table row (only usable payees are listed). */
		public synchronized OnlinePayee getPayeeAt(int row) {
			// Out-of-range rows, including -1 for no selection, give null, which callers treat as
			// nothing selected.
			if (row<0 || row>=payeeArray.length) return null;
			return payeeArray[row];
		}
		
		public int getRowCount() {
			return payeeArray.length;
		}
		
		public int getColumnCount() {
			return 2;
		}
		
		/**
		 * Column 0 is the payee name and column 1 its account numbers. Any other column gives an
		 * empty string.
		 */
		public synchronized Object getValueAt(int row, int column) {
			OnlinePayee payee=payeeArray[row];
			if (payee==null) return "?";
			switch (column) {
      			case 0: return payee.getPayeeName();
      			case 1: return payee.getAccountNumbersAsString();
			}
		    return "";  
		}
		
		public String getColumnName(int columnIndex) {
			switch (columnIndex) 
			{
	  			case 0: return mdGUI.getStr("payee");
	  			case 1: return mdGUI.getStr("acct_num_with_payee");
			}
	  		return "?";
		}
		
	}
	
	private void setupInboxPane(JPanel inboxPane) {
	    inboxPane.setLayout(new GridBagLayout());
	    
	}
	
}
