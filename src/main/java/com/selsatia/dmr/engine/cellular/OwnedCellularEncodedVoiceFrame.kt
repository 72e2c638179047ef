/*
 * Holds one encoded voice frame in a private buffer that close zeroes and drops. After close,
 * reads throw IllegalStateException and byteCount reports 0. The public factories check the
 * profile and a size from 1 to maximumEncodedFrameBytes, then copy the input, while takeOwned
 * validates and adopts the given array without copying.
 */
package com.selsatia.dmr.engine.cellular

class OwnedCellularEncodedVoiceFrame private constructor(
    val profile: NarrowbandOpusProfile,
    private var ownedBytes: ByteArray?,
) : AutoCloseable {
    val byteCount: Int get() = ownedBytes?.size ?: 0

    @Synchronized
    fun copyBytes(): ByteArray = checkNotNull(ownedBytes) { "CELLULAR_ENCODED_FRAME_CLOSED" }.copyOf()

    /**
     * Returns the live buffer, not a copy, so it is zeroed if the frame is closed while the caller
     * still holds it.
     */
    @Synchronized
    internal fun borrowedBytes(): ByteArray = checkNotNull(ownedBytes) { "CELLULAR_ENCODED_FRAME_CLOSED" }

    @Synchronized
    override fun close() {
        ownedBytes?.fill(0)
        ownedBytes = null
    }

    companion object {
        fun copyOf(profile: NarrowbandOpusProfile, bytes: ByteArray): Result<OwnedCellularEncodedVoiceFrame> = runCatching {
            validate(profile, bytes.size)
            OwnedCellularEncodedVoiceFrame(profile, bytes.copyOf())
        }

        /**
         * The input is zeroed even when validation fails, because also runs on either Result.
         */
        fun copyAndClear(
            profile: NarrowbandOpusProfile,
            bytes: ByteArray,
        ): Result<OwnedCellularEncodedVoiceFrame> = copyOf(profile, bytes).also { bytes.fill(0) }

        internal fun takeOwned(
            profile: NarrowbandOpusProfile,
            bytes: ByteArray,
        ): OwnedCellularEncodedVoiceFrame {
            validate(profile, bytes.size)
            return OwnedCellularEncodedVoiceFrame(profile, bytes)
        }

        private fun validate(profile: NarrowbandOpusProfile, byteCount: Int) {
            require(profile.isValid) { "CELLULAR_OPUS_PROFILE_INVALID" }
            require(byteCount in 1..profile.maximumEncodedFrameBytes) { "CELLULAR_ENCODED_FRAME_SIZE_INVALID" }
        }
    }
}
