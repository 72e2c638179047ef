/*
 * Lists the three selection modes that HybridRuntimeStatus reports in its mode field.
 */
package com.selsatia.dmr.engine.hybrid

enum class HybridSelectionMode {
    RF_LOCKED,
    MANUAL,
    AUTOMATIC,
}
