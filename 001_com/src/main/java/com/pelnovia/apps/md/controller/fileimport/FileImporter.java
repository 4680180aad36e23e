package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.util.CountingSource;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.resources.Resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okio.BufferedSource;
import okio.Okio;

/**
 * Vended objects for cracking files from various formats and creating valid
 * Pelnovia transaction entities.  Progress is reported to the status
 * monitor object received upon initialization.
 *
 * To obtain an FileImporter, call the static method getBestImporter() which can
 * evaluate the file extension and determine which importer is
 * most suitable for the file.
 *
 */
abstract public class FileImporter {

    // state of the current import
    private String tempFilePath = null;
    /**
     * Set from the bytes copied in init and used as the denominator for percent complete. It stays
     * 0 until init finishes.
     */
    private long inputDataSize = 0;
    /**
     * Replaced on each getInput call, so progress follows the most recently opened stream.
     */
    private CountingSource countingInputStream;
    private ImportStatus importStatus = ImportStatus.IN_PROGRESS;

    // the specification for importing
    protected final FileImportSpec   spec;

    // reference to the current UI
    protected final PelnoviaUI ui;
    protected final Resources    resources;
    protected StatusMonitor status;
    // our data
    private AccountBook      book                    = null;

    /**
     * The current import status
     */
    public enum ImportStatus {
        IN_PROGRESS,
        FINISHED
    }

    /**
     * Wrap the incoming arguments.
     */
    FileImporter(PelnoviaUI inUI, FileImportSpec specIn) {
        spec          = specIn;
        ui            = inUI;
        // ui must be non-null here, because its resources are read in the constructor.
        resources     = ui.getResources();
    }

    /**
     * Get the status monitor
     */
    public StatusMonitor getStatusMonitor() {
        return status;
    }

    /**
     * The status monitor is where the progress will be reported
     */
    public final void setStatusMonitor(StatusMonitor statusIn) {
        // Resetting to IN_PROGRESS lets a reused importer report partial progress again after a
        // finished run.
        importStatus = ImportStatus.IN_PROGRESS;
        status       = statusIn;
    }

