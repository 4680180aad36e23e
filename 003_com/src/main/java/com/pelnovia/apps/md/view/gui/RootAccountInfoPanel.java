package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The UI panel which shows info about the current root account (i.e., the comments).
 */
public class RootAccountInfoPanel extends AccountInfoPanel {
    /**
     * The account for which to edit info.
     */
    private Account account;
    /**
     * Control for comments about the account.
     */
    private JTextArea commentsField;

    /**
     * Reads the account's comment straight away, so accountToEdit must not be null.
     */
    public RootAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI,
                                boolean isCreating) {
    	super(mdGUI, accountToEdit, isCreating);

        this.account = accountToEdit;
        setLayout(new GridBagLayout());

        // the comments area, which is expandable
        this.commentsField = new JTextArea(3, 20);
        this.commentsField.setText(this.account.getComment());

        this.commentsField.setWrapStyleWord(true);
        this.commentsField.setLineWrap(true);

        add(new JLabel(mdGUI.getStr("sec_comments")+":"), GridC.getc(0, 0).label()
                                          .northEast());
        add(new JScrollPane(this.commentsField), GridC.getc(1, 0)
                                    .field());
        // Sizes the panel to its preferred size straight away, since there is no enclosing layout
        // yet to do it.
        setSize(getPreferredSize());
    }

    @Override
	public boolean saveEdits() {
        // The text is stored as typed, blank included; saving always reports success.
        this.account.setComment(this.commentsField.getText());
        return true;
    }

    @Override
    public void goneAway() {
        // Do Nothing
    }
}
