/*
 * Holds one method that always returns true and takes no input.
 */
package com.zaltaria

class Library {
    fun someLibraryMethod() = true
}
