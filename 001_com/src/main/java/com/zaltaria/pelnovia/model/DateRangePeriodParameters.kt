package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import kotlin.math.max

/**
 * Used with the DateRange, these are parameters defining a reportable period.
 * These periods can be shifted and extended, etc.
 */
data class DateRangePeriodParameters(val periodOffset: Int = 0, val periodMultiplier: Int = 1) {

    /**
     * These are constants; only compressing depends on state, since the multiplier cannot go below
     * 1.
     */
    val canDecreaseOffset = true
    val canIncreaseOffset = true
    val canExpandMultiple = true
    val canCompressMultiple: Boolean
        get() = periodMultiplier > 1

    fun isDifferentFromDefault(): Boolean {
        return periodOffset != 0 || periodMultiplier != 1
    }

    fun with(newOffset: Int = periodOffset, newMultiplier: Int = periodMultiplier): DateRangePeriodParameters {
        // The multiplier is clamped to at least 1, while the offset may be any value including
        // negative.
        return DateRangePeriodParameters(newOffset, max(1, newMultiplier))
    }

    fun incrementing(offsetIncrement: Int = 0, multiplierIncrement: Int = 0): DateRangePeriodParameters {
        return DateRangePeriodParameters(
            periodOffset + offsetIncrement,
            max(1, periodMultiplier + multiplierIncrement)
        )
    }

    /**
     * Convert the parameters back to a state that can be saved to a String
     */
    fun toStorageString(): String {
        return "o=$periodOffset&m=$periodMultiplier"
    }

    companion object {
        fun fromStorageString(storageString: String?): DateRangePeriodParameters? {
            if (storageString == null) return null
            if (storageString.isBlank()) return null
            val record = SyncRecord()
            // Missing keys fall back to offset 0 and multiplier 1; unlike with(), a stored
            // multiplier below 1 is not clamped.
            record.readSet(java.io.StringReader(storageString))
            return DateRangePeriodParameters(
                periodOffset = record.getInt("o", 0),
                periodMultiplier = record.getInt("m", 1)
            )
        }
    }
}
