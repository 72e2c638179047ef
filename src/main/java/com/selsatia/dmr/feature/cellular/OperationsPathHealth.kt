/*
 * Health states of an operations path; only READY and DEGRADED count as available.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsPathHealth {
    READY,
    DEGRADED,
    RECONNECTING,
    UNAVAILABLE
}
