/*
 * Contract for a narrowband Opus codec that turns owned PCM frames into encoded frames and back
 * for a profile, reporting failures through Result.
 */
package com.selsatia.dmr.engine.cellular

interface CellularNarrowbandOpusAdapter : AutoCloseable {
    val support: NarrowbandOpusAdapterSupport
    fun encode(profile: NarrowbandOpusProfile, pcmFrame: OwnedCellularPcmFrame): Result<OwnedCellularEncodedVoiceFrame>
    fun decode(profile: NarrowbandOpusProfile, encodedFrame: OwnedCellularEncodedVoiceFrame): Result<OwnedCellularPcmFrame>
}
