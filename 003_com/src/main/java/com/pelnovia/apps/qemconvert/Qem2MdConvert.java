package com.pelnovia.apps.qemconvert;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the QEM import and shows its progress window.
 */
public class Qem2MdConvert {

    /**
     * Blocks until the import task finishes or the wait gives up, so the caller gets a usable book
     * back only when the import reported success. On timeout, interruption or task failure it
     * returns null.
     */
    static public AccountBook importQEMData(PelnoviaGUI mdGUI, AccountBook intoBook, File qemFile) {
        new Qem2MdConvert();

        // create the progress window to show the import progress
        final ProgressWindow progressBar = new ProgressWindow(null, qemFile, mdGUI);

        // pick the base currency from the locale's country
        final CurrencyTable ctable = intoBook.getCurrencies();
        {
            // Any failure while choosing a currency is only logged, so the import still runs with
            // whatever base currency the book already had.
            try {
                Locale myLocale = Locale.getDefault();
                String countryCode = myLocale.getCountry();
                countryCode = (countryCode == null) ? "" : countryCode.trim().toUpperCase();
                System.err.println("QEM import: country code: " + countryCode);
                if (countryCode.length() == 2) {
                    for (CurrencyType curr : ctable.getAllCurrencies()) {
                        System.err.println("QEM import: checking " + curr.getIDString());
                        // Matches the first currency whose ID begins with the two-letter country
                        // code. A "US" locale picks an ID such as "USD". When nothing matches, the
                        // book's base currency is left unchanged.
                        if (curr.getIDString().toUpperCase().startsWith(countryCode)) {
                            System.err.println("Setting base currency to " + curr.getIDString() + " based on locale country: " + countryCode);
                            ctable.setBaseType(curr);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("unable to determine base currency, using USD.  error: "+e);
                e.printStackTrace(System.err);
            }
        }

        // create a task to do the import
        QEMImportTask importTask = new QEMImportTask(qemFile, intoBook, progressBar);

        // A single worker thread runs the import while this thread waits on it. The executor is
        // never shut down here.
        ExecutorService _executor = Executors.newFixedThreadPool(1);
        _executor.submit(importTask);
        // The progress window is shown after the task is submitted, so the import may already be
        // running when the window appears.
        progressBar.setVisible(true);

        // This waits on the calling thread. A null or unsuccessful result both lead to a null
        // return.
        ImportResult res = waitForTaskToFinish(importTask);
        if(res != null && res.success()) {
            return intoBook;
        }
        return null;
    }

    /**
     * Locates and returns QEM data files in the given directory.
     *
     * @param defaultDir  The directory to search, or null to search nothing. If the
     *                    specified directory is not found or is not a directory, the
     *                    user's home directory is scanned instead.
     * @return An array of files, or null if no directory could be scanned.
     */
    private static File[] findQemFiles(String defaultDir) {
        // A null directory is the only case where neither the given directory nor the home
        // directory is scanned.
        if ( defaultDir == null ) {
            return null;
        }

        File docsFolder = new File(defaultDir);
        // The fallback covers both a missing path and a path that names a plain file.
        if(!(docsFolder.exists() && docsFolder.isDirectory())) {
            System.err.println("No documents directory found: "+defaultDir);
            // not a documents directory, so use the home directory instead
            defaultDir = System.getProperty("user.home");
            docsFolder = new File(defaultDir);
            if(!docsFolder.exists() || !docsFolder.isDirectory()) {
                System.err.println("No user home directory found: "+defaultDir);
                return null;
            }
        }

        System.err.println("Scanning "+docsFolder.getAbsolutePath()+" for QEM files...");
        File[] qemFiles = docsFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File fileName) {
                String nameTest = fileName.getName().toLowerCase();
                // A match needs ".quickendata" somewhere in the name and a "data" entry inside it.
                // A name such as "Home.quickendata" with no "data" child is skipped.
                if (nameTest.contains(".quickendata")) {
                    final StringBuilder sb = new StringBuilder(fileName.getAbsolutePath());
                    sb.append(File.separator);
                    sb.append("data");
                    final File inputFile = new File(sb.toString());
                    return inputFile.exists();
                }
                return false;
            }
        });

        // listFiles returns null if the folder cannot be read, and an empty array if nothing
        // matches.
        return qemFiles;
    }

    /**
     * Waits up to five minutes for the given task to complete.
     *
     * @param importTask    the task to wait on
     * @return the result of the task, or a failure result if it did not finish
     */
    static private ImportResult waitForTaskToFinish(QEMImportTask importTask) {
        try {
            // This is a budget of 300000 ms (five minutes), counted down in 250 ms steps. Because
            // the loop runs while the value is still at or above zero, it can wait one step past
            // the budget.
            long totalLength = 60000 * 5;

            // wait for the task to finish
            while ((!importTask.isDone()) && (totalLength >= 0L)) {
                Thread.sleep(250);
                totalLength -= 250L;
            }
            // Only a finished task is queried, so get() never blocks here. A task still running
            // after the budget yields the failure result below.
            if (importTask.isDone()) {
                return importTask.get();
            }

        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        } catch (ExecutionException ignore) {
            ignore.printStackTrace();
        }
        // This is reached on timeout, interruption or an exception thrown by the task.
        return new ImportResult(false, "Error during conversion");
    }

}
