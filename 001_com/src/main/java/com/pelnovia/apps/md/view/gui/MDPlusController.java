package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.zaltaria.pelnovia.model.AccountBook;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the client side of the vendor's paid "Plus" connection service (a hosted service
 * that cannot be had here). It keeps the calls of the main window and the Plus windows working and
 * answers as for a book without a subscription: the signup status is NONE, tasks are run once with
 * no licence, there is no Plaid connection and no item ever needs relinking.
 */
public class MDPlusController {
  /** a task that is handed the book's Plus licence and its status */
  public interface TaskRunner {
    void runTask(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status);
  }

  /** told when the Plus licence status changes */
  public interface StatusListener {
    void licenseStatusUpdated(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status);
  }

  public enum ItemLinkStatus { ok, needsLinking }

  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  /**
   * A single daemon thread, so tasks run one at a time in order and the thread does not keep the
   * program alive on exit.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "MDPlusController");
    t.setDaemon(true);
    return t;
  });

  public MDPlusController(PelnoviaGUI mdGUI, AccountBook book) {
    this.mdGUI = mdGUI;
    this.book = book;
  }

  public MDPlus.SignupStatus getSignupStatus() {
    return MDPlus.SignupStatus.NONE;
  }

  /** no Plus subscription, so there is no connection to the aggregator */
  public PlaidConnection getPlaidConnection() {
    return null;
  }

  /** runs the task once in the background; without a subscription there is nothing to poll for */
  public void addTask(TaskRunner task, boolean runNow, boolean repeat, int delayMillis, int numErrors,
                      boolean waitOnSuccess, int warnAfterMillis, boolean oneAtATime) {
    // Only the task is used; all the scheduling arguments are ignored.
    addOneOffTask(task);
  }

  public void addOneOffTask(TaskRunner task) {
    // After shutdown() new tasks are dropped without error, where execute would otherwise reject
    // them with an exception.
    if (executor.isShutdown()) return;
    executor.execute(() -> {
      try {
        task.runTask(MDPlus.singleton().getLicenseForBook(book, true), new MDPlus.Status(getSignupStatus()));
      } catch (Exception e) {
        System.err.println("Plus status task: " + e);
      }
    });
  }

  /** runs the task once; retryOnError would repeat a failed task, but without a subscription none can fail at the service */
  public void addOneOffTask(TaskRunner task, boolean retryOnError) {
    addOneOffTask(task);
  }

  /**
   * Nothing to remove, since one-off tasks are not tracked.
   */
  public void removeTask(TaskRunner task) { }

  /** there are no linked Plus accounts to refresh */
  public void refreshAccountsList(Runnable onComplete) { }

  /** returns whether the item should be relinked now; items are never linked here */
  public boolean setItemLinkStatus(String itemID, ItemLinkStatus status) {
    return false;
  }

  public void shutdown() {
    // Interrupts a running task and discards any still queued.
    executor.shutdownNow();
  }
}
