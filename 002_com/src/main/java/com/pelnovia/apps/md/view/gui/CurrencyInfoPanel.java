/*
 * Builds a form of labelled editors for one CurrencyType and copies values between that form and a
 * currency in both directions. setCurrency loads a currency into the fields, or clears them when
 * given null, and saveCurrency writes the edited values into the CurrencyType it is passed. The
 * panel keeps no reference to the currency, so callers pass it to each call. The rate is shown as
 * the reciprocal of the stored user rate, and the currency table supplies the base type that the
 * rate editor compares against. The decimal-places field is display only and is never written
 * back.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// JPanel for editing the fields of a CurrencyType
public class CurrencyInfoPanel extends JPanel {
  private JTextField idField;
  private JTextField nameField;
  private RateEditor rateField;
  private JTextField tickerSymbolField;
  private JTextField prefixField;
  private JTextField suffixField;
  private JTextField numDecimalField;
  private JCheckBox showInUIBox;
  private JComboBox currTypeChoice;
  private JButton historyButton;
  private ResourceBundle resources;
  private CurrencyTable currencyTable;

  public CurrencyInfoPanel(Main mainApp, CurrencyTable currencyTable) {
    this.currencyTable = currencyTable;
    // Every label and choice text below comes from this bundle, so each key used must exist in it;
    // otherwise getString throws MissingResourceException and the panel is not built.
    resources = mainApp.getPreferences().getResources();

    setLayout(new GridBagLayout());

    {
      char dec = mainApp.getPreferences().getDecimalChar();
      char com = (dec == ',') ? '.' : ',';
    }

    idField = new JTextField("");
    nameField = new JTextField("", 20);
    rateField = new RateEditor(mainApp, currencyTable);
    tickerSymbolField = new JTextField();
    prefixField = new JTextField();
    suffixField = new JTextField();
    numDecimalField = new JTextField("");
    showInUIBox = new JCheckBox(resources.getString("show_on_hp"));
    // The item order is the mapping that saveCurrency and setCurrency rely on: index 0 is a
    // currency and index 1 is a security.
    currTypeChoice = new JComboBox();
    currTypeChoice.addItem(resources.getString("currency"));
    currTypeChoice.addItem(resources.getString("sec"));
    // Decimal places are only shown; saveCurrency never reads this field.
    numDecimalField.setEditable(false);

    // Each label and its editor are added with the same curRow, and curRow is advanced only after
    // the editor, so the pair shares one grid row.
    int curRow = 0;
    add (new JLabel(""), AwtUtil.getConstraints(2, curRow++, 0, 0, 1, 1,
      true, false));

    add (new JLabel(resources.getString("currency_id") + ":  ", JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (idField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_name") + ":  ", JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (nameField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_rate") + ":  ",JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (rateField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_ticker") + ":  ",JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (tickerSymbolField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_prefix") + ":  ",JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (prefixField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_suffix") + ":  ",JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (suffixField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_type") + ":  ", JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (currTypeChoice, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    add (new JLabel(resources.getString("currency_num_decimal_points") + ":  ",JLabel.RIGHT), AwtUtil.getConstraints(1, curRow, 0, 0, 1, 1,
      true, true, 2,2,2,0));
    add (numDecimalField, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));
    // The check box has no label of its own and takes the editor column of its own row.
    add (showInUIBox, AwtUtil.getConstraints(2, curRow++, 1, 0, 1, 1,
      true, false, 2,0,2,2));

    add (new JLabel(""), AwtUtil.getConstraints(2, curRow++, 0, 0, 1, 1,
      true, false));
  }

  public void saveCurrency(CurrencyType currencyType)
  {
    // Only the ID is trimmed, so spaces typed around it are dropped; the name and the other texts
    // are stored as typed.
    currencyType.setIDString(idField.getText().trim());
    currencyType.setName(nameField.getText());
    double rate = rateField.getValue();
    // The field shows units per base, while the currency stores the inverse. A zero rate becomes
    // 1e-8 so the division cannot yield infinity. For example, an entered 2.0 is stored as 0.5,
    // and an entered 0 is stored as 1e8.
    if ( rate == 0 ) {
      rate = 1e-8;
    }
    currencyType.setUserRate(1.0/rate);
    currencyType.setTickerSymbol(tickerSymbolField.getText());
    currencyType.setPrefix(prefixField.getText());
    currencyType.setSuffix(suffixField.getText());

    // The check box means "shown" and the model flag means "hidden", hence the negation.
    currencyType.setHideInUI(!showInUIBox.isSelected());

    // Index 1 selects a security; index 0, or -1 when nothing is selected, falls through to
    // CURRENCY.
    int currTypeIdx = currTypeChoice.getSelectedIndex();
    switch ( currTypeIdx ) {
    case 1: currencyType.setCurrencyType(CurrencyType.Type.SECURITY); break;
    default: currencyType.setCurrencyType(CurrencyType.Type.CURRENCY); break;
    }
  }

  public void setCurrency(CurrencyType currencyType) {
    if ( currencyType == null ) {
      // no currency: clear the fields and disable editing
      idField.setText("");
      nameField.setText("");
      nameField.setEditable(false);
      // With no currency, the rate editor shows the base type against itself at rate 1.
      rateField.setValue(currencyTable.getBaseType(), currencyTable.getBaseType(), 1.0);
      tickerSymbolField.setText("");
      tickerSymbolField.setEditable(false);
      prefixField.setText("");
      prefixField.setEditable(false);
      suffixField.setText("");
      suffixField.setEditable(false);
      showInUIBox.setSelected(true);
      numDecimalField.setText("");
      currTypeChoice.setSelectedIndex(0);
    }
    else {
      idField.setText(currencyType.getIDString());
      nameField.setText(currencyType.getName());
      // Editability is switched back on here because a null call turns it off for the name,
      // ticker, prefix and suffix fields.
      nameField.setEditable(true);
      double rate = currencyType.getUserRate();
      // This uses the same zero guard and inversion as saveCurrency, so a stored user rate of 0.5
      // shows as 2.0 and a load-then-save round trip keeps the value.
      if ( rate == 0 ) {
        rate = 1e-8;
      }
      rateField.setValue(currencyType, currencyTable.getBaseType(), 1.0/rate);
      tickerSymbolField.setText(currencyType.getTickerSymbol());
      tickerSymbolField.setEditable(true);
      prefixField.setText(currencyType.getPrefix());
      prefixField.setEditable(true);
      suffixField.setText(currencyType.getSuffix());
      suffixField.setEditable(true);
      showInUIBox.setSelected(!currencyType.getHideInUI());
      numDecimalField.setText(String.valueOf(currencyType.getDecimalPlaces()));

      // Any type other than SECURITY is shown as the currency entry.
      switch ( currencyType.getCurrencyType() ) {
      case SECURITY: currTypeChoice.setSelectedIndex(1); break;
      default: currTypeChoice.setSelectedIndex(0); break;
      }
    }
  }


}
