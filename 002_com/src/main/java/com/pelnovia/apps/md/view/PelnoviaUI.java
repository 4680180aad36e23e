package com.pelnovia.apps.md.view;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.security.SecretKeyCallback;

import java.io.File;
import java.util.List;

import org.python.util.PythonInterpreter;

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
  public abstract void shutdownCompleted();

  public abstract boolean dataFileOpened(AccountBookWrapper newFile);

  /** Gives the UI the chance to ask for a passphrase or migrate the data before it is opened. */
  public abstract AccountBookWrapper prepareToOpenData(AccountBookWrapper wrapper);

  public abstract SecretKeyCallback getSecretKeyCallback(AccountBookWrapper dataToOpen);

  public abstract MDStrings strings();

  /** Sets up the UI's variables in a new Python interpreter. */
  public abstract void initializePythonInterpreter(PythonInterpreter python);

  public abstract void resetPythonInterpreter(PythonInterpreter python);

  /** Shows the object (account, transaction, reminder...) that the record's "id" names. */
  public abstract void showObject(SyncRecord params);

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

  /** Saves the workspace if asked, closes the windows and quits; false if the user cancelled. */
  public abstract boolean shutdownApp(boolean saveWorkspace);

  /** Shows the account in the main window; false if it could not be shown. */
  public abstract boolean selectAccount(Account account);

  /** Asks the user for a value (e.g. for a script or a sync service); null if cancelled. */
  public abstract String askForInput(String fieldLabel, String fieldDescription, String defaultValue, boolean isPassword);

  /** The importer that reads the given file. */
  public abstract FileImporter getFileImporter(File fileToImport) throws Exception;

  /** The error's text, escaped for an HTML message: an MDException's description, else its message. */
  public String getErrorMessageHTML(Throwable error) {
    String msg = null;
    if (error instanceof MDException) {
      msg = ((MDException) error).getDescription(getResources());
    } else if (error != null) {
      msg = error.getLocalizedMessage();
    }
    if (msg == null || msg.trim().isEmpty()) {
      msg = String.valueOf(error);
    }
    return msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
  }

}
