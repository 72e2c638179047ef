/*
 * Holds opened voice frames keyed by sequence and releases them one at a time in sequence order.
 * Both offer and pollReady first drop expired frames. An offered frame then belongs to the buffer:
 * rejected, expired or still-stored-at-close frames are closed here, and polled frames pass to the
 * caller. Every public method is synchronized on the instance.
 */
package com.selsatia.dmr.engine.cellular

import java.util.TreeMap

class CellularEncodedJitterBuffer(
    initialSequence: Long = 0,
    private val maximumBufferedFrames: Int = 64,
    private val maximumBufferedBytes: Int = 64 * 1_275,
    private val maximumReorderDistance: Int = 256,
    private val maximumReorderDelayMs: Long = 120
) : AutoCloseable {
    /**
     * Sorted by sequence, so firstEntry is always the lowest waiting frame.
     */
    private val buffered = TreeMap<Long, BufferedFrame>()

    private var expectedSequence: Long = initialSequence
    /**
     * Sum of plaintext byteCount over stored frames, kept in step on insert, removal and pruning.
     */
    private var bufferedBytes: Int = 0
    private var closed: Boolean = false
    private var sequenceExhausted: Boolean = false

    init {
        require(initialSequence >= 0)
        require(maximumBufferedFrames in 1..512)
        require(maximumBufferedBytes in 1_275..(2 * 1024 * 1024))
        // The reorder window can never be smaller than the frame limit.
        require(maximumReorderDistance in maximumBufferedFrames..4_096)
        require(maximumReorderDelayMs in 1..5_000)
    }

    @Synchronized
    fun offer(
        frame: CellularVoiceFrameOpenResult.Accepted,
        receivedAtMs: Long
    ): CellularJitterOfferCode {
        if (closed) {
            return reject(frame, CellularJitterOfferCode.CLOSED)
        }
        if (receivedAtMs < 0 || receivedAtMs >= frame.expiresAtMs) {
            return reject(frame, CellularJitterOfferCode.EXPIRED)
        }

        pruneExpired(receivedAtMs)
        // sequenceExhausted is set after releasing Long.MAX_VALUE or on close, so no later frame
        // is taken.
        if (sequenceExhausted || frame.sequence < expectedSequence) {
            return reject(frame, CellularJitterOfferCode.LATE_OR_DUPLICATE)
        }

        val existing = buffered[frame.sequence]
        if (existing != null) {
            // Re-offering the very same instance leaves it stored and open; a different object
            // with the same sequence is closed.
            if (existing.frame !== frame) {
                frame.close()
            }
            return CellularJitterOfferCode.LATE_OR_DUPLICATE
        }

        // With expectedSequence 10 and distance 256, sequence 266 is kept and 267 is rejected.
        if (frame.sequence - expectedSequence > maximumReorderDistance) {
            return reject(frame, CellularJitterOfferCode.TOO_FAR_AHEAD)
        }

        val encodedBytes = frame.plaintext.byteCount
        if (
            buffered.size >= maximumBufferedFrames ||
            encodedBytes <= 0 ||
            encodedBytes > maximumBufferedBytes - bufferedBytes
        ) {
            return reject(frame, CellularJitterOfferCode.CAPACITY_EXCEEDED)
        }

        buffered[frame.sequence] = BufferedFrame(frame, receivedAtMs)
        bufferedBytes += encodedBytes
        return CellularJitterOfferCode.BUFFERED
    }

    @Synchronized
    fun pollReady(nowMs: Long): CellularVoiceFrameOpenResult.Accepted? {
        if (closed || nowMs < 0) return null
        pruneExpired(nowMs)

        // The next expected frame is released immediately, with no wait.
        remove(expectedSequence)?.let { return advanceAndReturn(it) }

        val oldest = buffered.firstEntry() ?: return null
        // If the clock reads earlier than arrival, the wait would be negative, so no skip happens.
        if (nowMs >= oldest.value.receivedAtMs) {
            val waitedMs = nowMs - oldest.value.receivedAtMs
            if (waitedMs >= maximumReorderDelayMs) {
                // Skips the gap: with delay 120, a frame received at 1000 is released at poll time
                // 1120, and the skipped sequences then count as late.
                expectedSequence = oldest.key
                return advanceAndReturn(remove(oldest.key)!!)
            }
        }
        return null
    }

    @Synchronized
    fun bufferedFrameCount(): Int = buffered.size

    @Synchronized
    fun bufferedByteCount(): Int = bufferedBytes

    @Synchronized
    override fun close() {
        if (closed) return
        buffered.values.forEach { it.frame.close() }
        buffered.clear()
        bufferedBytes = 0
        closed = true
        sequenceExhausted = true
    }

    private fun reject(
        frame: CellularVoiceFrameOpenResult.Accepted,
        code: CellularJitterOfferCode
    ): CellularJitterOfferCode {
        frame.close()
        return code
    }

    private fun advanceAndReturn(
        frame: CellularVoiceFrameOpenResult.Accepted
    ): CellularVoiceFrameOpenResult.Accepted {
        // Adding one would overflow, so the stream is marked finished instead.
        if (frame.sequence == Long.MAX_VALUE) {
            sequenceExhausted = true
        } else {
            expectedSequence = frame.sequence + 1L
        }
        return frame
    }

    private fun remove(sequence: Long): CellularVoiceFrameOpenResult.Accepted? {
        val buffered = buffered.remove(sequence) ?: return null
        val frame = buffered.frame ?: return null
        bufferedBytes -= frame.plaintext.byteCount
        return frame
    }

    private fun pruneExpired(nowMs: Long) {
        val iterator = buffered.entries.iterator()
        while (iterator.hasNext()) {
            val frame = iterator.next().value.frame
            if (nowMs >= frame.expiresAtMs) {
                bufferedBytes -= frame.plaintext.byteCount
                frame.close()
                iterator.remove()
            }
        }
    }

    private data class BufferedFrame(
        val frame: CellularVoiceFrameOpenResult.Accepted,
        val receivedAtMs: Long
    )
}
