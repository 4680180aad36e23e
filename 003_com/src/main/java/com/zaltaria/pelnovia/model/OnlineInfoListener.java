/*
 * Callback handed the OnlineInfo whose service data was modified.
 */
package com.zaltaria.pelnovia.model;

public interface OnlineInfoListener {
  void onlineInfoModified(OnlineInfo onlineInfo);
}
