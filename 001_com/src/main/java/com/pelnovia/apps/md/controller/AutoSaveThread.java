package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;

/**
 * A thread which regularly auto-saves the MD data files
 */
public class AutoSaveThread extends Thread
{
  private Main main;
  private UserPreferences prefs;
  private long interval;

  /**
   * Constructor
   */
  AutoSaveThread(Main main, UserPreferences prefs)
  {
    super("Auto-save Thread");
    this.main = main;
    this.prefs = prefs;
    // Daemon so this never-ending loop cannot keep the JVM alive on its own, and minimum priority
    // so saving yields to the user interface.
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
  }

  /**
   * Just sleep for a while then see if we need to do
   * an auto-save
   */
  public void run()
  {
    for (;;) {
      // Any Throwable from one pass is caught below, so a failed save or bad setting never ends
      // the loop.
      try {
        // check to see if autosave is enabled, and if so, what the autosave
        // interval is...
        if (!prefs.getBoolSetting("backup.do_autosave", true))
          interval = 2;
        else
          interval = prefs.getLongSetting("backup.autosave_interval", 5);

        // Convert it from minutes to milliseconds...
        interval = interval * 60 * 1000;
        // The deadline is fixed once, so an early wakeup only sleeps the remainder. With autosave
        // off it still wakes every 2 minutes (120000 ms) to re-read the setting; the default 5
        // becomes 300000 ms.
        long sleepUntil = System.currentTimeMillis() + interval;

        // Now that we're all set up, let's sleep
        while (sleepUntil > System.currentTimeMillis()) {
          try {
            // Sleep for the remaining time...
            long timeToSleep = Math.max(0, sleepUntil - System.currentTimeMillis());
            sleep(timeToSleep);
          } catch (InterruptedException ie) {
            System.err.println("Error sleeping in autosave thread: " + ie);
          }
        } // while sleeping
        // Re-read after sleeping because the setting may have changed meanwhile. A save happens
        // only for a data file that already exists on disk and has unsaved changes.
        if (prefs.getBoolSetting("backup.do_autosave", true)) {
          RootAccount account = main.getCurrentAccount();
          if (account != null) {
            File testDataFile = account.getDataFile();
            try {
              if (testDataFile != null && testDataFile.exists() && account.isUnsavedData()) {
                FileUtils.saveAutoSaveFile(account, main);
              }
            } catch (Exception e) {
              main.setStatus("Auto-save error: " + e);
            }
          } // if an account is open
        } // if we should actually do something
      }
      catch (Throwable t) {
        System.err.println("Caught exception in auto-save thread: " + t);
      }
    } // while looping
  } // run()
}
