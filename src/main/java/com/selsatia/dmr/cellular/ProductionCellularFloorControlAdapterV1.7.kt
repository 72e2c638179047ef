package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import java.time.Clock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularFloorControlAdapterV1(
    private val exchange: CellularFloorControlExchangeV1,
    private val clock: Clock,
) : CellularFloorControlAdapter {
    private val mutex = Mutex()
    /**
     * Taken before mutex whenever both are held.
     */
    private val controlMutex = Mutex()
    private val eventFlow = MutableSharedFlow<CellularFloorEvent>()

    // Takes the control lock, reads the floor state from the exchange, validates it,
    // applies it under the state lock and emits the resulting events.
    // Does nothing when the session epoch has moved on or there is no route.
    private suspend fun pollOnce(expectedEpoch: Long) {
        controlMutex.withLock {
            val before = snapshot(requireRoute = false).takeIf {
                it.floorSession.sessionEpoch == expectedEpoch
            } ?: return
            val route = before.route ?: return
            validateExternalContext(before)
            val response = exchange.post(
                "FLOOR_READ",
                route.toDestinationJson(),
                before.session,
                before.binding.transportBindingToken,
            ).getOrThrow()
            // Checked again because the context can change while the post is suspended.
            validateExternalContext(before)
            val observedAt = clock.instant()
            val response_ = response
                ?.let { parseBackendLease(it, before, route, observedAt) }
            val events = mutex.withLock {
                requireCurrentLocked(before)
                applyReadLocked(before, response_, observedAt)
            }
            // Emitted after releasing the state lock, because emit on this unbuffered flow
            // suspends until subscribers take each event. It stays under the control lock so polls
            // emit their events in order.
            events.forEach { eventFlow.emit(it) }
        }
    }
}
