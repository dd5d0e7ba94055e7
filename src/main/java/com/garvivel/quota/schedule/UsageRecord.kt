/*
 * Pairs a start timestamp with elapsed milliseconds; empty() returns one shared zero record.
 */
package com.garvivel.quota.schedule

class UsageRecord(private val startMillis: Long, val elapsedMillis: Long) {
    companion object {
        private val EMPTY = UsageRecord(0, 0)
        @JvmStatic
        fun empty(): UsageRecord {
            return EMPTY
        }
    }
}
