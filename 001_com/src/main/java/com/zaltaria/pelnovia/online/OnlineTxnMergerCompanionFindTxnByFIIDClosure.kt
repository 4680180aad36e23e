/*
 * TxnSearch that matches transactions whose financial-institution transaction id for one protocol
 * equals a given id. Because matchesAll is false, it acts as a filter.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

class OnlineTxnMergerCompanionFindTxnByFIIDClosure internal constructor(private val protocolType: Int, private val fiTxnId: String) : TxnSearch {

    override fun matches(txn: Txn): Boolean {
        // The cast requires every searched Txn to be an AbstractTxn. A missing id never matches.
        val fitxnid: String? = (txn as AbstractTxn).getFiTxnId(this.protocolType)
        return fitxnid != null && fitxnid == this.fiTxnId
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
