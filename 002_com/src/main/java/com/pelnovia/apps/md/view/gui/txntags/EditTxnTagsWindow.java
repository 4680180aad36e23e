/*
 * Shows a dialog listing the root's transaction tags and lets the user create, rename and delete
 * them. The window registers itself as a TxnTagSet listener, so the button handlers only change
 * the tag set and the list follows its events. Adds and removals rebuild the model from
 * getSortedTags, while modifications only repaint. goneAway unregisters the listener, tying the
 * registration to the window's lifetime. A double-click on a list entry behaves like Edit.
 */
package com.pelnovia.apps.md.view.gui.txntags;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagListener;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * A window for editing transaction tags
 */
public class EditTxnTagsWindow
        extends SecondaryDialog
        implements TxnTagListener, ActionListener {
  /**
   * Holds the TxnTag objects themselves, so selection yields a tag directly and the list shows
   * each tag as rendered by the list.
   */
  private DefaultListModel tagModel;
  private JList tagList;
  private TxnTagSet tags;
  private JButton doneButton, editButton, newButton, delButton;

  public EditTxnTagsWindow(PelnoviaGUI mdGUI, JFrame parent,
                              RootAccount root) {
    // The dialog is given no owner here; the parent frame is used only to position it through
    // setupWindow.
    super(mdGUI, null, mdGUI.getStr("edit_txn_tags"), true);
    tags = root.getTxnTagSet();
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    editButton = new JButton(mdGUI.getStr("edit..."));
    delButton = new JButton(mdGUI.getStr("delete"));
    newButton = new JButton(mdGUI.getStr("new..."));
    doneButton = new JButton(mdGUI.getStr("done"));
    
    // configure tag list
    tagModel = new DefaultListModel();
    tagList = new JList(tagModel);
    tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    p.add(new JScrollPane(tagList),
            AwtUtil.getConstraints(0, 1, 1, 1, 1, 10, true, true));

    // configure button panel
    int y = 1;
    p.add(Box.createHorizontalStrut(10),
            AwtUtil.getConstraints(1, y, 0, 0, 1, 1, false, false));
    p.add(newButton,
            AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    p.add(editButton,
            AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    p.add(delButton,
            AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
    p.add(new JLabel(" "),
            AwtUtil.getConstraints(2, y++, 0, 1, 1, 1, true, true));
    p.add(doneButton,
            AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));

    getContentPane().add(p);

    // add listeners
    tagList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount() == 2)
          EditTxnTagsWindow.this.editButtonPressed();
      }
    });
    doneButton.addActionListener(this);
    editButton.addActionListener(this);
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    // The listener is registered before the first fill, so tags are added or removed from then on
    // update the list.
    tags.addListener(this);

    updateList();

    // Exceptions from pack are ignored. The window is then sized at least 300 wide and 40 taller
    // than preferred.
    try {
      this.pack();
    }
    catch(Exception e) {
    }
    Dimension prefsz = getPreferredSize();

    AwtUtil.setupWindow(this, Math.max(300, prefsz.width), prefsz.height + 40,
                         parent);
  }

  /**
   * Rebuilds the whole model in sorted order; a null array leaves the list empty.
   */
  public void updateList() {
    TxnTag allTags[] = tags.getSortedTags();
    tagModel.clear();
    for(int i = 0; allTags != null && i < allTags.length; i++)
      tagModel.addElement(allTags[i]);
  }

  /**
   * Stops tag events reaching a closed window.
   */
  public void goneAway() {
    super.goneAway();
    tags.removeListener(this);
  }

  /**
   * No selection beeps. Cancel returns null and changes nothing; any other string, even an empty
   * one, is passed to setName. The rename reaches the list through tagModified.
   */
  private void editButtonPressed() {
    TxnTag tag = getSelectedTag();
    if(tag == null) {
      this.getToolkit().beep();
      return;
    }

    JTextField tf = new JTextField(tag.getName());

    String newTagName = (String)JOptionPane.showInputDialog(
      this,
      mdGUI.getStr("edit_txn_tag_msg"),
      mdGUI.getStr("edit_txn_tag"),
      JOptionPane.QUESTION_MESSAGE,
      (Icon)null,
      (Object[])null,
      tag.getName());

    if(newTagName == null)
      return;

    tag.setName(newTagName);
  }

  /**
   * A cancelled prompt does nothing and an empty name beeps. Otherwise the tag set creates the
   * tag, and the list selects and scrolls to it once it is present in the model.
   */
  private void newButtonPressed() {
    System.err.println("creating new tag");
    String newTagName = (String)JOptionPane.showInputDialog(
      this,
      mdGUI.getStr("create_txn_tag_msg"),
      mdGUI.getStr("create_txn_tag"),
      JOptionPane.QUESTION_MESSAGE,
      (Icon)null,
      (Object[])null,
      "");
    if(newTagName == null)
      return;

    if(newTagName.length() <= 0) {
      mdGUI.beep();
      return;
    }

    TxnTag tag = tags.makeNewTag(newTagName);
    tagList.setSelectedValue(tag, true);
  }

  public TxnTag getSelectedTag() {
    return (TxnTag)tagList.getSelectedValue();
  }

  /**
   * Deletion needs a selection and a confirmed question. When removeTag returns false the tag is
   * still in use and an error is shown instead.
   */
  private void delButtonPressed() {
    TxnTag tag = (TxnTag)tagList.getSelectedValue();
    if(tag == null) {
      this.getToolkit().beep();
      return;
    }

    if(!mdGUI.askQuestion(mdGUI.getStr("confirm_del_tag") +
                          tag.getName()))
      return;

    if(!tags.removeTag(tag))
      mdGUI.showErrorMessage(mdGUI.getStr("tag_in_use_msg"));
  }

  /**
   * Depth-first search over the descendants of acct, comparing currencies by identity. acct's own
   * currency is never checked, and a null account yields false.
   */
  private boolean accountHasCurrency(Account acct, CurrencyType curr) {
    if(acct == null)
      return false;

    for(int i = 0; i < acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      if(subAcct.getCurrencyType() == curr)
        return true;
      boolean val = accountHasCurrency(subAcct, curr);
      if(val)
        return true;
    }

    return false;
  }

  /**
   * Dispatches each button to its handler by comparing the event source.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == doneButton)
      goAway();
    else if(src == editButton)
      editButtonPressed();
    else if(src == newButton)
      newButtonPressed();
    else if(src == delButton)
      delButtonPressed();
  }

  /**
   * A removed tag rebuilds the list from the tag set.
   */
  public void tagRemoved(TxnTag t) {
    updateList();
  }

  public void tagAdded(TxnTag t) {
    updateList();
  }

  /**
   * A modified tag keeps its place in the model, so repainting shows the new name.
   */
  public void tagModified(TxnTag t) {
    tagList.repaint();
  }
}
