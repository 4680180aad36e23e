/*
 * Keeps every GUI colour as a public, mutable field, filled with a light default palette by
 * loadDefaultColors whenever an instance is built. getSingleton lazily makes one shared instance,
 * while getDefaultColorMap and getPrintableColors each build a fresh instance that carries only
 * those defaults. After a caller changes fields, colorsWereUpdated has to run to recompute the
 * dark-theme flag, the static overlay colour, the derived fields, the gradient paints and the
 * static graph palette in ColorEnumerator. Until it runs, filterBarShadowPaint, headerBGGradient
 * and graphBGGradient stay null, and isDarkTheme stays false.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * <P>
 * This class represents all GUI colors throughout the application. It is defined as a Singleton.
 * </P>
 *
 */
public class MDColors {

  public Color defaultBackground;
  public Color defaultTextForeground;
  public Color secondaryTextFG;
  public Color tertiaryTextFG;

  public Color registerBG1;
  public Color registerBG2;
  public Color registerSelectedBG;
  public Color registerUnfocusedSelectedBG;
  public Color registerSelectedFG;
  public Color registerUnconfirmedIconFG;
  public Color registerTextFG;
  /**
   * Overwritten with sidebarBackground by colorsWereUpdated, so its own default only lasts until
   * then.
   */
  public Color listBackground;
  public Color listSelectionBG;
  public Color registerGrid;

  public Color futureTxnBG;
  public Color futureTxn2BG;
  public Color futureTxnIndicator;

  public Color headerBG;
  public Color reminderHomeInnerLine;
  public Color hudBG;
  public Color hudBorderColor;
  public Color hudFG;

  public Color filterBarBG;
  public Color filterBarBtnBG;
  public Color filterBarSelBG;
  public Color filterBarFG;
  public Color filterBarSelFG;
  /**
   * Declared as Paint but given a plain Color by default, so getDefaultColorMap leaves it out of
   * its map.
   */
  public Paint filterBarBorderPaint;
  public Color filterBarShadow;
  /**
   * Only set by colorsWereUpdated, from filterBarShadow; null before that.
   */
  public Paint filterBarShadowPaint;

  public Color headerBG1;
  public Color headerBG2;
  public Color graphBG1;
  public Color graphBG2;

  public Color scrollThumb;
  public Color headerFG;
  public Color headerBorder;
  public Color mainDivider;

  public Color positiveBalFG;
  public Color negativeBalFG;
  /**
   * These two start as the same object as sidebarSecondaryTextFG; Color is immutable, so
   * reassigning one field later leaves the others unchanged.
   */
  public Color sidebarNegativeBalanceFG;
  public Color sidebarPositiveBalanceFG;
  public Color incomeIconTint;
  public Color expenseIconTint;

  /**
   * homePageBG and homePageFG are replaced by defaultBackground and defaultTextForeground in
   * colorsWereUpdated, so direct changes to them do not survive that call.
   */
  public Color homePageBG;
  public Color homePageFG;
  public Color dashboardFG;
  public Color homePageAltBG;
  public Color homepageSectionBG;
  public Color calEventBG;
  public Color calPastEventBG;

  public Color hudBG1;
  public Color hudBG2;

  public Color selectedRowGradient1;
  public Color selectedRowGradient2;
  public Color selectedRowUFGradient1;
  public Color selectedRowUFGradient2;
  public Color tableHeaderBG;
  public Color popoverBG;
  public Color popoverTriangleBG;
  public Color popoverBorder;
  public Color mainPanelBorderColor;

  public Color budgetHealthyColor; // good
  public Color budgetAcceptableColor; // so-so
  public Color budgetAlertColor; // over-budget
  public Color budgetGraphWarning;

  public Color errorMessageForeground;
  public Color errorPanelBG;
  public Color errorPanelFG;

  public Color reportBlueFG;
  public Color reportRedFG;

  public Color sidebarBackground;
  public Color sidebarSelectedFG;
  public Color sidebarSecondaryTextFG;
  public Color sidebarSelectedBG;
  public Color sidebarUFSelectedBG;
  public Color sidebarHeader;


