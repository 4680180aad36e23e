package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An exchange rate field for the investment and currency editors. It edits the inverse rate:
 * setValue(from, to, rate) takes the rate from the first currency to the second and shows its
 * inverse, the amount of the first currency for one unit of the second (labelled "FROM/TO");
 * getValue returns the rate as shown.
 */
public class RateEditor extends JPanel {

  private final JRateField rateField;
  private final JLabel currenciesLabel = new JLabel(" ");

  public RateEditor(Main main, CurrencyTable currencyTable) {
    super(new GridBagLayout());
    rateField = new JRateField(main.getPreferences().getDecimalChar());
    // 1.0 is both the starting value and the field's default.
    rateField.setDefaultValue(1.0);
    rateField.setValue(1.0);
    add(rateField, GridC.getc(0, 0).wx(1).fillx());
    add(currenciesLabel, GridC.getc(1, 0).insets(0, 4, 0, 0));
  }

  /** Shows the inverse of the given rate from one currency to the other. */
  public void setValue(CurrencyType fromCurrency, CurrencyType toCurrency, double rate) {
    // The pair label is blank when a currency is missing or both are the same; a single space
    // keeps the label's height.
    if (fromCurrency == null || toCurrency == null || fromCurrency == toCurrency) {
      currenciesLabel.setText(" ");
    } else {
      currenciesLabel.setText(fromCurrency.getIDString() + "/" + toCurrency.getIDString());
    }
    // A zero rate shows 0 instead of dividing by zero. For example, a rate of 0.8 shows 1.25.
    rateField.setValue(rate == 0 ? 0 : 1.0 / rate);
  }

  /** The rate as shown (the inverse of the rate given to setValue). */
  public double getValue() {
    double value = rateField.getValue();
    // Setting the value back makes the field show exactly the value returned.
    rateField.setValue(value);
    return value;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    rateField.setEnabled(enabled);
    currenciesLabel.setEnabled(enabled);
  }

}
