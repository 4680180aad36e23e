/*
 * Builds the form for editing an online bill-payment payee: name, three address lines, city,
 * state, postal code, country, phone and a list of account numbers held with that payee. The
 * constructor lays out the widgets and ends by calling setPayee, which clears the form and then
 * copies the payee's values in. The add, edit and remove buttons change only the panel's list
 * model, never the payee. Nothing reaches the payee until saveSettings trims and checks every
 * field in a fixed order, shows an error and returns false at the first failure, or else writes
 * all values back and returns true.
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
 * Listens to its own three account-number buttons; actionPerformed tells them apart by event
 * source.
 */
public class PayeePanel extends JPanel implements ActionListener {
    private PelnoviaGUI mdGUI = null;
    private OnlineManager om = null;
    /**
     * Set again by each setPayee call; saveSettings writes the checked values into whatever object
     * this holds when it is called.
     */
    private OnlinePayee payee = null;

    private JTextField nameField;
    private JTextField addr1Field;
    private JTextField addr2Field;
    private JTextField addr3Field;
    private JTextField cityField;
    private JTextField stateField;
    private JTextField postalField;
    private JTextField phoneField;
    private JComboBox countryChoice;
    /**
     * Working copy of the payee's account numbers; button edits stay here until saveSettings
     * copies them into an array for the payee.
     */
    private DefaultListModel custAcctListModel;
    private JList custAcctList;
    private JButton addAcctNumButton;
    private JButton delAcctNumButton;
    private JButton editAcctNumButton;

    private OnlineService svc;

