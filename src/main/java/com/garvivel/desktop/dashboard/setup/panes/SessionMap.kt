/*
 * Shows one cell per session in state.sessionMap and lets the user pick, for each session, no
 * profile, the shared profile, or one of state.profiles as a child profile. Each choice is written
 * straight back into state.sessionMap. initialize builds every cell from FXML, selects the toggle
 * that matches the stored value, and then wires up the toggle listener, the child menu and the
 * new-child button. Both the listener and the menu send changes through onSelectionChange.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.a.a.L10n
import com.garvivel.net.report.model.SystemUser as Session
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.dashboard.setup.NoProfile
import com.garvivel.desktop.dashboard.setup.SessionProfile
import com.garvivel.desktop.dashboard.setup.SetupPages
import com.garvivel.desktop.dashboard.setup.SetupState
import com.garvivel.desktop.dashboard.setup.SetupWizardPane
import com.garvivel.desktop.dashboard.setup.SharedProfile
import com.garvivel.desktop.dashboard.setup.UserProfile
import com.garvivel.desktop.dashboard.wizard.WizardView
import com.garvivel.desktop.ui.FXMLController
import com.garvivel.desktop.ui.fxid

import java.net.URL
import java.util.ResourceBundle

import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.MenuButton
import javafx.scene.control.MenuItem
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox

import proguard.annotation.KeepName

class SessionMap(view: WizardView<SetupWizardPane, *, *>, state: SetupState, page: SetupPages.Page)
    : SetupWizardPane(view, state, page) {

    @get:KeepName
    private val sessionsView: HBox by fxid()

    private fun onSelectionChange(cell: SessionCell, profile: SessionProfile) {
        // The toggle group's userData holds the session key set in initialize, so this works only
        // for cells built there.
        val session = cell.profile.userData as Session
        this.state.sessionMap[session] = profile
    }

    override fun initialize(url: URL, bundle: ResourceBundle) {
        super.initialize(url, bundle)
        // Fallback icon for sessions that have no entry in state.userIcons.
        val default = Image(javaClass.getResource("account.png").toString())
        state.sessionMap.forEach {
            val cell = SessionCell.create()
            // The guest session is matched by name and shown with a translated label. Other
            // sessions show their alias, or their name when the alias is null.
            cell.name.text = if (it.key.name == Session.GUEST.name) L10n.translate(RSRC, "Invit\u00e9") else it.key.alias ?: it.key.name
            cell.icon.image = state.userIcons[it.key] ?: default
            cell.profile.userData = it.key
            cell.noProfile.userData = NoProfile
            cell.sharedProfile.userData = SharedProfile

            val value = it.value
            // The when covers all three profile kinds, so the button selected at start matches the
            // stored value.
            val button = when (value) {
                NoProfile -> cell.noProfile
                SharedProfile -> cell.sharedProfile
                is UserProfile -> cell.childProfile
            }

            cell.profile.selectToggle(button)
            // The listener is added after the initial selectToggle, so seeding the group doesn't
            // write back to the map.
            cell.profile.selectedToggleProperty().addListener { _, oldV, newV ->
                if (newV == null) {
                    // Don't allow the group to be empty :scared:
                    if (oldV != null) {
                        // Clicking the selected ToggleButton deselects it. Selecting the old
                        // toggle again keeps exactly one choice per session.
                        oldV.toggleGroup?.selectToggle(oldV)
                    }
                }
                else {
                    onSelectionChange(cell, newV.userData as SessionProfile)
                }
            }

            cell.childMenu.items.clear()
            cell.childMenu.items.addAll(this.state.profiles.map { child ->
                val item = MenuItem(child.name)
                item.setOnAction {
                    val profile = UserProfile(child)
                    // Does nothing when this child is already shown on the button and selected.
                    // The == check uses UserProfile's equals.
                    if (!(cell.childProfile.userData == profile &&
                            cell.profile.selectedToggle == cell.childProfile)) {
                        cell.setChildProfile(profile)

                        // Selecting the toggle fires the listener, which records the profile. If
                        // the toggle is already selected, no change event fires, so the map is
                        // updated directly.
                        if (cell.profile.selectedToggle != cell.childProfile) {
                            cell.profile.selectToggle(cell.childProfile)
                        }
                        else {
                            onSelectionChange(cell, profile)
                        }
                    }
                }
                item
            })
            // With fewer than two profiles there is nothing to switch to, so the menu is disabled.
            cell.childMenu.isDisable = this.state.profiles.size < 2
            cell.childMenu.backgroundProperty().bind(cell.childProfile.backgroundProperty())

            // A stored child profile is used first. Otherwise the first profile is offered, and
            // with no profiles the child button is disabled.
            cell.setChildProfile(when {
                value is UserProfile -> value
                this.state.profiles.isNotEmpty() -> UserProfile(this.state.profiles.first())
                else -> null
            })

            // Records which session the new child belongs to before moving the wizard on.
            cell.newChild.setOnAction { event ->
                this.state.currentSession = it.key
                onNextPressed(event)
            }

            this.sessionsView.children.add(cell.root)
        }
    }

    /**
     * Controller for one session row, loaded from the SessionCell FXML, with its fields bound by
     * fx:id.
     */
    class SessionCell: FXMLController() {
        @get:KeepName
        val name: Label by fxid()
        @get:KeepName
        val icon: ImageView by fxid()

        @get:KeepName
        val newChild: Button by fxid()

        @get:KeepName
        val profile: ToggleGroup by fxid()
        @get:KeepName
        val noProfile: ToggleButton by fxid()
        @get:KeepName
        val childProfile: ToggleButton by fxid()
        @get:KeepName
        val sharedProfile: ToggleButton by fxid()

        @get:KeepName
        val childMenu: MenuButton by fxid()

        /**
         * A non-null profile sets the button's label and userData, so selecting the button reports
         * this profile. A null profile only disables the button.
         */
        fun setChildProfile(profile: UserProfile?) {
            if (profile != null) {
                childProfile.text = profile.profile.name
                childProfile.userData = profile
            } else {
                childProfile.isDisable = true
            }
        }

        companion object {
            fun create(): SessionCell {
                return fromFxml(SessionCell::class, "SessionCell", RSRC, ::SessionCell)
            }
        }
    }
}
