/*
 * Lists the kinds of account balance, each carrying a resource key and a config key, and turns a
 * stored ordinal back into a constant.
 */
package com.pelnovia.apps.md.model;

public enum BalanceType implements DisplayableObject {
	CURRENT_BALANCE("rec_curr_bal", "current"), BALANCE("balance", "future"), CLEARED_BALANCE("cleared_balance", "cleared"),
	CONFIRMED_BALANCE("confirmed_balance", "confirmed"), UNCONFIRMED_TOTAL("unconfirmed_total", "unconfirmed");

	public static final BalanceType DEFAULT = CURRENT_BALANCE;
	private final String _resourceKey;
	private final String _configKey;
	
	private BalanceType(String resourceKey, String configKey) {
		_resourceKey = resourceKey;
		_configKey = configKey;
	}

	public String getResourceKey() {
		return _resourceKey;
	}

	public String getConfigKey() {
		return _configKey;
	}

	/**
	 * Matches by declaration order, so 1 gives BALANCE; any value outside 0 to 4, such as 7 or -1,
	 * yields DEFAULT.
	 */
	public static BalanceType fromInt(int value) {
		for (BalanceType type : values())
			if (type.ordinal() == value)
				return type;
		return DEFAULT;
	}
}
