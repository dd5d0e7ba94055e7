package com.garvivel.desktop.c

import javafx.animation.Transition
import javafx.scene.Node

/**
 * Hover effects.
 */
object HoverEffects {
    /**
     * Plays [transition] forward while the pointer is over [node], and back when it leaves.
     */
    fun playOnHover(node: Node, transition: Transition) {
        node.setOnMouseEntered {
            transition.rate = 1.0
            transition.play()
        }
        node.setOnMouseExited {
            // A negative rate plays back from the current position, so a quick exit reverses
            // smoothly.
            transition.rate = -1.0
            transition.play()
        }
    }
}
