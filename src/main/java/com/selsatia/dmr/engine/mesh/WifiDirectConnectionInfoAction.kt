/*
 * Outcome the gate returns for each connection-info report it observes.
 */
package com.selsatia.dmr.engine.mesh

internal enum class WifiDirectConnectionInfoAction {
    IGNORE_PRE_FORMATION,
    GROUP_FORMED,
    CONNECTION_LOST,
}
