/*
 * Groups strings by the strings themselves, so every run of equal strings forms one group.
 */
package com.zaltaria.pelnovia.model

class AccountBookPerformPostLoadVerificationInlinedGroupingByClosure(private val myIterable: Iterable<String>)
    : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> {
        return myIterable.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
