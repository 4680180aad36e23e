package com.pelnovia.apps.md.view.gui.moneyforesight.types;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Base class for typed wrappers around a long value. The wrapped value is
 * used as the JSON representation of the wrapper, and wrappers of the same
 * concrete class are equal when their values are equal.
 */
public abstract class LongWrapper<T extends LongWrapper> implements Comparable<T> {
    private final long _value;

    protected LongWrapper(long value) {
        _value = value;
    }

    @JsonValue
    public final long getValue() {
        return _value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Only wrappers of the exact same runtime class compare equal, so two different wrapper
        // types holding the same number stay unequal.
        if (o == null || getClass() != o.getClass()) return false;
        LongWrapper that = (LongWrapper) o;
        return _value == that._value;
    }

    @Override
    public final int hashCode() {
        // Boxes the long, so the hash matches Long.hashCode of the value.
        return Objects.hashCode(_value);
    }

    @Override
    public final String toString() {
        return String.valueOf(_value);
    }

    @Override
    public int compareTo(T other) {
        // Orders purely by the wrapped value, consistent with equals for wrappers of one class.
        return Long.compare(_value, other.getValue());
    }
}
