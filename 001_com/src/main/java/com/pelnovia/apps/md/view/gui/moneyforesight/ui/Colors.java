package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.Color;

/**
 * Colours used by the Foresight windows and charts.
 */
public final class Colors {

    /**
     * Full-strength colours, as opposed to the light cell backgrounds below.
     */
    public static final Color DARK_GREEN = new Color(0x00, 0x80, 0x00);
    public static final Color DARK_RED = new Color(0xB0, 0x00, 0x00);

    /** Cell backgrounds for amounts that are income (light green) or expense (light red). */
    public static final Color GREEN_FOR_INCOME = new Color(0xCC, 0xF2, 0xCC);
    public static final Color RED_FOR_EXPENSE = new Color(0xF8, 0xCC, 0xCC);

    /** Line colour of the total of all accounts in a forecast chart. */
    public static final Color CHART_TOTAL_PLOT_LINE = Color.BLACK;

    /** The colours handed out to accounts that have none of their own. */
    public static final Color[] DEFAULT_CHART_COLORS = {
        new Color(0x3A63E4), new Color(0xFFDD1E), new Color(0x8120E0), new Color(0xFF8416),
        new Color(0x14A109), new Color(0xC60808), new Color(0x252525), new Color(0x009999),
        new Color(0x000099), new Color(0x660066),
    };

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Colors() {}
}
