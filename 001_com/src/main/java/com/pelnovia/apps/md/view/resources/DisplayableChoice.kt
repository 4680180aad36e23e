package com.pelnovia.apps.md.view.resources

/**
 * Wraps a value as a choice in a dropdown. If the value is a [DisplayableObject], its display
 * text is looked up from the resource provider using the object's resource key.
 *
 * @property value returns the actual value of this wrapper
 * @param resources the resource provider to use during instantiation
 * @param value the value to wrap
 */
open class DisplayableChoice<T>(resources: MDResourceProvider, val value: T) {
    private var _displayText: String? = null

    init {
        // pre-compute the display text
        if (value is DisplayableObject) {
            // The text is looked up once here, so a later change to the provider's strings is not
            // reflected in toString.
            _displayText = resources.getStr(value.getResourceKey())
        }
    }

    override fun toString(): String {
        // This throws when the wrapped value is not a DisplayableObject or the provider gave no
        // string, so only wrap displayable values.
        return _displayText!!
    }

    /**
     * Compare against either a raw wrapped value or another wrapper
     * @param other the item to compare against
     * @return true if they match, else false
     */
    override fun equals(other: Any?): Boolean {
        // self
        if (other === this) {
            return true
        }
        // if the object is the raw value, compare against the wrapped value
        return if (other is DisplayableObject) {
            // A raw value only matches when it is a DisplayableObject, so a wrapper around a plain
            // value equals only other wrappers.
            value == other
        } else if (other is DisplayableChoice<*>) {
            value == other.value
        } else {
            false
        }
    }

    /**
     * Hash code of the wrapped value
     * @return hash code for the wrapper
     */
    override fun hashCode(): Int {
        // Hashing the wrapped value lets a wrapper and its raw value land in the same hash bucket.
        return value.hashCode()
    }
}
