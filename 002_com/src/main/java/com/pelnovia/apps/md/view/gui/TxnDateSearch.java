/*
 * Matches transactions whose date, or tax date when asked, lies in an inclusive integer range. The
 * one- and two-argument constructors pass through to the three-argument one with the regular date.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

public class TxnDateSearch implements TxnSearch {

    private final int minValue;
    private final int maxValue;
    private final boolean useTaxDate;

    public TxnDateSearch(int date) {
        this(date, date, false);
    }

    public TxnDateSearch(int minDate, int maxDate) {
        this(minDate, maxDate, false);
    }

    public TxnDateSearch(int minDate, int maxDate, boolean useTaxDate) {
        // swap the bounds if they were given in reverse order
        if (minDate > maxDate) {
            int tmp = minDate;
            minDate = maxDate;
            maxDate = tmp;
        }
        this.minValue = minDate;
        this.maxValue = maxDate;
        this.useTaxDate = useTaxDate;
    }

    public final boolean matches(Txn txn) {
        int date = this.useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        // Both ends are inclusive, so TxnDateSearch(d) matches only transactions dated exactly d,
        // and bounds given as (20, 10) become 10..20 and match 15.
        return date >= this.minValue && date <= this.maxValue;
    }

    public boolean matchesAll() {
        return false;
    }
}
