package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;

/**
 * Describes a single record in an addressbook
 */
public class AddressBookEntry extends PelnoviaSyncableItem {

	public static final String SYNCABLE_TYPE_VALUE = "contact";
	
    /**
     * Creates an AddressBookEntry from legacy data stored in the root account parameters
     */
    AddressBookEntry(AccountBook book, StreamTable legacyInfo) {
		super(book);
		// The legacy table is loaded as if it were a synced update, so its keys become this
		// entry's fields directly.
		itemWasUpdated(SyncRecord.createFrom(legacyInfo));
	}

	/**
     * Constructor to create an empty AddressBookEntry
     */
    public AddressBookEntry(AccountBook book) {
    	super(book);
    }

    
	@Override
	public final String getSyncItemType() {
		return SYNCABLE_TYPE_VALUE;
	}
	
	

    /**
     * Returns the ID for this entry in the addressbook
     */
    public long getID() {
        // -1 means no identifier has been stored.
        return info.getLong("identifier", -1);
    }

    /**
     * Sets the ID for this entry
     */
    protected void setID(long newID) {
        // The ID is stored as a string and read back through getLong.
        info.put("identifier", String.valueOf(newID));
    }

    /**
     * Returns the name for this entry
     */
    public String getName() {
        // Missing fields read as the empty string, never null, which lets isEqualTo call equals
        // without null checks.
        return info.getString("name", "");
    }
    
    /**
     * Returns the name for this entry
     */
    public String toString() {
        return getName();
    }

    /**
     * Sets the name for this entry
     */
    public void setName(String newName) {
        info.put("name", newName);
    }

    /**
     * Returns the address for this entry
     */
    public String getAddressString() {
        return info.getString("address", "");
    }

    /**
     * Sets the address for this entry
     */
    public void setAddressString(String newAddress) {
        info.put("address", newAddress);
    }

    /**
     * Returns the telephone number for this entry
     */
    public String getPhoneNumber() {
        return info.getString("phone_number", "");
    }

    /**
     * Sets the telephone number for this entry
     */
    public void setPhoneNumber(String newPhoneNumber) {
        info.put("phone_number", newPhoneNumber);
    }

    /**
     * Returns the e-mail address for this entry
     */
    public String getEmailAddress() {
        return info.getString("email_address", "");
    }

    /**
     * Sets the e-mail address for this entry
     */
    public void setEmailAddress(String newEmailAddress) {
        info.put("email_address", newEmailAddress);
    }

    /**
	 * Determines whether this entry has the same attributes as another one.  Two 
	 * entries are said to be equal if they share the following attributes: 
	 * <ul>
	 *  <li>name
	 *  <li>address string
	 *  <li>phone number
	 *  <li>email address
	 *  <li>entry ID
	 * </ul>
	 * <code>ae</code> cannot be <code>null</code>.
	 */
    public boolean isEqualTo (AddressBookEntry ae) {
        // Only the listed fields are compared; the UUID is not, so two separate synced items can
        // be equal here.
        if (ae.getName().equals(getName()) &&
            ae.getAddressString().equals(getAddressString()) &&
            ae.getPhoneNumber().equals(getPhoneNumber()) &&
            ae.getEmailAddress().equals(getEmailAddress()) &&
            ae.getID() == getID()) {
            
            return true;
        }   
        return false;
    }


}