    public PayeePanel(PelnoviaGUI mdGUI, OnlineManager om, OnlineService svc, OnlinePayee payee) {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        this.om = om;
        this.svc = svc;

        this.payee = payee;

        custAcctListModel = new DefaultListModel();
        nameField = new JTextField("", 32);
        addr1Field = new JTextField("", 32);
        addr2Field = new JTextField("", 32);
        addr3Field = new JTextField("", 32);

        custAcctList = new JList(custAcctListModel);

        cityField = new JTextField("", 32);
        // These column counts only size the fields; the 5- and 11-character limits are enforced
        // only in saveSettings.
        stateField = new JTextField("", 5);
        postalField = new JTextField("", 11);
        addAcctNumButton = new JButton(mdGUI.getStr("add"));
        delAcctNumButton = new JButton(mdGUI.getStr("remove"));
        editAcctNumButton = new JButton(mdGUI.getStr("edit"));

        // Names are added in the same order as OFX_COUNTRY_CODES, so combo index i matches code i;
        // saveSettings relies on this to turn the selected index back into a code.
        Vector countryCodeNames = new Vector();
        for (String countryCode : Common.OFX_COUNTRY_CODES) {
            countryCodeNames.add(Common.getCountryName(countryCode));
        }

        countryChoice = new JComboBox(countryCodeNames);
        phoneField = new JTextField("", 32);

        // y is the running GridBag row and is only incremented on a row's last component, so a
        // label and its field share a row. The second and third address lines get unlabeled rows,
        // and state and postal code share one row.
        int y = 0;
        this.add(new JLabel(mdGUI.getStr("name") + ":"), GridC.getc(0, y).label());
        this.add(nameField, GridC.getc(1, y++).field().colspan(4));

        this.add(new JLabel(mdGUI.getStr("olb_fi_addr") + ":"), GridC.getc(0, y).label());
        this.add(addr1Field, GridC.getc(1, y++).field().colspan(4));
        this.add(addr2Field, GridC.getc(1, y++).field().colspan(4));
        this.add(addr3Field, GridC.getc(1, y++).field().colspan(4));
        this.add(new JLabel(mdGUI.getStr("city") + ":"), GridC.getc(0, y).label());
        this.add(cityField, GridC.getc(1, y++).field().colspan(4));
        this.add(new JLabel(mdGUI.getStr("state") + ":"), GridC.getc(0, y).label());
        this.add(stateField, GridC.getc(1, y).field());
        this.add(new JLabel("  " + mdGUI.getStr("olb_fi_zip") + ":"), GridC.getc(2, y).label());
        this.add(postalField, GridC.getc(3, y++).field());
        this.add(new JLabel(mdGUI.getStr("country") + ":"), GridC.getc(0, y).label());
        this.add(countryChoice, GridC.getc(1, y++).field().colspan(4));
        this.add(new JLabel(mdGUI.getStr("phone") + ":"), GridC.getc(0, y).label());
        this.add(phoneField, GridC.getc(1, y++).field().colspan(4));
        this.add(new JLabel(mdGUI.getStr("acct_num_with_payee") + ":"), GridC.getc(0, y).label().northEast());

        JPanel p = new JPanel(new GridBagLayout());
        JPanel p2 = new JPanel(new GridBagLayout());

        p2.add(addAcctNumButton, GridC.getc(0, 0).fillx().insets(2, 4, 2, 0));
        p2.add(editAcctNumButton, GridC.getc(0, 1).fillx().insets(2, 4, 2, 0));
        p2.add(delAcctNumButton, GridC.getc(0, 2).fillx().insets(2, 4, 2, 0));

        p.add(new JScrollPane(custAcctList), GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
        // The strut shares the list's cell, so the account list is at least 70 pixels tall even
        // when empty.
        p.add(Box.createVerticalStrut(70), GridC.getc(0, 0).wxy(1.0F, 1.0F));
        p.add(p2, GridC.getc(1, 0).north());
        this.add(p, GridC.getc(1, y++).field().colspan(4));

        this.addAcctNumButton.addActionListener(this);
        this.editAcctNumButton.addActionListener(this);
        this.delAcctNumButton.addActionListener(this);

        // Called last because setPayee fills widgets that must already exist.
        setPayee(payee);
    }

    /**
     * Focus goes on to the name field so typing starts at the first input.
     */
    public void requestFocus() {
        super.requestFocus();
        this.nameField.requestFocus();
    }

    /**
     * Add: a null dialog result means the user cancelled. Input is trimmed, blank input is ignored
     * and anything over 32 characters is refused with an error. So " 12345 " is stored as "12345".
     * A number already in the list is added again as a second entry.
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == this.addAcctNumButton) {
            String newAcctNum = JOptionPane.showInputDialog(this, this.mdGUI.getStr("enter_bp_acct_num"));
            if (newAcctNum == null) {
                return;
            }

            newAcctNum = newAcctNum.trim();
            if (newAcctNum.length() <= 0) {
                return;
            }
            if (newAcctNum.length() > 32) {
                this.mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
                return;
            }

            this.custAcctListModel.addElement(newAcctNum);
        } else if (src == this.editAcctNumButton) {
            // Edit needs a selected row; with none selected it beeps and stops.
            int selIdx = this.custAcctList.getSelectedIndex();
            if (selIdx < 0) {
                this.mdGUI.beep();
                return;
            }

            String oldAcctNum = (String) this.custAcctListModel.getElementAt(selIdx);
            if (oldAcctNum == null) {
                this.mdGUI.beep();
                return;
            }

            // Message type 3 is JOptionPane's question type. Passing oldAcctNum as the initial
            // value opens the dialog prefilled. The same trim and 32-character rules as add apply,
            // and setElementAt replaces the entry in place, so list order is kept.
            String newAcctNum = (String) JOptionPane.showInputDialog(this, this.mdGUI.getStr("enter_bp_acct_num"), "", 3, (Icon) null, (Object[]) null, oldAcctNum);
            if (newAcctNum == null) {
                return;
            }

            newAcctNum = newAcctNum.trim();
            if (newAcctNum.length() <= 0) {
                return;
            }
            if (newAcctNum.length() > 32) {
                this.mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
                return;
            }

            this.custAcctListModel.setElementAt(newAcctNum, selIdx);
        } else if (src == this.delAcctNumButton) {
            // Remove also beeps when nothing is selected; otherwise it drops the selected entry
            // without asking.
            int selIdx = this.custAcctList.getSelectedIndex();
            if (selIdx < 0) {
                this.mdGUI.beep();
                return;
            }

            this.custAcctListModel.removeElementAt(selIdx);
        }

    }

    /**
     * Resets every widget. Country goes to index 0, the first entry of OFX_COUNTRY_CODES, which
     * stays selected if setPayee later picks a name that is not in the combo.
     */
    private void clearFields() {
        this.nameField.setText("");
        this.custAcctListModel.clear();
        this.addr1Field.setText("");
        this.addr2Field.setText("");
        this.addr3Field.setText("");
        this.cityField.setText("");
        this.stateField.setText("");
        this.postalField.setText("");
        this.countryChoice.setSelectedIndex(0);
        this.phoneField.setText("");
    }

    public void setPayee(OnlinePayee payee) {
        this.payee = payee;
        // Clearing first means no values from an earlier payee remain. For a null payee the form
        // stays blank and this.payee becomes null.
        this.clearFields();
        if (payee == null) {
            return;
        }

        this.nameField.setText(payee.getPayeeName());
        this.custAcctListModel.clear();
        String[] accts = payee.getAccountNums();

        // Accepts a null array and skips null entries, so the list holds only real strings.
        for (int i = 0; accts != null && i < accts.length; ++i) {
            if (accts[i] != null) {
                this.custAcctListModel.addElement(accts[i]);
            }
        }

        this.addr1Field.setText(payee.getAddr1());
        this.addr2Field.setText(payee.getAddr2());
        this.addr3Field.setText(payee.getAddr3());
        this.cityField.setText(payee.getCity());
        this.stateField.setText(payee.getState());
        this.postalField.setText(payee.getPostalCode());
        String countryID = payee.getCountry();
        // Only a stored country of exactly three characters after trimming is used. If its name is
        // not in the non-editable combo, setSelectedItem leaves the current selection unchanged.
        if (countryID != null && countryID.trim().length() == 3) {
            this.countryChoice.setSelectedItem(Common.getCountryName(countryID));
        } else {
            // Fallback order: the saved ofx.bp_country preference, then the locale's two-letter
            // country upper-cased and mapped, for example "us" becomes "US" and is looked up in
            // TWO_LETTER_COUNTRY_MAP, and finally "USA".
            String threeDigitCountry = this.mdGUI.getPreferences().getSetting("ofx.bp_country", (String) null);
            if (threeDigitCountry == null) {
                String twoDigitCountry = this.mdGUI.getPreferences().getLocale().getCountry();
                if (twoDigitCountry != null) {
                    threeDigitCountry = Common.TWO_LETTER_COUNTRY_MAP.get(twoDigitCountry.toUpperCase());
                }

                if (threeDigitCountry == null) {
                    threeDigitCountry = "USA";
                }
            }

            this.countryChoice.setSelectedItem(Common.getCountryName(threeDigitCountry));
        }

        this.phoneField.setText(payee.getPhone());
    }

    public boolean saveSettings() {
        String name = this.nameField.getText().trim();
        String[] accts = new String[this.custAcctListModel.getSize()];
        this.custAcctListModel.copyInto(accts);
        String addr1 = this.addr1Field.getText().trim();
        String addr2 = this.addr2Field.getText().trim();
        String addr3 = this.addr3Field.getText().trim();
        String city = this.cityField.getText().trim();
        String state = this.stateField.getText().trim();
        String zip = this.postalField.getText().trim();
        String phone = this.phoneField.getText().trim();
        int countryIdx = this.countryChoice.getSelectedIndex();
        String countryID = null;
        // An in-range index maps straight to its code. Otherwise the selected item's text is used;
        // with nothing selected that is the string "null", which fails the three-character check
        // below.
        if (countryIdx >= 0 && countryIdx < Common.OFX_COUNTRY_CODES.size()) {
            countryID = Common.OFX_COUNTRY_CODES.get(countryIdx);
        } else {
            countryID = String.valueOf(this.countryChoice.getSelectedItem());
        }

        countryID = countryID.trim();
        // The country preference is saved before any check, so it is kept even when the save fails
        // and becomes the default for the next payee with no usable country.
        this.mdGUI.getPreferences().setSetting("ofx.bp_country", countryID);
        if (name.length() > 0 && name.length() <= 32) {
            if (addr1.length() > 0 && addr1.length() <= 32) {
                if (addr2.length() > 32) {
                    this.mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
                    return false;
                } else if (addr3.length() > 32) {
                    this.mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
                    return false;
                } else if (city.length() > 0 && city.length() <= 32) {
                    if (state.length() > 0 && state.length() <= 5) {
                        if (zip.length() > 0 && zip.length() <= 11) {
                            if (countryID.length() != 3) {
                                this.mdGUI.showErrorMessage(mdGUI.getStr("bad_country"));
                                return false;
                            } else if (phone.length() > 0 && phone.length() <= 32) {
                                for (int i = 0; accts != null && i < accts.length; ++i) {
                                    if (accts[i] == null || accts[i].length() > 32) {
                                        this.mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
                                        return false;
                                    }
                                }

                                // Values are written only after every check passes, so a failed
                                // save leaves the payee unchanged.
                                this.payee.setPayeeName(name);
                                this.payee.setAccountNums(accts);
                                this.payee.setAddr1(addr1);
                                this.payee.setAddr2(addr2);
                                this.payee.setAddr3(addr3);
                                this.payee.setCity(city);
                                this.payee.setState(state);
                                this.payee.setPostalCode(zip);
                                this.payee.setCountry(countryID);
                                this.payee.setPhone(phone);
                                return true;
                            } else {
                                this.mdGUI.showErrorMessage(mdGUI.getStr("bad_phone"));
                                return false;
                            }
                        } else {
                            this.mdGUI.showErrorMessage(mdGUI.getStr("bad_zip"));
                            return false;
                        }
                    } else {
                        this.mdGUI.showErrorMessage(mdGUI.getStr("bad_state"));
                        return false;
                    }
                } else {
                    this.mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
                    return false;
                }
            } else {
                this.mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
                return false;
            }
        } else {
            this.mdGUI.showErrorMessage(mdGUI.getStr("bad_name"));
            return false;
        }
    }
}