  public Color homeIconTint;
  public Color graphIconTint;
  public Color accountIconTint;
  public Color remindersIconTint;
  public Color reportIconTint;
  public Color budgetIconTint;

  /**
   * graphData1 to graphData23 are copied in this order into ColorEnumerator.colors by
   * colorsWereUpdated; editing a field has no effect on graphs until that call.
   */
  public Color graphData1;
  public Color graphData2;
  public Color graphData3;
  public Color graphData4;
  public Color graphData5;
  public Color graphData6;
  public Color graphData7;
  public Color graphData8;
  public Color graphData9;
  public Color graphData10;
  public Color graphData11;
  public Color graphData12;
  public Color graphData13;
  public Color graphData14;
  public Color graphData15;
  public Color graphData16;
  public Color graphData17;
  public Color graphData18;
  public Color graphData19;
  public Color graphData20;
  public Color graphData21;
  public Color graphData22;
  public Color graphData23;

  /**
   * Built only in colorsWereUpdated from headerBG1/headerBG2 and graphBG1/graphBG2.
   */
  public GradientPaint headerBGGradient;
  public GradientPaint graphBGGradient;

  public static final Color TRANSPARENT = new Color(0f,0f,0f,0f);
  /**
   * Static and mutable: colorsWereUpdated swaps it to 20% black for dark themes or 30% white
   * otherwise, for every user of the class.
   */
  public static Color dimmedRegisterOverlay = new Color(0f,0f,0f,0.2f);

  /**
   * Created on the first getSingleton call and guarded by singletonLock during creation.
   */
  private static MDColors singleton = null;
  private static Object singletonLock = new Object();

  /** Package-private constructor; use getSingleton() */
  MDColors() {
    // Every field that loadDefaultColors names gets its default; derived paints are not built
    // here.
    loadDefaultColors();
  }

  /**
   * Uses reflection over the public fields of a fresh instance and keeps those whose declared type
   * is Color, keyed by field name. Paint and GradientPaint fields are skipped, while the public
   * static TRANSPARENT and dimmedRegisterOverlay are included, the latter with its current static
   * value. The values are defaults, not the singleton's current colours.
   */
  public static Map<String, Color> getDefaultColorMap() {
    MDColors tmpColors = new MDColors();
    HashMap<String, Color> colorMap = new HashMap<String, Color>();
    for (Field field : tmpColors.getClass().getFields()) {
      if (Color.class.isAssignableFrom(field.getType())) {
        try {
          colorMap.put(field.getName(), (Color) field.get(tmpColors));
        } catch (IllegalAccessException e) {
          // A field that cannot be read is only logged and is left out of the map.
          e.printStackTrace();
        }
      }
    }
    return colorMap;
  }

  /** Get the singleton instance */
  public static MDColors getSingleton() {
    // Fast path without locking once the instance exists.
    if (singleton!=null) { return singleton; }
    synchronized (singletonLock) {
      // Checked again under the lock so that two threads passing the first check together do not
      // build two instances.
      if (singleton!=null) { return singleton; }
      singleton = new MDColors();
      return singleton;
    }
  }

  /**
   * Prints an integer literal in decimal to standard error and touches no colours.
   */
  public static final void main(String[] argv) {
    System.err.println(0xfcb040);
  }

