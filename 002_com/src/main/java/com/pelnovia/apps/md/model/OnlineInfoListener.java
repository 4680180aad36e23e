package com.pelnovia.apps.md.model;

/**
 * Told each time setDirty runs on the OnlineInfo.
 */
public interface OnlineInfoListener {
  // If this OnlineInfo object is modified it will notify listeners.
  public void onlineInfoModified(OnlineInfo onlineInfo);
}
