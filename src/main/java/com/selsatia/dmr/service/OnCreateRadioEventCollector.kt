package com.selsatia.dmr.service

import com.selsatia.dmr.audio.radioCueFor
import com.selsatia.dmr.core.model.RadioEvent
import kotlinx.coroutines.flow.FlowCollector

private class OnCreateRadioEventCollector(private val service: LinkdRadioService) :
    FlowCollector<RadioEvent> {

    override suspend fun emit(value: RadioEvent) {
        // No transport filter here: every event type with a mapped cue plays it.
        val cue = radioCueFor(value.type) ?: return
        service.radioCueController.play(cue)
    }
}
