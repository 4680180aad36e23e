/*
 * Holds the resource key strings used in this package; the private constructor stops instances
 * from being made.
 */
package com.pelnovia.apps.md.view.gui.select;

final class L10NSelect {
	private L10NSelect() {
		/*
		 * Do not instantiate
		 */
	}

	public static final String FIND_CATEGORIES_SELECT_TEXT="select";
	public static final String FIND_CATEGORIES_SELECT_MNC="findCategoriesSelect.mnemonic";
	public static final String ACCOUNTSELECT_TITLE="sel_categories";
	/**
	 * These keys are visible only within this package, unlike the public ones above.
	 */
	static final String ACCOUNT_NAME="account_name";
	static final String TYPE="type";
	static final String EXCEPT_TYPE="except_type";
	static final String SELECT="select";
	static final String ALL="all";
	static final String NONE="none";
	static final String SHOW="show";
	
	
}
