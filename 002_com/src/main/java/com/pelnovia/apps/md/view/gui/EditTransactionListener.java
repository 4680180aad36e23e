package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;

/**
 * Callbacks from a transaction editor to whoever owns the edited transaction.
 */
public interface EditTransactionListener {

    /**
     * Indicates that a txn was recorded and needs to be posted to the model.
     */
    void txnRecorded(AbstractTxn txn);

    /**
     * Indicates that a txn was deleted
     */
    void txnDeleted(AbstractTxn txn);

    /**
     * Cancels the current edits
     */
    void cancelEdits();

}
