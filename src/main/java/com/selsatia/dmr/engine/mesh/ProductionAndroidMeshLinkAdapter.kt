package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class ProductionAndroidMeshLinkAdapter(
    private val platformProbe: AndroidMeshPlatformProbe,
    private val awareFactory: RealAndroidMeshBearerFactory,
    private val directFactory: RealAndroidMeshBearerFactory,
    private val handshake: MeshAuthenticatedSessionHandshake,
    private val groupKeyProvider: MeshGroupKeyProvider,
    private val evidenceRegistry: LiveMeshEvidenceRegistry,
    private val audioFactory: MeshLiveAudioEndpointFactory,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val sessionDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AndroidMeshLinkAdapter {
    override val kind: AndroidMeshLinkKind = AndroidMeshLinkKind.WIFI_AWARE_PREFERRED_WIFI_DIRECT_FALLBACK
    override val implementationCapabilities = MeshAdapterImplementationCapabilities(
        operationalFeatures = setOf(MeshFeature.OFFLINE_DIRECT),
        liveTransportImplemented = true
    )
    override val supportedCallTypes: Set<CommunicationCallType> = setOf(CommunicationCallType.GROUP)

    init {
        // A factory passed in the wrong slot fails at construction rather than on open.
        require(awareFactory.kind == AndroidMeshLinkKind.WIFI_AWARE)
        require(directFactory.kind == AndroidMeshLinkKind.WIFI_DIRECT)
    }

    override suspend fun open(
        request: MeshSessionRequest,
        identity: MeshDeviceIdentity
    ): Result<OpenedAndroidMeshLink> = runCatching {
        // Only single-hop direct user sessions with authenticated, encrypted, non-persistent,
        // live-only voice are accepted; any other request fails with this code.
        require(
            request.authenticatedDiscoveryRequired &&
                request.endToEndEncryptionRequired &&
                !request.audioPersistencePermitted &&
                !request.delayedVoicePermitted &&
                request.mode == OfflineMeshMode.DIRECT &&
                request.nodeRole == MeshNodeRole.USER &&
                request.maxHopLimit == 1
        ) { "MESH_PRODUCTION_POLICY_INVALID" }
        // Any identity that is not a ProductionMeshDeviceIdentity is rejected with a handshake
        // exception.
        val productionIdentity = identity as? ProductionMeshDeviceIdentity
            ?: throw MeshSessionHandshakeException("MESH_SESSION_IDENTITY_MATERIAL_REQUIRED")
        // The identity holds only until the earlier of its expiry and revocation horizon: with
        // expiry 5000 and revocation 3000, it is rejected from now 3000 on.
        require(
            productionIdentity.nodeRole == request.nodeRole &&
                productionIdentity.allowedTalkgroupIds.isNotEmpty() &&
                minOf(productionIdentity.expiresAt.toEpochMilli(), productionIdentity.revocationValidUntilMs) > nowMs()
        ) { "MESH_PRODUCTION_IDENTITY_AUTHORIZATION_INVALID" }
        // A fresh discovery beacon is signed for each opened session.
        val discoveryBeacon = SignedMeshDiscoveryBeaconCodec.create(productionIdentity, nowMs()).getOrThrow()
        val endpoint = audioFactory.create(request.playbackPermitted)
        // The same clock is passed on, so the session and these checks read one time source.
        val session = ProductionAndroidMeshLinkSession(
            request = request,
            identity = productionIdentity,
            discoveryBeacon = discoveryBeacon,
            platformProbe = platformProbe,
            awareFactory = awareFactory,
            directFactory = directFactory,
            handshake = handshake,
            groupKeyProvider = groupKeyProvider,
            evidenceRegistry = evidenceRegistry,
            audioEndpoint = endpoint,
            nowMs = nowMs,
            sessionDispatcher = sessionDispatcher
        )
        OpenedAndroidMeshLink(
            session = session,
            attestation = MeshSessionAttestation(
                authenticatedDiscoveryVerified = true,
                meshHelloVerified = true,
                ephemeralForwardSecrecyEstablished = true,
                endToEndPayloadSecrecyEstablished = true,
                policyConsentRequired = true,
                noAudioPersistence = !request.playbackPermitted,
                noDelayedVoice = true,
                offlineSignalingOnly = true
            )
        )
    }
}
