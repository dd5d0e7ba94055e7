/*
 * Holds a start minute, possibly outside one week, and a length in minutes.
 */
package com.garvivel.quota.schedule

internal class WeekSpan(val start: Int, val duration: Int)
