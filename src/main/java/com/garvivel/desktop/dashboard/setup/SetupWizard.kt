/*
 * Puts the setup pages, built from the server, first-install flag and profile list, into a wizard
 * that reports to onFinished.
 */
package com.garvivel.desktop.dashboard.setup

import com.garvivel.profiles.ProfileListItem
import com.garvivel.desktop.dashboard.net.DashboardServer
import com.garvivel.desktop.dashboard.wizard.WizardView

import javafx.scene.Node

/**
 * The String? type argument is the type onFinished receives first.
 */
class SetupWizard(
    server: DashboardServer,
    firstInstall: Boolean,
    list: List<ProfileListItem>?,
    onFinished: (String?,Boolean)->Unit
) : WizardView<SetupWizardPane, String?, Node>(
    SetupPages(server,firstInstall,list),
    onFinished
)
