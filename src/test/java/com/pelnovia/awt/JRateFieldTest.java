package com.pelnovia.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Rates (exchange rates, prices, VAT rates) typed with the user's decimal character. */
class JRateFieldTest {

  @Test
  void readsAndWritesWithTheDecimalCharacterAndFallsBackToTheDefault() {
    JRateField field = new JRateField(10, ',');
    assertEquals(1234.5, field.parseValue("1.234,5"), 1e-9);   // '.' is grouping here
    field.setValue(0.125);
    // The value is written with the field's decimal character.
    assertEquals("0,125", field.getText());
    field.setDefaultValue(7.0);
    // Blank or unparseable text gives the default set above.
    assertEquals(7.0, field.parseValue("  "), 0.0);
    assertEquals(7.0, field.parseValue("abc"), 0.0);
  }
}
