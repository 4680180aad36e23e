/*
 * Holds one color both as hue, saturation and luminance floats and as an AWT Color, keeping the
 * two in step through an HSLColorSpace. Each setter checks its component's range, rebuilds the
 * Color from all three HSL values and fires a "color" property change with the old and new Color.
 * fromColor goes the other way, deriving all three components from an RGB color. Listeners are
 * registered only under that one property name.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.awt.HSLColorSpace;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class HSLColorSelectModel {
 
 private static final String PROPERTY_NAME = "color";
 
 private final PropertyChangeSupport  _eventReporter;
 /**
  * Used for both directions of conversion; the HSL arrays it takes and returns hold hue at index
  * 0, saturation at 1 and luminance at 2.
  */
 private final ColorSpace  _hslSpace  = new HSLColorSpace();
 
 private float  _hue;
 private float  _saturation;
 private float  _luminance;
 private Color  _color;
 
 public HSLColorSelectModel(Color initialColor)
 {
  _eventReporter = new PropertyChangeSupport(this);
    
  float[]  rgbValues = initialColor.getRGBColorComponents(null);
  float[]  hslValues = _hslSpace.fromRGB(rgbValues);

  this._hue = hslValues[0];
  this._saturation = hslValues[1];
  this._luminance = hslValues[2];
  // Color(int) ignores the alpha byte, so the stored color, and every copy returned by toColor, is
  // opaque even when initialColor is translucent.
  this._color = new Color(initialColor.getRGB());
    
 }
 
 public HSLColorSelectModel()
 {
  this(new Color(63, 191, 191));
 }
 
 public float getHue()
 {
  return this._hue;
 }
 
 public void setHue(float hue)
 {
  // Hue runs 0 to 360 inclusive, whereas saturation and luminance below run 0 to 1.
  if ((hue < 0.0F) || (hue > 360.0F)) {
   throw new IllegalArgumentException("Invalid hue component: " + hue);
  }
  // An equal value returns early with no recomputation; even after a real change,
  // PropertyChangeSupport drops the event when the rebuilt Color equals the old one.
  if (_hue != hue) {
   // Copied before _color is replaced so the event carries the previous value.
   Color oldColor = new Color(_color.getRGB());
   _hue = hue;
   _color = _convertHSLtoRGB(_hslSpace, _hue, _saturation, _luminance);
   _eventReporter.firePropertyChange(PROPERTY_NAME, oldColor, _color);
  }
 }
 
 public float getSaturation()
 {
  return _saturation;
 }
 
 public void setSaturation(float saturation)
 {
  if ((saturation < 0.0F) || (saturation > 1.0F)) {
   throw new IllegalArgumentException("Invalid saturation component: " + saturation);
  }
  if (_saturation != saturation) {
   Color  oldColor = new Color(this._color.getRGB());
   _saturation = saturation;
   _color = _convertHSLtoRGB(_hslSpace, _hue, _saturation, _luminance);
   _eventReporter.firePropertyChange(PROPERTY_NAME, oldColor, _color);
  }
 }
 
 public float getLuminance()
 {
  return _luminance;
 }
 
 public void setLuminance(float luminance)
 {
  if ((luminance < 0.0F) || (luminance > 1.0F)) {
   throw new IllegalArgumentException("Invalid luminance component: " + luminance);
  }
  if (_luminance != luminance) {
   Color  oldColor = new Color(this._color.getRGB());
   _luminance = luminance;
   _color = _convertHSLtoRGB(_hslSpace, _hue, _saturation, _luminance);
   _eventReporter.firePropertyChange(PROPERTY_NAME, oldColor, _color);
  }
 }
 
 public Color toColor()
 {
  return new Color(_color.getRGB());
 }
 
 public void fromColor(Color color)
 {
  _convertRGBtoHSL(color);
 }
 
 public void addPropertyChangeListener(PropertyChangeListener aListener)
 {
  _eventReporter.addPropertyChangeListener(PROPERTY_NAME, aListener);
 }
 
 public void removePropertyChangeListener(PropertyChangeListener aListener)
 {
  _eventReporter.removePropertyChangeListener(PROPERTY_NAME, aListener);
 }
 
 private void _convertRGBtoHSL(Color inColor) {
  float[] rgbValues = inColor.getRGBColorComponents(null);
  float[] hslValues = _hslSpace.fromRGB(rgbValues);
  // Taken before any field changes so the event reports the prior color.
  Color  oldColor = this.toColor();
  
  boolean changed = (_hue != hslValues[0]);
  _hue = hslValues[0];
  changed |= (_saturation != hslValues[1]);
  _saturation = hslValues[1];
  changed |= (_luminance != hslValues[2]);
  _luminance = hslValues[2];
  // _color is replaced even when no component differs, but an event fires only if at least one HSL
  // component changed.
  _color = new Color(inColor.getRGB());
  if (changed) {
   _eventReporter.firePropertyChange(PROPERTY_NAME, oldColor, _color);
  }
 }
 
 private static Color _convertHSLtoRGB(ColorSpace colorSpace, float Hue, float Saturation, float Luminance) {
  float[] hslValues = new float[] { Hue, Saturation, Luminance };
  float[] rgbValues = colorSpace.toRGB(hslValues);
  return new Color(rgbValues[0], rgbValues[1], rgbValues[2]);
 }
}
