/*
 * A named system user with an optional alias; a null alias prints as "(null)".
 */
package com.garvivel.net.report.model

class SystemUser(val name: String, val alias: String?) {
    override fun toString(): String = "$name ($alias)"

    companion object {
        @JvmStatic
        val GUEST = SystemUser("__guest_account__", null)
    }
}
