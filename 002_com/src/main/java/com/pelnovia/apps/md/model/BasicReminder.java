/*
 * Holds a reminder with a memo and hands its schedule to Reminder; one constructor converts long
 * dates to int form through Util, and the other passes int dates as they are.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

public class BasicReminder extends Reminder {
	private String memo;
	
	public BasicReminder(long id, String description, long initialDate,
			long dateAcked, long lastDate, int[] daysOfWeek,
			int daysOfWeekModifier, int[] daysOfMonth, int everyNDays,
			boolean everyYear, String memo) {
		// A lastDate of 0 is passed on as 0 instead of being converted.
		super(
			id,
			description,
			Util.convertLongDateToInt(initialDate),
			Util.convertLongDateToInt(dateAcked),
			lastDate == 0 ? 0
					: Util.convertLongDateToInt(lastDate), daysOfWeek,
			daysOfWeekModifier, daysOfMonth, everyNDays, everyYear);
		
		this.memo = memo;
	}
	
	public BasicReminder(long id, String description, int initialDate,
			int dateAcked, int lastDate, int[] daysOfWeek,
			int daysOfWeekModifier, int[] daysOfMonth, int everyNDays,
			boolean everyYear, String memo) {
		super(id, description, initialDate, dateAcked, lastDate, daysOfWeek,
				daysOfWeekModifier, daysOfMonth, everyNDays, everyYear);
		this.memo = memo;
	}
	
	public int getReminderType() {
		// 1 is the basic reminder type
		return 1;
	}
	
	public String getMemo() {
		return memo;
	}
	
	public void setMemo(String memo) {
		// Marks the reminder dirty only when the memo changes; a null argument throws
		// NullPointerException.
		if (!memo.equals(this.memo))
			setDirty();
		this.memo = memo;
	}
}
