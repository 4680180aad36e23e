/*
 * Converts between HSL and RGB for the ColorSpace API and routes the CIEXYZ conversions through
 * sRGB. Hue is held in degrees and scaled to 0 to 1 for the arithmetic.
 */
package com.pelnovia.awt;

import java.awt.color.ColorSpace;

/**
 * The HSL colour space: hue in degrees (0 to 360), saturation and luminance from 0 to 1.
 * RGB components are in the range 0 to 1, as ColorSpace uses them.
 */
public class HSLColorSpace
  extends ColorSpace
{
  private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

  public HSLColorSpace() {
    super(ColorSpace.TYPE_HLS, 3);
  }

  @Override
  public float getMinValue(int component) {
    return 0f;
  }

  @Override
  public float getMaxValue(int component) {
    return component == 0 ? 360f : 1f;
  }

  /** HSL to RGB. */
  @Override
  public float[] toRGB(float[] hsl) {
    float h = hsl[0] / 360f, s = hsl[1], l = hsl[2];
    if (s == 0f) {
      return new float[] { l, l, l };
    }
    // For l 0.5 and s 1, q is 1 and p is 0; hue 0 then gives red 1, green 0, blue 0.
    float q = (l < 0.5f) ? l * (1f + s) : (l + s - l * s);
    float p = 2f * l - q;
    return new float[] { hueToRGB(p, q, h + 1f / 3f), hueToRGB(p, q, h), hueToRGB(p, q, h - 1f / 3f) };
  }

  private static float hueToRGB(float p, float q, float t) {
    // Shifting the hue by a third can leave the 0 to 1 range, so it is wrapped back into it.
    if (t < 0f) t += 1f;
    if (t > 1f) t -= 1f;
    if (6f * t < 1f) return p + (q - p) * 6f * t;
    if (2f * t < 1f) return q;
    if (3f * t < 2f) return p + (q - p) * (2f / 3f - t) * 6f;
    return p;
  }

  /** RGB to HSL. */
  @Override
  public float[] fromRGB(float[] rgb) {
    float r = rgb[0], g = rgb[1], b = rgb[2];
    float max = Math.max(r, Math.max(g, b));
    float min = Math.min(r, Math.min(g, b));
    float l = (max + min) / 2f;
    if (max == min) {
      return new float[] { 0f, 0f, l };   // grey: no hue
    }
    float d = max - min;
    float s = (l > 0.5f) ? d / (2f - max - min) : d / (max + min);
    float h;
    if (max == r) {
      // Adding 6 keeps the hue positive: magenta (1, 0, 1) gives -1 + 6 = 5, which is 300 degrees.
      h = (g - b) / d + (g < b ? 6f : 0f);
    } else if (max == g) {
      h = (b - r) / d + 2f;
    } else {
      h = (r - g) / d + 4f;
    }
    return new float[] { h * 60f, s, l };
  }

  @Override
  public float[] toCIEXYZ(float[] hsl) {
    return SRGB.toCIEXYZ(toRGB(hsl));
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    return fromRGB(SRGB.fromCIEXYZ(xyz));
  }
}
