package com.garvivel.model

internal open class Stamped {
    protected constructor(timestamp: Long) {
        this.timestamp = timestamp
    }

    private val timestamp: Long
}
