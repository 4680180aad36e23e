/*
 * Dialog that lists the transaction tags of a root account's tag set and lets the user add, rename
 * and delete them. Button clicks reach the handlers through actionPerformed. The handlers change
 * the tag set, not the list. The set then calls back into this window as a listener, and
 * updateList rebuilds the list from the sorted tags. The listener is added in the constructor and
 * removed in goneAway.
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

public class EditTxnTagsWindow extends SecondaryDialog implements TxnTagListener, ActionListener
{
  /**
   * Holds the TxnTag objects shown in tagList. It is cleared and refilled as a whole by
   * updateList.
   */
  private DefaultListModel tagModel;
  private JList tagList;
  /** The transaction tag set.
   */
  private TxnTagSet tags;
  private JButton doneButton, editButton, newButton, delButton;
  
  public EditTxnTagsWindow(PelnoviaGUI mdGUI, JFrame parent, RootAccount root)
  {
    // No parent frame is passed here; the parent is handed to AwtUtil.setupWindow at the end of
    // the constructor instead.
    super(mdGUI, null, mdGUI.getStr("edit_txn_tags"), true);
    tags = root.getTxnTagSet();
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    editButton = new JButton(mdGUI.getStr("edit..."));
    delButton = new JButton(mdGUI.getStr("delete"));
    newButton = new JButton(mdGUI.getStr("new..."));
    doneButton = new JButton(mdGUI.getStr("done"));
    
    tagModel = new DefaultListModel();
    tagList = new JList(tagModel);
    tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    p.add(new JScrollPane(tagList), AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 10, true, true));
    // Rows are handed out with y++, so New, Edit, Delete, the blank label and Done land on rows 1
    // to 5 of column 2.
    int y = 1;
    
    p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, 0.0f, 0.0f, 1, 1, false, false));
    
    p.add(newButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1, 1, true, true));
    p.add(editButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1, 1, true, true));
    p.add(delButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1, 1, true, true));
    p.add(new JLabel(" "), AwtUtil.getConstraints(2, y++, 0.0f, 1.0f, 1, 1, true, true));
    
    p.add(doneButton, AwtUtil.getConstraints(2, y++, 0.0f, 0.0f, 1, 1, true, true));
    getContentPane().add(p);
    
    // A double-click on a row acts like pressing Edit; a single click only selects.
    tagList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) editButtonPressed();
      }
    });
    
    doneButton.addActionListener(this);
    editButton.addActionListener(this);
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    
    // From here on, changes to the set reach tagAdded, tagRemoved and tagModified below.
    tags.addListener(this);
    
    updateList();
    try {
      pack();
    } catch (Exception e) {
    }
    // The window is at least 300 pixels wide and gets 40 pixels of height beyond the packed
    // preferred size.
    Dimension prefsz = getPreferredSize();
    AwtUtil.setupWindow(this, Math.max(300, prefsz.width), prefsz.height + 40, parent);
  }
  
  /**
   * Refills the model in the order returned by getSortedTags; a null array leaves the list empty.
   * Clearing the model also drops the current selection.
   */
  public void updateList() {
    TxnTag[] allTags = tags.getSortedTags();
    tagModel.clear();
    for (int i=0; allTags!=null && i<allTags.length; i++) {
      tagModel.addElement(allTags[i]);
    }
  }
  
  /**
   * Unregisters from the tag set after the superclass handling, so later tag changes no longer
   * touch this list.
   */
  public void goneAway() {
    super.goneAway();
    tags.removeListener(this);
  }
  
  /**
   * Beeps and returns without a selection. Otherwise it asks for a name, pre-filled with the
   * current one. Cancel yields null and leaves the tag as it was; any other answer goes to
   * setName.
   */
  private void editButtonPressed() {
    TxnTag tag = getSelectedTag();
    if (tag == null) {
      getToolkit().beep();
      return;
    }

    JTextField nameField = new JTextField(tag.getName());
    String newTagName = (String)JOptionPane.showInputDialog(this, 
                               mdGUI.getStr("edit_txn_tag_msg"),
                               mdGUI.getStr("edit_txn_tag"), 
                               JOptionPane.QUESTION_MESSAGE, 
                               null, null, tag.getName());
    if (newTagName == null) return; // cancelled
    tag.setName(newTagName);
  }

  /**
   * Starts from an empty field. Cancel (null) returns quietly, and an empty answer beeps without
   * creating a tag. setSelectedValue selects and scrolls only if the list already holds the new
   * tag, so it relies on tagAdded having refreshed the list during makeNewTag.
   */
  private void newButtonPressed() {
      System.err.println("creating new tag");
    String newTagName = (String)JOptionPane.showInputDialog(this, 
                               mdGUI.getStr("create_txn_tag_msg"),
                               mdGUI.getStr("create_txn_tag"), 
                               JOptionPane.QUESTION_MESSAGE, 
                               null, null, "");
    if (newTagName == null) return; // cancelled
    if (newTagName.length()<=0) {
      mdGUI.beep();
      return;
    }
    TxnTag tag = tags.makeNewTag(newTagName);
    tagList.setSelectedValue(tag, true);
  }
  
  /** Get the selected transaction tag.
   */
  public TxnTag getSelectedTag() {
    return (TxnTag)tagList.getSelectedValue();
  }
  
  /**
   * Asks for confirmation with the tag name appended to the prompt. A false result from removeTag
   * shows the in-use message. On success the list is refreshed by tagRemoved, not here.
   */
  private void delButtonPressed() {
    TxnTag tag = (TxnTag)tagList.getSelectedValue();
    if (tag == null) {
      getToolkit().beep();
      return;
    }
    if (!mdGUI.askQuestion(mdGUI.getStr("confirm_del_tag")+tag.getName())) 
      return;

    if (!tags.removeTag(tag)) {
      mdGUI.showErrorMessage(mdGUI.getStr("tag_in_use_msg"));
    }
  }
  
  /** does any sub-account of this account use the given currency? */
  private boolean accountHasCurrency(Account acct, CurrencyType curr) {
    if (acct==null) return false;
    for (int i=0; i<acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      if (subAcct.getCurrencyType()==curr) return true;
      boolean val = accountHasCurrency(subAcct, curr);
      if (val) return true;
    }
    return false;
  }

  /** handles the done, edit, new and delete buttons */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == doneButton) {
      goAway();
    } else if (src == editButton) {
      editButtonPressed();
    } else if (src == newButton) {
      newButtonPressed();
    } else if (src == delButton) {
      delButtonPressed();
    }
  }
  /** called when a tag has been removed from the tag set */
  public void tagRemoved(TxnTag t) {
    // Adding or removing changes which tags exist, so the whole model is rebuilt and re-sorted.
    updateList();
  }
  /** called when a tag has been added to the tag set */
  public void tagAdded(TxnTag t) {
    updateList();
  }
  /** called when a tag has been modified */
  public void tagModified(TxnTag t) {
    // The model still holds the same objects, so a repaint is enough to show, for example, a new
    // name; the order is not re-sorted until the next add or remove.
    tagList.repaint();
  }
}
