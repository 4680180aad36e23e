package com.pelnovia.apps.md.view.gui.reporttool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How the investment report filters are stored in a memorized report's settings (J27). */
class ReportSettingsRulesTest {

  @Test
  void amountRangeIsStoredLowFirstAndClearedFlagsNeverBlank() {
    // A range given high first is still stored low first, as two doubles joined by '|'.
    assertEquals("10.0|50.0", InvestTxnReport.getAmountValues(50, 10));
    assertEquals("cu", InvestTxnReport.getClearedValue(true, false, true));
    // With no flag set the value is "n", never an empty string.
    assertEquals("n", InvestTxnReport.getClearedValue(false, false, false));
  }
}
