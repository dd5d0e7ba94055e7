package com.garvivel.desktop.dashboard.setup

/**
 * Sentinel: no profile will be added to this session.
 */
object NoProfile : SessionProfile()
