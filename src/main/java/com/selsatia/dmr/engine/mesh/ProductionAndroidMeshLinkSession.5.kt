package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    private val groupKeyProvider: MeshGroupKeyProvider,
    private val observedFloorGrants: ConcurrentHashMap<String, MeshFloorGrantEnvelope>,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val closed = AtomicBoolean(false)
    private val mutex = Mutex()
    private val emergencySendMutex = Mutex()
    private val controllerLock = Any()
    private val nowMs = { System.currentTimeMillis() }
    @Volatile private var selectedChannel: MeshChannel? = null
    @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    @Volatile private var routeEpoch = 0L
    private var activeTransmission: ActiveMeshTransmission? = null
    private var activeInboundCall: MeshInboundCall? = null
    private var controllerFloor: ControllerFloor? = null

    override suspend fun selectChannel(channel: MeshChannel): Result<MeshRouteAdvertisement?> {
        emergencySendMutex.withLock {
        return runCatching {
            check(!closed.get()) { "MESH_BEARER_CLOSED" }
            checkIdentityCurrent()
            check(channel.callType == CommunicationCallType.GROUP) {
                "MESH_DIRECT_ONLY_GROUP_CALLS_AVAILABLE"
            }
            val localTalkgroupId = checkNotNull(channel.destinationTalkgroupId)
            check(localTalkgroupId in identity.allowedTalkgroupIds) {
                "MESH_LOCAL_TALKGROUP_NOT_AUTHORIZED"
            }
            val material = groupKeyProvider.open(channel, identity).getOrThrow()
            val replacement = try {
                val scope = material.scope
                // Key scope must match this channel exactly and must not be expired.
                check(
                    scope.networkId == identity.networkId &&
                        scope.channelId == channel.id &&
                        scope.callType == channel.callType &&
                        scope.destinationTalkgroupId == localTalkgroupId &&
                        scope.destinationRadioId == channel.destinationRadioId &&
                        scope.expiresAtMs > nowMs(),
                ) { "MESH_GROUP_KEY_SCOPE_MISMATCH" }
                MemoryOnlyMeshGroupCipher(material)
            } finally {
                // Key material is closed on every path, including when the scope check or cipher
                // construction throws.
                material.close()
            }
            // The replacement is closed here unless it was installed as the session cipher.
            var replacementOwned = true
            try {
                mutex.withLock {
                    // Checked again under the lock because closing or identity expiry can happen
                    // while the key provider call is suspended.
                    check(!closed.get() && localIdentityIsCurrent(nowMs())) { "MESH_CHANNEL_SELECTION_STALE" }
                    // The channel cannot change while a transmission or inbound call is live; the
                    // caller gets a failed Result.
                    check(activeTransmission == null && activeInboundCall == null) {
                        "MESH_CHANNEL_CHANGE_DURING_LIVE_CALL"
                    }
                    val previousCipher = groupCipher
                    previousCipher?.close()
                    groupCipher = replacement
                    selectedChannel = channel
                    routeEpoch = incrementEpoch(routeEpoch)
                    synchronized(controllerLock) {
                        controllerFloor = null
                    }
                    // Floor grants observed on the previous channel are dropped with it.
                    observedFloorGrants.clear()
                    // From here the session owns the replacement, so the finally block must not
                    // close it.
                    replacementOwned = false
                }
                scheduleGroupKeyExpiry(replacement)
                startRouteRefresh()
                // With no accepted links, nothing is announced and null is returned.
                if (acceptedLinks().isEmpty()) {
                    null
                } else {
                    var advertisement: MeshRouteAdvertisement? = null
                    // Announce and advertise failures are swallowed; selection still succeeds and
                    // the advertisement may stay null.
                    runMeshPostCommitBestEffort(
                        { announceIdentity() },
                        { advertisement = advertiseRoute() },
                        { _ -> },
                    )
                    advertisement
                }
            } finally {
                if (replacementOwned) replacement.close()
            }
        }
        }
    }

}
