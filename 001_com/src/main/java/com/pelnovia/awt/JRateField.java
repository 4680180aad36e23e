package com.pelnovia.awt;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.JTextField;

/**
 * A text field for a rate (an exchange rate, a price, a percentage), written with the user's
 * decimal character. Text that is blank or no number reads as the default value (0 unless set);
 * on leaving the field the text is rewritten in the standard form, except that a blank field stays
 * blank when blanks are allowed.
 */
public class JRateField
  extends JTextField
{
  /** Digits kept after the decimal character when a value is shown. */
  private static final int MAX_DECIMALS = 8;

  private char decimalChar;
  private double defaultValue = 0.0;
  private boolean allowBlank = false;

  public JRateField(char decimalChar) {
    this(10, decimalChar);
  }

  public JRateField(int columns, char decimalChar) {
    super(columns);
    this.decimalChar = decimalChar;
    setHorizontalAlignment(RIGHT);
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (allowBlank && getText().trim().isEmpty()) return;
        setValue(getValue());
      }
    });
  }

  public void setDecimalCharacter(char decimalChar) {
    double value = getValue();
    this.decimalChar = decimalChar;
    if (!getText().trim().isEmpty()) setValue(value);
  }

  public void setDefaultValue(double defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setAllowBlank(boolean allowBlank) {
    this.allowBlank = allowBlank;
  }

  public void setValue(double value) {
    setText(format(value));
  }

  public double getValue() {
    return parseValue(getText());
  }

  /** The rate written in the text, or the default value if there is none. */
  public double parseValue(String text) {
    if (text == null) return defaultValue;
    StringBuilder sb = new StringBuilder();
    for (char c : text.trim().toCharArray()) {
      if (Character.isDigit(c)) sb.append(c);
      else if (c == decimalChar) sb.append('.');
      else if (c == '-' && sb.length() == 0) sb.append(c);
      // anything else (grouping characters, spaces, %) is left out
    }
    try {
      return sb.length() == 0 ? defaultValue : Double.parseDouble(sb.toString());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The value with up to {@value #MAX_DECIMALS} decimals, no trailing zeros. */
  private String format(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "";
    BigDecimal bd = new BigDecimal(value).setScale(MAX_DECIMALS, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
    if (bd.scale() < 0) bd = bd.setScale(0);
    String s = bd.toPlainString();
    if (s.equals("-0")) s = "0";
    return s.replace('.', decimalChar);
  }
}
