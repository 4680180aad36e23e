/*
 * Stand-in for install4j's launcher API class com.install4j.api.launcher.StartupNotification (a
 * commercial installer's runtime, not served on Maven Central), with only the members the 2017
 * WinHelper uses. The install4j launcher hands the parameters of a second start (e.g. a
 * double-clicked file) to the running program; without that launcher there is no second start to
 * report, so the registered listener is kept and told only through startupPerformed.
 */
package com.install4j.api.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StartupNotification {
  private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

  private StartupNotification() {
  }

  /** Told the command-line parameters of each further start of the program. */
  public interface Listener {
    void startupPerformed(String parameters);
  }

  public static void registerStartupListener(Listener listener) {
    LISTENERS.add(listener);
  }

  /** Passes the parameters of a further start to every registered listener. */
  public static void startupPerformed(String parameters) {
    for (Listener listener : LISTENERS) {
      listener.startupPerformed(parameters);
    }
  }
}
