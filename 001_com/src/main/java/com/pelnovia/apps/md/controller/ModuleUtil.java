package com.pelnovia.apps.md.controller;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Helpers for extension modules.
 */
public final class ModuleUtil {
  private ModuleUtil() {
  }

  /** The image at the given class-path resource, or null when there is none. */
  public static Image getImage(String resourcePath) {
    // A path without a leading "/" is resolved against this class's package.
    URL url = ModuleUtil.class.getResource(resourcePath);
    if (url == null) {
      return null;
    }
    // Toolkit.getImage may load the pixels later.
    return Toolkit.getDefaultToolkit().getImage(url);
  }
}
