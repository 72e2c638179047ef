/*
 * Sends a cellular emergency signal to the configured backend and turns the reply into a receipt.
 * send runs checks in a fixed order: adapter acceptance, backend match, current session and
 * context, source radio, then talkgroup. It then makes one device POST, re-checks acceptance and
 * parses the reply. A shared generation counter links send to forceClose: send reads it before its
 * checks, and forceClose increments it, so a send in flight at that time fails. Failures come back
 * as a failed Result, except cancellation, which is rethrown.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularEmergencyAdapterSupport
import com.selsatia.dmr.engine.cellular.CellularEmergencyReceipt
import com.selsatia.dmr.engine.cellular.CellularEmergencyRequest
import com.selsatia.dmr.engine.cellular.CellularEmergencyTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import com.selsatia.dmr.engine.cellular.isAcceptedForExecutionV1
import com.selsatia.dmr.engine.cellular.requireCurrent

import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

class ProductionCellularEmergencyTransportAdapterV1(
    acceptance: CellularAdapterAcceptance,
    private val configuredBackend: CellularBackendConfiguration,
    private val sessions: CellularControlSessionProviderV1,
    private val client: CellularAuxiliaryControlClientV1,
    private val execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
    private val clock: Clock = Clock.systemUTC(),
) : CellularEmergencyTransportAdapter {
    override val support = CellularEmergencyAdapterSupport(
        acceptance,
        true,
        true,
        false,
        true,
        true,
    )

    /**
     * Only equality with a send's earlier read matters, so the starting value has no meaning of
     * its own.
     */
    private val generation = AtomicLong(0)

    override suspend fun send(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        request: CellularEmergencyRequest,
    ): Result<CellularEmergencyReceipt> = runCatching {
        // Read before any check, so a forceClose during the checks or the POST also fails this
        // send.
        val operationGeneration = generation.get()
        val startedAt = clock.instant()
        requireAccepted(startedAt)
        // Acceptance is checked only against configuredBackend, so a different backend argument is
        // refused rather than used unchecked.
        require(backend == configuredBackend) { "CELLULAR_EMERGENCY_BACKEND_MISMATCH" }
        val session = sessions.current().getOrThrow()
        validateContext(session, identity, floorSession, request.sessionEpoch, startedAt)
        require(request.sourceRadioId == identity.radioId) { "CELLULAR_EMERGENCY_SOURCE_MISMATCH" }
        // The event's talkgroup wins. Otherwise the route's talkgroup is used, but only for GROUP
        // calls: no event talkgroup plus a non-GROUP route throws TALKGROUP_REQUIRED.
        val destination = request.event.talkgroupId
            ?: request.selectedRoute?.takeIf { it.callType == CommunicationCallType.GROUP }?.destinationTalkgroupId
            ?: error("CELLULAR_EMERGENCY_TALKGROUP_REQUIRED")
        require(destination in identity.allowedTalkgroupIds) { "CELLULAR_EMERGENCY_TALKGROUP_NOT_AUTHORIZED" }
        val body = JSONObject()
            .put("eventId", request.event.id)
            .put("eventTimestampMs", request.event.timestamp.toEpochMilli())
            .put("destinationTalkgroupId", destination)
            .put("kind", request.event.kind.name)
        // A failed client Result rethrows here, and any reply that is not a JSONObject is also an
        // error.
        val response = client.postDevice("CELLULAR_EMERGENCY_SIGNAL_SEND", body, session).getOrThrow() as? JSONObject
            ?: error("CELLULAR_EMERGENCY_RESPONSE_INVALID")
        val acknowledgedAt = clock.instant()
        // Re-checked at acknowledgement time, so acceptance or the execution context lapsing
        // during the POST fails the send.
        requireAccepted(acknowledgedAt)
        // A forceClose while the request was in flight invalidates its result.
        require(generation.get() == operationGeneration) { "CELLULAR_EMERGENCY_OPERATION_CLOSED" }
        parseEmergencyResponse(
            response,
            request.event.id,
            session.networkId,
            identity.radioId,
            destination,
            request.sessionEpoch,
            request.event.timestamp,
            acknowledgedAt,
        )
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Only bumps the counter and does not interrupt a POST, so an in-flight send fails after its
     * POST returns.
     */
    override suspend fun forceClose(): Result<Unit> = runCatching {
        generation.incrementAndGet()
        Unit
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Both checks use the same instant, and a failure throws into the caller's runCatching.
     */
    private fun requireAccepted(now: Instant) {
        require(support.acceptance.isAcceptedForExecutionV1(execution, configuredBackend, now)) { "CELLULAR_EMERGENCY_ADAPTER_UNVERIFIED" }
        execution.requireCurrent(configuredBackend, now)
    }
}
