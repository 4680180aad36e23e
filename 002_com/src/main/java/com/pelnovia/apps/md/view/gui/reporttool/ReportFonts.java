/*
 * Builds the set of fonts a report is drawn with from one base font. The factory methods pick that
 * base font, either from the print preferences or from the Swing label font. The constructor
 * derives the other fonts from it, taking the title fonts from UIManager keys when the look and
 * feel defines them.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Font;

import javax.swing.UIManager;

class ReportFonts {

    private Font _titleFont;
    private Font printTitleFont;
  private Font _subtitleFont;
  private Font _boldFont;
  private Font _normalFont;
  private Font _italicFont;
  private Font _headerFont;

    ReportFonts(final Font baseFont, double fontScaleFactor) {
        float scale = (float) fontScaleFactor;
        
        float fontSize = baseFont.getSize2D();
        
        // A UIManager entry wins; otherwise the title is bold at two points above the base size
        // times the scale, so a 12-point base at scale 1 gives 14 points.
        _titleFont = UIManager.getFont("ReportTitle.font");
        if (_titleFont == null)
            _titleFont = baseFont.deriveFont(Font.BOLD, (fontSize + 2f) * scale);

        printTitleFont = UIManager.getFont("PrintedTitle.font");
        if (printTitleFont == null)
            printTitleFont = baseFont.deriveFont(Font.BOLD, (fontSize + 2f) * scale);
        
      _subtitleFont = baseFont.deriveFont(Font.BOLD, (fontSize + 2f) * scale);
      _boldFont = baseFont.deriveFont(Font.BOLD, fontSize * scale);
      // Normal and italic keep the base font's size and are not scaled.
      _normalFont = baseFont.deriveFont(Font.PLAIN);
      _italicFont = baseFont.deriveFont(Font.ITALIC);
      //set this to bold for now if not specifically defined later
      _headerFont = _boldFont;
    }

    /**
     * Uses the user preferences to find the font to use.
     */
    public static ReportFonts getPrintingFonts(UserPreferences prefs, double fontScaleFactor) {
      Font labelFont = UIManager.getFont("Label.font");
      // The name falls back to the look-and-feel label font's name and the size to 12; the base
      // font is plain and built with a scale of 1.
      String fontName = prefs.getSetting("print.font_name", labelFont.getName());
        int fontSize = prefs.getIntSetting("print.font_size", 12);
        return new ReportFonts(new Font(fontName, Font.PLAIN, fontSize), 1);
    }

    public static ReportFonts getScreenFonts() {
      Font font = UIManager.getFont("Label.font");
      return new ReportFonts(font, 1);
    }


    public Font getTitleFont() {
      return _titleFont;
    }

    public Font getPrintTitleFont(){
        return printTitleFont;
    }
    
    public Font getSubtitleFont() {
      return _subtitleFont;
    }

  public Font getHeaderFont() {
    return _headerFont;
  }


    public Font getBoldFont() { return  _boldFont; }
    public Font getNormalFont() { return _normalFont; }
    public Font getItalicFont() { return _italicFont; }


  public void updateHeaderFontSize(float headerFontSize) {
    // deriveFont returns a new Font, so this replaces only the header font and leaves the bold
    // font it started from unchanged.
    _headerFont = _headerFont.deriveFont(headerFontSize);
  }
}
