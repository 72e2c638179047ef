/*
 * Addresses a voice call to a talkgroup ID or one radio ID.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularVoiceAddress {
    data class Group(val talkgroupId: Int) : CellularVoiceAddress

    data class Private(val radioId: Int) : CellularVoiceAddress
}
