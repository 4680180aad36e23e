/*
 * Builds a resizable dialog with a two-list account picker above a right-aligned row holding the
 * caller's save and cancel actions. The picker is created over the view model's own available and
 * selected lists, so the dialog and view model share those two list objects. What the buttons do,
 * and when to read the selection or dispose the dialog, is left to the caller.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class EditAccountListDialog {
    private final JDialog dialog;
    private final ShuttleList<Account> accountShuttleList;
    private final EditAccountListViewModel editAccountListViewModel;
    private final Action saveAction;
    private final Action cancelAction;

    public EditAccountListDialog(JFrame owner,
                                 EditAccountListViewModel editAccountListViewModel,
                                 Action saveAction,
                                 Action cancelAction) {
        this.editAccountListViewModel = editAccountListViewModel;
        // The view model's list objects are passed in, not copies, so the view model's later
        // replaceAllWith calls act on the same lists this picker holds.
        this.accountShuttleList = new ShuttleList<>(editAccountListViewModel.getAvailableAccounts(), editAccountListViewModel.getSelectedAccounts());
        this.saveAction = saveAction;
        this.cancelAction = cancelAction;

        this.dialog = new JDialog(owner);
        dialog.setTitle("Account Selector");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack() below sizes the dialog from this preferred size, so it opens at 800 by 800 pixels
        // and can be resized from there.
        Dimension preferredSize = new Dimension(800, 800);
        dialog.setPreferredSize(preferredSize);
        dialog.setResizable(true);

        dialog.add(createCentrePanel(), BorderLayout.CENTER);
        dialog.add(createButtonPanel(), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private JComponent createCentrePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(accountShuttleList.getDisplayableComponent(), BorderLayout.CENTER);
        return panel;
    }

    private JComponent createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new JButton(saveAction));
        panel.add(new JButton(cancelAction));
        return panel;
    }

    /**
     * A JDialog built only with an owner is non-modal, so this returns at once rather than waiting
     * for the user to close it.
     */
    public void show() {
        dialog.setVisible(true);
    }

    public void dispose() {
        dialog.dispose();
    }
}
