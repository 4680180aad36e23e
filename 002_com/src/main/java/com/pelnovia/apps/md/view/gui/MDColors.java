package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A place to cache the color of the important parts of the UI.
 */
public class MDColors {

    // set of normal text colors
    private Color
            normalTextFG            = new Color(0x4a4a4a),
            normalSidebarSecondaryFG= new Color(0x989898),
            normalSecondaryTextFG   = new Color(0x888b90),
            normalTertiaryTextFG    = new Color(0xc7c7cc),
            normalRegisterTextFG    = normalTextFG;

    /**
     * Default future transaction backgrounds kept apart so loadDefaultTheme can restore them after
     * the high contrast theme replaces them.
     */
    private Color
            normalFutureTxnBG       = new Color(0xffffee),
            normalFutureTxn2BG      = new Color(0xffffF4);

    public Color mainPanelBorderColor;

    // Colors used by the app are public,
    // so that the application can update values here,
    // and anyone referencing the color variables can be
    // updated automatically
    public Color
            // default background
            defaultBackground,
            // all text used
            defaultTextForeground,
            // text used for dashboard
            dashboardFG,
            sidebarSecondaryTextFG,
            // grey text used in prefs and reports
            secondaryTextFG, tertiaryTextFG,
            // register variants
            register1, register2,
            // register selection colors
            registerSelectedBG, registerUnfocusedSelectedBG, registerSelectedFG,
            // default foreground for text in register
            registerTextFG,
            // register list background and selection color of the days and group labels
            listBackground, listSelectionBG,
            // register list horizontal rule
            registerHorizontalRule,
            // background for future transactions
            futureTxnBG, futureTxn2BG,
            // future transaction indicator - small circle (i) next to txn description
            futureTxnIndicator,
            // main header background
            headerBG,
            // summary panel on home page
            reminderHomeBorderFill, reminderHomeBorderLine, reminderHomeInnerLine,
            // reg HUD colors - the big floating balances when on a custom reg
            hudBGColor, hudBorderColor, hudFGColor,
            // older UI code -- filter bar sections
            filterBarBG, filterBarBtnBG, filterBarBtnSelBG, filterBarFG, filterBarSelFG;

    // carefully crafted paints used to attempt antialiesed rendering
    public Paint filterBarBorderPaint, filterBarBorderSelectedPaint, roundedBarBtnPaint, roundedBarBtnSelectedPaint, filterBarShadowPaint;

    public GradientPaint headerBGGradient, dashboardBGGradient;

    public Color
            // used by older custom ui code - property pane
            scrollThumb,
            // header text color (legacy ui)
            headerFG,
            // header section at top of budget/report (legacy ui)
            headerBorder,
            // main divider in mainpanel at top, and around home page top sections
            mainDivider,
            // positive and negative balances and graph icon/hilite colors
            positiveBalFG, negativeBalFG, incomeIconTint, expenseIconTint,
            // backgrounds that should not adapt
            homePageBG, homePageFG,
            // secondary background for dashboard and other items
            homePageAltBG,
            // background on calendar for future and past events
            calEventBG, calPastEventBG,
            // used by inner reg hud - balance details
            regHUDBG1, regHUDBG2,
            // over under gradient shown in registers
            selectedRowGradient1, selectedRowGradient2, selectedRowUFGradient1, selectedRowUFGradient2;


    public Paint tableHeaderBG, popoverBG, popoverTriangleBG, popoverBorder;

    public Color
            // left side
            sidebarBackground,
            // colors used in budget views, all over report
            budgetHealthyColor, budgetAcceptableColor, budgetAlertColor,
            // window frame error text (on the red bar)
            errorMessageForeground,
            // reports and report charts
            reportRowBG, reportAlternateRowBG, reportBlueFG, reportRedFG;

    /**
     * Fully transparent, with alpha 0.
     */
    public static final Color TRANSPARENT = new Color(0,0,0,0);

    private MDColors() {
        loadDefaultTheme();
    }

    /**
     * The singleton entry point to the colors.
     *
     * @return MDColors instance
     */
    public static MDColors getSingleton() {
        // Lazy creation with no synchronisation; it is meant to be called from one thread, such as
        // the Swing event thread.
        return singleton != null ? singleton : (singleton = new MDColors());
    }
    private static MDColors singleton = null;

