/*
 * Stand-in for Apple's old MRJ Toolkit interface com.apple.mrj.MRJOpenDocumentHandler (not served
 * on Maven Central), holding only the member the 2017 MacHelper calls: a file the user opened.
 */
package com.apple.mrj;

import java.io.File;

public interface MRJOpenDocumentHandler {
  void handleOpenFile(File file);
}
