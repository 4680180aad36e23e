/*
 * Checks the string resources: an override dictionary file replaces single English strings, and
 * keys missing from it fall back to the built-in ones. It also checks the check amount in words in
 * English, German and Spanish. Amounts are given in the currency's smallest unit with two
 * decimals, so 123405 is 1234.05.
 */
package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.MDStrings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The strings: a dictionary over the English fields of MDStrings, and the check amount in words. */
class ResourcesTest {
  /**
   * Each test gets its own folder for the dictionary file.
   */
  @TempDir
  Path dir;

  @AfterEach
  void noOverride() {
    // OVERRIDE_DICTIONARY is static, so it is cleared after every test; otherwise a later
    // Resources would still read this test's file.
    Resources.OVERRIDE_DICTIONARY = null;
  }

  @Test
  void dictionaryOverridesEnglishAndMissingKeysFallBack() throws Exception {
    Path dict = dir.resolve("override.dict");
    // Only "error" is overridden; every other key has to come from MDStrings.
    Files.writeString(dict, "{\n  \"error\" = \"Fehler\"\n}\n");
    Resources.OVERRIDE_DICTIONARY = dict.toString();
    Resources res = new Resources();
    assertEquals("Fehler", res.getString("error"));
    assertEquals(MDStrings.getSingleton().bad_password, res.getString("bad_password"));
    // getStr returns the key itself for a key that is in neither source.
    assertEquals("no_such_key", res.getStr("no_such_key"));
    assertEquals("Bank", res.getShortAccountType(com.zaltaria.pelnovia.model.Account.AccountType.BANK));
    assertEquals("Amount:", res.labelify("Amount"));
  }

  @Test
  void checkAmountInWords() {
    AccountBook book = AccountBook.fakeAccountBook();
    CurrencyType usd = new CurrencyType(book.getCurrencies());
    usd.setDecimalPlaces(2);
    Resources res = new Resources();
    // 123405 splits into 1234 in words plus 05/100. 99 has no whole units, so it reads Zero.
    // 200000000 is 2000000.00.
    assertEquals("One thousand two hundred thirty-four and 05/100", res.convertNumberToText(123405, usd));
    assertEquals("Zero and 99/100", res.convertNumberToText(99, usd));
    assertEquals("Two million and 00/100", res.convertNumberToText(200000000, usd));
  }

  @Test
  void germanCheckAmountInWords() {
    CurrencyType usd = new CurrencyType(AccountBook.fakeAccountBook().getCurrencies());
    usd.setDecimalPlaces(2);
    Resources de = new Resources_de();
    assertEquals("Null und 99/100", de.convertNumberToText(99, usd));
    // 100100000 is 1001000.00: one million and one thousand.
    assertEquals("Eine Million eintausend und 00/100", de.convertNumberToText(100100000, usd));
  }

  @Test
  void spanishCheckAmountInWords() {
    CurrencyType usd = new CurrencyType(AccountBook.fakeAccountBook().getCurrencies());
    usd.setDecimalPlaces(2);
    Resources es = new Resources_es();
    assertEquals("Cero y 99/100", es.convertNumberToText(99, usd));
    assertEquals("Ciento treinta y cinco y 00/100", es.convertNumberToText(13500, usd));
    // 13500 is 135.00, and 200000000000 is 2000000000.00.
    assertEquals("Dos mil millones y 00/100", es.convertNumberToText(200000000000L, usd));
  }
}
