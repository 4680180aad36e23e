/*
 * Stand-in for Apple's old MRJ Toolkit class com.apple.mrj.MRJApplicationUtils (not served on
 * Maven Central), with only the members the 2017 MacHelper calls. It registers the handlers with
 * java.awt.Desktop where the platform supports that action, so About, Preferences, Quit and
 * open-file events reach them as they did through MRJ.
 */
package com.apple.mrj;

import java.awt.Desktop;
import java.awt.desktop.QuitResponse;

public final class MRJApplicationUtils {
  private MRJApplicationUtils() {
  }

  private static Desktop desktopFor(Desktop.Action action) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
        return Desktop.getDesktop();
      }
    } catch (Throwable t) {
      // headless or unsupported: the handler is not registered
    }
    return null;
  }

  public static void registerAboutHandler(MRJAboutHandler handler) {
    Desktop desktop = desktopFor(Desktop.Action.APP_ABOUT);
    if (desktop != null) {
      desktop.setAboutHandler(e -> handler.handleAbout());
    }
  }

  public static void registerPrefsHandler(MRJPrefsHandler handler) {
    Desktop desktop = desktopFor(Desktop.Action.APP_PREFERENCES);
    if (desktop != null) {
      desktop.setPreferencesHandler(e -> handler.handlePrefs());
    }
  }

  public static void registerQuitHandler(MRJQuitHandler handler) {
    Desktop desktop = desktopFor(Desktop.Action.APP_QUIT_HANDLER);
    if (desktop != null) {
      desktop.setQuitHandler((e, response) -> quit(handler, response));
    }
  }

  private static void quit(MRJQuitHandler handler, QuitResponse response) {
    try {
      handler.handleQuit();
      response.cancelQuit(); // the handler quits the program itself when it is ready
    } catch (IllegalStateException e) {
      response.cancelQuit();
    }
  }

  public static void registerOpenDocumentHandler(MRJOpenDocumentHandler handler) {
    Desktop desktop = desktopFor(Desktop.Action.APP_OPEN_FILE);
    if (desktop != null) {
      desktop.setOpenFileHandler(e -> e.getFiles().forEach(handler::handleOpenFile));
    }
  }
}
