/*
 * Wraps one mail message's StreamTable. Fields such as subject, body, sender, recipient and
 * creation time are read and written under fixed keys. Absent strings default to "" and absent
 * flags to false. Edits go straight into the shared table, so a mail obtained from OnlineMailList
 * changes the list's stored entry. Cloning deep-copies the table, giving a detached copy that
 * still refers to the same list.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.util.Date;

/**
 * encapsulates a single message to the FI
 */

public class OnlineMail implements Cloneable {
  /**
   * The list that created this mail or that it was added to; setMailList can replace it later.
   */
  private OnlineMailList mailList;
  private StreamTable info;

  OnlineMail(OnlineMailList mailList, StreamTable info) {
    this.mailList = mailList;
    this.info = info;
  }

  OnlineMailList getMailList() {
    return mailList;
  }

  StreamTable getTable() {
    return info;
  }

  void setMailList(OnlineMailList mailList) {
    this.mailList = mailList;
  }

  public Object clone() {
    return new OnlineMail(mailList, (StreamTable) info.deepClone());
  }

  public void setMailID(String id) {
    OnlineMailList.setMailID(info, id);
  }

  public String getMailID() {
    return OnlineMailList.getMailID(info);
  }

  /**
   * Stored as a decimal string of milliseconds. getDateCreated returns 0 when the key is absent,
   * which toString shows as the epoch.
   */
  public void setDateCreated(long dateCreated) {
    info.put("dtcreated", String.valueOf(dateCreated));
  }

  public long getDateCreated() {
    return info.getLong("dtcreated", 0L);
  }

  public String getUserID() {
    return info.getStr("userid", "");
  }

  public void setUserID(String userID) {
    info.put("userid", userID);
  }

  public String getFrom() {
    return info.getStr("from", "");
  }

  public void setFrom(String from) {
    info.put("from", from);
  }

  public String getTo() {
    return info.getStr("to", "");
  }

  public void setTo(String to) {
    info.put("to", to);
  }

  public String getSubject() {
    return info.getStr("subject", "");
  }

  public void setSubject(String subject) {
    info.put("subject", subject);
  }

  public String getMessage() {
    return info.getStr("msg", "");
  }

  public void setMessage(String msg) {
    info.put("msg", msg);
  }

  public boolean getIncludeImages() {
    return info.getBoolean("incimages", false);
  }

  public void setIncludeImages(boolean includeImgs) {
    info.put("incimages", includeImgs);
  }

  public boolean getUseHTML() {
    return info.getBoolean("usehtml", false);
  }

  public void setUseHTML(boolean useHTML) {
    info.put("usehtml", useHTML);
  }

  public String toString() {
    return "OnlineMail: " + new Date(getDateCreated()) + " " + getSubject();
  }

  /**
   * Compares only subject and message text, treating absent values as ""; sender, recipient, date
   * and flags are ignored.
   */
  public boolean matches(StreamTable otherInfo) {
    if (otherInfo == null)
      return false;
    if (!getSubject().equals(otherInfo.getStr("subject", "")))
      return false;
    if (!getMessage().equals(otherInfo.getStr("msg", "")))
      return false;
    return true;
  }
}
