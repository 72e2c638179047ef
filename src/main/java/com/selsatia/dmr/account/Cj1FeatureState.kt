package com.selsatia.dmr.account

import java.time.Instant

/** Runtime state reported by a client. */
data class Cj1FeatureState(
    val deviceId: String,
    val organizationId: String,
    val propertyId: String,
    val requestedTransport: Cj1RequestedTransport,
    val observedTransport: Cj1ObservedTransport,
    val handoffReason: Cj1HandoffReason,
    /** While keyed, [handoffReason] must not be an automatic transport change. */
    val isKeyed: Boolean,
    val nearbyQueuedCount: Int,
    val physicalProfile: Cj1PhysicalProfile,
    val bluetoothAudioRoute: Cj1BluetoothAudioRoute,
    val bluetoothPttEnabled: Boolean,
    /** Whether the Bluetooth endpoint is connected. PTT must fail closed otherwise. */
    val bluetoothConnected: Boolean,
    val thermalState: Cj1ThermalState,
    val reconnectCount: Int,
    val configVersion: String?,
    val reportedAt: Instant,
) {
    init {
        // Bounds are inclusive: 0 and 500 pass, while 501 or any negative count throws.
        require(nearbyQueuedCount in 0..500)
        require(reconnectCount in 0..10_000)
        // A report with Bluetooth PTT enabled while disconnected throws IllegalArgumentException,
        // so such a state is never constructed.
        require(!bluetoothPttEnabled || bluetoothConnected) {
            "Bluetooth PTT must fail closed when its endpoint disconnects."
        }
        require(!isKeyed || handoffReason !in AUTOMATIC_HANDOFF_REASONS) {
            "A keyed call cannot report an automatic transport change."
        }
    }
}
