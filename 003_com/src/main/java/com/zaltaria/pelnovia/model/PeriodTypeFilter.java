package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface for filtering arrays of period types, to reduce the number of
 * combinations between different period types.
 */
public interface PeriodTypeFilter {

    /**
     * Filter to show all period types larger than the current period type.
     */
    PeriodTypeFilter FILTER_LARGER = new LargerPeriodTypeFilter(EqualPolicy.EXCLUDE);

    /**
     * Filter to show all period types larger than or equal to the current period type.
     */
    PeriodTypeFilter FILTER_LARGER_OR_EQUAL = new LargerPeriodTypeFilter(EqualPolicy.INCLUDE);

    /**
     * Filter to show all period types smaller than the current period type.
     */
    PeriodTypeFilter FILTER_NARROWER = new NarrowerPeriodTypeFilter(EqualPolicy.EXCLUDE);

    /**
     * Filter to show all period types smaller than or equal to the current period type.
     */
    PeriodTypeFilter FILTER_NARROWER_OR_EQUAL = new NarrowerPeriodTypeFilter(EqualPolicy.INCLUDE);

    /**
     * Methods involving checking for equality can include, or exclude, the 
     * object it is compared to.  This enumeration defines constants for the 
     * two choices.
     */
    enum EqualPolicy {
        INCLUDE, EXCLUDE
    }
    
    /**
     * Filter an existing array of period types to a new subset array of period
     * types.
     * @param periodType the starting period type
     * @return an array of period types
     */
    PeriodType[] filter(PeriodType periodType);

    /**
     * Filter to show only larger period types than the specified starting
     * period type, with the option of including or excluding period types of
     * an equal order to the starting period type.
     */
    class LargerPeriodTypeFilter implements PeriodTypeFilter {
        
        private EqualPolicy policy;
        
        /**
         * The constructor is private, so only the shared constants in PeriodTypeFilter can be
         * used. Each one is stateless and can be shared.
         */
        private LargerPeriodTypeFilter(EqualPolicy policy) {
            this.policy = policy;
        }
        
        @Override
        public PeriodType[] filter(PeriodType periodType) {
            // The result holds every type whose order is above the given one, or at or above it
            // when INCLUDE is set. It can be empty, as with FILTER_LARGER for YEAR.
            PeriodType[] all = PeriodType.all();
            int order = periodType.getOrder();
            List<PeriodType> periodTypeList = new ArrayList<PeriodType>();
            for (PeriodType pt : all) {
                if (policy.equals(EqualPolicy.EXCLUDE)) {
                    if (pt.getOrder() > order) {
                        periodTypeList.add(pt);
                    }
                } else {
                    if (pt.getOrder() >= order) {
                        periodTypeList.add(pt);
                    }
                }
            }
            return periodTypeList.toArray(new PeriodType[periodTypeList.size()]);
        }
    }

    /**
     * Filter to show only narrower period types than the specified starting
     * period type, with the option of including or excluding period types of
     * an equal order to the starting period type.
     */
    class NarrowerPeriodTypeFilter implements PeriodTypeFilter {

        private EqualPolicy policy;

        private NarrowerPeriodTypeFilter(EqualPolicy policy) {
            this.policy = policy;
        }

        @Override
        public PeriodType[] filter(PeriodType periodType) {
            // This mirrors the larger filter with the comparison reversed. FILTER_NARROWER for
            // WEEK returns an empty array.
            PeriodType[] all = PeriodType.all();
            int order = periodType.getOrder();
            List<PeriodType> periodTypeList = new ArrayList<PeriodType>();
            for (PeriodType pt : all) {
                if (policy.equals(EqualPolicy.EXCLUDE)) {
                    if (pt.getOrder() < order) {
                        periodTypeList.add(pt);
                    }
                } else {
                    if (pt.getOrder() <= order) {
                        periodTypeList.add(pt);
                    }
                }
            }
            return periodTypeList.toArray(new PeriodType[periodTypeList.size()]);
        }
    }
}