    public static final void main(String[] argv) {
        System.err.println(0xfcb040);
    }

    public void decorateFrame(JFrame frm) {
        frm.setBackground(Color.white);
    }

    public void decorateTopLevelPanel(JPanel pan) {
        pan.setBackground(Color.white);
    }

    /**
     * Every public field is reset to the defaults first, so a theme only has to set the colours it
     * changes and switching back to the default leaves nothing from the previous theme behind.
     */
    public void preferencesUpdated(UserPreferences prefs) {
        // before we start, set back to default.  This will ensure if user sets back to default everything gets reset properly
        loadDefaultTheme();
        // read the current theme from preferences, switch if necessary
        int currentInt = prefs.getIntSetting("gui.current_theme", Theme.THEME_OPTIONS.DEFAULT.value);
        // Values other than high contrast and custom keep the default theme.
        if(currentInt == Theme.THEME_OPTIONS.HIGH_CONTRAST.value) {
            loadHighContrastTheme();
        } else if(currentInt == Theme.THEME_OPTIONS.CUSTOM.value) {
            loadCustomTheme();
        }

    }

    private void loadCustomTheme() {
        // Read from "custom_theme.json" in the application root directory each time preferences
        // are updated.
        Theme theme = new Theme(new File(Common.getRootDirectory(), "custom_theme.json"));
        Map<String, String> colors = theme.getColors();
        // Fields are written on the singleton, not necessarily on this instance.
        MDColors mdColors = MDColors.getSingleton();
        Class mdColorsClass = mdColors.getClass();
        if (colors != null) {
            // Each key must match the name of a field declared in this class; values are hex
            // without "#", so "ff0000" becomes #ff0000.
            for (String name:colors.keySet()) {
                String hexValue = colors.get(name);
                try {
                    // A malformed hex value throws NumberFormatException, which is reported by the
                    // generic handler and the entry is skipped.
                    Color color = Color.decode("#"+hexValue);
                    // getDeclaredField also finds the private normal* fields, but set fails on
                    // them because they are private, and that is reported by the generic handler.
                    Field field = mdColorsClass.getDeclaredField(name);
                    // Only Color values are assigned, so naming a GradientPaint field fails with a
                    // type error that is logged and skipped.
                    field.set(mdColors, color);
                } catch (NoSuchFieldException e) {
                    System.err.println("Theme NoSuchField: "+name);
                } catch (Exception e) {
                    System.err.println("Error loading theme on field name: "+name);
                    e.printStackTrace();
                }
            }

        }
    }

    private void loadHighContrastTheme() {
        // Only text colours and future transaction backgrounds change; all other fields keep the
        // default values loaded just before this.
        defaultTextForeground   = new Color(0x000000);
        sidebarSecondaryTextFG  = new Color(0x000000);
        secondaryTextFG         = new Color(0x000000);
        tertiaryTextFG          = new Color(0x777777);
        registerTextFG          = new Color(0x000000);

        futureTxnBG             = new Color(0xffff99);
        futureTxn2BG            = new Color(0xffffbe);
    }

