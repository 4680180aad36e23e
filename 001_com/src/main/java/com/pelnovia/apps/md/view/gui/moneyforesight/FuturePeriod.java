/*
 * Models a positive count of days, weeks, months or years and turns it into dates relative to
 * today or into a java.time.Period. The constructor rejects counts below 1 and a null unit, so
 * every instance has a quantity of at least 1 and a unit, which the date methods rely on.
 * Instances are immutable. Equality and hashing use both quantity and unit, so the shared
 * constants compare equal to freshly built periods with the same values.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.Period;
import java.util.Objects;

/**
 * <p>
 *     Represents a future period of time
 * </p>
 *
 */
public final class FuturePeriod
{
    /**
     * Shared ready-made periods. Instances never change, so these can be reused anywhere.
     */
    public static final FuturePeriod ONE_DAY = new FuturePeriod(1, Unit.DAYS);
    public static final FuturePeriod ONE_MONTH = new FuturePeriod(1, Unit.MONTHS);
    public static final FuturePeriod THREE_MONTHS = new FuturePeriod(3, Unit.MONTHS);


    private final int quantity;
    private final Unit unit;

    /**
     * Throws IllegalArgumentException for zero or negative quantities, e.g. new FuturePeriod(0,
     * Unit.DAYS), before the unit is checked.
     */
    public FuturePeriod(final int quantity, final Unit unit)
    {
        if (quantity < 1)
        {
            throw new IllegalArgumentException("The future period quantity cannot be less than 1 [" + quantity + "]");
        }
        NullArgumentException.throwIfNull(unit, "unit");

        this.quantity = quantity;
        this.unit = unit;
    }


    //================= Methods =================

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) return true;

        if (!(obj instanceof FuturePeriod that)) return false;

        // Both fields must match, so 7 DAYS is not equal to 1 WEEKS even though they cover the
        // same span.
        return Objects.equals(this.quantity, that.quantity) && Objects.equals(this.unit, that.unit);
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals uses, so equal periods always get equal hash
        // codes.
        int result = 17;
        result += 37 * Objects.hashCode(quantity);
        result += 37 * Objects.hashCode(unit);
        return result;
    }

    @Override
    public String toString()
    {
        // Prints the enum constant name rather than the display labels, e.g. "FuturePeriod: 3
        // MONTHS".
        return "FuturePeriod: " + quantity + " " + unit;
    }

    /**
     * Adds the period to today's date taken from DateUtil. As the cases show, incrementDate takes
     * years, months and days in that order. For example, 2 WEEKS is passed as 14 days.
     */
    public final int getFutureDate()
    {
        final int now = DateUtil.getStrippedDateInt();
        switch(unit)
        {
            case DAYS:
                return DateUtil.incrementDate(now,0,0, this.quantity);
            case WEEKS:
                return DateUtil.incrementDate(now,0,0, this.quantity * 7); // Weeks are added as days.
            case MONTHS:
                return DateUtil.incrementDate(now,0,this.quantity, 0);
            case YEARS:
                return DateUtil.incrementDate(now,this.quantity,0,0);
            // The switch covers all four units and unit is never null, so this is reached only if
            // a constant is added to Unit without a case here.
            default:
                throw new RuntimeException("Unknown period unit [" + this.unit + "]");
        }
    }

    /**
     * Mirrors getFutureDate but passes negated amounts, so 3 MONTHS moves back three months.
     * Because quantity is at least 1, every amount passed here is negative.
     */
    public final int getPastDate()
    {
        final int now = DateUtil.getStrippedDateInt();
        switch(unit)
        {
            case DAYS:
                return DateUtil.incrementDate(now,0,0, -this.quantity);
            case WEEKS:
                return DateUtil.incrementDate(now,0,0, -this.quantity * 7); // Weeks are subtracted as days.
            case MONTHS:
                return DateUtil.incrementDate(now,0,-this.quantity, 0);
            case YEARS:
                return DateUtil.incrementDate(now,-this.quantity,0,0);
            default:
                throw new RuntimeException("Unknown period unit [" + this.unit + "]");
        }
    }

    /**
     * Maps the unit onto the matching java.time.Period factory. WEEKS becomes a day-based period,
     * so 2 WEEKS gives P14D.
     */
    public Period getJavaPeriod()
    {
        switch(this.unit) {
            case DAYS:
                return Period.ofDays(this.quantity);
            case WEEKS:
                return Period.ofWeeks(this.quantity);
            case MONTHS:
                return Period.ofMonths(this.quantity);
            case YEARS:
                return Period.ofYears(this.quantity);
            default:
                throw new RuntimeException("Unknown period unit [" + this.unit + "]");
        }
    }

    //================= Properties =================

    public final int getQuantity()
    {
        return this.quantity;
    }

    public final Unit getUnit()
    {
        return this.unit;
    }


    //================= Inner Classes =================

    public enum Unit
    {
        DAYS("Days", "Day"),
        WEEKS("Weeks","Week"),
        MONTHS("Months","Month"),
        YEARS("Years","Year");

        /**
         * Per-unit display labels. Callers choose plural or singular wording through the accessors
         * below.
         */
        private final String toStringPlural;
        private final String toStringSingular;

        Unit(final String toStringPlural, final String toStringSingular)
        {
            this.toStringPlural = toStringPlural;
            this.toStringSingular = toStringSingular;
        }

        public String toStringPlural()
        {
            return toStringPlural;
        }

        public String toStringSingular()
        {
            return this.toStringSingular;
        }
    }
}
