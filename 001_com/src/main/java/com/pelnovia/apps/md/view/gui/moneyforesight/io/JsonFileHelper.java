/*
 * Saves objects as JSON files and loads them from files or classpath resources. All three paths
 * use the shared ForesightGson.GSON, so only the common java.time, UUID and exclusion settings
 * apply, not GsonFactory's domain adapters. FileReader, FileWriter and InputStreamReader are
 * created without a charset, so they use the platform default.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.io;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.ClasspathResource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonFileHelper {

    public static void writeJsonToFile(Object objectToSerialize, File file) throws IOException {
        NullArgumentException.throwIfNull(objectToSerialize, "objectToSerialize");

        NullArgumentException.throwIfNull(file, "file");
        // Missing parent directories are created first, because FileWriter cannot open a file
        // inside a directory that does not exist.
        ensureDirExists(file.getParentFile());

        // The whole object is serialized before the file is opened. FileWriter empties the file
        // when it opens it, so a serialization failure here leaves the existing contents in place.
        String jsonString = ForesightGson.GSON.toJson(objectToSerialize);
        // try-with-resources flushes the buffer and closes the file, even when the write throws.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(jsonString);
        }
    }

    public static <T> T readJsonFromFile(File file, Class<T> typeToDeserialize) throws IOException {
        NullArgumentException.throwIfNull(file, "file");
        NullArgumentException.throwIfNull(typeToDeserialize, "typeToDeserialize");

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            return ForesightGson.GSON.fromJson(bufferedReader, typeToDeserialize);
        }
    }

    /**
     * mkdirs also creates any missing ancestors. A false result, for example from a permission
     * problem, is turned into an exception instead of being ignored.
     */
    private static void ensureDirExists(File dir) {
        // A file given without a parent directory has no directory to create.
        if (dir != null && !dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                throw new MoneyForesightRuntimeException("Unable to create directory for an unknown reason. " + dir.getAbsolutePath());
            }
        }
    }

    public static <T> T readJsonFromClasspathResource(String classpathResourceLocation, Class<T> classToDeserialize) throws IOException {
        BlankStringException.throwIfNullOrBlank(classpathResourceLocation, "classpathResourceLocation");

        // This stream is closed when the reader that wraps it is closed by the try block.
        InputStream is = ClasspathResource.getInputStreamForClasspathResource(classpathResourceLocation);
        try (InputStreamReader reader = new InputStreamReader(is)) {
            return ForesightGson.GSON.fromJson(reader, classToDeserialize);
        }
    }
}
