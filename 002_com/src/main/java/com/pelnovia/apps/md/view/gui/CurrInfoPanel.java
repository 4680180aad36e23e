/*
 * Builds a form for one currency or security and writes it back with saveCurrency. The constructor
 * lays out label and field pairs in a grid row by row, adding the ticker row only for securities,
 * the rate row only for a new security and the decimal-places row only for a new currency.
 * saveCurrency reads the same fields back into the CurrencyType and syncs it. A currency whose ID
 * is -1 counts as new.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel for editing and saving information about a particular currency.
 */
public class CurrInfoPanel
  extends JPanel
{

    private JTextField idField, nameField;
  /**
   * Created only for a new security; for every other currency it stays null and no rate is saved.
   */
  private JRateField rateField = null;
    private JTextField tickerSymbolField;
    private JTextField prefixField;
    private JTextField suffixField;
    private JTextField numDecimalField;
  private JCheckBox showInUIBox;
  private JButton   historyButton;
  /**
   * True when the currency's ID is -1; decimal places can be entered only then.
   */
  private boolean isNewCurrency;
  private ResourceBundle resources;
  private CurrencyType currencyType;

  public CurrInfoPanel(Main main, CurrencyType currencyType) {
      this.currencyType=currencyType;
    this.isNewCurrency = currencyType.getID()==-1;
    this.resources = main.getPreferences().getResources();
    setLayout(new GridBagLayout());
    setBorder( new EmptyBorder(10,10,10,10) );

    char dec = main.getPreferences().getDecimalChar();
    char otherChar = dec==',' ? '.' : ',';

    int currentRow = 0;
      idField = new JTextField(currencyType.getIDString());
      nameField = new JTextField(currencyType.getName(), 20);

    // Starts at 1.0, so saving without editing the price gives a user rate of 1.0.
    if(isNewCurrency && currencyType.getCurrencyType()==CurrencyType.Type.SECURITY) {
      rateField = new JRateField(dec);
      rateField.setValue(1.0);
    }


      tickerSymbolField = new JTextField(currencyType.getTickerSymbol());
      prefixField = new JTextField(currencyType.getPrefix());
      suffixField = new JTextField(currencyType.getSuffix());
      numDecimalField = new JTextField(String.valueOf(currencyType.getDecimalPlaces()));

    // The box shows the inverse of the hide flag, and saveCurrency inverts it back.
    showInUIBox = new JCheckBox(resources.getString("show_on_hp"), !currencyType.getHideInUI());

    numDecimalField.setEditable(isNewCurrency);
    boolean isSecurity=currencyType.getCurrencyType()==CurrencyType.Type.SECURITY;
    add(Box.createVerticalStrut(20),
      AwtUtil.getConstraints(2, currentRow++, 0, 0, 1, 1, true, false));

    // Each label sits in column 1 and its field in column 2; currentRow advances only when the
    // field is added, so both share a row.
    add(new JLabel(resources.getString(isSecurity?"security_id":"currency_id")+":  ",
      JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                      2, 2, 2, 0));
    add(idField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                      2, 0, 2, 2));

    add(new JLabel(resources.getString(isSecurity?"sec_name":"currency_name")+":  ",
      JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                      2, 2, 2, 0));
    add(nameField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                      2, 0, 2, 2));
    // The ticker row appears only for securities, matching saveCurrency, which reads the ticker
    // only in that case.
    if(isSecurity) {
      add(new JLabel(resources.getString("currency_ticker")+":  ",
        JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                        2, 2, 2, 0));
      add(tickerSymbolField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                        2, 0, 2, 2));
    }
    if(rateField!=null) {
      add(new JLabel(resources.getString(isSecurity?"sec_price":"currency_rate")+":  ",
        JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                        2, 2, 2, 0));
      add(rateField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                        2, 0, 2, 2));
    }

    add(new JLabel(resources.getString("currency_prefix")+":  ",
      JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                      2, 2, 2, 0));
    add(prefixField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                      2, 0, 2, 2));

    add(new JLabel(resources.getString("currency_suffix")+":  ",
      JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                      2, 2, 2, 0));
    add(suffixField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                      2, 0, 2, 2));

    // The field is built for every currency but added, and made editable, only for a new one.
    if(isNewCurrency) {
      add(new JLabel(resources.getString("currency_num_decimal_points")+":  ",
        JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true,
                        2, 2, 2, 0));
      add(numDecimalField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                        2, 0, 2, 2));
    }


    // The checkbox takes the field column with no label beside it.
    add(showInUIBox, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false,
                      2, 0, 2, 2));

    add(Box.createVerticalStrut(20),
      AwtUtil.getConstraints(2, currentRow++, 0, 0, 1, 1, true, false));


  }

  public void saveCurrency() {
      // The ID is trimmed, while name, prefix and suffix are stored exactly as typed.
      currencyType.setIDString(idField.getText().trim());
      currencyType.setName(nameField.getText());
      currencyType.setPrefix(prefixField.getText());
      currencyType.setSuffix(suffixField.getText());
    currencyType.setHideInUI(!showInUIBox.isSelected());

    if(currencyType.getCurrencyType()==CurrencyType.Type.SECURITY) {
          currencyType.setTickerSymbol(tickerSymbolField.getText());
    }

    if(isNewCurrency) {
      int numDecimals=0;
      try {
        // Text that is not a whole number throws before setDecimalPlaces, so the decimal places
        // stay unchanged; " 4 " is trimmed and gives 4.
        numDecimals = Integer.parseInt(numDecimalField.getText().trim());
          currencyType.setDecimalPlaces(numDecimals);
      } catch(Exception e) {}
    }

    if(rateField!=null) {
      // The entered price or rate is stored inverted: entering 2.0 gives a user rate of 0.5.
      double rate = Util.safeRate(rateField.getValue());
      // an inverse value of zero will screw us
        currencyType.setUserRate(1.0/rate);
    }

      // Runs after all the setters, so the synced item carries every edited value.
      currencyType.syncItem();
  }

}
