package com.garvivel.timing

import com.garvivel.quota.schedule.AccessStatus
import com.garvivel.quota.schedule.QuotaTimer
import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimedAction
import java.util.Calendar

/**
 * Rules are called by TimeManager while it holds its lock, so implementations run on that thread
 * or its caller.
 */
interface TimeRules <T : TimeConfig> {

    /**
     * Called when a session is acquired for the first time or becomes active again.
     */
    fun onSessionChanged(sessionName : String, session : QuotaTimer<T>)

    /**
     * Returns the minutes already used under the policy on the quota day of the given date.
     */
    fun usedMinutes(policy : T, calendar: Calendar) : Int


    /**
     * Called when a session is released.
     */
    fun onSessionEnded(sessionName : String, policy : T?)

    /**
     * Builds the actions to schedule for a session from its current access status.
     */
    fun scheduleWarnings(sessionTimer : QuotaTimer<T>, warning: AccessStatus?) : List<TimedAction>
}
