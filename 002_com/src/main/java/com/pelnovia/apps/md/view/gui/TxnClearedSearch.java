/*
 * Filters transactions by cleared status: each of the three flags admits one status, and a
 * transaction matches when its status is one whose flag is set.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

public class TxnClearedSearch implements TxnSearch {
    private final boolean _allowCleared;
    private final boolean _allowReconciling;
    private final boolean _allowUncleared;

    public TxnClearedSearch(boolean allowCleared, boolean allowReconciling, boolean allowUncleared) {
        this._allowCleared = allowCleared;
        this._allowReconciling = allowReconciling;
        this._allowUncleared = allowUncleared;
    }

    public final boolean matches(Txn txn) {
        AbstractTxn.ClearedStatus clearedStatus = txn.getClearedStatus();
        // && binds tighter than ||, so each flag pairs only with its own status; flags (true,
        // false, false) match only CLEARED, and all three false match nothing.
        return this._allowCleared && clearedStatus == AbstractTxn.ClearedStatus.CLEARED || this._allowReconciling && clearedStatus == AbstractTxn.ClearedStatus.RECONCILING || this._allowUncleared && clearedStatus == AbstractTxn.ClearedStatus.UNRECONCILED;
    }

    public boolean matchesAll() {
        // Returns false even when all three flags are set, because the flags are not consulted.
        return false;
    }
}
