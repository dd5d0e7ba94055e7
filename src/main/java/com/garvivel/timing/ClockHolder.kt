package com.garvivel.timing

/**
 * Loading this object only builds a SystemClock and keeps no reference to it.
 */
object ClockHolder {
    init {
        // Creates the default clock implementation when the holder is loaded.
        SystemClock()
    }
}
