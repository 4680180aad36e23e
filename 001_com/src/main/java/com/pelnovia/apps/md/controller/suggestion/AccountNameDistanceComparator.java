package com.pelnovia.apps.md.controller.suggestion;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.util.StringUtils;

import java.util.Comparator;

/**
 * Orders accounts by the Levenshtein distance of their full names from a base string
 */
public class AccountNameDistanceComparator implements Comparator<Account>
{
	/**
	 * Shared by all comparisons; set it before sorting, since changing it mid-sort breaks the
	 * ordering contract.
	 */
	private String baseString;
	
	public void setBaseString(String s)
	{
		this.baseString = s;
	}

	@Override
	public int compare(Account o1, Account o2)
	{
		// Each comparison recomputes both distances, so sorting n accounts costs O(n log n)
		// distance computations.
		int score1 = StringUtils.computeLevenshteinDistance(baseString, o1.getFullAccountName());
		int score2 = StringUtils.computeLevenshteinDistance(baseString, o2.getFullAccountName());
		
		if (score1 < score2)
			return -1;
		else if (score1 > score2)
			return 1;
		
		return 0;
	}
}
