/*
 * Keeps an in-memory list of OnlineMail objects that is mirrored into this item's sync record
 * under "mails". itemWasUpdated rebuilds the list from the record, and itemWillSync writes each
 * mail's info back. The record also stores "svcid", which links the list to an online service.
 * List changes are synchronized on the instance.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord

class OnlineMailList
/**
 * Constructor for a new mail list.
 */(book: AccountBook) : PelnoviaSyncableItem(book) {
    private var internalMessages = ArrayList<OnlineMail>()
    private val syncItemType = SYNCABLE_TYPE_VALUE
    @Synchronized
    override fun itemWasUpdated() {
        // Replaces the whole list from the record's "mails" sublist, so OnlineMail objects that
        // callers still hold are no longer part of this list afterwards.
        val msgsInfo = info.getSublist("mails")
        internalMessages = ArrayList<OnlineMail>()
        for (msgInfo in msgsInfo) {
            internalMessages.add(OnlineMail(this, msgInfo))
        }
    }

    @Synchronized
    override fun itemWillSync() {
        val txnsInfo = ArrayList<SyncRecord?>()
        for (txn in internalMessages) {
            txnsInfo.add(txn.info)
        }
        // Until this runs, adds, removals and clears change only the in-memory list, not the
        // record.
        info.put("mails", txnsInfo)
    }

    @Synchronized
    fun clearAllMails() {
        internalMessages.clear()
    }

    val mailCount: Int
        get() = internalMessages.size

    @Synchronized
    fun getMailByID(id: String?): OnlineMail? {
        if (id == null) {
            return null
        }
        for (msg in internalMessages) {
            if (msg.getMailID() == id) {
                return msg
            }
        }
        return null
    }

    fun isAttachedToService(svc: OnlineService): Boolean {
        val string = info.getString("svcid", null) ?: return false
        var svcID = string
        return svcID == svc.uuid
    }

    fun setAttachedService(svc: OnlineService?) {
        // Stores the service uuid under "svcid", or null when no service is given;
        // isAttachedToService compares against this value.
        setParameter("svcid", if (svc != null) svc.uuid else null)
    }

    @get:Synchronized
    val allMessages: List<OnlineMail>
        get() {
            // Returns a copy, so callers can iterate or modify it without affecting the list or
            // holding the lock.
            return ArrayList<OnlineMail>(this.internalMessages)
        }

    @Synchronized
    fun removeMessage(message: OnlineMail): Boolean {
        return internalMessages.remove(message)
    }

    /**
     * Create a new, empty mail for this list. It is not added to the list until
     * addNewMail() is called.
     */
    fun newMail(): OnlineMail {
        return OnlineMail(this, SyncRecord())
    }

    @Synchronized
    fun addNewMail(mail: OnlineMail) {
        // indexOf uses equals, so a mail equal to one already present is rejected and is only
        // reported on standard error.
        if (internalMessages.indexOf(mail) < 0) {
            mail.setMailList(this)
            internalMessages.add(mail)
        } else {
            System.err.println("Warning: tried to add online mail to list more than once!")
            System.err.println("   mail: " + mail)
            System.err.println("   list: " + internalMessages)
        }
    }

    fun notifyOnlineListeners() {
    }

    override fun getSyncItemType(): String {
        return syncItemType
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE: String = "olmail"

        fun getMailID(info: SyncRecord): String? {
            return info.getString("mailid", null)
        }

        fun setMailID(info: SyncRecord, id: String) {
            (info as MutableMap<String?, String?>).put("mailid", id)
        }
    }
}
