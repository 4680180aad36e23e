package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** OFX status codes: the OFX version picks the table, codes map to a severity and a message. */
class OFXInfoTest {

  @Test
  void statusCodesTurnIntoSeverityAndMessage() {
    // Every version's table must give the same answers for these codes.
    for (String version : new String[] {"102", "151", "211"}) {
      OFXInfo info = OFXInfo.getInstance(version);
      // a refused sign-on is an error the user is told about
      assertEquals(2, info.getStatusSeverity(15500), version);
      assertTrue(info.getStatusMessage(15500).startsWith("Signon"), version);
      // a partial investment download is only a warning, "up to date" is fine
      assertEquals(1, info.getStatusSeverity(12250), version);
      assertEquals(0, info.getStatusSeverity(1), version);
      // a code the tables do not know is an error
      assertEquals(2, info.getStatusSeverity(99999), version);
    }
    // Version 220 uses the 201 table. A null version falls back to the 102 table.
    assertEquals("OFXInfo201", OFXInfo.getInstance("220").getClass().getSimpleName());
    assertEquals("OFXInfo102", OFXInfo.getInstance(null).getClass().getSimpleName());
  }
}
