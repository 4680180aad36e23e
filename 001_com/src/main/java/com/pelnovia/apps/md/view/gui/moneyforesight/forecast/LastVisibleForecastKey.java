/*
 * Wraps an initial string value as a StringType under its own distinct type.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.pelnovia.apps.md.view.gui.moneyforesight.types.StringType;

public class LastVisibleForecastKey extends StringType
{
	public LastVisibleForecastKey(String initialValue)
	{
		super(initialValue);
	}
}
