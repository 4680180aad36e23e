package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

/**
 * Gateway to the data in the address book, saved in root account preferences.
 */
public class AddressBook {
  /** Reference to the root account, for storing the address book independently. */
  private RootAccount rootAccount;
  /** The address book information (stored in the root account). */
  private StreamTable addressBookInfo;
  /** The address book entries. */
  private StreamVector entries;
  /** Base for the next id to hand out to an AddressEntry added to the address book. */
  private long nextAvailableID;

  /** Constructor. */
  public AddressBook(RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    this.addressBookInfo = new StreamTable();
    try {
      // A missing or unreadable "addressbook" parameter leaves an empty table, so the book starts
      // with no entries.
      this.addressBookInfo.readFrom(
        rootAccount.getParameter("addressbook", "{}")
      );
    }
    catch (Exception e) {
      System.err.println("Error reading addressbook: " + e);
    }
    this.entries = (StreamVector)addressBookInfo.get("entries");
    if (this.entries == null) {
      this.entries = new StreamVector();
      addressBookInfo.put("entries", this.entries);
    }
    // The counter is computed before the missing IDs are assigned, so the new IDs come after the
    // highest existing one.
    calculateNextAvailableID();
    // force all current entries to have a valid ID
    for (int count = 0; count < getSize(); count++) {
      if (getEntry(count).getID() == -1) {
        // hasn't been set yet, so let's do it now...
        getEntry(count).setID(getNextID());
      }
    }
    // ensure that the entries are in a consistent (non-random) order
    sortEntries();
  }

  /**
   * Stores the address book entries in a consistent order, not just a random one.
   * Currently, we base the sort on the names of the address book entries, and
   * on their unique identifiers in the event that we run into duplicate names.
   * Sorts in place in the entries StreamVector. */
  public synchronized void sortEntries() {
    int sz = entries.size();
    // This is an in-place exchange sort, quadratic in the entry count; ties on both name and ID
    // keep no defined order.
    for (int i = 0; i < sz; i++) {
      for (int j = i+1; j < sz; j++) {
        // compare entries, swapping places as necessary
        if (compare(entries.elementAt(i), entries.elementAt(j)) > 0) {
          Object tmp = entries.elementAt(i);
          entries.setElementAt(entries.elementAt(j), i);
          entries.setElementAt(tmp, j);
        }
      }
    }
  }

  private static int compare(Object obj1, Object obj2) {
    StreamTable addr1 = (StreamTable)obj1;
    StreamTable addr2 = (StreamTable)obj2;
    // compare the names of the two address book entries
    int result = addr1.getStr("name", "").compareTo(addr2.getStr("name", ""));
    if (result != 0) {
      return result;
    }
    // if names are equal, compare ID numbers (this catches dups)
    return (int)( addr1.getLong("identifier", -1)-addr2.getLong("identifier", -1) );
  }

  /**
   * Saves the address book's state in the root account preferences.
   */
  void save() {
    rootAccount.setPreference("addressbook", addressBookInfo.writeToString());
  }

  /** Returns the next available ID long to be used in the address book.*/
  private synchronized long getNextID() {
    // The counter is pre-incremented after being set to highest+1, so the first ID handed out is
    // highest+2; for example, with a highest ID of 5, the next ID is 7.
    return ++nextAvailableID;
  }

  /** Returns the AddressEntry with the specified ID, or null if not found. */
  public AddressEntry getEntryWithID(int id) {
    return getEntryWithID((long)id);
  }

  /** Returns the AddressEntry with the specified ID, or null if not found. */
  public AddressEntry getEntryWithID(long id) {
    // -1 marks an entry whose ID is not set, so it never matches.
    if (id == -1) {
      return null;
    }
    AddressEntry entry = null;
    for (int count = 0; count < getSize(); count++) {
      entry = getEntry(count);
      if (entry.getID() == id) {
        return entry;
      }
    }
    return null;
  }

  /** Calculates the next available ID number for use on a new AddressEntry. */
  private void calculateNextAvailableID() {
    long highest = 0;
    for (int count = 0; count < getSize(); count++) {
      if (getEntry(count).getID() > highest) {
        highest = getEntry(count).getID();
      }
    }
    nextAvailableID = (highest + 1);
  }