  /**
   * Can also be called to reset the palette; colorsWereUpdated must follow, because no derived
   * field or paint is refreshed here.
   */
  public void loadDefaultColors() {
    defaultBackground = new Color(0xffffff);
    defaultTextForeground = new Color(0x4a4a4a); // very dark gray
    secondaryTextFG = new Color(0x888b90);
    tertiaryTextFG = new Color(0xc7c7cc);

    registerBG1 = new Color(0xFFFFFF);
    registerBG2 = new Color(0xf1fafe);
    registerSelectedBG = new Color(0x54a2f9);
    registerUnfocusedSelectedBG = new Color(0xa0a0a0);
    registerSelectedFG = new Color(0xffffff);
    registerUnconfirmedIconFG = new Color(0x54a2f9);
    registerTextFG = new Color(0x4a4a4a);
    listBackground = new Color(0xf4f4f5);
    listSelectionBG = new Color(0x54a2f9);
    registerGrid = new Color(0xe5e5e5);

    futureTxnBG = new Color(0xFFffee);
    futureTxn2BG = new Color(0xFFffF4);
    futureTxnIndicator = new Color(0xffbb00);

    headerBG = new Color(0xFFFFFF);
    reminderHomeInnerLine = new Color(0xd1ebfa);
    hudBG = new Color(0x3d3d3d);
    hudBorderColor = new Color(0xECECEC);
    hudFG = new Color(0xFFFFFF);

    filterBarBG = new Color(0xd3ecf8);
    filterBarBtnBG = new Color(0xf4f8fa);
    filterBarSelBG = new Color(0x6cb1d1);
    filterBarFG = new Color(0x247398);
    filterBarSelFG = new Color(0xFFFFFF);
    filterBarBorderPaint = new Color(0xa8a8a8);
    filterBarShadow = new Color(0xc3dae6);

    headerBG1 = new Color(0xFFFFFF);
    headerBG2 = new Color(0xf0f0f0);
    graphBG1 = new Color(0xFFFFFF);
    graphBG2 = new Color(0xebebed);

    scrollThumb = new Color(0xc7c7cc);

    headerFG = new Color(0x494949);
    headerBorder = new Color(0xc7c7cc);
    mainDivider = new Color(0xefeff3);

    positiveBalFG = new Color(0x000ad3);
    negativeBalFG = new Color(0xb30000);
    incomeIconTint = new Color(0x0b8c13);
    expenseIconTint = new Color(0xb30000);

    homePageBG =  new Color(0xFFFFFF);
    homePageFG = new Color(0x4a4a4a);
    dashboardFG = new Color(0x4a4a4a);
    homePageAltBG = new Color(0xf5f5f5);
    homepageSectionBG = new Color(0xFFFFFF);
    calEventBG = new Color(0xffff99);
    calPastEventBG = new Color(0xccffff);

    hudBG1 = new Color(0x565656);
    hudBG2 = new Color(0x4e4e4e);

    selectedRowGradient1= new Color(0x4192d0);
    selectedRowGradient2= new Color(0x1550a9);
    selectedRowUFGradient1 = new Color(0xdbdbdb);
    selectedRowUFGradient2 = new Color(0xa9a9a9);
    tableHeaderBG = new Color(0xFFFFFF);

    popoverBG = new Color(0xf9f9f9);
    popoverTriangleBG = new Color(0xf9f9f9); // color to make the little 3D triangle look right
    popoverBorder = new Color(0x979797);
    mainPanelBorderColor = new Color(0xb2b2b2);

    budgetHealthyColor = new Color(0x00b200); // good
    budgetAcceptableColor = new Color(0xb2b200); // so-so
    budgetAlertColor = new Color(0xb20000); // over-budget
    budgetGraphWarning = new Color(0xFF8E00);

    errorMessageForeground = new Color(0xbb0000); // error
    reportBlueFG = new Color(0x0050a4); // report
    reportRedFG = new Color(0xE23E30); // report

    sidebarBackground = new Color(0xFFffFF);
    sidebarSecondaryTextFG = new Color(0x989898);
    sidebarSelectedBG = new Color(0xf6a523);
    sidebarUFSelectedBG = new Color(0x808080);
    sidebarHeader = new Color(0x494949);
    // Aliases of other fields' current objects, taken at load time, not live links.
    sidebarPositiveBalanceFG = sidebarSecondaryTextFG;
    sidebarNegativeBalanceFG = sidebarSecondaryTextFG;
    sidebarSelectedFG = registerSelectedFG;

    errorPanelBG = new Color(0xc92625);
    errorPanelFG = new Color(0xfff494);

    homeIconTint = new Color(0xBd67ef);
    graphIconTint = new Color(0x0b8c13);
    accountIconTint = new Color(0xf9671e);
    remindersIconTint = new Color(0x0076ff);
    reportIconTint = new Color(0xf4a536);
    budgetIconTint = new Color(0xf9671e);

    graphData1  = new Color(0x268BD2);
    graphData2  = new Color(0xDC322F);
    graphData3  = new Color(0x6C71C4);
    graphData4  = new Color(0xB58900);
    graphData5  = new Color(0x859900);
    graphData6  = new Color(0xCB4B16);
    graphData7  = new Color(0x252525);
    graphData8  = new Color(0xFFCC66);
    graphData9  = new Color(0x009999);
    graphData10 = new Color(0x000099);
    graphData11 = new Color(0x660066);
    graphData12 = new Color(0x990000);
    graphData13 = new Color(0x666600);
    graphData14 = new Color(0x006600);
    graphData15 = new Color(0x006666);
    graphData16 = new Color(0x66CCFF);
    graphData17 = new Color(0x9999FF);
    graphData18 = new Color(0x0000CC);
    graphData19 = new Color(0xCC66FF);
    graphData20 = new Color(0xFF6666);
    graphData21 = new Color(0xFF9966);
    graphData22 = new Color(0xFFFF99);
    graphData23 = new Color(0x99FF99);
  }

