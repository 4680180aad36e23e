package com.pelnovia.apps.md.view.gui.reporttool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How a report's subtotal grouping is stored in a memorized report's settings (J27). */
class ReportGroupingTest {

  @Test
  void groupingsRoundTripAndOlderIndexSettingsStillLoad() {
    for (ReportGrouping grouping : ReportGrouping.values()) {
      // Every grouping must come back unchanged from the value it writes.
      assertEquals(grouping, ReportGrouping.fromPreferencesValue(grouping.getPreferencesValue()));
    }
    // settings written by older versions held the index in the old list (6 was by account)
    assertEquals(ReportGrouping.ACCOUNT, ReportGrouping.fromPreferencesValue("6"));
    // An unknown value falls back to NONE instead of failing the load.
    assertEquals(ReportGrouping.NONE, ReportGrouping.fromPreferencesValue("bogus"));
    assertTrue(ReportGrouping.FISCAL_QUARTER.isTimeBased());
    assertFalse(ReportGrouping.SECURITY.isTimeBased());
  }
}
