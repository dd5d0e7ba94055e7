/*
 * Supplies the time from an NtpClient whose first sync starts in the background at construction.
 */
package com.garvivel.b.c.clock

import com.garvivel.clock.ntp.NtpClient
import com.garvivel.timing.Clock
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ClockSync: Clock {

    private val clock = NtpClient()

    init {
        startSync()
    }

    fun startSync() {
        // This returns at once, so now() may be answered before the sync ends.
        GlobalScope.launch { clock.sync() }
    }

    override fun now(): Long {
        return clock.now()
    }

}
