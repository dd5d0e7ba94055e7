/*
 * Timed action that warns through its TimeLimit. The time left it passes is the stored monotonic
 * stop time minus the monotonic clock at the moment it runs.
 */
package com.garvivel.timing

import com.garvivel.cache.MonotonicClock
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimedAction

class WarnTask<T : TimeConfig> internal constructor(private val stopAtMillis : Long, private val limiter : TimeLimit<T>, private val session : T, private val mode : AccessMode, name : String, millis : Long) : TimedAction(name, millis) {

    override fun perform() {
        val warningTimeMillis = stopAtMillis-MonotonicClock.millis()
        return limiter.warnSession(session, mode, warningTimeMillis)
    }
}
