package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.model.Gender as a

import javafx.scene.Node

fun getProfileIcon( gender: a) : Node?
{
    // Always returns null for now, so profile buttons carry no icon.
    return null
}
