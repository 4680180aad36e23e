/*
 * Lists the review windows a user can pick. Each constant works out its start and end date ints
 * from today's stripped date every time it is asked, so the same constant gives different dates on
 * different days. The "ago" and "to date" periods run from a point in the past up to today. The
 * "Last" periods cover the whole calendar week, month or year that holds the date one unit back.
 * CUSTOM_DATES has no dates of its own and falls back to the default period, so callers keep
 * explicit dates themselves.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.util.DateUtil;

/**
 * Represents the time periods that can be used when viewing a review in the Reminder Review home
 * page.
 */
public enum ReminderReviewPeriod {

    ONE_WEEK_AGO("1 week ago") {
        @Override
        public int getStartDate() {
            // Steps today back seven days, giving a rolling one-week window that ends today.
            return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -7);
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    LAST_WEEK("Last week") {
        @Override
        public int getStartDate() {
            // Moves back seven days first so that the previous week is chosen, then takes that
            // week's first day; getEndDate uses the same shifted date, so both ends fall in one
            // week.
            return DateUtil.firstDayInWeek(
                    DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -7));
        }

        @Override
        public int getEndDate() {
            return DateUtil
                    .lastDayInWeek(DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, -7));
        }
    },
    MONTH_TO_DATE("Month to date") {
        @Override
        public int getStartDate() {
            return DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    ONE_MONTH_AGO("1 month ago") {
        @Override
        public int getStartDate() {
            return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0);
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    LAST_MONTH("Last month") {
        @Override
        public int getStartDate() {
            // Example: on any day in March, stepping back one month lands in February, so this
            // returns the first of February and getEndDate returns the last day of February.
            return DateUtil.firstDayInMonth(
                    DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0));
        }

        @Override
        public int getEndDate() {
            return DateUtil.lastDayInMonth(
                    DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0));
        }
    },
    THREE_MONTHS_AGO("3 months ago") {
        @Override
        public int getStartDate() {
            return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -3, 0);
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    SIX_MONTHS_AGO("6 months ago") {
        @Override
        public int getStartDate() {
            return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -6, 0);
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    YEAR_TO_DATE("Year to date") {
        @Override
        public int getStartDate() {
            return DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    TWELVE_MONTHS_AGO("12 months ago") {
        @Override
        public int getStartDate() {
            return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -12, 0);
        }

        @Override
        public int getEndDate() {
            return DateUtil.getStrippedDateInt();
        }
    },
    LAST_YEAR("Last year") {
        @Override
        public int getStartDate() {
            // Steps back one whole year, so on any day of a year this covers the previous calendar
            // year from its first day to its last.
            return DateUtil.firstDayInYear(
                    DateUtil.incrementDate(DateUtil.getStrippedDateInt(), -1, 0, 0));
        }

        @Override
        public int getEndDate() {
            return DateUtil.lastDayInYear(
                    DateUtil.incrementDate(DateUtil.getStrippedDateInt(), -1, 0, 0));
        }
    },
    /**
     * Returns the default period's dates; the ForReview getters in this package use their stored
     * explicit dates for this constant and never call these methods.
     */
    CUSTOM_DATES("Custom dates") {
        @Override
        public int getStartDate() {
            // Use the default start date time as a fallback.
            return getDefaultPeriod().getStartDate();
        }

        @Override
        public int getEndDate() {
            // Use the default end date time as a fallback.
            return getDefaultPeriod().getEndDate();
        }
    };

    private final String displayName;

    ReminderReviewPeriod(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // toString gives the display label rather than the constant name, so anything that renders
        // these values by toString shows text like "Month to date".
        return displayName;
    }

    public abstract int getStartDate();

    public abstract int getEndDate();

    public ReminderReviewPeriod getDefaultPeriod() {
        // No constant overrides this, so every period, custom included, falls back to
        // MONTH_TO_DATE.
        return MONTH_TO_DATE;
    }

}
