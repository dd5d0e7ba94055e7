/*
 * A future listener that logs any failure other than cancellation, and closes the channel when the
 * future belongs to one.
 */
package com.garvivel.proxy.filter

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import io.netty.channel.ChannelFuture
import io.netty.util.concurrent.Future

object FutureErrorLogger : (Future<*>) -> Unit {
    override fun invoke(future: Future<*>) {
        // Cancelled futures are not treated as errors.
        if (!future.isSuccess && !future.isCancelled) {
            SERVICE_LOGGER.warnWithCause(future.cause(), "Response handling error")
            if (future is ChannelFuture) {
                future.channel().close()
            }
        }
    }
}
