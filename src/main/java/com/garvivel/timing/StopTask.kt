/*
 * Timed action whose perform asks the owning TimeLimit to stop the stored session config under the
 * access mode captured at construction.
 */
package com.garvivel.timing

import com.garvivel.quota.schedule.AccessMode
import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimedAction

class StopTask<T : TimeConfig> internal constructor(timeMillis: Long, private val limiter : TimeLimit<T>, private val session : T, private val mode : AccessMode, name : String) : TimedAction(name, timeMillis) {

    override fun perform() {
        return limiter.stopSession(session, mode)
    }
}
