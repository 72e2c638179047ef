/*
 * Holds one PCM frame in a private array that close zeroes and drops. After close, reads throw
 * IllegalStateException and sampleCount is 0.
 */
package com.selsatia.dmr.engine.cellular

class OwnedCellularPcmFrame private constructor(
    val profile: NarrowbandOpusProfile,
    private var ownedSamples: ShortArray?,
) : AutoCloseable {
    val sampleCount: Int get() = ownedSamples?.size ?: 0

    @Synchronized
    fun copySamples(): ShortArray = checkNotNull(ownedSamples) { "CELLULAR_PCM_FRAME_CLOSED" }.copyOf()

    /**
     * Hands out the live array, so closing the frame zeroes it under any holder.
     */
    @Synchronized
    internal fun borrowedSamples(): ShortArray = checkNotNull(ownedSamples) { "CELLULAR_PCM_FRAME_CLOSED" }

    @Synchronized
    override fun close() {
        ownedSamples?.fill(0)
        ownedSamples = null
    }

    companion object {
        fun copyOf(profile: NarrowbandOpusProfile, samples: ShortArray): Result<OwnedCellularPcmFrame> = runCatching {
            require(profile.isValid) { "CELLULAR_OPUS_PROFILE_INVALID" }
            require(samples.size == profile.samplesPerFrame) { "CELLULAR_PCM_FRAME_SIZE_INVALID" }
            OwnedCellularPcmFrame(profile, samples.copyOf())
        }

        /**
         * Adopts the caller's array as is, checking neither the profile nor the sample count,
         * unlike copyOf.
         */
        internal fun takeOwned(profile: NarrowbandOpusProfile, samples: ShortArray): OwnedCellularPcmFrame =
            OwnedCellularPcmFrame(profile, samples)
    }
}