  /**
   * Only the background is set; later palette changes are not pushed to the frame.
   */
  public void decorateFrame(JFrame frame) {
    frame.setBackground(defaultBackground);
  }

  public void decorateTopLevelPanel(JPanel panel) {
    panel.setBackground(defaultBackground);
  }

  /**
   * Set only by colorsWereUpdated.
   */
  private boolean isDarkTheme = false;
  public boolean isDarkTheme() { return isDarkTheme; }

  public void colorsWereUpdated() {
    // figure out if it's a dark theme and provide a way for other code to ask
    float[] rgbValues = registerBG1.getRGBColorComponents(null);
    float totalVals = 0;
    for(float compVal : rgbValues) {
      totalVals += compVal;
    }
    float avgVal = (totalVals/rgbValues.length);
    isDarkTheme = (avgVal)<0.5;

    // what to provide for the opaque overlay?
    dimmedRegisterOverlay = isDarkTheme ? new Color(0f,0f,0f,0.2f) : new Color(1,1,1,0.3f);

    // These fields are re-derived on every call, so themes must change the source fields instead.
    homePageBG =  defaultBackground;
    homePageFG = defaultTextForeground;
    listBackground = sidebarBackground;

    // The shadow fades from fully transparent at y=2 to filterBarShadow at y=5. The header
    // gradient runs from headerBG1 at y=0 to headerBG2 at y=65, and the graph gradient runs the
    // other way, from graphBG2 at the top to graphBG1 at y=90; these paints are acyclic, so they
    // hold their end colours past those points.
    filterBarShadowPaint = new GradientPaint(0, 2, new Color(0, 0, 0, 0),
        0, 5, filterBarShadow);    headerBGGradient = new GradientPaint(0, 0, headerBG1, 0, 65, headerBG2);
    graphBGGradient = new GradientPaint(0, 0, graphBG2, 0, 90, graphBG1);

    // List order sets the order in which ColorEnumerator hands out colours, so reordering the adds
    // changes every graph's series colours.
    List<Color> colorList = new ArrayList<Color>();
    colorList.add(graphData1);
    colorList.add(graphData2);
    colorList.add(graphData3);
    colorList.add(graphData4);
    colorList.add(graphData5);
    colorList.add(graphData6);
    colorList.add(graphData7);
    colorList.add(graphData8);
    colorList.add(graphData9);
    colorList.add(graphData10);
    colorList.add(graphData11);
    colorList.add(graphData12);
    colorList.add(graphData13);
    colorList.add(graphData14);
    colorList.add(graphData15);
    colorList.add(graphData16);
    colorList.add(graphData17);
    colorList.add(graphData18);
    colorList.add(graphData19);
    colorList.add(graphData20);
    colorList.add(graphData21);
    colorList.add(graphData22);
    colorList.add(graphData23);

    Color[] colorArray = colorList.toArray(new Color[0]);
    // Replaces a static array shared by all graph code; it is not merged with earlier values.
    ColorEnumerator.colors = colorArray;
  }

  /**
   * Returns a fresh default palette that ignores any theme applied to the singleton;
   * colorsWereUpdated has not run on it, so its gradient paints are null.
   */
  public static MDColors getPrintableColors() {
    return new MDColors();
  }
}
