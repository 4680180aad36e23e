/*
 * Builds and holds the application's Swing fonts and their metrics, and publishes them to
 * UIManager so standard components pick them up. The constructor fills platform-dependent lists of
 * candidate family names and calls deriveFonts once; deriveFonts can be called again with a size
 * increment and user-chosen families to rebuild every font. Each font comes from buildFont, which
 * takes the first usable name in a list and sizes it from the system label font plus an increment.
 * A per-instance table keeps the base size of each UIManager key, so repeated calls set sizes from
 * that base rather than stacking increments.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.Platform;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** The theme fonts used */
public class MDFonts {

  private List<String> FONT_NAMES;
  private List<String> REGULAR_FONT_NAMES;
  private List<String> MONO_FONT_NAMES;

  public Font defaultSystemFont;
  public FontMetrics defaultSystemMetrics;
  public Font header;
  public FontMetrics headerMetrics;
  public Font defaultText;
  public FontMetrics defaultMetrics;
  public Font calendarTitle;
  public Font mono;
  public FontMetrics monoMetrics;
  public Font register;
  public Font mini;
  public FontMetrics registerMetrics;
  public Font reportTitle;
  public FontMetrics reportTitleMetrics;
  public Font detailTitle;
  public FontMetrics detailTitleMetrics;

  public Font reportHeader;

  /** The text, numeric and print fonts that apply when the user has chosen none (the "Default" choice). */
  public Font defaultTextDefault;
  public Font monoDefault;
  public Font printDefault;
  /** The font that printed pages use. */
  public Font print;

  private Hashtable<String, Integer> origFontSizeTable = new Hashtable<>();

  private static MDFonts singleton = null;
  private static Object singletonLock = new Object();

  /**
   * Returns the shared instance, creating it under singletonLock on first use; the second null
   * check inside the lock stops two threads that both saw null from each building one.
   */
  public static MDFonts getSingleton() {
    if (singleton != null)
      return singleton;

    synchronized (singletonLock) {
      if (singleton != null)
        return singleton;
      singleton = new MDFonts();
    }

    return singleton;
  }

  public MDFonts() {
    // The label is only a source of FontMetrics for the fonts derived below.
    JLabel l = new JLabel(" ");

    // create the base font from UIManager, choosing the default font
    defaultSystemFont = UIManager.getFont("Label.font");
    defaultSystemMetrics = l.getFontMetrics(defaultSystemFont);

    // Candidate families are tried in list order; Platform decides which names are offered, and
    // the logical names "Dialog" and "SansSerif" close the lists as the last choices.
    MONO_FONT_NAMES = new ArrayList<>(Arrays.asList("Gill Sans", "Monospaced"));

    FONT_NAMES = new ArrayList<>();
    if (!Platform.isWindows() && !Platform.isUnix()) {
      FONT_NAMES.add("SF Pro Display");
      FONT_NAMES.add("SF Display");
      FONT_NAMES.add("Helvetica Neue");
      FONT_NAMES.add("Helvetica");
    }
    FONT_NAMES.add("Dialog");

    REGULAR_FONT_NAMES = new ArrayList<>();
    if (Platform.isWindows()) {
      REGULAR_FONT_NAMES.add("Segoe UI");
    } else if (!Platform.isUnix()) {
      REGULAR_FONT_NAMES.add("SF Pro Display");
      REGULAR_FONT_NAMES.add("SF Display");
      REGULAR_FONT_NAMES.add("Helvetica Regular");
      REGULAR_FONT_NAMES.add("Arial");
    }
    REGULAR_FONT_NAMES.add("SansSerif");
    REGULAR_FONT_NAMES.add("Dialog");

    // create default fonts and metrics
    deriveFonts(l, 0);
  }

  /**
   * Putting the registered font's name at index 0 makes buildFont pick it ahead of every other
   * name in that list. A missing resource or a load failure only logs, leaving the list as it was.
   */
  private void loadAndRegisterFonts(String fontPath, List<String> fontNames) {
    // loads a bundled font resource, registers it and puts its name first in the given list
    try (InputStream fontStream = getClass().getClassLoader().getResourceAsStream(fontPath)) {
      if (fontStream != null) {
        Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.registerFont(font);
        if (fontNames != null) {
          fontNames.add(0, font.getFontName());
        }
      } else {
        System.err.println("Unable to find bundled font resource: " + fontPath);
      }
    } catch (Exception ex) {
      System.err.println("Unable to find bundled font resource: " + fontPath);
    }
  }


