/*
 * Presents a modal dialog listing only the security entries of a currency table and lets the user
 * add, edit and delete them. The constructor wires the plus and minus actions, a double-click
 * handler and the Delete key to newButtonPressed, editButtonPressed and delButtonPressed, which
 * all act on the list's selection. Opening a security's history window or deleting a security sets
 * a dirty flag, and goneAway turns that flag into one table-modified notification when the dialog
 * is dismissed. Deletion is refused for the table's base type and for any security held by a
 * sub-account of the current account.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditSecuritiesWindow extends SecondaryDialog {

    private JList currencyList;             // displays the securities
    private CurrencyModel currencyModel;    // holds only the security items of the table

    private CurrencyTable currencyTable;
    private MDAction newAction, delAction;
    private ResourceBundle resources;
    private Main main;
    private PelnoviaGUI mdGUI;
    private final Frame _parent;

    private boolean dirty;              // whether or not the database was modified

    public EditSecuritiesWindow(Frame frame, CurrencyTable currencyTable, ResourceBundle rb, Main main, PelnoviaGUI mdGUI) {
        super(mdGUI, frame, rb.getString("edit_securities_win_title"), true);
        this.currencyTable = currencyTable;
        this.resources = rb;
        this.mdGUI = mdGUI;
        this.main = main;
        _parent = frame;
        setDirty(false);

        JPanel p = new JPanel(new GridBagLayout());

        // create the actions for the buttons, context menu, etc.
        delAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                delButtonPressed();
            }
        });
        newAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                newButtonPressed();
            }
        });

        // The model is filtered to CurrencyType.Type.SECURITY, so other currency kinds in the same
        // table never appear in the list.
        currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.SECURITY);
        currencyList = new JList(currencyModel);
        currencyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        p.add(new JScrollPane(currencyList), GridC.getc(0, 1).wxy(1, 1).fillboth());
        // The rigid area shares grid cell (0,1) with the scroll pane, giving the list a footprint
        // of at least 200 by 250 pixels even when it holds few items.
        p.add(Box.createRigidArea(new Dimension(200, 250)), GridC.getc(0, 1));

        // add a button bar for the new/delete buttons
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));

        buttonPanel.add(mdGUI.makeButtonBarButton(newAction),   GridC.getc(0, 0));
        buttonPanel.add(mdGUI.makeButtonBarButton(delAction),   GridC.getc(1, 0));
        buttonPanel.add(Box.createHorizontalStrut(20),          GridC.getc(2, 0).wx(1f));
        p.add(buttonPanel, GridC.getc(0, 2).wx(1f).fillboth());

        this.getContentPane().add(p);

        currencyList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editButtonPressed();
                }
            }
        });
        currencyList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                selectionUpdated();
            }
        });
    
        // put an action for the DEL key on the list so we can delete the current selection
        String actionCommand = delAction.getCommand();
        // The same keystroke is bound in both the list's and the panel's input maps, and delAction
        // is registered under its command in both action maps, so Delete removes the selection
        // wherever focus sits inside the panel.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        currencyList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, actionCommand);
        p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, actionCommand); // also in the overall panel
        delAction.putValue(Action.ACCELERATOR_KEY, ks);
        currencyList.getActionMap().put(actionCommand, delAction);
        p.getActionMap().put(actionCommand, delAction);

        try {
            // Exceptions from pack are ignored so the dialog is still sized and shown; the
            // preferred size read afterwards gets a 20 by 40 pixel margin.
            this.pack();
        } catch (Exception ignore) {}
        Dimension prefsz = this.getPreferredSize();
        AwtUtil.setupWindow(this, prefsz.width + 20, prefsz.height + 40, 4);
    }

    private void selectionUpdated() {
        CurrencyType curr = getSelectedCurrency();
        // Deleting stays disabled with no selection and for the table's base type, matching the
        // refusal in delButtonPressed.
        delAction.setEnabled(curr != null && currencyTable.getBaseType() != curr);
    }

    /**
     * One fireCurrencyTableModified call covers every history-window edit and deletion marked
     * dirty during the session, and it is made before the model's own goneAway.
     */
    public void goneAway() {
        if (isDirty()) {
            currencyTable.fireCurrencyTableModified();
        }
        currencyModel.goneAway();
    }

    private void editButtonPressed() {
        CurrencyType curr = getSelectedCurrency();
        
        if (curr == null) {
            getToolkit().beep();
        } else {
            // Non-base securities open their price history in CurrHistoryWindow when a GUI is
            // present, while the base type, or any security when mdGUI is null, uses the plain
            // info panel. Dirty is set before the history window is shown, so the table is
            // reported as modified whether or not anything changes there.
            if (mdGUI != null && curr != curr.getTable().getBaseType() ) {
                // edit the currency by displaying a history window
                CurrHistoryWindow chw = new CurrHistoryWindow( this.currencyTable, curr, mdGUI, _parent );                
                setDirty( true );
                chw.setVisible( true );
            } else {
                // just edit the currency info
                CurrInfoPanel cip = new CurrInfoPanel(main, curr);

                // 2 means the dialog was cancelled
                if (2 == GenericDialog.showDialog(resources.getString("sec_edit_security"),
                                                  cip, 3, this, resources))
                    return;

                // save the edits
                cip.saveCurrency();
            }
        }
    }

    // Brings up a Currency Info panel to create a new security. Saves results in a newly allocated CurrencyType
    private void newButtonPressed() {
        // allocate the security and then popup a dialog to edit it
        CurrencyType curr = Legacy.makeCurrencyType(-1, "", "", 1, 4, "", "", "", Util.getStrippedDateInt(), 
                                                    CurrencyType.Type.SECURITY, currencyTable);
        // The security is built with id -1, empty strings, the SECURITY type and a link to
        // currencyTable; if the dialog returns 2 (cancel), saveCurrency is never called and the
        // new object is simply dropped.
        CurrInfoPanel cip = new CurrInfoPanel(main, curr);

        // 2 means the dialog was cancelled
        if (2 == GenericDialog.showDialog(resources.getString("new_sec_win"),
                                          cip, 3, this, resources))
            return;

        // save the edits
        cip.saveCurrency();
        // Passing true also scrolls the saved security into view, which works only once the model
        // contains it after saveCurrency.
        currencyList.setSelectedValue(curr, true);
    }

    // top-level security currently selected
    public CurrencyType getSelectedCurrency() {
        // Returns null when nothing is selected; the cast assumes the model's elements are
        // CurrencyType objects.
        return (CurrencyType)currencyList.getSelectedValue();
    }

    private void delButtonPressed() {
        // With SINGLE_SELECTION set in the constructor, this array holds at most one element,
        // though the loop below handles any number.
        Object[] selectedObjs = currencyList.getSelectedValues();
        currencyList.getSelectedIndex();

        if((selectedObjs == null) || (selectedObjs.length == 0) ){
            getToolkit().beep();
        }
        else {
            // ask for confirmation
            String confirmStr = mdGUI.getStr(selectedObjs.length == 1 ? "confirm_del_security" : "confirm_del_securities");
            confirmStr = StringUtils.replaceAll(confirmStr, "{security}", ((CurrencyType)selectedObjs[0]).getName());
            if(!mdGUI.askQuestion(this, mdGUI.getStr("confirm"), confirmStr)){
                return;
            }

            // out with the old
            try {
                // Each item is checked independently: the base type and securities held by an
                // account get an error dialog and are skipped, while the rest are deleted, so one
                // refusal does not stop the others.
                for (Object selectedObj : selectedObjs) {
                    CurrencyType curr = (CurrencyType) selectedObj;

                    // cannot delete the base type
                    if (curr == currencyTable.getBaseType()) {
                        JOptionPane.showMessageDialog(null, resources.getString("cannot_remove_currency2"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
                    }
                    // Cannot delete a currency that is bound to an account.
                    else if (accountHasCurrency(main.getCurrentAccount(), curr)) {
                        JOptionPane.showMessageDialog(null, resources.getString("cannot_remove_currency1"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
                    }
                    // otherwise delete the security
                    else {
                        // Dirty is set before deleteItem, so even a failed deletion, signalled by
                        // a beep, triggers the table-modified notification in goneAway.
                        setDirty(true);
                        if (!curr.deleteItem()) {
                            getToolkit().beep();
                        }
                    }
                }
            } finally {
                // refresh the list
                currencyList.validate();
                // Because this runs in finally, the list is revalidated and repainted even if a
                // cast or deletion throws, so it reflects whatever deletions already went through.
                currencyList.repaint();
            }
        }
    }

    // searches all subaccounts of this account looking for one with the same security
    private boolean accountHasCurrency( Account acct, CurrencyType curr ) {
        // Depth-first search: a null account yields false, and only sub-accounts are compared,
        // never the starting account's own currency. Each sub-account is tested directly and then
        // searched recursively, returning at the first match.
        if (acct == null) return false;
        for (int i=0; i<acct.getSubAccountCount(); i++) {
            Account subAcct = acct.getSubAccount(i);
            if (subAcct.getCurrencyType() == curr) return true;
            boolean val = accountHasCurrency( subAcct, curr );
            if (val) return true;
        }
        return false;
    }

    private void setDirty( boolean b ) {
        this.dirty = b;
    }

    private boolean isDirty() {
        return this.dirty;
    }
}
