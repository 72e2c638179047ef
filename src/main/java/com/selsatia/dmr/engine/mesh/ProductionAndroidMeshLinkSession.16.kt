package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.EmergencyEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    private val nowMs: () -> Long,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    /**
     * SupervisorJob keeps one failing child, such as an expiry job, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closed = AtomicBoolean(false)
    private val mutableSignals = MutableSharedFlow<MeshLinkSignal>()
    private var activeTransmission: ActiveMeshTransmission? = null
    private var groupKeyExpiryJob: Job? = null
    private var localAuthorizationExpiryJob: Job? = null
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val floorGrantLock = Any()


    /**
     * A local grant counts only while the permit is active, the identity is current, the lease is
     * 1 to 30_000 ms ahead (now 1_000 gives an end in 1_001..31_000) and the term is 1.
     */
    private fun localGrantIsAuthorized(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        permit: PttOperationPermit,
        current: Long,
    ): Boolean = permit.active.value &&
        localIdentityIsCurrent(current) &&
        grant.sourceNodeId == identity.nodeId &&
        grant.sourceRadioId == identity.radioId &&
        grant.leaseExpiresAt.toEpochMilli() > current &&
        grant.leaseExpiresAt.toEpochMilli() <= current + 30_000L &&
        grant.electionTerm == 1L &&
        grantMatchesChannel(grant, channel) &&
        observedFloorGrants[grant.callId] == grant &&
        grantControllerIsCurrent(grant, channel, current)

    /**
     * The identity comparison makes a superseded transmission fail even if its grant is still
     * valid.
     */
    private fun transmissionIsAuthorized(
        transmission: ActiveMeshTransmission,
        channel: MeshChannel,
        current: Long,
    ): Boolean =
        activeTransmission === transmission &&
            localGrantIsAuthorized(transmission.grant, channel, transmission.permit, current)

    private fun grantControllerIsCurrent(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        current: Long,
    ): Boolean {
        val controller = controllerIdentity(channel) ?: return false
        return controller.isCurrent(current) &&
            controller.nodeId == grant.controllerNodeId &&
            controller.credentialFingerprint == grant.controllerCredentialFingerprint
    }

    private suspend fun sendFloorGrantFrame(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
        authorizationValidUntilMs: Long = Long.MAX_VALUE,
        authorizationCheck: (() -> Boolean)? = null,
    ): Result<Unit> = runCatching {
        // Only this node, with its own credential as current controller, may emit a grant.
        check(
            grant.controllerNodeId == identity.nodeId &&
                grant.controllerCredentialFingerprint == identity.credentialFingerprint &&
                grantControllerIsCurrent(grant, channel, nowMs()),
        ) { "MESH_FLOOR_CONTROLLER_PROVENANCE_INVALID" }
        val payload = encodeFloorGrant(grant)
        try {
            sendNewFrame(
                type = LiveMeshWireType.FLOOR_GRANT,
                callId = grant.callId,
                channel = channel,
                payload = payload,
                timeoutMs = 15_000L,
                authorizationValidUntilMs = authorizationValidUntilMs,
                authorizationCheck = authorizationCheck,
            ).getOrThrow()
        } finally {
            // The encoded grant is zeroed whether the send succeeds or throws.
            payload.fill(0)
        }
    }

    private fun rememberObservedGrant(grant: MeshFloorGrantEnvelope, current: Long): Boolean =
        synchronized(floorGrantLock) {
            // Pruning first lets expired leases free slots before the cap is checked.
            pruneObservedFloorGrants(current)
            // The cap is 256 calls, but an already known callId can always be overwritten when
            // full.
            if (observedFloorGrants.containsKey(grant.callId) || observedFloorGrants.size < 256) {
                observedFloorGrants[grant.callId] = grant
                true
            } else {
                false
            }
        }

    private fun pruneObservedFloorGrants(current: Long) {
        // A lease ending exactly at current counts as expired.
        observedFloorGrants.entries.removeAll { (_, grant) ->
            grant.leaseExpiresAt.toEpochMilli() <= current
        }
    }

    private fun grantMatchesChannel(
        grant: MeshFloorGrantEnvelope,
        channel: MeshChannel,
    ): Boolean = grant.channelId == channel.id &&
        grant.callType == channel.callType &&
        grant.destinationTalkgroupId == channel.destinationTalkgroupId &&
        grant.destinationRadioId == channel.destinationRadioId

    private fun grantMatchesRequest(
        grant: MeshFloorGrantEnvelope,
        request: MeshFloorRequest,
    ): Boolean = grant.channelId == request.channelId &&
        grant.sourceRadioId == request.sourceRadioId &&
        grant.callType == request.callType &&
        grant.destinationTalkgroupId == request.destinationTalkgroupId &&
        grant.destinationRadioId == request.destinationRadioId

    private fun sameGrantWireFields(
        first: MeshFloorGrantEnvelope,
        second: MeshFloorGrantEnvelope,
    ): Boolean = first.callId == second.callId &&
        first.channelId == second.channelId &&
        first.sourceNodeId == second.sourceNodeId &&
        first.sourceRadioId == second.sourceRadioId &&
        first.callType == second.callType &&
        first.destinationTalkgroupId == second.destinationTalkgroupId &&
        first.destinationRadioId == second.destinationRadioId &&
        first.controllerNodeId == second.controllerNodeId &&
        first.controllerCredentialFingerprint == second.controllerCredentialFingerprint &&
        first.electionTerm == second.electionTerm &&
        first.leaseExpiresAt == second.leaseExpiresAt

    private fun frameMatchesChannel(
        frame: LiveMeshWireFrame,
        channel: MeshChannel,
    ): Boolean = frame.origin.channelId == channel.id &&
        frame.origin.callType == channel.callType &&
        frame.origin.destinationTalkgroupId == channel.destinationTalkgroupId &&
        frame.origin.destinationRadioId == channel.destinationRadioId

    private fun emergencyMatchesFrame(
        event: EmergencyEvent,
        frame: LiveMeshWireFrame,
        channel: MeshChannel,
    ): Boolean = emergencyMatchesChannel(event, channel, frame.origin.timestampMs)

    private fun emergencyMatchesChannel(
        event: EmergencyEvent,
        channel: MeshChannel,
        referenceTimestampMs: Long,
    ): Boolean {
        // Admit only group emergencies inside a bounded age window and a small future skew.
        val timestampMs = runCatching { event.timestamp.toEpochMilli() }.getOrNull() ?: return false
        return channel.callType == CommunicationCallType.GROUP &&
            event.talkgroupId == channel.destinationTalkgroupId &&
            timestampMs <= maximumFutureTimestamp(
                referenceTimestampMs,
                30_000L,
            ) &&
            referenceTimestampMs - timestampMs <= 300_000L
    }

    private fun scheduleLocalAuthorizationExpiry() {
        // Cancelling the previous job leaves only one expiry timer pending.
        localAuthorizationExpiryJob?.cancel()
        localAuthorizationExpiryJob = scope.launch {
            // A validity end already passed gives a zero delay, so expiry runs at once.
            delay((localIdentityEffectiveValidUntilMs() - nowMs()).coerceAtLeast(0))
            expireLocalAuthorization()
        }
    }

    private suspend fun expireLocalAuthorization() {
        // This job is read before switching context, because inside NonCancellable the Job element
        // would be NonCancellable.
        val authorizationExpiryJob = coroutineContext[Job]
        // The fault signal and close must finish even if this job is cancelled while closing.
        withContext(NonCancellable) {
            // The check repeats after the delay because the identity may have been renewed or the
            // session closed meanwhile.
            if (closed.get() || localIdentityEffectiveValidUntilMs() > nowMs()) return@withContext
            mutableSignals.emit(MeshLinkSignal.LinkFault("MESH_IDENTITY_EXPIRED"))
            closeWithCaller(authorizationExpiryJob)
        }
    }

    private fun scheduleGroupKeyExpiry(cipher: MemoryOnlyMeshGroupCipher) {
        // Only one group key expiry job runs at a time.
        groupKeyExpiryJob?.cancel()
        groupKeyExpiryJob = scope.launch { cipher.expireWhenDue(this@ProductionAndroidMeshLinkSession) }
    }

}
