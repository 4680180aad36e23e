/*
 * Imports a Quicken Essentials for Mac file into an existing AccountBook. It first sets the book's
 * base currency from the default locale's country. It then runs a QEMImportTask on a one-thread
 * executor and shows the modal progress window. Once the window is hidden, it polls the task for
 * up to about five minutes. It returns the same book on success, or null on failure or timeout.
 * Helpers find the documents folder and list QEM packages in it.
 */
package com.pelnovia.apps.qemconvert;

import com.apple.eio.FileManager;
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

import javax.swing.JOptionPane;

/**
 * Converts Quicken Essentials For Mac data
 * to a Pelnovia account book.
 */
public class Qem2MdConvert {

    /**
     * This method blocks until the progress window closes and the import finishes or times out. A
     * null return means the import failed.
     */
    public static AccountBook importQEMData(PelnoviaGUI mdGUI, AccountBook intoBook, File qemFile) {
        new Qem2MdConvert();
        // With a null owner, the window registers no owner listener, so it closes only through its
        // button or the task's success path.
        ProgressWindow progressBar = new ProgressWindow(null, qemFile, mdGUI);
        CurrencyTable ctable = intoBook.getCurrencies();
        try {
            Locale myLocale = Locale.getDefault();
            String countryCode = myLocale.getCountry();
            // A locale with no country gives an empty code after trimming. That fails the
            // two-letter check and leaves the base currency unchanged.
            if (countryCode == null) {
                countryCode = "";
            }
            countryCode = countryCode.trim().toUpperCase();
            System.err.println("QEM import: country code: " + countryCode);
            // The first currency whose ID string starts with the country code becomes the base.
            // For example, country CA picks the first ID beginning "CA", such as CAD.
            if (countryCode.length() == 2) {
                for (CurrencyType curr : ctable.getAllCurrencies()) {
                    System.err.println("QEM import: checking " + curr.getIDString());
                    if (curr.getIDString().toUpperCase().startsWith(countryCode)) {
                        System.err.println("Setting base currency to " + curr.getIDString() + " based on locale country: " + countryCode);
                        ctable.setBaseType(curr);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // A failure here only leaves the base currency as it was, and the import still goes
            // ahead.
            System.err.println("unable to determine base currency, using USD.  error: " + e);
            e.printStackTrace(System.err);
        }

        QEMImportTask importTask = new QEMImportTask(qemFile, intoBook, progressBar);

        // A single worker thread runs the task off the calling thread, so the modal window can be
        // shown and updated here.
        ExecutorService _executor = Executors.newFixedThreadPool(1);
        _executor.submit(importTask);

        // For a modal dialog, setVisible(true) blocks until the dialog is hidden. On success the
        // task's done() hides it; otherwise the user presses the button.
        progressBar.setVisible(true);

        // By this point the window has been dismissed, and usually the task is already done.
        ImportResult result = waitForTaskToFinish(importTask);
        return (result != null && result.success())
                ? intoBook
                : null;
    }

    /**
     * Returns null when defaultDir is null, or when neither it nor the user home directory is an
     * existing directory.
     */
    private static File[] findQemFiles(String defaultDir) {

        if (defaultDir == null) {
            return null;

        } else {
            File docsFolder = new File(defaultDir);
            if (!docsFolder.exists() || !docsFolder.isDirectory()) {
                System.err.println("No documents directory found: " + defaultDir);
                defaultDir = System.getProperty("user.home");
                docsFolder = new File(defaultDir);
                if (!docsFolder.exists() || !docsFolder.isDirectory()) {
                    System.err.println("No user home directory found: " + defaultDir);
                    return null;
                }
            }
            System.err.println("Scanning " + docsFolder.getAbsolutePath() + " for QEM files...");
            // Accepts entries whose lowercased name contains ".quickendata" and that have a "data"
            // child. QEMImportTask reads that same path.
            return docsFolder.listFiles(new FileFilter() {
                public boolean accept(File fileName) {
                    String nameTest = fileName.getName().toLowerCase();
                    if (nameTest.contains(".quickendata")) {
                        StringBuilder sb = new StringBuilder(fileName.getAbsolutePath());
                        sb.append(File.separator);
                        sb.append("data");
                        File inputFile = new File(sb.toString());
                        if (inputFile.exists()) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

    }

    /**
     * If the Apple FileManager call throws (including when its class is absent) or returns null,
     * the path falls back to user.home/Documents.
     */
    private static String documentsDirectory() {
        try {
            // kUserDomain = -32763
            // kDocumentsFolderType = 'docs'
            @SuppressWarnings({"unused", "FieldCanBeLocal"})
                    String kDocumentsDirectory = "docs";
            @SuppressWarnings({"unused", "FieldCanBeLocal"})
                    short kUserDomain = -32763;
            String docsFolder = FileManager.findFolder(kUserDomain,
                    getIntegerFromOsType("docs"));
            if (docsFolder != null) {
                return docsFolder;
            }

        } catch (Throwable e) {
            // no-op: expected on non-Apple platform.
        }
        return System.getProperty("user.home")
                + File.separator
                + "Documents";
    }

    /**
     * Packs a four-character type code into an int, first character in the highest byte: "abcd"
     * becomes 'a'<<24 | 'b'<<16 | 'c'<<8 | 'd'. A null string or one of any other length returns
     * 0.
     */
    private static int getIntegerFromOsType(String typeStr) {
        int type = 0;
        if (typeStr != null && typeStr.length() == 4) {
            byte[] bytes = typeStr.getBytes();
            for (int i = 0; i < 4; i++) {
                int t = bytes[i];
                // The mask undoes sign extension of bytes at or above 0x80, so the later |= cannot
                // set the upper bits.
                t &= 0xFF;
                t <<= (3 - i) * 8;
                type |= t;
            }
        }
        return type;
    }

    private static void showError(String message) {
        JOptionPane.showMessageDialog(null, // no frame
                message, "Pelnovia Conversion", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Polls every 250 ms while the task is not done. The counter starts at 300000 and runs until
     * it passes below zero, which is 1201 sleeps, or about 300.25 s.
     */
    private static ImportResult waitForTaskToFinish(QEMImportTask importTask) {
        try {
            long totalLength = 300000L;
            while (!importTask.isDone() && totalLength >= 0L) {
                Thread.sleep(250L);
                totalLength -= 250L;
            }
            // A task that is still running after the wait is treated as a failure. So is one that
            // throws from get().
            if (importTask.isDone()) {
                return importTask.get();
            }

        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        } catch (ExecutionException ignore) {
            ignore.printStackTrace();
        }

        return new ImportResult(false, "Error during conversion");

    }

}
