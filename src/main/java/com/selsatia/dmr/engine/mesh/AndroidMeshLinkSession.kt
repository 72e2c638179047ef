package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.EmergencyEvent

import kotlinx.coroutines.flow.Flow

public interface AndroidMeshLinkSession {
    /** Link signals delivered to the engine. */
    public val signals: Flow<MeshLinkSignal>

    /** Starts discovery of peers that are then accepted through [acceptAuthenticatedPeer]. */
    public suspend fun startAuthenticatedDiscovery(): Result<Unit>

    public suspend fun acceptAuthenticatedPeer(advertisement: MeshPeerAdvertisement): Result<Unit>

    public suspend fun selectChannel(channel: MeshChannel): Result<MeshRouteAdvertisement?>

    /**
     * Asks for the floor under an operation permit; voice is only started later through
     * startLiveVoice.
     */
    public suspend fun requestFloor(
        request: MeshFloorRequest,
        permit: PttOperationPermit,
    ): Result<MeshFloorDecision>

    /** Transmits live voice for an already granted floor under the given [permit]. */
    public suspend fun startLiveVoice(
        grant: MeshFloorGrantEnvelope,
        permit: PttOperationPermit,
    ): Result<Unit>

    /**
     * Ends local transmit only; giving up the floor is the separate releaseFloor call.
     */
    public suspend fun stopLiveVoice(callId: String): Result<Unit>

    /** Stops local playback for an incoming live voice call. */
    public suspend fun stopLiveReceive(callId: String): Result<Unit>

    /**
     * Releases the floor for callId independently of stopping voice, so both calls are needed to
     * end a transmission.
     */
    public suspend fun releaseFloor(callId: String): Result<Unit>

    public suspend fun sendEmergency(event: EmergencyEvent, routeId: String): Result<Unit>

    public suspend fun close(): Result<Unit>
}
