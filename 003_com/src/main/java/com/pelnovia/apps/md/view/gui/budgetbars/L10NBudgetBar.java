/*
 * Holds the resource keys that the budget bar code passes to a string provider to fetch localized
 * text. Each constant is only a key, so the displayed wording lives in the resource bundle and not
 * here.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

/**
 * BudgetBar Extension
 * Localized strings
 */
public class L10NBudgetBar {

    /**
     * Key for the window or panel title text.
     */
    public static final String TITLE = "title.text";

    // Budget bar strings:
    public static final String CATS_HELP = "catsHelp";
    public static final String NO_BUDGET = "noBudget";
    public static final String NO_CATEGORY = "noCategory";
    public static final String OUT_OF_DATE = "outOfDate";
    public static final String UNKNOWN = "unknown";
    public static final String NO_END_DATE = "noEndDate";
    public static final String OUT_OF_DATE_ALL = "allOutOfDate";
    /**
     * The two keys ending in .format name patterns used to build tooltips, not plain labels.
     */
    public static final String BUDGET_AMOUNT_TIP_FMT = "budgetAmountTip.format";
    public static final String BUDGET_OOD_TIP_FMT = "outOfDateTip.format";


    /** Standard UI messages */
    public static final String OK = "ok";
    /**
     * OK and CANCEL label the dialog buttons; SettingsDialog uses CANCEL as the name of its cancel
     * action.
     */
    public static final String CANCEL = "cancel";

    /** General UI labels */
    public static final String NONE = "none";
    public static final String BUDGET_LABEL = "budget";
    public static final String CATEGORY_LABEL = "category";
    public static final String AMOUNT_LABEL = "amount";

    // Intervals

    public static final String BR_NOREPEAT = "bdgti_norepeat";
    /**
     * Interval keys share the bdgti_ prefix, one per budget repeat period from no repeat up to
     * annual.
     */
    public static final String BR_DAILY = "bdgti_daily";
    public static final String BR_WEEKLY = "bdgti_weekly";
    public static final String BR_BIWEEKLY = "bdgti_biweekly";
    public static final String BR_TRIWEEKLY = "bdgti_triweekly";
    public static final String BR_SEMIMONTHLY = "bdgti_semimonthly";
    public static final String BR_MONTHLY = "bdgti_monthly";
    public static final String BR_BIMONTHLY = "bdgti_bimonthly";
    public static final String BR_TRIMONTHLY = "bdgti_trimonthly";
    public static final String BR_SEMIANNUALLY = "bdgti_semiannually";
    public static final String BR_ANNUALLY = "bdgti_annually";

    /**
     * These _NP keys add once_ to the interval names. There are none for no-repeat or daily, so
     * code that picks one by interval needs a fallback for those two.
     */
    public static final String BR_WEEKLY_NP = "bdgti_once_weekly";
    public static final String BR_BIWEEKLY_NP = "bdgti_once_biweekly";
    public static final String BR_TRIWEEKLY_NP = "bdgti_once_triweekly";
    public static final String BR_SEMIMONTHLY_NP = "bdgti_once_semimonthly";
    public static final String BR_MONTHLY_NP = "bdgti_once_monthly";
    public static final String BR_BIMONTHLY_NP = "bdgti_once_bimonthly";
    public static final String BR_TRIMONTHLY_NP = "bdgti_once_trimonthly";
    public static final String BR_SEMIANNUALLY_NP = "bdgti_once_semiannually";
    public static final String BR_ANNUALLY_NP = "bdgti_once_annually";

    /**
     * Column headers for the source and destination account of an entry.
     */
    public static final String FROM_HEADER = "from_acct";
    public static final String TO_HEADER = "to_acct";

    /**
     * Keys for the budget tooltip heading and its item, amount and interval rows.
     */
    public static final String BUDGET_TIP_TITLE = "budget_tip_title";
    public static final String BUDGET_ITEM = "budget_item";
    public static final String BUDGET_AMOUNT = "bdgt_amt_s";
    public static final String BUDGET_INTERVAL = "bdgti_interval";
    /**
     * TOTAL_AMOUNT holds the same key as AMOUNT_LABEL, so both always show the same text.
     */
    public static final String TOTAL_AMOUNT = "amount";
    public static final String TOTAL = "total";
    /**
     * Labels for the colour picker's hue, saturation and luminance channels and its red, green and
     * blue channels.
     */
    public static final String COLORSELECT_LABEL = "colorselect_label";
    public static final String HUE_LABEL = "hueLabel";
    public static final String SAT_LABEL = "satLabel";
    public static final String LUM_LABEL = "lumLabel";
    public static final String RED_LABEL = "redLabel";
    public static final String GRN_LABEL = "grnLabel";
    public static final String BLU_LABEL = "bluLabel";

    /**
     * Tooltip keys for the colour picker's hue, luminance and saturation controls, plus the
     * chooser window title.
     */
    public static final String COLORSELECT_HUE_TIP = "colorSelect_hueTip";
    public static final String COLORSELECT_LUM_TIP = "colorSelect_lumTip";
    public static final String COLORSELECT_SAT_TIP = "colorSelect_satTip";
    public static final String COLORSELECT_CHOOSER_TITLE = "pref_col_chooser";
}
