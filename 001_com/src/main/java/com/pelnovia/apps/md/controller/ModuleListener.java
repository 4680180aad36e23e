package com.pelnovia.apps.md.controller;

/**
 * Told when an extension module has been loaded, installed or removed.
 */
public interface ModuleListener {
  /**
   * Called after any change to the module list; no details given.
   */
  void moduleListUpdated();
}
