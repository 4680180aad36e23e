package com.pelnovia.apps.md.view.gui.moneyforesight.types;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Base class for typed wrappers around a string value. Wrappers of the same concrete class are
 * equal when their values are equal.
 */
public abstract class StringType {
    private final String _value;

    protected StringType(String value) {
        _value = value;
    }

    /**
     * Makes Jackson write the wrapper as the bare string, not as an object.
     */
    @JsonValue
    public final String getValue() {
        return _value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof keeps two different wrapper types
        // holding the same string unequal.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(_value, ((StringType) o)._value);
    }

    @Override
    public final int hashCode() {
        // A null value hashes to 0, matching equals, which treats two null values as equal.
        return Objects.hashCode(_value);
    }

    @Override
    public final String toString() {
        return _value;
    }
}
