package com.pelnovia.awt.graph;

import java.awt.Color;
import java.util.Enumeration;

/**
 * Cycles forever over a palette of colors (23 unless the theme replaces it). hasMoreElements is always true, so callers
 * must stop on their own count.
 */
public class ColorEnumerator implements Enumeration{

  // the colors used for graph coloring
  public static Color[] colors = { new Color(0x3A63E4), new Color(0xFFDD1E),
      new Color(0x8120E0), new Color(0xFF8416), new Color(0x14A109),
      new Color(0xC60808), new Color(0x252525), new Color(0x009999),
      new Color(0x000099), new Color(0x660066), new Color(0x990000),
      new Color(0x666600), new Color(0x006600), new Color(0x006666),
      new Color(0xffcc66), new Color(0x66ccff), new Color(0x9999ff),
      new Color(0x0000CC), new Color(0xCC66FF), new Color(0xff6666),
      new Color(0xff9966), new Color(0xffff99), new Color(0x99ff99) };

  private int currColor = 0;

  public void reset(){
    currColor = 0;
  }

  public boolean hasMoreElements(){
    return true;
  }

  /** Returns the next color in the list */
  public Color nextColor(){
    return (Color) nextElement();
  }

  public Object nextElement(){
    // Wraps after the last color, so the 24th call returns the first color again. reset() restarts
    // the cycle at any point.
    if(currColor >= colors.length){
      currColor = 0;
    }
    return colors[currColor++];
  }
}
