package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for keeping track of the list of online payments.
 *
 */
public class OnlinePaymentList extends PelnoviaSyncableItem {

    public static final String SYNCABLE_TYPE_VALUE = "olpmts";

    private ArrayList<OnlinePayment> paymentList = new ArrayList<OnlinePayment>();
    private ArrayList<OnlinePaymentListener> listeners = new ArrayList<OnlinePaymentListener>();

    public OnlinePaymentList(AccountBook book, StreamTable infoTable) {
        super(book);

        // load the stored info by invoking `itemWasUpdated` with it
        itemWasUpdated(SyncRecord.createFrom(infoTable));
    }

    public OnlinePaymentList(AccountBook book) {
        super(book);
    }

    @Override
    public final String getSyncItemType() {
        return SYNCABLE_TYPE_VALUE;
    }

    @Override
    public synchronized void itemWasUpdated() {
        // Rebuilds from the record, discarding any in-memory payment objects. Earlier references
        // still point at records that are no longer in the list.
        paymentList.clear();
        List<SyncRecord> syncRecords = info.getSublist("payments");
        for (SyncRecord syncRecord : syncRecords) {
            paymentList.add(new OnlinePayment(this, syncRecord));
        }
        notifyOnlineListeners();
    }

    @Override
    public synchronized void itemWillSync() {
        // Before syncing, the record's "payments" sublist is replaced from the in-memory list.
        // Removals and additions made since the last sync reach the stored data only here.
        ArrayList<SyncRecord> paymentRecords = new ArrayList<SyncRecord>();
        for (OnlinePayment payment : paymentList) {
            paymentRecords.add(payment.getInfo());
        }
        info.put("payments", paymentRecords);
    }

    /**
     * Deletes all payments in the list, and notifies listeners.
     */
    public synchronized void clearAllPayments() {
        paymentList.clear();
        notifyOnlineListeners();
    }

    /*
	 * Special information regarding the set of downloaded payments
	 */

    /**
     * Retrieves the payment list sync token.
     *
     * @return The sync token, or null if there is none
     */
    public String getPaymentListSyncToken() {
        return info.getString("plsync_token", null);
    }

    /**
     * Sets the payment list sync token, and notifies listeners.
     *
     * @param syncToken The sync token
     */
    public void setPaymentListSyncToken(String syncToken) {
        info.put("plsync_token", syncToken);
        notifyOnlineListeners();
    }

    /*
     * Manage the list of payments
     */

    /**
     * Retrieves the number of online payments in the list.
     *
     * @return The number of payments
     */
    public int getPaymentCount() {
        return paymentList.size();
    }

    /**
     * Retrieves the online payment that is associated with the specified
     * payment ID. If no payment is identified by the ID, then null is returned.
     *
     * @param id The payment ID
     * @return The matching payment, or null
     */
    public synchronized OnlinePayment getPaymentByID(String id) {
        if (id == null)
            return null;
        for (OnlinePayment payment : paymentList) {
            if (id.equals(payment.getPaymentID()))
                return payment;
        }
        return null;
    }

    /**
     * Retrieves the payment at a particular index in the list.
     *
     * @param i The index
     * @return The payment, or null if the index is out of range
     */
    public synchronized OnlinePayment getPayment(int i) {
        if ((i >= paymentList.size()) || (i < 0))
            return null;
        return paymentList.get(i);
    }

    /**
     * Retrieves the index for the specified payment object
     *
     * @param payment
     * @return The index into the list, or -1 if payment is not in the list
     */
    public synchronized int indexOf(OnlinePayment payment) {
        if (payment == null)
            return -1;
        // Searches from the end and matches with isSameAs, so a copy with the same ID in this list
        // counts as present. addNewPayment relies on this to reject duplicates.
        for (int i = paymentList.size() - 1; i >= 0; i--) {
            if (payment.isSameAs(paymentList.get(i)))
                return i;
        }
        return -1;
    }

    /**
     * Removes an online payment from the online payment list. Note that this
     * will not remove any transactions user may have created from the payment
     *
     * @param i The index of the payment to delete.
     */
    public synchronized void removePayment(int i) {
        if ((i < 0) || (i >= paymentList.size()))
            return;
        OnlinePayment payToDel = paymentList.remove(i);
        if (payToDel != null) {
            notifyOnlineListeners();
        }
    }

    /**
     * Removes an online payment from the online payment list. Note that this
     * will not remove any transactions user may have created from the payment
     *
     * @param payment The payment to delete
     * @return True if the payment was deleted
     */
    public synchronized boolean removePayment(OnlinePayment payment) {
        int idx = indexOf(payment);
        if (idx >= 0) {
            removePayment(idx);
            // Listeners are notified twice: once inside removePayment(int) and again here.
            notifyOnlineListeners();
            return true;
        }
        return false;
    }

    /**
     * Creates a new, empty payment belonging to this list, using the payee
     * list ID of the given payee if there is one. The payment is not added
     * to the list.
     *
     * @return The new payment
     */
    public synchronized OnlinePayment newPayment(OnlinePayee payee) {
        SyncRecord info = new SyncRecord();
        OnlinePayment pmt = new OnlinePayment(this, info);
        if (payee != null) {
            pmt.setPayeeListID(payee.getPayeeListID());
        }
        return pmt;
    }

    /**
     * Adds an online payment to the list, unless it is already there.
     *
     * @param pmt The payment to add
     */
    public synchronized void addNewPayment(OnlinePayment pmt) {
        if (indexOf(pmt) >= 0) {
            System.err.println("Warning: tried to add online payment to list more than once!");
            System.err.println("payment: " + pmt);
            System.err.println(" list: " + paymentList);
            return;
        }
        // The payment is re-pointed at this list before insertion, so a payment created for
        // another list now belongs here.
        pmt.setPaymentList(this);
        paymentList.add(pmt);
        notifyOnlineListeners();
    }

    /**
     * Iterates through the list of payments, removing any that were due more
     * than 30 days ago
     */
    public synchronized void clearOldPayments() {
        boolean wasRemoval = false;
        for (int i = paymentList.size() - 1; i >= 0; i--) {
            OnlinePayment pmt = getPayment(i);
            if (pmt == null)
                continue;
            // The cutoff is 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000. The long
            // literals keep the product from overflowing int. Walking backward keeps indexes valid
            // while removing.
            if (System.currentTimeMillis() - pmt.getDateDue() > 30L * 24L * 60L * 60L * 1000L) {
                paymentList.remove(i);
                wasRemoval = true;
            }
        }
        if (wasRemoval)
            notifyOnlineListeners();
    }

    /*
     * Listener methods
     */

    void notifyOnlineListeners() {
        // This is called while the list's lock is held in most paths, so listeners run under that
        // lock. A listener that adds or removes listeners during the loop triggers a
        // ConcurrentModificationException.
        for (OnlinePaymentListener l : listeners) {
            l.onlinePaymentsModified(this);
        }
    }

    /**
     * Adds the specified listener. This listener will get notified whenever the
     * list of payments is modified
     *
     * @param l The payment listener
     */
    public synchronized void addListener(OnlinePaymentListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * Removes the specified listener
     *
     * @param l The payment listener
     */
    public void removeListener(OnlinePaymentListener l) {
        listeners.remove(l);
    }

    @Override
    public String toString() {
        return "OnlinePaymentList " + paymentList;
    }
}
