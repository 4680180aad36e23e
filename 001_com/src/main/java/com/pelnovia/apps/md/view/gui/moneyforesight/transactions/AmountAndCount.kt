package com.pelnovia.apps.md.view.gui.moneyforesight.transactions

/**
 * A sum of transaction amounts (in the account's currency, as a long) and how many were summed.
 */
data class AmountAndCount(val amount: Long, val count: Long) {
    companion object {
        /**
         * Lets Java code read AmountAndCount.ZERO directly, without going through Companion.
         */
        @JvmField
        val ZERO = AmountAndCount(0L, 0L)
    }
}
