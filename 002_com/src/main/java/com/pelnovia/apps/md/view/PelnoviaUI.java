package com.pelnovia.apps.md.view;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.io.File;
import java.util.List;

/** Defines an interface to manipulate the UI */
public abstract class PelnoviaUI
  implements MDResourceProvider
{
  private Main main;

  /** subclasses must provide access to the application */
  public PelnoviaUI(Main main) {
    this.main = main;
  }

  public Main getMain() { return main; }

  /** application should call go() at end of instance creation */
  public abstract void go();

  public abstract void showErrorMessage(String message);

  public abstract void showInfoMessage(String message);

  public abstract boolean askQuestion(String question);

  /** shut down everything and dispose of resources */
  public final boolean shutdown(boolean save) { return doShutdown(save); }

  /**
   * The returned flag is passed straight back to shutdown's caller.
   */
  public abstract boolean doShutdown(boolean shouldSave);

  public abstract boolean dataFileOpened(Account rootAccount);

  /** ask for the account book file name to save to */
  public abstract java.io.File askForAccountBookNameToSave();

  public abstract void showImportUI(String cmd, Account account);

  public abstract void importFile(String path);

  public abstract void showCOA(String cmd);

  public abstract void showCategories(String cmd);

  public abstract void showBudgetTool(String cmd);

  public abstract void showBudget(String cmd);

  public abstract void showReminders();

  /** show upcoming reminders panel */
  public abstract void showUpcomingReminders();

  /** call when user has requested an import */
  public abstract void importFile(File file);

  /** call when user attempts to open multiple files */
  public abstract void importFiles(List<File> file);

  public abstract void doNetSync();

  public abstract void showSearch();

  public abstract void showTxn(AbstractTxn txn);

  /**
   * Takes the transaction as a URI string rather than as an object.
   */
  public abstract void showTxnFromURI(String uri);

  public abstract void showMainView();

  public abstract void showReports();

  public abstract void showReport(ReportSpec report);

  /** show About box */
  public abstract void showAbout();

  /** handle request to show preferences UI */
  public abstract void showPreferences();

  public abstract String getPassphrase(String prompt);

  /**
   * The default response presumably pre-fills the prompt; the single-argument form gives none.
   */
  public abstract String getPassphrase(String prompt, String defaultResponse);

  /**
   * Shows a status message along with a progress fraction.
   */
  public abstract void setStatus(String status, double percent);

  public abstract void showInternetURL(String url);

}
