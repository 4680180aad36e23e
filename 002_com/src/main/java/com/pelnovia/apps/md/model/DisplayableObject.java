package com.pelnovia.apps.md.model;

/** Objects which are displayable should implement this class, 
    which provides a com.pelnovia.apps.md.controller.Resources key
    for generating a String to display to the user in the UI. */

public interface DisplayableObject {
  /** returns a Resources key */
  public String getResourceKey();
}
