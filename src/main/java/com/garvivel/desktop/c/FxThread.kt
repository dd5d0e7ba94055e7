package com.garvivel.desktop.c

import javafx.application.Platform

/**
 * Runs code on the JavaFX application thread.
 */
object FxThread {
    /**
     * Runs [block] at once when called on the FX thread, else posts it there.
     */
    fun run(block: () -> Unit) {
        // On the FX thread the block runs inline, before this call returns.
        if (Platform.isFxApplicationThread()) block() else Platform.runLater(block)
    }
}
