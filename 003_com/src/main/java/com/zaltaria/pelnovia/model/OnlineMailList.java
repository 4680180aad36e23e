package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores messages returned from the online provider as part of the protocol. These messages are managed
 * by Pelnovia - but are not currently manipulated by the user.
 * 
 * This is a syncable, persistent list. The actual list of messages is saved in the
 * "mails" field.
 */
public class OnlineMailList extends PelnoviaSyncableItem {
  
  public static final String SYNCABLE_TYPE_VALUE = "olmail";
  private ArrayList<OnlineMail> internalMessages = new ArrayList<OnlineMail>();
  
  public OnlineMailList(AccountBook book) {
    super(book);
  }
  
  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  @Override
  protected synchronized void itemWasUpdated() {
    // Rebuilds the wrapper list from the synced record, so any OnlineMail held from before is no
    // longer part of the list.
    List<SyncRecord> msgsInfo = this.info.getSublist("mails");
    this.internalMessages = new ArrayList<OnlineMail>();
    for (SyncRecord msgInfo : msgsInfo) {
      this.internalMessages.add(new OnlineMail(this, msgInfo));
    }
  }
  
  @Override
  protected synchronized void itemWillSync() {
    // Copies each mail's record back into "mails" before sync; mails added or removed only in
    // memory are persisted only here.
    List<SyncRecord> txnsInfo = new ArrayList<SyncRecord>();
    for (OnlineMail txn : this.internalMessages) {
      txnsInfo.add(txn.getInfo());
    }
    
    this.info.put("mails", txnsInfo);
  }  
  
  public synchronized void clearAllMails() {
    // Only clears memory; the stored "mails" field keeps its old contents until the next
    // itemWillSync.
    this.internalMessages.clear();
  }
  
  public int getMailCount() {
    // Not synchronized, so the count can be stale while another thread changes the list.
    return this.internalMessages.size();
  }

  
  public synchronized OnlineMail getMailByID(String mailID) {
    if (mailID == null) return null;
    
    for (OnlineMail msg : this.internalMessages) {
      // A mail without an ID returns null from getMailID and simply does not match.
      if (mailID.equals(msg.getMailID())) {
        return msg;
      }
    }
    return null;
  }

  /**
   * Returns true if the current object is attached to the service provided.
   */
  boolean isAttachedToService(OnlineService svc) {
    // The link is kept as the service UUID under "svcid"; a missing link means not attached.
    String svcID = this.info.getString("svcid", null);
    if (svcID == null) return false;
    return svcID.equals(svc.getUUID());
  }
  
  /**
   * Changes the service associated with this object - the previous service will
   * be disassociated.
   */
  void setAttachedService(OnlineService svc) {
    // Passing null clears the link, so isAttachedToService then returns false for every service.
    this.setParameter("svcid", svc == null ? null : svc.getUUID());
  }
  
  static final String getMailID(SyncRecord info) {
    return info.getString("mailid", null);
  }

  static final void setMailID(SyncRecord info, String mailID) {
    info.put("mailid", mailID);
  }
  
  
  public synchronized List<OnlineMail> getAllMessages() {
    // Returns a copy so callers can iterate it while the list changes.
    return new ArrayList<OnlineMail>(internalMessages);
  }
  
  public synchronized boolean removeMessage(OnlineMail message) {
    return internalMessages.remove(message);
  }
  
  public OnlineMail newMail() {
    // The new mail is not in the list yet; it only joins through addNewMail.
    return new OnlineMail(this, new SyncRecord());
  }
  
  public synchronized void addNewMail(OnlineMail mail) {
    // Uses indexOf, which falls back to Object.equals and so identity for OnlineMail, so two
    // separate objects with the same ID both get added.
    if (internalMessages.indexOf(mail) < 0) {
      mail.setMailList(this);
      internalMessages.add(mail);
    } else {
      // this is a problem, this is catching a possible bug elsewhere
      System.err.println("Warning: tried to add online mail to list more than once!");
      System.err.println("   mail: " + mail);
      System.err.println("   list: " + internalMessages);
    }
  }
  
  void notifyOnlineListeners() {
    // do nothing
  }

}
