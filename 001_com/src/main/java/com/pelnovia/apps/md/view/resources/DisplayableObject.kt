package com.pelnovia.apps.md.view.resources

/**
 * An object that can be displayed as a choice in a dropdown.
 * This interface implies that there is an associated string that can be found via the
 * [MDResourceProvider] using the key retrieved from [getResourceKey]
 * @see getResourceKey
 */
interface DisplayableObject {
    /**
     * Retrieve the [MDResourceProvider] key to use for retrieving this object's user-facing string
     * @return the key associated with this object's display purposes
     */
    fun getResourceKey() : String?
}
