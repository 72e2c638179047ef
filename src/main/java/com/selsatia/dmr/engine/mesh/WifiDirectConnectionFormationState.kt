/*
 * Formation lifecycle for the gate; only AWAITING ever changes, to FORMED or TIMED_OUT.
 */
package com.selsatia.dmr.engine.mesh

internal enum class WifiDirectConnectionFormationState {
    AWAITING,
    FORMED,
    TIMED_OUT,
}
