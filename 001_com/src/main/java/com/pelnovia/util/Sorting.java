package com.pelnovia.util;

/**
 *	Utility methods for sorting.
 *
 */
@Deprecated
public abstract class Sorting {

	/**
	 *  Sorts the list in place, low to high.
	 *
	 *	@param	list	The list of items to be sorted.
	 */
	public static void sort( long[] list ) {
		// Sorts the whole array in place with quicksort; it is not stable and an empty array is
		// left unchanged.
		quicksortAscending( list, 0, list.length-1 );
	}

	/**
	 *  Sorts the list in place, low to high.
	 *
	 *	@param	list	The list of items to be sorted.
	 */
	public static void sort( double[] list ) {
		quicksortAscending( list, 0, list.length-1 );
	}

	/**
	 *  Sorts the list in place, low to high.  If you want to sort a subset
	 *  of the array, then use this method.
	 *
	 *	@param	list	The list of items to be sorted.
	 *	@param	start	The index of the first element that should be sorted.
	 *	@param	end		The index <i>after</i> the last element that should be sorted.
	 */
	public static void sort( double[] list, int start, int end ) {
		// Sorts only indices start through end-1.
		quicksortAscending( list, start, end-1 );
	}

	private static void quicksortAscending( long[] list, int first, int last ) {
		if ( first < last ) {
			int pivotIndex = partitionAscending( list, first, last );
			quicksortAscending( list, first, pivotIndex-1 );
			// The right part starts at pivotIndex, since partitioning leaves left one past the
			// last element of the lower part.
			quicksortAscending( list, pivotIndex, last );
		}
	}

	private static int partitionAscending (long[] list, int first, int last) {
		int left = first;
		int right = last;
		// Uses the middle element as pivot, so an already sorted input does not hit the worst
		// case.
		long pivotValue = list[(first + last)/2];
		
		while (left <= right) {
			// The pivot value always stays inside the range, so these inner scans stop before
			// running past either end.
			while (list[left] < pivotValue) {
				left ++;
			}
			while (list[right] > pivotValue) {
				right --;
			}
			if (left <= right) {
				long temp = list[left];
				list[left] = list[right];
				list[right] = temp;
				
				left ++;
				right --;
			}
		}
		return left;
	}

	private static void quicksortAscending( double[] list, int first, int last ) {
		if ( first < last ) {
			int pivotIndex = partitionAscending( list, first, last );
			quicksortAscending( list, first, pivotIndex-1 );
			quicksortAscending( list, pivotIndex, last );
		}
	}

	private static int partitionAscending (double[] list, int first, int last) {
		int left = first;
		int right = last;
		// NaN compares false both ways, so NaN values end up in no defined order.
		double pivotValue = list[(first + last)/2];
		
		while (left <= right) {
			while (list[left] < pivotValue) {
				left ++;
			}
			while (list[right] > pivotValue) {
				right --;
			}
			if (left <= right) {
				double temp = list[left];
				list[left] = list[right];
				list[right] = temp;
				
				left ++;
				right --;
			}
		}
		return left;
	}

}
