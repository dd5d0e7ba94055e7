package com.garvivel.desktop.dashboard.wizard

/**
 * Represent a wizard provider that is actually able to load pages
 */
interface WizardPaneProvider<Ty: WizardPane, ResultTy> {
    /* Validates the content */
    fun validate(wizard : WizardView<Ty, ResultTy, *>, pane:Ty, callbacks : WizardReplyCallBacks)

    /* Invokes the currently loaded pane and assume next(...) will succeed */
    fun load(wizard: WizardView<Ty, ResultTy, *>, pane:Ty)

    /* Revert last action that was ok()  */
    fun back(wizard: WizardView<Ty, ResultTy, *>, pane:Ty)

    /* Obtain the next pane to load */
    fun next(wizard: WizardView<Ty, ResultTy, *>, pane:Ty?, callbacks : WizardPageCallbacks<Ty, ResultTy>)
}
