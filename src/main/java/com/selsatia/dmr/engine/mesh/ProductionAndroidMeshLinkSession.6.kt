package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionAndroidMeshLinkSession private constructor(
        private val identity: ProductionMeshDeviceIdentity,
        internal val nowMs: () -> Long
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val mutex = Mutex()
    private val controllerLock = Any()
    private val pendingFloorLock = Any()
    private var controllerFloor: ControllerFloor? = null
    @Volatile private var activeRoute: MeshRouteAdvertisement? = null
    @Volatile private var selectedChannel: MeshChannel? = null
    @Volatile private var routeEpoch: Long = 0L
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()

    // Checks the permit and the route, then either decides locally when this node is the
    // controller or sends the request over the mesh and waits for the controller's decision.
    // Failures turn into a POLICY denial once the permit has been revoked.
    override suspend fun requestFloor(
            request: MeshFloorRequest,
            permit: PttOperationPermit
    ): Result<MeshFloorDecision> =
            runCatching {
                check(permit.active.value) { "MESH_FLOOR_REQUEST_REVOKED" }
                checkIdentityCurrent()
                val now = nowMs()
                val context =
                        mutex.withLock {
                            // Channel, route and epoch are read under one mutex so the later
                            // staleness checks compare against a consistent snapshot.
                            val channel = selectedChannel
                            val route = activeRoute
                            // The route is refused when its expiry is at or before now, so a route
                            // expiring exactly at now counts as expired.
                            if (channel == null ||
                                    route == null ||
                                    route.routeId != request.routeId ||
                                    route.channelId != channel.id ||
                                    route.routeEpoch != routeEpoch ||
                                    route.expiresAt.toEpochMilli() <= now
                            ) {
                                null
                            } else {
                                FloorRequestSendContext(
                                        channel,
                                        route,
                                        routeEpoch,
                                        permit
                                )
                            }
                        }
                        ?: run {
                            return@runCatching MeshFloorDecision.Denied(
                                    MeshFloorDenyReason.NO_ROUTE
                            )
                        }
                val channel = context.channel
                check(
                        request.channelId == channel.id &&
                                request.sourceRadioId == identity.radioId &&
                                request.callType == channel.callType &&
                                request.destinationTalkgroupId ==
                                        channel.destinationTalkgroupId &&
                                request.destinationRadioId == channel.destinationRadioId
                ) { "MESH_FLOOR_REQUEST_CHANNEL_BINDING_INVALID" }
                // Time may pass between the snapshot and here, so the route is checked again. The
                // same holds before the local decision and inside each send.
                check(floorRequestContextIsCurrent(context, nowMs())) {
                    "MESH_FLOOR_REQUEST_ROUTE_STALE"
                }
                if (acceptedLinks().isEmpty()) {
                    return@runCatching MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE)
                }
                val controller =
                        controllerIdentity(channel)
                                ?: return@runCatching MeshFloorDecision.Denied(
                                        MeshFloorDenyReason.NO_ROUTE
                                )
                val callId = newOpaqueId("call")

                if (controller.nodeId == identity.nodeId) {
                    check(floorRequestContextIsCurrent(context, nowMs())) {
                        "MESH_FLOOR_REQUEST_ROUTE_STALE"
                    }
                    val decision =
                            controllerDecision(
                                    callId,
                                    request,
                                    identity.nodeId,
                                    identity.credentialFingerprint
                            )
                    if (decision is MeshFloorDecision.Granted) {
                        val grant = decision.grant
                        // The grant frame goes out only while the snapshot is still current. If
                        // the send fails, the grant is rolled back here and the error is rethrown.
                        sendFloorGrantFrame(
                                grant,
                                channel,
                                context.route.expiresAt.toEpochMilli()
                            ) { floorRequestContextIsCurrent(context, nowMs()) }
                                .onFailure {
                                    observedFloorGrants.remove(grant.callId)
                                    synchronized(controllerLock) {
                                        // Clear the controller floor only if it still holds this
                                        // call, so a newer grant is not wiped by a failed send.
                                        if (controllerFloor?.callId == grant.callId) {
                                            controllerFloor = null
                                        }
                                    }
                                }
                                .getOrThrow()
                    }
                    return@runCatching decision
                }

                // This is completed elsewhere when the controller's decision arrives for this call
                // id.
                val result = CompletableDeferred<MeshFloorDecision>()
                val pending =
                        PendingFloorRequest(
                                request,
                                controller.nodeId,
                                controller.credentialFingerprint,
                                result
                        )
                // The size check and the insert share one lock so that concurrent callers cannot
                // push the map past 64 entries. ConcurrentHashMap alone makes each call atomic,
                // but not the pair.
                synchronized(pendingFloorLock) {
                    check(pendingFloor.size < 64) {
                        "MESH_PENDING_FLOOR_CAPACITY_EXHAUSTED"
                    }
                    check(pendingFloor.putIfAbsent(callId, pending) == null) {
                        "MESH_PENDING_FLOOR_CALL_COLLISION"
                    }
                }
                try {
                    sendNewFrame(
                                    LiveMeshWireType.FLOOR_REQUEST,
                                    callId,
                                    channel,
                                    EMPTY_ADAPTER_BYTES,
                                    proofTtlMs = 15_000L,
                                    routeExpiryEpochMillis = context.route.expiresAt.toEpochMilli()
                            ) { floorRequestContextIsCurrent(context, nowMs()) }
                            .getOrThrow()
                    val decision =
                            withTimeout(2_500L) {
                                result.await()
                            }
                                    .let { value ->
                                        if (floorRequestContextIsCurrent(context, nowMs())) value
                                        else if (!permit.active.value) {
                                            MeshFloorDecision.Denied(
                                                    MeshFloorDenyReason.POLICY
                                            )
                                        } else {
                                            MeshFloorDecision.Denied(
                                                    MeshFloorDenyReason.NO_ROUTE
                                            )
                                        }
                                    }
                    return@runCatching decision
                } finally {
                    // Runs on success, send failure, timeout and cancellation, so the call id
                    // never keeps a capacity slot after this request ends.
                    pendingFloor.remove(callId)
                }
            }
                    .recoverCatching { error ->
                        if (permit.active.value) throw error
                        MeshFloorDecision.Denied(MeshFloorDenyReason.POLICY)
                    }

}
