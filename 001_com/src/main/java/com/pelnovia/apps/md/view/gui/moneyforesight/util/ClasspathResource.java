package com.pelnovia.apps.md.view.gui.moneyforesight.util;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Methods dealing with classpath resources
 */
public final class ClasspathResource {

    /**
     * Load image resource
     * 
     * @param classpathloc  the classpath resource location
     * @return Image instance for the resource
     */
    public static Image getImage(String classpathloc) {
        // try-with-resources closes the stream even when a read throws.
        try(final InputStream input = getInputStreamForClasspathResource(classpathloc)) {
            // 1000 is only an initial capacity; the buffer grows as needed.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1000);
            final byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream. A zero-length read just loops again.
            while ((len = input.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, len);
            }
            return Toolkit.getDefaultToolkit().createImage(os.toByteArray());
        } catch (IOException ioexception) {
            throw new RuntimeException("Error loading image from classpath location [" + classpathloc + "]");
        }
    }

    /**
     * Get an input stream from the given classpath resource location. This class is used
     * to get the classpath, so only files on the classpath of this class can be loaded. 
     * 
     * @param classpathResourceLocation  the location of the resource on the classpath
     * 
     * @return an InputStream for the resource
     * 
     * @throws RuntimeException if the resource cannot be found
     */
    public static InputStream getInputStreamForClasspathResource(String classpathResourceLocation) {
        // Null or blank locations are rejected before any lookup.
        BlankStringException.throwIfNullOrBlank(classpathResourceLocation, "classpathResourceLocation");

        final String resourceLocationWithLeadingSlash = withLeadingSlash(classpathResourceLocation);
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package. With the slash, "images/a.png" is looked up from the classpath root
        // instead.
        final InputStream is = ClasspathResource.class.getResourceAsStream(resourceLocationWithLeadingSlash);
        // A null stream means the resource was not found. This is turned into an exception, so
        // callers never receive null.
        if (is == null)
            throw new RuntimeException(
                    "Unable to find resource at classpath location [" + classpathResourceLocation + "]");

        return is;
    }

    /**
     * A location that already starts with "/" is returned unchanged, so the slash is never
     * doubled.
     */
    private static String withLeadingSlash(String classpathResourceLocation) {
        if (classpathResourceLocation.startsWith("/"))
            return classpathResourceLocation;

        return "/" + classpathResourceLocation;
    }
}
