/*
 * Keeps a clock corrected by NTP: sync queries pool.ntp.org on the IO dispatcher and stores the
 * server time minus the MonotonicClock reading at receipt as an offset. now then adds that offset
 * to later MonotonicClock readings, and returns the system wall clock while the offset is still 0.
 */
package com.garvivel.clock.ntp

import com.garvivel.cache.MonotonicClock
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NtpClient {

    private var syncing = false
    private var offsetMillis: Long = 0
    private var lastSyncTime: Long = 0


    fun now(): Long {
        return if (offsetMillis != 0L) {
            // The offset is server time minus the MonotonicClock reading at receipt, so adding current
            // ticks gives server time.
            MonotonicClock.millis() + offsetMillis
        } else {
            System.currentTimeMillis()
        }
    }

    /**
     * @return true if the clock offset changed by more than 10 seconds
     */
    suspend fun sync(): Boolean {
        if (syncing) {
            return false
        }
        // A stored offset is reused for up to 3 hours of MonotonicClock time before another query
        // is sent.
        if (offsetMillis != 0L && MonotonicClock.millis() - lastSyncTime <= TimeUnit.HOURS.toMillis(
                3
            )
        ) {
            return false
        }
        syncing = true
        return try {
            val query = NtpQuery()
            NtpLogger.log.debug("Sending NTP request")
            var updated = false
            if (withContext(Dispatchers.IO) {
                    query.queryServer("pool.ntp.org", 10000)
                }) {
                val newOffset: Long = query.serverTimeMillis - query.receiveTicks
                // For example, an old offset of 1000000 and a new one of 1015000 differ by 15000
                // ms, so sync reports true.
                updated = abs(newOffset - offsetMillis) > 10000
                offsetMillis = newOffset
                lastSyncTime = MonotonicClock.millis()
                NtpLogger.log.debug(
                    "NTP time delta: {} at {}",
                    System.currentTimeMillis() - now(),
                    Date(now())
                )
            }
            updated
        } finally {
            // Cleared in finally so that a cancelled or failed query does not block later syncs.
            syncing = false
        }
    }

}
