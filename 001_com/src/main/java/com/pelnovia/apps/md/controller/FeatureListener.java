package com.pelnovia.apps.md.controller;

/**
 * Told when the list of registered extension features (menu items) has changed.
 */
public interface FeatureListener {
  /**
   * Called after any change to the feature list; no details given.
   */
  void featureListModified();
}
