/*
 * One chart point: an int date and a value that update overwrites with another point's value.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight

class ForesightGraphValue(val date: Int, var doubleValue: Double) {
    fun update(value: ForesightGraphValue) {
        this.doubleValue = value.doubleValue
    }

    override fun toString(): String {
        return "$date: $doubleValue"
    }
}
