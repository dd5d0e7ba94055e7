/*
 * First choice page of the setup wizard: the user picks boy, girl or shared device, which sets
 * state.currentProfile.gender before moving to the next page. When sessions already exist, load
 * removes the shared-device button and retitles the page.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.model.Gender
import com.garvivel.desktop.dashboard.setup.SetupPages
import com.garvivel.desktop.dashboard.setup.SetupState
import com.garvivel.desktop.dashboard.setup.SetupWizardPane
import com.garvivel.desktop.dashboard.wizard.WizardView
import com.garvivel.desktop.ui.fxid

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane

import proguard.annotation.KeepName

class NewProfilePane(view: WizardView<SetupWizardPane, *, *>, state: SetupState, page: SetupPages.Page) :
    SetupWizardPane(view, state, page) {

    @get:KeepName
    private val boyButton: Button by fxid()

    @get:KeepName
    private val sharedProfile: Button by fxid()

    @get:KeepName
    private val titleLabel: Label by fxid()

    override fun load() {
        super.load()
        if (state.sessionMap.isNotEmpty()) {
            (sharedProfile.parent as Pane).children.remove(sharedProfile)
            titleLabel.text = "Créer un nouvel enfant"
        }
    }

    /** Going back to the sessions page drops the session it chose, so its "finish" ends the wizard again. */
    override fun back() {
        super.back()
        state.currentSession = null
    }

    @FXML
    fun newChild(event: ActionEvent) {
        // Any source other than boyButton counts as a girl.
        state.currentProfile.gender = if (event.source == boyButton) Gender.BOY else Gender.GIRL
        onNextPressed(event)
    }

    @FXML
    fun sharedDevice(event: ActionEvent) {
        // A null gender marks the profile as a shared device rather than a child.
        state.currentProfile.gender = null
        onNextPressed(event)
    }
}
