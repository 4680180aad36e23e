package com.pelnovia.apps.md.view.gui.budget.model;

import com.pelnovia.apps.md.budget.model.PeriodType;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter factory for PeriodType enum. Use one of static fields in this interface to receive the right filter.
 */
public interface PeriodTypeFilter {
	
	/**
	 * Filters only period types that are larger than the given type, e.g. given YEAR -> result no types, given MONTH -> YEAR, ...
	 */
	public final static PeriodTypeFilter FILTER_LARGER = new LargerPeriodTypeFilter(EqualPolicy.EXCLUDE);
	
	/**
	 * Filters only period types that are larger or equal than the given type, e.g. given YEAR -> YEAR, given MONTH -> YEAR, MONTH, ...
	 */
	public final static PeriodTypeFilter FILTER_LARGER_OR_EQUAL = new LargerPeriodTypeFilter(EqualPolicy.INCLUDE);
	
	/**
	 * Filters only period types that are narrower than the given type, e.g. given YEAR -> MONTH, WEEK, ..., given MONTH -> WEEK, ...
	 */
	public final static PeriodTypeFilter FILTER_NARROWER = new NarrowerPeriodTypeFilter(EqualPolicy.EXCLUDE);
	
	/**
	 * Filters only period types that are narrower or equal than the given type, e.g. given YEAR -> YEAR, MONTH, WEEK, ...,
	 * given MONTH -> MONTH, WEEK, ...
	 */
	public final static PeriodTypeFilter FILTER_NARROWER_OR_EQUAL = new NarrowerPeriodTypeFilter(EqualPolicy.INCLUDE);
	
	
	/**
	 * Filters the given type.<br>
	 * 
	 * @param periodType the type to filter
	 * @return an array of the period types passing the filter
	 */
    public abstract PeriodType[] filter(PeriodType periodType);
    
    
    /**
     * Decides whether the given type itself, and any type with the same order, passes the filter.
     */
    static enum EqualPolicy{
    	INCLUDE, EXCLUDE;
    }

    
    static class LargerPeriodTypeFilter implements PeriodTypeFilter{
    	
    	private EqualPolicy policy;
    	
    	/**
    	 * Private, so the only instances are the constants declared in PeriodTypeFilter.
    	 */
    	private LargerPeriodTypeFilter(EqualPolicy policy) {
    		this.policy = policy;
    	}
    	
		@Override
		public PeriodType[] filter(PeriodType periodType) {
			// Types are compared by getOrder, and the result keeps the sequence of
			// PeriodType.all(). When none pass, for example FILTER_LARGER given the largest type,
			// an empty array is returned.
			PeriodType[] all = PeriodType.all();
			int order = periodType.getOrder();
			List<PeriodType> periodTypeList = new ArrayList<PeriodType>();
			for (PeriodType pt : all) {
				if(policy.equals(EqualPolicy.EXCLUDE)) {
					if(pt.getOrder() > order)
						periodTypeList.add(pt);
				}
				else{
					if(pt.getOrder() >= order)
						periodTypeList.add(pt);
				}
			}
			
			return periodTypeList.toArray(new PeriodType[periodTypeList.size()]);
		}
    	
    }
    

    static class NarrowerPeriodTypeFilter implements PeriodTypeFilter{
    	
    	private EqualPolicy policy;
    	
    	private NarrowerPeriodTypeFilter(EqualPolicy policy) {
    		this.policy = policy;
    	}
    	
		@Override
		public PeriodType[] filter(PeriodType periodType) {
			PeriodType[] all = PeriodType.all();
			int order = periodType.getOrder();
			List<PeriodType> periodTypeList = new ArrayList<PeriodType>();
			for (PeriodType pt : all) {
				if(policy.equals(EqualPolicy.EXCLUDE)) {
					// Strict comparison, so the given type and any type with an equal order are
					// left out.
					if(pt.getOrder() < order)
						periodTypeList.add(pt);
				} else {
					if(pt.getOrder() <= order)
						periodTypeList.add(pt);
				}
			}
			
			return periodTypeList.toArray(new PeriodType[periodTypeList.size()]);
		}
    	
    }
}
