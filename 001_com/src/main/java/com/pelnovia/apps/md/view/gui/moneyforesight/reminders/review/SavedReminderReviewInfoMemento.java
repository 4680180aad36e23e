/*
 * Holds a named reminder review setup for saving: its review period, start and end date ints, the
 * ids of the categories it covers and a CategoryCentric value. The constructor checks only the
 * name and review period before storing every value as given, and each getter returns its stored
 * value unchanged.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.util.List;

/**
 * Encapsulates the reminder review settings to be persisted.
 */
public final class SavedReminderReviewInfoMemento
{
    private final String name;
    private final ReminderReviewPeriod reviewPeriod;
    /**
     * The constructor stores the caller's list reference without copying it, so later changes made
     * through either reference show up in both places.
     */
    private final List<String> includedCategoryIds;
    /**
     * Dates are held as plain ints in the form Pelnovia uses for date ints; no check is made
     * that startDate is not after endDate.
     */
    private final int startDate;
    private final int endDate;
    private final CategoryCentric categoryCentric;

    public SavedReminderReviewInfoMemento(String name,
                                          ReminderReviewPeriod reviewPeriod,
                                          int startDate,
                                          int endDate,
                                          List<String> includedCategoryIds,
                                          CategoryCentric categoryCentric)
    {
        // Only name and reviewPeriod go through NullArgumentException.throwIfNull; a null category
        // list or categoryCentric is stored as it is, and the two dates, being ints, can never be
        // null.
        NullArgumentException.throwIfNull(name, "name");
        NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
        this.name = name;
        this.reviewPeriod = reviewPeriod;
        this.startDate = startDate;
        this.endDate = endDate;
        this.includedCategoryIds = includedCategoryIds;
        this.categoryCentric = categoryCentric;
    }

    public final String getName()
    {
        return name;
    }

    public final ReminderReviewPeriod getReviewPeriod()
    {
        return reviewPeriod;
    }

    public List<String> getIncludedCategoryIds()
    {
        return includedCategoryIds;
    }

    public int getStartDate()
    {
        return startDate;
    }

    public int getEndDate()
    {
        return endDate;
    }

    public CategoryCentric getCategoryCentric()
    {
        return categoryCentric;
    }
}
