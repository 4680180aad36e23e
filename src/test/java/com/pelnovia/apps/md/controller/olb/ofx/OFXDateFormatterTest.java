/*
 * Checks that parsing an OFX date applies the bracketed zone offset, fractional hours included,
 * and reads the digits after the point as a fraction of a second.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** OFX dates carry the server's zone as "[offset:name]"; the instant must honour it. */
class OFXDateFormatterTest {

  @Test
  void bracketedZonesSetTheInstant() throws Exception {
    OFXDateFormatter fmt = new OFXDateFormatter();
    // 12:00 at offset -5 is 17:00 UTC; the 5.5 offset on the next line gives 12:00 minus 5h30,
    // which is 06:30 UTC.
    assertEquals("2024-01-15T17:00:00Z", fmt.parseDate("20240115120000.000[-5:EST]").toInstant().toString());
    assertEquals("2024-01-15T06:30:00Z", fmt.parseDate("20240115120000.000[5.5:IST]").toInstant().toString());
    assertEquals("2024-01-15T12:00:00.250Z", fmt.parseDate("20240115120000.250[0:GMT]").toInstant().toString());
  }

  @Test
  void fewerThanThreeFractionDigitsAreTenthsAndHundredths() throws Exception {
    OFXDateFormatter fmt = new OFXDateFormatter();
    assertEquals("2024-01-15T12:00:00.500Z", fmt.parseDate("20240115120000.5[0:GMT]").toInstant().toString());
    assertEquals("2024-01-15T12:00:00.250Z", fmt.parseDate("20240115120000.25[0:GMT]").toInstant().toString());
  }
}
