/*
 * A contact stored as a syncable "contact" item. Every field is read from and written to the
 * item's info map under a string key. The text getters default to an empty string, and the ID
 * defaults to -1.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StreamTable

class AddressBookEntry : PelnoviaSyncableItem {
    private val syncItemType = SYNCABLE_TYPE_VALUE

    constructor(book: AccountBook) : super(book)

    constructor(book: AccountBook, legacyInfo: StreamTable?)
            : this(book) {
        // The legacy table is treated as a map and applied as an update, so the entry starts out
        // with the migrated fields.
        itemWasUpdated(SyncRecord.createFrom(legacyInfo as Map<String, Any>))
    }

    fun getID(): Long = getInfo().getLong("identifier", -1L)

    protected fun setID(newID: Long) {
        // Stored as text and parsed back by getInfo().getLong in getID.
        getInfo()["identifier"] = newID.toString()
    }

    var name: String?
        get() = getInfo().getString("name", "")
        set(newName) { getInfo().put("name", newName) }

    override fun toString() = name!!

    var addressString: String?
        get() = getInfo().getString("address", "")
        set(newAddress) { getInfo().put("address", newAddress) }

    var phoneNumber: String?
        get() = getInfo().getString("phone_number", "")
        set(newPhoneNumber) { getInfo().put("phone_number", newPhoneNumber) }

    var emailAddress: String?
        get() = getInfo().getString("email_address", "")
        set(newEmailAddress) { getInfo().put("email_address", newEmailAddress) }

    /**
     * Compares the contact fields and the identifier, but not the uuid.
     */
    fun isEqualTo(ae: AddressBookEntry): Boolean {
        return ae.name == this.name
                && ae.addressString == this.addressString
                && ae.phoneNumber == this.phoneNumber
                && ae.emailAddress == this.emailAddress
                && ae.getID() == this.getID()
    }

    override fun getSyncItemType(): String {
        return syncItemType
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "contact"
    }
}
