package com.pelnovia.apps.md.controller;

/**
 * Told when the list of home page views registered by extensions has changed.
 */
public interface ViewListener {
  /**
   * Carries no details; the listener must look up the current list itself.
   */
  void viewListModified();
}
