package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.List;

/**
 * Manages the ways Pelnovia should track and supply last-used check numbers for an account.
 */
public class CheckNumSettings
{

 public enum IncludeRecentsOption {
   GLOBAL, ACCOUNT, NONE;

   public String stringValue() { 
     switch (this) {
     case GLOBAL:
       return "global";
     case NONE:
       return "none";
     default:
       return "acct";
     }
   }

   /**
    * Any unrecognised text, including "acct", maps to ACCOUNT; a null string throws.
    */
   public static IncludeRecentsOption fromString(String str) {
     if (str.equalsIgnoreCase("global"))
       return GLOBAL;
     if (str.equalsIgnoreCase("none"))
       return NONE;
     return ACCOUNT;
   }
 }

 private final SyncRecord info = new SyncRecord();
 
 /**
  * Create a new, empty check-number settings object. 
  */
 public CheckNumSettings() {
 }

 /**
  * Create a new check-number settings object populated from the given record.
  */
 public CheckNumSettings(SyncRecord info) {
   // Copies the entries so later changes to the given record do not affect this object.
   this.info.putAll(info);
 }

 /**
  * Returns the internal <code>SyncRecord</code> used to save/restore this settings state
  *
  * @return SyncRecord
  */
 SyncRecord getInfo() {
   // Package-private so only model code can reach the live record for saving.
   return info;
 };

 /**
  * Stores the list of user-defined strings offered in the check number pop-up.
  *
  * @param allStrings  - the list of pop-up strings
  */
 public void setPopupStrings(List<String> allStrings) {
   info.put("list", allStrings);
 }

 /**
  * Returns the list of user-defined pop-up strings previously provided through
  * setPopupStrings().
  *
  * @return list of pop-up strings
  */
 public List<String> getPopupStrings() {
   return info.getStringList("list");
 }

 /**
  * Get whether to include the next check number in the pop-up.
  *
  * @return true if so
  */
 public boolean getIncludeNextCheckNumber() {
   // Defaults to true when the key has never been stored.
   return info.getBoolean("include_nextnum", true);
 }

 /**
  * Sets whether the next check number should be included in the pop-up.
  *
  * @param include - true if so
  */
 public void setIncludeNextCheckNumber(boolean include) {
   info.put("include_nextnum", include);
 }

 /**
  * Get whether to include a print-check marker in the pop-up.
  *
  * @return true if so
  */
 public boolean getIncludePrintCheckMarker() {
   return info.getBoolean("include_print", true);
 }

 /**
  * Sets whether the print-check marker should be included in the pop-up.
  *
  * @param includeIt - true if so
  */
 public void setIncludePrintCheckMarker(boolean includeIt) {
   info.put("include_print", includeIt);
 }

 /**
  * Sets whether and how to include recent check numbers in the pop-up.
  * Supported values are from <code>IncludeRecentsOption</code>: <code>GLOBAL</code>,
  * <code>ACCOUNT</code> or <code>NONE</code>.
  *
  * @param option the recents option
  */
 public void setRecentsOption(IncludeRecentsOption option) {
   info.put("recents", option.stringValue());
 }

 /**
  * Get the recents option, <code>ACCOUNT</code> if none has been set.
  *
  * @return the recents option
  */
 public IncludeRecentsOption getRecentsOption() {
    // The stored value is the lower-case string form, not the enum name, so stringValue and
    // fromString must stay in step.
    return IncludeRecentsOption.fromString(info.getStr("recents", IncludeRecentsOption.ACCOUNT.stringValue()));
 }

 /**
  * Specifies the maximum number of recent entries to present in the pop-up.
  *
  * @return maximum number of entries
  */
 public int getMaximumRecents() {
   // Defaults to 20 entries when unset; the stored value is not range-checked.
   return info.getInt("max_recents", 20);
 }

 /**
  * Sets the maximum number of recent entries to present in the pop-up.
  *
  * @param maxNum - maximum number of entries
  */
 public void setMaximumRecents(int maxNum) {
   info.put("max_recents", maxNum);
 }

}
