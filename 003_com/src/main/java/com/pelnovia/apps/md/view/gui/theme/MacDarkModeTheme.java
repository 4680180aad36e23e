/*
 * Builds a fixed dark palette and turns it into a full colour map for the GUI, then installs that
 * map together with the Darcula look and feel. The constructor fills nativeColors with
 * platform-style colour names plus "md."-prefixed custom entries. It then resolves every colour ID
 * known to Theme.DEFAULT_THEME through nativeColorForMDName, which uses the static NAME_MAP to
 * pick a native key. The resulting defaultColors map is what getColorForString and getColorMap
 * serve and what applyCustomTheme pushes out, so it must be complete before any of them run.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.bulenkov.darcula.DarculaLaf;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Dark colour theme for the Mac, applied with the Darcula look and feel.
 */
public class MacDarkModeTheme extends Theme {

  protected MacDarkModeTheme(String themeID) {
    super(themeID);

    // Two kinds of keys live in this one map: platform-style names such as "textColor" and
    // "md."-prefixed names. NAME_MAP values may point at either kind, so both sets have to be
    // present before the resolution loop at the end of the constructor.
    nativeColors.put("gridColor", new Color(0xffffff));
    nativeColors.put("headerColor", new Color(0xffffff));
    nativeColors.put("labelColor", new Color(0xffffff));
    nativeColors.put("textColor", new Color(0xffffff));
    nativeColors.put("headerTextColor", new Color(0xffffff));
    nativeColors.put("selectedMenuItemTextColor", new Color(0xffffff));
    nativeColors.put("unemphasizedSelectedTextColor", new Color(0xffffff));
    nativeColors.put("selectedTextColor", new Color(0xffffff));
    nativeColors.put("placeholderTextColor", new Color(0xffffff));
    nativeColors.put("controlTextColor", new Color(0xffffff));
    nativeColors.put("disabledControlTextColor", new Color(0xffffff));
    nativeColors.put("selectedControlTextColor", new Color(0xffffff));
    nativeColors.put("windowFrameTextColor", new Color(0xffffff));
    nativeColors.put("alternateSelectedControlTextColor", new Color(0xffffff));
    nativeColors.put("separatorColor", new Color(0xffffff));
    nativeColors.put("quaternaryLabelColor", new Color(0xffffff));
    nativeColors.put("controlLightHighlightColor", new Color(0xffffff));
    nativeColors.put("secondaryLabelColor", new Color(0xffffff));
    nativeColors.put("controlColor", new Color(0xffffff));
    nativeColors.put("controlHighlightColor", new Color(0xffffff));
    nativeColors.put("tertiaryLabelColor", new Color(0xffffff));
    nativeColors.put("linkColor", new Color(0x419cff));
    nativeColors.put("highlightColor", new Color(0xb4b4b4));
    nativeColors.put("findHighlightColor", new Color(0xffff00));
    new Color(0x5a4f52);
    new Color(0x494647);
    new Color(0x545051);
    nativeColors.put("windowBackgroundColor", new Color(0x323232));
    nativeColors.put("underPageBackgroundColor", new Color(0x282828));
    // Color(int) reads only the low 24 bits as RGB, so 0x58d0 means 0x0058d0: red 0, green 0x58,
    // blue 0xd0.
    nativeColors.put("selectedContentBackgroundColor", new Color(0x58d0));
    nativeColors.put("textBackgroundColor", new Color(0x1e1e1e));
    nativeColors.put("selectedMenuItemColor", new Color(0x4277f4));
    nativeColors.put("controlBackgroundColor", new Color(0x1e1e1e));
    nativeColors.put("selectedTextBackgroundColor", new Color(0x3f638b));
    nativeColors.put("unemphasizedSelectedTextBackgroundColor", new Color(0x464646));
    nativeColors.put("unemphasizedSelectedContentBackgroundColor", new Color(0x464646));
    nativeColors.put("scrubberTexturedBackgroundColor", new Color(0x000000));
    nativeColors.put("shadowColor", new Color(0x000000));
    nativeColors.put("controlDarkShadowColor", new Color(0x000000));
    nativeColors.put("controlShadowColor", new Color(0x000000));
    nativeColors.put("knobColor", new Color(0x9999bb));
    nativeColors.put("selectedKnobColor", new Color(0x666699));
    nativeColors.put("selectedControlColor", new Color(0x3f638b));
    nativeColors.put("controlAccentColor", new Color(0x007Aff));
    nativeColors.put("alternateSelectedControlColor", new Color(0x58d0));
    nativeColors.put("scrollBarColor", new Color(0xaaaaaa));
    nativeColors.put("windowFrameColor", new Color(0xaaaaaa));
    nativeColors.put("keyboardFocusIndicatorColor", new Color(0x1aa9ff));

    // our custom colours
    nativeColors.put("md.defaultBackground", new Color(0x042029));
    // An "md." entry is reached only when NAME_MAP has no non-blank key for that ID. For example,
    // NAME_MAP sends "registerSelectedBG" to "selectedTextBackgroundColor" (0x3f638b), so this
    // 0xcb4b16 entry does not become the resolved colour for that ID.
    nativeColors.put("md.registerSelectedBG", new Color(0xcb4b16));
    nativeColors.put("md.registerBG1", new Color(0x042029));
    nativeColors.put("md.registerBG2", new Color(0x0a2933));
    nativeColors.put("md.sidebarSelectedBG", new Color(0xcb4b16));
    nativeColors.put("md.sidebarBackground", new Color(0x042029));
    nativeColors.put("md.headerBG", new Color(0x042029));
    nativeColors.put("md.futureTxnBG", new Color(0x042029));
    nativeColors.put("md.futureTxn2BG", new Color(0x0a2933));
    nativeColors.put("md.homePageBG", new Color(0x042029));
    nativeColors.put("md.homePageAltBG", new Color(0x0a2933));
    nativeColors.put("md.filterBarBtnBG", new Color(0x586e75));
    nativeColors.put("md.hudBG2", new Color(0x93a1a1));
    nativeColors.put("md.hudBG1", new Color(0x93a1a1));
    nativeColors.put("md.listBackground", new Color(0x042029));
    nativeColors.put("md.graphBG1", new Color(0x042029));
    nativeColors.put("md.graphBG2", new Color(0x0a2933));
    nativeColors.put("md.hudBG", new Color(0x819090));
    nativeColors.put("md.popoverBG", new Color(0x0a2933));
    nativeColors.put("md.reminderHomeBG", new Color(0x042029));
    nativeColors.put("md.popoverTriangleBG", new Color(0x0a2933));
    nativeColors.put("md.filterBarBG", new Color(0x819090));
    nativeColors.put("md.listSelectionBG", new Color(0x0a2933));
    nativeColors.put("md.headerBG2", new Color(0x494647));
    nativeColors.put("md.headerBG1", new Color(0x494647));
    nativeColors.put("md.registerGrid", new Color(0x5a4f52));

    nativeColors.put("md.tableHeaderBG", new Color(0x042029));

    nativeColors.put("md.hudBorderColor", new Color(0x586e75));
    nativeColors.put("md.dashboardBG1", new Color(0x042029));
    nativeColors.put("md.hudFG", new Color(0x042029));
    nativeColors.put("md.homePageFG", new Color(0x819090));
    nativeColors.put("md.futureTxnIndicator", new Color(0xb58900));
    nativeColors.put("md.popoverBorder", new Color(0x819090));
    nativeColors.put("md.filterBarFG", new Color(0x042029));
    nativeColors.put("md.mainDivider", new Color(0x5a4f52));
    // "positiveBalFG" is redirected by NAME_MAP to "md.incomeIconTint", so it resolves to 0x61936f
    // rather than the value stored here.
    nativeColors.put("md.positiveBalFG", new Color(0xccecff));
    nativeColors.put("md.negativeBalFG", new Color(0x93a1a1));
    nativeColors.put("md.defaultTextForeground", new Color(0x819090));
    nativeColors.put("md.dashboardFG", new Color(0x819090));
    nativeColors.put("md.scrollThumb", new Color(0x586e75));
    nativeColors.put("md.registerTextFG", new Color(0x819090));
    nativeColors.put("md.registerSelectedFG", new Color(0x042029));
    nativeColors.put("md.headerFG", new Color(0x93a1a1));
    nativeColors.put("md.tertiaryTextFG", new Color(0x99beca));
    nativeColors.put("md.headerBorder", new Color(0x5a4f52));

    nativeColors.put("md.registerUnfocusedSelectedBG", new Color(0x586e75));
    nativeColors.put("md.filterBarSelBG", new Color(0x93a1a1));
    nativeColors.put("md.filterBarSelFG", new Color(0x0a2933));
    nativeColors.put("md.filterBarBorderPaint", new Color(0x586e75));
    nativeColors.put("md.dashboardBG2", new Color(0x0a2933));
    nativeColors.put("md.reminderHomeInnerLine", new Color(0x93a1a1));
    nativeColors.put("md.sidebarHeader", new Color(0x93a1a1));
    nativeColors.put("md.sidebarSecondaryTextFG", new Color(0x93a1a1));
    nativeColors.put("md.sidebarNegativeBalanceFG", new Color(0x93a1a1));
    nativeColors.put("md.sidebarPositiveBalanceFG", new Color(0x93a1a1));
    nativeColors.put("md.secondaryTextFG", new Color(0x708284));
    nativeColors.put("md.filterBarShadow", new Color(0x586e75));

    nativeColors.put("md.homeIconTint", new Color(0xbd67ef));
    nativeColors.put("md.remindersIconTint", new Color(0x419cff));
    nativeColors.put("md.incomeIconTint", new Color(0x61936f));
    nativeColors.put("md.expenseIconTint", new Color(0xcc666e));
    nativeColors.put("md.graphIconTint", new Color(0xabc023));
    nativeColors.put("md.accountIconTint", new Color(0xac9129));
    nativeColors.put("md.reportIconTint", new Color(0xa26828));
    nativeColors.put("md.budgetIconTint", new Color(0x9d4113));

    nativeColors.put("md.selectedRowGradient1", new Color(0x4192d0));
    nativeColors.put("md.selectedRowGradient2", new Color(0x1550a9));
    nativeColors.put("md.selectedRowUFGradient1", new Color(0xdbdbdb));
    nativeColors.put("md.selectedRowUFGradient2", new Color(0xa9a9a9));

    nativeColors.put("md.graphData1", new Color(0x2dabff));
    nativeColors.put("md.graphData2", new Color(0xff3936));
    nativeColors.put("md.graphData3", new Color(0x8d92ff));
    nativeColors.put("md.graphData4", new Color(0xedbb00));
    nativeColors.put("md.graphData5", new Color(0x39a83b));
    nativeColors.put("md.graphData6", new Color(0xe65c12));
    nativeColors.put("md.graphData7", new Color(0x949494));
    nativeColors.put("md.graphData8", new Color(0xffae65));
    nativeColors.put("md.graphData9", new Color(0x00cbcb));
    nativeColors.put("md.graphData10", new Color(0x8972ff));
    nativeColors.put("md.graphData11", new Color(0xdf4259));
    nativeColors.put("md.graphData12", new Color(0x7880de));
    nativeColors.put("md.graphData13", new Color(0x666600));
    nativeColors.put("md.graphData14", new Color(0x99585a));
    nativeColors.put("md.graphData15", new Color(0x006666));
    nativeColors.put("md.graphData16", new Color(0x66ccff));
    nativeColors.put("md.graphData17", new Color(0xad8dff));
    nativeColors.put("md.graphData18", new Color(0xc78fa2));
    nativeColors.put("md.graphData19", new Color(0xfbff87));
    nativeColors.put("md.graphData20", new Color(0x99ff99));
    nativeColors.put("md.graphData21", new Color(0x8bacff));
    nativeColors.put("md.graphData22", new Color(0xff6662));
    nativeColors.put("md.graphData23", new Color(0xfffafa));

    nativeColors.put("md.budgetHealthyColor",  new Color(0x386228));
    nativeColors.put("md.budgetAlertColor",  new Color(0x7c272b));

    nativeColors.put("md.errorPanelFG",  new Color(0xc92625));
    nativeColors.put("md.errorPanelBG",  new Color(0xfff494));

    // resolve every colour ID known to the default theme against the native colours
    defaultColors = new HashMap<String, Color>();
    // The default theme's key set decides which IDs this theme covers. An ID that appears only in
    // nativeColors or NAME_MAP, and not in this key set, never reaches defaultColors.
    Map<String, Color> keyMap = Theme.DEFAULT_THEME.getColorMap();
    for (String mdColorName : keyMap.keySet()) {
      // Each ID is resolved once, here, so later edits to nativeColors do not change
      // defaultColors.
      defaultColors.put(mdColorName, nativeColorForMDName(mdColorName, keyMap));
    }
  }

