/*
 * Checks the RGB to HSL conversion in both directions, and the helper that lightens a colour in
 * HSL.
 */
package com.pelnovia.awt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** The HSL conversion that the budget bar colour chooser and the sidebar shading rest on. */
class HSLColorSpaceTest {

  @Test
  void rgbToHslAndBackIsTheSameColour() {
    HSLColorSpace hsl = new HSLColorSpace();
    // pure red: hue 0, full saturation, half luminance
    assertArrayEquals(new float[] { 0f, 1f, 0.5f }, hsl.fromRGB(new float[] { 1f, 0f, 0f }), 1e-6f);
    // The round trip is compared after going back through Color, which rounds each float component
    // to 0 to 255, so small float errors vanish.
    for (Color c : new Color[] { new Color(63, 191, 191), new Color(200, 30, 90), new Color(12, 12, 12) }) {
      float[] rgb = hsl.toRGB(hsl.fromRGB(c.getRGBColorComponents(null)));
      assertEquals(c, new Color(rgb[0], rgb[1], rgb[2]));
    }
  }

  @Test
  void lighterColourRaisesLuminanceOnlyUpToWhite() {
    float[] teal = HSLColorUtil.convertRGBtoHSL(new Color(63, 191, 191));
    float[] lighter = HSLColorUtil.convertRGBtoHSL(HSLColorUtil.getLighterColor(teal, 0.2f));
    // Hue stays within 1 and luminance rises by 0.2 within 0.01. Teal's luminance is about 0.5, so
    // a raise of 1 passes the top and gives pure white.
    assertEquals(teal[0], lighter[0], 1f);
    assertEquals(teal[2] + 0.2f, lighter[2], 0.01f);
    assertEquals(Color.white, HSLColorUtil.getLighterColor(teal, 1f));
  }
}
