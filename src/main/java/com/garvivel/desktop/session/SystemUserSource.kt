package com.garvivel.desktop.session

import com.garvivel.net.report.model.SystemUser
import jni.com.xooloo.desktop.windows.SystemUsers

class SystemUserSource internal constructor() : SystemUserSourceApi {

    /**
     * This reads the native user table again on each access, so no snapshot is kept.
     */
    override val users: Map<String, String> get() = SystemUsers.instance.users

    override fun getIconBytes(userName: String): ByteArray? = null

    /**
     * Each map entry becomes one SystemUser, taking its key and its value in that order. An empty
     * map gives an empty list.
     */
    override fun listUsers(): List<SystemUser> {
        val users = users
        val result = ArrayList<SystemUser>(users.size)
        users.forEach { entry -> result.add(SystemUser(entry.key, entry.value)) }
        return result
    }

}
