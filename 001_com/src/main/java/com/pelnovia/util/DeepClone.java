package com.pelnovia.util;

/**
 *	Interface for cloning objects.
 * 
 */
@Deprecated
public interface DeepClone {
    /**
     * Returns a copy that shares no mutable state with this object.
     */
    Object deepClone();
}
