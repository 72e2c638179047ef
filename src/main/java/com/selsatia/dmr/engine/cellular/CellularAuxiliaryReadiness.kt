/*
 * Turns the optional scan and emergency adapter surfaces into a failure code, or null when every
 * check passes, and wraps that result in a disconnected-state status. Checks run in a fixed order:
 * a missing adapter gives MISSING, then the acceptance check against the backend gives UNVERIFIED,
 * then the capability flags give INCOMPLETE, so only the first failing stage is reported. The
 * status builders call the code functions directly, so both paths share that order.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

internal object CellularAuxiliaryReadiness {
    fun scanFailureCode(
        adapters: CellularProductionAdapters?,
        backend: CellularBackendConfiguration?,
        execution: CellularExecutionContextV1,
        now: Instant
    ): String? {
        val surface = adapters?.scanControl ?: return "CELLULAR_SCAN_ADAPTER_MISSING"
        return when {
            // A null backend also fails acceptance, so a missing configuration reads as
            // UNVERIFIED, not MISSING.
            !accepted(surface.support.acceptance, backend, execution, now) -> "CELLULAR_SCAN_ADAPTER_UNVERIFIED"
            // All four flags must be true; any one false flag yields INCOMPLETE without naming
            // which flag failed.
            !(surface.support.authenticatedScanLists &&
                surface.support.exactRequestedListResolution &&
                surface.support.authenticatedRouteEvents &&
                surface.support.boundedMembership) -> "CELLULAR_SCAN_ADAPTER_INCOMPLETE"

            else -> null
        }
    }

    fun emergencyFailureCode(
        adapters: CellularProductionAdapters?,
        backend: CellularBackendConfiguration?,
        execution: CellularExecutionContextV1,
        now: Instant
    ): String? {
        val surface = adapters?.emergencyTransport ?: return "CELLULAR_EMERGENCY_ADAPTER_MISSING"
        return when {
            !accepted(surface.support.acceptance, backend, execution, now) -> "CELLULAR_EMERGENCY_ADAPTER_UNVERIFIED"
            // Priority delivery is checked before the other flags, so an adapter lacking it gets
            // this code even when those flags also fail.
            !surface.support.priorityDelivery -> "CELLULAR_EMERGENCY_RECIPIENT_DELIVERY_UNAVAILABLE"
            !(surface.support.authenticatedAcknowledgements &&
                surface.support.idempotentEventIds &&
                surface.support.encryptedTransport &&
                surface.support.payloadLoggingDisabled) -> "CELLULAR_EMERGENCY_ADAPTER_INCOMPLETE"

            else -> null
        }
    }

    fun disconnectedScanStatus(
        adapters: CellularProductionAdapters?,
        backend: CellularBackendConfiguration?,
        execution: CellularExecutionContextV1,
        now: Instant
    ): CellularScanStatus {
        val failureCode = scanFailureCode(adapters, backend, execution, now)
        // Passing every check still yields DISCONNECTED; only a failure yields UNAVAILABLE,
        // carrying the failing code.
        return if (failureCode == null) {
            CellularScanStatus(CellularScanPhase.DISCONNECTED, "CELLULAR_SCAN_DISCONNECTED")
        } else {
            CellularScanStatus(CellularScanPhase.UNAVAILABLE, failureCode)
        }
    }

    fun disconnectedEmergencyStatus(
        adapters: CellularProductionAdapters?,
        backend: CellularBackendConfiguration?,
        execution: CellularExecutionContextV1,
        now: Instant
    ): CellularEmergencyStatus {
        val failureCode = emergencyFailureCode(adapters, backend, execution, now)
        return if (failureCode == null) {
            CellularEmergencyStatus(CellularEmergencyPhase.DISCONNECTED, "CELLULAR_EMERGENCY_DISCONNECTED")
        } else {
            CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, failureCode)
        }
    }

    private fun accepted(
        acceptance: CellularAdapterAcceptance,
        backend: CellularBackendConfiguration?,
        execution: CellularExecutionContextV1,
        now: Instant
    ): Boolean = backend?.let { acceptance.isAcceptedForExecutionV1(execution, it, now) } == true
}
