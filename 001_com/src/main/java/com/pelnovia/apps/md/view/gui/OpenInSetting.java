package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;

/** Where a memorized report or graph opens: a small window of its own, a new main window or the current one. */
public enum OpenInSetting {
  miniWindow, newWindow, currentWindow;

  static final String PREF_KEY = "gui.report_open_in";

  /** remembers this as the place reports open in */
  public void savePreference(UserPreferences prefs) {
    // Saved by the constant's name, so renaming a constant loses the setting already saved.
    prefs.setSetting(PREF_KEY, name());
  }
}
