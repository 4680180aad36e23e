/*
 * Orders currency types by the case-sensitive lexicographic order of their toString text, and
 * exposes one shared instance for reuse.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.currency;

import com.zaltaria.pelnovia.model.CurrencyType;

import java.util.Comparator;

public class CurrencyTypeComparator implements Comparator<CurrencyType> {

    public static final Comparator<? super CurrencyType> INSTANCE = new CurrencyTypeComparator();

    @Override
    public int compare(CurrencyType o1, CurrencyType o2) {
        return o1.toString().compareTo(o2.toString());
    }
}
