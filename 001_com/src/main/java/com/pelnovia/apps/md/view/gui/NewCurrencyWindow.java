/*
 * Modal dialog that collects the fields of a new currency or security, validates them and, on OK,
 * builds a CurrencyType that the caller reads through getNewCurrencyType once the dialog is
 * hidden. The constructor lays out labelled fields in a grid and wires the type combo box back to
 * this object. Its actionPerformed keeps the ID's leading caret and the decimal count in step with
 * the Currency/Security choice. Button presses arrive through buttonPressed, which routes to OK or
 * Cancel. Both hide the dialog, and the result stays null unless OK passes every check.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.JRateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** Window to ask user for information of the new currency type. */
public class NewCurrencyWindow
  extends JDialog
  implements OKButtonListener, ActionListener
{
  private JTextField     idField;
  private JTextField     nameField;
  private JRateField     rateField;
  private JTextField     tickerSymbolField;
  private JTextField     prefixField;
  private JTextField     suffixField;

  /**
   * numDecimalChoice holds the Integer items 0 to 5, so its selected index equals the number of
   * decimal places; currTypeChoice has index 0 for currency and 1 for security.
   */
  private JComboBox      numDecimalChoice;
  private JComboBox      currTypeChoice;

  private ResourceBundle resources;
  private CurrencyTable  currencyTable;

  /**
   * Result of the dialog: set only by an OK that passes validation, and cleared by Cancel and by
   * initState.
   */
  private CurrencyType   newCurrencyType;

  /**
   * Returns null when the user cancelled or never got past validation.
   */
  public CurrencyType getNewCurrencyType() {
    return newCurrencyType;
  }
  
  /**
   * Checks run in order, and the first failure shows an error and leaves the dialog open: an empty
   * ID, a security without a ticker, a zero rate, then an ID already present in currencyTable.
   * Only the ID and ticker are trimmed for these checks; the stored name, prefix, suffix and
   * ticker use the raw field text.
   */
  private final void okButtonPressed() {
    String  ctID        = idField.getText().trim();
    String  tickerSymbol = tickerSymbolField.getText().trim();
    int     ctTypeIndex = currTypeChoice.getSelectedIndex();

    if (ctID.length() <= 0) {
      JOptionPane.showMessageDialog(this,
                                    resources.getString("empty_currency_id_msg"),
                                    resources.getString("error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    if (ctTypeIndex == 1 && tickerSymbol.length() <= 0) {
      JOptionPane.showMessageDialog(this, 
                                    resources.getString("error")+" : "+
                                     resources.getString("currency_ticker"),
                                    resources.getString("error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Only an exact zero is rejected; negative rates pass this check.
    double     userRate = rateField.getValue();
    if (userRate == 0) {
      JOptionPane.showMessageDialog(this, resources.getString("got_zero_rate"),
                                    resources.getString("error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Check if we have the same currency ID
    if (currencyTable.getCurrencyByIDString(ctID) != null) {
      JOptionPane.showMessageDialog(this, resources.getString("currency_id_exists_msg"),
                                    resources.getString("error"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The decimal count is unboxed from the selected Integer item, and -1 and 0 are passed as
    // fixed arguments alongside the stripped current date.
    newCurrencyType =
      new CurrencyType(-1, ctID, nameField.getText(),
		       userRate,  ((Integer) numDecimalChoice.getSelectedItem()).intValue(),
		       prefixField.getText(), suffixField.getText(),
		       tickerSymbolField.getText(), Util.getStrippedDate(),
		       0, currencyTable);
    // Any index other than 1, including -1 when nothing is selected, falls through default to type
    // 0.
    switch (ctTypeIndex) {
      default:
      case 0:
        newCurrencyType.setCurrencyType(0);
        break;
      case 1:
        newCurrencyType.setCurrencyType(1);
        break;
    }
    // The rate is applied again after setCurrencyType, so setUserRate sees the final type.
    newCurrencyType.setUserRate(userRate);
    setVisible(false);
  }

  /**
   * Clearing the result tells the caller that nothing should be added.
   */
  private final void cancelButtonPressed() {
    newCurrencyType = null;
    setVisible(false);
  }

  /**
   * Only indices 0 and 2 act; any other index is ignored.
   */
  public void buttonPressed(int idx) {
    switch (idx) {
      case 0: okButtonPressed(); break;
      case 2: cancelButtonPressed(); break;
    }
  }

  /**
   * Example: choosing Security with ticker "ABC" and an empty ID sets the ID to "^ABC". With ID
   * "XYZ" the ID becomes "^XYZ", and an ID already starting with ^ is left alone. Switching back
   * to Currency strips one leading ^, so "^XYZ" becomes "XYZ".
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource().equals(currTypeChoice)) {
      String  ctID         = idField.getText().trim();
      String  tickerSymbol = tickerSymbolField.getText().trim();

      if (currTypeChoice.getSelectedIndex() == 1) {
        // The currency type is 'Security'
	if (tickerSymbol.length() > 0) {
	  if (ctID.length() > 0) {
	    if (!ctID.startsWith("^")) {
   	      idField.setText("^"+ctID);
	    }
	  } else
	    idField.setText("^"+tickerSymbol);
	}
	// Index 4 selects 4 decimal places. This happens on every switch to Security, even when the
	// ticker is empty, and switching back does not restore the earlier count.
	numDecimalChoice.setSelectedIndex(4);
      } else {
	if (ctID.startsWith("^")) {
	  idField.setText(ctID.substring(1));
	}
      }
    }
  }

  private final void initState() {
    newCurrencyType   = null;
  }

  public NewCurrencyWindow(Main theApplication, CurrencyTable theCT) {
    // Null owner and modal true: setVisible(true) blocks the caller until okButtonPressed or
    // cancelButtonPressed hides the dialog.
    super((Frame) null, theApplication.getPreferences().getResources().getString("new_currency_win_title"), true);

    initState();

    resources = theApplication.getPreferences().getResources();
    currencyTable = theCT;

    char  decimalChar = theApplication.getPreferences().getDecimalChar();
    // the separator other than the decimal char
    int   otherSepChar = decimalChar == ',' ? '.' : ',';

    idField            = new JTextField("");
    nameField          = new JTextField("", 20);
    rateField          = new JRateField(decimalChar);
    tickerSymbolField  = new JTextField();
    prefixField        = new JTextField();
    suffixField        = new JTextField();

    int                row = 0;

    numDecimalChoice =
      new JComboBox(new Integer[] {
                                   new Integer(0), new Integer(1), new Integer(2),
                                   new Integer(3), new Integer(4), new Integer(5) });
    currTypeChoice = new JComboBox();
    currTypeChoice.addItem(resources.getString("currency"));
    currTypeChoice.addItem(resources.getString("sec"));
    // The listener is added after the items, so filling the combo box here does not trigger
    // actionPerformed.
    currTypeChoice.addActionListener(this);

    // Construct the dialog
    JPanel     panel = new JPanel(new GridBagLayout());
    panel.setBorder(new EmptyBorder (10, 10, 10, 10));
    getContentPane().add(panel);
    // row is post-incremented only in the field's add call, so each label and its field share a
    // grid row.
    panel.add(new JLabel(resources.getString("currency_id") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(idField,  com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_name") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(nameField,  com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_rate") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(rateField, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_ticker") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(tickerSymbolField, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_prefix") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(prefixField, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_suffix") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(suffixField, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_type") + ":  ", SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(currTypeChoice, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    panel.add(new JLabel(resources.getString("currency_num_decimal_points") + ":  ",
                         SwingConstants.RIGHT),
              com.pelnovia.awt.AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
    panel.add(numDecimalChoice, com.pelnovia.awt.AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
    // Two decimal places is the default until the user or a switch to Security changes it.
    numDecimalChoice.setSelectedIndex(2);

    OKButtonPanel  buttonPanel = new OKButtonPanel(resources, this);
    buttonPanel.setBorder(new EmptyBorder (10, 0, 0, 0));
    panel.add(buttonPanel,
              com.pelnovia.awt.AwtUtil.getConstraints(0, row++, 1, 0, 2, 1, true, true));

    com.pelnovia.awt.AwtUtil.setupWindow(this, 4);
  }
}
