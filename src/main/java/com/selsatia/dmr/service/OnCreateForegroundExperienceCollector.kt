package com.selsatia.dmr.service

import kotlinx.coroutines.flow.FlowCollector

private class OnCreateForegroundExperienceCollector(private val service: LinkdRadioService) :
    FlowCollector<String?> {

    /**
     * Null deactivates and a group id activates; nothing happens while no experience exists.
     */
    override suspend fun emit(value: String?) {
        if (value == null) {
            service.accountForegroundExperience?.deactivate()
        } else {
            service.accountForegroundExperience?.activate(value)
        }
    }
}
