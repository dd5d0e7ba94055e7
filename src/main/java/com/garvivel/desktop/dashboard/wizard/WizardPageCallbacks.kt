package com.garvivel.desktop.dashboard.wizard

/**
 * Represent the callbacks fired by a wizard pane provider
 */
interface WizardPageCallbacks<in PaneTy : WizardPane, in ResultTy> : WizardCallBacks {
    /**
     * Indicates the action is completed and that the assistance can pass to a next task.
     * Call this function at the end of every action that could be reverted using 'previous'
     */
    fun ok(pane: PaneTy, resetHistory: Boolean = false)

    /**
     * Ends the wizard with a result; no further pane is shown.
     */
    fun done(result: ResultTy)
}
