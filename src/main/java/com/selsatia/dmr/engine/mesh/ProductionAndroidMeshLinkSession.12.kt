package com.selsatia.dmr.engine.mesh

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ProductionAndroidMeshLinkSession internal constructor(
    private val identity: ProductionMeshDeviceIdentity,
    private val request: MeshSessionRequest,
    private val evidenceRegistry: LiveMeshEvidenceRegistry,
    private val nowMs: () -> Long,
    private val mutableSignals: MutableSharedFlow<MeshLinkSignal>,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {

    private var activeInboundCall: MeshInboundCall? = null

    @Volatile
    private var activeRoute: MeshRouteAdvertisement? = null

    /**
     * Read and written only under controllerLock.
     */
    private var controllerFloor: ControllerFloor? = null

    @Volatile
    private var groupCipher: MemoryOnlyMeshGroupCipher? = null

    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val controllerLock = Any()

    private suspend fun handleEmergency(frame: LiveMeshWireFrame, channel: MeshChannel) {
        // A payload that does not decode is dropped before the try block, so there is nothing to
        // wipe yet.
        val encoded = decodeGroupPayload(frame.payload).getOrNull() ?: return
        val groupPlaintext = groupCipher?.decrypt(
            callId = frame.origin.callId,
            sourceNodeId = frame.origin.sourceNodeId,
            sourceRadioId = frame.origin.sourceRadioId,
            payload = encoded,
            nowMs = nowMs(),
        )?.getOrNull()
        try {
            // A missing cipher, a failed decrypt or a failed decode all return here, inside the
            // try, so the finally block still wipes the encoded buffers.
            val groupEvent = groupPlaintext?.let { MeshEmergencyWireCodec.decode(it).getOrNull() } ?: return
            if (!emergencyMatchesFrame(groupEvent, frame, channel)) return
            val record = evidenceRegistry.recordEmergency(
                event = MeshInboundEmergency(
                    event = groupEvent,
                    callId = frame.origin.callId,
                    channelId = frame.origin.channelId,
                    sourceNodeId = frame.origin.sourceNodeId,
                    sourceRadioId = frame.origin.sourceRadioId,
                    callType = frame.origin.callType,
                    destinationTalkgroupId = frame.origin.destinationTalkgroupId,
                    destinationRadioId = frame.origin.destinationRadioId,
                    routeHopCount = frame.path.size,
                    expiresAt = Instant.ofEpochMilli(frame.origin.expiresAtMs),
                    evidenceId = "pending",
                ),
                evidenceId = "signed-emergency-${frame.origin.messageId}",
            )
            mutableSignals.emit(MeshLinkSignal.EmergencyReceived(record))
        } finally {
            // Wipe plaintext and ciphertext buffers on every exit path.
            groupPlaintext?.fill(0); encoded.nonce.fill(0); encoded.ciphertextAndTag.fill(0)
        }
    }

    private suspend fun handleRemoteFloorRequest(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val requestPayload = MeshFloorRequest(
            channelId = channel.id,
            sourceRadioId = frame.origin.sourceRadioId,
            callType = frame.origin.callType,
            destinationTalkgroupId = frame.origin.destinationTalkgroupId,
            destinationRadioId = frame.origin.destinationRadioId,
            routeId = activeRoute?.routeId ?: "mesh-flood-route",
        )
        when (val decision = controllerDecision(
            callId = frame.origin.callId,
            request = requestPayload,
            holderNodeId = frame.origin.sourceNodeId,
            holderCredentialFingerprint = frame.origin.credentialFingerprint,
        )) {
            is MeshFloorDecision.Granted -> {
                val delivery = sendFloorGrantFrame(decision.grant, channel)
                // If the grant frame was not delivered, undo the grant. The controller floor is
                // cleared only if it still belongs to this call, so a newer holder is kept.
                if (delivery.isFailure) {
                    val grant = decision.grant
                    observedFloorGrants.remove(grant.callId)
                    synchronized(controllerLock) {
                        if (controllerFloor?.callId == grant.callId) {
                            controllerFloor = null
                        }
                    }
                }
            }
            else -> {
                // Any decision other than Denied is sent as BUSY. The reason goes on the wire as
                // its enum ordinal in one byte, so the order of MeshFloorDenyReason entries is
                // part of the frame format.
                val reasonCode = ((decision as? MeshFloorDecision.Denied)?.reason ?: MeshFloorDenyReason.BUSY).ordinal.toByte()
                val payload = byteArrayOf(reasonCode)
                try {
                    sendNewFrame(
                        type = LiveMeshWireType.FLOOR_DENY,
                        callId = frame.origin.callId,
                        channel = channel,
                        payload = payload,
                        timeoutMs = 15_000L,
                    )
                } finally {
                    payload.fill(0)
                }
            }
        }
    }

    private fun handleRemoteFloorGrant(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val current = nowMs()
        val grant = decodeFloorGrant(frame.payload) ?: return
        val actualController = controllerIdentity(channel) ?: return
        val grantedDevice = reachableIdentity(grant.sourceNodeId) ?: return
        // A grant counts only if it comes from the current controller, names a reachable device
        // authorized for this channel, matches the frame's call, and has election term 1.
        if (!frameMatchesChannel(frame, channel) ||
            frame.origin.sourceNodeId != grant.controllerNodeId ||
            frame.origin.credentialFingerprint != grant.controllerCredentialFingerprint ||
            actualController.nodeId != grant.controllerNodeId ||
            actualController.credentialFingerprint != grant.controllerCredentialFingerprint ||
            grantedDevice.radioId != grant.sourceRadioId ||
            !grantedDevice.isAuthorizedFor(channel, current) ||
            !grantMatchesChannel(grant, channel) ||
            grant.callId != frame.origin.callId ||
            grant.electionTerm != 1L
        ) return
        // The lease must still be in the future and at most 30 s ahead.
        val grantExpiresAt = grant.leaseExpiresAt.toEpochMilli()
        // Example: with current = 1000, a lease at 1000 is rejected, one from 1001 to 31000 is
        // accepted, and one at 31001 is rejected.
        if (
            grantExpiresAt < 1L + current ||
            grantExpiresAt > 30_000L + current
        ) return
        val signedGrant = evidenceRegistry.recordFloorGrant(
            grant = grant,
            evidenceId = "signed-floor-grant-${frame.origin.messageId}",
        )
        // A grant that rememberObservedGrant refuses is still recorded as evidence, but it never
        // completes a pending request.
        if (!rememberObservedGrant(signedGrant, current)) return
        val pending = pendingFloor[grant.callId] ?: return
        if (
            pending.expectedControllerNodeId == grant.controllerNodeId &&
            pending.expectedControllerCredentialFingerprint == grant.controllerCredentialFingerprint &&
            grantMatchesRequest(grant, pending.request)
        ) {
            pending.decision.complete(MeshFloorDecision.Granted(signedGrant))
        }
    }

    private fun handleRemoteFloorDeny(frame: LiveMeshWireFrame, channel: MeshChannel) {
        val pending = pendingFloor[frame.origin.callId] ?: return
        val actualController = controllerIdentity(channel) ?: return
        // A deny is accepted only from the controller the pending request expected, and only while
        // that node is still the channel's controller.
        if (
            frame.origin.sourceNodeId != pending.expectedControllerNodeId ||
            frame.origin.credentialFingerprint != pending.expectedControllerCredentialFingerprint
        ) return
        if (actualController.nodeId != frame.origin.sourceNodeId ||
            actualController.credentialFingerprint != frame.origin.credentialFingerprint
        ) return
        // A payload that is not exactly one byte, or whose value is not a valid index (negative
        // bytes included), is read as BUSY.
        val reason = frame.payload.singleOrNull()
            ?.let { MeshFloorDenyReason.entries.getOrNull(it.toInt()) }
            ?: MeshFloorDenyReason.BUSY
        pending.decision.complete(MeshFloorDecision.Denied(reason))
    }

    private suspend fun handleRemoteFloorRelease(frame: LiveMeshWireFrame) {
        // The check and the clear happen under one lock, so only one matching release can clear
        // the floor. The call, holder node, radio and channel must all match.
        val released = synchronized(controllerLock) {
            val current = controllerFloor
            val shouldRelease = current != null &&
                current.callId == frame.origin.callId &&
                current.holderNodeId == frame.origin.sourceNodeId &&
                current.holderRadioId == frame.origin.sourceRadioId &&
                current.channelId == frame.origin.channelId
            if (shouldRelease) controllerFloor = null
            shouldRelease
        }
        // A release that does not match the current floor leaves the observed grants and the
        // inbound call untouched.
        if (!released) return
        observedFloorGrants.remove(frame.origin.callId)
        val call = activeInboundCall
        if (call != null && call.callId == frame.origin.callId) {
            finishInboundCall(call, evidenceId = "signed-floor-release-${frame.origin.messageId}")
        }
    }
}
