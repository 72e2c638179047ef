/*
 * Lists the two results of relay recovery: reconnected, or deferred as busy.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularRelayRecoveryOutcomeV1 {
    RECONNECTED,
    DEFERRED_BUSY,
}
