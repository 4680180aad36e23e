/*
 * Stand-in for Apple's old MRJ Toolkit interface com.apple.mrj.MRJAboutHandler (not served on Maven Central),
 * holding only the member the 2017 MacHelper calls: called when the user picks the about-box command.
 */
package com.apple.mrj;

public interface MRJAboutHandler {
  void handleAbout();
}
