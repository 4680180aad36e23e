/*
 * Called with the OnlinePayeeList after its payees or sync token change.
 */
package com.zaltaria.pelnovia.model;

public interface OnlinePayeeListener {
  void onlinePayeesModified(OnlinePayeeList payeeList); 
}
