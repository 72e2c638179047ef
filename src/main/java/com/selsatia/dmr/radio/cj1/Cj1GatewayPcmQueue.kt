package com.selsatia.dmr.radio.cj1

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Small, live-first playout buffer for decoded PCM.
 *
 * When the buffer is full, the oldest frames are dropped and wiped to make room for the newest.
 */
class Cj1GatewayPcmQueue(
    val capacityFrames: Int,
    val prebufferFrames: Int,
    private val frameBytes: Int,
) {
    private val frames = ArrayBlockingQueue<ByteArray>(capacityFrames)
    private val offeredFrames = AtomicLong()
    private val droppedFrames = AtomicLong()
    private val playoutPrimed = AtomicBoolean(false)

    init {
        require(capacityFrames > 0)
        require(prebufferFrames in 1..capacityFrames)
        require(frameBytes > 0)
    }

    /**
     * True once playout has started, or while enough frames wait to start it.
     */
    val isPrimed: Boolean get() = playoutPrimed.get() || frames.size >= prebufferFrames

    fun offer(frame: ByteArray): Boolean {
        if (frame.size != frameBytes) return false
        // Stores a copy so the caller may reuse its buffer. Wrong-size frames are refused before
        // copying.
        val retained = frame.copyOf()
        var accepted = frames.offer(retained)
        while (!accepted) {
            // An empty poll means the room went to other producers. The copy is then wiped and
            // false is returned.
            val dropped = frames.poll() ?: break
            dropped.fill(0)
            droppedFrames.incrementAndGet()
            accepted = frames.offer(retained)
        }
        if (accepted) offeredFrames.incrementAndGet() else retained.fill(0)
        return accepted
    }

    /**
     * Ignores the prebuffer and leaves the primed state unchanged.
     */
    fun poll(): ByteArray? = frames.poll()

    /**
     * Returns a copied frame only after the configured jitter prebuffer has been reached.
     * When the buffer runs empty, playout has to be primed again.
     */
    fun pollWhenPrimed(): ByteArray? {
        if (!playoutPrimed.get()) {
            if (frames.size < prebufferFrames) return null
            playoutPrimed.set(true)
        }
        // An empty poll clears priming, so playout waits for prebufferFrames again.
        return frames.poll().also { if (it == null) playoutPrimed.set(false) }
    }

    fun snapshot(): Cj1GatewayPcmQueueSnapshot =
        Cj1GatewayPcmQueueSnapshot(frames.size, offeredFrames.get(), droppedFrames.get())

    fun clear() {
        playoutPrimed.set(false)
        // Each remaining frame is zeroed as it leaves the queue.
        while (true) frames.poll()?.fill(0) ?: break
    }
}
