package com.zaltaria.util;

import java.util.List;

public abstract class Misc {

	/**
	 * Compare two objects, both may be null, and return whether equal or not.
	 * Delegates to {@link #equals(Object)} if neither object is null.  If
	 * both objects are null, returns true since they are the same object.
	 */
	public static <T> boolean isEqual(T object1, T object2) {
		// Covers both-null and same-instance cases before calling equals.
		if(object1 == object2) {
			return true;
		}
		if(object1 == null || object2 == null) {
			return false;
		}
		return object1.equals(object2);
	}

	/**
	 * See if the candidate object is in the list, if not, add it.
	 * @return Returns true if it was not in the list and was added, and
	 * returns false if it was already there.
	 */
	public static <T> boolean addNoDuplicates( List<T> list, T candidate ) {
		// Uses equals via contains, so a scan is linear in list size.
		if (list.contains(candidate)) {
			return false;
		} else {
			list.add(candidate);
			return true;
		}
	}
	
	/** 
	 * Just check if all the values in the array passed in are zero or the array is null.
	 * If you have an array describing up to 4 columns 'amount1', 'amount2', 'amount3', 'amount4' and
	 * you want a condition like "if amount1 == 0 and amount2 == 0" you call:
	 *   isZero(amounts, 2) 
	 */
	public static boolean isZero( long[] values, int columnCount ) {
		if (values==null)
			return true;
		
		// columnCount past the array length is clamped, so isZero(new long[]{0}, 4) is true; a
		// zero or negative count returns true.
		int endIndex = Math.min(values.length, columnCount);
		for (int ii=0; ii<endIndex; ii++) {
			if (values[ii] != 0) {
				return false;
			}
		}
		
		return true;
	}
	
}
