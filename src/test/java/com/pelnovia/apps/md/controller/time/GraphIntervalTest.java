/*
 * Joins the start and end of each column that GraphInterval produces for a range and grouping into
 * space-separated start-end pairs, then checks the daily and monthly columns.
 */
package com.pelnovia.apps.md.controller.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import org.junit.jupiter.api.Test;

/** The columns of a report or graph grouped by a time interval (J26). */
class GraphIntervalTest {

  private static String columns(int start, int end, TimeInterval groupBy) {
    StringBuilder sb = new StringBuilder();
    for (GraphInterval c : GraphInterval.getIntervalList(new DateRange(start, end), groupBy, new CustomDateFormat("MM/dd/yyyy"), false)) {
      sb.append(c.getStartDateInt()).append('-').append(c.getEndDateInt()).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  void everyDayHasItsColumnAndASinglePeriodEndsAtTheRangeEnd() {
    assertEquals("20240101-20240101 20240102-20240102 20240103-20240103", columns(20240101, 20240103, TimeInterval.DAY));
    assertEquals("20240301-20240310", columns(20240301, 20240310, TimeInterval.MONTH));
    // The first month column starts at the range start on 15 January, and the last one is cut at
    // 10 March; 2024 is a leap year, so February ends on the 29th.
    assertEquals("20240115-20240131 20240201-20240229 20240301-20240310", columns(20240115, 20240310, TimeInterval.MONTH));
  }
}
