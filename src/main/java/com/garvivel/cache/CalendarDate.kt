/*
 * Holds a year, month and day with value equality and a zero-padded dash-separated text form, and
 * parses that form back into a date.
 */
package com.garvivel.cache

import com.google.common.base.Objects
import java.util.Locale
import java.util.NoSuchElementException
import java.util.Scanner

class CalendarDate(val year: Int, val month: Int, val day: Int) {
    /**
     * Hashes the same three fields that equals compares, so equal dates always share a hash code.
     */
    override fun hashCode(): Int = Objects.hashCode(year, month, day)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        return other is CalendarDate && other.year == year && other.month == month && other.day == day
    }

    override fun toString(): String {
        // Locale.ROOT keeps ASCII digits under any default locale, so year 7, month 3, day 5
        // prints as 0007-03-05.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)
    }

    companion object {
        val NO_DATE = CalendarDate(2001, 1, 1)

        @JvmStatic
        fun parse(dateString: String?): CalendarDate? {
            // Null or empty input returns null before any Scanner is built.
            if (dateString.isNullOrEmpty()) {
                return null
            }
            val scanner = Scanner(dateString)
            scanner.useDelimiter("-")
            try {
                // Each nextInt reads one dash-separated token in radix 10. A non-numeric token
                // throws InputMismatchException, which extends NoSuchElementException, and too few
                // tokens throw NoSuchElementException, so both cases end in null. Tokens after the
                // day are ignored, and month and day are not range-checked.
                val year = scanner.nextInt(10)
                val month = scanner.nextInt(10)
                val day = scanner.nextInt(10)
                return CalendarDate(year, month, day)
            } catch (e: NoSuchElementException) {
            }
            return null
        }
    }
}
