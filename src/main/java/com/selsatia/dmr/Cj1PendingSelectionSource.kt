/*
 * The origins a pending CJ-1 selection can come from.
 */
package com.selsatia.dmr

internal enum class Cj1PendingSelectionSource {
    STARTUP,
    SERVICE_RESTART,
    DIRECT,
    KNOB,
}
