package com.pelnovia.apps.md.controller.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.view.gui.MDStrings;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The date range lists and the graphs' Group By lists show MDStrings text, not their keys. */
class RangeAndIntervalLabelsTest {

  @Test
  void everyDateRangeAndGroupByKeyHasText() {
    List<String> keys = new ArrayList<>();
    for (DateRangeOption option : DateRangeOption.values()) keys.add(option.getResourceKey());
    for (TimeInterval interval : TimeInterval.values()) keys.add(interval.getGroupResourceKey());
    List<String> missing = new ArrayList<>();
    // A missing key comes back as the null default; all missing keys are collected so one failure
    // lists every one.
    for (String key : keys) if (MDStrings.getSingleton().getString(key, null) == null) missing.add(key);
    assertEquals(List.of(), missing);
  }
}
