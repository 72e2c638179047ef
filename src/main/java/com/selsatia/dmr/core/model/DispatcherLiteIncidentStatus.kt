/*
 * Lists four incident states; their declaration order fixes each ordinal and compareTo result.
 */
package com.selsatia.dmr.core.model

enum class DispatcherLiteIncidentStatus {
    OPEN,
    ACKNOWLEDGED,
    RESOLVED,
    CANCELLED,
}
