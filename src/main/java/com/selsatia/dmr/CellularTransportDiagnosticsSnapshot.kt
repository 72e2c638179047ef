/*
 * Immutable value grouping four cellular transport readings (feature gate, communication state,
 * scan status and emergency status) so they travel and compare together as one diagnostics view.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.cellular.CellularEmergencyStatus
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularScanStatus

internal data class CellularTransportDiagnosticsSnapshot(
    val gate: CellularFeatureGateStatus,
    val state: CommunicationState,
    val scan: CellularScanStatus,
    val emergency: CellularEmergencyStatus,
)
