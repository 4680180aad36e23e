/*
 * Loads configuration properties from a classpath location once, during construction, and wraps
 * them in a PropertySource that callers then fetch with getPropertySource.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.config;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.io.PropertiesLoader;

import java.util.Map;

/**
 * Responsible for initializing a property source at the start of the application lifecycle.
 */
public final class PropertySourceInitializer {

    private final PropertySource propertySource;

    public PropertySourceInitializer(String configClasspathLocation) {
        // A null or blank location is rejected before any loading is attempted.
        BlankStringException.throwIfNullOrBlank(configClasspathLocation, "configClasspathLocation");
        this.propertySource = initPropertySource(configClasspathLocation);
    }

    private PropertySource initPropertySource(String configClasspathLocation) {
        Map<String, String> properties = PropertiesLoader.loadProperties(configClasspathLocation);
        return new PropertySource(properties);
    }

    /**
     * Returns the same instance on every call, built in the constructor.
     */
    public PropertySource getPropertySource() {
        return propertySource;
    }

}
