/*
 * Shows an account's pending online payments in a modal four-column table (payee, due date,
 * amount, status), with buttons to refresh, add, edit, cancel a payment and close. The constructor
 * gets the payment list from the online service and registers the dialog as its listener, so each
 * change to the list re-copies it into the table model. Editing passes a clone of the selected
 * payment to a wizard, while cancelling hands the selected payment to the online manager. goneAway
 * removes the listener added in the constructor.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlinePaymentListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.awt.AwtUtil;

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
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * A window that displays a list of payments that are pending
 * from the user to others.
 * 
 */
public class ShowPaymentsWindow
  extends SecondaryDialog 
  implements ActionListener, OnlinePaymentListener
{
  private JPanel mainPanel;
  private OnlineService svc;
  private MDAccountProxy account;
  private PelnoviaGUI mdGUI;
  private OnlinePaymentList payments;
  private JButton addButton, refreshButton, removeButton, quitButton;
  private JButton editButton;
  private JTable table;
  private OutboxTableModel tableModel;
  private OnlineManager om;
  private CustomDateFormat dateFormat;
  
  public ShowPaymentsWindow(PelnoviaGUI mdGUI, Frame parent, 
      OnlineService svc, MDAccountProxy account, OnlineManager om) 
  {
    super(mdGUI, parent, mdGUI.getStr("outgoing_olp"), true);
    this.svc = svc;
    this.account = account;
    this.mdGUI = mdGUI;
    this.om = om;
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    // payments must be set before setupMainPanel runs, because the table model's first refresh
    // reads it.
    this.payments = svc.getPayments(account);
    payments.addListener(this);
    setupMainPanel();
    getContentPane().add(mainPanel);
    AwtUtil.setupWindow(this, 630, 400, parent);
  }

  
  
  /**
   * Called by the payment list when it changes; it rebuilds the table's copy of the list.
   */
  public void onlinePaymentsModified(OnlinePaymentList paymentList) {
    tableModel.refresh();
  }

  
  private void setupMainPanel() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    mainPanel.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
    tableModel = new OutboxTableModel();
    tableModel.refresh();
    table = new JTable(tableModel);
    // Edit and cancel act on the single row that getSelectedRow returns.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    addButton = new JButton(mdGUI.getStr("add_payment"));
    removeButton = new JButton(mdGUI.getStr("cancel_payment"));
    refreshButton = new JButton(mdGUI.getStr("refresh"));
    editButton = new JButton(mdGUI.getStr("edit_payment"));
    quitButton = new JButton(mdGUI.getStr("done"));
    mainPanel.add(new JScrollPane(table),
      AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, true));
    mainPanel.add(Box.createVerticalStrut(5),
        AwtUtil.getConstraints(0, 1, 1f, 0f, 1, 1, false, false));
    JPanel bp = new JPanel(new GridBagLayout());
    // x is the next grid column: refresh 0, strut 1, add 2, strut 3, edit 4, strut 5, remove 6,
    // strut 7, done 8.
    int x=0;
    bp.add(refreshButton, 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    
    bp.add(Box.createHorizontalStrut(20), 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
    bp.add(addButton, 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    bp.add(Box.createHorizontalStrut(8), 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
    bp.add(editButton, 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    bp.add(Box.createHorizontalStrut(8), 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
    bp.add(removeButton, 
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    // This is the only cell with horizontal weight 1, so it takes the extra width and pushes the
    // done button to the right edge.
    bp.add(Box.createHorizontalStrut(20), 
        AwtUtil.getConstraints(x++, 0, 1, 0, 1, 1, false, false));
    bp.add(quitButton,
        AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
    mainPanel.add(bp,
        AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));
    addButton.addActionListener(this);
    editButton.addActionListener(this);
    refreshButton.addActionListener(this);
    removeButton.addActionListener(this);
    quitButton.addActionListener(this);
    
  }
  
  private void refresh() {
    // Asks the online manager to fetch the account's bills again, then copies the updated list
    // into the table.
    om.refreshBills(svc, account.getAccount());
    tableModel.refresh();
  }
  
  private void editPayment() {
    int selectedRow = table.getSelectedRow();
    if(selectedRow < 0){
      mdGUI.beep();
      return;
    }
    // The row index is used directly as a list index because refresh copies the list in order.
    OnlinePayment payment = payments.getPayment(table.getSelectedRow());
    if (payment == null) {
      mdGUI.beep();
      return;
    }
    // The wizard receives a copy, so its changes do not touch the object held in the list.
    payment = (OnlinePayment) payment.clone();
    SelectPayeePane paymentPane = new SelectPayeePane(mdGUI, account, 
        om, svc, (Frame)getParent(), payment);
    Wizard theWizard = new Wizard((Frame)getParent(), mdGUI, 
        mdGUI.getStr("online_bills_title"), 
        paymentPane, true);
    theWizard.setNextButtonEnabled(true);
    theWizard.setVisible(true);
    // Runs after setVisible returns, so the table shows the list as it stands after the wizard.
    tableModel.refresh();
  }
  
  public void goneAway() {
    payments.removeListener(this);
  }
  
  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();
    if (src == quitButton) {
      goAway();
      
    } else if (src == removeButton) {
      int selectedRow = table.getSelectedRow();
      if(selectedRow >= 0 ){
        // A null payment is skipped without a beep; only the no-selection case beeps.
        OnlinePayment payment = payments.getPayment(selectedRow);
        if (payment!=null) {
          om.removePayment(account.getAccount(), payment);
        }
      } else {
        mdGUI.beep();
      }
     
      
    } else if (src==editButton) {
      editPayment();
      
    } else if (src==refreshButton) {
      refresh();
      
    } else if (src==addButton) {
      Wizard theWizard = new Wizard((Frame)getParent(), mdGUI, 
        mdGUI.getStr("online_bills_title"), 
        new SelectPayeePane(mdGUI, account, om, svc, (Frame)getParent()), true);
      theWizard.setNextButtonEnabled(true);
      theWizard.setVisible(true);
    }
  }


  
  private void setupInboxPane(JPanel inboxPane) {
    inboxPane.setLayout(new GridBagLayout());
    
  }
  
  

  
  /**
   * Keeps an array copy of the payment list, so the row count and cell values agree between
   * refreshes even if the list changes.
   */
  private class OutboxTableModel extends AbstractTableModel {
    private OnlinePayment[] paymentArray;
    
    public OutboxTableModel() {
      this.paymentArray = new OnlinePayment[0];
    }
    
    /**
     * Holds the list's lock while it clears old payments and copies the rest, then swaps in the
     * new array whole and tells the table. For example, if 3 payments remain after clearing, the
     * new array has length 3 and the table shows 3 rows.
     */
    public synchronized void refresh() {
      OnlinePayment[] tmpPmts;
      synchronized (payments) {
        payments.clearOldPayments();
        int numPmts = payments.getPaymentCount();
        tmpPmts = new OnlinePayment[numPmts];
        int idx = 0;
        for (int i=0; i<numPmts; i++) {
          tmpPmts[i] = payments.getPayment(i);  
        }
        paymentArray = tmpPmts;
      }
      fireTableDataChanged();
    }

    public int getRowCount() {
      return paymentArray.length;
    }

    public int getColumnCount() {
      return 4;
    }

    /**
     * A null entry in the copy shows as "?" in every column.
     */
    public synchronized Object getValueAt(int row, int column) {
      OnlinePayment pmt = paymentArray[row];
      if (pmt == null) return "?";
      switch (column) {
        case 0 :
          OnlinePayee payee = svc.getPayeeForPayment(account, pmt);
          if (payee!=null) return payee.getPayeeName();
          // When the service finds no payee for the payment, the cell shows "?-" followed by the
          // payment's payee list ID.
          return "?-"+pmt.getPayeeListID();
        case 1 :
          // The due date is taken as milliseconds and formatted with the user's short date
          // preference.
          return dateFormat.format(new Date(pmt.getDateDue()));
        case 2 :
          return pmt.getAmount();
        case 3 :
          // Each known status code maps to a localized label; any other code, and any column past
          // 3, gives an empty string.
          String pmtStatus = pmt.getPaymentStatus();
          if (pmtStatus.equals("CANCELEDON")) {
            return mdGUI.getStr("canceled");
          } else if (pmtStatus.equals("PROCESSEDON")) {
            return mdGUI.getStr("processed");
          } else if (pmtStatus.equals("WILLPROCESSON")) {
            return mdGUI.getStr("will_process");
          } else if (pmtStatus.equals("FAILEDON")) {
            return mdGUI.getStr("failed");
          } else if (pmtStatus.equals("NOFUNDSON")) {
            return mdGUI.getStr("no_funds");
          }
      }
      return "";
    }

    /**
     * An index outside 0 to 3 gives "?".
     */
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0: return mdGUI.getStr("payee");
        case 1: return mdGUI.getStr("table_column_date");
        case 2: return mdGUI.getStr("amount");
        case 3: return mdGUI.getStr("status");
      }
      return "?";
    }
  }

}
