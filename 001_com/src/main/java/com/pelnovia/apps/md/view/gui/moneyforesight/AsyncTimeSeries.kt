/*
 * Collects date-keyed graph values under a lock, then rebuilds the wrapped JFreeChart series from
 * them in one step. Producers call addOrUpdate, where a repeated date overwrites the stored value;
 * flushToTimeSeries then clears the series and adds every stored item in ascending date order.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jfree.data.time.TimeSeries
import org.jfree.data.time.TimeSeriesDataItem

open class AsyncTimeSeries @JvmOverloads constructor(val name: String, timeSeries: TimeSeries = TimeSeries(
        name)) {
    private val itemsLock = ReentrantLock()
    val wrappedTimeSeries: TimeSeries = timeSeries
    var items: MutableMap<Int, ForesightGraphValue> = LinkedHashMap()

    fun addOrUpdate(value: ForesightGraphValue) {
        itemsLock.withLock {
            // An existing value for the date is kept and updated in place rather than replaced.
            val existingValue = items[value.date]
            if (existingValue != null) {
                existingValue.update(value)
            } else {
                items[value.date] = value
            }
        }

    }

    fun flushToTimeSeries(): TimeSeries {
        var numItems = 0

        // rebuild the wrapped series from the collected items
        itemsLock.withLock {
            wrappedTimeSeries.clear()

            // add the items in date order
            items.keys.sorted().forEach {
                val item = items[it]
                if (item != null) {
                    // Each int date is turned into a JFreeChart Day by splitting its
                    // year*10000+month*100+day form.
                    wrappedTimeSeries.add(TimeSeriesDataItem(ForesightDates.getDayFor(item.date), item.doubleValue))
                    numItems += 1
                }
            }
        }

        return wrappedTimeSeries

    }

    fun clear() {
        this.items.clear()
        wrappedTimeSeries.clear()
    }
}
