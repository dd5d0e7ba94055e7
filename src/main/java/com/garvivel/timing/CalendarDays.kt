package com.garvivel.timing

import java.util.Calendar

class CalendarDays private constructor() {
    companion object {

        /**
         * Converts a day number to a normalized [Weekday].
         *
         * @param dayNumber The day number, as in [Calendar.DAY_OF_WEEK].
         *
         * @exception IndexOutOfBoundsException If the provided day number is out of range.
         */
        @JvmStatic
        fun fromDayNumber(dayNumber: Int) : Weekday {
            // Accepts only 1 to 7, the range of Calendar.DAY_OF_WEEK; 0 or 8 throw instead of
            // wrapping.
            if (dayNumber <= 0 || dayNumber > 7) {
                throw IndexOutOfBoundsException("${dayNumber} is not a valid calendar day")
            }
            // Maps day 1 to the first Weekday constant, so the enum order must follow
            // DAY_OF_WEEK order, e.g. 3 gives the third constant.
            return Weekday.values()[dayNumber - 1]
        }

        @JvmStatic
        fun fromCalendar(cal: Calendar) : Weekday {
            // Uses the calendar's own time zone when reading the day of week.
            return fromDayNumber(cal[Calendar.DAY_OF_WEEK])
        }
    }
}
