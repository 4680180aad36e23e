/*
 * Keeps a Swing list of the reminders in one ReminderSet, filtered by a case-insensitive
 * description search and ordered by description. The constructor registers the model as a listener
 * on the set, and goneAway detaches it. In between, each added, removed or modified reminder is
 * placed into or taken out of the list one row at a time, with a matching interval event.
 * setSearchString instead clears and refills the whole list. Ordering uses String.compareTo, so it
 * is case-sensitive while the filter is not.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;

/**
 * list contents for the reminder items, sorted by description.
 */
public class ReminderListModel
	extends AbstractListModel<Reminder>
	implements ReminderListener
{

	private ReminderSet reminderSet;
	private AccountBook book;
	private ArrayList<Reminder> currentReminders;
	/** Only reminders whose description contains this text (any case) are listed. */
	private String searchString = "";
	
	public ReminderListModel(ReminderSet reminderSet)
	{
		this.reminderSet = reminderSet;
		book = reminderSet.getAccountBook();
		currentReminders = new ArrayList<Reminder>();
		for (Reminder r : reminderSet.getAllReminders())
		{
			if (matchesSearch(r)) currentReminders.add(r);
		}
		// From here until goneAway, the set sends add, remove and modify callbacks to this model.
		reminderSet.addReminderListener(this);
		sortReminders();
        fireContentsChanged(this, 0, currentReminders.size()-1);
	}

	public synchronized void sortReminders() {
	    synchronized(this) {
	        sortReminders(currentReminders);
	    }
        fireContentsChanged(this, 0, currentReminders.size()-1);	    
	}
	
	public int getSize() {
		return currentReminders.size();
	}

	public void goneAway()
	{
		// remove tx listeners
		reminderSet.removeReminderListener(this);
	}
	
	/**
	 * This removes the reminder through the book's reminder set; the row only leaves this list
	 * through reminderRemoved, reminderModified or a new search.
	 */
	public void recordDeletedReminder(Reminder r) {
	    book.getReminders().removeReminder(r);
	}

	public synchronized void reminderRemoved(Reminder r)
	{
		int index = currentReminders.indexOf(r);
		if (index>=0) removeReminderAt(index);
	}

	public synchronized void reminderAdded(Reminder r)
	{
		insertReminder(r, -1);
	}
	
	public void reminderModified(Reminder r)
	{
		// A reminder hidden by the filter gives -1, and insertReminder then adds it only if its
		// new description matches.
		int index = currentReminders.indexOf(r);
		insertReminder(r, index);
	}

	/**
	 * A reminder that no longer matches is dropped if it is listed. An unlisted one gets a sorted
	 * insert. A listed one that is out of order with its neighbours is removed and reinserted;
	 * otherwise it stays where it is.
	 */
	private void insertReminder(Reminder r, int currentIndex)
	{
		if (!matchesSearch(r)) {
			if (currentIndex>=0) removeReminderAt(currentIndex);
			return;
		}
		if (currentIndex<0) {
			// we didn't have it, insert into list 
			insertSortedReminder(r);
			fireContentsChanged(this, 0, currentReminders.size());
		} else {
			// we did have it, make sure it is still sorted
			if (!isReminderSorted(currentIndex, r))
			{
				removeReminderAt(currentIndex);
				insertSortedReminder(r);
			}
		}
	}
	
	private synchronized void insertSortedReminder(Reminder r)
	{
		// The loop scans from the end for the last description not greater than the new one and
		// inserts after it, so equal descriptions keep their arrival order. Rows Gas and Rent with
		// a new Phone put Phone at index 1; if no description compares lower, the reminder goes to
		// index 0.
		for (int i=currentReminders.size()-1;i>=0;i--)
		{
			Reminder compRem = currentReminders.get(i);
			if (compRem.getDescription().compareTo(r.getDescription()) <= 0)
			{
				insertReminderAt(r, i+1);
				return;
			}
		}
		insertReminderAt(r, 0);
	}

	private void insertReminderAt(Reminder r, int i)
	{
		currentReminders.add(i, r);
		fireIntervalAdded(this, i, i);
	}

	/**
	 * Only the two neighbours are checked, which is enough because all the other rows are still in
	 * order.
	 */
	private boolean isReminderSorted(int index, Reminder r)
	{
		boolean isSorted = true;
		if (index>0)
		{
			Reminder prev = currentReminders.get(index-1);
			if (prev.getDescription().compareTo(r.getDescription()) > 0)
			{
				// it is not sorted
				return false;
			}
		}
		if (index<currentReminders.size()-1)
		{
			Reminder next = currentReminders.get(index+1);
			if (next.getDescription().compareTo(r.getDescription()) < 0)
			{
				return false;
			}
		}
		return true;
	}

	private void removeReminderAt(int index)
	{
		currentReminders.remove(index);
		fireIntervalRemoved(this, index, index);
	}

    public static void sortReminders(ArrayList<Reminder> reminders) {
        Collections.sort(reminders, new Comparator<Reminder>() {
        	public int compare(Reminder o1, Reminder o2) {
        	    return o1.getDescription().compareTo(o2.getDescription());
        	}});
    }

	public int getRowCount() {
		return currentReminders.size();
	}

	public Reminder getElementAt(int index) {
		return currentReminders.get(index);
	}    

	/** Lists only the reminders whose description contains the given text, ignoring case. */
	public synchronized void setSearchString(String search) {
		// The text is stored trimmed and lowercased so matchesSearch can test it against
		// lowercased descriptions; null means no filter.
		searchString = search == null ? "" : search.trim().toLowerCase();
		int oldSize = currentReminders.size();
		currentReminders.clear();
		// The whole old range is reported removed before the refill. An empty list fires nothing,
		// which avoids the range 0 to -1.
		if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
		for (Reminder r : reminderSet.getAllReminders()) {
			if (matchesSearch(r)) currentReminders.add(r);
		}
		sortReminders(currentReminders);
		if (!currentReminders.isEmpty()) fireIntervalAdded(this, 0, currentReminders.size() - 1);
	}

	private boolean matchesSearch(Reminder r) {
		// A search of " Rent" becomes "rent" and matches "Pay RENT".
		return searchString.isEmpty() || r.getDescription().toLowerCase().contains(searchString);
	}

	/** The row of the given reminder, or null if it is not listed. */
	public synchronized Integer indexOf(Reminder r) {
		int index = currentReminders.indexOf(r);
		// The index is boxed so callers can tell an unlisted reminder by null instead of -1.
		return index < 0 ? null : index;
	}
}
