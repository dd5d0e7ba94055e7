package com.garvivel.desktop.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlow(
    private val flow: Flow<String>,
    private val manager: UserProfileManager,
    private val userName: String
) : Flow<String?> {
    /**
     * Every emission upstream is just a trigger: the value is thrown away and the current profile
     * is read again.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ProfileFlowCollector(collector, manager, userName))
    }

}
