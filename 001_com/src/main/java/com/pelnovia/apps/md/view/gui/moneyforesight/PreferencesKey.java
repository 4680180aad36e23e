/*
 * Holds preference key strings as constants. The private constructor prevents instances, so the
 * keys are used only statically.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

public class PreferencesKey
{
    /**
     * Each display option comes as a pair: a general key and a variant ending in ".homePage",
     * which lets the home-page view keep its own setting.
     */
    public static final String PREFS_KEY_INCLUDE_OVERDUE_REMINDERS = "moneyforesight.includeOverdueReminders";
    public static final String PREFS_KEY_INCLUDE_OVERDUE_REMINDERS_HOME_PAGE = "moneyforesight.includeOverdueReminders.homePage";

    public static final String PREFS_KEY_MARK_ZERO_BALANCE = "moneyforesight.markZeroBalance";
    public static final String PREFS_KEY_MARK_ZERO_BALANCE_HOME_PAGE = "moneyforesight.markZeroBalance.homePage";

    public static final String PREFS_KEY_SHOW_ACCOUNT_MARKERS = "moneyforesight.showAccountMarkers";
    public static final String PREFS_KEY_SHOW_ACCOUNT_MARKERS_HOME_PAGE = "moneyforesight.showAccountMarkers.homePage";

    public static final String PREFS_KEY_SHOW_TOTAL = "moneyforesight.showTotal";
    public static final String PREFS_KEY_SHOW_TOTAL_HOME_PAGE = "moneyforesight.showTotal.homePage";

    /**
     * The saved-forecast count key begins with the same "forecaster.favourites." text as the
     * prefix below.
     */
    public static final String PREFS_KEY_FORECASTER_SAVED_FORECASTS_COUNT = "forecaster.favourites.count";
    public static final String PREFS_KEY_FORECASTER_FAVOURITE_INFO_PREFIX = "forecaster.favourites.";

    private PreferencesKey()
    {
        // Do nothing
    }
}
