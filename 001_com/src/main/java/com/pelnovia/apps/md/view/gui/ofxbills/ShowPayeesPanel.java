/*
 * Lists an online service's payees for one account in a single-selection table and lets the user
 * add, edit, remove and refresh them. The constructor subscribes the panel to the account's payee
 * list, and each change the list reports rebuilds the table model's snapshot through
 * onlinePayeesModified. goneAway has to be called to drop that subscription. The nested model
 * holds a name-sorted array of usable payees, so table rows index that snapshot rather than the
 * list. Adding and editing run an OK/Cancel dialog loop around a PayeePanel and hand the result to
 * the OnlineManager, which also handles removal and refresh.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayeeListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ShowPayeesPanel extends JPanel implements OnlinePayeeListener {
    private BillPaymentWindow bpWin;
    private OnlineService svc;
    private MDAccountProxy account;
    private PelnoviaGUI mdGUI;
    /**
     * Live payee list for svc and account; this panel is registered as its listener from
     * construction until goneAway.
     */
    private OnlinePayeeList payees;

    private MDAction addAction;
    private MDAction refreshAction;
    private MDAction removeAction;
    private MDAction editAction;

    private JTable table;
    private PayeeTableModel tableModel;
    private OnlineManager om;
    private CustomDateFormat dateFormat;

    public ShowPayeesPanel(PelnoviaGUI mdGUI, OnlineService svc, MDAccountProxy account, OnlineManager om, BillPaymentWindow bpWin) {
        super();

        this.bpWin=bpWin;
        this.svc = svc;
        this.account = account;
        this.mdGUI = mdGUI;
        this.om = om;
        this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();

        // From here on every change to the list calls onlinePayeesModified; the matching removal
        // happens only in goneAway.
        payees = svc.getPayees(account);
        payees.addListener(this);


        setBackground(null);
        setOpaque(false);

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(10,10,10,10));

        tableModel = new PayeeTableModel();
        // The model is filled before the JTable is built, so the table opens with the current
        // payees instead of the initial empty array.
        tableModel.refresh();
        table = new JTable(tableModel);

        table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
        // With single selection at most one row is chosen, which editPayee and removeSelectedPayee
        // rely on when they read getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        addAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	addPayee();
            }
        });

        removeAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	removeSelectedPayee();
            }
        });

        refreshAction = MDAction.makeIconAction(mdGUI, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_refresh.png"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	refresh();
            }
        });

        editAction = MDAction.makeKeyedAction(mdGUI, "edit...", "edit...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	editPayee();
            }
        });

        JButton addButton = PelnoviaLAF.makeToolbarButton(addAction);
        // Make the icon button square using its larger side, e.g. a preferred size of 28x22
        // becomes 28x28; the remove button below gets the same treatment.
        Dimension d = addButton.getPreferredSize();
        addButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));

        JButton removeButton = PelnoviaLAF.makeToolbarButton(removeAction);
        d = removeButton.getPreferredSize();
        removeButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));

        add(new JScrollPane(table), GridC.getc(0,0).wxy(1,1).fillboth());
        add(Box.createVerticalStrut(5), GridC.getc(0,1).wxy(1,0));

        JPanel bp = new JPanel(new GridBagLayout());
        bp.setOpaque(false);
        bp.setBackground(null);
        int x = 0;
        // x advances after each button; refresh gets a 20-pixel right gap to set it apart from the
        // add, remove and edit group, and the trailing strut with x-weight 1 takes the spare width
        // so the buttons stay left-aligned.
        bp.add(PelnoviaLAF.makeToolbarButton(refreshAction), GridC.getc(x++,0).insets(0,0,0,20));
        bp.add(addButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
        bp.add(removeButton, GridC.getc(x++,0).insets(0,0,0,8));
        bp.add(new JButton(editAction), GridC.getc(x++,0).insets(0,0,0,8));
        bp.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
        add(bp, GridC.getc(0,2).fillboth());


        // Enablement of edit and remove is recomputed on each selection change; before the first
        // change it is whatever the actions were created with.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectionWasUpdated();
            }
        });
    }

    public void onlinePayeesModified(OnlinePayeeList payees) {
        tableModel.refresh();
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
     * Asks the manager to refresh bills for this service and account, then rebuilds the snapshot
     * from the payee list as it stands once refreshBills returns.
     */
    private void refresh() {
        om.refreshBills(svc, account.getAccount());
        tableModel.refresh();
    }


    private void editPayee() {
        int selectedRow = table.getSelectedRow();
        if(selectedRow<0) {
            mdGUI.beep();
            return;
        }
        // The row maps straight into the model's sorted array because the table has no row sorter
        // installed.
        OnlinePayee payee = tableModel.getPayee(table.getSelectedRow());
        if ( payee==null ) {
            mdGUI.beep();
            return;
        }

		// The dialog edits a clone, so a cancelled or rejected edit leaves the listed payee object
		// untouched; the changes reach the manager only through updatePayee.
		payee=(OnlinePayee)payee.clone();
        PayeePanel payeePanel = new PayeePanel( mdGUI, om, svc, payee);

        // The dialog is shown again whenever saveSettings fails or updatePayee returns false, so
        // the user can correct the entries; the loop ends on success or on any answer but OK.
        do {
            OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, mdGUI.getStr("edit_payee_title"), null, OKButtonPanel.QUESTION_OK_CANCEL);
            // any result other than ANSWER_OK ends the editing without saving
            if (okWin.showDialog(payeePanel)!=OKButtonPanel.ANSWER_OK) {
                break;
            }
            if (payeePanel.saveSettings()) {
                if (om.updatePayee(account.getAccount(), payee)) {
                    break;
                }
            }
        } while (true);


        // Rebuilt in every case, cancel included.
        tableModel.refresh();
    }

    private void removeSelectedPayee() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow>=0) {
            OnlinePayee payee = tableModel.getPayee(selectedRow);
            if (payee == null) {
                return;
            }

            String confirmationQuestion = mdGUI.getStr("confirm_del_payee");
            // The localized question carries a {payee} placeholder that is replaced by the payee's
            // name.
            confirmationQuestion = confirmationQuestion.replace("{payee}", payee.getPayeeName());
            if (!mdGUI.askQuestion(table, confirmationQuestion)) {
                return;  //cancel
            }
            // The table is not rebuilt here; the row goes away only when the list reports the
            // change through onlinePayeesModified or another refresh runs.
            om.removePayee(account.getAccount(), payee);
        } else {
            mdGUI.beep();
        }
    }


    private void addPayee() {
        OnlinePayee payee;

        // newPayee supplies the payee object; it reaches submitNewPayee only after OK and a
        // successful saveSettings, and the same retry loop as in editPayee applies.
        payee = payees.newPayee();
        PayeePanel payeePanel = new PayeePanel( mdGUI, om, svc, payee);


        do {
            OKButtonWindow okWin = new OKButtonWindow(mdGUI, null, mdGUI.getStr("new_payee_title"), null, OKButtonPanel.QUESTION_OK_CANCEL);
            // any result other than ANSWER_OK ends the editing without saving
            if (okWin.showDialog(payeePanel)!=OKButtonPanel.ANSWER_OK) {
                break;
            }
            if (payeePanel.saveSettings()) {
                if (om.submitNewPayee( account.getAccount(),payee)) {
                    break;
                }
            }
        } while (true);


        tableModel.refresh();
    }

    /**
     * Call when the panel is discarded so the payee list stops calling onlinePayeesModified on it.
     */
    public void goneAway() {
        payees.removeListener(this);
    }


    private void setupInboxPane(JPanel inboxPane) {
        inboxPane.setLayout(new GridBagLayout());
    }

    /**
     * Two-column model over a snapshot array that refresh replaces in one assignment, so readers
     * see either the old or the new snapshot, never a half-built one.
     */
    private class PayeeTableModel extends AbstractTableModel {
        private OnlinePayee[] payeeArray = new OnlinePayee[0];

        /**
         * Locks the model, then the payee list, so the count and every getPayee(i) come from one
         * state; payees that are not usable are skipped and the rest sorted by name, e.g. Water,
         * Cable, Phone show as Cable, Phone, Water. The change event fires after the list lock is
         * released.
         */
        public synchronized void refresh() {
            synchronized (payees) {
                ArrayList<OnlinePayee> payeeVect = new ArrayList<OnlinePayee>();
                int numPayees = payees.getPayeeCount();
                for (int i = 0; i < numPayees; i++) {
                    OnlinePayee payee = payees.getPayee(i);
                    if (payee.isPayeeUsable()) {
                        payeeVect.add(payee);
                    }
                }
                Collections.sort(payeeVect, new Comparator<OnlinePayee>() {
                    public int compare(OnlinePayee o1, OnlinePayee o2) {
                        return o1.getPayeeName().compareTo(o2.getPayeeName());
                    }
                });
                payeeArray = payeeVect.toArray(new OnlinePayee[payeeVect.size()]);
            }
            fireTableDataChanged();
        }

        /**
         * Any index outside the snapshot, including -1, yields null, which callers treat as no
         * payee.
         */
        public synchronized OnlinePayee getPayee(int i) {
            if (i >= 0 && i < payeeArray.length) {
                return payeeArray[i];
            }
        	return null;
        }


        public int getRowCount() {
            return payeeArray.length;
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * A null entry shows as ?; a column other than 0 or 1 yields an empty string.
         */
        public synchronized Object getValueAt(int row, int column) {
            OnlinePayee payee = payeeArray[row];
            if (payee == null) {
                return "?";
            }

            switch (column) {
                case 0: return payee.getPayeeName();
                case 1: return payee.getAccountNumbersAsString();
            }
            return "";
        }

        /**
         * Localized header labels; an unknown index yields ?.
         */
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return mdGUI.getStr("payee");
                case 1:
                    return mdGUI.getStr("acct_num_with_payee");
            }

            return "?";
        }
    }
}
