/*
 * Orders map entries by their values cast to Int?, so values must be Int or null.
 */
package com.zaltaria.pelnovia.model

class AccountBookPerformPostLoadVerificationInlinedSortedByClosure<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(o1: Map.Entry<String, T>,
                         o2: Map.Entry<String, T>): Int {
        // compareValues puts null before any non-null value.
        return compareValues(o1.value as Int?, o2.value as Int?)
    }
}
