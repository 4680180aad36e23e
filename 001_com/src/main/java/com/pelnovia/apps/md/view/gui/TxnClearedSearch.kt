package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import kotlin.jvm.JvmOverloads

/**
 * Filter transactions based on their cleared status.
 *
 * @param _allowCleared         If true transactions marked as cleared will be returned
 * @param _allowReconciling     If true transactions marked as reconciling will be returned
 * @param _allowUncleared       If true transactions marked as uncleared will be returned
 * @param flipSide              If true the opposite side of the transaction is checked
 *                                  Normally only the transaction side attached to the account is checked
 */
class TxnClearedSearch @JvmOverloads constructor(private val _allowCleared: Boolean,
                                                 private val _allowReconciling: Boolean,
                                                 private val _allowUncleared: Boolean,
                                                 private val flipSide: Boolean = false) : TxnSearch {

    override fun matches(txn: Txn): Boolean {
        val filterTxn = if(flipSide) {
            // Uses the first other side of the transaction; this assumes it exists and throws if
            // it does not.
            txn.getOtherTxn(0)!!
        } else {
            // check this transaction
            txn
        }
        // The when must cover every cleared status, so a new status added later will not compile
        // here until it is handled.
        return when (filterTxn.clearedStatus) {
            AbstractTxn.ClearedStatus.CLEARED -> _allowCleared
            AbstractTxn.ClearedStatus.RECONCILING -> _allowReconciling
            AbstractTxn.ClearedStatus.UNRECONCILED -> _allowUncleared
        }
    }

    /**
     * Never reports that it matches everything, even when all three statuses are allowed.
     */
    override fun matchesAll(): Boolean {
        return false
    }

}
