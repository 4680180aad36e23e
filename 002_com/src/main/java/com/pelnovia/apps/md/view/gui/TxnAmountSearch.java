/*
 * Matches a transaction whose amount, as an absolute double in its account's currency, lies in an
 * inclusive range. By default the other sides of the transaction are checked too, and any one side
 * in range is enough.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

/**
 * A class for searching for transactions that lie between the given
 * range.
 */
public class TxnAmountSearch implements TxnSearch {
    private final double minValue, maxValue;
    private final boolean _checkBothSides;

    public TxnAmountSearch(double val) {
        // A single value matches only amounts whose absolute value equals it exactly.
        this(val, val);
    }

    public TxnAmountSearch(double min, double max) {
        this(min, max, true);
    }

    /**
     * @param checkBothSides Specifies whether this search should apply to both sides
     * of this transaction.
     */
    public TxnAmountSearch(double min, double max, boolean checkBothSides) {
        // Signs and argument order are ignored: (-50, 20) becomes the range 20 to 50.
        minValue = Math.min(Math.abs(min), Math.abs(max));
        maxValue = Math.max(Math.abs(min), Math.abs(max));
        _checkBothSides = checkBothSides;
    }

    public boolean matchesAll() {
        return false;
    }
    
    public final boolean matches(Txn txn) {
        double val = Math.abs(txn.getAccount().getCurrencyType().getDoubleValue(txn.getValue()));

        if (val >= minValue && val <= maxValue) {
            return true;
        }

        if (_checkBothSides) {
            // Each other side is valued in its own account's currency, and the first one in range
            // ends the search.
            for (int index = txn.getOtherTxnCount() - 1; index>=0; index--) {
                AbstractTxn otxn = txn.getOtherTxn(index);
                val = Math.abs(otxn.getAccount().getCurrencyType().getDoubleValue(otxn.getValue()));

                if ( val >= minValue && val <= maxValue) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
