/*
 * Looks up a gender's icon node and returns null for every gender.
 */
package com.garvivel.desktop.dashboard.setup.panes

import com.garvivel.model.Gender

import javafx.scene.Node

fun getProfileIcon( gender: Gender) : Node?
{
    return null
}
