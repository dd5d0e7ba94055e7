/*
 * Base controller for wizard pages. The FXML-injected default and cancel buttons and the
 * previous/next handlers all forward navigation to the owning `WizardView`.
 */
package com.garvivel.desktop.dashboard.wizard

import com.garvivel.desktop.ui.ViewController

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.control.Button

open class WizardPane protected constructor(protected val wizard: WizardView<*, *, *>) : ViewController<Node>() {
    @FXML
    override var defaultButton: Button? = null

    @FXML
    override var cancelButton: Button? = null

    @FXML
    fun onPreviousPressed(event: ActionEvent) {
        wizard.previous()
    }

    @FXML
    @Suppress
    fun onNextPressed(event: ActionEvent) {
        // `next()` starts validation and throws while an earlier provider reply is still pending.
        wizard.next()
    }
}
