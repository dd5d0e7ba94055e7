package com.garvivel.desktop.session

import kotlinx.coroutines.flow.FlowCollector

class ProfileFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val manager: UserProfileManager,
    private val userName: String
) : FlowCollector<String> {
    /**
     * The incoming token is ignored, and downstream gets whatever profile is stored when the token
     * arrives.
     */
    override suspend fun emit(value: String) {
        val profile = manager.getProfile(userName)
        downstream.emit(profile)
    }

}
