/*
 * Captures the selection mode, selected transport, in-flight flags, PTT owner and per-transport
 * engine states at one moment, then derives whether every engine is quiet.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport

data class HybridDeletionQuiescenceSnapshot(
    val mode: HybridSelectionMode,
    val selectedTransport: CommunicationTransport,
    val transitionInFlight: Boolean,
    val pttRequestInFlight: Boolean,
    val pttOwnerTransport: CommunicationTransport?,
    val operationInFlight: Boolean,
    val releaseInFlight: Boolean,
    val engineStates: Map<CommunicationTransport, CommunicationState>,
) {
    /**
     * True only if the map holds exactly three entries, each disconnected and idle; with two idle
     * entries the result is still false.
     */
    val allEnginesDisconnectedAndIdle: Boolean
        get() = engineStates.size == REQUIRED_ENGINE_COUNT &&
            engineStates.values.all {
                it.connection == CommunicationConnectionState.DISCONNECTED &&
                    it.operation == CommunicationOperationState.IDLE
            }

    private companion object {
        /**
         * Number of entries the engine state map must hold.
         */
        const val REQUIRED_ENGINE_COUNT = 3
    }
}
