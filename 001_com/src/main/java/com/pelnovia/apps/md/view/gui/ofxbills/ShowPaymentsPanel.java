/*
 * Shows one account's online bill payments in a four-column table and lets the user add, edit,
 * remove and refresh them. The constructor registers the panel as a listener on the account's
 * payment list; each notification, and each explicit refresh, rebuilds the table model's snapshot,
 * which first asks the list to clear old payments. Adding and editing open a Wizard around a
 * SelectPayeePane owned by the bill payment window's parent frame, while removal and refresh go
 * through the OnlineManager. goneAway has to be called to stop listening.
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
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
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
import javax.swing.ListSelectionModel;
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

    private MDAction addAction;
    private MDAction refreshAction;
    private MDAction removeAction;
    private MDAction editAction;

    private JTable table;
    private OutboxTableModel tableModel;
    private OnlineManager om;
    private CustomDateFormat dateFormat;

    public ShowPaymentsPanel(PelnoviaGUI mdGUI, OnlineService svc, MDAccountProxy account, OnlineManager om, BillPaymentWindow bpWin) {
        super();

        this.bpWin=bpWin;
        this.svc = svc;
        this.account = account;
        this.mdGUI = mdGUI;
        this.om = om;

        dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
        // The account's currency is read once here and used to parse and format every amount cell.
        this.currency = account.getAccount().getCurrencyType();


        this.payments = svc.getPayments(account);
        // Registered before the model and table are created, which is why onlinePaymentsModified
        // checks table for null.
        payments.addListener(this);

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(10,10,10,10));
        setOpaque(false);
        setBackground(null);

        tableModel = new OutboxTableModel();

        table = new JTable(tableModel);
        table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
        // Filled before setColumnModel; later refreshes only fire data-changed events, which leave
        // the hand-built columns below in place.
        tableModel.refresh();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        addAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	addNewPayment();
            }
        });

        removeAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	removeSelectedPayment();
            }
        });

        refreshAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_refresh.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	refresh();
            }
        });

        editAction = MDAction.makeKeyedAction(mdGUI, "edit...", "edit...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	editPayment();
            }
        });

        JButton addButton = PelnoviaLAF.makeToolbarButton(addAction);
        Dimension d = addButton.getPreferredSize();
        addButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));

        JButton removeButton = PelnoviaLAF.makeToolbarButton(removeAction);
        d = removeButton.getPreferredSize();
        removeButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));

        add(new JScrollPane(table), AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
        add(Box.createVerticalStrut(5), AwtUtil.getConstraints(0,1,1,0,1,1,false,false));

        JPanel bp = new JPanel(new GridBagLayout());
        bp.setOpaque(false);
        bp.setBackground(null);
        int x = 0;
        bp.add(PelnoviaLAF.makeToolbarButton(refreshAction), GridC.getc(x++,0).insets(0,0,0,20));
        bp.add(addButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
        bp.add(removeButton, GridC.getc(x++,0).insets(0,0,0,8));
        bp.add(new JButton(editAction), GridC.getc(x++,0).insets(0,0,0,8));
        bp.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
        add(bp, GridC.getc(0,2).fillboth());


        DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
        amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

        // Columns are built by hand so each can have its own renderer and width; the arguments are
        // the model column index and a preferred width, and each header text is set directly on
        // its column.
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        int colIdx = 0;
        TableColumn col;
        columnModel.addColumn(col = new TableColumn(0,20,defaultRenderer,null)); col.setHeaderValue(mdGUI.getStr("payee"));
        columnModel.addColumn(col = new TableColumn(1,10,defaultRenderer,null)); col.setHeaderValue(mdGUI.getStr("table_column_date"));
        FontMetrics fm = getFontMetrics(getFont());
        // The date column is pinned (minimum equals maximum) to the width of a ten-character
        // sample of digits and slashes plus 8 pixels, measured in the panel's font at
        // construction; a formatted date wider than that sample would not fit.
        int colWidth = fm.stringWidth("8888/88/88")+8;
        col.setMaxWidth(colWidth); col.setMinWidth(colWidth);

        // Amounts get the right-aligned renderer so their digits line up.
        columnModel.addColumn(col = new TableColumn(2,10,amtRenderer,null)); col.setHeaderValue(mdGUI.getStr("amount"));
        columnModel.addColumn(col = new TableColumn(3,15,defaultRenderer,null)); col.setHeaderValue(mdGUI.getStr("status"));

        // Replaces the columns JTable created from the model; since only data-changed events
        // follow, they are not recreated.
        table.setColumnModel(columnModel);



        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectionWasUpdated();
            }
        });
    }

    /**
     * Called by the payment list on change; rebuilds the snapshot and repaints once the table
     * exists.
     */
    public void onlinePaymentsModified(OnlinePaymentList payments) {

        tableModel.refresh();
        if (table!=null) {
            table.repaint();
        }
    }

    /**
     * Asks the manager to refresh bills for this service and account, then rebuilds the snapshot
     * from the list as it stands once refreshBills returns.
     */
    private void refresh() {
        om.refreshBills(svc, account.getAccount());
        tableModel.refresh();
    }

    private void editPayment() {
        int selectedRow = table.getSelectedRow();
        if(selectedRow<0) {
            mdGUI.beep();
            return;
        }
        // The model copies payments in list order without filtering or sorting, so the selected
        // row is also the list index as of the last refresh.
        OnlinePayment payment = payments.getPayment(table.getSelectedRow());
        if ( payment==null ) {
            mdGUI.beep();
            return;
        }

        // A clone goes to the wizard, so edits made there do not touch the listed payment object
        // directly.
        payment=(OnlinePayment)payment.clone();
        // bpWin's parent is cast to Frame and used as owner for both the pane and the wizard.
        SelectPayeePane paymentPane = new SelectPayeePane(mdGUI, account, om, svc, (Frame)bpWin.getParent(), payment);

        Wizard theWizard = new Wizard((Frame)bpWin.getParent(), mdGUI, mdGUI.getStr("edit_payment_title"),paymentPane, true);

        theWizard.setNextButtonEnabled(true);
        theWizard.setVisible(true);
        // Rebuilt after setVisible returns, whatever the wizard's outcome.
        tableModel.refresh();
    }

    public void goneAway() {
        payments.removeListener(this);
    }

    private void removeSelectedPayment() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow>=0) {
            OnlinePayment payment;
            payment=payments.getPayment(selectedRow);
            if (payment==null) return;

            // Unlike the payee panel, this question does not name the payment.
            if ( !mdGUI.askQuestion(table, mdGUI.getStr("confirm_del_payment"))) {
                return;  //cancel
            }
            // The table is not rebuilt here; it changes only when the list reports the removal or
            // another refresh runs.
            om.removePayment( account.getAccount(), payment);
        } else {
            mdGUI.beep();
        }
    }


    private void selectionWasUpdated() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows != null && selectedRows.length > 0) {
        	// Under single selection the length is at most 1, so edit is enabled exactly when
        	// remove is.
        	editAction.setEnabled(selectedRows.length == 1);
            removeAction.setEnabled(true);
        } else {
            editAction.setEnabled(false);
            removeAction.setEnabled(false);
        }
    }


    /**
     * Opens the wizard on a new SelectPayeePane with no payment, unlike editPayment; the table is
     * not rebuilt here after the wizard.
     */
    private void addNewPayment() {
        Wizard theWizard = new Wizard((Frame)bpWin.getParent(), mdGUI, mdGUI.getStr("online_bills_title"),
                new SelectPayeePane(mdGUI, account, om, svc, (Frame)bpWin.getParent()), true);

        theWizard.setNextButtonEnabled(true);
        theWizard.setVisible(true);
    }


    private void setupInboxPane(JPanel inboxPane) {
        inboxPane.setLayout(new GridBagLayout());
    }

    /**
     * Four-column model over a snapshot array in the payment list's order, replaced whole on each
     * refresh.
     */
    private class OutboxTableModel extends AbstractTableModel {
        private OnlinePayment[] paymentArray = new OnlinePayment[0];
        /**
         * True only while clearOldPayments runs. refresh holds both reentrant locks, so no other
         * thread gets in meanwhile; the flag stops the same thread, re-entering refresh through a
         * change notification raised by clearOldPayments, from clearing again.
         */
        private boolean clearingOldPayments = false;

        public synchronized void refresh() {
            synchronized (payments) {
                if (!clearingOldPayments) {
                    clearingOldPayments = true;
                    try {
                        payments.clearOldPayments();   // remove old payments
                    } finally {
                        clearingOldPayments = false;
                    }
                }
                // Every entry is copied as returned; a null from getPayment stays in the snapshot
                // and shows as ?.
                int numPmts = payments.getPaymentCount();
                OnlinePayment[] tmpPmts = new OnlinePayment[numPmts];
                int idx = 0;
                for (int i = 0; i < numPmts; i++) {
                    tmpPmts[i] = payments.getPayment(i);
                }
                paymentArray = tmpPmts;
            }
            // Fired after the list lock is released.
            fireTableDataChanged();
        }

        public int getRowCount() {
            return paymentArray.length;
        }

        public int getColumnCount() {
            return 4;
        }

        public synchronized Object getValueAt(int row, int column) {
            OnlinePayment pmt = paymentArray[row];
            if (pmt == null) {
                return "?"; // $NON-NLS-1$
            }

            switch (column) {
                case 0: {
                    // When the service finds no payee for the payment, the cell shows ?- followed
                    // by the payment's payee list ID.
                    OnlinePayee payee = svc.getPayeeForPayment(account, pmt);
                    if (payee != null) {
                        return payee.getPayeeName();
                    }
                    return "?-" + pmt.getPayeeListID();
                }
                case 1:
                    // getDateDue is taken as milliseconds for java.util.Date and shown in the
                    // short date format from preferences.
                    return dateFormat.format(new Date(pmt.getDateDue()));
                case 2: {
                    // The decimal separator is whichever of . and , comes last, with . as default:
                    // "1,234.56" gives ., "1.234,56" gives ,, "12,50" has no . and gives ,, and
                    // "12.50" has no , and gives ..
                    char dec = '.';
                    String amtStr = pmt.getAmount();
                    int decIdx = amtStr.lastIndexOf('.');
                    int comIdx = amtStr.lastIndexOf(',');
                    if (comIdx < 0) {
                        dec = '.';
                    } else if (decIdx < 0) {
                        dec = ',';
                    } else if (decIdx < comIdx) {
                        dec = ',';
                    }

                    // The separator found above is passed to both parse and formatFancy, so the
                    // same character is used to read and to format the amount.
                    return currency.formatFancy(
                            currency.parse(pmt.getAmount(), dec),
                            dec);
                }
                case 3: {
                    String pmtStatus = pmt.getPaymentStatus();
                    // Known status codes map to localized text; any other code falls out of the
                    // switch and shows as an empty string.
                    if (pmtStatus.equals("CANCELEDON")) {
                        return mdGUI.getStr("canceled"); //$NON-NLS-1$
                    } else if (pmtStatus.equals("PROCESSEDON")) {
                        return mdGUI.getStr("processed"); //$NON-NLS-1$
                    } else if (pmtStatus.equals("WILLPROCESSON")) {
                        return mdGUI.getStr("will_process"); //$NON-NLS-1$
                    } else if (pmtStatus.equals("FAILEDON")) {
                        return mdGUI.getStr("failed"); //$NON-NLS-1$
                    } else if (pmtStatus.equals("NOFUNDSON")) {
                        return mdGUI.getStr("no_funds"); //$NON-NLS-1$
                    }
                }
            }
            return "";
        }

        /**
         * The header values set on the column model are what the table shows; this returns the
         * same localized labels to callers that ask the model, and ? for an unknown index.
         */
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return mdGUI.getStr("payee");
                case 1:
                    return mdGUI.getStr("table_column_date");
                case 2:
                    return mdGUI.getStr("amount");
                case 3:
                    return mdGUI.getStr("status");
            }

            return "?";
        }
    }
}
