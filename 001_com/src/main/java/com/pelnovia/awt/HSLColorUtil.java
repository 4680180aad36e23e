package com.pelnovia.awt;

import java.awt.Color;

/**
 * Colour helpers working in HSL (hue 0 to 360, saturation and luminance 0 to 1), see
 * {@link HSLColorSpace}.
 */
public class HSLColorUtil
{
  private static final HSLColorSpace HSL = new HSLColorSpace();

  /** The hue, saturation and luminance of the colour. */
  public static float[] convertRGBtoHSL(Color color) {
    return HSL.fromRGB(color.getRGBColorComponents(null));
  }

  /** The colour with its luminance raised by {@code adjust} (at most to white). */
  public static Color getLighterColor(float[] hsl, float adjust) {
    float l = Math.max(0f, Math.min(1f, hsl[2] + adjust));
    float[] rgb = HSL.toRGB(new float[] { hsl[0], hsl[1], l });
    return new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
  }

  private static float clamp(float v) {
    return Math.max(0f, Math.min(1f, v));
  }
}
