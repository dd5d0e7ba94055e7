/*
 * Base controller that exposes its FXML-loaded root as a typed view and marks its default and
 * cancel buttons while its pane is active.
 */
package com.garvivel.desktop.ui

import com.garvivel.desktop.dashboard.RSRC

import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.stage.Modality

open class ViewController<N : Node>(location: String? = null)
    : FXMLController() {

    val _root by fxml(location, RSRC, Node::class)

    /**
     * The cast is unchecked, so a wrong N fails only where the value is used.
     */
    val view: N
        @Suppress("UNCHECKED_CAST")
        get() = _root as N

    protected fun prepareAlert(alert: Alert) {
        // Without a stage, the alert stays unowned and keeps its default modality.
        stage?.let {
            alert.initOwner(it)
            alert.initModality(Modality.WINDOW_MODAL)
        }
    }

    fun showAlert(type: Alert.AlertType, title: String, message: String?) {
        showAlert(Alerts.create(type, title, message, ButtonType.OK))
    }

    protected fun showAlert(alert: Alert) {
        prepareAlert(alert)
        alert.show()
    }

    open val defaultButton: Button?
        get() = null

    open val cancelButton: Button?
        get() = null

    fun setKeyPane(value: Boolean) {
        this.defaultButton?.let {
            // Clearing asserts that the button was set, so calls are expected to alternate between
            // true and false.
            assert(value || it.isDefaultButton)
            it.isDefaultButton = value
        }
        this.cancelButton?.let {
            assert(value || it.isCancelButton)
            it.isCancelButton = value
        }
    }
}
