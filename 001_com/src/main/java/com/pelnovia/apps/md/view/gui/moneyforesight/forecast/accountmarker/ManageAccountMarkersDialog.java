/*
 * Builds a modal dialog where the user picks a forecastable account and edits its markers.
 * Selecting an account loads its markers from AccountHelper into the marker table. Add creates a
 * marker and registers it with the account at once. Edits and removals in the table reach
 * AccountHelper.updateAccountMarkers through the table model's listener, for whichever account is
 * selected at that moment. updateButtons, called after each of these steps, enables Add only while
 * an account is selected and Remove only while marker rows are selected. Close only hides the
 * dialog, so show() can display it again; it reloads the account list and reselects the earlier
 * account.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountNameComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.AbstractListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class ManageAccountMarkersDialog {
    private final JDialog dialog;

    private final AccountsListModel accountsListModel = new AccountsListModel();
    private final JList<Account> accountsList = new JList<>(accountsListModel);
    private final JTable accountMarkerTable = new JTable();
    private final AccountMarkerTableModel accountMarkerTableModel;
    private final AccountHelper accountHelper;

    private final JButton addMarkerButton;
    private final JButton removeMarkerButton;

    public ManageAccountMarkersDialog(JFrame owner, AccountHelper accountHelper) {
        NullArgumentException.throwIfNull(owner, "owner");
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");

        this.accountHelper = accountHelper;

        // Changes are saved against the account selected at the time of the change. If no account
        // is selected, they are not passed on.
        accountMarkerTableModel = new AccountMarkerTableModel(markers -> {
            Account selectedAccount = getSelectedAccount();
            if (selectedAccount != null) {
                this.accountHelper.updateAccountMarkers(selectedAccount, markers);
            }
        });

        // true makes the dialog modal, so setVisible(true) blocks its caller until the dialog is
        // hidden.
        dialog = new JDialog(owner, true);
        dialog.setTitle("Manage Account Markers");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);

        // Both buttons must exist before updateButtons runs, since it calls setEnabled on them.
        addMarkerButton = initAddMarkerButton();
        removeMarkerButton = initRemoveMarkerButton();

        accountsListModel.setAccounts(accountHelper.getForecastableAccounts());

        updateButtons();

        // The selection listener is attached after the first setAccounts, so filling the list does
        // not load any markers.
        initAccountsList();

        dialog.add(createCentrePanel(), BorderLayout.CENTER);
        // pack sizes the dialog from the preferred sizes set while building the panels below.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private JButton initAddMarkerButton() {
        JButton button = new JButton();
        button.setAction(new AbstractAction("Add") {
            private static final long serialVersionUID = 6955252273449330072L;

            @Override
            public void actionPerformed(ActionEvent e) {
                onAddMarkerActionPerformed();
            }
        });
        return button;
    }

    private void onAddMarkerActionPerformed() {
        Account selectedAccount = accountsList.getSelectedValue();
        // Guards against a null selection even though updateButtons disables Add in that case.
        if (selectedAccount == null) {
            return;
        }

        // The amount keeps the field default of 0.0 until the user edits it.
        AccountMarkerInfo marker = new AccountMarkerInfo();
        marker.setName("New marker");
        String accountUUID = selectedAccount.getUUID();
        marker.setAccountUUID(accountUUID);

        // addMarker fires a table event but does not call the model's listener, so this call is
        // what records the new marker with the account.
        accountHelper.addMarkerToAccount(marker, selectedAccount);
        accountMarkerTableModel.addMarker(marker);
    }

    private JButton initRemoveMarkerButton() {
        JButton button = new JButton();
        button.setAction(new AbstractAction("Remove") {
            private static final long serialVersionUID = 6955252273449330072L;

            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveMarkerActionPerformed();
            }
        });
        return button;
    }

    private void onRemoveMarkerActionPerformed() {
        // The indexes come in ascending order, as removeRows needs. With no rows selected, the
        // array is empty.
        int[] selectedRows = accountMarkerTable.getSelectedRows();

        accountMarkerTableModel.removeRows(selectedRows);

        // The data-changed event from removeRows also changes the table selection, so the button
        // states are rechecked.
        updateButtons();
    }

    private void initAccountsList() {
        accountsList.setVisibleRowCount(-1);
        accountsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accountsList.setCellRenderer(new AbstractListCellRenderer<Account>() {
            private static final long serialVersionUID = -1122531426587478956L;

            @Override
            protected String getLabelText(Account listItem) {
                return listItem.getFullAccountName();
            }

            @Override
            protected String getLabelTooltipText(Account listItem) {
                return "";
            }
        });

        accountsList.addListSelectionListener(e -> {
            // Skips the interim events fired while a selection is still changing, so markers load
            // once per final selection.
            if (!e.getValueIsAdjusting()) {
                onAccountSelected();
            }
        });
    }

    private JPanel createCentrePanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // Every component stays in column 1, and gridy stacks the label, list, label and markers
        // panel in rows 1 to 4.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("Accounts"), gbc);

        gbc.gridy = 2;

        JScrollPane accountsListScrollPane = new JScrollPane(accountsList);
        // The same size is set as preferred, minimum and maximum, which keeps GridBagLayout from
        // shrinking or stretching the list.
        Dimension accountsScrollPaneDimension = new Dimension(350, 200);
        accountsListScrollPane.setPreferredSize(accountsScrollPaneDimension);
        accountsListScrollPane.setMinimumSize(accountsScrollPaneDimension);
        accountsListScrollPane.setMaximumSize(accountsScrollPaneDimension);
        panel.add(accountsListScrollPane, gbc);

        gbc.gridy = 3;
        panel.add(new JLabel("Markers"), gbc);

        gbc.gridy = 4;
        panel.add(createMarkersPanel(), gbc);

        return panel;
    }

    private JPanel createMarkersPanel() {
        JPanel panel = new JPanel();

        panel.add(createTable());

        // Three rows in one column with a 5-pixel vertical gap, one row for each button.
        JPanel buttonPanel = new JPanel(new GridLayout(3,1, 0, 5));
        buttonPanel.add(addMarkerButton);
        buttonPanel.add(removeMarkerButton);
        buttonPanel.add(new JButton(new AbstractAction("Close") {
            private static final long serialVersionUID = 5950241256981356976L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, which keeps the dialog and its state for the next
                // show().
                dialog.setVisible(false);
            }
        }));

        panel.add(buttonPanel);

        return panel;
    }

    private JScrollPane createTable() {

        accountMarkerTable.setPreferredScrollableViewportSize(new Dimension(350, 80));
        accountMarkerTable.setModel(accountMarkerTableModel);
        // Must follow setModel, since configureColumns works on the columns the table creates from
        // this model.
        accountMarkerTableModel.configureColumns(accountMarkerTable);

        // Fires for every selection change, interim ones included, so the Remove state tracks the
        // selection as it changes.
        accountMarkerTable.getSelectionModel().addListSelectionListener(e -> updateButtons());

        return new JScrollPane(accountMarkerTable);
    }

    private void onAccountSelected() {
        Account selectedAccount = accountsList.getSelectedValue();
        if (selectedAccount != null) {
            List<AccountMarkerInfo> markers = accountHelper.getMarkersForAccount(selectedAccount);
            // The table shares the marker objects held in the returned list, so table edits change
            // those same objects.
            accountMarkerTableModel.setRows(markers);
        }
        else {
            // clear fires no table event.
            accountMarkerTableModel.clear();
        }

        updateButtons();
    }

    void show(Collection<Account> favouriteNames) {
        NullArgumentException.throwIfNull(favouriteNames, "favouriteNames");

        dialog.setVisible(true);
    }

    void close() {
        // Releases the window, unlike the Close button, which only hides it.
        dialog.dispose();
    }

    public void show() {
        // Because the dialog is modal, this call returns only once the dialog is hidden. The
        // reload below therefore shows up on the next display.
        dialog.setVisible(true);

        // The selection is captured before setAccounts changes the list contents under it.
        Account selectedAccount = getSelectedAccount();
        List<Account> accounts = accountHelper.getForecastableAccounts();
        accountsListModel.setAccounts(accounts);
        // Finds the account by equals in the reloaded list and scrolls it into view.
        accountsList.setSelectedValue(selectedAccount, true);
    }

    private void updateButtons() {
        boolean enableAddMarkerButton = accountsList.getSelectedValue() != null;
        addMarkerButton.setEnabled(enableAddMarkerButton);

        // Remove is enabled only while at least one marker row is selected.
        boolean enableRemoveButton = accountMarkerTable.getSelectedRowCount() != 0;
        removeMarkerButton.setEnabled(enableRemoveButton);
    }

    private Account getSelectedAccount() {
        return accountsList.getSelectedValue();
    }

    private static class AccountsListModel extends AbstractListModel<Account> {
        private static final long serialVersionUID = 4666128311777208842L;

        private final List<Account> accounts = new LinkedList<>();
        private final AccountNameComparator accountNameComparator = new AccountNameComparator();

        @Override
        public Account getElementAt(int index) {
            return accounts.get(index);
        }

        @Override
        public int getSize() {
            return accounts.size();
        }

        private void setAccounts(Collection<Account> accounts) {
            this.accounts.clear();

            // A null collection leaves the list empty.
            if (accounts != null) {
                this.accounts.addAll(accounts);
            }

            // Sorted with AccountNameComparator, so the list order does not depend on the order
            // AccountHelper returns.
            Collections.sort(this.accounts, accountNameComparator);

            // Tells listeners the whole range changed, rather than reporting added or removed
            // items.
            fireContentsChanged(this, 0, this.accounts.size() - 1);
        }
    }
}
