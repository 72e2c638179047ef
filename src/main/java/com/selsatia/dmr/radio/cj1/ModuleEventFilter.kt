package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Module event flow of one selection that passes only events arriving while that
 * selection is still active and its transport is open.
 *
 * @property moduleFlow Raw module events of the selected source.
 * @property transport Owner transport whose active selection is re-checked.
 * @property selection Selection the events belong to.
 * @constructor Create a selection-specific module event filter.
 */
internal class ModuleEventFilter(
    private val moduleFlow: Flow<Cj1Packet>,
    private val transport: Cj1HardwareTransport,
    private val selection: Cj1HardwareTransport.ModuleEventSelection,
) : Flow<Cj1Packet> {

    /**
     * Collects `moduleFlow` through a [ModuleEventFilterCollector].
     *
     * @param collector Downstream collector of all eligible module events.
     */
    override suspend fun collect(collector: FlowCollector<Cj1Packet>) {
        // Each collect call gets its own filter collector. Changing the selection never cancels
        // moduleFlow; it only makes later events be discarded.
        moduleFlow.collect(ModuleEventFilterCollector(collector, transport, selection))
    }
}