    /**
     * Must assign every public colour, because preferencesUpdated relies on it to undo any earlier
     * theme.
     */
    private void loadDefaultTheme() {
        defaultBackground               = Color.white;

        defaultTextForeground           = normalTextFG;
        secondaryTextFG                 = normalSecondaryTextFG;
        tertiaryTextFG                  = normalTertiaryTextFG;
        sidebarSecondaryTextFG          = normalSidebarSecondaryFG;

        register1                       = Color.WHITE;
        register2                       = new Color(0xf1fafe);

        registerSelectedBG              = new Color(0x54a2f9);
        registerUnfocusedSelectedBG     = new Color(0xA0A0A0);
        registerSelectedFG              = Color.white;

        registerTextFG                  = normalRegisterTextFG;

        listBackground                  = new Color(0xf4f4f5);
        listSelectionBG                 = new Color(0xe5e5e5);
        registerHorizontalRule          = new Color(0xe5e5e5);

        futureTxnBG                     = normalFutureTxnBG;
        futureTxn2BG                    = normalFutureTxn2BG;

        futureTxnIndicator              = new Color(0xffbb00);


        headerBG = new Color(0xffffff);

        reminderHomeBorderFill          = new Color(0xeef9ff);
        reminderHomeBorderLine          = new Color(0xBDE0F3);
        reminderHomeInnerLine           = new Color(0xd1ebfa);

        hudBGColor                      = new Color(0x3D3D3D);
        hudBorderColor                  = new Color(0xececec);
        hudFGColor                      = Color.WHITE;

        filterBarBG                     = new Color(0xd3ecf8);
        filterBarBtnBG                  = new Color(0xf4f8fa);
        filterBarBtnSelBG               = new Color(0x6CB1D1);
        filterBarFG                     = new Color(0x247398);
        filterBarSelFG                  = Color.WHITE;

        filterBarBorderPaint            = new Color(0xa8a8a8);
        filterBarBorderSelectedPaint    = new GradientPaint(0,0,new Color(0x767676),
                                                       0, 15, new Color(0x9e9e9e));

        roundedBarBtnPaint              = new GradientPaint(0,0,new Color(0xf5f5f5),
                                                       0, 15, new Color(0xDEDDDD));

        roundedBarBtnSelectedPaint      = new GradientPaint(0,0,new Color(0xA7A7A7),
                                                            0, 15, new Color(0xd2d2d2));

        // Transparent at y=2 fading to the shadow colour at y=5; outside that band the paint stays
        // at the end colours.
        filterBarShadowPaint            = new GradientPaint(0,2, new Color(0,0,0,0),
                                                            0,5, new Color(0xC3DAE6));

        headerBGGradient                = new GradientPaint(0, 0, new Color(0xffffff),
                                                            0, 65, new Color(0xf0f0F0));

        // The gradient runs from white at the top to light grey at y=65.
        dashboardBGGradient             = new GradientPaint(0, 0, Color.white,
                                                            0, 65, new Color(0xeBeBed));

        scrollThumb                     = new Color(0xc7c7cc);
        headerFG                        = new Color(0x494949);
        headerBorder                    = new Color(0xc7c7cc);
        mainDivider                     = new Color(0xefeff3);
        // The three-digit hex gives the RGB value 0x000ad3, not a shorthand colour like CSS #ad3.
        positiveBalFG                   = new Color(0xad3);
        negativeBalFG                   = new Color(0xb30000);
        incomeIconTint                  = new Color(0x0b8c13);
        expenseIconTint                 = new Color(0xb30000);

        homePageBG                      = Color.white;
        // Copies the text colour as it is at this point; a custom theme that later changes
        // defaultTextForeground does not change these two fields.
        homePageFG                      = defaultTextForeground;
        dashboardFG                     = defaultTextForeground;
        homePageAltBG                   = new Color(0xf5f5f5);
        // The single-argument Color constructor ignores the top byte, so this is opaque 0xFFFF99
        // and the next line is opaque 0xCCFFFF.
        calEventBG                      = new Color(0xFFFFFF99);
        calPastEventBG                  = new Color(0xFFCCFFFF);

        regHUDBG1                       = new Color(0x565656);
        regHUDBG2                       = new Color(0x4e4e4e);

        selectedRowGradient1            = new Color(0x4192d0);
        selectedRowGradient2            = new Color(0x1550a9);
        selectedRowUFGradient1          = new Color(0xdbdbdb);
        selectedRowUFGradient2          = new Color(0xA9A9A9);

        tableHeaderBG                   = Color.WHITE;

        popoverBG                       = new Color(0xf9f9f9);
        popoverTriangleBG               = popoverBG;
        popoverBorder                   = new Color(0x979797);

        // subtle gray border on main panel
        mainPanelBorderColor            = new Color(0xB2B2B2);

        sidebarBackground               = Color.white;
        budgetHealthyColor              = Color.GREEN.darker();
        budgetAcceptableColor           = Color.YELLOW.darker();
        budgetAlertColor                = Color.RED.darker();

        errorMessageForeground          = new Color(0xBB0000);
        reportRowBG                     = Color.white;
        reportAlternateRowBG            = new Color(0xf1fafe);
        // Equal to RGB 0x0050a4.
        reportBlueFG                    = new Color(0x50a4);
        reportRedFG                     = new Color(0xe23e30);
    }

}
