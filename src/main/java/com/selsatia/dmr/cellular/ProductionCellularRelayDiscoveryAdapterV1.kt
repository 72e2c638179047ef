/*
 * Discovers and measures cellular relays. For each relay id in the signed relay directory it asks
 * the backend to authorize the relay, probes the authorized origin under the matching TLS trust
 * policy, and sends the observation back for recording. It accepts the reply only if it echoes the
 * observation and matches the binding, then stores it. The execution context is rechecked between
 * these stages. A separate health path re-measures one already authorized binding, with a bounded
 * recording time and a fallback to the local observation. Failures are returned as Result values,
 * but cancellation is always rethrown.
 */
package com.selsatia.dmr.cellular

import android.util.Log

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularRelayDiscoveryAdapter
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.RelayDiscoveryAdapterSupport
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import com.selsatia.dmr.engine.cellular.requireCurrent

import java.net.URI
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Production relay discovery adapter.
 *
 * Each call authorizes every relay of the signed relay directory, probes the
 * relay directly and records the measurement with the backend, which must echo
 * the observed values back unchanged.
 */
class ProductionCellularRelayDiscoveryAdapterV1(
    acceptance: CellularAdapterAcceptance,
    internal val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val sessions: CellularControlSessionManagerV1,
    private val client: CellularHttpsControlClientV1,
    internal val stateStore: CellularRuntimeStateStoreV1,
    internal val execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
    internal val clock: Clock = Clock.systemUTC(),
) : CellularRelayDiscoveryAdapter {
    internal val healthProbeRound = AtomicLong(0L)

    override val support = RelayDiscoveryAdapterSupport(acceptance, true, true, true, true, true)

    override suspend fun discoverAndMeasure(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
    ): Result<List<CellularRelayMeasurement>> =
        runCatching {
            // The adapter serves only the backend it was built with. Any other configuration fails
            // the whole call before any session or network work.
            require(backend == runtime.backend) { "CELLULAR_BACKEND_CONFIGURATION_MISMATCH" }
            // The execution context is checked against the backend and the current time here,
            // between probes, and after each recorded measurement.
            execution.requireCurrent(backend, clock.instant())
            // A failed session lookup becomes a thrown error, which runCatching turns into the
            // returned failure.
            val session = sessions.current().getOrThrow()
            // The identity must belong to the session's radio and certificate and must not be
            // revoked. isBefore is strict, so an identity whose expiry equals the current instant
            // is rejected.
            require(
                identity.radioId == session.radioId &&
                    identity.certificateId == session.certificateId &&
                    !identity.revoked &&
                    clock.instant().isBefore(identity.expiresAt),
            ) { "CELLULAR_RELAY_IDENTITY_MISMATCH" }
            // Relays are handled one after another. A failure on any relay aborts the whole
            // discovery, but measurements already put into the state store for earlier relays stay
            // there.
            val relayIds = runtime.signedRelayDirectory.relayIds()
            val measurements = mutableListOf<CellularRelayMeasurement>()
            for (relayId in relayIds) {
                val binding = authorizeRelay(session, relayId)
                // authorizeRelay already required this policy to exist. The lookup is repeated
                // here to get the policy object itself.
                val relayTrustPolicy =
                    checkNotNull(runtime.relayTlsTrustPolicies[binding.tlsTrustPolicyId]) {
                        "CELLULAR_RELAY_TLS_POLICY_MISSING"
                    }
                // The callback lets the probe recheck the execution context between individual
                // probes, so one that stops being current can end a multi-probe run early.
                val observation =
                    probeRelay(
                        origin = binding.origin,
                        trustPolicy = relayTrustPolicy,
                        probeCount = runtime.relayProbeCount,
                        expectedReadinessCode = execution.expectedCellularRelayReadinessCodeV1(),
                        clock = clock,
                        proveLiveAssociationBetweenProbes = {
                            execution.requireCurrent(backend, clock.instant())
                        },
                    )
                // The returned measurement comes from the backend's echo, not from the local
                // observation.
                val measurement = recordMeasurement(session, binding, observation)
                // The context is checked again after the recording round trip, so a measurement is
                // stored only if the context still holds after the network call.
                execution.requireCurrent(backend, clock.instant())
                stateStore.putRelay(binding, measurement)
                measurements += measurement
            }
            // An empty result fails even when no region is required. Otherwise each required
            // region needs at least one measurement. For example, required regions eu and us with
            // measured regions eu and eu fail.
            require(
                measurements.isNotEmpty() &&
                    runtime.backend.requiredRelayRegionIds.all { regionId ->
                        measurements.any { measurement -> measurement.regionId == regionId }
                    },
            ) {
                "CELLULAR_REQUIRED_RELAY_REGION_MISSING"
            }
            // Sorting by region and then by relay id makes the order independent of directory
            // order. For example, (us,r1), (eu,r2), (eu,r1) becomes (eu,r1), (eu,r2), (us,r1).
            measurements.sortedWith(
                compareBy<CellularRelayMeasurement> { it.regionId }.thenBy { it.relayId },
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Only non-cancellation failures get here. When the error has no message, the log text
            // falls back to the exception class name.
            Log.e(
                "LinkdCellularRelay",
                "Cellular relay discovery failed: ${error.message ?: error::class.java.simpleName}",
                error,
            )
        }

    /**
     * Refreshes the measurements of the authorized relays, failing when the
     * refresh does not finish within [HEALTH_REFRESH_TIMEOUT_MS].
     */
    internal suspend fun refreshAuthorizedMeasurements(): Result<CellularRelayHealthSnapshotV1> =
        try {
            // withTimeoutOrNull yields null when its own deadline passes, and that null is mapped
            // to the timeout failure below.
            val snapshot =
                withTimeoutOrNull(HEALTH_REFRESH_TIMEOUT_MS) {
                    refreshSnapshot(this@ProductionCellularRelayDiscoveryAdapterV1)
                }
            if (snapshot == null) {
                Result.failure(IllegalStateException("CELLULAR_RELAY_HEALTH_REFRESH_TIMEOUT"))
            } else {
                Result.success(snapshot)
            }
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being swallowed by the general catch
            // that follows.
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /**
     * Re-measures a binding that was authorized earlier, without authorizing it again. The caller
     * chooses the probe count, and the result is written with refreshRelayMeasurement together
     * with the refresh time.
     */
    internal suspend fun measureAuthorizedBindingForHealth(
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        probeCount: Int,
    ): CellularRelayMeasurement {
        execution.requireCurrent(runtime.backend, clock.instant())
        val relayTrustPolicy =
            checkNotNull(runtime.relayTlsTrustPolicies[binding.tlsTrustPolicyId]) {
                "CELLULAR_RELAY_TLS_POLICY_MISSING"
            }
        val observation =
            probeRelay(
                origin = binding.origin,
                trustPolicy = relayTrustPolicy,
                probeCount = probeCount,
                expectedReadinessCode = execution.expectedCellularRelayReadinessCodeV1(),
                clock = clock,
                proveLiveAssociationBetweenProbes = {
                    execution.requireCurrent(runtime.backend, clock.instant())
                },
            )
        // The local measurement is built before recording so that it is available if the backend
        // cannot be reached in time.
        val localMeasurement = observation.toMeasurement(binding)
        // The locally observed measurement is used when recording times out or
        // fails with an error that permits the fallback.
        val recordedMeasurement =
            try {
                // A timeout returns null here, which selects the local measurement.
                withTimeoutOrNull(HEALTH_RECORD_TIMEOUT_MS) {
                    recordMeasurement(session, binding, observation)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Errors that do not permit the fallback propagate and fail the health
                // measurement.
                if (!cellularRelayMeasurementRecordFallbackAllowedV1(error)) {
                    throw error
                }
                null
            }
        // The context check comes after recording and before storing, so a stale context never
        // writes a measurement.
        execution.requireCurrent(runtime.backend, clock.instant())
        val measurement = recordedMeasurement ?: localMeasurement
        stateStore.refreshRelayMeasurement(binding, measurement, clock.instant())
        return measurement
    }

    /**
     * Authorizes one relay by sending the whole signed directory together with the relay id. Each
     * field of the reply is read through the JSON helpers with the limits shown. A reply that is
     * not a JSON object fails.
     */
    private suspend fun authorizeRelay(
        session: CellularControlSessionV1,
        relayId: String,
    ): CellularAuthorizedRelayBindingV1 {
        val body =
            JSONObject()
                .put("signedDirectory", runtime.signedRelayDirectory.toJson())
                .put("relayId", relayId)
        val data =
            (client.postDevice("RELAY_AUTHORIZE", body, session).getOrThrow() as? JSONObject)
                ?: error("CELLULAR_RELAY_AUTHORIZATION_INVALID")
        val binding =
            CellularAuthorizedRelayBindingV1(
                sessionId = data.string("sessionId", 16, 128),
                networkId = data.string("networkId", 8, 128),
                relayId = data.string("relayId", 3, 64),
                regionId = data.string("regionId", 2, 64),
                origin = URI(data.getString("origin")),
                tlsTrustPolicyId = data.string("tlsTrustPolicyId", 8, 128),
                directoryId = data.string("directoryId", 16, 128),
                directoryDigestSha256 = data.sha256("directoryDigestSha256"),
                configurationId = data.string("configurationId", 16, 128),
                expiresAt = Instant.ofEpochMilli(data.positiveLong("expiresAtMs")),
                transportBindingToken = data.string("transportBindingToken", 24, 128),
            )
        // The binding must belong to this session and network, name the requested relay and the
        // configured configuration id, use a secure origin and not be expired. It must also
        // reference a configured trust policy whose own id matches.
        require(
            binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                binding.relayId == relayId &&
                binding.configurationId == runtime.backend.configurationId &&
                isSecureOrigin(binding.origin) &&
                clock.instant().isBefore(binding.expiresAt) &&
                runtime.relayTlsTrustPolicies[binding.tlsTrustPolicyId]?.policyId ==
                binding.tlsTrustPolicyId,
        ) {
            "CELLULAR_RELAY_AUTHORIZATION_SCOPE_INVALID"
        }
        return binding
    }

    /**
     * Sends the observation with the binding's transport token. The backend's reply is treated as
     * a confirmation and must repeat the observed values.
     */
    private suspend fun recordMeasurement(
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        observation: RelayProbeResult,
    ): CellularRelayMeasurement {
        val body =
            JSONObject()
                .put("measuredAtMs", observation.measuredAtMs)
                .put("available", observation.available)
                .put("rttMs", observation.rttMs)
                .put("jitterMs", observation.jitterMs)
                .put("packetLossPercent", observation.packetLossPercent)
        val data =
            (
                client.postDevice(
                    "RELAY_MEASUREMENT_RECORD",
                    body,
                    session,
                    binding.transportBindingToken,
                ).getOrThrow() as? JSONObject
            )
                ?: error("CELLULAR_RELAY_MEASUREMENT_INVALID")
        val measurement =
            CellularRelayMeasurement(
                relayId = data.string("relayId", 3, 64),
                regionId = data.string("regionId", 2, 64),
                authenticatedDirectoryEvidenceId =
                    data.sha256("authenticatedDirectoryEvidenceId"),
                available = data.boolean("available"),
                rttMs = data.nonNegativeLong("rttMs", 60_000L),
                jitterMs = data.nonNegativeLong("jitterMs", 60_000L),
                packetLossPercent = data.double("packetLossPercent", 0.0, 100.0),
                measuredAt = Instant.ofEpochMilli(data.nonNegativeLong("measuredAtMs", Long.MAX_VALUE)),
            )
        // The reply must match the binding's relay, region and directory digest, and must equal
        // the observation field by field. For example, sending rttMs 42 and receiving 43 fails.
        // packetLossPercent is compared as an exact double.
        require(
            measurement.relayId == binding.relayId &&
                measurement.regionId == binding.regionId &&
                measurement.authenticatedDirectoryEvidenceId ==
                binding.directoryDigestSha256 &&
                measurement.available == observation.available &&
                measurement.rttMs == observation.rttMs &&
                measurement.jitterMs == observation.jitterMs &&
                measurement.packetLossPercent == observation.packetLossPercent &&
                measurement.measuredAt.toEpochMilli() == observation.measuredAtMs,
        ) {
            "CELLULAR_RELAY_MEASUREMENT_SCOPE_INVALID"
        }
        return measurement
    }

    /**
     * The refresh deadline of 20000 ms spans the whole refresh. The record deadline of 2000 ms
     * limits each recording call inside a health measurement.
     */
    private companion object {
        // Deadline for recording a single health measurement with the backend.
        const val HEALTH_RECORD_TIMEOUT_MS = 2_000L

        // Deadline for a complete health refresh.
        const val HEALTH_REFRESH_TIMEOUT_MS = 20_000L

        const val MAX_HEALTH_PROBES_PER_RELAY = 4
    }
}
