package com.pelnovia.apps.md.view.gui.moneyforesight.config;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.BlankStringException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up properties by name, first from the system properties and then from a backing map of properties that was
 * provided at construction time. System properties take precedence over the backing map of properties.
 */
public class PropertySource {

    /**
     * A private copy filled by putAll, so later changes to the caller's map are not seen here.
     */
    private final Map<String, String> properties = new HashMap<>();

    public PropertySource(Map<String, String> properties) {
        NullArgumentException.throwIfNull(properties, "properties");
        this.properties.putAll(properties);
    }

    /**
     * Returns the value for the given property name. First checks the system properties and, if no suitable value is
     * found, checks the backing map of properties. If no suitable value is found from either source an exception is
     * thrown.
     * @throws MissingPropertyException
     * @throws BlankStringException
     */
    public String getString(String propertyName) {
        BlankStringException.throwIfNullOrBlank(propertyName, "propertyName");
        String valueFromSystemProperties = System.getProperty(propertyName);
        // A blank system property does not override; the lookup falls through to the backing map.
        if (StringUtil.hasText(valueFromSystemProperties)) {
            return valueFromSystemProperties;
        }
        String valueFromProperties = properties.get(propertyName);
        MissingPropertyException.throwIfNullOrBlank(propertyName, valueFromProperties);
        return valueFromProperties;
    }

    /**
     * Checks only the backing map, never system properties, and is true even when the stored value
     * is blank.
     */
    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    /**
     * True when the backing map has a "local" key, whatever its value; a "local" system property
     * alone does not count.
     */
    public boolean isLocal() {
        return containsKey("local");
    }

}
