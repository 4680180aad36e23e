package com.zaltaria.pelnovia.model;

/**
 * Aggregates a group of search criteria, combining them either as a union
 * (logical OR) or an intersection (logical AND) depending on the grouping
 */
public class AggregateTxnSearch implements TxnSearch {

	public enum GroupingType {
		UNION, // logical "OR", the txn is selected if any criteria is matched
		INTERSECTION; // logical "AND", the txn is not selected if any criteria is not matched
		
		/**
		 * Unknown integers map to the caller's default rather than failing, e.g. fromInt(0, UNION)
		 * returns UNION.
		 */
		public static GroupingType fromInt(int intValue, GroupingType defaultGrouping) {
			switch (intValue) {
			case 1:
				return UNION;
			case 2:
				return INTERSECTION;
			}
			return defaultGrouping;
		}
		
		public int intValue() {
			switch (this) {
			case UNION:
				return 1;
			case INTERSECTION:
				return 2;
			}
			// Unreachable for current constants; present only because the compiler requires a
			// return after the switch.
			return 2;
		}
	}
	
	private GroupingType grouping = GroupingType.UNION;
	private TxnSearch criteria[] = new TxnSearch[0];

	public AggregateTxnSearch() {
		super();
	}

	public void setGrouping(GroupingType newGrouping) {
		grouping = newGrouping;
	}
	
	/**
	 * With no criteria, UNION yields false and INTERSECTION yields true.
	 */
	public synchronized boolean matchesAll() {
		if (grouping == GroupingType.UNION) {
			for (int i = criteria.length-1; i >= 0; i -= 1)
				if (criteria[i].matchesAll())
					return true;
			
			return false;			
		}
		
		for (int i = criteria.length-1; i >= 0; i -= 1) {
			if (!criteria[i].matchesAll())
				return false;
		}
		return true; 
	}

	public synchronized void addCriteria(TxnSearch theSearch) {
		if (theSearch == null)
			return;
		// The array is replaced rather than grown in place, so readers holding the old array never
		// see a partly filled one.
		TxnSearch newCriteria[] = new TxnSearch[criteria.length+1];
		System.arraycopy(criteria,0,newCriteria,0,criteria.length);
		newCriteria[criteria.length] = theSearch;
		criteria = newCriteria;
	}

	/**
	 * Unlike matchesAll this is not synchronized; it reads whichever criteria array is current.
	 */
	public final boolean matches(Txn txn) {
		if (grouping == GroupingType.UNION) {
			for (TxnSearch search : criteria) {
				if (search.matches(txn))
					return true;
			}
			return false;
		}
		
		for (TxnSearch search : criteria) {
			if (!search.matches(txn))
				return false;
		}
		return true;
	} 
}
