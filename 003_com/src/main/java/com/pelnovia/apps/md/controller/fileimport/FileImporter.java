package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.tiksync.CountingInputStream;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The abstract file importer
 */
public abstract class FileImporter {
    /**
     * Supplies information about the file to be imported and the user import decisions
     */
    protected final FileImportSpec spec;

    protected final PelnoviaUI ui;
    protected final Resources resources;

    /**
     * Receives status text and percent complete updates for this import
     */
    protected StatusMonitor status;
    private AccountBook book = null;

    public enum ImportStatus {
        IN_PROGRESS,
        FINISHED
    }

    FileImporter(PelnoviaUI ui, FileImportSpec spec) {
        this.spec = spec;
        this.ui = ui;
        this.resources = ui.getResources();
    }

    public StatusMonitor getStatusMonitor() {
        return status;
    }

    /**
     * Sets the status monitor for this import process and resets the import status to in-progress
     */
    public final void setStatusMonitor(StatusMonitor status) {
        // Reset here so a reused importer reports progress again instead of staying at 100%.
        importStatus = ImportStatus.IN_PROGRESS;
        this.status = status;
    }

    /**
     * Returns `true` if the given file extension can be imported by the OFX or QIF importers
     */
    public static boolean shouldInterceptFoundFileWithExtension(String fileExt) {
        if (!StringUtils.isBlank(fileExt)) {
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

    private static long lastTimestamp = 0L;
    private static final Object LAST_TIMESTAMP_LOCK = new Object();
    private String tempFilePath = null;

    public void init(AccountBook book, InputStream inputData) throws Exception {
        this.book = book;
        LocalStorage storage = book.getLocalStorage();
        boolean finishedCopying = false;

        // Count the bytes copied so the total input size is known for reporting percent complete
        final CountingInputStream countingIn = new CountingInputStream(inputData);
        try {
            synchronized (LAST_TIMESTAMP_LOCK) {
                // Taking the larger of last value plus one and the clock keeps every temp file
                // name unique within this process, even when two imports start in the same
                // millisecond or the clock steps back.
                lastTimestamp = Math.max(lastTimestamp + 1L, System.currentTimeMillis());
                tempFilePath = "tmp/import-" + lastTimestamp + spec.getOriginalFileName();
            }
            storage.writeFile(tempFilePath, countingIn);

            finishedCopying = true;
        } finally {
            // Only a copy that did not complete is deleted here; the original exception still
            // propagates after cleanup.
            if (!finishedCopying) {
                try {
                    // Cleanup failures are logged rather than thrown so they never mask the
                    // exception that ended the copy.
                    storage.delete(tempFilePath);
                } catch (Throwable t) {
                    System.err.println("Error cleaning up temp file (" + tempFilePath + "): " + t);
                }
            }
        }

        // Total bytes read from the source, used by updateStatus as the denominator for percent
        // complete.
        this.inputDataSize = countingIn.getByteCount();
    }

    public FileImportSpec getSpec() {
        return spec;
    }

    /**
     * Optionally implemented in subclass if the importer can perform an automatic
     * pre-scan for prospective import settings -- delimiters, field orders, etc.
     */
    public boolean doPrescan() throws Exception {
        return false;
    }

    /**
     * Imports the contents of the input file
     */
    public abstract void doImport() throws Exception;
    /**
     * Runs the prescan and then the import with no chance for the caller to adjust the spec in
     * between.
     */
    public void doOneStepImport() throws Exception {
        // pre-scan? (with feedback)
        // Because the spec is configured the same regardless of invocation
        // approach, the invoker can treat the specs differently based on any
        // pre-scan configured feedback
        if (doPrescan()) {
            // Only do the quick system log statement if
            // there is ever an actual pre-scan performed
            System.err.println("finished prescan, with import settings: " + spec);
        }
        // import
        System.err.println("finished prescan, if applicable; now importing " + spec);
        doImport();
    }

    public AccountBook getBook() {
        return book;
    }

    private long inputDataSize = 0L;
    private CountingInputStream countingInputStream;
    private ImportStatus importStatus = ImportStatus.IN_PROGRESS;
    /**
     * Each call opens a fresh read of the temp copy and replaces the stream used for progress, so
     * progress follows the most recent reader. Returns null if storage yields no stream.
     */
    public InputStream getInput() throws Exception {
        InputStream in = this.book.getLocalStorage().readFile(tempFilePath);
        CountingInputStream countIn = (in == null ? null : new CountingInputStream(in));
        this.countingInputStream = countIn;
        return countIn;
    }

    /**
     * Returns false only when the monitor reports cancellation; with no monitor it always returns
     * true so importing continues.
     */
    protected final boolean updateStatus(String statusText) {
        StatusMonitor statusMonitor = status;
        if (statusMonitor == null) {
            return true;
        }

        if (statusMonitor.isCanceled()) {
            return false;
        }

        // Adjust/update status
        if (statusText != null) {
            statusMonitor.setStatus(statusText);
        }

        // Adjust/update percent complete
        if (importStatus == ImportStatus.FINISHED) {
            statusMonitor.setPercentComplete((float) 1.0);
        } else {
            final CountingInputStream countIn = countingInputStream;
            final long totalBytes = inputDataSize;
            // Percent is left unchanged before init has sized the input or before getInput has
            // opened a counted stream.
            if (totalBytes > 0L && countIn != null) {
                long bytes = countIn.getByteCount();
                // Capped at 0.99 so 100% is shown only after setFinishedStatus; e.g. 500 of 1000
                // bytes read gives 0.5.
                status.setPercentComplete(Math.min(0.99f, (((float) bytes) / totalBytes)));
            }
        }

        return true;
    }
    protected void setFinishedStatus() {
        importStatus = ImportStatus.FINISHED;
        updateStatus("");  // Make sure percent complete updated as well
    }

    /**
     * Attempts to load import settings from user preference settings.
     */
    public void loadSpecFromPreferences(UserPreferences prefs) {
        // determine the types of information to use when importing records
        List<String> importFieldPref = this.book.getLocalStorage().getStringList("txtimport_fields");

        // A missing or empty list leaves the spec's current column types untouched.
        if (importFieldPref != null && importFieldPref.size() > 0) {
            // The types of information to use when importing a file
            List<ImportFieldType> importFields = new ArrayList<>();

            for (String importFieldID : importFieldPref) {
                importFields.add(ImportFieldType.valueForTypeID(importFieldID));
            }

            spec.setColumnTypes(importFields);
        }

        String dateOrderID = prefs.getSetting("txtimport_datefmt", prefs.getShortDateFormatter().getFieldOrderString());
        spec.setDateFieldOrder(ImportDateFieldOrder.valueForID(dateOrderID));

        String delimiter = prefs.getSetting("txtimport_csv_delim", ",");
        // Appending "," means an empty setting still yields a delimiter, falling back to a comma.
        // This is not trimmed, so a tab or space is kept as the delimiter.
        spec.setDelimiter((delimiter + ",").charAt(0));

        String decimalPoint = prefs.getSetting("txtimport_csv_decpoint", String.valueOf(prefs.getDecimalChar()));
        // Appending "." guarantees charAt(0) succeeds when the stored setting is empty. This is
        // not trimmed, so a space is kept as the decimal character.
        spec.setDecimalChar((decimalPoint + ".").charAt(0));
    }

    /**
     * Saves the import settings to the user preferences and local storage
     */
    public void saveSpecToPreferences(UserPreferences prefs) {
        // record the types of information to use when importing records
        List<String> fieldIDs = spec.getColumnTypes()
                .stream().map(ImportFieldType::getTypeID)
                .collect(Collectors.toList());

        this.book.getLocalStorage().put("txtimport_fields", fieldIDs);
        prefs.setSetting("txtimport_datefmt", spec.getDateFieldOrder().getID());
        prefs.setSetting("txtimport_csv_delim", String.valueOf(spec.getDelimiter()));
        prefs.setSetting("txtimport_csv_decpoint", String.valueOf(spec.getDecimalChar()));
    }

    /**
     * Returns the best importer based upon the observed/detected file extension
     *
     * @param ui The user interface
     * @return An `FileImporter` object or `null` if no best importer could be determined
     */
    public static FileImporter getBestImporter(PelnoviaUI ui, FileImportSpec spec) throws Exception {
        FileImporter importer = null;
        String fileExt = spec.getFileExtension();

        // Returns null for a blank or unrecognised extension; OFX is checked before QIF and text.
        if (!StringUtils.isBlank(fileExt)) {
            fileExt = fileExt.toLowerCase();
            if (OFXFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new OFXFileImporter(ui, spec);
            } else if (QIFFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new QIFFileImporter(ui, spec);
            } else if (TextFileImporter.FILE_EXTENSIONS.contains(fileExt)) {
                importer = new TextFileImporter(ui, spec);
            }
        }

        return importer;
    }

}
