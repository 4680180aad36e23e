/*
 * Shows a frame with a split pane: the accounts from accountHelper on the left, and on the right a
 * table of the selected account's parameter key/value pairs sorted by key. Add and Delete buttons
 * change the selected account's parameters. Selection drives one refresh path, onListItemSelected,
 * which clears the table model and adds one row per key. Adding and deleting both change the
 * account first and then call that refresh, so the table keeps matching the account. The
 * constructor builds the whole window, and show only makes it visible.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.tools;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class DebugToolsWindow {

    private final JFrame frame;
    private final AccountHelper accountHelper;
    /**
     * Shared by the refresh, add and delete paths; the delete path reads the key of a row back
     * from this model by row index.
     */
    private final AccountParametersTableModel tableModel = new AccountParametersTableModel();
    private final JTable parametersTable = new JTable(tableModel);
    private final JList<Account> accountList = new JList<>();

    private final Action addAction;
    private final Action deleteAction;

    /**
     * Stays null until the first Add click, then holds the one dialog that later clicks reuse.
     */
    private JDialog addDialog;

    /**
     * The actions are assigned before the panels are built because createButtonPanel hands them to
     * the buttons; built in the other order, the buttons would receive null actions.
     */
    public DebugToolsWindow(AccountHelper accountHelper) {
        frame = new JFrame("Foresight Debug Tools");
        this.accountHelper = accountHelper;
        addAction = initAddAction();
        deleteAction = initDeleteAction();

        frame.add(createCentrePanel(), BorderLayout.CENTER);

        frame.pack();
        frame.setLocationRelativeTo(null);
    }

    private Action initAddAction() {
        return new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAddDialog();
            }
        };
    }

    private Action initDeleteAction() {
        return new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedParameter();
            }
        };
    }

    private JComponent createCentrePanel() {
        return createAccountParametersPanel();
    }

    private JComponent createAccountParametersPanel() {

        JSplitPane splitPane = new JSplitPane();
        splitPane.setLeftComponent(createAccountList());
        splitPane.setRightComponent(createAccountParametersTable());

        return splitPane;
    }

    /**
     * The list model is filled only once, here, so the list shows the accounts returned at
     * construction time.
     */
    private JComponent createAccountList() {

        DefaultListModel<Account> model = new DefaultListModel<>();
        accountHelper.getAllAccounts(true)
                .forEach(model::addElement);

        accountList.setModel(model);

        // The listener can fire several times for one user selection; that is harmless because
        // onListItemSelected rebuilds the whole table each time.
        accountList.addListSelectionListener(e -> onListItemSelected());

        return new JScrollPane(accountList);
    }

    /**
     * The table is cleared first so rows from the previously selected account never remain, and it
     * stays empty when nothing is selected. Copying the keys into a TreeSet sorts them in natural
     * String order, so keys "b" and "a" show as rows a then b.
     */
    private void onListItemSelected() {
        tableModel.clear();

        Account selectedAccount = accountList.getSelectedValue();
        if (selectedAccount != null) {
            Set<String> parameterKeys = selectedAccount.getParameterKeys();
            new TreeSet<>(parameterKeys)
                    .forEach(key -> addAccountParameterRow(key, selectedAccount.getParameter(key)));
        }
    }

    private void addAccountParameterRow(String key, String value) {
        AccountParameterRow accountParameterRow = new AccountParameterRow(key, value);
        tableModel.addRow(accountParameterRow);
    }

    /**
     * Used by the dialog's Save button and does nothing when no account is selected at the moment
     * Save is clicked.
     */
    private void addParameterToSelectedAccount(String key, String value) {
        Account selectedAccount = accountList.getSelectedValue();
        if (selectedAccount != null) {
            selectedAccount.setParameter(key, value);
            onListItemSelected(); // Refresh parameters table
        }
    }

    /**
     * No row sorter is set on parametersTable, so the selected view row is used directly as the
     * model row to look up the key; if no row or no account is selected, it returns without
     * changing anything.
     */
    private void deleteSelectedParameter() {
        int selectedRowIndex = parametersTable.getSelectedRow();
        Account selectedAccount = accountList.getSelectedValue();
        if (selectedRowIndex < 0 || selectedAccount == null) {
            return;
        }
        String key = tableModel.getKeyForRow(selectedRowIndex);

        selectedAccount.removeParameter(key);

        onListItemSelected(); // Refresh parameters table
    }

    private JPanel createAccountParametersTable() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(createChildTable());
        panel.add(createButtonPanel(), BorderLayout.SOUTH);

        return panel;
    }

    private JComponent createChildTable() {
        // Single selection lets getSelectedRow name exactly one parameter to delete.
        parametersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return new JScrollPane(parametersTable);
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton addButton = new JButton(addAction);
        JButton deleteButton = new JButton(deleteAction);

        panel.add(addButton);
        panel.add(deleteButton);

        return panel;
    }

    /**
     * After Cancel disposes the dialog, setVisible(true) shows the same dialog again, with its
     * fields still holding their last text.
     */
    private void showAddDialog() {
        if (addDialog == null) {
            addDialog = initAddDialog();
        }

        addDialog.setVisible(true);
    }

    /**
     * JDialog(frame) makes a non-modal dialog, so the user can change the selected account while
     * it is open; Save then applies to whichever account is selected when it is clicked.
     */
    private JDialog initAddDialog() {
        JDialog dialog = new JDialog(frame);

        JTextField keyTextField = new JTextField(20);
        JTextField valueTextField = new JTextField(20);

        // Two rows of label and field, with 5 px horizontal and 10 px vertical gaps.
        JPanel centrePanel = new JPanel(new GridLayout(2, 2, 5, 10));


        centrePanel.add(new JLabel("Key:"));
        centrePanel.add(keyTextField);
        centrePanel.add(new JLabel("Value:"));
        centrePanel.add(valueTextField);

        centrePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        dialog.add(centrePanel);


        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        Action saveAction = new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                String key = keyTextField.getText();
                String value = valueTextField.getText();

                // Keys rejected by StringUtil.hasText are ignored, while an empty value is
                // accepted; the dialog stays open after saving.
                if (StringUtil.hasText(key)) {
                    addParameterToSelectedAccount(key, value);
                }
            }
        };

        Action deleteAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };

        buttonPanel.add(new JButton(saveAction));
        buttonPanel.add(new JButton(deleteAction));

        dialog.add(buttonPanel, BorderLayout.SOUTH);


        // The dialog is sized once by pack and centred over the main frame.
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);

        return dialog;
    }

    public void show() {
        frame.setVisible(true);
    }

}
