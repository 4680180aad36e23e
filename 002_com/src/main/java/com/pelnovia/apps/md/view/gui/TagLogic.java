package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.StringUtils;

/**
 * <p>Describes the logical combination of multiple tags by which a
 * tag view should be filtered.</p>
 */
public enum TagLogic {
    /** Notes that the tag view must match all the specified tags. */
    AND('a'),
    
    /** Notes that the tag view can match any of the specified tags. */
    OR('o'),
    
    /** Notes that the tag view must match exactly the set of tags specified,
     * with no extra tags. */
    EXACT('x');
    
	
	/**
	 * This single character is the form stored in config and read back by fromString.
	 */
	private final char _configKey;
	
	TagLogic(char configKey) {
		_configKey = configKey;
	}

	/**
	 * Returns the internal single-character string form of this tag logic.
	 */
	public String getConfigKey() {
		return String.valueOf(_configKey);
	}

	/**
	 * Converts the provided internal string form of a tag logic.
	 * @param config value of the tag logic as stored in config
	 * @return an appropriate tag logic for this configuration
	 */
	public static TagLogic fromString(String config) {
		// default value is OR
		if (StringUtils.isBlank(config))
			return OR;
		
		// Only the first non-blank character counts, and case matters: "and" gives AND, "x" gives
		// EXACT, while "A" or any unknown key gives OR.
		char key = config.trim().charAt(0);
		if (key == 'a')
			return AND;
		if (key == 'x')
			return EXACT;
		return OR;
	}
}
