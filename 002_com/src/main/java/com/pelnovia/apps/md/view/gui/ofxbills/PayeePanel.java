/*
 * Edits one online payee's name, address, country, phone and list of account numbers. setPayee
 * clears every field and then copies a payee's values in. The add, edit and remove buttons change
 * only the in-memory account list, so nothing reaches the payee until saveSettings runs.
 * saveSettings trims each value and checks its length, showing an error and returning false at the
 * first failure. Only when every check passes does it write all fields back to the payee. The
 * chosen country is also stored as a preference, which setPayee uses as the default when a payee
 * lacks a three-letter country code.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The panel that shows information related to the Payee in the wizard 
 */
public class PayeePanel extends JPanel implements ActionListener {

  /** The main Pelnovia object */
  private PelnoviaGUI mdGUI;

  /** The online manager object */
  private OnlineManager om;

  /** The Payee being loaded/saved */
  private OnlinePayee payee = null;

  /** The fields for showing Payee info */
  private JTextField nameField, addr1Field, addr2Field, addr3Field, cityField, stateField, postalField, phoneField;

  /** The dropdown for selection the Country */
  private JComboBox countryChoice;

  /** The acct num list */
  private DefaultListModel custAcctListModel;

  /** The acct num list */
  private JList custAcctList;

  /** The button for adding a new account number */
  private JButton addAcctNumButton;

  /** The button for deleteing an account number */
  private JButton delAcctNumButton;

  /** The button for editing an account number */
  private JButton editAcctNumButton;
    
  /** The Online Service selected */
  private OnlineService svc;

  /** Display the PayeePanel */
  public PayeePanel(PelnoviaGUI mdGUI, OnlineManager om, OnlineService svc, OnlinePayee payee) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.om = om;
    this.svc = svc;
    this.payee = payee;

    // This list model holds the account numbers; saveSettings copies its contents into the payee,
    // not the JList's display.
    custAcctListModel = new DefaultListModel();

    nameField = new JTextField("", 32);
    addr1Field = new JTextField("", 32);
    addr2Field = new JTextField("", 32);
    addr3Field = new JTextField("", 32);
    custAcctList = new JList(custAcctListModel);
    cityField = new JTextField("", 32);
    // The column widths of 5 and 11 only size the fields; the matching limits on state and postal
    // code are enforced in saveSettings.
    stateField = new JTextField("", 5);
    postalField = new JTextField("", 11);
    addAcctNumButton = new JButton(mdGUI.getStr("add"));
    delAcctNumButton = new JButton(mdGUI.getStr("remove"));
    editAcctNumButton = new JButton(mdGUI.getStr("edit"));

    // Names are added in the same order as Common.OFX_COUNTRY_CODES, so a combo box index maps
    // straight back to its code in saveSettings.
    Vector countryCodeNames = new Vector();
    for (int i=0; i<Common.OFX_COUNTRY_CODES.length; i++)
      countryCodeNames.addElement(Common.getCountryName(Common.OFX_COUNTRY_CODES[i]));

    countryChoice = new JComboBox(countryCodeNames);
    phoneField = new JTextField("", 32);
        
    // y is the grid row; a label and its field share a row, and y advances only after the field is
    // placed.
    int y=0;
    add(new JLabel(mdGUI.getStr("name")+":"),
        GridC.getc(0, y).label());
    add(nameField, GridC.getc(1, y++).field().colspan(4));

    add(new JLabel(mdGUI.getStr("olb_fi_addr")+":"),
        GridC.getc(0, y).label());
    add(addr1Field, GridC.getc(1, y++).field().colspan(4));

    // The second and third address lines have no label of their own and sit in column 1 below the
    // first.
    add(addr2Field, GridC.getc(1, y++).field().colspan(4));

    add(addr3Field, GridC.getc(1, y++).field().colspan(4));

    add(new JLabel(mdGUI.getStr("city")+":"),
        GridC.getc(0, y).label());
    add(cityField, GridC.getc(1, y++).field().colspan(4));

    add(new JLabel(mdGUI.getStr("state")+":"),
        GridC.getc(0, y).label());
    // State and postal code share one row (state in column 1, postal label in column 2, postal
    // field in column 3), so y advances only after the postal field.
    add(stateField, GridC.getc(1, y).field());

    add(new JLabel("  "+mdGUI.getStr("olb_fi_zip")+":"),
        GridC.getc(2, y).label());
    add(postalField, GridC.getc(3, y++).field());

    add(new JLabel(mdGUI.getStr("country")+":"),
        GridC.getc(0, y).label());
    add(countryChoice, GridC.getc(1, y++).field().colspan(4));

    add(new JLabel(mdGUI.getStr("phone")+":"),
        GridC.getc(0, y).label());
    add(phoneField, GridC.getc(1, y++).field().colspan(4));
        
