/*
 * Stand-in for Apple's old MRJ Toolkit interface com.apple.mrj.MRJPrefsHandler (not served on Maven Central),
 * holding only the member the 2017 MacHelper calls: called when the user picks the preferences command.
 */
package com.apple.mrj;

public interface MRJPrefsHandler {
  void handlePrefs() throws IllegalStateException;
}