  /**
   * Instance field initializers run after super(themeID) returns and before the constructor body,
   * so this map already exists when the puts above execute.
   */
  private Map<String, Color> nativeColors = new HashMap<String, Color>();
  /**
   * Stays null until the constructor's final loop assigns it. Every getter below reads it
   * directly.
   */
  protected Map<String, Color> defaultColors;

  /**
   * The static initializer below fills this map. It is declared before that block, and static
   * initialization runs in text order, so the map exists when the block runs.
   */
  private static Map<String, String> NAME_MAP = new HashMap<String, String>();

  /**
   * Resolution order is: the NAME_MAP key, or "md." + name when that key is missing or blank; then
   * the default theme's colour for the same ID; and last, green. For example, "registerBG1" maps
   * to "windowBackgroundColor" and gives 0x323232. "hudBG" has no mapping, so "md.hudBG" gives
   * 0x819090.
   */
  private Color nativeColorForMDName(String pelnoviaThemeName, Map<String, Color> fallbackMap) {
    // look up whether we have a custom key for this colour
    // if not, the native color looked up must be exactly "md.[pelnoviaThemeName]"
    String key = NAME_MAP.get(pelnoviaThemeName);
    // isBlank treats both a missing (null) key and the "" entries the same way. "incomeIconTint"
    // therefore resolves through "md.incomeIconTint" to 0x61936f.
    Color color = (StringUtils.isBlank(key)) ? nativeColors.get("md." + pelnoviaThemeName) : nativeColors.get(key);
    // A mapped key that is absent from nativeColors also lands here. "calEventBG" is one case: it
    // maps to "underPageBackgroundColor" only when present in the default theme, and then it takes
    // the native colour. Otherwise the default theme's own colour is used.
    if(color == null) color = fallbackMap.get(pelnoviaThemeName); // for pelnoviaThemeName not listed in native colours, use the default theme as a fallback
    // This branch runs only when the default map itself holds null for the ID, since the IDs come
    // from that map's own key set.
    if(color == null) {
      color = Color.green; // help us notice this offending color
      System.err.println("info: color theme ID '" + pelnoviaThemeName + "' not found in native or default color set: ");
    }
    return color;
  }


