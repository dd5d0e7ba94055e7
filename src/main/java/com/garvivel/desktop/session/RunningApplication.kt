package com.garvivel.desktop.session

import java.util.Objects

class RunningApplication(
    @JvmField val application: String, @JvmField val instanceId: String?,
    @JvmField val userName: String
) {

    /**
     * Identity leaves out instanceId, so a stop event, which has no instance, can match a start
     * that was recorded with one.
     */
    override fun hashCode(): Int {
        return Objects.hash(application, userName)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is RunningApplication) {
            return false
        }
        return other.application == application && other.userName == userName
    }
}
