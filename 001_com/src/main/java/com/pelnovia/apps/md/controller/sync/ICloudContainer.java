/*
 * Wraps a native helper library that resolves the iCloud Drive folder and performs file operations
 * in it. A single instance is created lazily, on macOS only; it loads the library and initialises
 * the native side once. If loading fails, availability checks report unavailable and the
 * path-based methods throw. Each public file method first turns a relative path into an absolute
 * one under the current iCloud base folder, which is fetched from the native side again at most
 * once every ten seconds, and then calls the matching native method. Reads come back through a
 * native-produced local file, and writes go through a local temporary file.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Access to iCloud Drive through a set of native methods provided by the machelper library.
 */
public class ICloudContainer {
    /**
     * Codes must match the integers returned by nativeIsICloudAvailable; callers that block keep
     * polling while the value is UNKNOWN.
     */
    public enum ICloudAvailability {
        UNKNOWN(0),
        NOT_AVAILABLE(1),
        AVAILABLE(2);

        private final int code;
        ICloudAvailability(int code) {
            this.code = code;
        }

        /**
         * Any code not listed maps to UNKNOWN, so an unexpected native value keeps
         * blockUntilAvailabilityIsKnown waiting.
         */
        static ICloudAvailability fromCode(int code) {
            for (ICloudAvailability value : ICloudAvailability.values()) {
                if(value.code==code)
                    return value;
            }
            return UNKNOWN;
        }
    }

    /**
     * Returns null on any platform other than macOS, so callers must check for null; the first
     * call on macOS constructs the instance, which loads the native library.
     */
    public static synchronized ICloudContainer getInstance() {

        if (singleton != null) {
            return singleton;
        }

        synchronized (singletonLock) {
            if (singleton == null) {
                if (Platform.isMac()) {
                    singleton = new ICloudContainer();
                }
            }
        }

        return singleton;
    }

    private static final Object singletonLock = new Object();
    private static ICloudContainer singleton = null;

    private boolean loadedLibrary = false;
    private File baseFolder = null;
    /**
     * Starts as a value unequal to a null result, so the first lookup, null or not, is treated as
     * a change and is logged.
     */
    private String previousPath = "///force first-time difference///";
    /**
     * Time of the last native lookup; zero forces a lookup on first use.
     */
    private long previousPathCheck = 0;

    /**
     * If the library does not load, the native initialiser is skipped and loadedLibrary stays
     * false.
     */
    private ICloudContainer() {

        try {
            AppDebug.ALL.log("loading machelper library");
            System.loadLibrary("machelper");
            this.loadedLibrary = true;
        } catch (Throwable e) {
            AppDebug.ALL.log("Unable to load iCloud Drive native library:" + e);
            return;
        }
        this.nativeInitContainer();
    }

    private native void nativeInitContainer();

    /**
     * Caches the base folder for 10 seconds: a lookup at t=0 serves calls until just under t=10000
     * ms, after which the native path is fetched again. A null folder is never served from cache,
     * so while the drive is unavailable each call asks the native side. A native error returns
     * null without touching the cache time.
     */
    private synchronized File getBaseFolder()
    {
        if (!loadedLibrary)
            return null;

		// we can't NOT check because it's in a frequently used method, but we can be pretty relaxed about it.
		if (baseFolder != null && previousPathCheck + 10000 > System.currentTimeMillis())
			return baseFolder;

		String path;
		try {
			path = nativeGetICloudPath();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		// storing as a file implicitly ensures we are dealing with supported forms of path
		if(!Objects.equals(previousPath, path)) {
			if (path == null) {
				baseFolder = null;
				System.err.println("iCloud Drive became unavailable");
            } else {
                baseFolder = new File(path);
                System.err.println("iCloud Drive: path = " + path + " (readable: " + baseFolder.canRead() + " writeable: " + baseFolder.canWrite() + ")");
            }
        }
        previousPath = path;
        previousPathCheck = System.currentTimeMillis();
        return baseFolder;
    }

    /**
     * Leading slashes are stripped so the path resolves under the base; for example,
     * "/Documents/sync" becomes the base joined with "Documents/sync". Blank or null input yields
     * the base itself, and an unknown base throws IOException.
     */
    String convertToBasePath(String relativePath) throws Exception {
        File baseDir = getBaseFolder();
        if (baseDir == null) {
            throw new IOException("iCloud base not (yet) determined");
        }

        while (relativePath != null && relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        if (relativePath == null || StringUtils.isBlank(relativePath)) {
            return baseDir.getAbsolutePath();
        }

        return new File(baseDir, relativePath).getAbsolutePath();
    }

    public ICloudAvailability getAvailability()
    {
        if(!loadedLibrary)
            return ICloudAvailability.NOT_AVAILABLE;
        return ICloudAvailability.fromCode(nativeIsICloudAvailable());
    }

    // Blocks the caller until the availability status discovery process has determined whether iCloud Drive
    // is available for use, or not.
    // WARNING: Must not be called on the UI thread.
    public boolean blockUntilAvailabilityIsKnown()
    {
        ICloudAvailability availability;
        // Polls every 200 ms; an interrupt is logged and polling continues.
        while ((availability = getAvailability()) == ICloudAvailability.UNKNOWN)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                System.err.println("interrupted while waiting for ubiquity availability");
            }
        }
        return availability == ICloudAvailability.AVAILABLE;
    }

