package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/**
 * Emit filtered module events from the given selection's source, or no events when
 * there is no selection or it has no module event source.
 *
 * @param collector Downstream collector for eligible module events.
 * @param selection Currently selected connection, or null.
 */
internal suspend fun Cj1HardwareTransport.emitSelectedModuleEvents(
    collector: FlowCollector<Cj1Packet>,
    selection: Cj1HardwareTransport.ModuleEventSelection?,
) {
    val moduleEvents = selection?.source?.moduleEvents
    // Null when there is no selection, or the selection's source or its moduleEvents is null.
    val flow: Flow<Cj1Packet> = if (selection != null && moduleEvents != null) {
        ModuleEventFilter(moduleEvents, this, selection)
    } else {
        // emptyFlow completes at once, so emitAll returns immediately without emitting.
        emptyFlow()
    }
    collector.emitAll(flow)
}
