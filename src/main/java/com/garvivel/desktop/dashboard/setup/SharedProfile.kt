package com.garvivel.desktop.dashboard.setup

/**
 * Sentinel: the one shared profile for all the children.
 */
object SharedProfile : SessionProfile()
