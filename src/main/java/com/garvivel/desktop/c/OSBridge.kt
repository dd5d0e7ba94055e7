package com.garvivel.desktop.c

import com.garvivel.desktop.dashboard.OSBridgeImpl
import javafx.scene.image.Image
import javafx.stage.Stage

/**
 * Bridge to the desktop for the console's windows; [current] gives the console's one instance.
 */
open class OSBridge {

    /** The application icon, set on every window. */
    val applicationIcon: Image by lazy { Image(OSBridge::class.java.getResourceAsStream("icon.png")) }

    /** The name of the user running the console. */
    val currentUser: String
        get() = System.getProperty("user.name")

    open fun init(stage: Stage): Stage {
        // Returns the same stage so calls can be chained.
        stage.icons.add(applicationIcon)
        return stage
    }

    open fun activate(targetWindow: Stage) {
        targetWindow.toFront()
    }

    companion object {
        /**
         * Lazy: OSBridgeImpl is built on the first current() call and then shared.
         */
        private val instance: OSBridge by lazy { OSBridgeImpl() }

        fun current(): OSBridge = instance
    }
}
