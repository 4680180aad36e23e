package com.zaltaria.pelnovia.model

/**
 * A {@code TxnSearch} class that filters based on the investment actions which are represented by a transaction
 */
class InvestActionTxnSearch(actions: List<InvestTxnType>) : TxnSearch {

    /**
     * The list is copied, so later changes to the caller's list do not alter this search.
     */
    private val investActions: List<InvestTxnType> = ArrayList(actions)
    /**
     * This holder is reused and overwritten on each match call, so one instance must not be used
     * by several threads at once.
     */
    private val fields: InvestFields = InvestFields()

    val isEmpty: Boolean get() = this.investActions.isEmpty()

    override fun matches(txn: Txn): Boolean {
        if (this.investActions.isNotEmpty()) {
            // Only transactions in investment accounts can match. The action type is derived from
            // the transaction's fields and tested for membership.
            if (txn.account.accountType === Account.AccountType.INVESTMENT) {
                fields.setFieldStatus(txn)
                return investActions.contains(fields.txnType)
            }
        }
        return false
    }

    /**
     * This search never matches everything, even when the action list is empty. An empty search
     * matches nothing.
     */
    override fun matchesAll(): Boolean {
        return false
    }

    companion object {
        /**
         * @param actionIDs             list of {@code String} IDs representing the {@code InvestTxnType} actions to search for
         * @return                      a new {@code InvestActionTxnSearch}
         */
        @JvmStatic
        fun makeSearchWithActionIDs(actionIDs: List<String>): InvestActionTxnSearch {
            // IDs that map to no action type are dropped, so unknown IDs can produce an empty
            // search.
            val actionList = actionIDs.map { InvestTxnType.txnTypeForStringID(it) }.filterNotNull()
            return InvestActionTxnSearch(actionList)
        }

        /**
         * @param actionTextTokens      list of {@code String} tokens representing the {@code InvestTxnType} short descriptions to search for
         * @return                      a new {@code InvestActionTxnSearch}
         */
        @JvmStatic
        fun makeSearchWithActionText(actionTextTokens: List<String>): InvestActionTxnSearch {
            // A set is used so that an action matched by several tokens is listed only once.
            val invTypes = HashSet<InvestTxnType>()
            val allTypes: List<InvestTxnType> = ArrayList(InvestTxnType.entries)
            for (actionToken in actionTextTokens) {
                // Tokens and descriptions are compared in lower case as substrings, so a partial
                // word selects every action whose short description contains it.
                val lowerToken = actionToken.lowercase().trim { it <= ' ' }
                for (invType in allTypes) {
                    val desc = invType.shortDescription.lowercase()
                    if (desc.contains(lowerToken)) {
                        invTypes.add(invType)
                    }
                }
            }
            return InvestActionTxnSearch(ArrayList(invTypes))
        }
    }

}