  /**
   * The first non-null name in fontNames is used, and the loop ends there; if the list is empty or
   * holds only nulls, the system label font is used instead. The integer size given to the
   * constructor is replaced by deriveFont with the exact float size, e.g. a base of 13f with
   * increment 2 gives 15.0f.
   */
  private Font buildFont(float defaultSize, List<String> fontNames, int sizeIncrement) {
    Font fnt = null;
    for (String fontName : fontNames) {
      if (fontName == null)
        continue;

      fnt = new Font(fontName, Font.PLAIN, Math.round(defaultSize));
      if (fnt != null)
        break;
    }

    if (fnt == null) {
      fnt = defaultSystemFont;
    }

    fnt = fnt.deriveFont(defaultSize + sizeIncrement);
    return fnt;
  }


  /**
   * Makes the two diagnostic printouts in deriveFonts appear on the first call of each instance
   * only.
   */
  private boolean printedInitialization = false;

  public void deriveFonts(Component c, int sizeIncrement) {
    // Uses the default families for text, numbers and printing, and 12 as the printed text size.
    deriveFonts(c, sizeIncrement, null, null, null, 12);
  }

  /**
   * As deriveFonts(c, sizeIncrement), with the font families the user chose for text, numbers and
   * printing (null for the default) and the size of printed text.
   */
  public void deriveFonts(Component c, int sizeIncrement, String mainFontName, String monoFontName,
                          String printFontName, int printFontSize) {
    // this should print once at most, unless fonts are dynamically reloaded
    boolean printInitialization = !printedInitialization;
    printedInitialization = true;
    if (printInitialization) {
      System.err.println("Initializing fonts:" +
              "\n preferred: " + List.of(FONT_NAMES) +
              "\n regular: " + List.of(REGULAR_FONT_NAMES) +
              "\n mono: " + List.of(MONO_FONT_NAMES));
    }

    // The "Default" variants are always built from the built-in lists, so they stay available even
    // when the user picked a family; a chosen name is wrapped in a one-element list for buildFont.
    monoDefault = buildFont(defaultSystemFont.getSize2D(), MONO_FONT_NAMES, sizeIncrement);
    mono = monoFontName == null ? monoDefault : buildFont(defaultSystemFont.getSize2D(), List.of(monoFontName), sizeIncrement);
    monoMetrics = c.getFontMetrics(mono);

    defaultTextDefault = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement);
    defaultText = mainFontName == null ? defaultTextDefault : buildFont(defaultSystemFont.getSize2D(), List.of(mainFontName), sizeIncrement);
    defaultMetrics = c.getFontMetrics(defaultText);

    // Print fonts take printFontSize directly and ignore sizeIncrement, so screen zoom does not
    // change printed output.
    printDefault = buildFont(printFontSize, REGULAR_FONT_NAMES, 0);
    print = printFontName == null ? printDefault : buildFont(printFontSize, List.of(printFontName), 0);

