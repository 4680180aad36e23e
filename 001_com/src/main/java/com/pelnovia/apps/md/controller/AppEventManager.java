/*
 * Broadcasts application events, identified by strings sharing one prefix, to registered listeners
 * and then to extensions through the owning Main. Listeners run in registration order on the
 * thread that calls fireEvent. Each call is timed, and any listener taking over 0.2 seconds is
 * logged. A Throwable from one listener is logged and caught, so the remaining listeners and the
 * extension forward still run.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.AppDebug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventManager {
	/**
	 * Every event ID below is this prefix plus a suffix, so FILE_OPENED is "md:file:opened".
	 */
	private final static String PREFIX = "md:";

	public static final String ONLINE_DOWNLOAD_STARTED = PREFIX + "app:onlinedownloadstarted";
	public static final String ONLINE_DOWNLOAD_FINISHED = PREFIX + "app:onlinedownloadfinished";
	public static final String BACKUP_STARTED = PREFIX + "file:backupstarted";
	public static final String BACKUP_FINISHED = PREFIX + "file:backupfinished";
	public static final String FILE_CLOSING = PREFIX + "file:closing";
	public static final String FILE_CLOSED = PREFIX + "file:closed";
	public static final String FILE_OPENING = PREFIX + "file:opening";
	public static final String FILE_OPENED = PREFIX + "file:opened";
	public static final String FILE_BEFORE_SAVE = PREFIX + "file:presave";
	public static final String FILE_AFTER_SAVE = PREFIX + "file:postsave";
	public static final String APP_EXITING = PREFIX + "app:exiting";
	public static final String ACCOUNT_SELECTED = PREFIX + "account:select";
	public static final String HOME_SELECTED = PREFIX + "account:root";
	public static final String GRAPH_REPORT_SELECTED = PREFIX + "graphreport";
	public static final String BUDGET_SELECTED = PREFIX + "viewbudget";
	public static final String REMINDERS_SELECTED = PREFIX + "viewreminders";
	public static final String LICENSE_UPDATED = PREFIX + "licenseupdated";
	
	/**
	 * Copy-on-write lets a listener add or remove listeners while an event is being dispatched
	 * without a ConcurrentModificationException; the running loop keeps the snapshot it started
	 * with.
	 */
	private final List<AppEventListener> eventListeners = new CopyOnWriteArrayList<>();
	private final Main main;

	AppEventManager(Main pelnovia) {
		main = pelnovia;
	}
	
	public void addAppEventListener(AppEventListener lnr) {
		eventListeners.add(lnr);
	}
	
	/**
	 * Returns true only if the listener was registered. Since add accepts duplicates, this removes
	 * just the first occurrence.
	 */
	public boolean removeAppEventListener(AppEventListener lnr) {
		return eventListeners.remove(lnr);
	}
	
	public void fireEvent(String eventID) {
		for(AppEventListener lnr : eventListeners) {
			try {
				long startTime = System.currentTimeMillis();
				lnr.handleEvent(eventID);
				// Milliseconds are converted to seconds, so 250 ms gives 0.25 and is logged, while
				// exactly 200 ms gives 0.2 and is not.
				double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
				if (elapsedTime > 0.2)
					AppDebug.ALL.log("event listener " + lnr + " took a while ("+elapsedTime+" seconds) to respond to event "+eventID);
			}
			catch(Throwable t) { AppDebug.ALL.log("Exception dispatching event: "+eventID+" to: "+lnr, t); }
		}

		// Runs after every listener has been called, including when some of them threw.
		main.sendEventToExtensions(eventID);
	}
}
