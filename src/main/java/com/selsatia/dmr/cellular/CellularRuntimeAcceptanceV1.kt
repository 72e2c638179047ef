/*
 * Groups one CellularAdapterAcceptance for each cellular runtime capability, from provisioning
 * through emergency transport, into a single immutable value.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance

data class CellularRuntimeAcceptanceV1(
    val provisioning: CellularAdapterAcceptance,
    val relayDiscovery: CellularAdapterAcceptance,
    val floorControl: CellularAdapterAcceptance,
    val liveAudio: CellularAdapterAcceptance,
    val opusCodec: CellularAdapterAcceptance,
    val scanControl: CellularAdapterAcceptance,
    val emergencyTransport: CellularAdapterAcceptance,
    val talkgroupControl: CellularAdapterAcceptance =
        CellularAdapterAcceptance("", "", false)
)
