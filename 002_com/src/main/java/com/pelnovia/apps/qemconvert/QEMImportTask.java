/*
 * Runs a complete QEM import as a FutureTask, normally on a background thread. runQemImport opens
 * the SQLite database and asks QEMConverterFactory for a converter. It drives the converter's
 * steps in a fixed order while posting progress, then saves the book. It returns an ImportResult
 * and does not throw for the errors it catches. done() then puts the final message in the
 * ProgressWindow and reveals its button. On success it also dismisses the window itself, which
 * releases the modal window's caller.
 */
package com.pelnovia.apps.qemconvert;

import com.zaltaria.pelnovia.model.AccountBook;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Task to do the actual importing.
 */
public class QEMImportTask extends FutureTask<ImportResult> {

    /**
     * This is the same window the callable updates, and done() needs it to post the final state.
     */
    private final ProgressWindow _progressBar;

    /**
     * The anonymous Callable can only reach static members, so the import logic lives in static
     * runQemImport with every input passed in.
     */
    QEMImportTask(final File inputFile, final AccountBook book, final ProgressWindow progressBar) {
        super(new Callable<ImportResult>() {
            public ImportResult call() throws Exception {
                return runQemImport(inputFile, book, progressBar);
            }
        });
        _progressBar = progressBar;
    }

    @Override
    protected void done() {
        try {
            // done() runs only after the task completes, so get() returns at once instead of
            // blocking.
            ImportResult result = get();
            String message = getFinalMessage(result);

            System.err.println(message);
            _progressBar.progressUpdate(new ProgressData(message, false, 100, 100));
            // send it a null ProgressData to make it signal we have finished
            _progressBar.progressUpdate(null);

            // On failure the window stays open with its button visible, so the user can read the
            // message and close it.
            if (result.success()) {
                // send it a pressed button to dismiss it
                _progressBar.buttonPressed(0);
            }

        } catch (InterruptedException e) {
            System.err.println("Import task was interrupted.");

        } catch (ExecutionException e) {
            // Failures from call() arrive wrapped, so the cause's message is preferred for the
            // log. Nothing is posted to the window on this path.
            String message = e.getCause() != null
                    ? e.getCause().getMessage()
                    : e.getMessage();
            System.err.println("Import task error: " + message);
        }
    }

    /**
     * Adds a prefix to the result's message, for example "Success: Import complete. Pelnovia will
     * now load the new file."
     */
    private static String getFinalMessage(ImportResult result) {
        StringBuilder sb = new StringBuilder();
        if (result.success()) {
            sb.append("Success: ").append(result.getMessage());
        } else {
            sb.append("Conversion failed: ").append(result.getMessage());
        }
        return sb.toString();
    }

    private static ImportResult runQemImport(File inputFile, AccountBook book, ProgressWindow progressBar) {

        // The selection may be a package whose database sits in a child entry named "data", or it
        // may be the database file itself.
        File qemFile = getSqlFile(inputFile);

        System.err.println("Importing QEM file: " + qemFile.getAbsolutePath());

        try {
            // A non-indeterminate 0 of 100 makes the window's first update show the dialog, if it
            // is not already visible.
            progressBar.progressUpdate(new ProgressData(" Preparing to import Quicken Essentials for Mac file... ", false, 100, 0));
            // Load the SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");

            StringBuilder connectionString = new StringBuilder("jdbc:sqlite:");
            connectionString.append(qemFile.getAbsolutePath());

            // The URL is "jdbc:sqlite:" followed by the absolute path. This needs the
            // org.sqlite.JDBC driver loaded just above, or Class.forName throws
            // ClassNotFoundException.
            Connection conn = DriverManager.getConnection(connectionString.toString());

            // A null converter covers both an unrecognized version and an exception during
            // detection.
            IQemConvert converter = QEMConverterFactory.getConverter(conn, book);
            if (converter == null) {
                return new ImportResult(false, "Could not recognize file format");
            }

            // IMPORT Accounts
            progressBar.progressUpdate(new ProgressData("  Importing Accounts  ", false, 100, 20));
            converter.importAccountTypes(conn);
            converter.importAccounts(conn);
            // Import Payees
            progressBar.progressUpdate(new ProgressData("  Importing payees  ", false, 100, 40));
            converter.importPayees(conn);
            // IMPORT Categories

            progressBar.progressUpdate(new ProgressData("  Importing categories  ", false, 100, 60));
            converter.importCategories(conn);
            // Import Transactions
            progressBar.progressUpdate(new ProgressData("  Importing transactions  ", false, 100, 80));
            // The bar advances in fixed steps of 20 (0, 20, 40, 60, 80, 100) between converter
            // calls. importTransactions also gets the window, so it can post its own updates
            // during the longest step.
            converter.importTransactions(conn, progressBar);

            progressBar.progressUpdate(new ProgressData("  Finishing import  ", false, 100, 100));
            // Import Budgets
            converter.importBudgets(conn);
            // Perform post import tasks
            converter.doPostImportTasks();

            // The book is saved before the connection closes. If any earlier step throws, the
            // method returns a failure result without saving.
            book.saveTrunkFile();
            conn.close();

        } catch (ClassNotFoundException e) {
            System.err.println("Unable to locate required import library.");
            e.printStackTrace();
            return new ImportResult(false, "Unable to locate required import library.");

        } catch (SQLException e) {
            System.err.println("Unable to read input file.");
            e.printStackTrace();
            return new ImportResult(false, "Unable to read the selected file: "
                    + inputFile.getAbsolutePath());

        } catch (Throwable e) {
            System.err.println("Unexpected error during import.");
            e.printStackTrace();
            return new ImportResult(false, "Unexpected error during import of file: "
                    + inputFile.getAbsolutePath());
        }
        // Success is reported only after every step, the save and the close have completed without
        // an exception.
        return new ImportResult(true, "Import complete. Pelnovia will now load the new file.");
    }

    /**
     * For example, a selection of /x/Book.quickendata resolves to /x/Book.quickendata/data when
     * that entry exists.
     */
    private static File getSqlFile(File inputFile) {
        StringBuilder sb = new StringBuilder(inputFile.getAbsolutePath());
        sb.append(File.separator);
        sb.append("data");
        File result = new File(sb.toString());
        if (result.exists()) {
            return result;
        }
        // no "data" entry inside the selection - use the selected file itself
        return inputFile;
    }

}
