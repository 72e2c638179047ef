/*
 * An immutable snapshot of CJ-1 peripheral state: the nearby queue size, the Bluetooth connection,
 * button and PTT status, and the current handoff reason. It defaults to idle and disconnected.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1HandoffReason

data class Cj1PeripheralRuntimeStatus(
    val nearbyQueuedCount: Int = 0,
    val bluetoothConnected: Boolean = false,
    val bluetoothEndpointId: String? = null,
    val bluetoothButtonObserved: Boolean = false,
    val bluetoothPttPressed: Boolean = false,
    val bluetoothDiagnosticCode: String? = null,
    val handoffReason: Cj1HandoffReason = Cj1HandoffReason.NONE,
)
