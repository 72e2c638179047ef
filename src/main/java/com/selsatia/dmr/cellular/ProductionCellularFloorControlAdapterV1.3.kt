package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularFloorControlAdapterV1(
    private val exchange: CellularFloorControlExchangeV1,
    private val clock: Clock,
    private val mutex: Mutex,
    private val controlMutex: Mutex,
) : CellularFloorControlAdapter {
    private var connection: Connection? = null
    private var connectionRevision: Long = 0L
    private var localLeaseId: String? = null
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null
    private var selectedRoute: CellularChannelRoute? = null

    // Switches to a new route only while no floor lease is held locally, observed remotely,
    // or reported by the backend as belonging to this radio.
    override suspend fun selectRoute(route: CellularChannelRoute): Result<Unit> = try {
        // controlMutex stays held across the network read so route changes never overlap; mutex is
        // held only for short state checks.
        controlMutex.withLock {
            validateRoute(route)
            val snapshot = snapshot(requireRoute = false)
            if (!routeAuthorized(route, snapshot.session)) {
                throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_NOT_AUTHORIZED")
            }
            mutex.withLock {
                if (localLeaseId != null || observedRemoteLease != null) {
                    throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_CHANGE_BUSY")
                }
            }
            validateExternalContext(snapshot)
            val floor = exchange.post(
                "FLOOR_READ",
                route.toDestinationJson(),
                snapshot.session,
                snapshot.binding.transportBindingToken
            ).getOrThrow()
            validateExternalContext(snapshot)
            // A backend lease naming this radio, held without a local lease ID, blocks the switch.
            if (floor != null && parseBackendLease(floor, snapshot, route, clock.instant()).sourceRadioId == snapshot.session.radioId) {
                throw IllegalArgumentException("CELLULAR_FLOOR_UNEXPECTED_LOCAL_LEASE")
            }
            // State may have changed while the read ran without the lock, so the busy check and
            // context check are repeated before committing.
            mutex.withLock {
                requireCurrentLocked(snapshot)
                if (localLeaseId != null || observedRemoteLease != null) {
                    throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_CHANGE_BUSY")
                }
                selectedRoute = route
                // addExact throws on overflow, and that surfaces as a failed Result.
                connectionRevision = Math.addExact(connectionRevision, 1L)
                connection = connection!!.copy(revision = connectionRevision)
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(floorCode(e)))
    }

}
