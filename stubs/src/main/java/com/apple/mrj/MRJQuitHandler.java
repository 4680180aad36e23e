/*
 * Stand-in for Apple's old MRJ Toolkit interface com.apple.mrj.MRJQuitHandler (not served on Maven Central),
 * holding only the member the 2017 MacHelper calls: called when the user picks the quit command.
 */
package com.apple.mrj;

public interface MRJQuitHandler {
  void handleQuit() throws IllegalStateException;
}
