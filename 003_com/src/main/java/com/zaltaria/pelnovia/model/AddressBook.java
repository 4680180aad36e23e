package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A collection of <code>AddressBookEntry</code> objects for a given <code>AccountBook</code> 
 */
public class AddressBook {
    
	private AccountBook book;
	
	public AddressBook(AccountBook _book) {
		book = _book;
	}
	
    /** 
     * Converts any old address book data stored in the root account into synced entries
     * and then removes the old data
     */
	public void loadFromLegacyData() {
    	StreamTable addressBookInfo = new StreamTable();
    	try {
    		// Legacy data lives in the root account's "addressbook" parameter; when it is absent
    		// nothing is read and the method returns early.
    		String oldEncodedValue = book.getRootAccount().getParameter("addressbook", null);
    		if(oldEncodedValue != null){
	    		addressBookInfo.readFrom(oldEncodedValue);
    		}
    	} catch (Exception e) {
    		// A parse failure is only logged; the table stays empty and the method returns before
    		// removing the legacy data.
    		System.err.println("Error reading addressbook: "+e);
    	}
    	if(addressBookInfo.size() <= 0){
			// no entries were stored in the old format
    		return;
    	}
    	
    	StreamVector entries = (StreamVector)addressBookInfo.get("entries");
		if (entries != null) {
			for (Object o : entries) {
				if (o instanceof StreamTable) {
					AddressBookEntry ae = new AddressBookEntry(book, (StreamTable)o);
					// Each legacy entry becomes its own synced item; non-table elements in the
					// vector are skipped.
					ae.syncItem();
				}
			}
		}
    	
		// remove all items carrying the data from this record.
		book.getRootAccount().removeParameter("addressbook");
		// The legacy data is removed only after all entries are synced, so a failure during
		// conversion leaves the source data in place.
		book.getLocalStorage().remove("addressbook");
    }

	/**
	 * Obtain an AddressBookEntry with the specified ID
	 */
	public AddressBookEntry getEntryWithID(int theID) {
		return getEntryWithID((long)theID);
	}
	
    /**
     * Obtain an <code>AddressBookEntry</code> object with the specified ID
     */
    public AddressBookEntry getEntryWithID(long theID) {
        // -1 is the value getID returns when no identifier is stored, so it never matches a real
        // entry.
        if (theID == -1) {
            return null;
        }
        
        // A linear scan over a fresh list built on every call; the cost grows with the number of
        // entries.
        for (AddressBookEntry entry : getAllEntries()) {
			if (entry.getID() == theID) {
				return entry;
			}
		}

        return null;
    }

    public List<AddressBookEntry> getAllEntries() {
    	ArrayList<AddressBookEntry> abEntries = new ArrayList<AddressBookEntry>();
		// Items of the contact type that are not AddressBookEntry instances are skipped.
		for (SyncableItem item : book.getItemsWithType(AddressBookEntry.SYNCABLE_TYPE_VALUE)) {
			if (item instanceof AddressBookEntry) {
				abEntries.add((AddressBookEntry) item);
			}
		}
		return abEntries;
    }
    
    public void addEntry(AddressBookEntry theEntry) {
    	theEntry.syncItem();
	}
    
    public void removeEntry(AddressBookEntry theEntry) {
		theEntry.deleteItem();
	}

	public static Comparator<AddressBookEntry> comparator = new Comparator<AddressBookEntry>() {
		public int compare(AddressBookEntry o1, AddressBookEntry o2) {
			// Ties on name are broken by UUID so that distinct entries with equal names never
			// compare as equal.
			int result = o1.getName().compareTo(o2.getName());
			if (result != 0) {
				return result;
			}
			return o1.getUUID().compareTo(o2.getUUID());
		}
	};
    
}
