/*
 * Stand-in for Apple's old MRJ Toolkit class com.apple.mrj.MRJFileUtils (not served on Maven
 * Central), with only the member the 2017 MacHelper calls: openURL, which opens the address in the
 * desktop's browser through java.awt.Desktop.
 */
package com.apple.mrj;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public final class MRJFileUtils {
  private MRJFileUtils() {
  }

  public static void openURL(String url) throws IOException {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      throw new IOException("No browser available to open " + url);
    }
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (java.net.URISyntaxException e) {
      throw new IOException("Invalid URL: " + url, e);
    }
  }
}