    /**
     * Reads only the first non-blank character of the property: "yes", "true" or "1" give true,
     * and "no", "false" or "0" give false. Anything else, or no property, keeps the default of
     * listing. The result is passed to the native list methods.
     */
    private boolean useListInsteadOfSearch() {
        // the jcloud.useListing system property can override the default
        boolean defaultUseList = true;

        String propVal = System.getProperty("jcloud.useListing");
        if (propVal == null || propVal.isBlank()) {
            return defaultUseList;
        }
        switch (propVal.trim().charAt(0)) {
            case 'T', 't', '1', 'Y', 'y' -> {
                return true;
            }
            case 'F', 'f', '0', 'N', 'n' -> {
                return false;
            }
        }
        return defaultUseList;
    }

    private native int nativeIsICloudAvailable();

    public boolean isContainerAvailable() {
        if (!loadedLibrary)
            return false;
        if(Main.DEBUG)
            System.err.println("ICloudContainer.isContainerAvailable(): nativeGetICloudPath: " + nativeGetICloudPath());
        return loadedLibrary && (nativeGetICloudPath() != null);
    }

    private native String nativeGetICloudPath();

    @Override
    public String toString() {
        return "iCloudContainer:" + getBaseFolder();
    }

    private native long nativeGetModified(String path);

    /**
     * The native call returns 0 when it cannot read the time, which is turned into an exception
     * rather than an epoch date.
     */
    public Date getModified(String path) throws Exception {
        long time = this.nativeGetModified(convertToBasePath(path));
        if (time == 0) {
            throw new Exception("Unable to get modification date");
        }
        return new Date(time);
    }

    private native boolean nativeExists(String filePath) throws Exception;

    public boolean exists(String path) throws Exception {
        path = convertToBasePath(path);
        while (path != null && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return this.nativeExists(path);
    }

    private native void nativeDelete(String filename) throws Exception;

    public void delete(String filename) throws Exception {
        filename = convertToBasePath(filename);
        nativeDelete(filename);
    }

    private native void nativeCreateParents(String filepath) throws Exception;

    public void createParents(String filepath) throws Exception {
        filepath = convertToBasePath(filepath);
        nativeCreateParents(filepath);
    }

    private native String[] nativeListFiles(String folderPath, boolean useList) throws Exception;

    public String[] listFiles(String folderPath) throws Exception {
        folderPath = convertToBasePath(folderPath);
        return this.nativeListFiles(folderPath, this.useListInsteadOfSearch());
    }

    private native String[] nativeListSubfolders(String folderPath, boolean useList) throws Exception;

    public String[] listSubfolders(String folderPath) throws Exception {
        folderPath = convertToBasePath(folderPath);
        return this.nativeListSubfolders(folderPath, this.useListInsteadOfSearch());
    }

    private native String nativeReadFile(String filepath) throws Exception;

    /**
     * The native layer returns the path of a local copy; it is marked for deletion at JVM exit
     * rather than on close, since the returned stream still reads from it.
     */
    public InputStream readFile(String filepath) throws Exception {
        filepath = convertToBasePath(filepath);
        String resultPath = this.nativeReadFile(filepath);
        File resultFile = new File(resultPath);
        resultFile.deleteOnExit();
        return new FileInputStream(resultFile);
    }

    /**
     * Temp files use the prefix md_icloud_ in the default temp directory and are also marked for
     * deletion at exit, in case the explicit delete after a write does not happen.
     */
    private File getTempFile() throws Exception {
        File f = File.createTempFile("md_icloud_", "");
        f.deleteOnExit();
        return f;
    }

    private native boolean nativeWriteFile(String sourcePath, String destPath) throws Exception;

    /**
     * The source is fully written and flushed to a local temp file, then the native layer copies
     * that file to the destination; the boolean it returns is passed straight back.
     */
    public boolean writeFile(String filename, BufferedSource source) throws Exception {
        File tempFile = getTempFile();
        // write to a local temp file first, then hand it to the native layer
        try (BufferedSink fout = Okio.buffer(Okio.sink(tempFile))) {
            fout.writeAll(source);
            fout.flush();
        }
        filename = convertToBasePath(filename);
        try {
            // Copied into an effectively final variable so the logging lambda can use it.
            String finalFilename = filename;
            AppDebug.SYNC.log(() -> "iCloud: calling nativeWriteFile tmp:" + tempFile.getAbsolutePath() + " dest:" + finalFilename);
            return this.nativeWriteFile(tempFile.getAbsolutePath(), filename);
        } finally {
            try {
                // Runs whether the native call returns or throws; the exit-time deletion remains
                // as a fallback.
                tempFile.delete();
            } catch (Exception e) {
                System.err.println("error deleting tmp file " + tempFile.getAbsolutePath() + " after writing to iCloud: " + e);
            }
        }
    }

}
