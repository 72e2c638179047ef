package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] used by [ModuleEventFilter]. Drops a module event when the owner's active
 * selection is no longer [selection] or the selection's transport is no longer open.
 *
 * @property downstream Downstream observer receiving an eligible module event.
 * @property transport Owner transport on which to re-check the active selection.
 * @property selection Selection under which the upstream collection was started.
 * @constructor Build the selection-checking module event collector.
 */
internal class ModuleEventFilterCollector(
    private val downstream: FlowCollector<Cj1Packet>,
    private val transport: Cj1HardwareTransport,
    private val selection: Cj1HardwareTransport.ModuleEventSelection,
) : FlowCollector<Cj1Packet> {

    /**
     * Forwards [value] only if the active selection is still the same object and its
     * transport is still open.
     *
     * @param value Module event from the upstream flow.
     */
    override suspend fun emit(value: Cj1Packet) {
        // Identity, not equality, is checked for every event, so events arriving after a switch to
        // a new selection object are dropped even though the upstream flow keeps being collected.
        if (transport.selectedModuleEventSource.value === selection &&
            selection.transport.isOpen.value
        ) {
            downstream.emit(value)
        }
    }
}
