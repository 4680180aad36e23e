package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * The security subtype lists of SecuritySubTypeManager, loaded from and saved to the user's
 * preferences given at construction (the form the 2020 security editor uses).
 */
public class SecuritySubtypeManager extends SecuritySubTypeManager {
  private final UserPreferences prefs;

  public SecuritySubtypeManager(AccountBook book, UserPreferences prefs, MDResourceProvider resources) {
    this.prefs = prefs;
    // Loads the lists from prefs here. save() writes them back to the same prefs.
    load(resources, prefs);
  }

  /** Stores the lists in the preferences. */
  public void save() {
    save(prefs);
  }
}
