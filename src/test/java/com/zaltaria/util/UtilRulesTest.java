/*
 * Checks the text form of StreamTable and the string, number and date helpers through round trips
 * and fixed examples, including the separators and rounding they apply.
 */
package com.zaltaria.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The text form of settings and data tables, and the string and date rules other parts rest on. */
class UtilRulesTest {

  @Test
  void streamTableRoundTripsThroughText() throws Exception {
    StreamTable t = new StreamTable();
    // The value holds a quote, tab, newline, backslash, braces, brackets, an equals sign and a
    // non-ASCII letter, and each must come back unchanged after writing and reading.
    t.put("name", "He said \"hi\"\tthen\nleft \\ {x} [y] = é");
    t.put("count", 42);
    t.put("big", 1234567890123L);
    t.put("flag", true);
    // The empty middle entry must come back as an empty string, not be dropped.
    t.setField("list", new String[] {"a b", "", "c"});
    StreamTable inner = new StreamTable();
    inner.put("k", "v");
    t.put("inner", inner);

    // Both the compact writeToString form and the indented writeTo form must read back to an equal
    // table.
    for (String text : new String[] {t.writeToString(), pretty(t)}) {
      StreamTable back = new StreamTable();
      back.readFrom(text);
      assertEquals(t, back);
      assertEquals(42, back.getInt("count", 0));
      assertEquals(1234567890123L, back.getLong("big", 0));
      assertTrue(back.getBoolean("flag", false));
      assertArrayEquals(new String[] {"a b", "", "c"}, back.getStrList("list"));
      assertEquals("v", ((StreamTable) back.get("inner")).getStr("k", null));
    }
    // An unclosed table and text that starts with a list are both refused with
    // StringEncodingException.
    assertThrows(StringEncodingException.class, () -> new StreamTable().readFrom("{ \"a\" = \"b\" "));
    assertThrows(StringEncodingException.class, () -> new StreamTable().readFrom("[ ]"));
  }

  private static String pretty(StreamTable t) throws Exception {
    java.io.StringWriter w = new java.io.StringWriter();
    t.writeTo(w, "");
    return w.toString();
  }

  @Test
  void stringUtilsFieldsEncodingAndNumbers() throws Exception {
    String joined = StringUtils.encode("a\tb") + "\t" + StringUtils.encode("c\\d");
    // Each field is encoded before joining, so its own tab does not split it; the whole line is
    // then encoded again, and one decode restores the two tab-separated fields.
    String stored = StringUtils.encode(joined);
    String back = StringUtils.decode(stored);
    assertEquals(2, StringUtils.countFields(back, '\t'));
    assertEquals("a\tb", StringUtils.decode(StringUtils.fieldIndex(back, '\t', 0)));
    assertEquals("c\\d", StringUtils.decode(StringUtils.fieldIndex(back, '\t', 1)));
    // Asking for field 2 of a two-field string gives "" rather than an exception.
    assertEquals("", StringUtils.fieldIndex("x|y", '|', 2));

    // The comma is the decimal separator here: (1.5 + 2) × 3 − 3 = 7.5.
    assertEquals(7.5, StringUtils.parseFormula("(1,5 + 2) * 3 - 3", ','), 1e-9);
    assertThrows(Exception.class, () -> StringUtils.parseFormula("2 +", '.'));
    // With a comma as the decimal separator, the dot is read as a grouping mark, so -1.234,5 is
    // -1234.5.
    assertEquals(-1234.5, StringUtils.parseDouble("-1.234,5", ','), 1e-9);
    // 0.125 to two places comes out as 0,13, so a half is rounded up.
    assertEquals("0,13", StringUtils.formatRate(0.125, ',', 2, false));
    assertEquals("1.50", StringUtils.formatRate(1.5, '.', 2, true));
    assertArrayEquals(new byte[] {0, -1, 16}, StringUtils.decodeHex(StringUtils.encodeHex(new byte[] {0, -1, 16}, false)));
  }

  @Test
  void dateFormatAndArithmetic() {
    CustomDateFormat us = new CustomDateFormat("MM/dd/yyyy");
    assertEquals("02/29/2024", us.format(20240229));
    assertEquals(20240229, us.parseInt("2/29/2024"));
    assertEquals("mdy", us.getFieldOrderString());

    // Lowercase m means the month in this format, unlike java.text.SimpleDateFormat, where it
    // means minutes; single letters give unpadded fields on output.
    CustomDateFormat eu = new CustomDateFormat("d.m.yy");
    assertEquals("5.3.24", eu.format(20240305));
    assertEquals(20240305, eu.parseInt("05.03.24"));
    assertEquals(20230131, new CustomDateFormat("y-m-d").parseInt("2023-01-31"));

    // One day after leap day is 1 March; one year after it is 28 February 2025, which has no 29th;
    // 2024 has 366 days.
    assertEquals(20240301, DateUtil.incrementDate(20240229));
    assertEquals(20250228, DateUtil.incrementDate(20240229, 1, 0, 0));
    assertEquals(366, DateUtil.calculateDaysBetween(20240101, 20250101));
  }

  @Test
  void monthsInPeriodCountsEachMonthFromTheStartDay() {
    // from the 31st, a short February must not shorten the later months
    assertEquals(2.0f, DateUtil.monthsInPeriod(20240131, 20240331), 1e-6f);
  }
}
