package com.garvivel.desktop.dashboard.wizard

import javafx.event.ActionEvent
import javafx.event.EventHandler

/**
 * Pane providers may call these from any thread; WizardView forwards each through FxThread.run before
 * touching the UI.
 */
interface WizardCallBacks {
    fun cancel()
    fun wait(title: String?, message : String?,
             onCancel : EventHandler<ActionEvent>)
    fun warn(title: String, message : String?)
    fun error(title: String, message: String?)
}
