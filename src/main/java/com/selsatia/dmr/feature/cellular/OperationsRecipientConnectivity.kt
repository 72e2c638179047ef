/*
 * Connectivity states reported for a recipient; UNKNOWN is a separate value from DISCONNECTED.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsRecipientConnectivity {
    CONNECTED,
    PARTIAL,
    DISCONNECTED,
    UNKNOWN
}
