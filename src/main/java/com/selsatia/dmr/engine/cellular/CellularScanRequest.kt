/*
 * Describes a scan request: either id may be null, but the epoch may not.
 */
package com.selsatia.dmr.engine.cellular

data class CellularScanRequest(
    val requestedScanListId: String?,
    val selectedChannelId: String?,
    val sessionEpoch: Long
)
