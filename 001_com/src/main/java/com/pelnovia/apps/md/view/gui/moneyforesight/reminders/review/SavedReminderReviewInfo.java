/*
 * Holds one named, immutable set of review choices: the period, its stored start and end dates,
 * the included category ids and the perspective. The constructor rejects a null name, period or
 * perspective and copies the category list into its own set. The getters hand out fresh copies, so
 * no caller can change the stored ids. getMemento and createFromMemento convert to and from the
 * memento form, and a missing perspective is read back as income. The ForReview getters use the
 * stored dates only for custom periods and otherwise use dates relative to today.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.ObjectUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Represents the user's saved reminder review info: a named review period with its dates, the
 * categories included in the review and the perspective the review is shown from.
 */
public final class SavedReminderReviewInfo implements Comparable<SavedReminderReviewInfo> {

    private final String name;
    private final ReminderReviewPeriod period;
    private final int startDate;
    private final int endDate;
    private final Set<String> includedCategoryIds;
    private final CategoryCentric categoryCentric;

    public SavedReminderReviewInfo(String name, ReminderReviewPeriod reviewPeriod, int startDate,
            int endDate, List<String> includedCategoryIds, CategoryCentric categoryCentric) {
        NullArgumentException.throwIfNull(name, "name");
        NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
        NullArgumentException.throwIfNull(startDate, "startDate");
        NullArgumentException.throwIfNull(endDate, "endDate");
        NullArgumentException.throwIfNull(categoryCentric, "categoryCentric");
        // The set is created before the null check below, so a null list gives an empty set, and
        // duplicate ids in the list collapse to one.
        this.includedCategoryIds = new HashSet<>();
        this.name = name;
        this.period = reviewPeriod;
        this.startDate = startDate;
        this.endDate = endDate;
        this.categoryCentric = categoryCentric;
        if (includedCategoryIds != null) {
            this.includedCategoryIds.addAll(includedCategoryIds);
        }
    }

    @Override
    public int compareTo(SavedReminderReviewInfo other) {
        // Orders by name alone, ignoring case, so two infos whose names differ only in case sort
        // as equal even when their other fields differ.
        return ObjectUtil.nullSafeCompareIgnoreCase(this.name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SavedReminderReviewInfo)) {
            return false;
        }
        SavedReminderReviewInfo other = (SavedReminderReviewInfo) obj;
        // The perspective is not compared, so two infos that differ only in categoryCentric are
        // equal and have the same hash code.
        return Objects.equals(name, other.name) && Objects.equals(period, other.period) &&
                Objects.equals(startDate, other.startDate) &&
                Objects.equals(endDate, other.endDate) &&
                Objects.equals(includedCategoryIds, other.includedCategoryIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, period, startDate, endDate, includedCategoryIds);
    }

    public final String getName() {
        return name;
    }

    public final ReminderReviewPeriod getReviewPeriod() {
        return period;
    }

    public final Set<String> getIncludedCategoryIds() {
        // Returns a copy, so callers can add or remove ids without changing this info.
        return new HashSet<>(includedCategoryIds);
    }

    public int getStartDate() {
        return startDate;
    }

    /**
     * Example: with LAST_MONTH stored, the saved start date is ignored and the date is worked out
     * again from today; with CUSTOM_DATES, the saved start date is returned.
     */
    public int getStartDateForReview() {
        // If the selected review period is custom dates, return the explicitly-set start date.
        if (period == ReminderReviewPeriod.CUSTOM_DATES) {
            return startDate;
        }

        // Return the start date derived from the review period.
        return period.getStartDate();
    }

    public int getEndDate() {
        return endDate;
    }

    public int getEndDateForReview() {
        // If the selected review period is custom dates, return the explicitly-set end date.
        if (period == ReminderReviewPeriod.CUSTOM_DATES) {
            return endDate;
        }

        // Return the end date derived from the review period.
        return period.getEndDate();
    }

    public CategoryCentric getCategoryCentric() {
        return categoryCentric;
    }

    public SavedReminderReviewInfoMemento getMemento() {
        // The set is copied into a new list, so the memento holds its own ids, in no guaranteed
        // order.
        return new SavedReminderReviewInfoMemento(name, period, startDate, endDate,
                new ArrayList<>(includedCategoryIds), categoryCentric);
    }

    public static SavedReminderReviewInfo createFromMemento(SavedReminderReviewInfoMemento memento) {
        NullArgumentException.throwIfNull(memento, "memento");
        String name = memento.getName();
        ReminderReviewPeriod period = memento.getReviewPeriod();
        int startDate = memento.getStartDate();
        int endDate = memento.getEndDate();
        List<String> includedCategoryIds = memento.getIncludedCategoryIds();
        // A memento that has no perspective returns null here and yields INCOME, which matches the
        // income option being selected by default in the perspective radio buttons.
        CategoryCentric categoryCentric = Optional.ofNullable(memento.getCategoryCentric())
                .orElse(CategoryCentric.INCOME);

        return new SavedReminderReviewInfo(name, period, startDate, endDate, includedCategoryIds,
                categoryCentric);
    }

}