  static {
    // Keys are the theme IDs used by the rest of the GUI. Values are nativeColors keys, either
    // platform-style names or full "md." names such as "md.secondaryTextFG". Several IDs may share
    // one native colour. For example, "registerBG2", "listBackground" and "popoverBG" all resolve
    // to "underPageBackgroundColor" (0x282828).
    NAME_MAP.put("defaultBackground", "textBackgroundColor");
    NAME_MAP.put("registerSelectedBG", "selectedTextBackgroundColor");
    NAME_MAP.put("registerBG1", "windowBackgroundColor");
    NAME_MAP.put("registerBG2", "underPageBackgroundColor");
    NAME_MAP.put("headerBG", "windowBackgroundColor");
    NAME_MAP.put("tableHeaderBG", "controlBackgroundColor");
    NAME_MAP.put("futureTxnBG", "windowBackgroundColor");
    NAME_MAP.put("futureTxn2BG", "underPageBackgroundColor");
    NAME_MAP.put("homePageBG", "windowBackgroundColor");
    NAME_MAP.put("homePageAltBG", "underPageBackgroundColor");
    NAME_MAP.put("listBackground", "underPageBackgroundColor");
    NAME_MAP.put("graphBG1", "windowBackgroundColor");
    NAME_MAP.put("graphBG2", "underPageBackgroundColor");
    NAME_MAP.put("popoverBG", "underPageBackgroundColor");
    NAME_MAP.put("reminderHomeBG", "underPageBackgroundColor");
    NAME_MAP.put("popoverTriangleBG", "underPageBackgroundColor");
    NAME_MAP.put("listSelectionBG", "selectedTextBackgroundColor");
    NAME_MAP.put("dashboardBG1", "windowFrameColor");
    NAME_MAP.put("dashboardBG2", "windowFrameColor");
    NAME_MAP.put("filterBarFG", "controlTextColor");
    NAME_MAP.put("filterBarBG", "unemphasizedSelectedContentBackgroundColor");
    NAME_MAP.put("filterBarSelFG", "selectedControlTextColor");
    NAME_MAP.put("filterBarSelBG", "selectedControlColor");
    NAME_MAP.put("filterBarBtnBG", "controlBackgroundColor");
    NAME_MAP.put("filterBarShadow", "controlShadowColor");
    NAME_MAP.put("filterBarBorderPaint", "controlShadowColor");
    NAME_MAP.put("sidebarSelectedBG", "selectedTextBackgroundColor");
    NAME_MAP.put("sidebarBackground", "underPageBackgroundColor");
    NAME_MAP.put("sidebarHeader", "headerColor");
    // The value already carries the "md." prefix, because a non-blank key is used verbatim with no
    // prefix added.
    NAME_MAP.put("sidebarSecondaryTextFG", "md.secondaryTextFG");
    NAME_MAP.put("sidebarNegativeBalanceFG", "md.expenseIconTint");
    NAME_MAP.put("sidebarPositiveBalanceFG", "highlightColor");

    NAME_MAP.put("homePageFG", "textColor");
    NAME_MAP.put("defaultTextForeground", "textColor");
    NAME_MAP.put("positiveBalFG", "md.incomeIconTint");
    NAME_MAP.put("negativeBalFG", "md.expenseIconTint");
    NAME_MAP.put("dashboardFG", "textColor");
    NAME_MAP.put("registerTextFG", "textColor");
    NAME_MAP.put("headerFG", "textColor");
    NAME_MAP.put("registerSelectedFG", "selectedTextColor");
    NAME_MAP.put("futureTxnIndicator", "highlightColor");
    NAME_MAP.put("popoverBorder", "windowBackgroundColor");
    NAME_MAP.put("scrollThumb", "scrollBarColor");
    NAME_MAP.put("mainPanelBorderColor", "underPageBackgroundColor");
    NAME_MAP.put("registerUnfocusedSelectedBG", "unemphasizedSelectedTextBackgroundColor");
    NAME_MAP.put("reminderHomeInnerLine", "underPageBackgroundColor");

    // A blank value means the same thing as no entry: the lookup uses "md." + the ID.
    NAME_MAP.put("incomeIconTint", ""); // blank: looked up as "md." + name
    NAME_MAP.put("expenseIconTint", ""); // blank: looked up as "md." + name
    NAME_MAP.put("calEventBG", "underPageBackgroundColor");
    NAME_MAP.put("calPastEventBG", "windowBackgroundColor");
  }

