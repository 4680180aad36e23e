/*
 * Computes the expected bounds of several date range options from today with java.time and
 * compares them with each option's DateRange; it also checks that saved keys map back to options
 * and that an unknown key falls back to the given default.
 */
package com.pelnovia.apps.md.controller.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltaria.pelnovia.model.DateRange;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import org.junit.jupiter.api.Test;

/** The date ranges the export window's date chooser (and the reports) offer, relative to today. */
class DateRangeOptionTest {

  private static int i(LocalDate d) {
    // Packs a date into the yyyymmdd integer used by DateRange; for example, 5 March 2024 gives
    // 2024*10000 + 3*100 + 5 = 20240305.
    return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
  }

  private static void assertRange(LocalDate start, LocalDate end, DateRangeOption option) {
    DateRange r = option.getDateRange();
    assertEquals(i(start) + "-" + i(end), r.getStartDateInt() + "-" + r.getEndDateInt(), option.name());
  }

  @Test
  void rangesEndAndStartOnWholeMonthsQuartersAndYears() {
    LocalDate today = LocalDate.now();
    LocalDate lastMonth = today.minusMonths(1);
    assertRange(lastMonth.withDayOfMonth(1), lastMonth.with(TemporalAdjusters.lastDayOfMonth()), DateRangeOption.DR_LAST_MONTH);
    assertRange(today.withDayOfYear(1), today, DateRangeOption.DR_YEAR_TO_DATE);
    assertRange(LocalDate.of(today.getYear() - 2, 1, 1), LocalDate.of(today.getYear() - 1, 12, 31), DateRangeOption.DR_LAST_TWO_YEARS);
    // The quarter's first month is (month-1)/3*3+1; for May, (5-1)/3 = 1, and 1*3+1 = 4 gives
    // April, so the last quarter runs from January 1 to March 31.
    LocalDate quarterStart = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
    assertRange(quarterStart.minusMonths(3), quarterStart.minusDays(1), DateRangeOption.DR_LAST_QUARTER);
    assertRange(today.minusDays(1), today.minusDays(1), DateRangeOption.DR_YESTERDAY);
  }

  @Test
  void savedKeysReadBackAndUnknownOnesFallBack() {
    assertEquals(DateRangeOption.DR_LAST_MONTH, DateRangeOption.fromKey("last_month", null));
    assertEquals(DateRangeOption.DR_ALL_DATES, DateRangeOption.fromKey("no_such_range", DateRangeOption.DR_ALL_DATES));
  }
}
