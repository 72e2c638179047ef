/*
 * Holds a bounded, non-personal snapshot of one device's state and module health, and rejects
 * out-of-range values when it is built.
 */
package com.selsatia.dmr.account

import java.time.Instant

/** Device diagnostics limited to non-personal fields. */
data class Cj1PrivacySafeDiagnostics(
    val organizationId: String,
    val propertyId: String,
    val deviceId: String,
    val thermalState: Cj1ThermalState,
    val reconnectCount: Int,
    val transportHistory: List<Cj1ObservedTransport>,
    val rfModuleState: Cj1DiagnosticModuleState,
    val cellularModuleState: Cj1DiagnosticModuleState,
    val bluetoothModuleState: Cj1DiagnosticModuleState,
    val clientGeneratedAt: Instant,
) {
    init {
        // require throws IllegalArgumentException, so a count of -1 or 10001, or 33 history
        // entries, makes construction fail.
        require(reconnectCount in 0..10_000)
        require(transportHistory.size <= 32)
    }
}