  /** Adds the AddressEntry to the address book.
   * If the ID number is == -1 (meaning default), then a new ID number is given to the AddressEntry. */
  public void addEntry(AddressEntry theEntry) {
    if (theEntry.getID() == -1) {
      theEntry.setID(getNextID());
    }
    // The entry's table itself is stored, so later setters on theEntry change the book directly.
    // Adding an entry marks the book dirty.
    entries.addElement(theEntry.getTable());
    this.setDirty();
  }

  /** Removes the AddressEntry from the address book. */
  public void removeEntry(AddressEntry theEntry) {
    for (int count = 0; count < getSize(); count++) {
      if (theEntry.isEqualTo(getEntry(count))) {
        // After a removal the next element shifts into this index without being checked, so of two
        // adjacent equal entries only one is removed.
        entries.removeElementAt(count);
      }
    }
    this.setDirty();
  }

  /** Returns the size of the address book. */
  public int getSize() {
    return entries.size();
  }

  /** Returns the nth entry in the address book. */
  public AddressEntry getEntry(int index) {
    // Each call wraps the stored table in a new entry; edits to it write through to the book.
    return new AddressEntry((StreamTable) entries.elementAt(index));
  }

  /** Signals to the root account that the address book has been changed. */
  private void setDirty() {
    rootAccount.addressBookChanged();
  }

  /** Represents an entry in the address book. */
  public class AddressEntry {
    /** Internal storage for the AddressEntry. */
    private StreamTable table;

    /** Constructor. */
    private AddressEntry(StreamTable table) {
      this.table = table;
    }

    /** Constructor -- Creates a new AddressEntry. */
    public AddressEntry() {
      this.table = new StreamTable();
    }

    /** Returns the actual StreamTable of the AddressEntry. */
    public StreamTable getTable() {
      return this.table;
    }

    /** Sets an extra parameter of the address book entry. */
    public void setParameter(String key, String val) {
      table.put("ext."+key, val);
    }

    /** Returns an extra parameter of the address book entry. */
    public String getParameter(String key, String defaultVal) {
      return table.getStr("ext."+key, defaultVal);
    }

    /** Returns the ID number for the entry.
     * If not set, returns -1.
     */
    public long getID() {
      return table.getLong("identifier", -1);
    }

    /** Sets the ID number for the entry. */
    protected void setID(long newID) {
      table.put("identifier", String.valueOf(newID));
    }

    /** Returns the name that is stored in the entry. */
    public String getName() {
      return table.getStr("name", "");
    }

    /** Returns the string representation for an address book entry. */
    public String toString() {
      return getName();
    }

    /** Sets the name for the entry. */
    public void setName(String newName) {
      // A null value counts as a change, so setting null always marks the book dirty.
      boolean isChange = (newName == null || !newName.equals(getName()));
      table.put("name", newName);
      if (isChange) {
        setDirty();
      }
    }

    /** Returns the address stored in the address book entry. */
    public String getAddress() {
      return table.getStr("address", "");
    }

    /** Returns true if the AddressEntry matches for each parameter. */
    public boolean isEqualTo(AddressEntry ae) {
      if ((ae.getName().equals(this.getName())) && (ae.getAddress().equals(this.getAddress()))
          && (ae.getPhoneNumber().equals(this.getPhoneNumber())) && (ae.getEmailAddress().equals(this.getEmailAddress()))
          && (ae.getID() == this.getID())) {
        return true;
      }
      return false;
    }

    /** Sets the address for the entry. */
    public void setAddress(String newAddress) {
      boolean isChange = (newAddress == null || !newAddress.equals(getAddress()));
      table.put("address", newAddress);
      if (isChange) {
        setDirty();
      }
    }

    /** Returns the phone number from the address book entry. */
    public String getPhoneNumber() {
      return table.getStr("phone_number", "");
    }

    /** Sets the phone number for the address book entry. */
    public void setPhoneNumber(String newPhoneNumber) {
      boolean isChange = (newPhoneNumber == null || !newPhoneNumber.equals(getPhoneNumber()));
      table.put("phone_number", newPhoneNumber);
      if (isChange) {
        setDirty();
      }
    }

    /** Returns the e-mail address stored in the address book entry. */
    public String getEmailAddress() {
      return table.getStr("email_address", "");
    }

    /** Sets the e-mail address for the address book entry. */
    public void setEmailAddress(String newEmailAddress) {
      boolean isChange = (newEmailAddress == null || !newEmailAddress.equals(getEmailAddress()));
      table.put("email_address", newEmailAddress);
      if (isChange) {
        setDirty();
      }
    }
  }

}
