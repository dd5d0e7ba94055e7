/*
 * Sets a translated window title after the base setup, and restores, raises and focuses a window
 * when asked to activate it.
 */
package com.garvivel.desktop.dashboard

import com.garvivel.a.a.L10n
import com.garvivel.desktop.c.OSBridge
import javafx.stage.Stage

/**
 * The dashboard version of the operating system bridge.
 */
class OSBridgeImpl : OSBridge() {

    override fun init(stage: Stage): Stage {
        val ret = super.init(stage)
        ret.title = L10n.translate(RSRC, "Garvivel Digital Coach")
        return ret
    }

    override fun activate(targetWindow: Stage) {
        // Only a minimized window is restored. The raise and the focus request then run in every
        // case.
        if (targetWindow.isIconified) {
            targetWindow.isIconified = false
        }
        targetWindow.toFront()
        targetWindow.requestFocus()
    }
}
