/*
 * Captures one device's feature and transport state; the init block throws
 * IllegalArgumentException on out-of-range counts or contradictory flags.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class Cj1FeatureStateReport(
    val organizationId: String,
    val propertyId: String,
    val deviceId: String,
    val requestedTransport: Cj1RequestedTransport,
    val observedTransport: Cj1ObservedTransport,
    val handoffReason: Cj1HandoffReason,
    val isKeyed: Boolean,
    val nearbyQueuedCount: Int,
    val physicalProfile: Cj1PhysicalProfile,
    val bluetoothAudioRoute: Cj1BluetoothAudioRoute,
    val bluetoothPttEnabled: Boolean,
    val bluetoothConnected: Boolean,
    val thermalState: Cj1ThermalState,
    val reconnectCount: Int,
    val configVersion: String?,
    val reportedAt: Instant,
) {
    init {
        require(nearbyQueuedCount in 0..500)
        require(reconnectCount in 0..10_000)
        // PTT enabled implies connected: enabled while disconnected throws, and disabled passes
        // either way.
        require(!bluetoothPttEnabled || bluetoothConnected)
        // A keyed report cannot carry a handoff reason listed in AUTOMATIC_HANDOFF_REASONS.
        require(!isKeyed || handoffReason !in AUTOMATIC_HANDOFF_REASONS)
    }
}
