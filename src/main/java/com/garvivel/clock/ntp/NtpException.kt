/*
 * Error thrown by NtpValidator when an NTP reply is rejected.
 */
package com.garvivel.clock.ntp

class NtpException(message: String) : Exception(message)
