package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorDecision
import com.selsatia.dmr.engine.cellular.CellularFloorDenyReason
import com.selsatia.dmr.engine.cellular.requireCurrent
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.text.Regex
import org.json.JSONObject

/**
 * Floor decisions from the backend are accepted only when they exactly match the current session,
 * binding, route and call. Any mismatch throws instead of returning a decision.
 */
class ProductionCellularFloorControlAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val releaseExchange: CellularFloorReleaseExchangeV1,
    private val requestedLease: Duration,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock,
) : CellularFloorControlAdapter {
    companion object {
        /**
         * An opaque ID is 1 to 96 characters and starts with a letter or digit. A network ID is 1
         * to 64 characters, all lowercase, and starts with a letter.
         */
        private val OPAQUE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,95}$")
        private val NETWORK_ID = Regex("^[a-z][a-z0-9-]{0,63}$")
        /**
         * The skew allowance applies both ways: issuedAt may be up to 90 s before the request or
         * 90 s after the observation time.
         */
        private val ALLOWED_CLOCK_SKEW = Duration.ofSeconds(90)
        private val MAXIMUM_CALL_DURATION = Duration.ofMinutes(30)
        private val GROUP_LEASE_KEYS =
            setOf(
                "authenticationContextId",
                "callDeadlineAtMs",
                "callId",
                "callStartedAtMs",
                "callType",
                "destinationTalkgroupId",
                "emergency",
                "expiresAtMs",
                "hangTimeMs",
                "issuedAtMs",
                "leaseId",
                "networkId",
                "priority",
                "sourceRadioId",
                "term",
            )
        /**
         * Private leases use the same fifteen keys as group leases, with destinationRadioId in
         * place of destinationTalkgroupId.
         */
        private val PRIVATE_LEASE_KEYS = (GROUP_LEASE_KEYS - "destinationTalkgroupId") + "destinationRadioId"
    }

    /**
     * The store reads sit between two execution checks, so an execution that lapsed while they ran
     * is still caught. Session and binding must match the snapshot, the binding must also be the
     * active one, and neither may have expired at now.
     */
    private suspend fun validateExternalContext(snapshot: Snapshot) {
        requireExecutionCurrent()
        val now = clock.instant()
        val currentSession = stateStore.currentSession(now)
        if (currentSession != snapshot.session) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        val currentBinding = stateStore.binding(snapshot.binding.relayId, now)
        if (currentBinding != snapshot.binding ||
            stateStore.activeBinding.value != snapshot.binding ||
            !now.isBefore(snapshot.session.expiresAt) ||
            !now.isBefore(snapshot.binding.expiresAt)
        ) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        requireCurrent(snapshot)
        requireExecutionCurrent()
    }

    /**
     * The execution is checked against the configured backend at the current clock reading, not at
     * a time cached earlier.
     */
    private fun requireExecutionCurrent() {
        execution.requireCurrent(
            runtime.backend,
            clock.instant(),
        )
    }

    // Releases a granted floor again; a failed release carries the original failure as suppressed.
    private suspend fun compensateGrantedFloor(
        lease: CellularFloorLeaseContextV1,
        snapshot: Snapshot,
        originalFailure: Throwable,
    ) {
        try {
            val response = releaseExchange.post(
                lease.backendLease.toReleaseJson(),
                snapshot.session,
                snapshot.binding.transportBindingToken,
            ).getOrThrow() as? JSONObject ?: error("CELLULAR_FLOOR_RELEASE_INVALID")
            // Only the exact body {"released": true} confirms the release; an extra key or false
            // counts as failure.
            require(
                response.exactKeys("released") &&
                    response.strictBoolean("released")
            ) { "CELLULAR_FLOOR_RELEASE_NOT_CONFIRMED" }
        } catch (compensationFailure: Throwable) {
            throw IllegalStateException(
                "CELLULAR_FLOOR_COMPENSATING_RELEASE_FAILED",
                compensationFailure,
            ).apply {
                addSuppressed(originalFailure)
            }
        }
    }

    private fun parseDecision(
        document: JSONObject,
        snapshot: Snapshot,
        route: CellularChannelRoute,
        callId: String,
        requestedAt: Instant,
        observedAt: Instant,
    ): ParsedDecision {
        // granted must be a JSON boolean; a missing value or a string such as "true" is rejected.
        val granted = document.opt("granted") as? Boolean
            ?: throw IllegalArgumentException(
                "CELLULAR_FLOOR_DECISION_INVALID"
            )

        if (!granted) {
            // A denial carries exactly granted and code, nothing else.
            require(document.exactKeys("granted", "code")) {
                "CELLULAR_FLOOR_DECISION_INVALID"
            }

            val code = document.getString("code")

            // Unknown denial codes fail instead of falling back to a reason. The raw code is kept
            // alongside the mapped reason.
            val reason =
                when (code) {

                    "FLOOR_NOT_AUTHORIZED" ->
                        CellularFloorDenyReason.NOT_AUTHORIZED

                    "FLOOR_BUSY",
                    "FLOOR_HANG_TIME",
                        ->
                        CellularFloorDenyReason.BUSY

                    "FLOOR_SCOPE_MISMATCH",
                    "FLOOR_TIMEOUT",
                    "FLOOR_REQUEST_INVALID",
                        ->
                        CellularFloorDenyReason.SAFETY_BLOCKED

                    else ->
                        floorFailure(
                            "CELLULAR_FLOOR_DENIAL_INVALID"
                        )
                }

            return ParsedDecision.Denied(
                CellularFloorDecision.Denied(
                    reason,
                    code,
                )
            )
        }

        // A grant carries exactly granted and lease.
        require(document.exactKeys("granted", "lease")) {
            "CELLULAR_FLOOR_DECISION_INVALID"
        }

        val backendLease =
            parseBackendLease(
                raw = document.get("lease"),
                snapshot = snapshot,
                route = route,
                now = observedAt,
            )

        // Only a fresh, non-emergency, priority-0 grant is accepted. issuedAt must fall no earlier
        // than 90 s before the request, and expiry may not outrun the requested lease: with a 10 s
        // lease issued at T, expiresAt may be at most T + 10 s.
        require(
            backendLease.sourceRadioId ==
                snapshot.session.radioId &&
                backendLease.callId == callId &&
                backendLease.authenticationContextId ==
                snapshot.session.authenticationContextId &&
                backendLease.priority == 0 &&
                !backendLease.emergency &&
                !backendLease.issuedAt.isBefore(
                    requestedAt.minus(
                        ALLOWED_CLOCK_SKEW
                    )
                ) &&
                backendLease.callStartedAt ==
                backendLease.issuedAt &&
                !backendLease.expiresAt.isAfter(
                    backendLease.issuedAt
                        .plus(requestedLease)
                )
        ) {
            "CELLULAR_FLOOR_GRANT_CONTEXT_MISMATCH"
        }

        return ParsedDecision.Granted(
            backendLease.toContext(
                snapshot,
                route,
            )
        )
    }

    private fun parseBackendLease(
        raw: Any,
        snapshot: Snapshot,
        route: CellularChannelRoute,
        now: Instant,
    ): CellularBackendFloorLeaseV1 {
        val document =
            raw as? JSONObject
                ?: floorFailure("CELLULAR_FLOOR_LEASE_INVALID")

        val callType =
            document.getString("callType")

        // The key set is picked before callType is validated, so any value other than GROUP is
        // checked against the private keys. The when below then rejects anything but PRIVATE.
        val expectedKeys =
            if (callType == "GROUP") {
                GROUP_LEASE_KEYS
            } else {
                PRIVATE_LEASE_KEYS
            }

        require(
            document.keys()
                .asSequence()
                .toSet() == expectedKeys
        ) {
            "CELLULAR_FLOOR_LEASE_INVALID"
        }

        val parsedType =
            when (callType) {

                "GROUP" ->
                    CommunicationCallType.GROUP

                "PRIVATE" ->
                    CommunicationCallType.PRIVATE

                else ->
                    floorFailure(
                        "CELLULAR_FLOOR_LEASE_INVALID"
                    )
            }

        // Timestamps and term are capped at 2^53 − 1, the largest integer a JSON double holds
        // exactly. issuedAt and callStartedAt may be 0, while expiry and deadline must be at least
        // 1. Hang time is limited to 0..60000 ms.
        val backendLease =
            CellularBackendFloorLeaseV1(
                sourceRadioId =
                    document.safeInt(
                        "sourceRadioId",
                        1,
                        16_776_415,
                    ),

                callType =
                    parsedType,

                destinationTalkgroupId =
                    if (
                        parsedType ==
                        CommunicationCallType.GROUP
                    ) {
                        document.safeInt(
                            "destinationTalkgroupId",
                            1,
                            16_776_415,
                        )
                    } else {
                        null
                    },

                destinationRadioId =
                    if (
                        parsedType ==
                        CommunicationCallType.PRIVATE
                    ) {
                        document.safeInt(
                            "destinationRadioId",
                            1,
                            16_776_415,
                        )
                    } else {
                        null
                    },

                networkId =
                    document.identifier(
                        "networkId",
                        NETWORK_ID,
                    ),

                leaseId =
                    document.identifier(
                        "leaseId",
                        OPAQUE_ID,
                    ),

                callId =
                    document.identifier(
                        "callId",
                        OPAQUE_ID,
                    ),

                priority =
                    document.safeInt(
                        "priority",
                        0,
                        100,
                    ),

                emergency =
                    document.strictBoolean(
                        "emergency"
                    ),

                term =
                    document.safeLong(
                        "term",
                        1L,
                        9_007_199_254_740_991L,
                    ),

                issuedAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "issuedAtMs",
                            0L,
                            9_007_199_254_740_991L,
                        )
                    ),

                expiresAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "expiresAtMs",
                            1L,
                            9_007_199_254_740_991L,
                        )
                    ),

                callStartedAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "callStartedAtMs",
                            0L,
                            9_007_199_254_740_991L,
                        )
                    ),

                callDeadlineAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "callDeadlineAtMs",
                            1L,
                            9_007_199_254_740_991L,
                        )
                    ),

                hangTimeMs =
                    document.safeLong(
                        "hangTimeMs",
                        0L,
                        60_000L,
                    ),

                authenticationContextId =
                    document.identifier(
                        "authenticationContextId",
                        OPAQUE_ID,
                    ),
            )

        // The null-safe check on destinationRadioId passes group leases, where it is null, and
        // rejects a private call to its own source radio. Times must nest as callStartedAt ≤
        // issuedAt < expiresAt ≤ callDeadlineAt ≤ callStartedAt + 30 min, with expiry inside both
        // session and binding.
        require(
            backendLease.networkId ==
                snapshot.session.networkId &&
                backendLease.callType ==
                route.callType &&
                routeMatchesLease(
                    route,
                    backendLease,
                    snapshot.session.radioId,
                ) &&
                backendLease.destinationRadioId
                    ?.let { destination ->
                        destination !=
                            backendLease
                                .sourceRadioId
                    } != false &&

                !backendLease.issuedAt
                    .isAfter(
                        now.plus(
                            ALLOWED_CLOCK_SKEW
                        )
                    ) &&
                !backendLease.issuedAt
                    .isBefore(
                        backendLease
                            .callStartedAt
                    ) &&
                backendLease.expiresAt
                    .isAfter(
                        backendLease
                            .issuedAt
                    ) &&
                now.isBefore(
                    backendLease
                        .expiresAt
                ) &&
                backendLease.callDeadlineAt
                    .isAfter(
                        backendLease
                            .callStartedAt
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        backendLease
                            .callDeadlineAt
                    ) &&
                !backendLease.callDeadlineAt
                    .isAfter(
                        backendLease
                            .callStartedAt
                            .plus(
                                MAXIMUM_CALL_DURATION
                            )
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        snapshot.session
                            .expiresAt
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        snapshot.binding
                            .expiresAt
                    )
        ) {
            "CELLULAR_FLOOR_LEASE_SCOPE_INVALID"
        }

        return backendLease
    }
}
