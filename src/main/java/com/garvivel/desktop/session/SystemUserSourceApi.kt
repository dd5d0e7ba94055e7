package com.garvivel.desktop.session

import com.garvivel.net.report.model.SystemUser

interface SystemUserSourceApi {

    /**
     * Maps each user's key to a second string, and SystemUser is built from that pair.
     */
    val users: Map<String, String>

    fun getIconBytes(userName: String): ByteArray?

    fun listUsers(): List<SystemUser>

}
