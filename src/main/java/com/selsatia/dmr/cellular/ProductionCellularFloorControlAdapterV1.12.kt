package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorLease
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Floor-control adapter that turns backend floor leases into stored lease contexts, checked
 * against the current session, identity and relay binding.
 */
internal class ProductionCellularFloorControlAdapterV1 private constructor(
    acceptance: CellularAdapterAcceptance,
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val exchange: CellularFloorControlExchangeV1,
    private val requestExchange: CellularFloorRequestExchangeV1,
    private val releaseExchange: CellularFloorReleaseExchangeV1,
    private val requestedLease: Duration,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock,
    private val random: SecureRandom,
    dispatcher: CoroutineDispatcher,
) : CellularFloorControlAdapter {
    companion object {
        /**
         * Creates the production adapter. By default, floor requests and releases are posted
         * through [exchange] as "FLOOR_REQUEST" and "FLOOR_RELEASE" messages.
         */
        internal fun withExchange(
            acceptance: CellularAdapterAcceptance,
            runtime: OwnerCellularRuntimeConfiguration.Configured,
            stateStore: CellularRuntimeStateStoreV1,
            leaseContexts: CellularFloorLeaseContextStoreV1 = CellularFloorLeaseContextStoreV1(),
            exchange: CellularFloorControlExchangeV1,
            requestExchange: CellularFloorRequestExchangeV1 =
                object : CellularFloorRequestExchangeV1 {
                    // The default request and release exchanges share one [exchange] and differ
                    // only in the message type.
                    override suspend fun post(
                        payload: JSONObject,
                        session: CellularControlSessionV1,
                        requestId: String
                    ): Result<Any> = exchange.post("FLOOR_REQUEST", payload, session, requestId)
                },
            releaseExchange: CellularFloorReleaseExchangeV1 =
                object : CellularFloorReleaseExchangeV1 {
                    override suspend fun post(
                        payload: JSONObject,
                        session: CellularControlSessionV1,
                        requestId: String
                    ): Result<Any> = exchange.post("FLOOR_RELEASE", payload, session, requestId)
                },
            requestedLease: Duration = Duration.ofSeconds(60),
            execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
            clock: Clock = Clock.systemUTC(),
            random: SecureRandom = SecureRandom(),
            dispatcher: CoroutineDispatcher = Dispatchers.IO
        ): ProductionCellularFloorControlAdapterV1 = ProductionCellularFloorControlAdapterV1(
            acceptance,
            runtime,
            stateStore,
            leaseContexts,
            exchange,
            requestExchange,
            releaseExchange,
            requestedLease,
            execution,
            clock,
            random,
            dispatcher
        )

        /**
         * Between 3 and 96 characters, using only letters, digits, underscore or hyphen.
         */
        val OPAQUE_ID: Regex = Regex("""^[A-Za-z0-9_-]{3,96}$""")

        /**
         * Between 1 and 64 characters, where the first must be a letter or digit.
         */
        val NETWORK_ID: Regex = Regex("""^[A-Za-z0-9][A-Za-z0-9_-]{0,63}$""")
        val MAXIMUM_CALL_DURATION: Duration = Duration.ofHours(8)
        val ALLOWED_CLOCK_SKEW: Duration = Duration.ofSeconds(60)
        /**
         * Group leases are tied to a talkgroup, a DMR group and a slot. Private leases carry a
         * target radio instead.
         */
        val GROUP_LEASE_KEYS: Set<String> = setOf(
            "lease_id",
            "call_id",
            "session_epoch",
            "granted_priority",
            "rest_talkgroup_id",
            "dmr_group_id",
            "slot",
            "expires_at",
            "backend_risk_digest_sha256"
        )
        val PRIVATE_LEASE_KEYS: Set<String> = setOf(
            "lease_id",
            "call_id",
            "session_epoch",
            "granted_priority",
            "target_radio_id",
            "expires_at",
            "backend_risk_digest_sha256"
        )
    }

    private fun CellularBackendFloorLeaseV1.toContext(
        snapshot: Snapshot,
        route: CellularChannelRoute
    ): CellularFloorLeaseContextV1 {
        // The context's expiry is the earliest of the lease, call deadline, session and relay
        // binding expiries. For example, a lease ending at 10:01:00 under a session ending at
        // 10:00:30 yields a context that expires at 10:00:30.
        val evidence = leaseEvidence(this, snapshot, route)
        // The lease carries the snapshot's session epoch, so a later epoch check compares it
        // against the session it was issued under.
        return CellularFloorLeaseContextV1(
            lease = CellularFloorLease(
                leaseId,
                callId,
                snapshot.floorSession.sessionEpoch,
                evidence,
                expiresAt
            ),
            backendLease = this,
            route = route,
            floorSessionId = snapshot.floorSession.sessionId,
            sessionEpoch = snapshot.floorSession.sessionEpoch,
            relayBinding = snapshot.binding,
            minOf(expiresAt, callDeadlineAt, snapshot.session.expiresAt, snapshot.binding.expiresAt)
        )
    }

    /**
     * A stored context is reused only if nothing has changed since it was created. This covers a
     * new floor session or epoch, a different relay binding or route, and a different radio,
     * network or authentication context. Any difference throws with the mismatch code instead of
     * reusing the lease.
     */
    private fun requireExactStoredContext(
        context: CellularFloorLeaseContextV1,
        snapshot: Snapshot
    ) {
        require(
            context.route == snapshot.route &&
                context.floorSessionId == snapshot.floorSession.sessionId &&
                context.sessionEpoch == snapshot.floorSession.sessionEpoch &&
                context.relayBinding == snapshot.binding &&
                context.backendLease.sourceRadioId == snapshot.session.radioId &&
                context.backendLease.networkId == snapshot.session.networkId &&
                context.backendLease.authenticationContextId == snapshot.session.authenticationContextId &&
                routeMatchesLease(context.route, context.backendLease, snapshot.session.radioId)
        ) { "CELLULAR_FLOOR_LEASE_CONTEXT_MISMATCH" }
    }

    private fun validateIdentity(
        session: CellularControlSessionV1,
        identity: VerifiedCellularIdentity,
        now: Instant
    ) {
        // Every field in the verified identity must equal the session's copy, and a revoked
        // identity is always refused. The identity is refused at the exact instant it expires,
        // because the check uses isBefore.
        require(
            !identity.revoked &&
                identity.radioId == session.radioId &&
                identity.signedAlias == session.signedAlias &&
                identity.certificateId == session.certificateId &&
                identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
                identity.allowedTalkgroupIds == session.effectiveTalkgroupIds &&
                identity.privateCallsAllowed == session.privateCallsAllowed &&
                identity.expiresAt == session.expiresAt &&
                identity.signatureVerifiedAt == session.issuedAt &&
                identity.revocationCheckedAt == session.revocationCheckedAt &&
                identity.verificationEvidenceId == session.authenticationContextId &&
                now.isBefore(identity.expiresAt)
        ) { "CELLULAR_FLOOR_IDENTITY_MISMATCH" }
    }

    private fun validateRelay(
        backend: CellularBackendConfiguration,
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        relay: CellularRelayMeasurement,
        now: Instant
    ) {
        // This is the age of the measurement. With a 10 s maximum, a measurement at 10:00:00
        // checked at 10:00:05 passes. One stamped 10:00:06 gives a negative age and is refused.
        val freshness = Duration.between(relay.measuredAt, now)
        require(
            binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                binding.configurationId == backend.configurationId &&
                binding.relayId == relay.relayId &&
                binding.regionId == relay.regionId &&
                binding.directoryDigestSha256 == relay.authenticatedDirectoryEvidenceId &&
                relay.available &&
                !freshness.isNegative &&
                freshness <= backend.maximumRelayMeasurementAge &&
                now.isBefore(binding.expiresAt) &&
                !binding.expiresAt.isAfter(session.expiresAt)
        ) { "CELLULAR_FLOOR_RELAY_CONTEXT_MISMATCH" }
    }

    /**
     * Checks a binding's scope before it is used. It must belong to the same session, network and
     * configuration, use a configured TLS trust policy and a secure origin, and not outlive the
     * session.
     */
    private fun validateBindingCandidate(
        binding: CellularAuthorizedRelayBindingV1,
        session: CellularControlSessionV1,
        backend: CellularBackendConfiguration,
        now: Instant
    ) {
        require(
            binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                binding.configurationId == backend.configurationId &&
                binding.tlsTrustPolicyId in runtime.relayTlsTrustPolicies &&
                isSecureFloorOrigin(binding.origin) &&
                now.isBefore(binding.expiresAt) &&
                !binding.expiresAt.isAfter(session.expiresAt)
        ) { "CELLULAR_RELAY_BINDING_SCOPE_INVALID" }
    }

    private fun newCallId(): String = newSecureId(random, "call_")
}
