package com.garvivel.timing

import com.garvivel.quota.schedule.TimeConfig

/**
 * Receives the usage accumulated by the sessions.
 */
interface UsageReporter <T : TimeConfig> {
    /**
     * Reports the usage of a session.
     *
     * @param usedMillis the number of milliseconds used since the last update.
     */
    fun reportUsage(sessionName: String, startMillis : Long, usedMillis: Long, policy : T?)
}