    /**
     * @return true iff this file type should be intercepted by the
     * general import mechanism
     */
    public static boolean shouldInterceptFoundFileWithExtension(String fileExt) {
        // a blank extension is never intercepted
        if (!StringUtils.isBlank(fileExt)) {
            // Only OFX and QIF extensions are intercepted. Text-file extensions are not checked
            // here.
            fileExt = fileExt.toLowerCase();
            if (OFXFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                return true;
            }
            if (QIFFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize the importer with the account book and copy the input stream
     * into a temporary file in the book's local storage
     */
    public void init(AccountBook bookIn, InputStream dataIn) throws Exception {
        book = bookIn;
        LocalStorage storage = book.getLocalStorage();

        boolean finishedCopying = false;
        // Counting the raw source records exactly how many bytes were copied into the temp file.
        var countingIn = new CountingSource(Okio.source(dataIn));
        BufferedSource in = Okio.buffer(countingIn);
        try {
            // we must make sure that the timestamp changes for the temp file to
            // be created to avoid colliding with the next import
            synchronized (LAST_TIMESTAMP_LOCK) {
                // Taking max(last + 1, now) makes every name strictly increasing, even for two
                // imports in the same millisecond or if the clock goes back. The lock guards the
                // shared static value.
                lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
                tempFilePath = "tmp/import-" + lastTimestamp + spec.getOriginalFileName();
            }

            // The temp path must be set before the copy, because getInput later reads from the
            // same path.
            storage.writeFile(tempFilePath, in);
            finishedCopying = true;
        } finally {
            // If the copy throws, the partial file is deleted. A failure during cleanup is only
            // logged, so the original exception is still the one that propagates.
            if (!finishedCopying) {
                try {
                    storage.delete(tempFilePath);
                } catch (Throwable t) {
                    System.err.println("Error cleaning up temp file (" + tempFilePath + "): " + t);
                }
            }
        }
        // Reached only after a complete copy.
        inputDataSize = countingIn.getBytesReadCount();
    }

    /**
     * @return the import specification used by this importer.
     */
    public FileImportSpec getSpec() {
        return spec;
    }

    /**
     * Subclasses should override this to do any pre-scan they need to compute
     * settings that will be used to modify the importer's spec.
     *
     * @return true iff this importer determined information that is applied to
     * future processing of this data.
     */
    public boolean doPrescan() throws Exception {
        return false;
    }

    /**
     * Do the importing for real this time: actually import the data into the
     * Pelnovia core, reporting progress through {@link #updateStatus(String)}.
     */
    abstract public void doImport() throws Exception;

    /**
     * This is a convenience method for doing the prescan and the import
     * in a single call.
     */
    public void doOneStepImport() throws Exception {
        boolean didPrescan = doPrescan();
        if (didPrescan) {
            System.err.println("finished prescan, with import settings: " +
                    spec);
        }
        System.err.println("finished prescan, if applicable; now importing " +
                spec);
        doImport();
    }

    /**
     * @return the AccountBook.
     */
    public AccountBook getBook() {
        return book;
    }

    /**
     * @return the input stream.
     */
    public InputStream getInput() throws Exception {
        // Each call opens a new reader on the temp file, so init must have run first. An importer
        // may read the data more than once, for example in a prescan and then again in the import.
        var input = new CountingSource(book.getLocalStorage().readFile(tempFilePath));
        countingInputStream = input;
        return Okio.buffer(input).inputStream();
    }

    /**
     * Update the status and set the percentage used (if is appropriate).
     *
     * @param statusText Status text to display. When null, no
     *                   update of the status text will occur (useful for
     *                   when one has already called that method for the
     *                   text and only wants to indicate the percent of
     *                   the job completed).
     * @return True iff we can continue processing or when there is no status
     * monitor. False, when this task should immediately cease to process:
     * for example, the user has cancelled the task.
     */
    protected final boolean updateStatus(String statusText) {
        if (status == null) {
            // no status monitor, so just say that the task should continue.
            return true;
        }
        // Cancellation is checked before the text is set, so a cancelled task shows no further
        // updates.
        if (status.isCanceled()) {
            // immediately respect progress monitor cancellation
            return false;
        }
        if (statusText != null) {
            status.setStatus(statusText);
        }

        if (importStatus == ImportStatus.FINISHED) {
            // we are finished
            status.setPercentComplete(1.0f);
        } else {
            // try to compute the percent complete
            CountingSource countIn = countingInputStream;
            long totalBytes = inputDataSize;
            // Percent is left unchanged when the size is unknown or no input has been opened yet.
            if ((totalBytes > 0) && (countIn != null)) {
                long bytes = countIn.getBytesReadCount();
                // do not show 100% unless we are truly finished
                status.setPercentComplete(Math.min(0.99f, ((float) bytes / totalBytes)));
            }
        }
        return true;
    }

    /**
     * A convenience method to declare that we are finished.
     */
    protected void setFinishedStatus() {
        importStatus = ImportStatus.FINISHED;
        // An empty, non-null string clears the status text while the percent is set to 100%.
        updateStatus("");
    }

    // Static variables for creating temp files

    // tracks the last timestamp in case we quickly create 2 temporary files
    private static long lastTimestamp = 0L;
    // lock to make sure access to this timestamp is synchronized
    private static final Object LAST_TIMESTAMP_LOCK = new Object();

    /**
     * Loads the saved column types, date field order, delimiter and decimal
     * point into the spec.
     *
     * @param prefs current preferences to read from.
     */
    public void loadSpecFromPreferences(UserPreferences prefs) {
        // the column types can vary with each file, but we will try to save
        // them anyway, so load and save here as if they are part of the
        // general spec

        // load the field preferences
        List<String> importFieldPref = book.getLocalStorage().getStringList("txtimport_fields");
        // Saved column types are applied only when the list is non-empty. Otherwise the spec keeps
        // its current columns. The book must already be set by init.
        if (importFieldPref != null && importFieldPref.size() > 0) {
            // set fields up based on the previous preferences of the user
            List<ImportFieldType> importFields = new ArrayList<ImportFieldType>();
            for (String importFieldID : importFieldPref) {
                importFields.add(ImportFieldType.valueForTypeID(importFieldID));
            }
            spec.setColumnTypes(importFields);
        }

        // set the date field order
        String dateOrderID = prefs.getSetting("txtimport_datefmt", prefs.getShortDateFormatter().getFieldOrderString());
        // If no format is saved, the user's short date format supplies the field order.
        spec.setDateFieldOrder(ImportDateFieldOrder.valueForID(dateOrderID));

        // delimiter
        String delimiter = prefs.getSetting("txtimport_csv_delim", ",");
        // Appending "," guarantees a character exists. An empty setting gives ',', ";" gives ';'
        // and a tab or space is kept.
        spec.setDelimiter((delimiter + ",").charAt(0));

        // decimal point
        String decimalPoint = prefs.getSetting("txtimport_csv_decpoint", String.valueOf(prefs.getDecimalChar()));
        // Appending "." makes an empty setting fall back to '.'. The value is not trimmed, so a
        // leading space is kept as the decimal character.
        spec.setDecimalChar((decimalPoint + ".").charAt(0));
    }

    /**
     * Overwrite the preferences with the current snapshot of settings.
     *
     * @param prefs copy the current spec to these preferences.
     */
    public void saveSpecToPreferences(UserPreferences prefs) {
        // column types
        List<String> fieldIDs = spec.getColumnTypes().stream()
                .map(ImportFieldType::getTypeID)
                .collect(Collectors.toList());
        // Column types are stored in the book's local storage, while the other settings go to user
        // preferences.
        book.getLocalStorage().put("txtimport_fields", fieldIDs);

        // date field order
        prefs.setSetting("txtimport_datefmt", spec.getDateFieldOrder().getID());

        // delimiter
        prefs.setSetting("txtimport_csv_delim", String.valueOf(spec.getDelimiter()));

        // decimal point
        prefs.setSetting("txtimport_csv_decpoint", String.valueOf(spec.getDecimalChar()));
    }

    /**
     * Get the best possible importer object for the given spec, or null if
     * no importer handles the file extension.
     *
     * @param ui   user interface for status updates and the like
     * @param spec specification for how the import should happen.
     */
    public static FileImporter getBestImporter(PelnoviaUI ui, FileImportSpec spec) throws Exception {
        FileImporter importer = null;

        // try to match it up based on the file extension
        String fileExt = spec.getFileExtension();
        if (!StringUtils.isBlank(fileExt)) {
            fileExt = fileExt.toLowerCase();
            // Extensions are checked in the order OFX, QIF, text, and the first match wins.
            if (OFXFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new OFXFileImporter(ui, spec);
            } else if (QIFFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new QIFFileImporter(ui, spec);
            } else if (TextFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new TextFileImporter(ui, spec);
            }
        }
        // Null when the extension is blank or no importer claims it.
        return importer;
    }

}
