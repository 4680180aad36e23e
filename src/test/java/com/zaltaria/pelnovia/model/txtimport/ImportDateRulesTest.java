package com.zaltaria.pelnovia.model.txtimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The date rules that the QIF and text importers read their date columns with. */
class ImportDateRulesTest {

  private static FlexibleDateParser parse(ImportDateFieldOrder order, String text) {
    return new FlexibleDateParser(order, text);
  }

  @Test
  void datesReadInTheChosenOrderOrTheOneThatFits() {
    // Dates come back as yyyymmdd numbers, so 12/31/2023 gives 20231231.
    assertEquals(20231231, parse(ImportDateFieldOrder.MDY, "12/31/2023").getParsedDate());
    assertEquals(20240403, parse(ImportDateFieldOrder.DMY, "3.4.2024").getParsedDate());
    assertEquals(20231231, parse(ImportDateFieldOrder.YMD, "2023-12-31").getParsedDate());
    // a day past 12 can't be the month: the file's real order is found and reported
    FlexibleDateParser swapped = parse(ImportDateFieldOrder.MDY, "31/12/2023");
    assertEquals(20231231, swapped.getParsedDate());
    assertEquals(ImportDateFieldOrder.DMY, swapped.getActualDateFieldOrder());
    // month names, quotes and two-digit years
    assertEquals(20210312, parse(ImportDateFieldOrder.DMY, "12 Mar '21").getParsedDate());
    assertEquals(20240102, parse(ImportDateFieldOrder.MDY, "\"01/02/2024\"").getParsedDate());
    // A two-digit 99 is read as 1999, not 2099.
    assertEquals(19990105, parse(ImportDateFieldOrder.MDY, "1/5/99").getParsedDate());
  }

  @Test
  void textWithoutAPlausibleDateGivesNone() {
    assertEquals(0, parse(ImportDateFieldOrder.MDY, "Opening Balance").getParsedDate());
    // 13/13 fits neither month-first nor day-first, so no order works and 0 comes back.
    assertEquals(0, parse(ImportDateFieldOrder.MDY, "13/13/2024").getParsedDate());
  }
}
