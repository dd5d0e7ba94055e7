/*
 * Lists every profile in the setup state as a button and stores the user's pick in the current
 * ProfileState before moving the wizard on. A new profile is stored as null. load builds the
 * buttons, each holding its ProfileListItem in userData, which chooseProfile reads back.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.model.Gender
import com.garvivel.profiles.ProfileListItem
import com.garvivel.desktop.dashboard.setup.SetupPages
import com.garvivel.desktop.dashboard.setup.SetupState
import com.garvivel.desktop.dashboard.setup.SetupWizardPane
import com.garvivel.desktop.dashboard.wizard.WizardView
import com.garvivel.desktop.ui.fxid

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.layout.VBox

import proguard.annotation.KeepName

class ChooseProfilePane(
    view: WizardView<SetupWizardPane, *, *>,
    state: SetupState,
    page: SetupPages.Page
) : SetupWizardPane(view, state, page) {

    @get:KeepName
    private val profileList by fxid<VBox>()

    /** The load method will actually load all the available profiles */
    override fun load() {
        super.load()
        // Cleared first so that running load again does not duplicate the buttons.
        profileList.children.clear()
        state.profiles.forEach { p ->
            val name = p.name
            val sex = p.gender
            // The icon is only looked up when the profile has a gender.
            val profileButton = Button( name, if( sex != null ) getProfileIcon(sex)else null )
            profileButton.styleClass.run {
                // Any gender other than BOY, null included, gets the girl style.
                add( if( p.gender == Gender.BOY ) "boy" else "girl" )
                addAll( "clear-button", "t4-bold")
            }
            profileButton.userData = p
            profileButton.setOnAction { chooseProfile(it) }
            profileList.children.add(profileButton)
        }
    }

    /** Called when the user chooses to create a new profile */
    @FXML private fun newProfile(ev:ActionEvent){
        // Clears any earlier pick, so coming back and choosing a new profile does not keep the old
        // one.
        state.currentProfile.remoteProfile = null
        onNextPressed(ev)
    }

    /** Called when the user chooses one of the existing profiles */
    @FXML private fun chooseProfile(ev:ActionEvent) {
        val button = ev.source as Button
        // The cast holds because load stores each button's ProfileListItem in its userData.
        state.currentProfile.remoteProfile = button.userData as ProfileListItem
        onNextPressed(ev)
    }

}
