package com.selsatia.dmr.engine.mesh

import java.time.Instant
import kotlin.jvm.Volatile

@Suppress("LongParameterList", "ReturnCount")
internal class ProductionAndroidMeshLinkSession(
    private val nowMs: () -> Long,
    private val identity: ProductionMeshDeviceIdentity,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    /**
     * This lock makes the busy check and the floor assignment atomic across callers.
     */
    private val controllerLock = Any()
    private val evidenceRegistry = LiveMeshEvidenceRegistry(nowMs = nowMs)
    private var controllerFloor: ControllerFloor? = null

    @Volatile
    private var selectedChannel: MeshChannel? = null

    // Controller-side floor decision: checks the holder and the selected channel, records a
    // floor grant and stores the controller floor.
    private fun controllerDecision(
        callId: String,
        request: MeshFloorRequest,
        holderNodeId: String,
        holderCredentialFingerprint: String,
    ): MeshFloorDecision =
        synchronized(controllerLock) {
            val currentNow = nowMs()
            // The volatile channel is read once, so every check below sees the same channel.
            val channel = selectedChannel ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
            val holderIdentity = reachableIdentityByFingerprint(holderCredentialFingerprint)
                ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NOT_MEMBER)
            val controller = controllerIdentity(channel) ?: return MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
            // Only this node may grant, and only when it is the channel's controller. The holder's
            // node, radio ID and authorization must all match at one instant.
            if (controller.nodeId != identity.nodeId ||
                holderIdentity.nodeId != holderNodeId ||
                holderIdentity.radioId != request.sourceRadioId ||
                !holderIdentity.isAuthorizedFor(channel, currentNow)
            ) {
                return MeshFloorDecision.Denied(MeshFloorDenyReason.NOT_MEMBER)
            }
            val activeFloor = controllerFloor
            // A floor that has expired (expiresAtMs equal to or before now) or that belongs to the
            // same callId does not block, so the same call can renew its floor.
            if (activeFloor != null &&
                activeFloor.expiresAtMs > currentNow &&
                activeFloor.callId != callId
            ) {
                return MeshFloorDecision.Denied(MeshFloorDenyReason.BUSY)
            }
            // This throws ArithmeticException on overflow instead of wrapping. For example, now
            // 1_000 gives an expiry of 31_000.
            val expiresAtMs = Math.addExact(currentNow, DEFAULT_FLOOR_TTL_MS)
            val grant =
                evidenceRegistry.recordFloorGrant(
                    MeshFloorGrantEnvelope(
                        callId = callId,
                        channelId = request.channelId,
                        holderNodeId = holderNodeId,
                        holderRadioId = request.sourceRadioId,
                        callType = request.callType,
                        destinationTalkgroupId = request.destinationTalkgroupId,
                        destinationRadioId = request.destinationRadioId,
                        originatingNodeId = identity.nodeId,
                        originatingCredentialFingerprint = identity.credentialFingerprint,
                        sequence = 1L,
                        expiresAt = Instant.ofEpochMilli(expiresAtMs),
                        signature = "pending",
                    ),
                    signatureInput = "signed-floor-controller-${identity.nodeId}-$callId",
                )
            controllerFloor =
                ControllerFloor(
                    callId = grant.callId,
                    holderNodeId = holderNodeId,
                    holderRadioId = request.sourceRadioId,
                    channelId = grant.channelId,
                    expiresAtMs = expiresAtMs,
                )
            // A rejected grant clears the floor just stored, so no floor stays held for a call
            // that was denied as BUSY.
            if (!rememberObservedGrant(grant, currentNow)) {
                controllerFloor = null
                return MeshFloorDecision.Denied(MeshFloorDenyReason.BUSY)
            }
            MeshFloorDecision.Granted(grant)
        }

    private data class ControllerFloor(
        val callId: String,
        val holderNodeId: String,
        val holderRadioId: Int,
        val channelId: String,
        val expiresAtMs: Long,
    )

    companion object {
        const val DEFAULT_FLOOR_TTL_MS: Long = 30_000
    }
}
