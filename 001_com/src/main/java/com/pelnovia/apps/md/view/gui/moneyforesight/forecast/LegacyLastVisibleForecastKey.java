/*
 * Wraps an initial string value as a separate StringType type, distinct from other keys.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.pelnovia.apps.md.view.gui.moneyforesight.types.StringType;

public class LegacyLastVisibleForecastKey extends StringType
{
	public LegacyLastVisibleForecastKey(String initialValue)
	{
		super(initialValue);
	}
}
