package com.garvivel.desktop.dashboard.wizard

/**
 * Reply to validate; ok() makes the wizard ask the provider for the next pane.
 */
interface WizardReplyCallBacks : WizardCallBacks {
    /**
     * Indicates the action is completed and that the assistance can pass to a next task.
     * Call this function at the end of every action that could be reverted using 'previous'
     */
    fun ok()
}
