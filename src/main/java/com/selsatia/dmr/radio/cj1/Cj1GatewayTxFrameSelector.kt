/*
 * Each call to next uses up at most one startup slot or one queued frame. The selector keeps its
 * counters across calls, so only a fresh instance replays startup silence.
 */
package com.selsatia.dmr.radio.cj1

/**
 * Picks the next transmit frame: startup silence first, then queued media,
 * then concealment once real media has been written and the queue runs dry.
 */
internal class Cj1GatewayTxFrameSelector(
    startupSilenceFrames: Int,
    private val frameBytes: Int,
) {
    /**
     * Counts down to zero, and while it is positive the queue is not polled.
     */
    private var startupSilenceRemaining = startupSilenceFrames
    /**
     * Set by the first real frame and never cleared, so later underflows are concealed instead of
     * returning null.
     */
    private var hasWrittenRealMedia = false
    private val gapConcealer = Cj1GatewayPcmGapConcealer(frameBytes)

    init {
        // Zero skips startup silence, and frameBytes sizes every silent buffer.
        require(startupSilenceFrames >= 0)
        require(frameBytes > 0)
    }

    fun next(frames: Cj1GatewayPcmQueue): Cj1GatewayTxFrameSelection {
        if (startupSilenceRemaining > 0) {
            startupSilenceRemaining -= 1
            return Cj1GatewayTxFrameSelection(
                frame = ByteArray(frameBytes),
                startupSilence = true,
                sourceUnderflow = false,
                usedGapReference = false,
            )
        }

        // A null from pollWhenPrimed falls through to the underflow paths below, and each real
        // frame goes to the concealer before it is returned.
        frames.pollWhenPrimed()?.let { frame ->
            gapConcealer.observeMedia(frame)
            hasWrittenRealMedia = true
            return Cj1GatewayTxFrameSelection(
                frame = frame,
                startupSilence = false,
                sourceUnderflow = false,
                usedGapReference = false,
            )
        }

        // With startupSilenceFrames 2 and an empty queue, this gives two silent frames, then null
        // frames.
        if (!hasWrittenRealMedia) {
            return Cj1GatewayTxFrameSelection(
                frame = null,
                startupSilence = false,
                sourceUnderflow = true,
                usedGapReference = false,
            )
        }

        // The selection is flagged as underflow even though a frame is returned.
        val concealed = gapConcealer.conceal()
        return Cj1GatewayTxFrameSelection(
            frame = concealed.frame,
            startupSilence = false,
            sourceUnderflow = true,
            usedGapReference = concealed.usedReference,
        )
    }
}
