package com.selsatia.dmr.service

import com.selsatia.dmr.audio.radioCueFor
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationTransport
import kotlinx.coroutines.flow.FlowCollector

private class OnCreateCueEventCollector(private val service: LinkdRadioService) :
    FlowCollector<CommunicationEvent> {

    override suspend fun emit(value: CommunicationEvent) {
        // CJ1_RF events never play a cue here; only other transports do.
        if (value.transport == CommunicationTransport.CJ1_RF) return
        // Event types without a mapped cue are ignored.
        val cue = radioCueFor(value.type) ?: return
        service.radioCueController.play(cue)
    }
}
