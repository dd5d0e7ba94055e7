/*
 * Shows a progress dialog whose window is built lazily on first use, loaded from Progress.fxml
 * with this object as its controller. Callers bind text through the property accessors, register a
 * cancel handler and call open. The cancel button and the window's close request both go through
 * cancel. close shuts the window without running the handler.
 */
package com.garvivel.desktop.ui

import com.garvivel.desktop.c.OSBridge
import com.garvivel.desktop.dashboard.RSRC

import java.io.IOException

import javafx.beans.property.StringProperty
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.stage.Modality
import javafx.stage.Stage

import kotlin.reflect.full.safeCast

class ProgressController(private val _owner: Stage?) {

    private val _stage: Stage by lazy {
        try {
            val stage = OSBridge.current().init(Stage())
            // With an owner, the dialog blocks input only to that window.
            if (_owner != null) {
                stage.initOwner(_owner)
                stage.initModality(Modality.WINDOW_MODAL)
            }

            val fxmlFile = "Progress.fxml"
            val url = javaClass.getResource(fxmlFile)
                    ?: throw IllegalArgumentException("FXML file not found: { class: $javaClass file: $fxmlFile }")
            // setController must happen before load so that the @FXML fields below are injected
            // into this instance.
            val loader = FXMLLoader(url, RSRC).apply {
                assert(resources != null)
                setController(this@ProgressController)
            }

            val root = try {
                val node = loader.load<Node>()
                // Only a Parent can be a scene root, so any other root node is rejected.
                Parent::class.safeCast(node)
                        ?: throw IllegalArgumentException("invalid FXML root element. Expect ${Parent::class} but found ${node.javaClass}")
            } catch (e: IOException) {
                throw AssertionError("Corrupted FXML file", e)
            }
            stage.scene = Scene(root)
            // Closing the window from its frame counts as cancelling, so the handler still runs.
            stage.onCloseRequest = EventHandler {
                cancel(ActionEvent(it.source, it.target))
            }
            stage.centerOnScreen()
            stage
        } catch (e: IOException) {
            throw IllegalStateException("Corrupted application", e)
        }

    }

    fun open() {
        _stage.show()
    }

    // region View

    fun titleProperty(): StringProperty {
        // Loading the stage injects the FXML fields
        _stage
        return title.textProperty()
    }

    fun messageProperty(): StringProperty {
        _stage
        return message.textProperty()
    }

    fun cancelLabelProperty(): StringProperty {
        _stage
        return cancelButton.textProperty()
    }

    /**
     * This is null until it is set, and then cancelling only closes the window.
     */
    private var onCancel: EventHandler<ActionEvent>? = null

    fun setOnCancel(handler: EventHandler<ActionEvent>?) {
        onCancel = handler
    }

    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var message: Label

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private fun cancel(event: ActionEvent) {
        // The handler runs before the window closes.
        onCancel?.handle(event)
        _stage.close()
    }

    fun close() {
        _stage.close()
    }

    // endregion

}
