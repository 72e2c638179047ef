package com.selsatia.dmr.engine.cellular

/**
 * Production adapters for the cellular engine. The scan control and emergency
 * transport ports are optional and stay absent unless supplied.
 */
data class CellularProductionAdapters(
    val provisioning: SignedDeviceProvisioningAdapter,
    val relayDiscovery: CellularRelayDiscoveryAdapter,
    val floorControl: CellularFloorControlAdapter,
    val liveAudio: CellularLiveAudioTransportAdapter,
    val scanControl: CellularScanControlAdapter? = null,
    val emergencyTransport: CellularEmergencyTransportAdapter? = null
)
