/*
 * Wraps one message from the provider as a view over a SyncRecord. Each getter and setter reads or
 * writes a named key in that record and keeps no fields of its own. Changes therefore land in the
 * same record that the owning OnlineMailList gathers into its "mails" sublist when it syncs.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.Date;

/**
 * Stores messages returned from the online provider as part of the protocol. These messages are managed
 * by Pelnovia - but are not currently manipulated by the user.
 */
public class OnlineMail implements Cloneable {
  /**
   * Owning list; addNewMail points this at the list the mail joins.
   */
  private OnlineMailList mailList;
  /**
   * Holds every mail field; the list stores this same record when it syncs.
   */
  private SyncRecord info;
  
  OnlineMail(OnlineMailList mailList, SyncRecord info) {
    this.mailList = mailList;
    this.info = info;
  }

  OnlineMailList getMailList() {
    return this.mailList;
  }
  
  SyncRecord getInfo() {
    return this.info;
  }
  
  void setMailList(OnlineMailList mailList) {
    this.mailList = mailList;
  }
  
  public void setMailID(String id) {
    info.put("mailid", id);
  }
  
  /**
   * Returns null when unset, while the text getters below return an empty string.
   */
  public String getMailID() {
    return info.getString("mailid", null);
  }
  
  public void setDateCreated(long dateCreated) {
    // Stored as a decimal string, so getDateCreated parses it back to a long.
    info.put("dtcreated", String.valueOf(dateCreated));
  }
  
  public long getDateCreated() {
    // Returns 0 when no creation time was stored.
    return info.getLong("dtcreated", 0);
  }
  
  public String getUserID() {
    return info.getString("userid", "");
  }

  public void setUserID(String userID) {
    info.put("userid", userID);
  }
  
  public String getFrom() {
    return info.getString("from", "");
  }

  public void setFrom(String from) {
	info.put("from", from);
  }
  
  public String getTo() {
	return info.getString("to", ""); 
  }
  
  public void setTo(String to) {
	info.put("to", to);
  }
  
  public String getSubject() {
    return info.getString("subject", "");
  }

  public void setSubject(String subject) {
    info.put("subject", subject);
  }
  
  public String getMessage() {
    return info.getString("msg", "");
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
  
  @Override
  public String toString() {
    // An unset creation time prints as the Date for 0 milliseconds.
    return "OnlineMail: " + new Date(getDateCreated()) + " " + getSubject();
  }
}
