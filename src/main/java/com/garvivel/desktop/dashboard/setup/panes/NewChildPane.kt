/*
 * Wizard page that collects a child's name and birth date into state.currentProfile.child. load
 * copies any stored child into the fields, and save writes them back both when going back and when
 * validation passes. validate accepts the page only if a name was typed. initialize wraps the date
 * picker's converter so that text it cannot parse becomes null instead of an error, and commits
 * dates typed in the editor when it loses focus.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.a.a.L10n
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.dashboard.setup.ProfileState
import com.garvivel.desktop.dashboard.setup.SetupPages
import com.garvivel.desktop.dashboard.setup.SetupState
import com.garvivel.desktop.dashboard.setup.SetupWizardPane
import com.garvivel.desktop.dashboard.wizard.WizardReplyCallBacks
import com.garvivel.desktop.dashboard.wizard.WizardView
import com.garvivel.desktop.ui.fxid

import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.scene.control.DatePicker
import javafx.scene.control.TextField
import javafx.util.StringConverter

import proguard.annotation.KeepName

class NewChildPane(view: WizardView<SetupWizardPane, *, *>, state: SetupState, page: SetupPages.Page) : SetupWizardPane(view, state, page) {
    @get:KeepName
    private val nameField: TextField by fxid()

    @get:KeepName
    internal val birthDatePicker: DatePicker by fxid()

    override fun back() {
        super.back()
        // Runs after super.back and still reads the fields, so the child is stored even when the
        // name is blank or no date is chosen.
        save()
    }

    override fun load() {
        super.load()
        // With no stored child, the fields keep whatever they already show.
        state.currentProfile.child?.let {
            nameField.text = it.name
            birthDatePicker.value = it.birthDate
        }
    }

    private fun save() {
        state.currentProfile.child = ProfileState.Child(nameField.text, birthDatePicker.value)
    }

    override fun validate(backs: WizardReplyCallBacks) {
        nameField.text.let {
            if (it.isNullOrBlank()) {
                backs.warn(
                    L10n.translate(RSRC, "Formulaire incomplet"),
                    L10n.translate(RSRC, "le champs ‘nom’ est requis")
                )
                // Returning here skips backs.ok(), so the wizard only gets the warning and stays
                // on this page.
                return
            } else {
                save()
            }
        }
        backs.ok()
    }

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
        // Keeps the original converter before it is replaced below, so the wrapper delegates to it
        // instead of calling itself.
        val converter = birthDatePicker.converter

        // Commit the typed date when the editor loses focus
        birthDatePicker.editor.focusedProperty().addListener { _, _, focused ->
            if (!focused) {
                try {
                    // When this runs the wrapper is installed, so unparsable text gives null and
                    // leaves the picker's value unchanged.
                    val value: LocalDate? = birthDatePicker.converter.fromString(birthDatePicker.editor.text)
                    value?.let {
                        // Assigns only when the parsed date differs from the current value.
                        if (it != birthDatePicker.value) birthDatePicker.value = it
                    }
                } catch (e: Exception) {
                }
            }
        }

        birthDatePicker.converter = object : StringConverter<LocalDate>() {
            override fun toString(date: LocalDate?): String = converter.toString(date)
            override fun fromString(string: String?): LocalDate? = try {
                converter.fromString(string)
            } catch (e: DateTimeParseException) {
                // If the specified date cannot be parsed, we return an empty date.
                null
            }
        }
        // Defers the focus request to a later pass on the FX thread, after initialize has
        // returned.
        Platform.runLater {
            nameField.requestFocus()
        }
    }
}
