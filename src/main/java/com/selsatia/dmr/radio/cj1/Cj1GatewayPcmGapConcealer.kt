package com.selsatia.dmr.radio.cj1

/**
 * Bounded, copied concealment for short PCM underruns.
 *
 * Without an observed media frame every gap is silence. After a media frame, only the next three
 * consecutive gaps reuse it at decaying gain (3/4, 2/4, 1/4); later gaps are silence again, so a
 * lost transmitter cannot produce an arbitrarily long loop.
 */
class Cj1GatewayPcmGapConcealer(private val frameBytes: Int) {
    private val reference = ByteArray(frameBytes)
    private var hasReference = false
    private var consecutiveGaps = 0

    init {
        // An even size is required because samples are 16-bit little-endian pairs.
        require(frameBytes > 0 && frameBytes % 2 == 0)
    }

    fun observeMedia(frame: ByteArray) {
        require(frame.size == frameBytes)
        frame.copyInto(reference)
        hasReference = true
        consecutiveGaps = 0
    }

    fun conceal(): Cj1GatewayPcmConcealment {
        // The counter keeps rising past 3, so later gaps stay silent until observeMedia resets it.
        consecutiveGaps++
        val gain = when {
            !hasReference -> return Cj1GatewayPcmConcealment(ByteArray(frameBytes), usedReference = false)
            consecutiveGaps == 1 -> 3
            consecutiveGaps == 2 -> 2
            consecutiveGaps == 3 -> 1
            else -> return Cj1GatewayPcmConcealment(ByteArray(frameBytes), usedReference = false)
        }
        val output = ByteArray(frameBytes)
        for (offset in 0 until frameBytes - 1 step 2) {
            // The low byte is read unsigned and the high byte keeps its sign; bytes 0x00, 0x80
            // give -32768.
            val sample = ((reference[offset].toInt() and 0xff) or (reference[offset + 1].toInt() shl 8)).toShort().toInt()
            // Division truncates toward zero and gain is at most 3, so the result fits in 16 bits:
            // -32768 * 3 / 4 = -24576.
            val scaled = sample * gain / 4
            output[offset] = (scaled and 0xff).toByte()
            output[offset + 1] = ((scaled ushr 8) and 0xff).toByte()
        }
        return Cj1GatewayPcmConcealment(output, usedReference = true)
    }

    fun reset() {
        reference.fill(0)
        hasReference = false
        consecutiveGaps = 0
    }
}
