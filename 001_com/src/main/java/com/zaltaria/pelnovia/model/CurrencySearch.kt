/*
 * Filters CurrencyType entries by type category, where a search built with no type matches every
 * non-null entry. Subclasses override matches and format to narrow or relabel the result.
 * excludingHidden wraps the receiver and sends both matching and formatting back to it.
 */
package com.zaltaria.pelnovia.model

abstract class CurrencySearch {
    /**
     * Null means no type restriction, and only a constructor sets it.
     */
    private var currType: CurrencyType.Type? = null

    constructor()
    /**
     * The integer code is mapped through CurrencyType.Type.typeForCode.
     */
    constructor(currencyType: Int) {
        currType = CurrencyType.Type.typeForCode(currencyType)
    }

    constructor(currencyType: CurrencyType.Type?) {
        currType = currencyType
    }

    open fun matches(curr: CurrencyType?): Boolean {
        if (curr == null) {
            return false
        }
        return currType == null || currType == curr.currencyType
    }

    open fun format(curr: CurrencyType): String {
        return curr.name
    }

    fun excludingHidden(): CurrencySearch {
        val parent = this
        return object : CurrencySearch() {
            public override fun matches(curr: CurrencyType?): Boolean {
                if (curr == null) {
                    return false
                }
                // Hidden entries are rejected before the parent is asked, so the wrapper can only
                // narrow the parent's result.
                return if (curr.hideInUI) {
                    false
                } else {
                    parent.matches(curr)
                }
            }

            public override fun format(curr: CurrencyType): String {
                return parent.format(curr)
            }
        }
    }

    companion object {
        /**
         * Ignores currType and checks for the CURRENCY type directly.
         */
        @JvmField
        val ALL_CURRENCIES_FILTER: CurrencySearch =
            object : CurrencySearch() {
                public override fun matches(curr: CurrencyType?): Boolean {
                    if (curr == null) {
                        return false
                    }
                    return curr.currencyType == CurrencyType.Type.CURRENCY
                }
            }

        @JvmField
        val ALL_SECURITIES_FILTER: CurrencySearch =
            object : CurrencySearch() {
                public override fun matches(curr: CurrencyType?): Boolean {
                    if (curr == null) {
                        return false
                    }
                    return curr.currencyType == CurrencyType.Type.SECURITY
                }
            }
    }
}
