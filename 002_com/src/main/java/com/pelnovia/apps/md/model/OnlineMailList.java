/*
 * Manages mail tables kept in a StreamVector under "mails" in a backing table, and hands out
 * OnlineMail wrappers that share those tables. initMailList finds or creates the vector lazily.
 * Most operations synchronize on the backing table, so lookups, additions and removals do not
 * interleave. Membership is by table reference: indexOf and removeMail(OnlineMail) compare the
 * wrapped table object, so a cloned mail is not found. Each mutation sets a dirty flag.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Vector;

/**
 * contains online bank mail messages
 */

public class OnlineMailList {
  /**
   * The backing table is also the lock for list operations, so it must not be null.
   */
  private StreamTable mailInfo = null;
  /**
   * Cached reference to the "mails" vector; it is null until initMailList runs and again after
   * clearAllMails.
   */
  private StreamVector mailVector = null;
  private boolean dirty = false;

  private Vector listeners = null;

  public OnlineMailList(StreamTable info) {
    this.mailInfo = info;
  }

  public StreamTable getInfo() {
    return mailInfo;
  }

  private void initMailList() {
    synchronized (mailInfo) {
      if (mailVector != null)
        return;
      Object mails = mailInfo.get("mails");
      if (mails != null && mails instanceof StreamVector)
        mailVector = (StreamVector) mails;
      else {
        mailVector = new StreamVector();
        mailInfo.put("mails", mailVector);
      }
    }
  }

  public void clearAllMails() {
    synchronized (mailInfo) {
      // Nulling the cache makes the next access load the new empty vector instead of keeping the
      // old one.
      mailVector = null;
      mailInfo.put("mails", new StreamVector());
      setDirty();
    }
  }

  public int getMailCount() {
    initMailList();
    return mailVector.size();
  }

  public OnlineMail getMailByID(String id) {
    if (id == null)
      return null;
    synchronized (mailInfo) {
      initMailList();
      // Scans from the end, so if two tables share an ID the later one is returned.
      for (int i = mailVector.size() - 1; i >= 0; i--) {
        StreamTable mailTable = (StreamTable) mailVector.elementAt(i);
        if (id.equals(getMailID(mailTable)))
          return new OnlineMail(this, mailTable);
      }
      return null;
    }
  }

  static final String getMailID(StreamTable info) {
    // Returns null when no ID has been stored.
    return info.getStr("mailid", null);
  }

  static final void setMailID(StreamTable info, String id) {
    info.put("mailid", id);
  }

  public OnlineMail getMail(int i) {
    synchronized (mailInfo) {
      initMailList();
      if (i < mailVector.size() && i >= 0)
        return new OnlineMail(this, (StreamTable) mailVector.elementAt(i));
      else
        return null;
    }
  }

  public int indexOf(OnlineMail mail) {
    synchronized (mailInfo) {
      initMailList();
      StreamTable tbl = mail.getTable();
      for (int i = mailVector.size() - 1; i >= 0; i--) {
        if (tbl == mailVector.elementAt(i))
          return i;
      }
      return -1;
    }
  }

  public void removeMail(int i) {
    synchronized (mailInfo) {
      initMailList();
      if (i >= 0 && i < mailVector.size()) {
        mailVector.removeElementAt(i);
        setDirty();
      }
    }
  }

  public boolean removeMail(OnlineMail mail) {
    if (mail == null)
      return false;
    synchronized (mailInfo) {
      initMailList();
      for (int i = mailVector.size() - 1; i >= 0; i--) {
        if (mail.getTable() == mailVector.elementAt(i)) {
          // Delegates to the index form so the dirty marking happens in one place; taking the same
          // monitor again is allowed because Java locks are re-entrant.
          removeMail(i);
          return true;
        }
      }
      return false;
    }
  }

  public OnlineMail newMail() {
    return new OnlineMail(this, new StreamTable());
  }

  public void addNewMail(OnlineMail mail) {
    synchronized (mailInfo) {
      initMailList();
      // A mail whose table is already in the list is refused. With debug on, a warning goes to
      // standard error.
      if (indexOf(mail) < 0) {
        // The mail's owning list is set before its table is appended.
        mail.setMailList(this);
        mailVector.addElement(mail.getTable());
        setDirty();
      } else {
        if (Main.DEBUG) {
          System.err.println("Warning: tried to add online mail to list more than once!");
          System.err.println("mail: " + mail);
          System.err.println(" list: " + mailVector);
        }
      }
    }
  }

  void notifyOnlineListeners() {
  }

  void setDirty() {
    dirty = true;
    notifyOnlineListeners();
  }

  boolean isDirty() {
    return dirty;
  }

  void resetDirtyFlags() {
    dirty = false;
  }
}
