package com.garvivel.timing

import java.util.Calendar

/**
 * The days of a weekly quota, in Calendar.DAY_OF_WEEK order, Sunday first.
 */
enum class Weekday(val dayNumber: Int) {
    /**
     * dayNumber runs from 1 to 7 while ordinal runs from 0 to 6, so the two must not be mixed.
     */
    Sunday(Calendar.SUNDAY),
    Monday(Calendar.MONDAY),
    Tuesday(Calendar.TUESDAY),
    Wednesday(Calendar.WEDNESDAY),
    Thursday(Calendar.THURSDAY),
    Friday(Calendar.FRIDAY),
    Saturday(Calendar.SATURDAY);

    /**
     * The following day; Saturday wraps to Sunday.
     */
    fun next(): Weekday = values()[(ordinal + 1) % values().size]
}