    header = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement + 2);
    headerMetrics = c.getFontMetrics(header);

    register = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement - 1);
    registerMetrics = c.getFontMetrics(register);

    // The report title is a fixed 32 points whatever the increment; the printed title reuses its
    // family at the system size plus 10.
    reportTitle = buildFont(32, REGULAR_FONT_NAMES, 0);
    reportTitleMetrics = c.getFontMetrics(reportTitle);
    var printedTitle = buildFont(defaultSystemFont.getSize2D() + 10, List.of(reportTitle.getName()), 0);

    calendarTitle = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement - 1);
    mini = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement - 3);
    reportHeader = buildFont(defaultSystemFont.getSize2D(), FONT_NAMES, sizeIncrement - 2);
    detailTitle = buildFont(defaultSystemFont.getSize2D() + 2, FONT_NAMES, sizeIncrement);
    detailTitleMetrics = c.getFontMetrics(detailTitle);


    // this should print only once at most, unless fonts are dynamically reloaded
    if (printInitialization) {
      System.err.println("fonts resolved:" +
              "\n default: " + fontDesc(defaultText) +
              "\n mono: " + fontDesc(mono) +
              "\n header: " + fontDesc(header) +
              "\n register: " + fontDesc(register) +
              "\n reportTitle: " + fontDesc(reportTitle) +
              "\n calendarTitle: " + fontDesc(calendarTitle) +
              "\n reportHeader: " + fontDesc(reportHeader) +
              "\n detailTitle: " + fontDesc(detailTitle));
    }

    // Label, text field, list, table and tree defaults take the resolved text font; the loop below
    // then resets their sizes from the recorded base size plus the increment.
    registerFont("Label.font", defaultText);
    registerFont("TextField.font", defaultText);
    registerFont("List.font", defaultText);
    registerFont("Table.font", defaultText);
    registerFont("Tree.font", defaultText);

    for (String prop : FONT_PROPERTIES) {
      updateFontSize(prop, sizeIncrement, defaultSystemFont.getSize(), FONT_NAMES);
    }
    // menu fonts are only adjusted when not running on macOS
    if (!Platform.isMac()) {
      List<String> frameFontPaths = List.of(
              "MenuBar.font",
              "Menu.font",
              "MenuItem.font",
              "MenuItem.acceleratorFont"
      );
      for (String frameFontPath : frameFontPaths) {
        updateFontSize(frameFontPath, sizeIncrement, defaultSystemFont.getSize(), FONT_NAMES);
      }
    }

    // These custom keys are not standard Swing keys; they publish the report title fonts for
    // lookup through UIManager.
    registerFont("ReportTitle.font", reportTitle);
    registerFont("PrintedTitle.font", printedTitle);
  }

  /** Takes the text and numeric metrics from the given graphics (when there is one), which may scale differently than the screen's. */
  public void updateMetricsIfNecessary(java.awt.Graphics g) {
    // Only a Graphics2D exposes a FontRenderContext to compare against, so other graphics leave
    // the metrics unchanged.
    if (!(g instanceof java.awt.Graphics2D)) return;
    // Metrics are rebuilt when the context differs, e.g. a printer graphics with other scaling, so
    // text widths are measured as that device will draw them.
    if (defaultMetrics == null || !defaultMetrics.getFontRenderContext().equals(((java.awt.Graphics2D) g).getFontRenderContext())) {
      defaultMetrics = g.getFontMetrics(defaultText);
      monoMetrics = g.getFontMetrics(mono);
    }
  }

  /**
   * Formats a font as name:size:styleN for the initialization log.
   */
  private static String fontDesc(Font font) {
    if (font == null) return "null";
    return font.getName() + ":" + font.getSize2D() + ":style" + font.getStyle();
  }

  private void registerFont(String fontType, Font font) {
    // The integer size truncates any fractional size, and FontUIResource marks the value as a
    // look-and-feel default.
    UIManager.put(fontType, new FontUIResource(font.getName(), font.getStyle(), font.getSize()));
  }


  private static final List<String> FONT_PROPERTIES = List.of("Panel.font",
          "Button.font",
          "ToggleButton.font",
          "RadioButton.font",
          "PopupMenu.font",
          "Label.font",
          "List.font",
          "ComboBox.font",
          "CheckBox.font",
          "TextField.font",
          "PasswordField.font",
          "TextArea.font",
          "TextPane.font",
          "EditorPane.font",
          "ScrollPane.font",
          "TabbedPane.font",
          "Table.font",
          "TableHeader.font",
          "TitledBorder.font",
          "ToolBar.font",
          "ToolTip.font",
          "Tree.font",
          "ProgressBar.font",
          "OptionPane.font",
          "ColorChooser.font",
          "InternalFrame.titleFont");

  /**
   * The first call for a key records defaultSize as its base, and every later call reuses it. With
   * a base of 13, increment 2 gives 15; a later increment of 1 gives 14, not 16.
   */
  private void updateFontSize(String fontLabel,
                              int updateSize,
                              int defaultSize,
                              List<String> fontNames) {
    Object obj = UIManager.get(fontLabel);
    // When the key holds no Font, a replacement is built from fontNames so the key still gets a
    // value.
    Font fnt = obj instanceof Font ? (Font) obj : buildFont(defaultSize, fontNames, 0);

    Integer lookupSize = origFontSizeTable.get(fontLabel);
    if (lookupSize == null) {
      lookupSize = defaultSize;
      origFontSizeTable.put(fontLabel, lookupSize);
    }

    fnt = new FontUIResource(fnt.getName(), fnt.getStyle(), lookupSize + updateSize);
    registerFont(fontLabel, fnt);
    UIManager.put(fontLabel, fnt);
  }
}
