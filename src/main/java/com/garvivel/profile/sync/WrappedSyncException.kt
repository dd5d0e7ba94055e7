package com.garvivel.profile.sync

/**
 * An exception wrapping another exception as its cause.
 */
class WrappedSyncException(cause: Throwable) : Exception(cause)
