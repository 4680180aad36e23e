/*
 * Manages the book's contacts, which live as syncable "contact" items, so adding and removing an
 * entry simply syncs or deletes that item. loadFromLegacyData moves an older encoding, kept in the
 * root account's "addressbook" parameter, into such items and then drops the old parameter and
 * local-storage key.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StreamVector

class AddressBook(private val book: AccountBook) {
    fun loadFromLegacyData() {
        val addressBookInfo = StreamTable()
        try {
            val oldEncodedValue = book.getRootAccount().getParameter("addressbook", null)
            if (oldEncodedValue != null) {
                addressBookInfo.readFrom(oldEncodedValue)
            }
        } catch (e: Exception) {
            System.err.println("Error reading addressbook: $e")
        }
        // An empty table returns before the removal steps, so nothing is deleted.
        if (addressBookInfo.size <= 0) {
            // there is nothing there
            return
        }

        val entries = addressBookInfo["entries"] as StreamVector?
        if (entries != null) {
            for (obj in entries) {
                if (obj is StreamTable) {
                    AddressBookEntry(book, obj).syncItem()
                } else {
                    AppDebug.ALL.log("Found address book entry that was not a streamtable: $obj")
                }
            }
        }
        // read the legacy data so presumably we can wipe it now
        book.rootAccount?.removeParameter("addressbook")
        book.localStorage
            ?.remove("addressbook")
    }

    fun getEntryWithID(id: Int): AddressBookEntry? {
        return getEntryWithID(id.toLong())
    }

    fun getEntryWithID(id: Long): AddressBookEntry? {
        // -1 is what getID returns when an entry has no identifier, so it never matches.
        if (id == -1L) {
            return null
        }
        // Linear scan, so with duplicate IDs the first entry found is returned.
        for (entry in getAllEntries()) {
            if (entry.getID() == id) {
                return entry
            }
        }
        return null
    }

    fun getAllEntries(): MutableList<AddressBookEntry> {
        return book.getItemsWithType("contact").filterIsInstance(AddressBookEntry::class.java)
                .toMutableList()
    }

    fun addEntry(theEntry: AddressBookEntry) {
        theEntry.syncItem()
    }

    fun removeEntry(theEntry: AddressBookEntry) {
        theEntry.deleteItem()
    }

    companion object {
        @JvmField
        val comparator = Comparator { o1: AddressBookEntry, o2: AddressBookEntry ->
            val comp = o1.name!!.compareTo(o2.name!!)
            if (comp != 0) { comp } else { o1.uuid.compareTo(o2.uuid) }
        }
    }
}
