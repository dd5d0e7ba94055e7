/*
 * Setup wizard page with no behaviour of its own; it relies entirely on SetupWizardPane.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.desktop.dashboard.setup.SetupPages
import com.garvivel.desktop.dashboard.setup.SetupState
import com.garvivel.desktop.dashboard.setup.SetupWizardPane
import com.garvivel.desktop.dashboard.wizard.WizardView

class WelcomePane(view: WizardView<SetupWizardPane, *, *>, state: SetupState, page: SetupPages.Page) :
    SetupWizardPane(view, state, page)
