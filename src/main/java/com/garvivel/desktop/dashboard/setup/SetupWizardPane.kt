package com.garvivel.desktop.dashboard.setup

import com.garvivel.desktop.dashboard.wizard.WizardPane
import com.garvivel.desktop.dashboard.wizard.WizardReplyCallBacks
import com.garvivel.desktop.dashboard.wizard.WizardView

import java.net.URL
import java.util.ResourceBundle

import javafx.fxml.Initializable

/**
 * The base object for all panes. Will at least contain a reference to the 'current location' on the
 * screen (given an ID) and a cancel button.
 */
open class SetupWizardPane protected constructor(
    view: WizardView<SetupWizardPane, *, *>,
    protected val state: SetupState,
    val identifier: SetupPages.Page
) : WizardPane(view), Initializable {

    override fun initialize(url: URL, bundle: ResourceBundle) {
        // Panes whose layout has no cancel button skip this step.
        cancelButton?.let {
            // On the first page there is nothing to go back to, so the button is hidden and
            // disabled.
            val hasPrevious = wizard.hasPrevious()
            it.isVisible = hasPrevious
            it.isDisable = !hasPrevious
        }
    }

    /** Validate function. Accepts the page by default */
    open fun validate(then: WizardReplyCallBacks) {
        // Callers must wait for the callback rather than assume acceptance, since overrides may
        // answer later or not at all.
        then.ok()
    }

    /** Load method. Loads the content of the page. */
    open fun load() {
        // Nothing by default
    }

    /** Back method. */
    open fun back() {
        // Nothing by default
    }


}