    // Anchoring north-east keeps this label level with the top of the taller account list beside
    // it.
    add(new JLabel(mdGUI.getStr("acct_num_with_payee") + ":"),
        GridC.getc(0, y).label().northEast());

    JPanel p = new JPanel(new GridBagLayout());
    JPanel p2 = new JPanel(new GridBagLayout());
    p2.add(addAcctNumButton,
           GridC.getc(0, 0).fillx().insets(2, 4, 2, 0));
    p2.add(editAcctNumButton,
           GridC.getc(0, 1).fillx().insets(2, 4, 2, 0));
    p2.add(delAcctNumButton,
           GridC.getc(0, 2).fillx().insets(2, 4, 2, 0));
    p.add(new JScrollPane(custAcctList),
          GridC.getc(0, 0).wxy(1, 1).fillboth());
    // The strut shares cell (0,0) with the scroll pane, so the list area keeps a height of at
    // least 70 pixels.
    p.add(Box.createVerticalStrut(70),
          GridC.getc(0, 0).wxy(1, 1));
    p.add(p2, GridC.getc(1, 0).north());
        
    add(p, GridC.getc(1, y++).field().colspan(4));

    addAcctNumButton.addActionListener(this);
    editAcctNumButton.addActionListener(this);
    delAcctNumButton.addActionListener(this);

