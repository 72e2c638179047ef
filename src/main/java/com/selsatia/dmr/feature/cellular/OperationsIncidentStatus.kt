/*
 * Five incident statuses; ordinals follow declaration order, with RAISED first.
 */
package com.selsatia.dmr.feature.cellular

public enum class OperationsIncidentStatus {
    RAISED,
    ACKNOWLEDGED,
    ACTIVE,
    RESOLVED,
    CANCELLED,
}
