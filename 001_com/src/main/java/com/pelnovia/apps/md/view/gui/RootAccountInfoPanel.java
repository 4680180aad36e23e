/*
 * Edits an account's comment in one wrapping text area. The constructor loads the account's
 * current comment into the area, and saveEdits writes the area's text back to the account and
 * always reports success; goneAway does nothing.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class RootAccountInfoPanel extends AccountInfoPanel {
  private final Account account;

  private final JTextArea commentsField;

  public RootAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);

    account = accountToEdit;

    setLayout(new GridBagLayout());

    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);

    // arrange fields

    add(new JLabel(mdGUI.strings().sec_comments + ":"), GridC.getc(0, 0).label().northEast());
    // The vertical weight and fill-both let the scrolled comment area take all spare space, while
    // the label stays pinned top-right in its cell.
    add(new JScrollPane(commentsField), GridC.getc(1, 0).field().wy(1).fillboth());

    setSize(getPreferredSize());
  }

  @Override
  public boolean saveEdits() {
    account.setComment(commentsField.getText());
    return true;
  }

  @Override
  public void goneAway() {
  }

}
