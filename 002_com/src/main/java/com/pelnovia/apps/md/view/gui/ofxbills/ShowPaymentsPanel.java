/*
 * Lists one account's scheduled online payments inside a BillPaymentWindow, showing payee, due
 * date, amount and status, with toolbar actions to add, delete, refresh and edit. The constructor
 * gets the payment list from the service and registers this panel as its listener, so each change
 * rebuilds the table model's snapshot. Adding and editing open a Wizard around a SelectPayeePane,
 * parented to bpWin's parent, which the code casts to Frame. Editing works on a clone of the
 * payment. goneAway must be called to unregister from the list.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlinePaymentListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ShowPaymentsPanel extends JPanel implements OnlinePaymentListener {
	
	private BillPaymentWindow bpWin;
	private OnlineService svc;
	private MDAccountProxy account;
	private CurrencyType currency;
	private PelnoviaGUI mdGUI;

	private OnlinePaymentList payments;
	private MDAction addAction, refreshAction, removeAction, editAction;
	private JTable table;
	private OutboxTableModel tableModel;
	private OnlineManager om;
	private CustomDateFormat dateFormat;
	
	public ShowPaymentsPanel(PelnoviaGUI mdGUI, OnlineService svc, MDAccountProxy account, OnlineManager om, BillPaymentWindow bpWin) {
	    this.bpWin=bpWin;
		this.svc = svc;
		this.account = account;
		this.mdGUI=mdGUI;
		this.om=om;
		dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
		// Read once. Used to parse and format every amount in the amount column.
		currency = account.getAccount().getCurrencyType();
	    payments=svc.getPayments(account);
	    // The listener is registered before tableModel and table exist, so a notice that arrives
	    // that early would find them unset.
	    payments.addListener(this);

		setLayout(new GridBagLayout());
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setOpaque(false);
		setBackground(null);
		
		
		tableModel=new OutboxTableModel();
		
		table=new JTable(tableModel);
        table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		tableModel.refresh();

		table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		
		addAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() { public void actionPerformed(ActionEvent e) { addNewPayment(); } });
		removeAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() { public void actionPerformed(ActionEvent e) { removeSelectedPayment(); } });
		refreshAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_refresh.png"), new ActionListener() { public void actionPerformed(ActionEvent e) { refresh(); } });
		editAction = MDAction.makeKeyedAction(mdGUI, "edit...", "edit...", new ActionListener() { public void actionPerformed(ActionEvent e) { editPayment(); } });
		
	    JButton addButton=mdGUI.makeToolbarButton(addAction);
	    Dimension d=addButton.getPreferredSize();
	    // Makes the button square with side max(width, height). A 24×20 preferred size becomes
	    // 24×24.
	    addButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
	    JButton removeButton=mdGUI.makeToolbarButton(removeAction);
	    d=removeButton.getPreferredSize();
	    removeButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
	    
	    add(new JScrollPane(table), AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 1, 1, true, true));
	    add(Box.createVerticalStrut(5), AwtUtil.getConstraints(0, 1, 1.0f, 0f, 1, 1, false, false));
	    
	    JPanel bp = new JPanel(new GridBagLayout());
	    bp.setOpaque(false);
	    bp.setBackground(null);
	    int x = 0;
	    // Right insets leave a 20-pixel gap after refresh and 8 after add, delete and edit. The
	    // last strut has wx(1), takes the spare width and keeps the buttons to the left.
	    bp.add(mdGUI.makeToolbarButton(refreshAction), GridC.getc(x++, 0).insets(0, 0, 0, 20));
	    bp.add(addButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
	    bp.add(removeButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
	    bp.add(new JButton(editAction), GridC.getc(x++, 0).insets(0, 0, 0, 8));
	    bp.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
	    add(bp, GridC.getc(0, 2).fillboth());
	    
	    DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
	    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
	    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	    // Replaces the table's automatic columns. Each TableColumn takes a model index, preferred
	    // width, renderer and no editor. Indices 0–3 match the cases in getValueAt.
	    DefaultTableColumnModel columnModel=new DefaultTableColumnModel();

	    
	    int colIdx = 0;
	    TableColumn col;
	    columnModel.addColumn(col=new TableColumn(colIdx++, 20, defaultRenderer, null));
	    col.setHeaderValue(mdGUI.getStr("payee"));
	    columnModel.addColumn(col=new TableColumn(colIdx++, 10, defaultRenderer, null));
	    col.setHeaderValue(mdGUI.getStr("table_column_date"));
		FontMetrics fm = this.getFontMetrics(this.getFont());
		// fixed width: a sample date plus some padding
		int colWidth = fm.stringWidth("8888/88/88") + 8;
		// Setting min and max to the same value pins the date column to that width.
		col.setMaxWidth(colWidth);
		col.setMinWidth(colWidth);
	    // Amounts use the right-aligned renderer.
	    columnModel.addColumn(col=new TableColumn(colIdx++, 10, amtRenderer, null));
	    col.setHeaderValue(mdGUI.getStr("amount"));
	    columnModel.addColumn(col=new TableColumn(colIdx++, 15, defaultRenderer, null));
	    col.setHeaderValue(mdGUI.getStr("status"));
	    table.setColumnModel(columnModel);

	    // Every selection change re-evaluates which actions are enabled.
	    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				selectionWasUpdated();
			}
	    });
	    
	}
	
	/**
	 * table is null while the constructor has not yet built it, which the check covers.
	 */
	public void onlinePaymentsModified(OnlinePaymentList paymentList) {
		tableModel.refresh();
		if (table!=null)
			table.repaint();
	}
	
	private void refresh() {
		om.refreshBills(svc, account.getAccount());
		tableModel.refresh();
	}

	private void editPayment() {
		int selectedRow=table.getSelectedRow();
	    if (selectedRow<0) {
		  mdGUI.beep();
		  return;
	    }
	    // Row numbers can index the payment list directly because the snapshot copies the whole
	    // list in order with no filtering.
	    OnlinePayment payment=payments.getPayment(table.getSelectedRow());
	    if (payment==null) {
		  mdGUI.beep();
		  return;
	    }
	    // A clone is handed to the pane. The table is rebuilt once setVisible returns.
	    payment= (OnlinePayment) payment.clone();

	    SelectPayeePane paymentPane=new SelectPayeePane(mdGUI, account, om, svc, (Frame) bpWin.getParent(), payment);

	    Wizard theWizard=new Wizard((Frame) bpWin.getParent(), mdGUI, mdGUI.getStr("edit_payment_title"), paymentPane, true);
	    theWizard.setNextButtonEnabled(true);
	    theWizard.setVisible(true);
	    tableModel.refresh();
	}
	
	public void goneAway() {
		payments.removeListener(this);
	}
	
	private void removeSelectedPayment() {
  	  int selectedRow=table.getSelectedRow();
  	  if (selectedRow>=0) {
	    OnlinePayment payment=payments.getPayment(selectedRow);
	    if (payment==null) return;
	    // If the user declines, nothing is removed.
	    if (!mdGUI.askQuestion(table, mdGUI.getStr("confirm_del_payment")))
	    	return;
	    om.removePayment(account.getAccount(), payment);
  	  } else
	    mdGUI.beep();
	}
	
	private void selectionWasUpdated() {
		int[] selectedRows=table.getSelectedRows();
		if ((selectedRows!=null)&&(selectedRows.length>0)) {
			// Edit is enabled only for exactly one row and delete for one or more. With no
			// selection, both are disabled.
			editAction.setEnabled(selectedRows.length==1);
			removeAction.setEnabled(true);
		} else {
			editAction.setEnabled(false);
			removeAction.setEnabled(false);
		}
	}

	private void addNewPayment() {
		// Uses the SelectPayeePane constructor without a payment, so the wizard starts a new one.
		Wizard theWizard=new Wizard((Frame) bpWin.getParent(), mdGUI, mdGUI.getStr("online_bills_title"), new SelectPayeePane(mdGUI, account, om, svc, (Frame) bpWin.getParent()), true);
	    theWizard.setNextButtonEnabled(true);
	    theWizard.setVisible(true);
	}
	
	
	private class OutboxTableModel extends AbstractTableModel {
		
		private OnlinePayment[] paymentArray=new OnlinePayment[0];
		/**
		 * Guards against re-entry. If clearOldPayments leads back into refresh on the same thread
		 * (Java monitors are reentrant), the nested call skips clearing instead of recursing. The
		 * finally block resets the flag even if clearing throws.
		 */
		private boolean clearingOldPayments = false;
		
		public OutboxTableModel() { }

		public synchronized void refresh() {
			synchronized(payments) {
				if (!clearingOldPayments) {
					clearingOldPayments = true;
					try {
						payments.clearOldPayments();
					} finally {
						clearingOldPayments = false;
					}
				}
				// Copies every remaining payment in list order, so row i is list position i as of
				// this refresh.
				int numPmts=payments.getPaymentCount();
				OnlinePayment[] tmpPmts=new OnlinePayment[numPmts];
				int idx=0;
				for (int i=0; i<numPmts; i++) {
					OnlinePayment payment=payments.getPayment(i);
					tmpPmts[i]=payment;
				}
				paymentArray=tmpPmts;
			}
			fireTableDataChanged();
		}
		
		public int getRowCount() {
			return paymentArray.length;
		}
		
		public int getColumnCount() {
			return 4;
		}
		
		public synchronized Object getValueAt(int row, int column) {
			OnlinePayment pmt=paymentArray[row];
			if (pmt==null) return "?";
			switch (column) {
      			case 0:
      				OnlinePayee payee=svc.getPayeeForPayment(account, pmt);
      				if (payee!=null)
      					return payee.getPayeeName();
      				return "?-"+pmt.getPayeeListID();
      			// The due date is a millisecond time, shown with the user's short date format.
      			case 1: return dateFormat.format(new Date(pmt.getDateDue()));
      			case 2: 
      				{
      				// Guesses the decimal separator from the last '.' and ','. "1,234.56" has '.'
      				// after ',' and gives '.'. "1.234,56" gives ','. "12,50" has no '.' and gives
      				// ','. "12.50" has no ',' and gives '.'.
      				char dec = '.';
      				String amtStr = pmt.getAmount();
      				int decIdx = amtStr.lastIndexOf('.');
      				int comIdx = amtStr.lastIndexOf(',');
      				if (comIdx<0) dec = '.';
      				else if (decIdx<0) dec = ',';
      				else if (decIdx<comIdx) dec = ',';
      				return currency.formatFancy(currency.parse(pmt.getAmount(), dec), dec);
      				}
      			case 3:
      				// Maps the status codes to display strings. A status not listed falls out of
      				// the switch and shows as an empty string.
      				String pmtStatus=pmt.getPaymentStatus();
      				if (pmtStatus.equals("CANCELEDON"))
      					return mdGUI.getStr("canceled");
      				else if (pmtStatus.equals("PROCESSEDON"))
      					return mdGUI.getStr("processed");
      				else if (pmtStatus.equals("WILLPROCESSON"))
      					return mdGUI.getStr("will_process");
      				else if (pmtStatus.equals("FAILEDON"))
      					return mdGUI.getStr("failed");
      				else if (pmtStatus.equals("NOFUNDSON"))
      					return mdGUI.getStr("no_funds");
			}
			return "";
		}
		
		public String getColumnName(int columnIndex) {
			switch (columnIndex) 
			{
	  			case 0: return mdGUI.getStr("payee");
	  			case 1: return mdGUI.getStr("table_column_date");
	  			case 2: return mdGUI.getStr("amount");
	  			case 3: return mdGUI.getStr("status");
			}
	  		return "?";
		}
		
	}
	
	private void setupInboxPane(JPanel inboxPane) {
	    inboxPane.setLayout(new GridBagLayout());
	    
	}
	
}
