package com.garvivel.clock.ntp

import com.garvivel.cache.MonotonicClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Arrays

/**
 * serverTimeMillis and receiveTicks change only after a successful, validated exchange.
 */
class NtpQuery {

    private val validator = NtpValidator()
    var serverTimeMillis: Long = 0
        private set
    var receiveTicks: Long = 0
        private set
    private var roundTripDelay: Long = 0

    // The timeout argument is not used; the exchange always waits up to 10 seconds.
    fun queryServer(ntpServer: String, timeoutMillis: Int): Boolean {
        return try {
            val address = InetAddress.getByName(ntpServer)
            // 123 is the standard NTP UDP port.
            exchange(address, 123, 10000)
        } catch (ioe: Exception) {
            false
        }
    }


    /**
     * Any failure returns false, including timeouts and rejected replies, and the socket is always
     * closed.
     */
    private fun exchange(address: InetAddress, port: Int, timeout: Int): Boolean {

        var socket: DatagramSocket? = null

        return try {

            socket = DatagramSocket()
            socket.setSoTimeout(timeout)

            // 48 bytes is the NTP header; the same buffer receives the reply.
            val buffer = ByteArray(48)
            val request = DatagramPacket(buffer, buffer.size, address, port)

            // 00 011 011 = leap indicator 0; version 3; mode: client
            buffer[0] = 0x1B


            // Wall clock and monotonic clock at the time of the request
            val requestTime: Long = System.currentTimeMillis()
            val requestTicks: Long = MonotonicClock.millis()


            if (requestTime == 0L) {
                // Leave the transmit timestamp at 0
                Arrays.fill(buffer, 40, 48, 0.toByte())
            } else {
                // Example: 1500 ms gives 1 second and 500 ms. Adding 2208988800 moves Unix seconds
                // to the NTP 1900 epoch.
                val secondsSinceTimestampOffset = requestTime / 1000
                val millisFraction = requestTime - secondsSinceTimestampOffset * 1000
                val unixSeconds = secondsSinceTimestampOffset + 2208988800L

                // Set the transmit time
                buffer[40] = unixSeconds.shr(24).toByte()
                // Timestamps are written big-endian, seconds first.
                buffer[41] = unixSeconds.shr(16).toByte()
                buffer[42] = unixSeconds.shr(8).toByte()
                buffer[43] = unixSeconds.toByte()
                // Example: 500 ms becomes 500 << 32 / 1000 = 0x80000000.
                val fraction = millisFraction.shl(32) / 1000
                buffer[44] = fraction.shr(24).toByte()
                buffer[45] = fraction.shr(16).toByte()
                buffer[46] = fraction.shr(8).toByte()
                // The last fraction byte covers under a microsecond, so random bits replace it.
                buffer[47] = (Math.random() * 255.0).toInt().toByte()
            }

            socket.send(request)
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)

            // Time stamps the packet in terms of the local clock right after receiving it.
            val responseTicks: Long = MonotonicClock.millis()
            // Wall time at receipt, taken from the request wall time plus elapsed ticks.
            val responseTime = requestTime + (responseTicks - requestTicks)

            // Extracts the leap indicator, mode, stratum and timestamps from the buffer
            val leap = (buffer[0].toInt().shr(6)) and 0x3
            val mode = buffer[0].toInt() and 0x7
            val stratum = (buffer[1].toInt()) and 0xff

            // The server echoes our transmit time as the originate time at offset 24.
            val originateTime = readTimestampMillis(buffer, 24)
            val receiveTime = readTimestampMillis(buffer, 32)
            val transmitTime = readTimestampMillis(buffer, 40)


            validator.validate(leap, mode, stratum, transmitTime)


            // Finds the round trip delay by taking the total roundtrip
            // (responseTime - requestTime) and subtracting the difference between the server transmit and receive timestamps

            val delay: Long = responseTicks - requestTicks - (transmitTime - receiveTime)

            // Calculates the local clock offset using this equation:
            // offset = ((t1 - t0) + (t2 - t3))/2.

            this.serverTimeMillis =
                responseTime + (((receiveTime - originateTime) + (transmitTime - responseTime)) / 2)
            // Ticks at receipt pair with serverTimeMillis, so later readings advance by elapsed ticks.
            this.receiveTicks = responseTicks
            this.roundTripDelay = delay
            true
        } catch (ioe: Exception) {
            false
        } finally {
            socket?.close()
        }
    }


    private fun readTimestamp(buffer: ByteArray, startIndex: Int): Long {
        var b1: Long = buffer[startIndex].toLong()
        var b2: Long = buffer[startIndex + 1].toLong()
        var b3: Long = buffer[startIndex + 2].toLong()
        var b4: Long = buffer[startIndex + 3].toLong()

        // adjust negative values since longs are 8 bytes and field is an unsigned 4 bytes integer
        if (b1 and 0x80L == 0x80L) b1 = 128 + (b1 and 0x7FL)
        if (b2 and 0x80L == 0x80L) b2 = 128 + (b2 and 0x7FL)
        if (b3 and 0x80L == 0x80L) b3 = 128 + (b3 and 0x7FL)
        if (b4 and 0x80L == 0x80L) b4 = 128 + (b4 and 0x7FL)

        return b1.shl(24) + b2.shl(16) + b3.shl(8) + b4
    }


    /**
     * Returns time stamp as millis since UnixEpoch
     */
    private fun readTimestampMillis(buffer: ByteArray, startIndex: Int): Long {
        val seconds = readTimestamp(buffer, startIndex)
        val fraction = readTimestamp(buffer, startIndex + 4)

        // The validator then rejects a zero transmit time.
        if (seconds == 0L && fraction == 0L) {
            // assume time not set
            return 0
        }

        // The fraction is in units of 2^-32 seconds, so 0x80000000 gives 500 ms.
        return (seconds - 2208988800L) * 1000L + ((fraction * 1000L) / 0x100000000L)
    }

}
