package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorDecision
import com.selsatia.dmr.engine.cellular.CellularFloorRequest
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class ProductionCellularFloorControlAdapterV1(
    private val requestExchange: CellularFloorRequestExchangeV1,
    private val requestedLease: Duration,
    private val clock: Clock,
    private val mutex: Mutex,
    private val controlMutex: Mutex,
) : CellularFloorControlAdapter {
    internal val leaseContexts = CellularFloorLeaseContextStoreV1()
    private var selectedRoute: CellularChannelRoute? = null
    private var localLeaseId: String? = null

    override suspend fun requestFloor(request: CellularFloorRequest): Result<CellularFloorDecision> = try {
        // controlMutex serializes whole requests; the state mutex guards selectedRoute and
        // localLeaseId.
        val decision: CellularFloorDecision = controlMutex.withLock {
            val snapshot = snapshot(requireRoute = true)
            val route = snapshot.route!!
            require(
                request.sessionEpoch == snapshot.floorSession.sessionEpoch &&
                    request.sourceRadioId == snapshot.session.radioId &&
                    request.route == route &&
                    !route.receiveOnly &&
                    route.routeAuthorized(snapshot.session)
            ) { "CELLULAR_FLOOR_REQUEST_CONTEXT_MISMATCH" }
            mutex.withLock {
                // Only one local lease at a time; a second request is rejected before anything is
                // posted.
                require(localLeaseId == null) { "CELLULAR_FLOOR_REQUEST_ALREADY_ACTIVE" }
            }

            // Revalidate right before the request is posted.
            validateExternalContext(snapshot)
            val callId = newCallId()
            val destination = route.toDestinationJson()
                .put("callId", callId)
                .put("requestedPriority", 0)
                .put("emergency", false)
                .put("requestedLeaseMs", requestedLease.toMillis())
            val requestedAt = clock.instant()
            val response = requestExchange.post(
                destination,
                snapshot.session,
                snapshot.binding.transportBindingToken,
            ).getOrThrow() as? JSONObject ?: floorFailure("CELLULAR_FLOOR_DECISION_INVALID")
            val receivedAt = clock.instant()
            val parsed = parseDecision(
                response,
                snapshot,
                route,
                callId,
                requestedAt,
                receivedAt,
            )
            // Revalidate after the response; a granted lease is released again if the context went stale.
            val validationFailure = runCatching { validateExternalContext(snapshot) }.exceptionOrNull()
            // A grant that arrives after the context went stale is released before the validation
            // error is rethrown, so no remote lease is left without a local record.
            if (validationFailure != null) {
                (parsed as? ParsedDecision.Granted)?.let {
                    compensateGrantedFloor(it.context, snapshot, validationFailure)
                }
                throw validationFailure
            }
            if (parsed is ParsedDecision.Granted) {
                // State is rechecked under the state mutex because the route or local lease may
                // have changed while the post was in flight.
                mutex.withLock {
                    requireCurrentLocked(snapshot)
                    require(selectedRoute == route && localLeaseId == null) {
                        "CELLULAR_FLOOR_REQUEST_CONTEXT_CHANGED"
                    }
                    leaseContexts.put(parsed.context, receivedAt)
                    localLeaseId = parsed.context.publicLease.leaseId
                }
                CellularFloorDecision.Granted(parsed.context.publicLease)
            } else {
                requireCurrent(snapshot)
                (parsed as ParsedDecision.Denied).decision
            }
        }
        Result.success(decision)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        // Every other failure, including require() and validation errors, is reported only as a
        // floor code.
        Result.failure(CellularFloorControlExceptionV1(throwable.floorCode()))
    }

}
