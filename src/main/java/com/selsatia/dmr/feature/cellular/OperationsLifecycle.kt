/*
 * Eleven lifecycle steps, more than OperationsIncidentStatus, adding idle, hold, send and failure
 * steps.
 */
package com.selsatia.dmr.feature.cellular

public enum class OperationsLifecycle {
    RAISED,
    ACTIVE,
    IDLE,
    CONFIRMING_DESTINATION,
    HOLDING,
    SENDING,
    SENT,
    ACKNOWLEDGED,
    RESOLVED,
    CANCELLED,
    FAILED,
}
