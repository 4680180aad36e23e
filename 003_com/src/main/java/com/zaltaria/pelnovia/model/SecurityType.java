package com.zaltaria.pelnovia.model;

/**
 The type of a security account.
*/
public enum SecurityType {
	// The order matters: fromInt() maps ordinals to types
	CD ("sec_cd"),
	BOND ("sec_bond"),
	MUTUAL ("sec_mutual"),
	STOCK ("sec_stock"),
	OPTION ("sec_option"),
	OTHER ("sec_other") ;

	/** The configuration key for the security type */
	public static final String CONFIG_KEY = "sec_type";

	/** The default security type */
	public static final SecurityType DEFAULT = SecurityType.STOCK;

	
	private final String _resourceKey;
	
	SecurityType(String resourceKey) {
		_resourceKey = resourceKey;
	}

	public String getResourceKey() {
		return _resourceKey;
	}
	
	/**
	 * The lookup is by declaration order, so reordering or inserting constants changes which
	 * stored ints map to which types. Values outside 0 to 5 return STOCK.
	 */
	public static SecurityType fromInt(int value) {
		for (SecurityType type : SecurityType.values()) {
			if (type.ordinal() == value) {
				return type;
			}
		}
		return DEFAULT;
	}
}
