package com.garvivel.desktop.ui

import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.MenuBar
import javafx.scene.layout.BorderPane

/**
 * An empty layout that contains a single replacable central node. Especially
 * useful for main window layout with optional main menubar.
 *
 * Content : a menubar (optional), and a content pane.
 */
class MainView(bar: MenuBar?) {

    private val _pane = BorderPane().also {
        if (bar != null) {
            // On platforms with a system menu bar the bar is moved there, leaving the top region
            // empty in the window.
            bar.isUseSystemMenuBar = true
            it.top = bar
        }
    }

    /**
     * Replacing the center drops the previous node from the layout.
     */
    fun setContent(node: Node) {
        _pane.center = node
    }

    val view: Parent
        get() {
            return _pane
        }
}
