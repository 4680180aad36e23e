/*
 * Reads a properties source into a plain String-to-String map. A location starting with "file:" is
 * read from the file system and any other location from the classpath. Read failures are rethrown
 * unchecked, so callers see no IOException.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.io;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.ClasspathResource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PropertiesLoader {

    public static Map<String, String> loadProperties(String propertiesLocation) {
        BlankStringException.throwIfNullOrBlank(propertiesLocation,"propertiesLocation");

        // An IOException from opening or loading, including FileNotFoundException, is caught
        // inside getProperties.
        Properties properties = getProperties(propertiesLocation);
        return convertToMap(properties);
    }

    private static Properties getProperties(String propertiesLocation) {
        Properties properties = new Properties();
        // The stream is closed once load finishes, whether or not it succeeds.
        try (InputStream inputStream = getInputStream(propertiesLocation)) {
            properties.load(inputStream);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Error loading properties from classpath location [" + propertiesLocation + "].");
        }
    }

    private static InputStream getInputStream(String propertiesLocation) throws FileNotFoundException {
        if (propertiesLocation.startsWith("file:")) {
            // Only the prefix is removed and the rest is used as a path, e.g.
            // "file:conf/app.properties" opens "conf/app.properties" relative to the working
            // directory.
            String fileLocation = propertiesLocation.substring("file:".length());
            return new FileInputStream(fileLocation);
        }

        return ClasspathResource.getInputStreamForClasspathResource(propertiesLocation);
    }

    private static Map<String, String> convertToMap(Properties properties) {
        Map<String, String> result = new HashMap<>();
        // stringPropertyNames includes default properties and keeps only entries whose key and
        // value are both Strings. Copying into a HashMap detaches the result from the Properties
        // object.
        for (String propertyName : properties.stringPropertyNames()) {
            result.put(propertyName, properties.getProperty(propertyName));
        }
        return result;
    }
}
