/*
 * Maps a media-layer address to the matching voice-frame address, keeping the private radio id or
 * the talkgroup id.
 */
package com.selsatia.dmr.engine.cellular

internal fun CellularMediaAddressV1.toVoiceAddress(): CellularVoiceAddress = when (this) {
    is CellularMediaAddressV1.Private -> CellularVoiceAddress.Private(radioId)
    is CellularMediaAddressV1.Group -> CellularVoiceAddress.Group(talkgroupId)
}
