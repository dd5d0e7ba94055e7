package com.garvivel.net.report.model

/**
 * One application seen by the platform host: its identifier, display name and background flag.
 */
class UserEntry(private val identifier: String?, private val name: String?, private val background: Int) {
    fun identifier(): String? = identifier

    fun name(): String? = name

    fun background(): Int = background
}
