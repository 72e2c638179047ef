/*
 * Describes one call's network, source, floor lease, route epoch and address; recipientKeyScope
 * and validateVoiceContext read these fields.
 */
package com.selsatia.dmr.engine.cellular

data class CellularMediaCallContextV1(
    val networkId: String,
    val sourceSessionId: String,
    val callId: String,
    val floorLeaseId: String,
    val floorTerm: Long,
    val sourceRadioId: Int,
    val routeEpoch: Long,
    val address: CellularMediaAddressV1,
)
