/*
 * Gathers the cellular feature gate, communication state, scan status and emergency status into
 * one diagnostics snapshot, passing the four values in the order received.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.cellular.CellularEmergencyStatus
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularScanStatus

internal class AppViewModelCellularTransportDiagnosticsSnapshot1 : suspend (CellularFeatureGateStatus, CommunicationState, CellularScanStatus, CellularEmergencyStatus) -> CellularTransportDiagnosticsSnapshot {
    /**
     * No value is checked, copied or transformed here, so the snapshot holds exactly what the four
     * sources supplied at the moment of this call.
     */
    override suspend fun invoke(
        gateStatus: CellularFeatureGateStatus,
        communicationState: CommunicationState,
        scanStatus: CellularScanStatus,
        emergencyStatus: CellularEmergencyStatus,
    ): CellularTransportDiagnosticsSnapshot =
        CellularTransportDiagnosticsSnapshot(
            gateStatus,
            communicationState,
            scanStatus,
            emergencyStatus,
        )
}
