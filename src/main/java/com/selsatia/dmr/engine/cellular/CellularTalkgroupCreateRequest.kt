/*
 * Holds a talkgroup id, name and description as one immutable value.
 */
package com.selsatia.dmr.engine.cellular

data class CellularTalkgroupCreateRequest(
    val talkgroupId: Int,
    val name: String,
    val description: String,
)
