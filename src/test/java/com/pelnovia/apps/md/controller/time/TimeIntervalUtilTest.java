/*
 * Checks that the quarter end for 31 May is 30 June, while the quarter columns of a range ending
 * on 31 May stop at the range end rather than at the quarter end.
 */
package com.pelnovia.apps.md.controller.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The report columns of a date range grouped by quarter (J26). */
class TimeIntervalUtilTest {

  @Test
  void aRangeEndingOnTheThirtyFirstOfMayHasItsQuarterEndInJune() {
    assertEquals(20240630, new TimeIntervalUtil().getIntervalEnd(20240531, TimeInterval.QUARTER));
    GraphInterval[] columns = TimeIntervalUtil.getDateIntervalList(new CustomDateFormat("MM/dd/yyyy"),
        new DateRange(20240101, 20240531), TimeInterval.QUARTER);
    assertEquals("[20240101-20240331, 20240401-20240531]", Arrays.toString(Arrays.stream(columns)
        .map(c -> c.getStartDateInt() + "-" + c.getEndDateInt()).toArray()));
  }
}
