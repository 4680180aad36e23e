/*
 * Parses OFX text with OFXParser in SGML mode (false) and XML mode (true), then walks the
 * resulting OFXTag tree by tag name to check values, child counts and entity decoding; it also
 * reads header attributes from a PushbackReader and expects null from input with no tags.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Reading OFX 1.x SGML (value tags without close tag) and OFX 2.x XML responses. */
class OFXParserTest {

  @Test
  void sgmlValueTagsEndAtTheNextTagAndEmptyOnesDoNotSwallowSiblings() throws Exception {
    String sgml = "<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>15500<SEVERITY>ERROR</STATUS>"
                  + "<DTSERVER>20240101</SONRS></SIGNONMSGSRSV1><BANKMSGSRSV1><STMTTRNRS><STMTRS><BANKTRANLIST>"
                  + "<STMTTRN><TRNTYPE>DEBIT<MEMO><NAME>A &amp; B</STMTTRN></BANKTRANLIST></STMTRS></STMTTRNRS>"
                  + "</BANKMSGSRSV1></OFX>";
    OFXTag ofx = new OFXParser().parse(new StringReader(sgml), false);
    OFXTag sonrs = ofx.getSubTag("SIGNONMSGSRSV1").getSubTag("SONRS");
    assertEquals(15500, sonrs.getSubTag("STATUS").getIntSubTag("CODE", 0));
    assertEquals("20240101", sonrs.getStrSubTag("DTSERVER", null));
    OFXTag trn = ofx.getSubTag("BANKMSGSRSV1").getSubTag("STMTTRNRS").getSubTag("STMTRS")
        .getSubTag("BANKTRANLIST").getSubTag("STMTTRN");
    // STMTTRN holds TRNTYPE, MEMO and NAME, so a count of three shows that the empty MEMO did not
    // take NAME in as its child.
    assertEquals(3, trn.getSubTagCount());
    assertEquals("", trn.getStrSubTag("MEMO", null));
    // The &amp; entity is decoded to a plain ampersand.
    assertEquals("A & B", trn.getStrSubTag("NAME", null));
  }

  @Test
  void xmlResponsesAndHeaderAttributes() throws Exception {
    String xml = "<?xml version=\"1.0\"?><OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0</CODE>"
                 + "<SEVERITY>INFO</SEVERITY></STATUS><MEMO/></SONRS></SIGNONMSGSRSV1></OFX>";
    OFXTag sonrs = new OFXParser().parse(new StringReader(xml), true).getSubTag("SIGNONMSGSRSV1").getSubTag("SONRS");
    assertEquals("INFO", sonrs.getSubTag("STATUS").getStrSubTag("SEVERITY", null));
    assertEquals("", sonrs.getStrSubTag("MEMO", null));
    // The attribute text mixes double quotes, single quotes and a bare value and ends at ?>; each
    // form yields its value without quotes.
    Map<String, String> atts = new OFXParser().parseRemainderOfAttributes(
        new PushbackReader(new StringReader(" OFXHEADER=\"200\" VERSION='211' SECURITY=NONE?>")));
    assertEquals("211", atts.get("VERSION"));
    assertEquals("NONE", atts.get("SECURITY"));
    assertNull(new OFXParser().parse(new StringReader("no tags"), false));
  }
}
