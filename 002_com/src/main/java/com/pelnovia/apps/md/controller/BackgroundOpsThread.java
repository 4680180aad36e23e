package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;

/**
 * Repository for background operations.
 */

public class BackgroundOpsThread
  extends Thread
  implements AppEventListener, PreferencesListener
{
  private Main main;
  private UserPreferences prefs;
  /**
   * Set false by stopRunning; run checks it between each phase so a stop takes effect before the
   * next task starts.
   */
  private boolean keepRunning = true;
  private boolean allowNewTasks = true;

  private Runnable netSyncTask;
  private Runnable autoSaveTask;
  private ArrayList<Runnable> runnables = new ArrayList<Runnable>();

  /**
   * A value of zero means nothing is scheduled; otherwise it is the wall-clock time in
   * milliseconds at or after which the task runs.
   */
  private long nextNetSync = 0;
  private long nextAutoSave = 0;
  private long nextRemindersCommit = 0;


  public BackgroundOpsThread(Main m) {
    super("MD Background Ops");
    main = m;
    prefs = m.getPreferences();
    netSyncTask = new DownloadAllTask();
    autoSaveTask = new AutoSaveTask();
    // Calling preferencesUpdated here schedules the first auto save about 20 seconds after
    // construction.
    prefs.addListener(this);
    preferencesUpdated();
    m.addAppEventListener(this);
  }

  /**
   * Handle an event that has been fired by the application.
   *
   * @param eventID event identifying string
   */
  @Override
  public void handleEvent(String eventID) {
    if (eventID == null) return;

    if (eventID.equals(AppEventManager.FILE_OPENED)) {
      if (prefs.getBoolSetting("net.auto_download", false)) {
        scheduleNetSync();
      }
    }
  }

  public void runOnBackgroundThread(Runnable runnable) {
    if (runnable == null) return;

    // must run this on the background thread
    boolean addedIt = false;
    // Duplicates are dropped, so the same Runnable instance is queued at most once until it has
    // been taken off the queue.
    synchronized (runnables) {
      if (!runnables.contains(runnable)) {
        addedIt = true;
        runnables.add(runnable);
      }
    }
    if (addedIt) {
      // notify must be called while holding the monitor on this, which is the object run waits on.
      synchronized (this) {
        notify();
      }
    }
  }

  public void waitForAllTasksToFinish() {
    // Waiting on itself would never finish, because this thread is the one that drains the queue.
    if (Thread.currentThread().equals(this)) {
      throw new RuntimeException("Error: BackgroundOpsThread.waitForAllTasksToFinish() was called from the backgroundops thread.");
    }
    stopRunning();
    // This busy-polls every 250 ms and wakes the thread each time, so the queue can drain even
    // when the thread is inside its 10-second wait; the task that is running (already off the
    // queue) is waited for too, as the thread ends only after it.
    while (isAlive()) {
      synchronized (this) {
        notifyAll();
        try {
          sleep(250);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Called when the preferences have been updated
   */
  @Override
  public void preferencesUpdated() {
    scheduleAutoSaveInSecondsFromNow(20);
  }

  public void scheduleNetSync() {
    nextNetSync = System.currentTimeMillis();
    synchronized(this) {
      notify();
    }
  }

  /**
   * Schedule an auto save for some time in the near future.
   *
   * @param inXSeconds number of seconds from right now to execute
   */
  public void scheduleAutoSaveInSecondsFromNow(long inXSeconds) {
    if (!allowNewTasks) return;

    // A delay of zero or less clears any pending auto save rather than running one immediately.
    if (inXSeconds <= 0) {
      nextAutoSave = 0;
    } else {
      long nextTime = System.currentTimeMillis() + (inXSeconds * 1000);
      // Only moves the deadline earlier: a later request never postpones an auto save that is
      // already due sooner.
      if (nextAutoSave <= 0 || nextAutoSave>nextTime) {
        nextAutoSave = nextTime;
        synchronized (this) {
          // This queues the save task as well as setting the timer, so the save can run on the
          // next pass of the queue without waiting for the deadline.
          runnables.add(autoSaveTask);
        }
        synchronized(this) {
          notify();
        }
      }
    }
  }

  /** Commits the due reminders of the open book in the given number of seconds, then hourly. */
  public void scheduleNextRemindersCommit(long inXSeconds) {
    if (!allowNewTasks) return;
    nextRemindersCommit = System.currentTimeMillis() + (inXSeconds * 1000);
    synchronized (this) {
      notify();
    }
  }

  public void stopRunning() {
    keepRunning = false;
    allowNewTasks = false;
  }

  public boolean isRunning() {
    return isAlive();
  }

  /**
   * Runs queued tasks, the scheduled net sync and the scheduled auto save
   * until the thread is told to stop.
   */
  @Override
  public void run() {
    // loop as long as we're supposed to; a stop ends the loop after the queue's next drain, so
    // tasks queued while the thread waited still run

    while (true) {

      // first go through any runnables that have been queued up
      try {
        while (true) {
          // get the next object
          Runnable nextRunnable = null;
          synchronized (runnables) {
            if (runnables.size()>0) {
              nextRunnable = runnables.get(0);
              runnables.remove(0);
            }
          }
          if (nextRunnable == null) break;
          try {
            nextRunnable.run();
          } catch (Throwable t) {
            System.err.println("Runnable crashed: " + t.getLocalizedMessage());
            t.printStackTrace(System.err);
          }
        }

      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      // Checked after each phase so a stop request skips the remaining work.
      if (!keepRunning) return;

      long now = System.currentTimeMillis();
      // run the net download background task
      try {
        if (nextNetSync != 0 && nextNetSync<=now) {
          // Cleared before running, so a task that throws is not retried on every pass.
          nextNetSync=0;
          netSyncTask.run();
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      if (!keepRunning) return;

      // run the auto save task
      try {
        if (nextAutoSave != 0 && nextAutoSave<=now) {
          nextAutoSave=0;
          autoSaveTask.run();
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      if (!keepRunning) return;

      // commit the reminders that have come due
      try {
        if (nextRemindersCommit != 0 && nextRemindersCommit<=now) {
          nextRemindersCommit = now + (60*60*1000);
          if (main.getCurrentAccountBook() != null && main.getUI() instanceof PelnoviaGUI) {
            ((PelnoviaGUI) main.getUI()).autocommitReminders();
          }
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
      if (!keepRunning) return;

      // wait for a bit before we come back around
      try {
        synchronized(this) {
          // Sleeps at most 10 seconds; a notify from a scheduling call wakes it early so new work
          // is picked up at once.
          wait(10000);
        }
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
  }


  private class AutoSaveTask
          implements Runnable
  {
    @Override
    public void run() {
      try {
        if (!prefs.getBoolSetting("save_periodically", true)) return;
        AccountBook book = main.getCurrentAccountBook();
        if (book == null) return;
        Account rootAccount = book.getRootAccount();
        if (rootAccount == null) return;
        book.save();
      } finally {
        // Runs in finally, so the next save is scheduled even when saving is switched off, no book
        // is open, or save throws.
        scheduleAutoSaveInSecondsFromNow(20); // schedule the next auto save
      }
    }
  }

  private class DownloadAllTask
          implements Runnable
  {
    private String syncURI;

    public DownloadAllTask() {
      syncURI = URLUtil.getPelnoviaURL("netsync");
    }

    @Override
    public void run() {
      try {
        main.showURL(syncURI);
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      } finally {
        if (prefs.getBoolSetting("net.auto_download", false)) {
          // 12 hours is 12*60*60*1000 = 43,200,000 ms. The next sync is scheduled only while
          // auto-download stays enabled.
          nextNetSync = System.currentTimeMillis()+(12*60*60*1000); // schedule the next sync in 12 hours
        }
      }
    }
  }

}
