/*
 * Capability flags an emergency transport adapter declares, bundled with its acceptance record for
 * execution checks.
 */
package com.selsatia.dmr.engine.cellular

data class CellularEmergencyAdapterSupport(val acceptance: CellularAdapterAcceptance, val authenticatedAcknowledgements: Boolean, val idempotentEventIds: Boolean, val priorityDelivery: Boolean, val encryptedTransport: Boolean, val payloadLoggingDisabled: Boolean)