    // The payee is loaded last because clearFields and setPayee touch every component built above.
    setPayee(payee);
  }

  /**
   * Focus is sent on to the name field, the first field in the form.
   */
  public void requestFocus() {
    super.requestFocus();
    nameField.requestFocus();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == addAcctNumButton) {
      // A null result means the dialog was cancelled. A blank entry after trimming is dropped
      // without a message, and more than 32 characters shows an error. Duplicate numbers are not
      // checked, so the same number can be added twice.
      String newAcctNum = JOptionPane.showInputDialog(this, mdGUI.getStr("enter_bp_acct_num"));
      if (newAcctNum == null)
        return;
      newAcctNum = newAcctNum.trim();
      if (newAcctNum.length() <= 0)
        return;
      if (newAcctNum.length() > 32) {
        mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
        return;
      }
      custAcctListModel.addElement(newAcctNum);
    } else if (src == editAcctNumButton) {
      int selIdx = custAcctList.getSelectedIndex();
      if (selIdx < 0) {
        mdGUI.beep();
        return;
      }
      // The element is cast to String because only trimmed strings from these dialogs or from the
      // payee are ever added.
      String oldAcctNum = (String)custAcctListModel.getElementAt(selIdx);
      if (oldAcctNum == null) {
        mdGUI.beep();
        return;
      }

      // This form of the dialog pre-fills the old number and returns an Object, hence the cast;
      // the new text goes through the same rules as for adding.
      String newAcctNum = (String)JOptionPane.showInputDialog(
                                                              this, mdGUI.getStr("enter_bp_acct_num"), "", JOptionPane.QUESTION_MESSAGE,
                                                              (Icon)null, (Object[])null, oldAcctNum);
      if (newAcctNum == null)
        return;

      newAcctNum = newAcctNum.trim();
      if (newAcctNum.length() <= 0)
        return;
      if (newAcctNum.length() > 32) {
        mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
        return;
      }

      // The edited number replaces the old one at the same position in the list.
      custAcctListModel.setElementAt(newAcctNum, selIdx);
    } else if (src == delAcctNumButton) {
      int selIdx = custAcctList.getSelectedIndex();
      if (selIdx < 0) {
        mdGUI.beep();
        return;
      }
      // Remove and edit beep when nothing is selected, since getSelectedIndex returns -1 in that
      // case.
      custAcctListModel.removeElementAt(selIdx);
    }

  }

  /**
   * Country goes back to index 0, the first entry in Common.OFX_COUNTRY_CODES.
   */
  private void clearFields() {
    nameField.setText("");
    custAcctListModel.clear();
    addr1Field.setText("");
    addr2Field.setText("");
    addr3Field.setText("");
    cityField.setText("");
    stateField.setText("");
    postalField.setText("");
    countryChoice.setSelectedIndex(0);
    phoneField.setText("");
  }

  /**
   * With a null payee the fields are left cleared and the method returns early.
   */
  public void setPayee(OnlinePayee payee) {
    this.payee = payee;
    clearFields();

    if (payee == null)
      return;

    nameField.setText(payee.getPayeeName());
    custAcctListModel.clear();
    String[] accts = payee.getAccountNums();
    // A null array or null entries are skipped, so only real account numbers reach the list.
    for (int i=0; (accts != null) && i<accts.length; ++i) {
      if (accts[i] != null)
        custAcctListModel.addElement(accts[i]);
    }
    addr1Field.setText(payee.getAddr1());
    addr2Field.setText(payee.getAddr2());
    addr3Field.setText(payee.getAddr3());
    cityField.setText(payee.getCity());
    stateField.setText(payee.getState());
    postalField.setText(payee.getPostalCode());
    String countryID = payee.getCountry();
    // Only a value whose trimmed length is 3 is used as a country code. Otherwise the default is
    // the ofx.bp_country preference, then the locale's two-letter country upper-cased (for example
    // "gb" is looked up as "GB") in TWO_LETTER_COUNTRY_MAP, and finally "USA".
    if ((countryID != null) && (countryID.trim().length() == 3)) {
      countryChoice.setSelectedItem(Common.getCountryName(countryID));
    } else {
      // find the country ID
      String threeDigitCountry = mdGUI.getPreferences().getSetting("ofx.bp_country", null);

      // no data for a default country? try to compute one based on the
      // Pelnovia locale information

      if (threeDigitCountry == null) {
        // get the current 2-digit country from Pelnovia
        String twoDigitCountry = mdGUI.getPreferences().getLocale().getCountry();
        if (twoDigitCountry != null) {
          // find the 3-digit country code to match
          threeDigitCountry = (String)Common.TWO_LETTER_COUNTRY_MAP.get(twoDigitCountry.toUpperCase());
        }
        if (threeDigitCountry == null)
          threeDigitCountry = "USA";
      }

      // If the name is not in the combo box list, setSelectedItem leaves the selection unchanged,
      // at index 0 from clearFields.
      countryChoice.setSelectedItem(Common.getCountryName(threeDigitCountry));
    }
    phoneField.setText(payee.getPhone());
  }

  /**
   * Returns true only when every field passes its check and has been written to the payee. Returns
   * false after showing one error message.
   */
  public boolean saveSettings() {
    String name = nameField.getText().trim();
    // Account numbers are copied out in list order into an array sized to the model.
    String[] accts = new String[custAcctListModel.getSize()];
    custAcctListModel.copyInto(accts);
    String addr1 = addr1Field.getText().trim();
    String addr2 = addr2Field.getText().trim();
    String addr3 = addr3Field.getText().trim();
    String city = cityField.getText().trim();
    String state = stateField.getText().trim();
    String zip = postalField.getText().trim();
    String phone = phoneField.getText().trim();

    // An index inside the codes table maps directly to its code. Otherwise the displayed item's
    // text is used; with no selection, String.valueOf(null) gives "null", which the
    // three-character check below rejects.
    int countryIdx = countryChoice.getSelectedIndex();
    String countryID = null;
    if ((countryIdx >= 0) && (countryIdx < Common.OFX_COUNTRY_CODES.length))
      countryID = Common.OFX_COUNTRY_CODES[countryIdx];
    else countryID = String.valueOf(countryChoice.getSelectedItem());
    countryID = countryID.trim();

    // save the country ID in the preferences for a default
    mdGUI.getPreferences().setSetting("ofx.bp_country", countryID);
        
    // make sure the fields match the rules
    if ((name.length() <= 0) || (name.length() > 32)) {
      // Checks run in field order and stop at the first failure, so only one error shows. For
      // example, a 33-character name is reported even if the address is also empty. The limits
      // are: name, first address line, city and phone 1 to 32 characters; state 1 to 5; postal
      // code 1 to 11.
      mdGUI.showErrorMessage(mdGUI.getStr("bad_name"));
      return false;
    }

    if ((addr1.length() <= 0) || (addr1.length() > 32)) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
      return false;
    }

    // The second and third address lines may be empty but not longer than 32 characters.
    if (addr2.length() > 32) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
      return false;
    }

    if (addr3.length() > 32) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
      return false;
    }
        
    if ((city.length() <= 0) || (city.length() > 32)) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
      return false;
    }

    if ((state.length() <= 0) || (state.length() > 5)) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_state"));
      return false;
    }

    if ((zip.length() <= 0) || (zip.length() > 11)) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_zip"));
      return false;
    }

    // The country code must be exactly three characters. This passes for any index taken from the
    // codes table.
    if (countryID.length() != 3) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_country"));
      return false;
    }

    if ((phone.length() <= 0) || (phone.length() > 32)) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_phone"));
      return false;
    }

    // do the check for the account number with the payee before saving it
    for (int i=0; (accts != null) && i<accts.length; ++i) {
      // Each account number is checked again for null or more than 32 characters. An empty list
      // passes, so a payee may have no account numbers.
      if ((accts[i] == null) || (accts[i].length() > 32)) {
        mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
        return false;
      }
    }

    // everything checked out, save the settings
    payee.setPayeeName(name);
    // The payee is written only after every check has passed, so a failed save leaves the payee
    // unchanged; only the country preference saved earlier is kept.
    payee.setAccountNums(accts);
    payee.setAddr1(addr1);
    payee.setAddr2(addr2);
    payee.setAddr3(addr3);
    payee.setCity(city);
    payee.setState(state);
    payee.setPostalCode(zip);
    payee.setCountry(countryID);
    payee.setPhone(phone);

    return true;
  }
} // class PayeePanel
