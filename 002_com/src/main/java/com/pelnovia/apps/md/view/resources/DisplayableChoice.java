/*
 * Pairs a value with its display text; toString returns that text, while equals and hashCode
 * follow the wrapped value.
 */
package com.pelnovia.apps.md.view.resources;

public class DisplayableChoice<T> {
    private final T _value;
    private String _displayText = null;

    public DisplayableChoice(final MDResourceProvider resources, final T type) {
        _value = type;
        // Values that are not DisplayableObject keep null text, so toString returns null for them.
        if (type instanceof DisplayableObject) {
            _displayText = resources.getStr(((DisplayableObject)type).getResourceKey());
        }
    }

    public T getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _displayText;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // A choice also equals its bare value, and hashCode stays consistent because it uses the
        // value's hash.
        if (obj instanceof DisplayableObject) {
            return _value.equals(obj);
        } else if (obj instanceof DisplayableChoice) {
            return _value.equals(((DisplayableChoice)obj)._value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }
}
