package com.zaltaria.pelnovia.model

/**
 *  This enum helps to define consistent units for use when moving different dates by certain
 *  units.
 */
enum class DateRangeUnit {
    /**
     * Lowercase names are part of the enum's identity, so renaming changes valueOf and name
     * results.
     */
    day,
    week,
    month,
    quarter,
    year,
}
