package com.selsatia.dmr

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Small, synchronous in-memory gate for the current enhanced privacy foreground lifetime.
 *
 * The foreground boolean and epoch are never persisted. A receipt taken earlier is no longer
 * accepted after leaving, because every change to that state increments the epoch.
 */
internal class EnhancedPrivacyForegroundLease {
    private val foreground = AtomicBoolean(false)
    private val epoch = AtomicLong(0)

    /**
     * The epoch moves before foreground turns true, so a receipt read in between is null.
     */
    fun enter() {
        epoch.incrementAndGet()
        foreground.set(true)
    }

    fun leave() {
        // Foreground clears first so accepts() fails at once; the later increment keeps old
        // receipts invalid after re-entering.
        foreground.set(false)
        epoch.incrementAndGet()
    }

    fun currentReceiptOrNull(): Long? {
        val receipt = epoch.get()
        return receipt.takeIf { foreground.get() }
    }

    fun accepts(receipt: Long): Boolean =
        foreground.get() && epoch.get() == receipt
}
