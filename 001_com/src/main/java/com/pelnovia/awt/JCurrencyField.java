package com.pelnovia.awt;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;

/**
 * A text field for an amount of one currency. The value is a long in the currency's smallest
 * units (cents); the text is written with the user's decimal character. Grouping characters are
 * ignored when the text is read. If the text has no decimal character but the other character
 * given (the alternative decimal character) followed by fewer than three digits at the end, that
 * character is taken as the decimal point ("12,5" reads as 12.50 when the decimal character is
 * '.'). With quick decimal entry a number typed without a decimal character is in cents.
 * The currency table of the constructors is the book's table the currency belongs to; it is not
 * needed for reading or writing amounts.
 */
public class JCurrencyField
  extends JTextField
{
  private CurrencyType currencyType;
  private char decimalChar;
  private char otherChar;
  private boolean allowQuickDecimal = false;
  private boolean emptyIfZero = false;

  public JCurrencyField() {
    this(null, null, '.', ',');
  }

  public JCurrencyField(CurrencyType currencyType, CurrencyTable currencyTable, char decimalChar,
                        char otherChar) {
    this(10, currencyType, currencyTable, decimalChar, otherChar);
  }

  public JCurrencyField(int columns, CurrencyType currencyType, CurrencyTable currencyTable,
                        char decimalChar, char otherChar) {
    super(columns);
    this.currencyType = currencyType;
    this.decimalChar = decimalChar;
    this.otherChar = otherChar;
    setHorizontalAlignment(RIGHT);
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // show what was understood, in the standard form
        if (JCurrencyField.this.currencyType != null) setValue(getValue());
      }
    });
  }

  /** Changes the currency; the amount shown stays the same number of units. */
  public void setCurrencyType(CurrencyType currencyType) {
    long value = getValue();
    this.currencyType = currencyType;
    setValue(value);
  }

  public CurrencyType getCurrencyType() {
    return currencyType;
  }

  public void setDecimalCharacter(char decimalChar) {
    setDecimalCharacter(decimalChar, otherChar);
  }

  /** Sets the decimal character and the other (alternative decimal) character. */
  public void setDecimalCharacter(char decimalChar, char otherChar) {
    long value = getValue();
    this.decimalChar = decimalChar;
    this.otherChar = otherChar;
    setValue(value);
  }

  /** Takes the decimal character from the preferences. */
  public void updatePreferences(UserPreferences prefs) {
    setDecimalCharacter(prefs.getDecimalChar());
  }

  public void setAllowQuickDecimal(boolean allowQuickDecimal) {
    this.allowQuickDecimal = allowQuickDecimal;
  }

  /** When set, a zero value shows as an empty field. */
  public void setEmptyIfZero(boolean emptyIfZero) {
    this.emptyIfZero = emptyIfZero;
  }

  public void setValue(long value) {
    if (currencyType == null || (emptyIfZero && value == 0)) {
      setText("");
      return;
    }
    setText(currencyType.format(value, decimalChar));
  }

  public long getValue() {
    return parseValue();
  }

  public long parseValue() {
    return parseValue(getText());
  }

  /** The amount in the text, in the currency's smallest units (0 for no number). */
  public long parseValue(String text) {
    if (currencyType == null || text == null) return 0;
    text = text.trim();
    if (text.indexOf(decimalChar) < 0 && otherChar != decimalChar) {
      int alt = text.lastIndexOf(otherChar);
      if (alt >= 0) {
        int digitsAfter = 0;
        for (int i = alt + 1; i < text.length(); i++) {
          if (Character.isDigit(text.charAt(i))) digitsAfter++;
        }
        if (digitsAfter < 3) {
          text = text.substring(0, alt) + decimalChar + text.substring(alt + 1);
        }
      }
    }
    try {
      return currencyType.parse(text, decimalChar, allowQuickDecimal);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
