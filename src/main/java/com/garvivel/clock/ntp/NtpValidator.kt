/*
 * Throws NtpException for the first failed check on an NTP reply: leap indicator 3, mode other
 * than 4 or 5, stratum 0 or above 15, or zero transmit time.
 */
package com.garvivel.clock.ntp

class NtpValidator {

    @Throws(NtpException::class)
    fun validate(
        leapIndicator: Int,
        mode: Int,
        stratum: Int,
        transmitTime: Long
    ) {
        if (leapIndicator == 3) {
            throw NtpException("unsynchronized server")
        } else if (mode != 4 && mode != 5) {
            throw NtpException("untrusted mode: $mode")
        } else if (stratum == 0 || stratum > 15) {
            throw NtpException("untrusted stratum: $stratum")
        } else if (transmitTime == 0L) {
            throw NtpException("zero transmitTime")
        }
    }

}