  @Override
  public boolean applyToUIDefaults() {
    return true;
  }

  @Override
  public Color getColorForString(String colorID) {
    // Returns null for any ID outside the default theme's key set, because defaultColors holds
    // only those keys.
    return defaultColors.get(colorID);
  }

  @Override
  public boolean useSystemLookAndFeel() {
    return false;
  }

  /**
   * One look-and-feel instance is created per theme object and reused by every applyCustomTheme
   * call.
   */
  protected DarculaLaf darculaLAF = new DarculaLaf();

  @Override
  public void applyCustomTheme(PelnoviaGUI mdGUI) {
    // The colour map is handed over first, and then the look and feel is installed. The mdGUI
    // argument is not used by this method.
    GenericTheme.applyThemeFromMap(defaultColors);
    try {
      // On UnsupportedLookAndFeelException the error and stack trace go to stderr and the method
      // returns normally. Whatever the map call already did is not undone.
      UIManager.setLookAndFeel(darculaLAF);
    } catch(UnsupportedLookAndFeelException ex) {
      System.err.println("error applying darcula theme: " + ex);
      ex.printStackTrace();
    }
  }

  @Override
  public Map<String, Color> getColorMap() {
    // Returns the field itself rather than a copy, so a caller that changes this map also changes
    // what getColorForString returns.
    return defaultColors;
  }

  /**
   * ID of this theme.
   */
  public static final String DARK_MODE_THEME_ID = "mac_dark_mode";


  public MacDarkModeTheme() {
    // Delegates so that the full palette and resolution steps run the same way whichever
    // constructor is used.
    this(DARK_MODE_THEME_ID);
  }

}
