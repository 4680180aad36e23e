/*
 * Sorts accounts by the Levenshtein distance between each full account name and a base string,
 * nearest first; setBaseString must be called before sorting.
 */
package com.pelnovia.apps.md.controller.suggestion;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.util.StringUtils;

import java.util.Comparator;

public class AccountNameDistanceComparator implements Comparator<Account> {

    private String baseString;

    public void setBaseString(String baseString) {
        this.baseString = baseString;
    }

    /**
     * Distances are recomputed on every comparison, and equal distances return 0, so a stable sort
     * keeps those accounts in input order.
     */
    public int compare(Account o1, Account o2) {
        int score1 = StringUtils.computeLevenshteinDistance(baseString,
                o1.getFullAccountName());
        int score2 = StringUtils.computeLevenshteinDistance(baseString,
                o2.getFullAccountName());
        if (score1 < score2) {
            return -1;
        } else if (score1 > score2) {
            return 1;
        }
        return 0;
    }


}
