package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

/**
 * Stores the user's choices for when doing a review of reminders in the Reminder Review home page.
 */
public class ReminderReviewMemento {

    /**
     * Required; the dates are stored as given and only used when the period is CUSTOM_DATES.
     */
    private final ReminderReviewPeriod reviewPeriod;
    private final int startDate;
    private final int endDate;

    public ReminderReviewMemento(ReminderReviewPeriod reviewPeriod, int startDate, int endDate) {
        NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
        this.reviewPeriod = reviewPeriod;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public ReminderReviewPeriod getReviewPeriod() {
        return reviewPeriod;
    }

    public int getStartDate() {
        return startDate;
    }

    /**
     * For any period other than CUSTOM_DATES the stored start date is ignored and the range is
     * worked out from today.
     */
    public int getStartDateForReview() {
        // If the selected review period is custom dates, return the explicitly-set start date.
        if (reviewPeriod == ReminderReviewPeriod.CUSTOM_DATES) {
            return startDate;
        }

        // Return the start date derived from the review period.
        return reviewPeriod.getStartDate();
    }

    public int getEndDate() {
        return endDate;
    }

    /**
     * Same rule as the start date, so stored dates never mix with a computed period.
     */
    public int getEndDateForReview() {
        // If the selected review period is custom dates, return the explicitly-set end date.
        if (reviewPeriod == ReminderReviewPeriod.CUSTOM_DATES) {
            return endDate;
        }

        // Return the end date derived from the review period.
        return reviewPeriod.getEndDate();
    }

}
