package com.pelnovia.apps.md.view.gui.addressbook;

import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * GUI window that allows for the editing of an address book entry. The edited values
 * are written back into the entry when the user confirms the dialog.
 **/
public class AddressBookEntryWindow
  extends SecondaryDialog
  implements OKButtonListener  
{
  private AddressBookEntry entry;
  
  private JTextField nameField;
  private JTextArea addressArea;
  private JTextField phoneField;
  private JTextField emailField;
  /**
   * Starts as canceled, so closing the dialog by any route other than button 0 reports a cancel to
   * the caller.
   */
  private boolean wasCanceled = true;
  
/**
 * Instantiate a new address editor
 **/
  public AddressBookEntryWindow(AddressBookEntry address, PelnoviaGUI mdGUI, 
                                Frame f)
  {
    super(mdGUI, f, mdGUI.getStr("edit"), true);
    JPanel editFieldsPanel = new JPanel(new GridBagLayout());
    
    entry = address;
    
    nameField = new JTextField(15);
    addressArea = new JTextArea(4, 20);
    phoneField = new JTextField(15);
    emailField = new JTextField(15);      

    //set our GUI values to the model values
    nameField.setText(address.getName());
    // A null value shows as an empty field, and confirming then stores empty text back into the
    // entry.
    addressArea.setText(address.getAddressString());
    phoneField.setText(address.getPhoneNumber());
    emailField.setText(address.getEmailAddress());
    
    editFieldsPanel.add(new JLabel(mdGUI.getStr("name") + ": ", SwingConstants.RIGHT), 
      AwtUtil.getConstraints(0, 0, 0, 1, 1, 1, true, false));
    editFieldsPanel.add(nameField, 
      AwtUtil.getConstraints(1, 0, 1, 1, 1, 1, true, false));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("address") + ": ", SwingConstants.RIGHT), 
      AwtUtil.getConstraints(0, 1, 0, 1, 1, 1, true, false));
    // The phone row sits at 5 and the email row at 6, leaving rows 2 to 4 to the address area
    // above them.
    editFieldsPanel.add(new JScrollPane(addressArea), 
      AwtUtil.getConstraints(1, 1, 1, 4, 1, 4, true, true));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("phone_number") + ": ", SwingConstants.RIGHT), 
      AwtUtil.getConstraints(0, 5, 0, 1, 1, 1, true, false));
    editFieldsPanel.add(phoneField, 
      AwtUtil.getConstraints(1, 5, 1, 1, 1, 1, true, false));
    editFieldsPanel.add(new JLabel(mdGUI.getStr("email_address") + ": ", SwingConstants.RIGHT), 
      AwtUtil.getConstraints(0, 6, 0, 1, 1, 1, true, false));
    editFieldsPanel.add(emailField, 
      AwtUtil.getConstraints(1, 6, 1, 1, 1, 1, true, false));
    
    editFieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    //add a button panel
    JPanel p = new JPanel(new GridBagLayout());
    p.add(editFieldsPanel, AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));
    // This window is the listener, so the panel's button numbers arrive in buttonPressed.
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
        AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, false, false));

    p.setBorder(new EmptyBorder(0, 0, 10, 0));
    getContentPane().add(p);
    
    //last, size and position the window
    AwtUtil.setupWindow(this, 440, 250, f);
  }
  
/**
 * @return true if this window was canceled by the user clicking "cancel" button
 **/
  public boolean wasCanceled()
  {
    return wasCanceled;
  }
  
/**
 * A button was pressed
 **/
  public void buttonPressed(int buttonNum)
  {
    // ANSWER_OK commits and ANSWER_CANCEL cancels. Any other number is ignored and the dialog stays
    // open.
    if (buttonNum == OKButtonPanel.ANSWER_OK)
    {
      // The caller's entry is changed in place, and only in this branch. Every field is written
      // back, including ones the user left untouched.
      wasCanceled = false;
      //we need to record the edited values back into our entry object
      entry.setName(nameField.getText());
      entry.setAddressString(addressArea.getText());
      entry.setPhoneNumber(phoneField.getText());
      entry.setEmailAddress(emailField.getText());
      goAway();
    }
    else 
    if (buttonNum == OKButtonPanel.ANSWER_CANCEL)
    {
      wasCanceled = true;
      goAway();
    }
  }
}
