/*
 * Derives one set of fonts for a report from a base font and a size factor. The title and
 * printed-title fonts come from UIManager keys when the look and feel defines them.
 * getPrintingFonts builds the base from the print font-name and font-size preferences.
 * getScreenFonts uses the Label font.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDFonts;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * This class wraps a collection of fonts, and can be passed around to multiple parts of the UI
 * to let sections have "harmony" within the report.
 */
class ReportFonts {
  
  private Font _titleFont;
  private Font printTitleFont;
  private Font _subtitleFont;
  private Font _boldFont;
  private Font _normalFont;
  private Font _italicFont;
  private Font _headerFont;

  /**
   * Constructs the set of report fonts derived from the given base font
   */ 
  ReportFonts(Font baseFont, double relativeSize) {
    // The factor scales only the title, subtitle and bold fonts; normal and italic keep the base
    // size. With a 12-point base and factor 1.0, titles are 13 points and bold is 12.
    float s = (float) relativeSize;
    float baseSize = baseFont.getSize2D();

    _titleFont = UIManager.getFont("ReportTitle.font");
    if(_titleFont == null) {
      _titleFont = baseFont.deriveFont(Font.BOLD, s*(baseSize + 1));
    }
    printTitleFont = UIManager.getFont("PrintedTitle.font");
    if(printTitleFont == null) {
      printTitleFont = baseFont.deriveFont(Font.BOLD, s*(baseSize + 1));
    }
    _subtitleFont = baseFont.deriveFont(Font.BOLD, s*(baseSize + 1));
    _boldFont = baseFont.deriveFont(Font.BOLD, s*baseSize);
    _normalFont = baseFont.deriveFont(Font.PLAIN);
    _italicFont = baseFont.deriveFont(Font.ITALIC);
    // The header starts as the same object as the bold font; updateHeaderFontSize replaces only
    // the header.
    _headerFont = _boldFont;
  }

  public static ReportFonts getPrintingFonts(UserPreferences prefs) {
    Font f = MDFonts.getSingleton().register;
    var fontName = prefs.getSetting("print.font_name", f.getName());
    // The size defaults to 12, and the name to that of the register font, when the preferences
    // hold no value.
    var fontSize = prefs.getIntSetting("print.font_size", 12);
    return new ReportFonts(new Font(fontName, Font.PLAIN, fontSize), 1.0);
  }

  public static ReportFonts getScreenFonts() {
    return new ReportFonts(UIManager.getFont("Label.font"), 1.0);
  }

  public Font getTitleFont() {
    return _titleFont;
  }

  public Font getPrintTitleFont() {
    return printTitleFont;
  }

  public Font getSubtitleFont() {
    return _subtitleFont;
  }
  
  public Font getHeaderFont() {
    return _headerFont;
  }
  public Font getBoldFont() {
    return _boldFont;
  }

  public Font getNormalFont() {
    return _normalFont;
  }
  
  public Font getItalicFont() {
    return _italicFont;
  }

  public void updateHeaderFontSize(float headerFontSize) {
    // deriveFont(float) keeps the style and changes only the size; each call starts from the
    // current header font.
    _headerFont = _headerFont.deriveFont(headerFontSize);
  }
}
