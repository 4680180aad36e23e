package com.pelnovia.apps.md.controller;

/**
 * Told when the user preferences (config.dict settings) have changed.
 */
public interface PreferencesListener {
  /**
   * Called after any settings change; listeners reread what they need.
   */
  void preferencesUpdated();
}
