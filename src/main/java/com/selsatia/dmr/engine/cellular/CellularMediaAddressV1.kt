/*
 * Call destination, either a talkgroup or a single radio, each given by an integer id.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularMediaAddressV1 {
    data class Group(val talkgroupId: Int) : CellularMediaAddressV1

    data class Private(val radioId: Int) : CellularMediaAddressV1
}
